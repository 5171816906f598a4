package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

final class NativeWorkspaceView extends FrameLayout {
    private static final int MAX_MESSAGE_BYTES = 8_000;

    interface Listener {
        void onNavigate(String destination);
        void onComputer(String computerId);
        void onAgent(String agentId);
        void onConversation(String conversationId);
        void onSend(String text, String permission);
        void onStopConversation();
        void onAttach();
        void onRemoveAttachment(String id);
        void onDictate();
    }

    record State(
            List<Computer> computers,
            String computerId,
            List<Agent> agents,
            String agentId,
            List<Conversation> conversations,
            String conversationId,
            List<Message> messages,
            boolean busy,
            boolean running,
            String awaitingText,
            boolean accessAvailable,
            boolean fullAccess,
            String threadPermission,
            String notice,
            boolean error,
            boolean attachmentsAvailable,
            List<NativeAttachmentPicker.Attachment> attachments
    ) {
        State {
            computers = immutable(computers);
            agents = immutable(agents);
            conversations = immutable(conversations);
            messages = immutable(messages);
            attachments = immutable(attachments);
            computerId = value(computerId);
            agentId = value(agentId);
            conversationId = value(conversationId);
            awaitingText = value(awaitingText);
            threadPermission = value(threadPermission);
            notice = value(notice);
        }
    }

    record Message(String role, String text) {
    }

    record Computer(String id, String name, boolean online) {
    }

    record Agent(String id, String name, String role, String appearance) {
    }

    record Conversation(String id, String title, String assistantId, String status) {
    }

    private record Bubble(View view, TextView content) {
    }

    private final Activity activity;
    private final Listener listener;
    private final LinearLayout header;
    private final TextView computerButton;
    private final ImageButton conversationsButton;
    private final TextView notice;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout working;
    private final TextView workingText;
    private final ImageButton stop;
    private final TextView animaDraft;
    private final EditText editor;
    private final ImageButton attach;
    private final HorizontalScrollView attachmentScroll;
    private final LinearLayout attachmentChips;
    private final TextView attachmentWarning;
    private final NativeVoiceFeedback voiceFeedback;
    private final TextView accessMode;
    private final ImageButton microphone;
    private final ImageButton send;
    private final LruCache<String, Draft> drafts = new LruCache<>(40);
    private State state = new State(List.of(), "", List.of(), "", List.of(), "",
            List.of(), true, false, "", false, false, "", "", false, false, List.of());
    private NativeVoiceFeedback.State voiceState = NativeVoiceFeedback.State.IDLE;
    private List<Message> renderedMessages = Collections.emptyList();
    private TextView lastMessageContent;
    private String permission = "ask";
    private boolean compactHeight;
    private boolean composerOnly;
    private Dialog activeDialog;
    private String submittedKey;
    private String submittedText;

