/*
 * Drives a remote-control screen: the user signs in, picks one of the account's computers, an
 * assistant and a conversation on it, then sends messages with staged attachments, dictates text
 * and hears finished replies read aloud. All state is changed on the main thread. Blocking calls
 * run on executors and post their results back through `main`. User actions that must not overlap
 * go through `runForeground`, which sets `busy`. Background polling goes through `refresh`, which
 * sets `polling`. The `selection` counter rises on every change of view, and `refreshRevision`
 * rises on every poll or cancel. Late results carrying an older value of either are dropped.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/** Native computer-control surface. */
public final class BusinessActivity extends Activity implements NativeWorkspaceView.Listener {
  /**
   * Poll delay while a reply is in progress (running thread, pending send or awaited text).
   */
  private static final long ACTIVE_REFRESH_MS = 700L;
  /**
   * Poll delay when nothing is in flight, and also the delay used after the user picks another
   * assistant or conversation.
   */
  private static final long WORKSPACE_REFRESH_MS = 15_000L;
  private static final int REQUEST_MICROPHONE = 71;
  /**
   * Timeout armed by `setVoiceState` for the STARTING and TRANSCRIBING phases only; when it fires,
   * `timeOutDictation` releases the recognizer.
   */
  private static final long SPEECH_PHASE_TIMEOUT_MS = 15_000L;
  /**
   * A send still waiting on its command receipt is given up after this long (180 000 ms, three
   * minutes), measured with `elapsedRealtime` against `PendingSend.recordedAt`.
   */
  private static final long PENDING_RECEIPT_MS = 180_000L;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single thread for `runForeground` work, so foreground tasks run one after another in
   * submission order.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Polling reads from `refresh`; its future is kept in `refreshJob` so `cancelRefresh` can
   * interrupt it.
   */
  private final ExecutorService conversationReads = Executors.newSingleThreadExecutor();
  /**
   * Two threads shared by the shop and section panels for their own requests.
   */
  private final ExecutorService menuNetwork = Executors.newFixedThreadPool(2);
  /**
   * Stages picked files and deletes discarded ones on one thread, so a deletion queued after
   * staging runs only once staging is done.
   */
  private final ExecutorService attachmentIo = Executors.newSingleThreadExecutor();
  private final NativeAttachmentPicker.Drafts attachmentDrafts =
      new NativeAttachmentPicker.Drafts();
  /**
   * Seeded with assistant profiles in `applyWorkspace` and cleared in `onDestroy`.
   */
  private final NativeSections.ReadCache sectionCache = new NativeSections.ReadCache();
  /**
   * Kept as one instance so `removeCallbacks` can find and cancel the exact Runnable that
   * `scheduleRefresh` posted.
   */
  private final Runnable refreshAction = this::refresh;
  private NativeMobileApi api;
  private NativeSpokenReplies spokenReplies;
  private FrameLayout content;
  private NativeWorkspaceView workspace;
  private NativeSections sections;
  private NativeShop shop;
  private NativeMobileApi.Account account;
  private List<NativeMobileApi.Device> devices = Collections.emptyList();
  private NativeMobileApi.Device computer;
  private NativeMobileApi.Snapshot snapshot;
  private NativeMobileApi.Conversation conversation;
  private String agentId = "", conversationId = "", notice = "";
  /**
   * `busy` means a `runForeground` task is in flight, and `polling` means a refresh read is in
   * flight. `refreshDevices` forces the next refresh to do a full workspace load after a light
   * poll failed.
   */
  private boolean busy, polling, visible, disposed, noticeError, refreshDevices;
  /**
   * `selection` is captured by async work and compared on return, so any change of account,
   * computer, assistant or conversation makes older results stale. `refreshRevision` does the same
   * for polls alone.
   */
  private int selection, refreshRevision;
  private Future<?> refreshJob;
  /**
   * Set only when a send returned a command receipt instead of a thread id. While it is set, most
   * selection changes are refused.
   */
  private PendingSend pendingSend;
  /**
   * Trimmed text of the message being sent. It is shown by the view until a conversation read or a
   * failure clears it.
   */
  private String awaitingText = "";
  private String attachmentAccountId = "";
  /**
   * Target captured when the picker opens, and target whose files are being staged. Each is null
   * when idle.
   */
  private AttachmentTarget pickingAttachments, stagingAttachments;
  /**
   * Thread and trimmed prompt recorded by `acceptSend`. `speakCompletedReply` reads the reply
   * aloud once that thread finishes.
   */
  private String voiceReplyThread = "", voiceReplyPrompt = "";

  /**
   * Record equality compares all four fields. A dictation stays valid only while the current
   * target still equals the one captured when it started, so changing the computer, assistant or
   * conversation cancels it.
   */
  private record SpeechTarget(
      int selection, String computerId, String agentId, String conversationId) {}

  private SpeechTarget speechTarget;
  private SpeechRecognizer speech;
  private NativeVoiceFeedback.State voiceState = NativeVoiceFeedback.State.IDLE;
  private final Runnable speechPhaseTimeout = this::timeOutDictation;
  /**
   * Target captured when the microphone permission was requested. Dictation starts after the grant
   * only if the user has not moved on.
   */
  private SpeechTarget permissionTarget;
  /** Activity result telling Portal that the account must sign in again. */
  public static final int RESULT_AUTH = 1;
  /**
   * Connection-screen views. They are set to null when the workspace replaces that screen, so
   * `updateDisplay` never touches detached views.
   */
  private TextView retryButton;
  private ProgressBar connectionProgress;
  private TextView connectionNotice;

  /** Clears Business-owned preferences and cached attachment files. */
  public static void clearLocalData(Context context) {
    // `apply` writes asynchronously, so the clears may land after this method returns.
    context.getSharedPreferences("anima_native_ui", MODE_PRIVATE).edit().clear().apply();
    context.getSharedPreferences("anima-spoken-replies", MODE_PRIVATE).edit().clear().apply();
    // `listFiles` returns null when the cache directory cannot be listed, hence the null check.
    // The result of each `delete` is ignored.
    File[] files =
        context.getCacheDir()
            .listFiles(
                (parent, name) ->
                    name.startsWith("anima-attachment-") && name.endsWith(".tmp"));
    if (files != null) for (File file : files) file.delete();
  }

  /**
   * No-op while the connection screen is shown, because `workspace` is null there.
   */
  void animaDraftReady() {
    if (workspace != null) workspace.refreshAnimaDraft();
  }

