/*
 * Builds and drives one dialog that browses a remote computer's sections: projects and other
 * workspace tools, clients and billing documents, mail, workflows and assistants. Each screen
 * clears the shared content column with reset, adds rows through the small view helpers, and
 * fetches data with load, which runs a task on the network executor and posts the result back on
 * the UI thread. A screen counter, bumped by reset, dismiss and dialog closure, lets late results
 * see they are stale and drop themselves. Mail, workflow and assistant screens are built elsewhere
 * and draw into this dialog through adapter objects. ReadCache keeps short-lived copies of
 * assistant teams and project pages, keyed by account and installation.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Dialog that shows a computer's projects, CRM, mail, workflows, assistants and tools. */
final class NativeSections {
    /** Bumped on every navigation so that a slow request cannot overwrite a newer screen. */
    private volatile int screen;
    /**
     * The host activity owns every view built here, and results are posted back on its UI thread.
     */
    private final Activity activity;
    private final NativeMobileApi api;
    private final NativeMobileApi.Device computer;
    private final ExecutorService network;
    /**
     * Checked before showing, before delivering results and before forwarding assistant choices,
     * so nothing lands on a host that is no longer current.
     */
    private final BooleanSupplier isCurrent;
    /**
     * Receives the error when a request reports an expired session, after the dialog has been
     * dismissed.
     */
    private final Consumer<Exception> onSessionError;
    private final ReadCache cache;
    /**
     * Pairs the account with the computer's installation id, so cached data from one account or
     * computer is never read for another.
     */
    private final Scope cacheScope;
    /**
     * The cache revision captured at construction; ReadCache ignores team writes and invalidations
     * carrying an older revision, so after clear() this instance cannot refill the cache.
     */
    private final long cacheRevision;
    /**
     * No-op defaults until assistantActions replaces them, so choosing or saving an assistant
     * before then has no effect.
     */
    private Consumer<NativeMobileApi.Profile> useProfile = ignored -> { };
    private Consumer<NativeMobileApi.Profile> savedProfile = ignored -> { };
    /**
     * Null while no dialog is open; open() treats null as closed.
     */
    private Dialog dialog;
    private ScrollView scroll;
    private LinearLayout content;
    private TextView heading;

    NativeSections(Activity activity, NativeMobileApi api, NativeMobileApi.Device computer,
            ExecutorService network, BooleanSupplier isCurrent, Consumer<Exception> onSessionError,
            ReadCache cache, String accountId) {
        this.activity = activity;
        this.api = api;
        this.computer = computer;
        this.network = network;
        this.isCurrent = isCurrent;
        this.onSessionError = onSessionError;
        this.cache = cache;
        this.cacheScope = new Scope(accountId, computer.installationId());
        this.cacheRevision = cache.revision();
    }

