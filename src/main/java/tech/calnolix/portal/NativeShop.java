/*
 * Builds a full-screen shop dialog over the host activity, with one page per tab for agents,
 * websites, domains, hosting, the user's purchases and Copilot plans. Public catalogue data loads
 * on a shared two-thread pool, and private purchase reads and order requests run on the caller's
 * network executor. All UI state lives on the UI thread. The volatile generation counter, bumped
 * on every page change, lets late background results notice that their page is gone. Orders follow
 * confirm, then send, then received: each step replaces the content with a new panel and asks the
 * paired PC, through the API, to check, buy or install.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Each instance owns at most one open dialog at a time, and every field below is read and written
 * on the UI thread except generation, which background tasks also read.
 */
final class NativeShop {
    /**
     * Number of agents, sites or purchases per group shown before a "see more" button appears;
     * each tap raises the limit by this amount. It also serves as the top margin, in dp, of each
     * list entry.
     */
    private static final int PAGE_SIZE = 12;
    /**
     * External pages opened through openLink, which does nothing once the dialog has closed.
     */
    private static final String COPILOT_PLANS = "https://github.com/features/copilot/plans";
    private static final String COPILOT_SETTINGS = "https://github.com/settings/copilot";
    private static final String OVH_DOMAINS = "https://www.ovhcloud.com/fr/domains/";
    private static final String OVH_HOSTING = "https://www.ovhcloud.com/fr/web-hosting/";
    private static final String OVH_MANAGER = "https://manager.eu.ovhcloud.com/";
    /**
     * Static and shared by every instance, so it is never shut down here and outlives any one
     * dialog; results that arrive after a page change are dropped through the generation check in
     * load.
     */
    private static final ExecutorService PUBLIC_CATALOGUE = Executors.newFixedThreadPool(2);
    /**
     * Process-wide preview cache keyed by image URL and capped at 16 MiB, counting each bitmap's
     * allocation size through sizeOf. Entries survive dismissal and are cleared only by LRU
     * eviction or a websites refresh.
     */
    private static final LruCache<String, Bitmap> THUMBNAILS = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    private final Activity activity;
    /**
     * Caller-supplied executor used for private purchase reads and order requests, which need the
     * session or the PC.
     */
    private final ExecutorService network;
    /**
     * May be null, in which case the purchases tab shows a sign-in prompt and fetchPurchases never
     * runs.
     */
    private final NativeShopCatalog.Session session;
    private final NativeMobileApi api;
    /**
     * May be null, in which case order screens show only their header message and send refuses to
     * run.
     */
    private final NativeMobileApi.Device pc;
    /**
     * Polled before every UI change and inside every background callback; while it returns false,
     * show, choose, openLink and send do nothing.
     */
    private final BooleanSupplier isCurrent;
    /**
     * Receives the API exception when a background call reports an expired session.
     */
    private final Consumer<Exception> onSessionError;
    /**
     * Non-null exactly while the dialog is open, so it doubles as the open flag; the dismiss
     * listener clears it.
     */
    private Dialog dialog;
    private LinearLayout tabs;
    private LinearLayout content;
    private ScrollView scroll;
    /**
     * Created fresh on each show, because the dismiss listener calls shutdownNow on it and so
     * interrupts downloads still running.
     */
    private ExecutorService imageWorker;
    /**
     * Maps an image URL to the views waiting for its download. It is only read and written on the
     * UI thread, and weak references let cards dropped by paging or filtering be collected.
     */
    private final Map<String, List<WeakReference<ImageView>>> pendingImages = new HashMap<>();
    // Bumped whenever the shown page changes, so that late background results are dropped.
    private volatile int generation;
    /**
     * Highlighted by buildTabs and reopened by the "back to shop" button on order screens.
     */
    private Tab active = Tab.AGENTS;
    /**
     * The search text and collection index persist across page changes and across shows, and the
     * websites page restores both.
     */
    private String searchQuery = "";
    /**
     * Spinner position from 0 to 3, mapped to a collection key in displayWebsiteMatches.
     */
    private int collection;
    /**
     * Purchases fetched during this show; null means the next visit to the tab fetches again. Both
     * send and dismissal reset it.
     */
    private List<PurchaseGroup> purchases;

    /**
     * Only stores its collaborators; no view exists until show is called.
     */
    NativeShop(Activity activity, ExecutorService network, NativeShopCatalog.Session session,
               NativeMobileApi api, NativeMobileApi.Device pc, BooleanSupplier isCurrent,
               Consumer<Exception> onSessionError) {
        this.activity = activity;
        this.network = network;
        this.session = session;
        this.api = api;
        this.pc = pc;
        this.isCurrent = isCurrent;
        this.onSessionError = onSessionError;
    }