  /**
   * True only when the screen is visible and fully idle. No foreground task, pending or awaited
   * send, attachment pick or staging, dictation, permission request, voice reply tracking or
   * playback may be under way. Any one of them makes this false.
   */
  boolean newsSafe() {
    return visible
        && !disposed
        && !busy
        && workspace != null
        && workspace.isShown()
        && workspace.newsSafe()
        && pendingSend == null
        && awaitingText.isEmpty()
        && pickingAttachments == null
        && stagingAttachments == null
        && speech == null
        && permissionTarget == null
        && voiceState == NativeVoiceFeedback.State.IDLE
        && voiceReplyThread.isEmpty()
        && (spokenReplies == null || !spokenReplies.isSpeaking());
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Resize mode works together with the inset listener below, which pads the content above the
    // keyboard.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    content = new FrameLayout(this);
    content.setBackgroundColor(0xff0c0921);
    configureSystemInsets();
    setContentView(content);
    // From API 33, back gestures go through `returnToPortal` via the dispatcher. Older releases
    // reach it through `onBackPressed`.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(0, this::returnToPortal);
    }
    api = new NativeMobileApi(this);
    spokenReplies = new NativeSpokenReplies(this);
    // The connection screen is shown first. If `restoreSession` yields null, `openWorkspace`
    // returns early and this screen stays, with a retry button.
    showConnection();
    runForeground(api::restoreSession, this::openWorkspace);
  }

  /** Finishes with a result asking Portal to sign in again. */
  private void returnForAccess() {
    setResult(RESULT_AUTH);
    finish();
  }

  /**
   * Below API 30 the method stops after setting an opaque navigation bar. From API 30 the window
   * draws edge to edge, and the content is padded by the system bars and cutout, with the bottom
   * edge taking the larger of the bar and the keyboard.
   */
  private void configureSystemInsets() {
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow()
        .setNavigationBarColor(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Color.TRANSPARENT : 0xff0c0921);
    getWindow().getDecorView().setSystemUiVisibility(0);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

    getWindow().setDecorFitsSystemWindows(false);
    getWindow().setNavigationBarContrastEnforced(false);
    content.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          Insets bars =
              insets.getInsets(
                  WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
          Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
          // For example, bars.bottom 48 px with a keyboard inset of 800 px gives a bottom padding
          // of 800. With the keyboard closed, the padding is 48.
          view.setPadding(
              bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
          return insets;
        });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // `visible` must be true before `scheduleRefresh`, which refuses to post while the screen is
    // hidden.
    visible = true;
    scheduleRefresh(0L);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // If the session in `api` is no longer current, the activity closes instead of showing stale
    // data.
    if (!api.isCurrent()) finish();
  }

  @Override
  protected void onStop() {
    // Clearing `visible` and then calling `cancelRefresh` bumps the revision, so a poll still
    // running will drop its result. Dictation and playback also end while the screen is hidden.
    visible = false;
    cancelRefresh();
    releaseSpeech();
    spokenReplies.stop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // `disposed` and the `selection` bump make every posted callback return early.
    // `removeCallbacksAndMessages(null)` also drops the pending refresh and the speech timeout.
    disposed = true;
    selection++;
    main.removeCallbacksAndMessages(null);
    releaseSpeech();
    if (spokenReplies != null) spokenReplies.close();
    if (sections != null) sections.dismiss();
    if (shop != null) shop.dismiss();
    sectionCache.clear();
    network.shutdownNow();
    conversationReads.shutdownNow();
    menuNetwork.shutdownNow();
    // The discard is queued on `attachmentIo` before its shutdown, and `shutdown` still runs
    // queued tasks. If staging is in flight, the executor is left open, and `acceptAttachments`
    // shuts it down once it sees `disposed`.
    discardAttachments(attachmentDrafts.clearAll());
    if (stagingAttachments == null) attachmentIo.shutdown();
    super.onDestroy();
  }

  private int dp(float value) {
    return NativeChrome.dp(this, value);
  }

  private void showConnection() {
    // `workspace` is set to null first, so `updateDisplay` takes the connection-screen branch for
    // these new views.
    workspace = null;
    content.removeAllViews();
    NativeChrome.addWorld(content);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

    LinearLayout root = NativeChrome.stack(this);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(20), dp(20), dp(20), dp(20));
    scroll.addView(root, new FrameLayout.LayoutParams(-1, -1));

    LinearLayout panel = NativeChrome.stack(this);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    panel.setBackground(
        NativeChrome.gradient(this, 0xf0231540, 0xf0110b23, 0x66b990ff, 27));
    panel.setPadding(dp(24), dp(24), dp(24), dp(24));
    // The panel is 430 dp wide at most and 240 dp at least, and otherwise the screen width less 40
    // dp. A 360 dp wide screen gives min(320, 430) = 320 dp. A wide tablet gets 430 dp.
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    root.addView(
        panel,
        new LinearLayout.LayoutParams(
            Math.max(dp(240), Math.min(screenWidth - dp(40), dp(430))),
            LinearLayout.LayoutParams.WRAP_CONTENT));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.anima_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    panel.addView(logo, new LinearLayout.LayoutParams(dp(68), dp(68)));

    TextView title = NativeChrome.text(this, "Anima Business", 31, 0xfff7f3ff, true);
    title.setGravity(Gravity.CENTER);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    addPadded(panel, title, 9);
    TextView body =
        NativeChrome.text(
            this,
            "Ouvre Anima Business sur ton ordinateur avec le même compte Anima et active le contrôle à distance.",
            15,
            0xffcbc0e6,
            false);
    body.setGravity(Gravity.CENTER);
    addPadded(panel, body, 12);

    retryButton = NativeChrome.action(this, "Réessayer", true);
    retryButton.setOnClickListener(
        v -> runForeground(api::restoreSession, this::openWorkspace));
    addPadded(panel, retryButton, 18);

    TextView back = NativeChrome.action(this, "Retour à Anima Portal", false);
    back.setOnClickListener(v -> finish());
    addPadded(panel, back, 10);
    connectionProgress =
        new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
    connectionProgress.setIndeterminateTintList(ColorStateList.valueOf(0xffd2adff));
    LinearLayout.LayoutParams loadParams =
        new LinearLayout.LayoutParams(dp(28), dp(28));
    loadParams.topMargin = dp(12);
    panel.addView(connectionProgress, loadParams);
    connectionNotice = NativeChrome.text(this, "", 14, 0xffcbc0e6, false);
    connectionNotice.setGravity(Gravity.CENTER);
    connectionNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    addPadded(panel, connectionNotice, 10);
    // Focus moves to the root so no child starts focused when the panel appears.
    root.setFocusableInTouchMode(true);
    root.requestFocus();
    // Sets the retry button, spinner and notice from the current `busy` and `notice` values.
    updateDisplay();
    content.requestApplyInsets();
  }

  private void addPadded(LinearLayout root, View view, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(topDp);
    root.addView(view, params);
  }

  private void hideKeyboard() {
    View focus = getCurrentFocus();
    if (focus != null) {
      getSystemService(InputMethodManager.class)
          .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  private void openWorkspace(NativeMobileApi.Account session) {
    if (session == null) return;
    // Drafts belong to one account. Signing in as a different account discards every staged file
    // before its id is recorded.
    if (!attachmentAccountId.equals(session.id())) {
      discardAttachments(attachmentDrafts.clearAll());
      attachmentAccountId = session.id();
    }
    account = session;
    // The `selection` bump drops any results still in flight for the previous screen or account.
    selection++;
    clearSelection();
    notice = "";
    content.removeAllViews();
    workspace = new NativeWorkspaceView(this, this);
    content.addView(workspace, new FrameLayout.LayoutParams(-1, -1));
    // These views are being removed, so their fields are cleared to keep `updateDisplay` on the
    // workspace branch.
    retryButton = null;
    connectionNotice = null;
    connectionProgress = null;
    content.requestApplyInsets();
    updateDisplay();
    scheduleRefresh(0L);
  }

  /**
   * Cancels polling and resets all computer, thread and send state, so the next refresh starts
   * from the remembered computer.
   */
  private void clearSelection() {
    cancelRefresh();
    clearSpokenReply();
    pickingAttachments = null;
    refreshDevices = false;
    devices = Collections.emptyList();
    computer = null;
    snapshot = null;
    conversation = null;
    agentId = "";
    conversationId = "";
    pendingSend = null;
    awaitingText = "";
  }

  private void setNotice(String text, boolean error) {
    // A null text is stored as empty, so `notice.isEmpty()` checks elsewhere never see null.
    notice = text == null ? "" : text;
    noticeError = error;
    updateDisplay();
  }

  private void updateDisplay() {
    // If the computer, assistant, conversation or `selection` has changed since dictation began,
    // the recognizer is released before anything is drawn.
    if (speech != null && !speechTarget.equals(currentSpeechTarget())) releaseSpeech();
    if (workspace == null) {
      // `retryButton` is null only after `openWorkspace`, so this branch updates the connection
      // screen while it is built.
      if (retryButton != null) {
        retryButton.setEnabled(!busy);
        retryButton.setAlpha(busy ? 0.6f : 1f);
        connectionProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        connectionNotice.setText(notice);
        connectionNotice.setTextColor(noticeError ? 0xffffc0dc : 0xffcbc0e6);
        connectionNotice.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
      }
      return;
    }
    List<NativeWorkspaceView.Computer> computers = new ArrayList<>();
    for (NativeMobileApi.Device item : devices) {
      computers.add(
          new NativeWorkspaceView.Computer(
              item.installationId(), item.name(), item.online()));
    }
    List<NativeWorkspaceView.Agent> assistants = new ArrayList<>();
    List<NativeWorkspaceView.Conversation> threads = new ArrayList<>();
    if (snapshot != null) {
      for (NativeMobileApi.Profile item : snapshot.profiles()) {
        assistants.add(
            new NativeWorkspaceView.Agent(
                item.id(), item.name(), item.role(), item.appearanceId()));
      }
      for (NativeMobileApi.ThreadSummary item : snapshot.threads()) {
        threads.add(
            new NativeWorkspaceView.Conversation(
                item.id(), item.title(), item.assistantId(), item.status()));
      }
    }
    List<NativeWorkspaceView.Message> messages = new ArrayList<>();
    String mode = "";
    String permission = "";
    // Mode and permission come from the loaded conversation when there is one. Otherwise they come
    // from the matching thread summary in the snapshot, and they stay empty if no summary matches
    // `conversationId`.
    if (conversation != null) {
      mode = conversation.mode();
      permission = conversation.permission();
      for (NativeMobileApi.Message message : conversation.messages()) {
        messages.add(new NativeWorkspaceView.Message(message.role(), message.text()));
      }
    } else if (snapshot != null) {
      for (NativeMobileApi.ThreadSummary thread : snapshot.threads()) {
        if (thread.id().equals(conversationId)) {
          mode = thread.mode();
          permission = thread.permission();
          break;
        }
      }
    }
    // Access can be chosen only when `canChooseAccess` allows it for the current computer and
    // thread mode.
    boolean accessMutable = canChooseAccess(computer, mode);
    AttachmentTarget attachmentTarget = currentAttachmentTarget();
    List<NativeAttachmentPicker.Attachment> attachments =
        attachmentTarget == null
            ? Collections.emptyList()
            : attachmentDrafts.forTarget(attachmentTarget.draftKey());
    workspace.show(
        new NativeWorkspaceView.State(
            computers,
            computer == null ? "" : computer.installationId(),
            assistants,
            agentId,
            threads,
            conversationId,
            messages,
            busy || pendingSend != null,
            isRunning(),
            awaitingText,
            accessMutable,
            snapshot != null && snapshot.fullAccess(),
            permission,
            notice,
            noticeError,
            supportsAttachments(computer),
            attachments));
  }

  /**
   * Any status not listed here, including "idle", "failed" and "interrupted", counts as not
   * running. With no loaded conversation, the result is false.
   */
  private boolean isRunning() {
    if (conversation == null) return false;
    String status = conversation.status();
    return switch (status) {
      case "pending", "running", "queued", "starting", "stopping" -> true;
      default -> false;
    };
  }

  private SharedPreferences deviceSelection() {
    return getSharedPreferences("anima_native_ui", MODE_PRIVATE);
  }

  /**
   * The key is per account, so each account keeps its own last computer.
   */
  private void rememberComputer() {
    if (account != null && computer != null) {
      deviceSelection()
          .edit()
          .putString("computer." + account.id(), computer.installationId())
          .apply();
    }
  }

  /**
   * A device whose id equals `remembered` wins wherever it is in the list. Otherwise the first
   * online device is chosen, then the first device, and null for an empty list. For example, [A
   * offline, B online] with nothing remembered gives B.
   */
  private NativeMobileApi.Device chooseComputer(
      List<NativeMobileApi.Device> choices, String remembered) {
    NativeMobileApi.Device firstOnline = null;
    for (NativeMobileApi.Device item : choices) {
      if (item.installationId().equals(remembered)) return item;
      if (firstOnline == null && item.online()) firstOnline = item;
    }
    return firstOnline != null ? firstOnline : (choices.isEmpty() ? null : choices.get(0));
  }

  private void scheduleRefresh(long delay) {
    // Any earlier post is removed first, so at most one refresh is ever queued. No new one is
    // posted while a foreground task or poll is running, because their completion code schedules
    // the next refresh itself.
    main.removeCallbacks(refreshAction);
    if (visible && account != null && !busy && !polling && !disposed) {
      main.postDelayed(refreshAction, delay);
    }
  }

  private void cancelRefresh() {
    main.removeCallbacks(refreshAction);
    // Bumping the revision makes an in-flight poll drop its result even if the interrupt does not
    // stop it. Clearing `polling` lets a new refresh start right away.
    refreshRevision++;
    Future<?> job = refreshJob;
    if (job != null) job.cancel(true);
    refreshJob = null;
    polling = false;
  }

  /**
   * True while the loaded conversation is running, a send awaits its receipt, or sent text awaits
   * its thread.
   */
  private boolean replyInProgress() {
    return isRunning() || pendingSend != null || !awaitingText.isEmpty();
  }

  private void clearSpokenReply() {
    voiceReplyThread = "";
    voiceReplyPrompt = "";
    if (spokenReplies != null) spokenReplies.stop();
  }

  /**
   * The reply is spoken only for the thread recorded by `acceptSend`, and only once that thread
   * reaches a terminal status. Tracking is cleared on "idle", "failed" or "interrupted", but only
   * "idle" speaks. The reply is every non-empty trimmed message after the last user message,
   * joined with newlines. For example, [user "Salut", assistant "Bonjour", tool ""] gives
   * "Bonjour\n". Nothing is spoken unless the recorded prompt starts with that user message's
   * text.
   */
  private void speakCompletedReply(NativeMobileApi.Conversation read) {
    if (!visible || speech != null || read == null
        || !voiceReplyThread.equals(read.id())) return;
    String status = read.status();
    if (!"idle".equals(status) && !"failed".equals(status)
        && !"interrupted".equals(status)) return;
    String prompt = voiceReplyPrompt;
    voiceReplyThread = "";
    voiceReplyPrompt = "";
    if (!"idle".equals(status) || account == null || computer == null) return;
    List<NativeMobileApi.Message> messages = read.messages();
    int prompted = messages.size() - 1;
    while (prompted >= 0 && !messages.get(prompted).role().equals("user")) prompted--;
    if (prompted < 0 || messages.get(prompted).text().isEmpty()
        || !prompt.startsWith(messages.get(prompted).text())) return;
    StringBuilder answer = new StringBuilder();
    for (int index = prompted + 1; index < messages.size(); index++) {
      String text = messages.get(index).text().trim();
      if (!text.isEmpty()) answer.append(text).append('\n');
    }
    if (answer.length() > 0) {
      spokenReplies.speak(
          account.id(), computer.installationId(), read.assistantId(), answer.toString());
    }
  }

  private void refresh() {
    if (!visible || account == null || busy || polling || disposed) return;
    // A receipt pending for three minutes or more is abandoned with a delivery-unknown notice, and
    // polling drops back to the slow delay.
    if (pendingSend != null
        && SystemClock.elapsedRealtime() - pendingSend.recordedAt()
            >= PENDING_RECEIPT_MS) {
      pendingSend = null;
      awaitingText = "";
      setNotice(getString(R.string.delivery_unknown), true);
      scheduleRefresh(WORKSPACE_REFRESH_MS);
      return;
    }
    // The state is captured here because the background task must not read fields that the main
    // thread may change meanwhile.
    int view = selection;
    String installation =
        computer == null
            ? deviceSelection().getString("computer." + account.id(), "")
            : computer.installationId();
    String thread = conversationId;
    PendingSend sending = pendingSend;
    NativeMobileApi.Device activeDevice = computer;
    // A light refresh only polls the current reply: the receipt for a pending send, or the open
    // conversation otherwise. It is used while a reply is running on an online computer and no
    // full reload was forced. Every other case reloads the device list and the workspace.
    boolean activeRefresh =
        !refreshDevices
            && activeDevice != null
            && activeDevice.online()
            && replyInProgress()
            && (sending != null || !thread.isEmpty());
    int revision = ++refreshRevision;
    polling = true;
    refreshJob =
        conversationReads.submit(
            () -> {
              try {
                String complete =
                    activeRefresh && sending != null
                        ? api.completedThread(activeDevice, sending.receiptId())
                        : "";
                NativeMobileApi.Conversation currentConversation =
                    activeRefresh && sending == null
                        ? api.conversation(activeDevice, thread)
                        : null;
                SessionView result =
                    activeRefresh
                        ? null
                        : loadWorkspace(installation, thread, sending);
                main.post(
                    () -> {
                      // The revision check comes before `polling` is cleared, so a cancelled poll
                      // cannot clear the flag of a newer one.
                      if (disposed || revision != refreshRevision) return;
                      polling = false;
                      refreshJob = null;
                      // Results are applied only if the user stayed on the same view and no
                      // foreground task took over. Rescheduling happens in every case.
                      if (view == selection && !busy) {
                        if (currentConversation != null) {
                          conversation = currentConversation;
                          awaitingText = "";
                          speakCompletedReply(currentConversation);
                          setNotice("", false);
                        } else if (activeRefresh) {
                          // A light poll of a pending receipt with no thread id yet changes
                          // nothing and keeps polling.
                          if (!complete.isEmpty()) acceptSend(complete, sending.outgoing());
                        } else {
                          refreshDevices = false;
                          applyWorkspace(result, sending);
                        }
                      }
                      // Rescheduling uses 0 ms when a receipt just resolved to a thread, so the
                      // conversation loads at once. It uses 700 ms while a reply is still in
                      // progress, and 15 s otherwise.
                      scheduleRefresh(
                          !complete.isEmpty()
                              ? 0L
                              : replyInProgress()
                                  ? ACTIVE_REFRESH_MS
                                  : WORKSPACE_REFRESH_MS);
                    });
              } catch (Exception error) {
                main.post(
                    () -> {
                      if (disposed || revision != refreshRevision) return;
                      polling = false;
                      refreshJob = null;
                      // After a failed light poll, the next refresh does a full reload, which
                      // rechecks whether the computer is still listed and online.
                      if (activeRefresh) refreshDevices = true;
                      if (view == selection && !busy) {
                        // A still-pending command keeps the send. A 404 or 409 on a pending send
                        // drops it as undeliverable. Any other error goes to `handleError`, which
                        // may end the activity on an expired session.
                        if (error instanceof NativeMobileApi.PendingCommandException
                            && sending != null) {
                          setNotice(getString(R.string.request_pending), false);
                        } else if (sending != null
                            && error instanceof NativeMobileApi.ApiException apiError
                            && (apiError.status() == 404 || apiError.status() == 409)) {
                          pendingSend = null;
                          awaitingText = "";
                          setNotice(getString(R.string.delivery_unknown), true);
                        } else {
                          handleError(error);
                        }
                      }
                      scheduleRefresh(
                          replyInProgress() ? 2_000L : WORKSPACE_REFRESH_MS);
                    });
              }
            });
  }

  /**
   * Runs off the main thread. With a pending send, only that send's computer matters. It returns
   * with an empty thread id if the computer is missing or offline, and otherwise with whatever
   * `completedThread` reports. No snapshot is loaded on that path.
   */
  private SessionView loadWorkspace(
      String remembered, String currentThread, PendingSend sent) throws Exception {
    List<NativeMobileApi.Device> deviceList = api.listDevices();
    if (sent != null) {
      for (NativeMobileApi.Device item : deviceList) {
        if (item.installationId().equals(sent.installationId())) {
          if (!item.online()) return new SessionView(deviceList, item, null, null, "");
          String complete = api.completedThread(item, sent.receiptId());
          return new SessionView(deviceList, item, null, null, complete);
        }
      }
      return new SessionView(deviceList, null, null, null, "");
    }
    NativeMobileApi.Device selected = chooseComputer(deviceList, remembered);
    if (selected == null || !selected.online()) {
      return new SessionView(deviceList, selected, null, null, "");
    }
    // The current thread is reloaded only when the chosen computer is the remembered one, so a
    // thread id from another computer is never requested.
    String threadToLoad =
        selected.installationId().equals(remembered) ? currentThread : "";
    NativeMobileApi.Snapshot loadedSnapshot = api.snapshot(selected);
    NativeMobileApi.Conversation loadedConversation =
        threadToLoad.isEmpty() ? null : api.conversation(selected, threadToLoad);
    return new SessionView(
        deviceList, selected, loadedSnapshot, loadedConversation, "");
  }

  private void applyWorkspace(SessionView result, PendingSend sent) {
    String previousComputer = computer == null ? "" : computer.installationId();
    String newComputer =
        result.computer() == null ? "" : result.computer().installationId();
    devices = result.devices();
    // The pending-send path returns early. It updates only the devices and the computer, and it
    // leaves the snapshot, assistant and conversation untouched.
    if (sent != null) {
      if (result.computer() != null) computer = result.computer();
      if (!result.resolvedThreadId().isEmpty()) {
        acceptSend(result.resolvedThreadId(), sent.outgoing());
      } else {
        setNotice(getString(R.string.request_pending), false);
      }
      return;
    }
    // On the same computer, the profile of the current assistant is kept. If the fresh snapshot
    // lacks it, because it was chosen or saved locally, it is merged back so the selection
    // survives the reload.
    NativeMobileApi.Profile savedTeamProfile = null;
    if (previousComputer.equals(newComputer) && snapshot != null) {
      for (NativeMobileApi.Profile loaded : snapshot.profiles()) {
        if (loaded.id().equals(agentId)) savedTeamProfile = loaded;
      }
    }
    computer = result.computer();
    snapshot = result.snapshot();
    if (savedTeamProfile != null
        && snapshot != null
        && snapshot.profiles().stream()
            .noneMatch(profile -> profile.id().equals(agentId))) {
      mergeTeamProfile(savedTeamProfile);
    }
    conversation = result.conversation();
    if (account != null && computer != null && snapshot != null) {
      sectionCache.seedAssistants(
          account.id(), computer.installationId(), snapshot.profiles());
    }
    // On a different computer, the thread, assistant, send and voice reply state from the old
    // computer are cleared.
    if (!previousComputer.equals(newComputer)) {
      clearSpokenReply();
      conversationId = "";
      agentId = "";
      pendingSend = null;
      awaitingText = "";
    }
    // The assistant follows the loaded conversation. Otherwise, an assistant missing from the
    // snapshot is replaced by the first profile, or by empty if there are none.
    if (conversation != null) {
      agentId = conversation.assistantId();
      awaitingText = "";
      speakCompletedReply(conversation);
    } else if (snapshot != null
        && snapshot.profiles().stream().noneMatch(item -> item.id().equals(agentId))) {
      agentId = snapshot.profiles().isEmpty() ? "" : snapshot.profiles().get(0).id();
    }
    // `rememberComputer` runs only when both `account` and `computer` are set.
    rememberComputer();
    if (computer == null) setNotice(getString(R.string.no_computers), false);
    else if (!computer.online()) setNotice(getString(R.string.offline_computer), false);
    else setNotice("", false);
  }

  private <T> void runForeground(Callable<T> work, Consumer<T> render) {
    runForeground(work, render, this::handleError);
  }

  private <T> void runForeground(
      Callable<T> work, Consumer<T> render, Consumer<Exception> reject) {
    // A call made while another foreground task runs is dropped silently, not queued.
    if (busy || disposed) return;
    busy = true;
    notice = "";
    noticeError = false;
    updateDisplay();
    // Polling is cancelled so its result cannot overwrite what the foreground task loads.
    // `finishForeground` schedules polling again.
    cancelRefresh();
    int view = selection;
    network.execute(
        () -> {
          try {
            T value = work.call();
            finishForeground(view, () -> render.accept(value));
          } catch (Exception error) {
            finishForeground(view, () -> reject.accept(error));
          }
        });
  }

  /**
   * `busy` is always cleared, even when the view changed and the action is skipped. The refresh
   * delay is 0 ms when nothing has loaded yet or a reply is in progress, and 15 s otherwise.
   */
  private void finishForeground(int view, Runnable action) {
    main.post(
        () -> {
          if (disposed) return;
          busy = false;
          if (view == selection) action.run();
          updateDisplay();
          scheduleRefresh(
              computer == null && devices.isEmpty() || replyInProgress()
                  ? 0L
                  : WORKSPACE_REFRESH_MS);
        });
  }

  /**
   * An expired session ends the activity with `RESULT_AUTH`. Other API errors show their own
   * message. Any other exception shows the generic network error.
   */
  private void handleError(Exception error) {
    if (error instanceof NativeMobileApi.ApiException apiError) {
      if (apiError.sessionExpired()) {
        returnForAccess();
        return;
      }
      setNotice(apiError.getMessage(), true);
    } else {
      setNotice(getString(R.string.network_error), true);
    }
  }

  @Override
  public void onComputer(String installationId) {
    // An id missing from `devices` changes nothing apart from an immediate refresh, which
    // refetches the device list.
    if (busy || account == null || pendingSend != null) return;
    for (NativeMobileApi.Device candidate : devices) {
      if (!candidate.installationId().equals(installationId)) continue;
      selection++;
      clearSpokenReply();
      computer = candidate;
      snapshot = null;
      conversation = null;
      agentId = "";
      conversationId = "";
      pendingSend = null;
      awaitingText = "";
      // The choice is stored before loading, so a failed load still leaves this computer
      // remembered for the next refresh.
      rememberComputer();
      if (sections != null) sections.dismiss();
      updateDisplay();
      runForeground(
          () -> loadWorkspace(installationId, "", null), result -> applyWorkspace(result, null));
      return;
    }
    scheduleRefresh(0L);
  }

  /**
   * Replaces the profile with the same id, or appends it if none matches. The snapshot is then
   * rebuilt with an unmodifiable copy, keeping its threads and access flag.
   */
  private void mergeTeamProfile(NativeMobileApi.Profile saved) {
    if (snapshot == null) return;
    List<NativeMobileApi.Profile> profiles = new ArrayList<>(snapshot.profiles());
    int index = 0;
    while (index < profiles.size() && !profiles.get(index).id().equals(saved.id())) {
      index++;
    }
    if (index == profiles.size()) profiles.add(saved);
    else profiles.set(index, saved);
    snapshot =
        new NativeMobileApi.Snapshot(
            Collections.unmodifiableList(profiles),
            snapshot.threads(),
            snapshot.fullAccess());
  }

  /**
   * Callback from the sections panel after a profile is saved. The merged profile shows at once,
   * without waiting for a reload.
   */
  private void savedTeamProfile(NativeMobileApi.Profile saved) {
    mergeTeamProfile(saved);
    updateDisplay();
  }

  /** Switches to the chosen team member with no conversation open. */
  private void chooseTeamProfile(NativeMobileApi.Profile profile) {
    if (busy
        || pendingSend != null
        || snapshot == null
        || computer == null
        || !computer.online()) {
      Toast.makeText(this, "Attends la fin de la synchronisation avec le PC.",
              Toast.LENGTH_LONG)
          .show();
      return;
    }
    // Merging first lets `onAgent` and `updateDisplay` find this profile even when the current
    // snapshot does not list it.
    mergeTeamProfile(profile);
    if (sections != null) sections.dismiss();
    selection++;
    cancelRefresh();
    clearSpokenReply();
    agentId = profile.id();
    conversationId = "";
    conversation = null;
    awaitingText = "";
    setNotice("", false);
    // No load is needed for a new conversation, so the next poll comes after the slow delay.
    scheduleRefresh(WORKSPACE_REFRESH_MS);
  }

  @Override
  public void onAgent(String id) {
    // Unknown ids and re-selecting the current assistant are ignored, so an open conversation is
    // not lost by tapping the same assistant.
    if (busy || snapshot == null || pendingSend != null) return;
    if (snapshot.profiles().stream().noneMatch(item -> item.id().equals(id))) return;
    if (Objects.equals(id, agentId)) return;
    selection++;
    cancelRefresh();
    clearSpokenReply();
    agentId = id;
    conversationId = "";
    conversation = null;
    awaitingText = "";
    setNotice("", false);
    scheduleRefresh(WORKSPACE_REFRESH_MS);
  }

  @Override
  public void onConversation(String id) {
    if (busy || snapshot == null || computer == null || !computer.online() || pendingSend != null) {
      return;
    }
    selection++;
    cancelRefresh();
    clearSpokenReply();
    conversationId = id;
    conversation = null;
    awaitingText = "";
    setNotice("", false);
    // An empty id starts a new conversation with the current assistant. Any other id is loaded in
    // the foreground, and the assistant is switched to the thread's own.
    if (id.isEmpty()) {
      scheduleRefresh(WORKSPACE_REFRESH_MS);
      return;
    }
    NativeMobileApi.Device reading = computer;
    runForeground(
        () -> api.conversation(reading, id),
        loaded -> {
          conversation = loaded;
          agentId = loaded.assistantId();
        });
  }

  private static boolean supportsAttachments(NativeMobileApi.Device device) {
    return device != null && device.attachments() && device.nativeControls();
  }

  /**
   * Needs an online computer with native controls. In "conversation" mode, it also needs
   * attachment support and no running reply. For example, an idle conversation on a computer
   * without attachment support gives false, while any other mode gives true.
   */
  private boolean canChooseAccess(NativeMobileApi.Device device, String threadMode) {
    return device != null
        && device.online()
        && device.nativeControls()
        && (!"conversation".equals(threadMode)
            || (supportsAttachments(device) && !isRunning()));
  }

  /**
   * The key is account/computer/agent/<id>, or account/computer/thread/<id> once a conversation
   * exists. `selection` is part of the record, so any view change makes an older target unequal to
   * the current one.
   */
  private AttachmentTarget currentAttachmentTarget() {
    if (account == null || computer == null || agentId.isEmpty()) return null;
    String scope = conversationId.isEmpty() ? "agent/" + agentId : "thread/" + conversationId;
    return new AttachmentTarget(
        selection, account.id() + "/" + computer.installationId() + "/" + scope);
  }

  @Override
  public void onAttach() {
    AttachmentTarget target = currentAttachmentTarget();
    if (disposed
        || !visible
        || busy
        || pendingSend != null
        || speech != null
        || target == null
        || !computer.online()
        || !supportsAttachments(computer)
        || pickingAttachments != null) return;
    if (stagingAttachments != null) {
      setNotice("Les pièces jointes sont en cours de préparation…", false);
      return;
    }
    // Each target holds three drafts at most. At that count the picker is not opened.
    if (attachmentDrafts.forTarget(target.draftKey()).size() >= NativeAttachmentPicker.MAX_FILES) return;
    pickingAttachments = target;
    hideKeyboard();
    try {
      // The request code must match the check in `onActivityResult`. `pickingAttachments` is reset
      // if no picker can be started.
      startActivityForResult(NativeAttachmentPicker.intent(), NativeAttachmentPicker.REQUEST_CODE);
    } catch (RuntimeException error) {
      pickingAttachments = null;
      setNotice("Le sélecteur de fichiers Android est indisponible.", true);
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The DNS screen's request with `RESULT_AUTH` passes the sign-in result on to this
    // activity's own caller.
    if (request == NativeDnsActivity.REQUEST_CODE && result == RESULT_AUTH) {
      returnForAccess();
      return;
    }
    if (request != NativeAttachmentPicker.REQUEST_CODE) return;
    AttachmentTarget target = pickingAttachments;
    // The picking target is cleared before any checks, so a cancelled or stale result still
    // unlocks the attach button.
    pickingAttachments = null;
    if (disposed
        || target == null
        || !target.equals(currentAttachmentTarget())
        || result != RESULT_OK
        || data == null
        || !supportsAttachments(computer)) return;
    stagingAttachments = target;
    // The current drafts and the byte budget are read on the main thread and given to `stage`, so
    // the worker never touches `attachmentDrafts`.
    List<NativeAttachmentPicker.Attachment> existing =
        attachmentDrafts.forTarget(target.draftKey());
    long remainingBytes = attachmentDrafts.remainingBytes();
    setNotice("Préparation des pièces jointes…", false);
    attachmentIo.execute(
        () -> {
          NativeAttachmentPicker.Selection selected;
          try {
            selected =
                NativeAttachmentPicker.stage(
                    getApplicationContext(), data, existing, remainingBytes);
          } catch (IOException | RuntimeException error) {
            // Read failures become a selection with only a warning, so `acceptAttachments` always
            // runs and clears `stagingAttachments`.
            selected =
                new NativeAttachmentPicker.Selection(
                    Collections.emptyList(),
                    Collections.singletonList(
                        "Les pièces jointes n’ont pas pu être lues. Réessayez depuis Fichiers."));
          }
          NativeAttachmentPicker.Selection finalSelection = selected;
          runOnUiThread(() -> acceptAttachments(target, finalSelection));
        });
  }

  /**
   * Staged files for a target that is no longer current are deleted. After `onDestroy`, which
   * skipped the shutdown while staging ran, this is where `attachmentIo` shuts down, after the
   * discard is queued. Whatever `attachmentDrafts.add` returns is also discarded.
   */
  private void acceptAttachments(
      AttachmentTarget target, NativeAttachmentPicker.Selection selected) {
    stagingAttachments = null;
    if (disposed || !target.equals(currentAttachmentTarget())) {
      discardAttachments(selected.added());
      if (disposed) attachmentIo.shutdown();
      return;
    }
    discardAttachments(attachmentDrafts.add(target.draftKey(), selected.added()));
    if (!selected.warnings().isEmpty()) {
      setNotice(String.join(" ", selected.warnings()), true);
    } else {
      setNotice("", false);
    }
  }

  @Override
  public void onRemoveAttachment(String id) {
    AttachmentTarget target = currentAttachmentTarget();
    if (disposed || busy || pendingSend != null || target == null) return;
    NativeAttachmentPicker.Attachment removed =
        attachmentDrafts.remove(target.draftKey(), id);
    // A missing id, for example after a double tap, leaves the drafts and notice as they are.
    if (removed == null) return;
    discardAttachments(Collections.singletonList(removed));
    setNotice("", false);
  }

  /**
   * Deletion runs on `attachmentIo`, so it is ordered after any staging already queued there.
   */
  private void discardAttachments(List<NativeAttachmentPicker.Attachment> removed) {
    if (removed.isEmpty()) return;
    attachmentIo.execute(() -> NativeAttachmentPicker.discard(removed));
  }

  /**
   * Uploads run one at a time, and the first failure aborts the whole send. An unreadable file
   * becomes a 422 `ApiException`, so `handleError` shows its message. Each buffer is zeroed after
   * its upload attempt, whether or not the upload succeeded.
   */
  private List<String> uploadAttachments(
      NativeMobileApi.Device target, List<NativeAttachmentPicker.Attachment> attachments)
      throws IOException {
    List<String> uploaded = new ArrayList<>(attachments.size());
    for (NativeAttachmentPicker.Attachment attachment : attachments) {
      byte[] bytes;
      try {
        bytes = attachment.readBytes();
      } catch (IOException error) {
        throw new NativeMobileApi.ApiException(
            422,
            "MOBILE_FILE_UNAVAILABLE",
            "La pièce jointe « " + attachment.name()
                + " » n’est plus lisible. Ajoutez-la à nouveau.");
      }
      try {
        uploaded.add(api.uploadFile(target, attachment.name(), bytes));
      } finally {
        Arrays.fill(bytes, (byte) 0);
      }
    }
    return uploaded;
  }

  @Override
  public void onSend(String body, String permission) {
    if (busy
        || computer == null
        || !computer.online()
        || agentId.isEmpty()
        || pendingSend != null) return;
    String text = body.trim();
    if (text.isEmpty()) return;
    AttachmentTarget target = currentAttachmentTarget();
    if (target == null) return;
    // Sending is refused while files for this same target are still being staged.
    if (target.equals(stagingAttachments)) {
      setNotice("Attendez la préparation des pièces jointes avant d’envoyer.", false);
      return;
    }
    // The drafts are captured now, so `acceptSend` later removes only the files that were actually
    // sent.
    Outgoing outgoing =
        new Outgoing(
            body, target.draftKey(), attachmentDrafts.forTarget(target.draftKey()));
    NativeMobileApi.Device device = computer;
    if (!outgoing.files().isEmpty() && !supportsAttachments(device)) {
      setNotice(
          "Mettez à jour Anima Business sur ce PC pour envoyer vos pièces jointes.",
          true);
      return;
    }
    String receiver = conversationId;
    String actor = agentId;
    boolean isFollowUp = !receiver.isEmpty();
    // The mode comes from the loaded conversation, and falls back to the thread summary. It stays
    // empty for a new conversation.
    String activeMode = isFollowUp && conversation != null ? conversation.mode() : "";
    if (!receiver.isEmpty() && activeMode.isEmpty() && snapshot != null) {
      for (NativeMobileApi.ThreadSummary thread : snapshot.threads()) {
        if (receiver.equals(thread.id())) {
          activeMode = thread.mode();
          break;
        }
      }
    }
    if ("conversation".equals(activeMode)
        && isRunning()
        && !outgoing.files().isEmpty()) {
      setNotice(
          "Attendez la fin de l’échange pour envoyer des fichiers.", false);
      return;
    }
    // Null means no access is sent with the request. Otherwise "full" is sent only when it was
    // asked for, and any other value becomes "ask".
    String permissionPolicy =
        canChooseAccess(device, activeMode) ? ("full".equals(permission) ? "full" : "ask") : null;
    clearSpokenReply();
    // `awaitingText` is set before `runForeground`, whose `updateDisplay` call then shows the
    // outgoing text.
    awaitingText = text;
    hideKeyboard();
    runForeground(
        () -> {
          List<String> uploaded = uploadAttachments(device, outgoing.files());
          String threadId;
          try {
            threadId =
                receiver.isEmpty()
                    ? api.createExchange(device, actor, text, permissionPolicy, uploaded)
                    : api.send(device, receiver, text, permissionPolicy, uploaded);
          } catch (NativeMobileApi.PendingCommandException pending) {
            return new SendResult(
                "",
                new PendingSend(
                    pending.receiptId(),
                    outgoing,
                    device.installationId(),
                    SystemClock.elapsedRealtime()));
          }
          return new SendResult(threadId, null);
        },
        result -> {
          if (result.pending() != null) {
            pendingSend = result.pending();
            setNotice(getString(R.string.request_pending), false);
          } else {
            acceptSend(result.threadId(), outgoing);
          }
        },
        error -> {
          awaitingText = "";
          handleError(error);
        });
  }

  /**
   * Drafts are removed by id, so files added after the send started stay attached. `conversation`
   * is cleared only when the send opened a different thread. The thread and prompt are recorded so
   * the finished reply can be spoken.
   */
  private void acceptSend(String threadId, Outgoing outgoing) {
    List<NativeAttachmentPicker.Attachment> removed =
        new ArrayList<>(outgoing.files().size());
    for (NativeAttachmentPicker.Attachment acknowledged : outgoing.files()) {
      NativeAttachmentPicker.Attachment current =
          attachmentDrafts.remove(outgoing.attachmentDraftKey(), acknowledged.id());
      if (current != null) removed.add(current);
    }
    discardAttachments(removed);
    workspace.acknowledgeSend(outgoing.text());
    if (!threadId.equals(conversationId)) {
      conversation = null;
    }
    conversationId = threadId;
    voiceReplyThread = threadId;
    voiceReplyPrompt = outgoing.text().trim();
    pendingSend = null;
    setNotice("", false);
  }

  @Override
  public void onStopConversation() {
    stopConversation();
  }

  private void stopConversation() {
    if (!busy && computer != null && computer.online() && !conversationId.isEmpty()) {
      NativeMobileApi.Device stopping = computer;
      String thread = conversationId;
      runForeground(
          () -> api.stop(stopping, thread),
          ignored -> {
            setNotice(getString(R.string.stop_requested), false);
            // Posting this puts it after `finishForeground` has scheduled its own delay, so the
            // refresh runs right away and shows the stopped status.
            main.post(() -> scheduleRefresh(0L));
          });
    }
  }

  @Override
  public void onBackPressed() {
    returnToPortal();
  }

  /**
   * The activity closes at once when nothing would be lost. Otherwise a dialog asks first when
   * there is an unsent draft, a staged file, a foreground task or a pending send.
   */
  private void returnToPortal() {
    if (workspace == null
        || (!workspace.hasUnsentDraft()
            && !attachmentDrafts.hasFiles()
            && !busy
            && pendingSend == null)) {
      finish();
      return;
    }
    new android.app.AlertDialog.Builder(this)
        .setTitle("Revenir au portail ?")
        .setMessage(
            "Les brouillons et les pièces jointes non envoyées seront perdus."
                + " Les missions déjà lancées continuent sur le PC.")
        .setNegativeButton("Rester", null)
        .setPositiveButton("Revenir au portail", (dialog, which) -> finish())
        .show();
  }

  @Override
  public void onNavigate(String destination) {
    if (account == null) return;
    // Dictation ends before any panel opens or the screen changes.
    releaseSpeech();
    // "voice" only points spoken replies at the current assistant on the current computer. Nothing
    // is configured if that assistant is not in the snapshot.
    if ("voice".equals(destination)) {
      if (computer != null && snapshot != null) {
        NativeMobileApi.Profile currentAssistant =
            snapshot.profiles().stream()
                .filter(profile -> profile.id().equals(agentId))
                .findFirst()
                .orElse(null);
        if (currentAssistant != null) {
          spokenReplies.configure(
              account.id(),
              computer.installationId(),
              currentAssistant.id(),
              currentAssistant.name());
        }
      }
      return;
    }
    if ("shop".equals(destination)) {
      if (sections != null) sections.dismiss();
      if (shop != null) shop.dismiss();
      NativeMobileApi.Account originatingAccount = account;
      NativeMobileApi.Device originatingComputer = computer;
      shop =
          new NativeShop(
              this,
              menuNetwork,
              api::catalogSession,
              api,
              originatingComputer,
              () -> !disposed
                  && account == originatingAccount
                  && (computer == originatingComputer
                      || (computer != null
                          && originatingComputer != null
                          && computer
                              .installationId()
                              .equals(originatingComputer.installationId()))),
              this::handleError);
      shop.show();
      return;
    }
    if ("portal".equals(destination)) {
      returnToPortal();
      return;
    }
    if ("account".equals(destination)) {
      new AlertDialog.Builder(this)
          .setTitle(R.string.account_title)
          .setMessage(
              account.name() + "\n\nLa connexion et les mises à jour se gèrent dans Anima Portal.")
          .setNegativeButton(R.string.close, null)
          .setPositiveButton("Retour au portail", (dialog, button) -> returnToPortal())
          .show();
      return;
    }
    // The remaining destinations open a sections panel and need an online computer that reports
    // business support.
    if (computer == null || !computer.online()) {
      setNotice(getString(R.string.offline_computer), false);
      return;
    }
    if (!computer.business()) {
      setNotice(getString(R.string.computer_update_required), false);
      return;
    }
    if (sections != null) sections.dismiss();
    if (shop != null) shop.dismiss();
    NativeMobileApi.Device originatingComputer = computer;
    NativeMobileApi.Account originatingAccount = account;
    int originatingSelection = selection;
    sections =
        new NativeSections(
            this,
            api,
            originatingComputer,
            menuNetwork,
            () ->
                !disposed
                    && selection == originatingSelection
                    && account == originatingAccount
                    && computer != null
                    && originatingComputer
                        .installationId()
                        .equals(computer.installationId()),
            this::handleError,
            sectionCache,
            originatingAccount.id());
    sections.assistantActions(this::chooseTeamProfile, this::savedTeamProfile);
    sections.show(destination);
  }

  @Override
  public void onDictate() {
    // A second tap stops listening and moves on to transcription, instead of starting a new
    // session.
    if (speech != null) {
      stopDictation();
      return;
    }
    if (!visible || workspace == null || busy || pendingSend != null) return;
    spokenReplies.stop();
    // Without the microphone permission, the target is recorded and the result handler decides
    // whether to start.
    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      permissionTarget = currentSpeechTarget();
      requestPermissions(
          new String[] {android.Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
      return;
    }
    startDictation();
  }

  @Override
  public void onRequestPermissionsResult(
      int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request != REQUEST_MICROPHONE) return;
    SpeechTarget requester = permissionTarget;
    permissionTarget = null;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      // Dictation starts after the grant only if the user is still on the same view that requested
      // it.
      if (currentSpeechTarget().equals(requester)) startDictation();
    } else {
      Toast.makeText(this, R.string.microphone_permission_denied, Toast.LENGTH_SHORT).show();
    }
  }

  private void startDictation() {
    startDictation(true);
  }

  /** Prefers on-device recognition when available; the online recognizer is the fallback. */
  private void startDictation(boolean preferOffline) {
    if (!visible
        || workspace == null
        || busy
        || pendingSend != null
        || speech != null) return;
    // On-device recognition needs API 31 and an available on-device service. Otherwise the online
    // recognizer must exist, or dictation is reported as unavailable.
    boolean offline =
        preferOffline
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
    if (!offline && !SpeechRecognizer.isRecognitionAvailable(this)) {
      setNotice(getString(R.string.dictation_unavailable), true);
      return;
    }
    SpeechRecognizer created;
    try {
      created =
          offline
              ? SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
              : SpeechRecognizer.createSpeechRecognizer(this);
    } catch (RuntimeException error) {
      setNotice(getString(R.string.dictation_unavailable), true);
      return;
    }
    speechTarget = currentSpeechTarget();
    speech = created;
    created.setRecognitionListener(
        new RecognitionListener() {
          @Override
          public void onReadyForSpeech(Bundle params) {
            // Each callback is ignored unless it comes from the current recognizer on the same
            // target.
            if (!currentSpeech(created)) return;
            if (voiceState == NativeVoiceFeedback.State.STARTING) {
              setVoiceState(NativeVoiceFeedback.State.RECORDING);
            }
          }

          @Override
          public void onBeginningOfSpeech() {
            // The start of speech and level updates reuse this check, so the first sign of audio
            // moves STARTING to RECORDING.
            onReadyForSpeech(null);
          }

          @Override
          public void onRmsChanged(float level) {
            onReadyForSpeech(null);
            if (currentSpeech(created)) workspace.setVoiceLevel(level);
          }

          @Override
          public void onBufferReceived(byte[] buffer) {}

          @Override
          public void onEndOfSpeech() {
            if (currentSpeech(created)) {
              setVoiceState(NativeVoiceFeedback.State.TRANSCRIBING);
            }
          }

          @Override
          public void onError(int recognizerError) {
            if (!currentSpeech(created)) return;
            // The fallback applies only to an on-device session that failed on language support
            // before transcription began. Any other error ends with a failure notice.
            boolean finishing = voiceState == NativeVoiceFeedback.State.TRANSCRIBING;
            releaseSpeech();
            // Without the on-device language, retry with the online recognizer.
            if (offline
                && !finishing
                && (recognizerError == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                    || recognizerError == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)) {
              startDictation(false);
            } else {
              setNotice(getString(R.string.dictation_failed), true);
            }
          }

          @Override
          public void onResults(Bundle result) {
            // The recognizer is released before the text is applied. Only the first of up to three
            // matches is used, and a blank one counts as a failure.
            if (!currentSpeech(created)) return;
            releaseSpeech();
            ArrayList<String> matches =
                result == null
                    ? null
                    : result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches == null || matches.isEmpty()
                || matches.get(0) == null || matches.get(0).trim().isEmpty()) {
              setNotice(getString(R.string.dictation_failed), true);
              return;
            }
            workspace.applyDictation(matches.get(0));
            setNotice(getString(R.string.dictation_ready), false);
          }

          @Override
          public void onPartialResults(Bundle partialResults) {}

          @Override
          public void onEvent(int eventType, Bundle params) {}
        });
    // Asks for free-form French with up to three results. The offline preference matches the
    // recognizer chosen above.
    Intent recognition =
        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
    setVoiceState(NativeVoiceFeedback.State.STARTING);
    try {
      created.startListening(recognition);
    } catch (RuntimeException error) {
      releaseSpeech();
      setNotice(getString(R.string.dictation_unavailable), true);
    }
  }

  private boolean currentSpeech(SpeechRecognizer owner) {
    return owner != null
        && speech == owner
        && visible
        && workspace != null
        && speechTarget.equals(currentSpeechTarget());
  }

  private SpeechTarget currentSpeechTarget() {
    return new SpeechTarget(
        selection,
        computer == null ? "" : computer.installationId(),
        agentId,
        conversationId);
  }

  private void stopDictation() {
    SpeechRecognizer active = speech;
    // Does nothing if this session is stale or already transcribing. Entering TRANSCRIBING arms
    // the timeout in case no result arrives. A `stopListening` that throws ends dictation with a
    // failure notice.
    if (!currentSpeech(active) || voiceState == NativeVoiceFeedback.State.TRANSCRIBING) return;
    setVoiceState(NativeVoiceFeedback.State.TRANSCRIBING);
    try {
      active.stopListening();
    } catch (RuntimeException error) {
      timeOutDictation();
    }
  }

  private void setVoiceState(NativeVoiceFeedback.State next) {
    // Every change cancels the timeout. It is re-armed only for STARTING and TRANSCRIBING, so
    // RECORDING can last any length of time.
    if (voiceState == next) return;
    voiceState = next;
    main.removeCallbacks(speechPhaseTimeout);
    if (next == NativeVoiceFeedback.State.STARTING
        || next == NativeVoiceFeedback.State.TRANSCRIBING) {
      main.postDelayed(speechPhaseTimeout, SPEECH_PHASE_TIMEOUT_MS);
    }
    if (workspace != null) workspace.setVoiceState(next);
  }

  private void timeOutDictation() {
    releaseSpeech();
    if (visible && workspace != null) {
      setNotice(getString(R.string.dictation_failed), true);
    }
  }

  private void releaseSpeech() {
    SpeechRecognizer active = speech;
    // The fields are cleared before `cancel`, so any callback from this recognizer fails
    // `currentSpeech` and is ignored.
    speech = null;
    speechTarget = null;
    setVoiceState(NativeVoiceFeedback.State.IDLE);
    if (active != null) {
      active.cancel();
      active.destroy();
    }
  }

  /**
   * Result of `loadWorkspace`. `resolvedThreadId` is non-empty only when a pending receipt
   * resolved to a thread.
   */
  private record SessionView(
      List<NativeMobileApi.Device> devices,
      NativeMobileApi.Device computer,
      NativeMobileApi.Snapshot snapshot,
      NativeMobileApi.Conversation conversation,
      String resolvedThreadId) {}

  /**
   * Either `threadId` is set and `pending` is null, or `threadId` is empty and `pending` holds the
   * receipt.
   */
  private record SendResult(String threadId, PendingSend pending) {}

  /**
   * `text` is the body as typed, not trimmed. `files` is the draft list captured at send time.
   */
  private record Outgoing(
      String text,
      String attachmentDraftKey,
      List<NativeAttachmentPicker.Attachment> files) {}

  private record AttachmentTarget(int selection, String draftKey) {}

  /**
   * `recordedAt` is an `elapsedRealtime` value, so the three-minute check is not affected by
   * wall-clock changes.
   */
  private record PendingSend(
      String receiptId,
      Outgoing outgoing,
      String installationId,
      long recordedAt) {}
}