    /**
     * Replaces any open dialog with a fresh one and opens the section named by key; any
     * unrecognised key falls through to the tools menu.
     */
    void show(String key) {
        if (!isCurrent.getAsBoolean()) return;
        // Dismissing first bumps the screen counter, so requests started by the old dialog are
        // discarded.
        dismiss();
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Width is capped at 560dp, at screen width minus 24dp, and at the parent's size
                // when that is bounded, and is never below 1 px; at density 2 on a 1440 px wide
                // screen that is min(1120, 1392) = 1120 px.
                int available = getResources().getDisplayMetrics().widthPixels - dp(24);
                if (View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.UNSPECIFIED) {
                    available = Math.min(available, View.MeasureSpec.getSize(widthSpec));
                }
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(Math.max(1,
                                Math.min(dp(560), available)), View.MeasureSpec.EXACTLY),
                        heightSpec);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(15), dp(18), dp(17));
        panel.setBackground(NativeChrome.gradient(activity,
                0xFF25183E, 0xFF161127, 0x66B990FF, 25));

        LinearLayout top = NativeChrome.row(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        heading = NativeChrome.text(activity, "", 21, 0xFFF7F3FF, true);
        heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(heading, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = NativeChrome.action(activity, activity.getString(R.string.close), false);
        close.setOnClickListener(ignored -> dismiss());
        top.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Height is capped at 540dp, or at screen height minus 175dp but never below 90dp,
                // then also at the parent's bound; AT_MOST lets short content wrap instead of
                // filling that space.
                int maximumHeight = Math.min(dp(540), Math.max(dp(90), metrics.heightPixels - dp(175)));
                if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED) {
                    maximumHeight = Math.min(maximumHeight, View.MeasureSpec.getSize(heightSpec));
                }
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                        maximumHeight, View.MeasureSpec.AT_MOST));
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        // The content column is replaced on every screen by reset; the heading and close button
        // above it stay for the dialog's lifetime.
        content = NativeChrome.stack(activity);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(panel);
        // The identity check matters because show() dismisses the old dialog and assigns a new
        // one, and the old dialog's dismiss callback can arrive afterwards; without it the new
        // dialog reference would be cleared.
        dialog.setOnDismissListener(closed -> {
            if (dialog == closed) {
                screen++;
                dialog = null;
            }
        });
        // The window is adjusted after show(); the transparent background lets the panel's own
        // drawable supply the visible frame, and the wrap-content layout lets the panel's width
        // rule apply.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        switch (key) {
            case "projects" -> loadWorkspace("projects", "Projets", 0);
            case "assistants" -> showAssistants();
            case "mail" -> showMail();
            case "decisions" -> workflows().decisions();
            case "automations" -> workflows().automations(0);
            case "crm" -> showCrm();
            default -> showTools();
        }
    }

    /**
     * Bumping the counter even when no dialog exists still makes any pending request stale.
     */
    void dismiss() {
        screen++;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    private int dp(float value) {
        return NativeChrome.dp(activity, value);
    }

    /**
     * Starts a new screen: the counter bump makes every in-flight load from the previous screen
     * drop its result, and the scroll returns to the top.
     */
    private void reset(String title) {
        screen++;
        heading.setText(title);
        content.removeAllViews();
        scroll.scrollTo(0, 0);
    }

    /**
     * Every row goes through here, so all rows span the full width and differ only in their top
     * margin.
     */
    private void add(View view, int topMargin) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(topMargin);
        content.addView(view, layout);
    }

    private void action(String label, boolean primary, Runnable onClick) {
        TextView button = NativeChrome.action(activity, label, primary);
        button.setOnClickListener(ignored -> onClick.run());
        add(button, 9);
    }

    private void text(String message, boolean error) {
        TextView view = NativeChrome.text(activity, message, 15,
                error ? 0xFFFFC0DC : 0xFFCBC0E6, false);
        view.setLineSpacing(dp(4), 1);
        add(view, 13);
    }

    private void empty() {
        text(activity.getString(R.string.section_empty), false);
    }

    /** A text card; it becomes clickable when a handler is given. */
    private void item(String title, String subtitle, Runnable onClick) {
        LinearLayout card = NativeChrome.stack(activity);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackground(NativeChrome.surface(activity, 0xFF2B2044, 0x66B990FF, 14));
        card.addView(NativeChrome.text(activity, title, 16, 0xFFF7F3FF, true),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView detail = NativeChrome.text(activity, subtitle, 14, 0xFFCBC0E6, false);
            detail.setLineSpacing(dp(3), 1);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.topMargin = dp(5);
            card.addView(detail, layout);
        }
        // Only clickable cards get focus and the pressed-state background; a null handler leaves a
        // plain read-only card.
        if (onClick != null) {
            card.setFocusable(true);
            card.setClickable(true);
            card.setBackground(NativeChrome.feedback(activity,
                    NativeChrome.surface(activity, 0xFF32214E, 0x66B990FF, 14), 14));
            card.setOnClickListener(ignored -> onClick.run());
        }
        add(card, 9);
    }

    private <T> void load(Callable<T> task, Consumer<T> onResult) {
        load(task, onResult, null, null);
    }

    private <T> void load(Callable<T> task, Consumer<T> onResult,
            Consumer<String> onPending, Consumer<Exception> onError) {
        load(task, onResult, onPending, onError, false);
    }

    /**
     * Shows a spinner at the end of the content, runs the task on the network executor, then on
     * the UI thread removes the spinner and delivers the value or handles the error. Errors go in
     * order: an expired session dismisses and reports to onSessionError; a pending command goes to
     * onPending if given; otherwise onError if given; otherwise an inline error line shows the
     * server message for API errors or a generic network message.
     */
    private <T> void load(Callable<T> task, Consumer<T> onResult,
            Consumer<String> onPending, Consumer<Exception> onError,
            boolean dropWhenStale) {
        // Captured before the task runs; comparing it with the current counter later tells whether
        // the user has left this screen.
        int requestScreen = screen;
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFD2ADFF));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(28), dp(28));
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        layout.topMargin = dp(18);
        content.addView(progress, layout);
        network.execute(() -> {
            // With dropWhenStale the task is skipped entirely when the screen changed while it was
            // queued, sparing a request nobody will see.
            if (dropWhenStale && requestScreen != screen) return;
            try {
                T value = task.call();
                activity.runOnUiThread(() -> {
                    // Results for a closed dialog, an older screen or a host that is no longer
                    // current are dropped, and the spinner is left alone because its screen has
                    // already been cleared.
                    if (!open(requestScreen)) return;
                    content.removeView(progress);
                    onResult.accept(value);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!open(requestScreen)) return;
                    content.removeView(progress);
                    if (error instanceof NativeMobileApi.ApiException api
                            && api.sessionExpired()) {
                        dismiss();
                        onSessionError.accept(error);
                    } else if (onPending != null
                            && error instanceof NativeMobileApi.PendingCommandException pending) {
                        onPending.accept(pending.receiptId());
                    } else if (onError != null) onError.accept(error);
                    else {
                        text(error instanceof NativeMobileApi.ApiException
                                ? error.getMessage()
                                : activity.getString(R.string.network_error), true);
                    }
                });
            }
        });
    }

    /**
     * True only while this exact screen is still shown in a visible dialog on the current host.
     */
    private boolean open(int requestScreen) {
        return dialog != null && dialog.isShowing()
                && screen == requestScreen && isCurrent.getAsBoolean();
    }

    /**
     * Installs the callbacks used when an assistant is chosen or saved; both are invoked only
     * while the host is current.
     */
    void assistantActions(
            Consumer<NativeMobileApi.Profile> useProfile,
            Consumer<NativeMobileApi.Profile> savedProfile) {
        this.useProfile = useProfile;
        this.savedProfile = savedProfile;
    }

    private void showAssistants() {
        // Adapts the assistants UI to this dialog: rendering replaces the screen with a single
        // body view, and loading uses the shared loader with pending-command support but no custom
        // error handler.
        NativeAssistants.Panel panel = new NativeAssistants.Panel() {
            @Override public void choose(NativeMobileApi.Profile profile) {
                if (isCurrent.getAsBoolean()) {
                    useProfile.accept(profile);
                }
            }

            @Override public void saved(NativeMobileApi.Profile profile) {
                if (isCurrent.getAsBoolean()) {
                    savedProfile.accept(profile);
                }
            }

            @Override public void render(String title, View body) {
                reset(title);
                add(body, 8);
            }

            @Override public <T> void load(Callable<T> task, Consumer<T> onSuccess,
                    Consumer<String> onPending) {
                NativeSections.this.load(task, onSuccess, onPending, null);
            }
        };

        NativeAssistants.Gateway gateway = new NativeAssistants.Gateway() {
            @Override public boolean canCustomize() {
                return computer.nativeControls();
            }

            // Only the first page is cached, and it is marked complete when the server reports no
            // further offset, so a cached team never covers only a later page.
            @Override public NativeMobileApi.Page<NativeMobileApi.Profile> list(int offset)
                    throws IOException {
                NativeMobileApi.Page<NativeMobileApi.Profile> page = api.assistantPage(computer, offset);
                if (offset == 0) {
                    cache.rememberTeam(cacheScope, page.items(),
                            page.nextOffset() == null, cacheRevision);
                }
                return page;
            }

            @Override public NativeMobileApi.Editor editor(String profileId) throws IOException {
                return api.assistantEditor(computer, profileId);
            }

            @Override public NativeMobileApi.Profile save(NativeAssistants.Draft draft,
                    NativeMobileApi.Binding binding) throws IOException {
                // The cached team is dropped before the save request, and after the create and
                // resume requests; all three carry this instance's revision, so they have no
                // effect after a cache clear.
                cache.invalidateTeam(cacheScope, cacheRevision);
                return api.saveAssistant(computer, draft, binding);
            }

            @Override public NativeMobileApi.Profile create(NativeAssistants.Draft draft)
                    throws IOException {
                NativeMobileApi.Profile profile = api.createAssistant(computer, draft);
                cache.invalidateTeam(cacheScope, cacheRevision);
                return profile;
            }

            @Override public NativeMobileApi.Profile resume(String profileId) throws IOException {
                NativeMobileApi.Profile profile = api.resumeAssistant(computer, profileId);
                cache.invalidateTeam(cacheScope, cacheRevision);
                return profile;
            }
        };

        // A fresh cached team seeds the list immediately; the second argument is true unless that
        // seed is a complete team.
        Team cached = ReadCache.fresh(cache.teams.get(cacheScope));
        List<NativeMobileApi.Profile> seed = cached == null ? null : cached.profiles();
        boolean complete = cached != null && cached.complete();
        new NativeAssistants(activity, panel, gateway).show(seed, !complete);
    }

    private void showMail() {
        // Mail screens draw through this adapter and pass their own error handler, so failures do
        // not fall back to the generic inline message.
        new NativeMail(api, computer, computer.nativeControls(), new NativeMail.Surface() {
            @Override public void reset(String title) {
                NativeSections.this.reset(title);
            }

            @Override public void text(String value, boolean error) {
                NativeSections.this.text(value, error);
            }

            @Override public void item(String title, String subtitle, Runnable onClick) {
                NativeSections.this.item(title, subtitle, onClick);
            }

            @Override public void action(String label, boolean primary, Runnable onClick) {
                NativeSections.this.action(label, primary, onClick);
            }

            @Override public <T> void load(Callable<T> task, Consumer<T> onSuccess,
                    Consumer<Exception> onError) {
                NativeSections.this.load(task, onSuccess, null, onError);
            }
        }).show();
    }

    /**
     * A new workflow helper is built on every call; all of them draw into this dialog and share
     * its screen counter and loader.
     */
    private NativeWorkflowSections workflows() {
        return new NativeWorkflowSections(activity, api, computer,
                new NativeWorkflowSections.Surface() {
                    @Override public void reset(String title) {
                        NativeSections.this.reset(title);
                    }

                    @Override public void text(String value, boolean error) {
                        NativeSections.this.text(value, error);
                    }

                    @Override public void item(String title, String subtitle, Runnable onClick) {
                        NativeSections.this.item(title, subtitle, onClick);
                    }

                    @Override public void action(String label, boolean primary, Runnable onClick) {
                        NativeSections.this.action(label, primary, onClick);
                    }

                    @Override public void add(View view, int topMargin) {
                        NativeSections.this.add(view, topMargin);
                    }

                    @Override public <T> void load(Callable<T> task, Consumer<T> onSuccess,
                            Consumer<String> onPending, Consumer<Exception> onError) {
                        NativeSections.this.load(task, onSuccess, onPending, onError);
                    }
                });
    }

    private void showCrm() {
        reset("Clients et factures");
        action("Clients", false, () -> loadWorkspace("clients", "Clients", 0));
        action("Devis", false, () -> loadDocuments("quote", "Devis", 0));
        action("Factures", false, () -> loadDocuments("invoice", "Factures", 0));
    }

    /**
     * Lists one page of documents of the given kind; each card remembers kind, title and offset so
     * returning from a document reloads the same page.
     */
    private void loadDocuments(String kind, String title, int offset) {
        reset(title);
        action("Retour aux clients et factures", false, this::showCrm);
        load(() -> api.documents(computer, kind, offset), page -> {
            if (page.items().isEmpty()) empty();
            for (NativeMobileApi.Document document : page.items()) {
                // Absent parts are skipped by join, so an empty customer or an unformattable total
                // leaves no stray separator.
                item(document.number(), join(document.customer(), document.status(),
                        money(document.totalMinor(), document.currency())),
                        () -> openDocument(kind, title, offset, document.id()));
            }
            if (page.nextOffset() != null) {
                action("Page suivante", false, () -> loadDocuments(kind, title, page.nextOffset()));
            }
        });
    }

    /**
     * Shows one document's summary, its lines as read-only cards, and its note only when the note
     * is non-empty.
     */
    private void openDocument(String kind, String title, int offset, String id) {
        reset("Document");
        action("Retour à la liste", false, () -> loadDocuments(kind, title, offset));
        load(() -> api.document(computer, id), document -> {
            item(document.number(), join(document.customer(), document.status(), document.date(),
                    money(document.totalMinor(), document.currency())), null);
            for (NativeMobileApi.DocumentLine line : document.lines()) {
                item(line.title(), join(line.quantity(),
                        money(line.totalMinor(), document.currency())), null);
            }
            if (!document.note().isEmpty()) text(document.note(), false);
        });
    }

    private void showTools() {
        reset("Outils du PC");
        // Pairs of section id and label; the id is sent to the workspace request, except the
        // automations entry, which opens the workflow screen instead.
        String[][] tools = {
                {"projects", "Projets"}, {"images", "Images"}, {"memory", "Mémoire"},
                {"calendar", "Agenda"}, {"automations", "Automatisations"}, {"site-tests", "Tests de sites"},
                {"local-models", "Modèles locaux"}, {"settings", "Paramètres"}
        };
        for (String[] tool : tools) {
            action(tool[1], false, () -> {
                if ("automations".equals(tool[0])) workflows().automations(0);
                else loadWorkspace(tool[0], tool[1], 0);
            });
        }
    }

    private void loadWorkspace(String id, String title, int offset) {
        loadWorkspace(id, title, offset, false);
    }

    /**
     * Only the projects section is cached, per account, installation and offset; refresh skips the
     * cache read but still stores the new result.
     */
    private void loadWorkspace(String id, String title, int offset, boolean refresh) {
        reset(title);
        action("Retour aux outils", false, this::showTools);
        ProjectPage projectPage = "projects".equals(id)
                ? new ProjectPage(cacheScope, offset) : null;
        if (projectPage != null) {
            action("Actualiser", false, () -> loadWorkspace(id, title, offset, true));
            NativeMobileApi.Page<NativeMobileApi.WorkspaceItem> cached = refresh
                    ? null : ReadCache.fresh(cache.projects.get(projectPage));
            // A fresh cached page renders at once with no spinner and no request.
            if (cached != null) {
                renderWorkspacePage(id, title, cached);
                return;
            }
        }
        load(() -> api.workspace(computer, id, offset), page -> {
            if (projectPage != null) {
                cache.projects.put(projectPage, ReadCache.cached(page));
            }
            renderWorkspacePage(id, title, page);
        }, null, null, true);
    }

    private void renderWorkspacePage(String id, String title,
            NativeMobileApi.Page<NativeMobileApi.WorkspaceItem> page) {
        if (page.items().isEmpty()) empty();
        for (NativeMobileApi.WorkspaceItem row : page.items()) {
            item(row.title(), join(row.detail(), row.status()), null);
        }
        // Following the next page goes through the cache-aware path without forcing a refresh.
        if (page.nextOffset() != null) {
            action("Page suivante", false,
                    () -> loadWorkspace(id, title, page.nextOffset()));
        }
    }

    /**
     * complete is true only when the list was the whole team, i.e. its first page had no next
     * offset.
     */
    private record Team(List<NativeMobileApi.Profile> profiles, boolean complete) { }

    /**
     * fetchedAt uses the elapsed-realtime clock, which keeps counting through sleep and ignores
     * wall-clock changes, so age checks stay monotonic.
     */
    private record Cached<T>(T value, long fetchedAt) { }

    private record ProjectPage(Scope scope, int offset) { }

    private record Scope(String accountId, String installationId) { }

    /** Short-lived, account-bound cache of assistant teams and project pages. */
    static final class ReadCache {
        /**
         * Entries older than 25 seconds count as missing, but they stay in the LRU until evicted
         * or overwritten.
         */
        private static final long TTL_MS = TimeUnit.SECONDS.toMillis(25);
        /**
         * Holds at most four team entries and twelve project pages; the least recently used are
         * evicted first.
         */
        private final LruCache<Scope, Cached<Team>> teams = new LruCache<>(4);
        private final LruCache<ProjectPage,
                Cached<NativeMobileApi.Page<NativeMobileApi.WorkspaceItem>>> projects =
                new LruCache<>(12);
        /**
         * Incremented by clear(); team writes and invalidations made with an older value are
         * ignored.
         */
        private long revision;

        /**
         * Seeds a team only when none is fresh, marking it incomplete so the assistants screen is
         * told the seed is not a full team.
         */
        synchronized void seedAssistants(String accountId, String installationId,
                List<NativeMobileApi.Profile> profiles) {
            Scope scope = new Scope(accountId, installationId);
            if (fresh(teams.get(scope)) == null) {
                rememberTeam(scope, profiles, false, revision);
            }
        }

        /**
         * Bumping the revision before evicting makes sections created earlier unable to write
         * teams back afterwards.
         */
        synchronized void clear() {
            revision++;
            teams.evictAll();
            projects.evictAll();
        }

        private synchronized long revision() {
            return revision;
        }

        private synchronized void rememberTeam(Scope scope,
                List<NativeMobileApi.Profile> profiles, boolean complete, long expectedRevision) {
            if (revision != expectedRevision) return;
            // The profiles are copied and wrapped read-only, so later changes to the caller's list
            // do not reach the cache.
            teams.put(scope, cached(new Team(
                    Collections.unmodifiableList(new ArrayList<>(profiles)), complete)));
        }

        private synchronized void invalidateTeam(Scope scope, long expectedRevision) {
            if (revision == expectedRevision) {
                teams.remove(scope);
            }
        }

        private static <T> Cached<T> cached(T value) {
            return new Cached<>(value, SystemClock.elapsedRealtime());
        }

        /**
         * Returns null for a missing or expired entry; an entry exactly 25 seconds old is already
         * expired.
         */
        private static <T> T fresh(Cached<T> cached) {
            return cached != null
                    && SystemClock.elapsedRealtime() - cached.fetchedAt() < TTL_MS
                    ? cached.value() : null;
        }
    }

    /**
     * Joins non-empty parts with a middle-dot separator, skipping nulls and empties, so ("A",
     * null, "", "B") gives "A · B" and all-empty input gives "".
     */
    private static String join(String... values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            if (out.length() != 0) out.append(" · ");
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Treats the amount as hundredths of the currency unit and formats it in French style, so
     * 12345 with a valid code shows 123,45 followed by that currency's symbol.
     */
    private static String money(long minor, String currency) {
        // A missing currency yields "", which join then skips.
        if (currency == null || currency.isEmpty()) return "";
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
            format.setCurrency(Currency.getInstance(currency));
            return format.format(minor / 100.0);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

}