    // Vertical column whose width never exceeds maxDp.
    private LinearLayout boundedColumn(int maxDp) {
        LinearLayout column = new LinearLayout(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maximum = MeasureSpec.getSize(widthSpec) > dp(maxDp)
                        ? MeasureSpec.makeMeasureSpec(dp(maxDp), MeasureSpec.EXACTLY)
                        : widthSpec;
                super.onMeasure(maximum, heightSpec);
            }
        };
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    NativeWorkspaceView(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = Objects.requireNonNull(listener);
        setFocusableInTouchMode(true);
        NativeChrome.addWorld(this);

        LinearLayout root = boundedColumn(720);
        addView(root, new LayoutParams(-1, -1, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        header = NativeChrome.row(activity);
        header.setPadding(dp(14), dp(7), dp(14), dp(7));
        header.setBackgroundColor(0x72100a27);
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        TextView back = NativeChrome.text(activity, "‹", 36, 0xfff7f3ff, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Retour à Anima Portal");
        back.setBackground(NativeChrome.feedback(activity,
                NativeChrome.surface(activity, 0, 0, 9), 9));
        back.setOnClickListener(value -> listener.onNavigate("portal"));
        header.addView(back, square(48));

        ImageButton menu = NativeChrome.iconButton(activity, NativeChrome.Symbol.MENU,
                "Menu Anima Business", false);
        menu.setOnClickListener(value -> showMenu());
        header.addView(menu, square(48));

        computerButton = NativeChrome.text(activity, "", 17, 0xfff7f3ff, true);
        computerButton.setGravity(Gravity.CENTER_VERTICAL);
        computerButton.setMaxLines(2);
        computerButton.setEllipsize(TextUtils.TruncateAt.END);
        computerButton.setPadding(dp(11), 0, dp(8), 0);
        computerButton.setMinHeight(dp(50));
        computerButton.setFocusable(true);
        computerButton.setBackground(NativeChrome.feedback(activity,
                NativeChrome.surface(activity, 0, 0, 9), 9));
        computerButton.setOnClickListener(value -> chooseComputer());
        header.addView(computerButton, new LinearLayout.LayoutParams(0, -2, 1));

        conversationsButton = NativeChrome.iconButton(activity, NativeChrome.Symbol.PLUS,
                "Nouvelle conversation et historique", false);
        conversationsButton.setOnClickListener(value -> chooseConversation());
        header.addView(conversationsButton, square(48));

        notice = NativeChrome.text(activity, "", 14, 0xffcbc0e6, false);
        notice.setPadding(dp(12), dp(9), dp(12), dp(9));
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.setVisibility(GONE);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, -2);
        noticeParams.setMargins(dp(14), dp(8), dp(14), 0);
        root.addView(notice, noticeParams);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = NativeChrome.stack(activity);
        body.setPadding(dp(14), dp(10), dp(14), dp(12));
        scroll.addView(body, new ScrollView.LayoutParams(-1, -2));

        working = NativeChrome.row(activity);
        working.setVisibility(GONE);
        working.setPadding(dp(24), 0, dp(16), dp(5));
        working.setMinimumHeight(dp(34));
        ProgressBar spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffd2adff));
        spinner.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams spinnerParams = square(18);
        spinnerParams.setMarginEnd(dp(9));
        working.addView(spinner, spinnerParams);
        workingText = NativeChrome.text(activity,
                "En attente de la réponse…", 13, 0xffcbc0e6, false);
        workingText.setGravity(Gravity.CENTER_VERTICAL);
        workingText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        working.addView(workingText, new LinearLayout.LayoutParams(0, -2, 1));
        stop = NativeChrome.iconButton(activity, NativeChrome.Symbol.STOP,
                "Arrêter la demande en cours", false);
        stop.setOnClickListener(value -> {
            if (canStop() && !state.busy()) listener.onStopConversation();
        });
        working.addView(stop, square(48));
        root.addView(working, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout composer = NativeChrome.stack(activity);
        composer.setPadding(dp(12), dp(8), dp(12), dp(10));
        composer.setBackground(NativeChrome.gradient(activity, 0xef2d1749, 0xf218102b,
                0xbeb990ff, 19));
        LinearLayout.LayoutParams composerParams = new LinearLayout.LayoutParams(-1, -2);
        composerParams.setMargins(dp(12), 0, dp(12), dp(10));
        root.addView(composer, composerParams);

        animaDraft = NativeChrome.action(activity, "Insérer le brouillon Anima", true);
        animaDraft.setVisibility(GONE);
        animaDraft.setOnClickListener(value -> reviewAnimaDraft());
        composer.addView(animaDraft, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout composerInput = NativeChrome.row(activity);
        editor = new EditText(activity);
        editor.setBackground(null);
        editor.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL));
        editor.setTextColor(0xfff7f3ff);
        editor.setHintTextColor(0xffcbc0e6);
        editor.setTextSize(16);
        editor.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editor.setMinimumHeight(dp(48));
        editor.setMaxLines(4);
        editor.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        editor.setHorizontallyScrolling(false);
        editor.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_MESSAGE_BYTES)});
        editor.setPadding(dp(8), dp(7), dp(7), dp(7));
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                syncSend();
            }
            @Override public void afterTextChanged(Editable s) {
            }
        });
        editor.setOnEditorActionListener((view, actionId, event) -> {
            boolean controlEnter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.isCtrlPressed() && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEND || controlEnter) {
                sendDraft();
                return true;
            }
            return false;
        });
        composerInput.addView(editor, new LinearLayout.LayoutParams(0, -2, 1));
        attach = NativeChrome.iconButton(activity, NativeChrome.Symbol.PLUS,
                "Joindre des fichiers", false);
        attach.setOnClickListener(value -> listener.onAttach());
        LinearLayout.LayoutParams attachParams = square(48);
        attachParams.setMarginStart(dp(12));
        composerInput.addView(attach, attachParams);
        composer.addView(composerInput, new LinearLayout.LayoutParams(-1, -2));

        attachmentScroll = new HorizontalScrollView(activity);
        attachmentScroll.setHorizontalScrollBarEnabled(false);
        attachmentScroll.setVisibility(GONE);
        attachmentChips = NativeChrome.row(activity);
        attachmentScroll.addView(attachmentChips,
                new FrameLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams attachmentParams =
                new LinearLayout.LayoutParams(-1, -2);
        attachmentParams.topMargin = dp(5);
        composer.addView(attachmentScroll, attachmentParams);
        attachmentWarning = NativeChrome.text(activity,
                "Mettez à jour Anima Business sur ce PC pour envoyer vos pièces jointes.",
                12, 0xffcbc0e6, false);
        attachmentWarning.setVisibility(GONE);
        composer.addView(attachmentWarning, new LinearLayout.LayoutParams(-1, -2));

        voiceFeedback = new NativeVoiceFeedback(activity);
        composer.addView(voiceFeedback, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout composerActions = NativeChrome.row(activity);
        accessMode = NativeChrome.action(activity, "Sur demande", false);
        accessMode.setMinHeight(dp(48));
        accessMode.setMaxLines(2);
        accessMode.setOnClickListener(value -> chooseAccess());
        composerActions.addView(accessMode, new LinearLayout.LayoutParams(-2, -2));
        composerActions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

        microphone = NativeChrome.iconButton(activity, NativeChrome.Symbol.MIC,
                "Dicter un message", false);
        microphone.setOnClickListener(value -> listener.onDictate());
        LinearLayout.LayoutParams dictateParams = square(48);
        dictateParams.setMarginStart(dp(12));
        composerActions.addView(microphone, dictateParams);
        send = NativeChrome.iconButton(activity, NativeChrome.Symbol.SEND,
                "Envoyer le message", true);
        send.setOnClickListener(value -> sendDraft());
        LinearLayout.LayoutParams sendParams = square(48);
        sendParams.setMarginStart(dp(12));
        composerActions.addView(send, sendParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = dp(7);
        composer.addView(composerActions, actionParams);

        show(state);
    }

    boolean newsSafe() {
        return !composerOnly && editor.length() == 0 && state.attachments().isEmpty()
                && !state.busy() && !state.running();
    }

    void show(State next) {
        next = Objects.requireNonNull(next);

        State previous = state;
        String previousKey = draftKey(previous);
        String nextKey = draftKey(next);
        boolean contextChanged = !previousKey.equals(nextKey);
        if (contextChanged) cacheDraft(previous);
        state = next;

        if (contextChanged) {
            Draft draft = drafts.get(nextKey);
            permission = draft == null ? defaultAccess(next) : draft.permission();
            String savedText = draft == null ? "" : draft.text();
            if (!editor.getText().toString().equals(savedText)) {
                editor.setText(savedText);
                editor.setSelection(editor.length());
            }
        }
        if (!contextChanged && previous.threadPermission().isEmpty()
                && !next.threadPermission().isEmpty() && !next.conversationId().isEmpty()) {
            permission = defaultAccess(next);
        }
        if (!next.fullAccess() || !next.accessAvailable()) {
            permission = "ask";
        }

        Computer computer = computer(next);
        if (computerButton.length() == 0 || !Objects.equals(computer(previous), computer)) {
            updateComputerLabel(computer);
        }
        boolean ready = computer != null && computer.online();
        conversationsButton.setEnabled(ready && !next.busy());
        conversationsButton.setAlpha(conversationsButton.isEnabled() ? 1f : 0.46f);

        boolean noticeChanged = !previous.notice().equals(next.notice())
                || previous.error() != next.error();
        if (noticeChanged || (notice.getVisibility() == GONE && !blank(next.notice()))) {
            notice.setText(next.notice());
            notice.setTextColor(next.error() ? 0xffffc0dc : 0xfff7f3ff);
            notice.setBackground(NativeChrome.surface(activity,
                    next.error() ? 0xd0521c3e : 0xe0190e32,
                    next.error() ? 0xaaed82b8 : 0x66b990ff, 13));
            notice.setVisibility(composerOnly || blank(next.notice()) ? GONE : VISIBLE);
        }

        List<Message> messages = visibleMessages(next);
        boolean messagesChanged = body.getChildCount() == 0 || contextChanged
                || !Objects.equals(agent(previous), agent(next))
                || !Objects.equals(computer(previous), computer)
                || previous.agents().isEmpty() != next.agents().isEmpty()
                || messages.isEmpty()
                && (previous.busy() != next.busy() || previous.running() != next.running());
        if (messagesChanged) {
            renderBody(contextChanged, messages);
        } else if (!renderedMessages.equals(messages) && !updateReply(messages)) {
            renderBody(false, messages);
        }
        boolean hasAgent = agent(next) != null;
        editor.setEnabled(ready && hasAgent);
        refreshAnimaDraft();
        String hint;
        if (!ready) hint = "Sélectionnez un PC en ligne…";
        else if (hasAgent) {
            hint = next.running() ? "Précisez la demande en cours…"
                    : "Écrivez ou dictez votre message…";
        }
        else hint = "Choisissez un agent…";
        if (!TextUtils.equals(editor.getHint(), hint)) editor.setHint(hint);
        if (!previous.attachments().equals(next.attachments())
                || previous.busy() != next.busy()) renderAttachments();
        updateComposerRows();
        updateMicrophone();
        updateAttach();
        syncSend();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (height <= 0 || editor == null) return;
        boolean compact = height < dp(285);
        boolean constrained = height < dp(196);
        if (compactHeight == compact && composerOnly == constrained) return;
        compactHeight = compact;
        composerOnly = constrained;
        editor.setMaxLines(compact ? 2 : 4);
        notice.setMaxLines(compact ? 2 : Integer.MAX_VALUE);
        notice.setEllipsize(compact ? TextUtils.TruncateAt.END : null);
        header.setVisibility(constrained ? GONE : VISIBLE);
        notice.setVisibility(constrained || blank(state.notice()) ? GONE : VISIBLE);
        updateComposerRows();
    }

    private void updateComposerRows() {
        boolean running = state.running();
        working.setVisibility(!composerOnly && (running || !state.awaitingText().isEmpty())
                ? VISIBLE : GONE);
        String status = state.awaitingText().isEmpty()
                && !renderedMessages.isEmpty()
                && "assistant".equals(renderedMessages.get(renderedMessages.size() - 1).role())
                ? "L’agent répond…" : "En attente de la réponse…";
        if (!TextUtils.equals(workingText.getText(), status)) workingText.setText(status);
        stop.setVisibility(canStop() && !compactHeight ? VISIBLE : GONE);
        stop.setEnabled(!state.busy());

        boolean access = state.accessAvailable();
        accessMode.setVisibility(editor.isEnabled() ? VISIBLE : GONE);
        accessMode.setText(!access ? "Accès au PC"
                : "full".equals(permission) ? "Accès complet" : "Sur demande");
        accessMode.setContentDescription(access ? null
                : "Accès au PC indisponible pour cet échange");
        accessMode.setEnabled(access && !state.busy() && !state.running());
        accessMode.setAlpha(accessMode.isEnabled() ? 1f : 0.6f);
    }

    private boolean canStop() {
        Computer computer = computer(state);
        return state.running() && !state.conversationId().isEmpty()
                && computer != null && computer.online();
    }

    void setVoiceState(NativeVoiceFeedback.State next) {
        voiceState = Objects.requireNonNull(next);
        voiceFeedback.setState(next);
        updateMicrophone();
        updateAttach();
        syncSend();
    }

    void setVoiceLevel(float level) {
        voiceFeedback.setLevel(level);
    }

    private void updateMicrophone() {
        boolean recording = voiceState == NativeVoiceFeedback.State.STARTING
                || voiceState == NativeVoiceFeedback.State.RECORDING;
        microphone.setEnabled(recording || editor.isEnabled()
                && !state.busy() && voiceState == NativeVoiceFeedback.State.IDLE);
        microphone.setAlpha(microphone.isEnabled() ? 1f : 0.46f);
        microphone.setSelected(recording);
        microphone.setImageTintList(recording ? ColorStateList.valueOf(0xffffc8e5) : null);
        microphone.setContentDescription(recording ? "Terminer la dictée"
                : voiceState == NativeVoiceFeedback.State.TRANSCRIBING
                ? "Transcription de la dictée" : "Dicter un message");
    }

    private void updateAttach() {
        attach.setVisibility(state.attachmentsAvailable() ? VISIBLE : GONE);
        attach.setEnabled(state.attachmentsAvailable() && editor.isEnabled()
                && !state.busy() && voiceState == NativeVoiceFeedback.State.IDLE
                && state.attachments().size() < NativeAttachmentPicker.MAX_FILES);
        attach.setAlpha(attach.isEnabled() ? 1f : 0.46f);
        attachmentWarning.setVisibility(!state.attachmentsAvailable()
                && !state.attachments().isEmpty() ? VISIBLE : GONE);
    }

    private void renderAttachments() {
        attachmentChips.removeAllViews();
        attachmentScroll.setVisibility(state.attachments().isEmpty() ? GONE : VISIBLE);
        for (NativeAttachmentPicker.Attachment attachment : state.attachments()) {
            LinearLayout chip = NativeChrome.row(activity);
            chip.setBackground(NativeChrome.surface(activity, 0xe0190e32, 0x66b990ff, 13));
            chip.setPadding(dp(12), 0, 0, 0);
            LinearLayout labels = NativeChrome.stack(activity);
            TextView name = NativeChrome.text(activity, attachment.name(),
                    13, 0xfff7f3ff, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            name.setMaxWidth(dp(164));
            labels.addView(name);
            labels.addView(NativeChrome.text(activity,
                    Formatter.formatShortFileSize(activity, attachment.size()),
                    11, 0xffcbc0e6, false));
            chip.addView(labels, new LinearLayout.LayoutParams(-2, -2));
            TextView remove = NativeChrome.text(activity, "×", 20, 0xffd2adff, true);
            remove.setGravity(Gravity.CENTER);
            remove.setContentDescription("Retirer « " + attachment.name() + " »");
            remove.setFocusable(true);
            remove.setEnabled(!state.busy());
            remove.setAlpha(remove.isEnabled() ? 1f : 0.46f);
            remove.setBackground(NativeChrome.feedback(activity,
                    NativeChrome.surface(activity, 0, 0, 11), 11));
            remove.setOnClickListener(value -> listener.onRemoveAttachment(attachment.id()));
            chip.addView(remove, square(48));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-2, -2);
            params.setMarginEnd(dp(8));
            attachmentChips.addView(chip, params);
        }
    }

    void applyDictation(String text) {
        if (blank(text)) return;
        if (editor.length() > 0 && !Character.isWhitespace(
                editor.getText().charAt(editor.length() - 1))) {
            editor.append(" ");
        }
        editor.append(text.trim());
        editor.setSelection(editor.length());
    }

    boolean hasUnsentDraft() {
        if (voiceState != NativeVoiceFeedback.State.IDLE) return true;
        if (editor.length() > 0 || !state.attachments().isEmpty()) return true;
        String currentKey = draftKey(state);
        return drafts.snapshot().entrySet()
                .stream()
                .anyMatch(entry -> !currentKey.equals(entry.getKey())
                        && !entry.getValue().text().isEmpty());
    }

    void acknowledgeSend(String text) {
        if (submittedKey == null || !Objects.equals(submittedText,
                value(text).trim())) return;
        Draft sentDraft = drafts.get(submittedKey);
        if (sentDraft != null && sentDraft.text().trim().equals(submittedText)) {
            drafts.remove(submittedKey);
        }
        if (submittedKey.equals(draftKey(state))
                && editor.getText().toString().trim().equals(submittedText)) {
            editor.setText("");
        }
        submittedKey = null;
        submittedText = null;
    }

    private static List<Message> visibleMessages(State state) {
        List<Message> current = state.messages();
        if (state.awaitingText().isEmpty()) return current;
        Message optimistic = new Message("user", state.awaitingText());
        if (!current.isEmpty() && optimistic.equals(current.get(current.size() - 1)))
            return current;
        List<Message> extended = new ArrayList<>(current);
        extended.add(optimistic);
        return extended;
    }

    private boolean updateReply(List<Message> next) {
        int index = next.size() - 1;
        if (index < 0 || next.size() != renderedMessages.size()
                || lastMessageContent == null
                || !"assistant".equals(next.get(index).role())
                || !"assistant".equals(renderedMessages.get(index).role())
                || !next.subList(0, index).equals(renderedMessages.subList(0, index))) {
            return false;
        }
        boolean follow = body.getHeight() - scroll.getHeight() - scroll.getScrollY()
                <= dp(48);
        lastMessageContent.setText(next.get(index).text());
        renderedMessages = next;
        if (follow) scroll.post(() -> scroll.scrollTo(0, body.getHeight()));
        return true;
    }

    private void renderBody(boolean scrollToStart, List<Message> messages) {
        int previousY = scroll.getScrollY();
        int distanceToEnd = body.getHeight() - scroll.getHeight() - previousY;
        body.removeAllViews();
        renderedMessages = messages;
        lastMessageContent = null;
        boolean empty = state.conversationId().isEmpty() && messages.isEmpty();
        if (empty) {
            body.addView(welcome(), new LinearLayout.LayoutParams(-1, -2));
        } else {
            Agent agent = agent(state);
            if (agent != null) marginBottom(body, agentCard(agent, true), 10);
            for (Message message : messages) {
                Bubble bubble = messageBubble(message);
                marginBottom(body, bubble.view(), 10);
                lastMessageContent = bubble.content();
            }
            if (messages.isEmpty() && !state.running()) {
                TextView status = NativeChrome.text(activity,
                        state.busy() ? "Conversation en cours de chargement…"
                                : "Cette conversation est prête.", 14, 0xffcbc0e6, false);
                status.setGravity(Gravity.CENTER);
                status.setPadding(dp(10), dp(14), dp(10), dp(14));
                marginBottom(body, status, 8);
            }
        }
        boolean scrollEnd = !empty && (scrollToStart || distanceToEnd <= dp(48));
        scroll.post(() -> {
            int target = scrollEnd ? body.getHeight() : scrollToStart ? 0 : previousY;
            scroll.scrollTo(0, target);
        });
    }

    private View welcome() {
        LinearLayout box = NativeChrome.stack(activity);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(12), dp(16), dp(12), dp(12));
        box.setBackground(NativeChrome.gradient(activity, 0x971e103d, 0x72120824,
                0x66b990ff, 23));

        FrameLayout logoFrame = new FrameLayout(activity);
        logoFrame.setBackground(NativeChrome.gradient(activity, 0xad47216d,
                0xd00f0823, 0x9ba97afd, 40));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.anima_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        logo.setPadding(dp(7), dp(7), dp(7), dp(7));
        logoFrame.addView(logo, new FrameLayout.LayoutParams(-1, -1));
        box.addView(logoFrame, square(72));

        TextView title = NativeChrome.text(activity, "", 32, 0xfff7f3ff, true);
        title.setLetterSpacing(-0.035f);
        title.setGravity(Gravity.CENTER);
        heading(title);
        SpannableString accent = new SpannableString("ANIMA Business");
        int accentStart = "ANIMA ".length();
        accent.setSpan(new ForegroundColorSpan(0xffe0a5ff), accentStart,
                accent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(accent);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(7);
        box.addView(title, titleParams);
        TextView tagline = NativeChrome.text(activity, "Donnez vie à vos idées.",
                15, 0xffcbc0e6, false);
        tagline.setGravity(Gravity.CENTER);
        marginBottom(box, tagline, 15);

        Agent agent = agent(state);
        Computer computer = computer(state);
        boolean online = computer != null && computer.online();
        if (agent != null) {
            box.addView(agentCard(agent, false), new LinearLayout.LayoutParams(-1, -2));
            if (online) {
                LinearLayout shortcuts = NativeChrome.row(activity);
                addShortcut(shortcuts, "Analyser", NativeChrome.Symbol.CHART,
                        0xfff0a4e7, "Aide-moi à analyser un site ou un document.");
                addShortcut(shortcuts, "Créer", NativeChrome.Symbol.CREATE,
                        0xffa1bcff, "Aide-moi à créer un projet.");
                addShortcut(shortcuts, "Planifier", NativeChrome.Symbol.CALENDAR,
                        0xffd7a3ff, "Aide-moi à planifier mes prochaines tâches.");
                LinearLayout.LayoutParams shortcutParams =
                        new LinearLayout.LayoutParams(-1, -2);
                shortcutParams.topMargin = dp(11);
                box.addView(shortcuts, shortcutParams);
            }
        } else {
            String actionLabel = computer == null ? "Choisir un PC"
                    : !online ? "Choisir un autre PC" : state.busy()
                    ? "Connexion au PC…" : "Choisir un agent";
            TextView action = NativeChrome.action(activity, actionLabel, true);
            action.setEnabled(!state.busy() || !online);
            action.setOnClickListener(value -> {
                if (!online) chooseComputer();
                else chooseAgent();
            });
            box.addView(action, new LinearLayout.LayoutParams(-1, -2));
        }
        return box;
    }

    private View agentCard(Agent agent, boolean compact) {
        LinearLayout card = NativeChrome.row(activity);
        card.setPadding(dp(9), dp(8), dp(9), dp(8));
        card.setBackground(NativeChrome.feedback(activity,
                NativeChrome.gradient(activity, 0xca201339, 0xe9150b29,
                        0x66b990ff, 17), 17));
        card.setFocusable(true);
        card.setOnClickListener(value -> chooseAgent());
        String name = fallback(agent.name(), "Agent IA");
        card.setContentDescription((manager(agent) ? "Manager " : "Agent ") + name
                + ", choisir un agent");

        ImageView portrait = new ImageView(activity);
        portrait.setImageResource(portrait(agent));
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        NativeChrome.clipRound(portrait, 11);
        portrait.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(portrait, new LinearLayout.LayoutParams(
                dp(compact ? 42 : 61), dp(compact ? 49 : 72)));

        LinearLayout labels = NativeChrome.stack(activity);
        labels.setPadding(dp(11), 0, dp(4), 0);
        TextView eyebrow = NativeChrome.text(activity,
                manager(agent) ? "VOTRE MANAGER IA" : "VOTRE AGENT", 10,
                0xffd2adff, true);
        eyebrow.setLetterSpacing(0.1f);
        labels.addView(eyebrow);
        TextView agentName = NativeChrome.text(activity, name, compact ? 17 : 20,
                0xfff7f3ff, true);
        agentName.setMaxLines(2);
        agentName.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(agentName);
        card.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(NativeChrome.icon(activity, NativeChrome.Symbol.CHEVRON,
                0xffd2adff), square(25));
        return card;
    }

    private void addShortcut(LinearLayout parent, String label,
                             NativeChrome.Symbol symbol, int color, String prompt) {
        LinearLayout shortcut = NativeChrome.stack(activity);
        shortcut.setGravity(Gravity.CENTER);
        shortcut.setMinimumHeight(dp(63));
        shortcut.setPadding(dp(4), dp(6), dp(4), dp(5));
        shortcut.setFocusable(true);
        shortcut.setBackground(NativeChrome.feedback(activity,
                NativeChrome.gradient(activity, 0xa52e194d, 0xae1b1134,
                        0x66b990ff, 13), 13));
        shortcut.setOnClickListener(value -> {
            if (!editor.isEnabled()) return;
            if (editor.length() == 0) editor.setText(prompt);
            editor.requestFocus();
            editor.setSelection(editor.length());
            InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
            if (keyboard != null) keyboard.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
        });
        shortcut.setContentDescription(label + " avec l’agent");
        shortcut.addView(NativeChrome.icon(activity, symbol, color), square(23));
        TextView text = NativeChrome.text(activity, label, 13, 0xfff7f3ff, true);
        text.setGravity(Gravity.CENTER);
        shortcut.addView(text, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        if (parent.getChildCount() > 0) params.setMarginStart(dp(7));
        parent.addView(shortcut, params);
    }

    private Bubble messageBubble(Message message) {
        boolean user = "user".equals(message.role());
        LinearLayout bubble = NativeChrome.stack(activity);
        bubble.setPadding(dp(12), dp(7), dp(12), dp(9));
        bubble.setBackground(NativeChrome.gradient(activity,
                user ? 0xc6502b76 : 0xe422143f,
                user ? 0xe3341c54 : 0xe916112b,
                user ? 0x97d29bff : 0x66b990ff,
                16));
        Agent agent = agent(state);
        String author = user ? "Vous" : agent == null ? "Agent IA" : fallback(agent.name(), "Agent IA");
        bubble.addView(NativeChrome.text(activity, author, 12, 0xffd2adff, true));
        TextView content = NativeChrome.text(activity, value(message.text()), 16,
                0xfff7f3ff, false);
        content.setTextIsSelectable(true);
        content.setLineSpacing(dp(2), 1);
        bubble.addView(content, new LinearLayout.LayoutParams(-2, -2));

        LinearLayout line = NativeChrome.row(activity);
        line.setGravity(user ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        if (user) params.setMarginStart(dp(39));
        else params.setMarginEnd(dp(39));
        line.addView(bubble, params);
        return new Bubble(line, content);
    }

    private static String defaultAccess(State state) {
        return state.fullAccess() && "full".equals(state.threadPermission()) ? "full" : "ask";
    }

    private void chooseAccess() {
        List<Choice> choices = new ArrayList<>();
        choices.add(new Choice("ask", "Sur demande",
                "Les actions sensibles attendent votre décision.",
                "ask".equals(permission), true));
        choices.add(new Choice("full", "Accès complet",
                state.fullAccess() ? "Utilise les autorisations de ce PC."
                        : "Activez d’abord l’accès complet dans les paramètres du PC.",
                "full".equals(permission), state.fullAccess()));
        choices("Accès au PC", choices, "", value -> {
            permission = value;
            updateComposerRows();
        });
    }

    private void syncSend() {
        if (editor == null || send == null) return;
        String candidate = editor.getText().toString().trim();
        int bytes = candidate.getBytes(StandardCharsets.UTF_8).length;
        boolean tooLong = bytes > MAX_MESSAGE_BYTES;
        String error = tooLong
                ? "Message trop long. Raccourcissez-le avant de l’envoyer."
                : null;
        if (!TextUtils.equals(editor.getError(), error)) editor.setError(error);
        boolean enabled = editor.isEnabled() && !state.busy()
                && voiceState == NativeVoiceFeedback.State.IDLE
                && (state.attachmentsAvailable() || state.attachments().isEmpty())
                && !candidate.isEmpty()
                && candidate.indexOf('\u0000') < 0 && !tooLong;
        send.setEnabled(enabled);
        send.setAlpha(enabled ? 1f : 0.46f);
    }

    void refreshAnimaDraft() {
        animaDraft.setVisibility(AnimaState.hasTransfer(activity)
                ? VISIBLE : GONE);
    }

    private void reviewAnimaDraft() {
        try {
            AnimaState state = new AnimaState(activity);
            String draft = state.transfer();
            if (draft.isEmpty() || BusinessAccess.credential(activity).isEmpty()) {
                throw new IllegalStateException();
            }
            Computer computer = computer(this.state);
            Agent agent = agent(this.state);
            if (computer == null || !computer.online() || agent == null
                    || !editor.isEnabled()) {
                Toast.makeText(activity,
                        "Choisissez votre ordinateur en ligne et votre agent.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            String destination = draftKey(this.state);
            String current = editor.getText().toString();
            String inserted = current.isEmpty() ? draft : current + "\n\n" + draft;
            if (inserted.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) {
                Toast.makeText(activity,
                        "Le texte avec votre brouillon dépasse la limite. "
                                + "Raccourcissez-le avant de l’insérer.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            AlertDialog review = new AlertDialog.Builder(activity)
                    .setTitle(computer.name() + " · " + agent.name())
                    .setMessage(state.portalLabel()
                            + "\n\nCe texte sera ajouté à la conversation sélectionnée. "
                            + "Relisez-le puis utilisez le bouton d’envoi pour le transmettre."
                            + "\n\n" + inserted)
                    .setNegativeButton("Annuler", null)
                    .setNeutralButton("Retirer", (dialog, which) -> {
                        if (state.active()) state.cancelTransfer();
                        refreshAnimaDraft();
                    })
                    .setPositiveButton("Insérer", (dialog, which) -> {
                        try {
                            if (!state.active() || BusinessAccess.credential(activity).isEmpty()
                                    || !draft.equals(state.transfer())
                                    || !destination.equals(draftKey(this.state))
                                    || !current.equals(editor.getText().toString())
                                    || !editor.isEnabled() || this.state.busy()
                                    || this.state.running()
                                    || voiceState != NativeVoiceFeedback.State.IDLE) {
                                throw new IllegalStateException();
                            }
                            editor.setText(inserted);
                            editor.setSelection(editor.length());
                            editor.requestFocus();
                            state.cancelTransfer();
                            refreshAnimaDraft();
                        } catch (Exception ignored) {
                            Toast.makeText(activity,
                                    "Vérifiez la conversation choisie puis réessayez.",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .create();
            if (review.getWindow() != null) {
                review.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            review.show();
        } catch (Exception ignored) {
            refreshAnimaDraft();
            Toast.makeText(activity,
                    "Ce brouillon a expiré. Préparez-le à nouveau dans Anima.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void sendDraft() {
        if (!send.isEnabled()) return;
        submittedKey = draftKey(state);
        submittedText = editor.getText().toString().trim();
        listener.onSend(submittedText,
                state.accessAvailable() ? permission : null);
    }

    private void cacheDraft(State source) {
        String text = editor.getText().toString();
        String key = draftKey(source);
        if (text.isEmpty() && "ask".equals(permission)) {
            drafts.remove(key);
        } else {
            drafts.put(key, new Draft(text, permission));
        }
    }

    private static String draftKey(State source) {
        return source.computerId() + '/' + (source.conversationId().isEmpty()
                ? "agent/" + source.agentId()
                : "conversation/" + source.conversationId());
    }

    private record Draft(String text, String permission) {
    }

    private void updateComputerLabel(Computer computer) {
        String name = computer == null ? "Choisir un PC" : fallback(computer.name(), "PC Windows");
        String value = "Anima Business\n" + (computer == null ? name : "●  " + name);
        SpannableString label = new SpannableString(value);
        int lineStart = value.indexOf('\n');
        if (computer != null) {
            label.setSpan(new ForegroundColorSpan(computer.online() ? 0xff83ecc1 : 0xffcbc0e6),
                    lineStart + 1, lineStart + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        label.setSpan(new RelativeSizeSpan(0.72f), lineStart + 1, value.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        computerButton.setText(label);
        computerButton.setContentDescription(computer == null
                ? "Anima Business, choisir un PC"
                : name + (computer.online() ? ", en ligne" : ", hors ligne") + ", changer de PC");
    }

    private void showMenu() {
        List<Choice> choices = new ArrayList<>();
        choices.add(new Choice("portal", "Retour à Anima Portal", "", false, true));
        choices.add(new Choice("computers", "Ordinateurs", "", false, true));
        choices.add(new Choice("conversations", "Conversations", "",
                false, conversationsButton.isEnabled()));
        choices.add(new Choice("assistants", "Mon équipe IA", "", false, true));
        choices.add(new Choice("voice", "Mode vocal", "Choisir la voix de l’agent sur ce téléphone",
                false, !state.agentId().isEmpty()));
        choices.add(new Choice("projects", "Projets", "", false, true));
        choices.add(new Choice("shop", "Boutique", "", false, true));
        choices.add(new Choice("automations", "Automatisations", "", false, true));
        choices.add(new Choice("mail", "Anima Mail", "", false, true));
        choices.add(new Choice("crm", "Clients et factures", "", false, true));
        choices.add(new Choice("decisions", "Décisions", "", false, true));
        if (canStop()) choices.add(new Choice("stop", "Arrêter la demande en cours", "",
                false, !state.busy()));
        choices.add(new Choice("account", "Mon compte UX Anima", "", false, true));
        choices("Anima Business", choices, "",
                "Pour plus de fonctions, utilisez Anima Business sur votre PC.", value -> {
            if ("computers".equals(value)) chooseComputer();
            else if ("conversations".equals(value)) chooseConversation();
            else if ("stop".equals(value)) {
                if (canStop() && !state.busy()) listener.onStopConversation();
            }
            else listener.onNavigate(value);
        });
    }

    private void chooseComputer() {
        List<Choice> choices = new ArrayList<>();
        for (Computer computer : state.computers()) {
            choices.add(new Choice(computer.id(), fallback(computer.name(), "PC Windows"),
                    computer.online() ? "En ligne" : "Hors ligne",
                    computer.id().equals(state.computerId()), true));
        }
        choices("Choisir un ordinateur", choices,
                "Ouvrez Anima Business sur votre PC et connectez le même compte UX Anima.",
                listener::onComputer);
    }

    private void chooseAgent() {
        List<Choice> choices = new ArrayList<>();
        for (Agent agent : state.agents()) {
            choices.add(new Choice(agent.id(), fallback(agent.name(), "Agent IA"),
                    manager(agent) ? "Manager" : "Agent",
                    agent.id().equals(state.agentId()), true));
        }
        choices.add(new Choice("team", "Voir toute l’équipe",
                "Créer un assistant ou modifier son compte IA", false, true));
        choices("Votre équipe IA", choices,
                "Les agents disponibles sur ce PC apparaissent ici.", value -> {
            if ("team".equals(value)) listener.onNavigate("assistants");
            else listener.onAgent(value);
        });
    }

    private void chooseConversation() {
        List<Choice> choices = new ArrayList<>();
        choices.add(new Choice("", "Nouvelle conversation", "",
                state.conversationId().isEmpty(), true));
        for (Conversation conversation : state.conversations()) {
            String detail = switch (value(conversation.status())) {
                case "running", "pending" -> "En cours";
                case "queued" -> "En attente";
                default -> "";
            };
            choices.add(new Choice(conversation.id(), fallback(conversation.title(), "Conversation"),
                    detail, conversation.id().equals(state.conversationId()), true));
        }
        choices("Conversations", choices, "", listener::onConversation);
    }

    private record Choice(String id, String label, String detail, boolean selected, boolean enabled) {
    }

    private void choices(String title, List<Choice> choices, String emptyText,
                         Consumer<String> selected) {
        choices(title, choices, emptyText, "", selected);
    }

    private void choices(String title, List<Choice> choices, String emptyText,
                         String footer, Consumer<String> selected) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (activeDialog != null) activeDialog.dismiss();
        Dialog dialog = new Dialog(activity);
        activeDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = boundedColumn(576);
        sheet.setPadding(dp(16), dp(15), dp(16), dp(15));
        sheet.setBackground(NativeChrome.gradient(activity, 0xff291842, 0xff150f2d,
                0x66b990ff, 23));
        TextView heading = NativeChrome.text(activity, title, 20, 0xfff7f3ff, true);
        heading(heading);
        marginBottom(sheet, heading, 10);
        ScrollView options = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int ideal = Math.max(dp(54), getResources().getDisplayMetrics()
                        .heightPixels - dp(195));
                int maximum = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                        ? ideal : Math.min(MeasureSpec.getSize(heightSpec), ideal);
                super.onMeasure(widthSpec,
                        MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST));
            }
        };
        LinearLayout group = NativeChrome.stack(activity);
        options.addView(group, new ScrollView.LayoutParams(-1, -2));
        if (choices.isEmpty()) {
            TextView empty = NativeChrome.text(activity, emptyText, 15, 0xffcbc0e6, false);
            empty.setPadding(dp(5), dp(4), dp(5), dp(14));
            marginBottom(group, empty, 0);
        }
        for (Choice value : choices) {
            LinearLayout row = NativeChrome.stack(activity);
            row.setFocusable(true);
            row.setMinimumHeight(dp(49));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setEnabled(value.enabled());
            row.setAlpha(value.enabled() ? 1f : 0.5f);
            row.setSelected(value.selected());
            row.setPadding(dp(11), dp(6), dp(11), dp(6));
            row.setBackground(NativeChrome.feedback(activity,
                    value.selected() ? NativeChrome.gradient(activity, 0x9c6735a5,
                            0xac3e2160, 0x66b990ff, 11)
                            : NativeChrome.surface(activity, 0x5a211336, 0, 11), 11));
            row.addView(NativeChrome.text(activity, value.label(), 15, 0xfff7f3ff, true));
            if (!value.detail().isEmpty()) {
                row.addView(NativeChrome.text(activity, value.detail(), 12, 0xffcbc0e6, false));
            }
            if (value.enabled()) row.setOnClickListener(view -> {
                dialog.dismiss();
                selected.accept(value.id());
            });
            marginBottom(group, row, 5);
        }
        if (!footer.isEmpty()) {
            TextView note = NativeChrome.text(activity, footer, 14, 0xffcbc0e6, false);
            note.setPadding(dp(11), dp(9), dp(11), dp(6));
            marginBottom(group, note, 0);
        }
        sheet.addView(options, new LinearLayout.LayoutParams(-1, -2, 1));
        TextView close = NativeChrome.action(activity, "Fermer", false);
        close.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, -2);
        closeParams.topMargin = dp(7);
        sheet.addView(close, closeParams);
        FrameLayout wrapper = new FrameLayout(activity);
        wrapper.setPadding(dp(12), 0, dp(12), dp(9));
        wrapper.addView(sheet, new FrameLayout.LayoutParams(-1, -2,
                Gravity.CENTER_HORIZONTAL));
        dialog.setContentView(wrapper);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.62f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        dialog.setOnDismissListener(ignored -> {
            if (activeDialog == dialog) activeDialog = null;
        });
        dialog.show();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override protected void onDetachedFromWindow() {
        if (activeDialog != null) activeDialog.dismiss();
        super.onDetachedFromWindow();
    }

    private static int portrait(Agent agent) {
        return switch (value(agent.appearance()).toLowerCase(Locale.ROOT).replace('_', '-')) {
            case "nova" -> R.drawable.anima_portrait_nova;
            case "lyra" -> R.drawable.anima_portrait_lyra;
            case "echo" -> R.drawable.anima_portrait_echo;
            case "orion" -> R.drawable.anima_portrait_orion;
            case "code" -> R.drawable.anima_portrait_code;
            case "atlas" -> R.drawable.anima_portrait_atlas;
            case "ava" -> R.drawable.anima_portrait_ava;
            case "sage" -> R.drawable.anima_portrait_sage;
            case "iris" -> R.drawable.anima_portrait_iris;
            case "eli" -> R.drawable.anima_portrait_eli;
            case "alex" -> R.drawable.anima_portrait_alex;
            case "sentinel" -> R.drawable.anima_portrait_sentinel;
            case "manager-aurea" -> R.drawable.anima_portrait_manager_aurea;
            case "manager-ceres" -> R.drawable.anima_portrait_manager_ceres;
            case "manager-vector" -> R.drawable.anima_portrait_manager_vector;
            case "manager-cobalt" -> R.drawable.anima_portrait_manager_cobalt;
            case "atelier-nacre" -> R.drawable.anima_portrait_atelier_nacre;
            case "atelier-saphir" -> R.drawable.anima_portrait_atelier_saphir;
            case "atelier-orfeon" -> R.drawable.anima_portrait_atelier_orfeon;
            case "atelier-tessera" -> R.drawable.anima_portrait_atelier_tessera;
            case "atelier-solstice" -> R.drawable.anima_portrait_atelier_solstice;
            case "atelier-iridia" -> R.drawable.anima_portrait_atelier_iridia;
            case "atelier-helios" -> R.drawable.anima_portrait_atelier_helios;
            case "atelier-halcyon" -> R.drawable.anima_portrait_atelier_halcyon;
            case "atelier-opale" -> R.drawable.anima_portrait_atelier_opale;
            case "atelier-cendre" -> R.drawable.anima_portrait_atelier_cendre;
            case "atelier-palimpseste" -> R.drawable.anima_portrait_atelier_palimpseste;
            case "atelier-vesper" -> R.drawable.anima_portrait_atelier_vesper;
            case "atelier-kumo" -> R.drawable.anima_portrait_atelier_kumo;
            case "atelier-silex" -> R.drawable.anima_portrait_atelier_silex;
            case "atelier-hanabi" -> R.drawable.anima_portrait_atelier_hanabi;
            case "atelier-azur" -> R.drawable.anima_portrait_atelier_azur;
            case "atelier-valence" -> R.drawable.anima_portrait_atelier_valence;
            case "atelier-minuit" -> R.drawable.anima_portrait_atelier_minuit;
            case "atelier-astree" -> R.drawable.anima_portrait_atelier_astree;
            case "atelier-axiome" -> R.drawable.anima_portrait_atelier_axiome;
            default -> manager(agent) ? R.drawable.anima_portrait_manager_aurea
                    : R.drawable.anima_portrait_nova;
        };
    }

    private static Computer computer(State state) {
        for (Computer value : state.computers()) if (state.computerId().equals(value.id())) return value;
        return null;
    }

    private static Agent agent(State state) {
        for (Agent value : state.agents()) if (state.agentId().equals(value.id())) return value;
        return null;
    }

    private static boolean manager(Agent agent) {
        return "manager".equals(agent.role());
    }

    private static String value(String candidate) {
        return candidate == null ? "" : candidate;
    }

    private static boolean blank(String candidate) {
        return value(candidate).trim().isEmpty();
    }

    private static String fallback(String candidate, String replacement) {
        return blank(candidate) ? replacement : candidate;
    }

    private static <T> List<T> immutable(List<T> candidate) {
        return candidate == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(candidate));
    }

    private static void heading(TextView view) {
        if (Build.VERSION.SDK_INT >= 28) {
            view.setAccessibilityHeading(true);
        }
    }

    private int dp(float value) {
        return NativeChrome.dp(activity, value);
    }

    private LinearLayout.LayoutParams square(float size) {
        return new LinearLayout.LayoutParams(dp(size), dp(size));
    }

    private void marginBottom(LinearLayout parent, View child, float dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(dp);
        parent.addView(child, params);
    }
}