    void show() {
        // A second call while the dialog is open, or while the host is no longer current, is a
        // no-op.
        if (dialog != null || !isCurrent.getAsBoolean()) return;
        // A new pool is needed because the previous dismissal shut the old one down.
        imageWorker = Executors.newFixedThreadPool(3);
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        FrameLayout root = new FrameLayout(activity);
        NativeChrome.addWorld(root);
        LinearLayout shell = NativeChrome.stack(activity);
        shell.setPadding(dp(14), dp(14), dp(14), 0);
        // Layout parameters -1 and -2 stand for MATCH_PARENT and WRAP_CONTENT here and throughout.
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = NativeChrome.row(activity);
        header.setPadding(0, 0, 0, dp(8));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.anima_logo);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(logo, new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView title = heading("Boutique", 26);
        title.setPadding(dp(10), 0, dp(3), 0);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Closing goes through dismiss, which triggers the listener below.
        header.addView(action("Fermer", false, this::dismiss), new LinearLayout.LayoutParams(-2, -2));
        shell.addView(header);

        // Left empty here; buildTabs fills it again on every choose.
        tabs = NativeChrome.stack(activity);
        shell.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        scroll = new ScrollView(activity);
        content = NativeChrome.stack(activity);
        content.setPadding(0, dp(10), 0, dp(20));
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll view take all the height left below the header
        // and tabs.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        dialog.setContentView(root);
        // Runs on every kind of dismissal, including the back key. Bumping generation makes every
        // pending current() check fail, and clearing the map leaves late image callbacks with no
        // targets.
        dialog.setOnDismissListener(finished -> {
            dialog = null;
            generation++;
            imageWorker.shutdownNow();
            pendingImages.clear();
            purchases = null;
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0xff0c0921));
            window.setLayout(-1, -1);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // From API 30 the window is drawn edge to edge, and the listener pads the root itself.
            // The bottom padding takes the larger of the bar inset and the keyboard inset: for
            // example, a 48 px navigation bar with an 800 px keyboard gives 800 px.
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(false);
                root.setOnApplyWindowInsetsListener((view, insets) -> {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                    Insets ime = insets.getInsets(WindowInsets.Type.ime());
                    view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
                    return insets;
                });
                // Requests a fresh inset pass so the listener pads the root at once rather than on
                // the next system change.
                root.requestApplyInsets();
            } else {
                // Below API 30 the window keeps fitting system windows, so only the bar colours
                // are set and ADJUST_RESIZE handles the keyboard.
                window.setStatusBarColor(0xff0c0921);
                window.setNavigationBarColor(0xff0c0921);
            }
        }
        // Each show opens on the agents tab, while the search text and collection kept from
        // earlier shows carry over.
        choose(Tab.AGENTS, false);
    }

    /**
     * Bumps generation before dismissing so callbacks already posted fail their check at once; the
     * listener bumps it again, which is harmless.
     */
    void dismiss() {
        if (dialog != null) {
            generation++;
            dialog.dismiss();
        }
    }

    /**
     * The declaration order of the constants sets the order of the tab buttons and how they fill
     * the grid rows.
     */
    private enum Tab {
        AGENTS("Agents & managers"), WEBSITES("Sites web"), DOMAIN("Domaines"),
        HOSTING("Hébergements"), PURCHASES("Mes achats"), COPILOT("Forfaits Copilot");
        final String label;
        Tab(String label) { this.label = label; }
    }

    /**
     * Rebuilds the tab grid with six columns when screenWidthDp is at least 704, otherwise three.
     * With the six tabs this gives either one row, or two rows for starts 0 and 3.
     */
    private void buildTabs() {
        tabs.removeAllViews();
        int columns = activity.getResources().getConfiguration().screenWidthDp >= 704 ? 6 : 3;
        Tab[] values = Tab.values();
        for (int start = 0; start < values.length; start += columns) {
            LinearLayout row = NativeChrome.row(activity);
            for (int index = start; index < Math.min(values.length, start + columns); index++) {
                Tab tab = values[index];
                // The active tab gets the strong style; each button calls choose without forcing a
                // refresh.
                TextView button = action(tab.label, active == tab, () -> choose(tab, false));
                button.setTextSize(13);
                // Equal weights give equal widths, and two minimum lines keep every button in a
                // row the same height even when only some labels wrap.
                button.setMinLines(2);
                button.setPadding(dp(3), dp(4), dp(3), dp(4));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
                // Margins go only between neighbouring buttons, so the row keeps its outer edges
                // flush.
                if (index > start) params.leftMargin = dp(4);
                row.addView(button, params);
            }
            // The first row sits directly under the header; later rows get a 5 dp gap.
            add(tabs, row, start == 0 ? 0 : 5);
        }
    }

    /**
     * Central page switch. Bumping generation drops results still coming for the old page, and
     * refresh=true skips every catalogue cache and reloads from the source.
     */
    private void choose(Tab tab, boolean refresh) {
        if (dialog == null || !isCurrent.getAsBoolean()) return;
        active = tab;
        generation++;
        buildTabs();
        content.removeAllViews();
        scroll.scrollTo(0, 0);
        switch (tab) {
            case AGENTS -> {
                introductory("Agents et managers", "Parcourez les profils et leurs domaines d’expertise.",
                    () -> choose(tab, true));
                // Renders at once from the catalogue cache when possible; otherwise load shows a
                // spinner and fetches on the shared pool.
                NativeShopCatalog.AgentCatalog cached = refresh ? null : NativeShopCatalog.cachedAgents();
                if (cached != null) renderAgents(cached);
                else load(PUBLIC_CATALOGUE, () -> NativeShopCatalog.agents(refresh), this::renderAgents);
            }
            case WEBSITES -> {
                introductory("Les collections de sites web",
                    "Découvrez les modèles, leurs aperçus et leurs formules.",
                    () -> choose(tab, true));
                // A websites refresh also empties the shared thumbnail cache so previews download
                // again.
                if (refresh) THUMBNAILS.evictAll();
                List<NativeShopCatalog.Website> cached = refresh ? null : NativeShopCatalog.cachedWebsites();
                if (cached != null) renderWebsites(cached);
                else load(PUBLIC_CATALOGUE, () -> NativeShopCatalog.websites(refresh), this::renderWebsites);
            }
            case DOMAIN -> {
                introductory("Noms de domaine", "Votre adresse professionnelle sur Internet.",
                    () -> choose(tab, true));
                // The link panel is built at once, and renderDomain later inserts the loaded offer
                // above it at index 1, just under the intro card.
                LinearLayout panel = card();
                add(panel, heading("Domaines OVHcloud", 19), 0);
                add(panel, body("Recherchez un nom de domaine ou gérez ceux de votre compte."), 6);
                add(panel, action("Rechercher un domaine sur OVHcloud", true,
                    () -> openLink(OVH_DOMAINS)), 12);
                add(panel, action("Mes domaines OVHcloud", false, () -> openLink(OVH_MANAGER)), 8);
                add(panel, action("Gérer mes DNS dans l’application", false,
                    () -> activity.startActivityForResult(NativeDnsActivity.intent(activity), NativeDnsActivity.REQUEST_CODE)), 8);
                add(content, panel, 14);
                NativeShopCatalog.DomainOffer cached = refresh ? null : NativeShopCatalog.cachedDomain();
                if (cached != null) renderDomain(cached);
                else load(PUBLIC_CATALOGUE, () -> NativeShopCatalog.domain(refresh), this::renderDomain);
            }
            case HOSTING -> {
                // Hosting and Copilot pages are fixed content with nothing to reload, so they pass
                // null and get no refresh button.
                introductory("Hébergements Web OVHcloud",
                    "Retrouvez les formules et votre espace de gestion.",
                    null);
                LinearLayout panel = card();
                add(panel, action("Voir les offres OVHcloud", true,
                    () -> openLink(OVH_HOSTING)), 0);
                add(panel, action("Mes hébergements OVHcloud", false,
                    () -> openLink(OVH_MANAGER)), 8);
                add(content, panel, 12);
                LinearLayout notice = card();
                add(notice, heading("Hébergement offert · 100 Mo", 19), 0);
                add(notice, body("Les domaines OVHcloud éligibles permettent d’activer un "
                    + "hébergement de 100 Mo depuis leur espace de gestion."), 6);
                add(content, notice, 12);
            }
            case PURCHASES -> {
                introductory("Mes achats Studio Nova",
                    "Retrouvez les profils, sites et adresses liés à votre compte.",
                    () -> choose(tab, true));
                // Without a session there is nothing to read, so no request is made.
                if (session == null) {
                    add(content, body("Connectez votre compte Studio Nova pour afficher vos achats."), 9);
                } else if (purchases == null || refresh) {
                    NativeShopCatalog.AgentCatalog catalogue = NativeShopCatalog.cachedAgents();
                    List<NativeShopCatalog.Agent> agentCatalogue = catalogue == null ? null : catalogue.products();
                    load(network, () -> fetchPurchases(agentCatalogue), result -> {
                        // Stored before rendering so later visits to the tab during this show skip
                        // the network.
                        purchases = result;
                        renderPurchases(result);
                    });
                } else renderPurchases(purchases);
            }
            case COPILOT -> {
                introductory("Votre forfait GitHub Copilot",
                    "Le choix du forfait et sa facturation se gèrent dans votre compte GitHub.",
                    null);
                LinearLayout panel = card();
                add(panel, action("Comparer les forfaits sur GitHub", true,
                    () -> openLink(COPILOT_PLANS)), 0);
                add(panel, action("Mes réglages Copilot", false,
                    () -> openLink(COPILOT_SETTINGS)), 8);
                add(content, panel, 12);
            }
        }
    }

    /**
     * Always the first child of content, which renderDomain relies on when it inserts at index 1;
     * a null refresh leaves out the button.
     */
    private void introductory(String title, String description, Runnable refresh) {
        LinearLayout panel = card();
        add(panel, heading(title, 21), 0);
        add(panel, body(description), 6);
        if (refresh != null) add(panel, action("Actualiser", false, refresh), 10);
        add(content, panel, 0);
    }

    /**
     * Shows a spinner, runs source on the given executor and hands the result to render on the UI
     * thread, but only while the page that started the load is still shown.
     */
    private <T> void load(ExecutorService executor, Callable<T> source, Consumer<T> render) {
        // Captured on the UI thread when the load starts; any later choose, panel or dismissal
        // changes generation and invalidates this load.
        int expected = generation;
        ProgressBar spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffd2adff));
        spinner.setContentDescription("Chargement de la boutique");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(28), dp(28));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = dp(18);
        content.addView(spinner, params);
        executor.execute(() -> {
            // Checked again in the worker so a task still queued on the small pool skips its
            // network call when its page is already gone.
            if (expected != generation) return;
            try {
                T result = source.call();
                activity.runOnUiThread(() -> {
                    // current() also fails after dismissal, so render never touches views of a
                    // closed dialog.
                    if (!current(expected)) return;
                    content.removeView(spinner);
                    render.accept(result);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!current(expected)) return;
                    content.removeView(spinner);
                    // An expired session closes the shop before the callback sees the exception.
                    // Any other failure leaves an inline message that screen readers announce
                    // through the polite live region.
                    if (e instanceof NativeMobileApi.ApiException api && api.sessionExpired()) {
                        dismiss();
                        onSessionError.accept(api);
                        return;
                    }
                    TextView message = NativeChrome.text(activity,
                        "La boutique est momentanément indisponible. Actualisez pour réessayer.",
                        14, 0xffffc0dc, false);
                    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                    add(content, message, 13);
                });
            }
        });
    }

    /**
     * True only while the dialog is showing, no newer page has replaced the one that captured
     * expected, and the host is still current.
     */
    private boolean current(int expected) {
        return dialog != null && dialog.isShowing() && expected == generation && isCurrent.getAsBoolean();
    }

    /**
     * An empty catalogue shows only a notice. A closed checkout still lists every profile, because
     * free offers stay orderable.
     */
    private void renderAgents(NativeShopCatalog.AgentCatalog agents) {
        if (agents.products().isEmpty()) {
            add(content, body("Les profils apparaîtront ici lorsqu’ils seront disponibles."), 13);
            return;
        }
        if (!agents.checkoutAvailable()) {
            add(content, body("Les nouvelles commandes sont momentanément indisponibles."), 13);
        }
        LinearLayout list = NativeChrome.stack(activity);
        add(content, list, 0);
        // The cards go in their own container so displayAgents can rebuild the list without
        // touching the intro or the notice above it.
        displayAgents(agents, list, PAGE_SIZE);
    }

    /**
     * Rebuilds the list up to limit cards. For example, with 30 profiles it shows 12 and a button,
     * then 24 and a button, then all 30 with no button.
     */
    private void displayAgents(NativeShopCatalog.AgentCatalog agents, LinearLayout list, int limit) {
        list.removeAllViews();
        for (int index = 0; index < Math.min(limit, agents.products().size()); index++) {
            add(list, agentCard(agents.products().get(index), agents.checkoutAvailable()), PAGE_SIZE);
        }
        if (agents.products().size() > limit) {
            add(list, action("Voir plus de profils", false,
                () -> displayAgents(agents, list, limit + PAGE_SIZE)), PAGE_SIZE);
        }
    }

    private LinearLayout agentCard(NativeShopCatalog.Agent agent, boolean checkoutAvailable) {
        LinearLayout panel = card();
        LinearLayout identity = NativeChrome.row(activity);
        identity.setGravity(Gravity.TOP);
        ImageView portrait = new ImageView(activity);
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // NativePortraits picks the image from the agent's appearance and manager flag.
        portrait.setImageResource(NativePortraits.drawable(agent.appearance(), agent.manager()));
        portrait.setContentDescription("Portrait de " + agent.name());
        NativeChrome.clipRound(portrait, 13);
        identity.addView(portrait, new LinearLayout.LayoutParams(dp(84), dp(107)));
        LinearLayout text = NativeChrome.stack(activity);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(12);
        identity.addView(text, textParams);
        text.addView(heading(agent.name(), 21));
        add(text, label(labelFor(agent)), 3);
        if (!agent.expertise().isEmpty()) add(text, body(agent.expertise()), 4);
        // Any provider other than the two known ones shows no engine line.
        String engine = switch (agent.provider()) {
            case "copilot" -> "GitHub Copilot";
            case "local" -> "IA locale";
            default -> "";
        };
        if (!engine.isEmpty()) add(text, body(engine), 3);
        add(panel, identity, 0);
        if (!agent.description().isEmpty()) add(panel, body(agent.description()), 10);
        if (agent.stock() != null) add(panel, body(stockLabel(agent.stock())), 7);
        boolean offered = false;
        for (NativeShopCatalog.Offer offer : agent.offers()) {
            add(panel, offerCard(offer), 8);
            boolean free = offer.priceCents() == 0 && offer.setupCents() == 0;
            // Free profiles stay available even when checkout is closed.
            boolean orderable = free || checkoutAvailable;
            // A button appears only for an offer with a non-empty id that is marked available and
            // orderable, while stock is unknown (null) or positive; the offer card itself is
            // always shown.
            if (!offer.id().isEmpty() && offer.available()
                && orderable
                && (agent.stock() == null || agent.stock() > 0)) {
                offered = true;
                // Agent orders carry the agent id, the offer id, both prices and the interval, and
                // no terms link.
                add(panel, action(free ? "Obtenir ce profil" : "Choisir cette offre", true,
                    () -> confirm(new Order("agent", agent.id(), offer.id(), agent.name(),
                        offer.priceCents(), offer.setupCents(), offer.interval(), ""))), 8);
            }
        }
        // Printed when no offer on the card got a button, including an agent with no offers at
        // all.
        if (!offered) add(panel, body("Offres indisponibles pour le moment."), 8);
        return panel;
    }

    /**
     * Builds the price text from the interval: "month" and "year" add a suffix and mark a
     * subscription, and any other value means a one-off purchase. For example, 1500 cents monthly
     * reads "Abonnement · 15,00 € / mois", while a one-off offer with no price and no setup fee
     * reads "Offert".
     */
    private LinearLayout offerCard(NativeShopCatalog.Offer offer) {
        LinearLayout panel = NativeChrome.stack(activity);
        panel.setPadding(dp(10), dp(8), dp(10), dp(8));
        panel.setBackground(NativeChrome.surface(activity, 0xd11c102e, 0x66b990ff, 12));
        String interval = "month".equals(offer.interval()) ? " / mois"
            : "year".equals(offer.interval()) ? " / an" : "";
        String price = interval.isEmpty() && offer.priceCents() == 0 && offer.setupCents() == 0
            ? "Offert"
            : (interval.isEmpty() ? "Achat unique · " : "Abonnement · ") + money(offer.priceCents()) + interval;
        add(panel, NativeChrome.text(activity, price, 15, 0xfff7f3ff, true), 0);
        // The setup line adds both amounts for the first payment: a setup of 2000 cents with a
        // price of 1500 shows a first payment of 35,00 €.
        if (offer.setupCents() > 0) add(panel, body("Installation " + money(offer.setupCents())
            + " · Premier paiement " + money(offer.setupCents() + offer.priceCents())), 4);
        return panel;
    }

    /**
     * Unknown editions fall back to the plain Agent or Manager label.
     */
    private static String labelFor(NativeShopCatalog.Agent agent) {
        String base = agent.manager() ? "Manager" : "Agent";
        return switch (agent.edition()) {
            case "specialist" -> base + " spécialiste";
            case "expert" -> base + " expert";
            case "event" -> base + " · Édition événement";
            default -> base;
        };
    }

    /**
     * Builds the search card, then the filtered list, and wires both controls to rebuild the list
     * from the same website list.
     */
    private void renderWebsites(List<NativeShopCatalog.Website> websites) {
        LinearLayout search = card();
        EditText query = new EditText(activity);
        query.setSingleLine(true);
        query.setInputType(InputType.TYPE_CLASS_TEXT);
        query.setTextSize(15);
        query.setTextColor(0xfff7f3ff);
        query.setHintTextColor(0xffcbc0e6);
        query.setHint("Rechercher un site");
        query.setContentDescription("Rechercher un site");
        // The saved query is set before the watcher is attached, so restoring it does not trigger
        // a rebuild.
        query.setText(searchQuery);
        query.setPadding(dp(10), dp(4), dp(10), dp(4));
        query.setMinimumHeight(dp(48));
        query.setBackground(NativeChrome.surface(activity, 0xff21152f, 0x66b990ff, 11));
        add(search, query, 0);
        Spinner collections = new Spinner(activity);
        collections.setContentDescription("Collection de sites web");
        collections.setMinimumHeight(dp(48));
        String[] labels = {"Toutes les collections", "Flash", "Éditions limitées", "Exclusivités"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
            android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        collections.setAdapter(adapter);
        // The saved index is selected before the listener is attached; the guard in onItemSelected
        // ignores the selection the spinner may still report once it is laid out.
        collections.setSelection(collection);
        add(search, collections, 4);
        add(content, search, 12);
        LinearLayout list = NativeChrome.stack(activity);
        add(content, list, 0);
        displayWebsiteMatches(websites, list, PAGE_SIZE);
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                searchQuery = value.toString();
                // Every keystroke filters again and resets the page back to PAGE_SIZE.
                displayWebsiteMatches(websites, list, PAGE_SIZE);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        collections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
                if (collection == position) return;
                collection = position;
                displayWebsiteMatches(websites, list, PAGE_SIZE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Spinner index 0 keeps every collection, and 1 to 3 keep only "ready", "limited" or
     * "exclusive". A blank query after trimming matches every site.
     */
    private void displayWebsiteMatches(List<NativeShopCatalog.Website> websites, LinearLayout list, int limit) {
        list.removeAllViews();
        String selectedCollection = switch (collection) {
            case 1 -> "ready";
            case 2 -> "limited";
            case 3 -> "exclusive";
            default -> "";
        };
        // Lowercased with the same locale that matches() uses on the fields, so case differences
        // never block a match.
        String needle = searchQuery.trim().toLowerCase(Locale.FRANCE);
        int matches = 0;
        for (NativeShopCatalog.Website website : websites) {
            if (!selectedCollection.isEmpty() && !selectedCollection.equals(website.collection())) continue;
            if (!needle.isEmpty() && !matches(website, needle)) continue;
            matches++;
            // Counting continues past the limit so the button below knows there are more; for
            // example, 15 matches with a limit of 12 give 12 cards and the button.
            if (matches <= limit) add(list, websiteCard(website), PAGE_SIZE);
        }
        if (matches == 0) {
            add(list, body("Aucun site ne correspond à cette recherche."), PAGE_SIZE);
        }
        if (matches > limit) {
            add(list, action("Voir plus de sites", false,
                () -> displayWebsiteMatches(websites, list, limit + PAGE_SIZE)), PAGE_SIZE);
        }
    }

    /**
     * Searches the name, description and audience as one lowercased string, then each feature on
     * its own, stopping at the first hit.
     */
    private static boolean matches(NativeShopCatalog.Website website, String needle) {
        if ((website.name() + " " + website.description() + " " + website.audience())
            .toLowerCase(Locale.FRANCE).contains(needle)) return true;
        for (String feature : website.features()) {
            if (feature.toLowerCase(Locale.FRANCE).contains(needle)) return true;
        }
        return false;
    }

    private LinearLayout websiteCard(NativeShopCatalog.Website website) {
        LinearLayout panel = card();
        FrameLayout media = new FrameLayout(activity);
        media.setBackground(NativeChrome.surface(activity, 0xff221538, 0x66b990ff, 13));
        NativeChrome.clipRound(media, 13);
        TextView placeholder = NativeChrome.text(activity, "Visuel du site", 14, 0xffcbc0e6, false);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The placeholder sits under the transparent preview and stays visible until a bitmap
        // arrives, or for good if the download fails.
        media.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setContentDescription(website.imageAlt().isEmpty()
            ? "Aperçu de " + website.name() : website.imageAlt());
        media.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        panel.addView(media, new LinearLayout.LayoutParams(-1, dp(155)));
        loadImage(preview, website.image());

        // Any collection key other than exclusive or limited is shown as the Flash tier.
        String tier = switch (website.collection()) {
            case "exclusive" -> "Exclusivité";
            case "limited" -> "Édition limitée";
            default -> "Collection Flash";
        };
        add(panel, label(tier), 11);
        add(panel, heading(website.name(), 21), 2);
        if (!website.description().isEmpty()) {
            TextView description = body(website.description());
            // Descriptions over 180 characters start clamped to five lines with an ellipsis and
            // get a toggle; shorter ones show in full with no toggle.
            boolean tooLong = website.description().length() > 180;
            if (tooLong) {
                description.setMaxLines(5);
                description.setEllipsize(TextUtils.TruncateAt.END);
            }
            add(panel, description, 6);
            if (tooLong) {
                addToggle(panel, description, "Lire la description", "Replier la description", true);
            }
        }
        if (!website.features().isEmpty()) {
            LinearLayout features = NativeChrome.stack(activity);
            // The feature list starts hidden. addToggle adds its button before the list is added,
            // so the button sits above the list.
            features.setVisibility(View.GONE);
            for (String feature : website.features()) add(features, body("• " + feature), 3);
            addToggle(panel, features, "Ce qui est inclus", "Masquer les détails", false);
            add(panel, features, 5);
        }
        // A provisional site shows no price, no order button and no unavailability notice.
        if (website.provisional()) {
            add(panel, body("Tarif en préparation"), 8);
        } else {
            if (website.ownerPrice() != null) {
                add(panel, NativeChrome.text(activity, "Achat propriétaire · "
                    + money(website.ownerPrice()), 15, 0xfff7f3ff, true), 9);
            }
            if (website.rentalMonthly() != null) {
                String pricing = "Location · " + money(website.rentalMonthly()) + " / mois";
                // The setup fee is appended only when it is positive: 2900 cents monthly with a
                // 5000 cent setup reads "Location · 29,00 € / mois · Installation 50,00 €".
                if (website.rentalSetup() != null && website.rentalSetup() > 0) {
                    pricing += " · Installation " + money(website.rentalSetup());
                }
                add(panel, body(pricing), 4);
            }
        }
        if (website.stock() != null) add(panel, body(stockLabel(website.stock())), 6);
        // Buttons need a non-provisional site with either mode available and stock unknown or
        // positive; a mode that is available but has no price gets no button.
        if (!website.provisional() && (website.ownerAvailable() || website.rentalAvailable())
            && (website.stock() == null || website.stock() > 0)) {
            if (website.ownerAvailable() && website.ownerPrice() != null) {
                // A purchase has offer "owner", no setup fee and an empty interval, so it is
                // treated as a one-off payment.
                add(panel, action("Acheter ce site", true, () -> confirm(new Order("website", website.id(),
                    "owner", website.name(), website.ownerPrice(), 0, "", ""))), 9);
            }
            if (website.rentalAvailable() && website.rentalMonthly() != null) {
                // A rental is always monthly, and a missing setup fee becomes 0.
                add(panel, action("Louer ce site", false, () -> confirm(new Order("website", website.id(),
                    "rental", website.name(), website.rentalMonthly(),
                    website.rentalSetup() == null ? 0 : website.rentalSetup(), "month", ""))), 9);
            }
        } else if (!website.provisional()) {
            add(panel, body("Indisponible actuellement"), 7);
        }
        if (!website.preview().isEmpty()) {
            add(panel, action("Ouvrir l’aperçu du site", false, () -> openLink(website.preview())), 8);
        }
        return panel;
    }

    /**
     * In text mode, a max-lines value of 5 marks the collapsed state and is swapped with an
     * unlimited value; otherwise the target's visibility is toggled. The button label follows the
     * new state.
     */
    private void addToggle(LinearLayout panel, View target, String collapsed, String expanded,
                           boolean text) {
        // Built with an empty action and then given its own listener, so the handler can rename
        // the button itself.
        TextView button = action(collapsed, false, () -> {});
        button.setOnClickListener(view -> {
            boolean hidden;
            if (text && target instanceof TextView value) {
                hidden = value.getMaxLines() == 5;
                value.setMaxLines(hidden ? Integer.MAX_VALUE : 5);
            } else {
                hidden = target.getVisibility() != View.VISIBLE;
                target.setVisibility(hidden ? View.VISIBLE : View.GONE);
            }
            button.setText(hidden ? expanded : collapsed);
        });
        add(panel, button, 8);
    }

    /**
     * Serves a preview from the cache, joins a download already running for the same URL, or
     * starts a new one. An empty URL leaves the placeholder.
     */
    private void loadImage(ImageView view, String url) {
        if (url.isEmpty()) return;
        Bitmap cached = THUMBNAILS.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Views asking for an image already being fetched wait for the same download.
        List<WeakReference<ImageView>> waiting = pendingImages.get(url);
        if (waiting != null) {
            waiting.add(new WeakReference<>(view));
            return;
        }
        // The first requester creates the waiting list; later cards for the same URL are appended
        // to it in the branch above.
        List<WeakReference<ImageView>> views = new ArrayList<>();
        views.add(new WeakReference<>(view));
        pendingImages.put(url, views);
        // Downloads on the per-show pool. An IOException leaves the bitmap null, so nothing is
        // cached or shown.
        imageWorker.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = NativeShopCatalog.image(url);
            } catch (IOException ignored) {}
            // The bitmap is cached even if the dialog closed in the meantime, so the next show
            // reuses it.
            if (bitmap != null) THUMBNAILS.put(url, bitmap);
            Bitmap result = bitmap;
            activity.runOnUiThread(() -> {
                // The entry is removed before any check, so a failed or abandoned download is
                // tried again the next time a card asks for that URL.
                List<WeakReference<ImageView>> targets = pendingImages.remove(url);
                if (dialog == null || !isCurrent.getAsBoolean() || result == null || targets == null) return;
                for (WeakReference<ImageView> reference : targets) {
                    ImageView target = reference.get();
                    // Skips cards that were collected or detached by paging, filtering or a page
                    // change.
                    if (target != null && target.isAttachedToWindow()) target.setImageBitmap(result);
                }
            });
        });
    }

    /**
     * Adds the loaded offer card and, when the offer is ready, a name field whose button runs an
     * availability check through send.
     */
    private void renderDomain(NativeShopCatalog.DomainOffer offer) {
        LinearLayout panel = card();
        add(panel, heading("Votre nom." + offer.parentDomain(), 21), 0);
        add(panel, label(money(offer.priceCents()) + " / mois"), 5);
        for (NativeShopCatalog.Benefit benefit : offer.benefits()) {
            add(panel, heading(benefit.title(), 15), 9);
            if (!benefit.text().isEmpty()) add(panel, body(benefit.text()), 3);
        }
        if (offer.ready()) {
            EditText domain = new EditText(activity);
            domain.setHint("votre-nom");
            domain.setHintTextColor(0xffcbc0e6);
            domain.setTextColor(0xfff7f3ff);
            domain.setSingleLine();
            add(panel, domain, 10);
            add(panel, action("Vérifier la disponibilité", true, () -> {
                String simple = domain.getText().toString().trim().toLowerCase(Locale.ROOT);
                // Accepts a single label of 1 to 63 lowercase letters, digits and hyphens, not
                // starting or ending with a hyphen. Input is trimmed and lowercased first, so "
                // Mon-Site " becomes "mon-site" and passes, while "-abc" fails.
                if (!simple.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                    domain.setError("Saisissez le nom seul avec des lettres, chiffres ou traits d’union.");
                    return;
                }
                // The availability request carries the label as the product, the full name as the
                // title and the offer's monthly price. When the reply state is "available",
                // received turns this same order into the purchase screen.
                send(new Order("domain", simple, "", simple + "." + offer.parentDomain(),
                    offer.priceCents(), 0, "month", offer.termsUrl()),
                    "availability", "", "", null);
            }), 10);
        } else {
            add(panel, body("Souscription momentanément indisponible."), 9);
        }
        if (!offer.termsUrl().isEmpty()) {
            add(panel, action("Détails et conditions de l’offre", false,
                () -> openLink(offer.termsUrl())), 8);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        // Index 1 puts the offer right after the intro card and above the static links panel. The
        // spinner was removed before render ran, so it does not shift the index.
        content.addView(panel, 1, params);
    }

    /**
     * A true unavailable flag means that route failed to load, which the screen tells apart from
     * an empty list of items.
     */
    private record PurchaseGroup(String title, List<NativeShopCatalog.Purchase> items, boolean unavailable) {}

    /**
     * Runs on the network executor and builds one group per private route, in the enum's declared
     * order.
     */
    private List<PurchaseGroup> fetchPurchases(List<NativeShopCatalog.Agent> catalogue) throws IOException {
        List<NativeShopCatalog.Agent> products = catalogue;
        if (products == null) {
            // Falls back to fetching the catalogue; if that fails too, an empty product list is
            // used and the purchase reads still go ahead.
            try { products = NativeShopCatalog.agents().products(); }
            catch (IOException ignored) { products = Collections.emptyList(); }
        }
        List<PurchaseGroup> groups = new ArrayList<>();
        for (NativeShopCatalog.PrivateRoute route : NativeShopCatalog.PrivateRoute.values()) {
            String title = switch (route) {
                case AGENT_PURCHASES -> "Agents et managers";
                case WEBSITE_PURCHASES -> "Sites web";
                case DOMAIN_PURCHASES -> "Noms de domaine";
            };
            try {
                groups.add(new PurchaseGroup(title, NativeShopCatalog.readPurchases(route,
                    session.read(route), products), false));
            } catch (NativeMobileApi.ApiException e) {
                // Only session expiry escapes, so load can close the shop. Any other failure marks
                // just that group unavailable and the other routes still load.
                if (e.sessionExpired()) throw e;
                groups.add(new PurchaseGroup(title, Collections.emptyList(), true));
            } catch (IOException ignored) {
                groups.add(new PurchaseGroup(title, Collections.emptyList(), true));
            }
        }
        return groups;
    }

    private void renderPurchases(List<PurchaseGroup> groups) {
        LinearLayout list = NativeChrome.stack(activity);
        add(content, list, 0);
        showPurchases(groups, list, PAGE_SIZE);
    }

    /**
     * The limit applies to each group, and one button raises it for all groups. With groups of 5,
     * 20 and 0 items, 5 and 12 are shown with a button; at 24, all 20 show and the button goes
     * away.
     */
    private void showPurchases(List<PurchaseGroup> groups, LinearLayout list, int limit) {
        list.removeAllViews();
        boolean extra = false;
        for (PurchaseGroup group : groups) {
            LinearLayout section = card();
            add(section, heading(group.title(), 19), 0);
            if (group.unavailable()) {
                add(section, body("Cette rubrique est momentanément indisponible."), 7);
            } else if (group.items().isEmpty()) {
                add(section, body("Aucun achat dans cette rubrique."), 7);
            }
            for (int index = 0; index < Math.min(group.items().size(), limit); index++) {
                NativeShopCatalog.Purchase purchase = group.items().get(index);
                LinearLayout item = NativeChrome.stack(activity);
                item.setPadding(dp(10), dp(8), dp(10), dp(8));
                item.setBackground(NativeChrome.surface(activity, 0xe5271a40, 0x66b990ff, 12));
                add(item, heading(purchase.title(), 16), 0);
                add(item, label(purchase.status()), 4);
                if (!purchase.detail().isEmpty()) add(item, body(purchase.detail()), 3);
                // A tracking button needs an id of lowercase hex: 24 characters for websites and
                // 32 for other kinds.
                if (purchase.id().matches(purchase.kind().equals("website")
                    ? "[a-f0-9]{24}" : "[a-f0-9]{32}")) {
                    // Only the kind and the title matter for tracking; send clears the product for
                    // installs and sends no offer or price.
                    Order tracking = new Order(purchase.kind(), "", "", purchase.title(), 0, 0, "", "");
                    add(item, action("Suivi et livraison", false,
                        () -> track(tracking, purchase.id())), 8);
                }
                add(section, item, 9);
            }
            extra |= group.items().size() > limit;
            add(list, section, PAGE_SIZE);
        }
        if (extra) {
            add(list, action("Voir plus d’achats", false,
                () -> showPurchases(groups, list, limit + PAGE_SIZE)), PAGE_SIZE);
        }
    }

    /**
     * Prices are in cents. The interval is "month", "year" or empty for a one-off, and terms is a
     * link or empty.
     */
    private record Order(String kind, String product, String offer, String title,
                         long price, long setup, String interval, String terms) {
        boolean website() { return "website".equals(kind); }
        boolean rental() { return "rental".equals(offer); }
        /**
         * Builds the headline price. For example, 990 cents yearly reads "9,90 € par an", and a
         * setup fee adds a second line with the first total.
         */
        String cost() {
            if (price + setup == 0) return "Offert";
            String period = switch (interval) {
                case "month" -> " par mois";
                case "year" -> " par an";
                default -> "";
            };
            return money(price) + period + (setup > 0
                ? " + " + money(setup) + " de mise en service\n"
                + "Premier règlement de " + money(price + setup) : "");
        }
    }

    /**
     * Starts a new order screen. It bumps generation so any catalogue load still running cannot
     * draw into it, clears the content and scrolls to the top.
     */
    private LinearLayout panel(Order order, String headline) {
        generation++;
        content.removeAllViews();
        scroll.scrollTo(0, 0);
        LinearLayout panel = card();
        add(content, panel, 0);
        add(panel, label(headline), 0);
        add(panel, heading(order.title(), 23), 6);
        // Every order screen states which PC the request goes to, or asks the user to pick one
        // first.
        add(panel, body(pc == null
            ? "Choisissez d’abord votre ordinateur dans Nova Desk."
            : "Ordinateur associé · " + pc.name()), 8);
        return panel;
    }

    /**
     * The 48 dp minimum height keeps each checkbox a full-size touch target.
     */
    private CheckBox consent(LinearLayout panel, String text) {
        CheckBox box = new CheckBox(activity);
        box.setTextColor(0xfff7f3ff);
        box.setButtonTintList(ColorStateList.valueOf(0xffd2adff));
        box.setText(text);
        box.setMinHeight(dp(48));
        add(panel, box, 12);
        return box;
    }

    /**
     * Shows the cost, what happens after ordering and the consent boxes, then sends a "buy"
     * request once they are ticked.
     */
    private void confirm(Order order) {
        LinearLayout panel = panel(order, order.rental() ? "Location du site"
            : order.website() ? "Achat propriétaire" : "Votre offre");
        // Without a PC the screen stops at the header message, so no order can start.
        if (pc == null) return;
        add(panel, heading(order.cost(), 19), 12);
        add(panel, body(switch (order.kind()) {
            case "agent" -> "Nova Desk ajoutera ce profil à votre équipe. "
                + "Selon le profil, configurez le fournisseur ou le compte Copilot par défaut sur ce PC. "
                + "Un modèle local peut nécessiter un téléchargement.";
            case "website" -> order.rental()
                ? "La location est gérée en ligne. Elle ne comprend pas le téléchargement du site."
                : "Après validation du paiement, Nova Desk importe le projet dans Mes sites sur cet ordinateur.";
            default -> "L’adresse sera rattachée à votre compte Nova après activation. "
                + "La disponibilité est vérifiée à la commande.";
        }), 8);
        add(panel, body("Laissez Nova Desk ouvert avec le partage de l’atelier activé. "
            + "Retrouvez la livraison dans Mes achats."), 8);
        // Owner purchases link the sale terms, while rentals and domains link the rental terms.
        if (order.website() || "domain".equals(order.kind())) {
            String type = order.website() && !order.rental() ? "vente" : "location";
            add(panel, action("Conditions de " + type, false,
                () -> openLink("https://shop.example/boutique/conditions.php?type=" + type)), 10);
        }
        if (!order.terms().isEmpty()) {
            add(panel, action("Conditions de l’offre", false, () -> openLink(order.terms())), 8);
        }
        // An order with a total of zero gets install wording instead of payment wording.
        boolean free = order.price() + order.setup() == 0;
        CheckBox acceptedOffer = consent(panel, free
            ? "Je souhaite obtenir et installer ce profil."
            : "J’accepte le tarif, la périodicité indiquée et les conditions de cette offre.");
        // Only website orders need this second box; other orders keep it null, and the check at
        // submit then skips it.
        CheckBox immediateDelivery = !order.website() ? null : consent(panel,
            order.rental()
                ? "Je demande expressément le démarrage de la prestation avant la fin du "
                + "délai de rétractation de 14 jours, selon les conditions applicables."
                : "Je demande expressément la mise à disposition du téléchargement avant la "
                + "fin du délai de rétractation de 14 jours et reconnais perdre mon droit "
                + "de rétractation dès le début de cette fourniture numérique.");
        // Generated once per screen, so repeated taps and the follow-up of a pending command all
        // send the same request id.
        String requestId = UUID.randomUUID().toString();
        add(panel, action(free ? "Installer sur le PC" : "Continuer avec PayPal", true, () -> {
            // && binds tighter than ||, so the second box only counts when it exists.
            if (!acceptedOffer.isChecked() || immediateDelivery != null
                && !immediateDelivery.isChecked()) {
                Toast.makeText(activity, "Confirmez les conditions pour continuer.",
                    Toast.LENGTH_LONG).show();
                return;
            }
            send(order, "buy", "", requestId, null);
        }), 14);
        // Rebuilds the last tab from the caches, leaving this order screen.
        add(panel, action("Retour à la boutique", false, () -> choose(active, false)), 8);
    }

    /**
     * Asks the PC to deliver a product the account already owns, sending no price and no offer.
     */
    private void track(Order order, String id) {
        LinearLayout panel = panel(order, "Suivi de la commande");
        if (pc == null) return;
        add(panel, body("Cette vérification active la livraison sur cet ordinateur si votre compte "
            + "possède le produit. Les sites propriétaires vont dans Mes sites et les profils dans "
            + "votre équipe. Les locations et les adresses restent en ligne. Aucun nouveau paiement."), 10);
        add(panel, action("Vérifier et recevoir sur ce PC", true,
            () -> send(order, "install", id, "", null)), 12);
    }

    /**
     * Replaces the screen with a progress panel, posts one order command for the PC, then shows
     * the outcome or the failure.
     */
    private void send(Order order, String operation, String purchaseId, String requestId,
                      String receiptId) {
        // Also checked again here because a button tap can still arrive after dismissal or a host
        // change.
        if (pc == null || dialog == null || !isCurrent.getAsBoolean()) return;
        LinearLayout panel = panel(order, "Vérification sur le PC…");
        add(panel, new ProgressBar(activity), 16);
        // Read after panel() has bumped the counter, so only a screen change after this point
        // cancels the result.
        int expected = generation;
        // Clearing the cached purchases makes the next visit to the tab show whatever this command
        // changed.
        purchases = null;
        network.execute(() -> {
            try {
                // Only "buy" sends the offer, interval, prices and consent; immediate is true only
                // for website purchases. Installs send no product, and availability checks send
                // the product with zero prices.
                final boolean buy = "buy".equals(operation);
                final boolean install = "install".equals(operation);
                JSONObject body = new JSONObject()
                    .put("operation", operation).put("kind", order.kind())
                    .put("product", install ? "" : order.product())
                    .put("offer", buy ? order.offer() : "")
                    .put("interval", buy ? order.interval() : "")
                    .put("price", buy ? order.price() : 0L)
                    .put("setup", buy ? order.setup() : 0L)
                    .put("accepted", buy)
                    .put("immediate", buy && order.website())
                    .put("requestId", requestId).put("purchaseId", purchaseId);
                // receiptId is null on the first attempt and holds the pending command's receipt
                // when the user asks for its answer.
                JSONObject response = api.shopOrder(pc, body, receiptId);
                // A missing key makes getString throw a JSONException, which lands in the generic
                // failure path below.
                String state = response.getString("state");
                String nextPurchase = response.getString("purchaseId");
                String pay = response.getString("payment");
                activity.runOnUiThread(() -> {
                    // Drops the answer if the user has moved to another page or closed the shop.
                    if (expected == generation && dialog != null && isCurrent.getAsBoolean()) {
                        received(order, state, nextPurchase, pay, buy);
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (expected != generation || dialog == null || !isCurrent.getAsBoolean()) return;
                    // Unlike load, the shop stays open here; only the callback is told.
                    if (e instanceof NativeMobileApi.ApiException api && api.sessionExpired()) {
                        onSessionError.accept(api);
                        return;
                    }
                    LinearLayout failure = panel(order, "En attente de confirmation");
                    // A command still being processed offers to fetch its answer using the same
                    // request id and the receipt, instead of placing a new order.
                    if (e instanceof NativeMobileApi.PendingCommandException pending) {
                        add(failure, body("Le PC traite encore la demande. Consultez sa réponse "
                            + "sans refaire la commande."), 10);
                        add(failure, action("Consulter la réponse", true,
                            () -> send(order, operation, purchaseId, requestId,
                                pending.receiptId())), 12);
                    } else {
                        if (e instanceof NativeMobileApi.ApiException) {
                            // API errors show their own message above the generic connection
                            // advice.
                            add(failure, body(e.getMessage()), 8);
                        }
                        add(failure, body("Vérifiez que le PC est connecté, que Nova Desk "
                            + "est à jour et que le partage de l’atelier est actif. "
                            + "Consultez vos achats avant toute nouvelle commande."), 10);
                    }
                    // Forces a fresh purchases fetch so the user can see whether the order went
                    // through.
                    add(failure, action("Mes achats", false, () -> choose(Tab.PURCHASES, true)), 10);
                });
            }
        });
    }

    /**
     * Maps the PC's reply state to a heading and the follow-up actions; autoOpen is true only for
     * buy replies.
     */
    private void received(Order order, String state, String id, String paypal, boolean autoOpen) {
        if ("available".equals(state)) {
            // A free domain name leads straight to the purchase screen for the same order.
            confirm(order);
            return;
        }
        LinearLayout panel = panel(order, "Suivi de la boutique");
        // Any unrecognised state shows a neutral heading and still gets the reference and
        // purchases buttons.
        String heading = switch (state) {
            case "installed" -> order.website() ? "Site installé dans Mes sites"
                : "Profil installé dans votre équipe";
            case "ready" -> "Adresse active";
            case "model" -> "Téléchargement du modèle sur le PC";
            case "rental" -> "Location confirmée";
            case "provisioning" -> "Activation de votre adresse en cours";
            case "pending" -> "Confirmation en attente";
            case "taken" -> "Ce nom est déjà réservé.";
            case "review" -> "Une vérification par le studio est nécessaire.";
            case "inactive" -> "Cette commande est inactive.";
            default -> "Statut indisponible";
        };
        add(panel, heading(heading, 19), 12);
        // Only genuine PayPal checkout links are offered to the user.
        boolean payment = "pending".equals(state) && paypal.matches(
            "https://www\\.(?:sandbox\\.)?paypal\\.com/(?:checkoutnow\\?token=[a-zA-Z0-9_-]{1,200}|webapps/billing/subscriptions\\?ba_token=[a-zA-Z0-9_-]{1,200}|cgi-bin/webscr\\?[a-zA-Z0-9._%=&+\\-]{1,4050})");
        // A payment button appears only for a pending state with a matching link; any other link
        // is ignored.
        if (payment) {
            add(panel, body("Validez votre règlement chez PayPal, puis fermez l’onglet "
                + "sécurisé pour retrouver cette commande."), 10);
            add(panel, action("Continuer avec PayPal", true, () -> openLink(paypal)), 10);
        }
        if (!id.isEmpty()) {
            add(panel, body("Référence · " + id), 10);
            add(panel, body("Le PC vérifie vos droits avant la livraison. Gardez Nova Desk "
                + "ouvert. Vous pouvez reprendre le suivi dans Mes achats."), 10);
            // The check button takes the strong style only when no payment is waiting, so payment
            // stays the main action.
            add(panel, action("Vérifier la livraison", !payment, () -> send(order, "install", id, "", null)), 12);
        }
        add(panel, action("Mes achats", false, () -> choose(Tab.PURCHASES, true)), 9);
        // Buy replies open the payment page at once, including a buy answer fetched through a
        // pending receipt.
        if (payment && autoOpen) openLink(paypal);
    }

    /**
     * Zero reads as sold out, 1 as the last copy, and any other number is printed as a count.
     */
    private static String stockLabel(int stock) {
        return stock == 0 ? "Tous les exemplaires sont réservés ou vendus."
            : stock == 1 ? "Dernier exemplaire" : stock + " exemplaires disponibles";
    }

    /**
     * Cents become euros in the French currency format; for example, 1999 becomes 19,99 €.
     */
    private static String money(long cents) {
        return NumberFormat.getCurrencyInstance(Locale.FRANCE).format(cents / 100.0);
    }

    /**
     * Opens the link in a browser, with a toast when no app can handle it.
     */
    private void openLink(String url) {
        if (dialog == null || !isCurrent.getAsBoolean()) return;
        try {
            Bundle session = new Bundle();
            // A null session binder under the Custom Tabs key asks a browser that supports Custom
            // Tabs to open the link as one, with the toolbar colour below.
            session.putBinder("android.support.customtabs.extra.SESSION", null);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .putExtras(session)
                .putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xff0c0921));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Impossible d’ouvrir ce lien sur cet appareil.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels through NativeChrome using this activity's display.
     */
    private int dp(float value) { return NativeChrome.dp(activity, value); }
    private TextView heading(String value, int size) {
        TextView text = NativeChrome.text(activity, value, size, 0xfff7f3ff, true);
        // Marks headings for screen-reader navigation on API 28 and up.
        if (Build.VERSION.SDK_INT >= 28) text.setAccessibilityHeading(true);
        return text;
    }
    private TextView body(String value) {
        TextView text = NativeChrome.text(activity, value, 15, 0xffcbc0e6, false);
        text.setLineSpacing(dp(3), 1);
        return text;
    }
    private TextView label(String value) { return NativeChrome.text(activity, value, 14, 0xffd2adff, true); }
    /**
     * Styled text views act as buttons; the delegate reports them to accessibility services as
     * Button so they are announced as such.
     */
    private TextView action(String value, boolean strong, Runnable click) {
        TextView text = NativeChrome.action(activity, value, strong);
        text.setOnClickListener(view -> click.run());
        text.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return text;
    }
    /**
     * Shared panel style used for every card and intro block.
     */
    private LinearLayout card() {
        LinearLayout card = NativeChrome.stack(activity);
        card.setPadding(dp(14), dp(13), dp(14), dp(13));
        card.setBackground(NativeChrome.gradient(activity, 0xef2a1547, 0xf31d1332, 0x66b990ff, 18));
        return card;
    }
    /**
     * Appends view at full width and wrap-content height, with a top margin given in dp.
     */
    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }
}
