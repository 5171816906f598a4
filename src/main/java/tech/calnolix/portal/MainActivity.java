/*
 * The launcher. Its content is one FrameLayout page that holds the Dashboard, the bundled shell, or
 * in its place one web screen under a native bar: sign-in (Account), an operator page (Operator),
 * the multisite editor, the shop or the portal checkout. Dashboard actions, AnimaChat routes and
 * notification intents all go through go(). Sections stay behind the account's expiry and the
 * plans that Nexus.list reports. render() pushes the model the shell draws after every change.
 * Nexus calls run on a worker thread through work() and finish on the UI thread.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int BUSINESS = 9201;
    /**
     * Operator pages by AnimaGuide key. "alerts" is the pairing page and "nexus" the owner's order
     * requests; neither is a section, so go() never opens them.
     */
    private static final Map<String, String> PAGES = Map.of("chat", PortalSession.CHAT,
            "form", PortalSession.FORM, "video", PortalSession.VIDEO, "audio", PortalSession.AUDIO,
            "stats", PortalSession.STATS, "admin", PortalSession.ADMIN, "alerts", PortalSession.PAIR,
            "nexus", Nexus.REQUESTS);

    private SharedPreferences prefs;
    private FrameLayout page;
    private Dashboard dashboard;
    private Network network;
    /**
     * Grants one recovery through a fresh ticket per operator page opened.
     */
    private PortalSession session;
    private Account sign;
    private Operator operator;
    private Multisite multisite;
    private PortalShop shop;
    private NexusCheckout checkout;
    /**
     * The Nexus.list state; empty while no account is linked or it was not read yet.
     */
    private JSONObject account = new JSONObject();
    /**
     * view is the Dashboard page; screen is the AnimaGuide key of the web screen shown instead of
     * the Dashboard, or null.
     */
    private String view = "home", screen, notice = "";
    /**
     * The origin whose cookie session an operator page reached in this process.
     */
    private String signed = "";
    private boolean busy;
    /**
     * The model rendered last.
     */
    JSONObject model;

    private interface Job { Runnable call() throws Exception; }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = Watch.prefs(this);
        page = new FrameLayout(this);
        setContentView(page);
        dashboard = new Dashboard(this, this::go);
        network = new Network(this, this::render);
        home();
        AccountExpiry.resume(this);
        Updates.check(this, false);
        if (Watch.needed(this)) Watch.start(this);
        // A shop left for the payment browser comes back on its orders.
        if (saved != null && saved.getBoolean("shop")) shop(true);
        if (!handle(getIntent())) refresh();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    /**
     * "open.renew" comes from AccountExpiry's notice. An owner's order alert opens the requests as
     * select/self does, once the account's portals are read (true when it reads them itself).
     * Watch's other alerts open their page only for the portal identity that posted them; its other
     * notices show the alerts page, as does an order alert whose self portal can't be reached.
     */
    private boolean handle(Intent intent) {
        String action = String.valueOf(intent.getAction()), path = intent.getStringExtra("path");
        if (action.equals("open.renew")) { home(); AccountExpiry.open(this); }
        else if (action.startsWith("open.")) {
            String identity = prefs.getString("identity", "");
            if (Nexus.REQUESTS.equals(path) && !AccountExpiry.expired(this)) {
                view = "alerts";
                home();
                if (select("self")) return false;
                refresh(() -> select("self"));
                return true;
            } else if (path != null && !path.isEmpty() && !identity.isEmpty() && identity.equals(intent.getStringExtra("identity"))
                    && !AccountExpiry.expired(this)) section(path);
            else { view = "alerts"; home(); }
        }
        return false;
    }

    @Override protected void onResume() {
        super.onResume();
        if (shop != null) shop.resume();
        render();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("shop", shop != null && shop.ordersOnRestore());
    }

    @Override protected void onDestroy() {
        close();
        network.close();
        page.removeAllViews();
        dashboard.destroy();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request == BUSINESS) {
            if (result == BusinessActivity.RESULT_AUTH) ticket(null);
        } else if (!(operator != null && operator.imageResult(request, result, data)) && multisite != null)
            multisite.imageResult(request, result, data);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (operator != null) operator.permissions(request, permissions, results);
    }

    @Override public void onBackPressed() {
        if (multisite != null ? multisite.back() : shop != null ? shop.back()
                : operator != null ? operator.back() : sign != null && sign.back()) return;
        if (screen != null) leave();
        else if (!view.equals("home")) { view = "home"; render(); }
        else super.onBackPressed();
    }

    String animaScreen() { return screen != null ? screen : view; }

    boolean animaElite() { return portal(grant()).optBoolean("businessEligible"); }

    boolean animaMulti() {
        return Nexus.saved(prefs) && !grant().isEmpty() && (account.optBoolean("multisite") || portal(grant()).optBoolean("multisite"));
    }

    boolean animaReady() {
        return !isFinishing() && !busy && sign == null && checkout == null;
    }

    boolean animaRoute(String key) { return go(AnimaGuide.route(key)); }

    void newsChanged() { render(); }

    boolean newsSafe() { return screen == null && !busy; }

    /**
     * Runs one Dashboard action (still percent-encoded) or AnimaGuide route; true when it started.
     */
    boolean go(String action) {
        notice = "";
        if (action.startsWith("page-") && action.equals(AnimaGuide.route(action.substring(5)))) {
            view = action.substring(5);
            home();
            return true;
        }
        if (network.action(action)) return true;
        String[] part = action.split("/", 2);
        String argument = part.length > 1 ? part[1] : "";
        switch (part[0]) {
            case "connect" -> connect();
            case "select" -> { return select(argument); }
            case "checkout" -> { if (!Nexus.saved(prefs)) return false; checkout(); }
            case "watch-on" -> {
                if (prefs.contains("token")) {
                    prefs.edit().putBoolean("watch", true).putBoolean("alertsPaused", false).apply();
                    Watch.start(this);
                    render();
                } else if (prefs.getString("identity", "").isEmpty()) return false;
                else section(PortalSession.PAIR);
            }
            case "watch-off" -> {
                // Like the notice's "Arrêter": both the portal's and the owner's alerts pause.
                prefs.edit().putBoolean("watch", false).putBoolean("alertsPaused", true).apply();
                stopService(new Intent(this, Watch.class));
                ((PortalApplication) getApplication()).watch(false);
                render();
            }
            case "awake-on", "awake-off" -> { prefs.edit().putBoolean("awake", part[0].equals("awake-on")).apply(); render(); }
            case "renew" -> AccountExpiry.open(this);
            case "update" -> Updates.install(this);
            case "news-read" -> StudioNews.get(this).dismiss(argument);
            case "news-reload" -> StudioNews.get(this).reload();
            case "anima" -> AnimaDock.open(this);
            case "logout" -> logout();
            default -> {
                if (!sections().contains(part[0])) return false;
                switch (part[0]) {
                    case "mail" -> startActivity(new Intent(this, MailActivity.class));
                    case "billing", "clients", "quotes", "invoices" ->
                            startActivity(new Intent(this, BillingActivity.class).putExtra("section", part[0]));
                    case "business" -> startActivityForResult(new Intent(this, BusinessActivity.class), BUSINESS);
                    case "shop" -> shop(false);
                    case "multisite-create", "multisite-sites" -> multisite(part[0].substring(10));
                    default -> section(PAGES.get(part[0]));
                }
            }
        }
        return true;
    }

    /**
     * What the user may open now: nothing once access expired; the portal's sections while one is
     * active; the shop with a linked account; Business, and multisite with a portal active, as Nexus.list
     * grants them.
     */
    private List<String> sections() {
        List<String> out = new ArrayList<>();
        if (AccountExpiry.expired(this)) return out;
        if (!prefs.getString("identity", "").isEmpty())
            out.addAll(List.of("chat", "form", "video", "audio", "stats", "admin", "mail", "billing", "clients", "quotes", "invoices"));
        if (Nexus.saved(prefs)) out.add("shop");
        if (animaElite()) out.add("business");
        if (animaMulti()) out.addAll(List.of("multisite-create", "multisite-sites"));
        return out;
    }

    private String grant() {
        String identity = prefs.getString("identity", "");
        return identity.substring(identity.indexOf('|') + 1);
    }

    private JSONObject portal(String id) {
        JSONArray portals = account.optJSONArray("portals");
        for (int index = 0; portals != null && index < portals.length(); index++)
            if (portals.optJSONObject(index).optString("id").equals(id)) return portals.optJSONObject(index);
        return new JSONObject();
    }

    private void render() {
        if (dashboard == null || isDestroyed()) return;
        try {
            JSONArray sections = new JSONArray();
            for (String key : sections()) sections.put(new JSONObject().put("key", key).put("label", AnimaGuide.actions.get(key)));
            model = new JSONObject().put("page", view).put("busy", busy).put("notice", notice)
                    .put("signedIn", Nexus.saved(prefs) || !prefs.getString("identity", "").isEmpty())
                    .put("account", account).put("edition", Nexus.editionName(Nexus.tier(account)))
                    .put("active", new JSONObject().put("origin", prefs.getString("origin", "")).put("id", grant()))
                    .put("watch", prefs.getBoolean("watch", false)).put("awake", prefs.getBoolean("awake", false))
                    .put("paired", prefs.contains("token")).put("status", prefs.getString("status", ""))
                    .put("expired", AccountExpiry.expired(this)).put("renewal", AccountExpiry.MESSAGE)
                    .put("network", network.model()).put("news", StudioNews.get(this).model(this, newsSafe()))
                    .put("sections", sections);
        } catch (JSONException error) { throw new IllegalStateException(error); }
        dashboard.render(model, StudioNews.get(this).feed());
    }

    /**
     * The job runs off the main thread and returns what to do on it. A revoked device is reported
     * to AccountExpiry and shows the account as unlinked.
     */
    private void work(Job job) {
        busy = true;
        render();
        new Thread(() -> {
            Runnable done;
            try { done = job.call(); }
            catch (Nexus.Revoked revoked) {
                done = () -> {
                    AccountExpiry.revoked(this, revoked.reminder);
                    account = new JSONObject();
                    notice = "Ce téléphone n’est plus relié à votre compte Anima. Reconnectez-le.";
                };
            } catch (Exception error) { done = () -> notice = "Anima Nexus ne répond pas. Vérifiez votre connexion puis réessayez."; }
            Runnable finish = done;
            runOnUiThread(() -> {
                busy = false;
                if (isDestroyed()) return;
                try { finish.run(); } catch (RuntimeException error) { failed("Réponse d’Anima Nexus invalide. Réessayez."); }
                render();
            });
        }).start();
    }

    private void refresh() { refresh(() -> { }); }

    /** Reads the account's portals, then runs then on the main thread. */
    private void refresh(Runnable then) {
        if (!Nexus.saved(prefs)) return;
        work(() -> {
            JSONObject payload = Nexus.call(Nexus.read(prefs), "list", "", "");
            JSONObject state = Nexus.list(payload, Nexus.subject(prefs));
            return () -> {
                account = state;
                AnimaState.rememberPlans(prefs, state);
                AccountExpiry.accept(this, payload);
                then.run();
            };
        });
    }

    /**
     * Links the central account. Account leaves its timeout armed after a ticket, so it is
     * destroyed at once.
     */
    private void connect() {
        close();
        sign = new Account(this, "", "", (sub, key) -> {
            sign.destroy();
            sign = null;
            try { Nexus.save(prefs, sub, key); }
            catch (Exception error) { failed("Ce compte Anima ne peut pas être relié à ce téléphone."); return; }
            view = "nexus";
            home();
            refresh();
        }, this::failed);
        show("connect", "Compte Anima", sign.view());
        sign.openNexus();
    }

    /**
     * Switches to a portal of the account. The ticket's grantId claim names the selected portal, so
     * its id is what handoff compares; the portal's business eligibility is stored with its grant.
     */
    private boolean select(String id) {
        String origin = Nexus.origin(account, id), sub = Nexus.subject(prefs), verifier = Nexus.random();
        boolean business = portal(id).optBoolean("businessEligible");
        if (origin.isEmpty() || AccountExpiry.expired(this)) return false;
        work(() -> {
            JSONObject payload = Nexus.call(Nexus.read(prefs), "select", id, Nexus.digest(verifier));
            String config = Nexus.handoff(payload, sub, id, origin, verifier);
            Nexus.activate(prefs, origin, sub + "|" + id, payload.getString("remember"), business);
            return () -> {
                signed = "";
                session = new PortalSession();
                if (Watch.needed(this)) Watch.start(this);
                operator("self".equals(id) ? Nexus.REQUESTS : PortalSession.STATS, config);
            };
        });
        return true;
    }

    /**
     * Opens a page of the active portal, through the cookie session it reached in this process when
     * the page allows it, else through a ticket.
     */
    private void section(String path) {
        session = new PortalSession();
        if (signed.equals(prefs.getString("origin", "")) && PortalSession.canonical(path) != null
                && !PortalSession.ADMIN.equals(path)) operator(path, null);
        else ticket(path);
    }

    /**
     * Asks Compte Anima for a ticket to the active portal: the remembered grant resumes it with no
     * page, otherwise the broker page signs in and picks the portal. A null path reopens Business.
     */
    private void ticket(String path) {
        String origin = prefs.getString("origin", "");
        close();
        sign = new Account(this, origin.isEmpty() ? "" : Uri.parse(origin).getHost(), grant(),
                (ticketOrigin, config) -> admitted(ticketOrigin, config, path), this::failed);
        show("connect", "Compte Anima", sign.view());
        sign.open(true);
    }

    /**
     * Makes the ticket's portal the active one, with the account and grant its claims name (as
     * Nexus.handoff reads them), the remembered grant and the business flag the ticket carried.
     */
    private void admitted(String origin, String config, String path) {
        Account done = sign;
        sign = null;
        done.destroy();
        try {
            String ticket = new JSONObject(config).getString("ticket");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder()
                    .decode(ticket.substring(0, ticket.indexOf('.'))), StandardCharsets.UTF_8));
            Nexus.activate(prefs, origin, claims.getString("sub") + "|" + claims.getString("grantId"),
                    done.remembered(), done.business());
        } catch (Exception error) { failed("Autorisation invalide. Ouvrez de nouveau Compte Anima."); return; }
        if (!origin.equals(signed)) signed = "";
        if (Watch.needed(this)) Watch.start(this);
        if (path != null) operator(path, config);
        else { home(); startActivityForResult(new Intent(this, BusinessActivity.class), BUSINESS); }
    }

    /**
     * A session failure is retried once through a fresh ticket. Operator leaves its timeout armed
     * after pairing, so paired goes home, which destroys it.
     */
    private void operator(String path, String config) {
        close();
        PortalSession attempt = session;
        try {
            operator = new Operator(this, prefs.getString("origin", ""), () -> {
                prefs.edit().putBoolean("watch", true).putBoolean("alertsPaused", false).apply();
                Watch.start(this);
                view = "alerts";
                home();
            }, () -> { attempt.signedIn(); signed = prefs.getString("origin", ""); }, (expired, message) -> {
                if (expired && attempt.recoverOnce()) ticket(path); else failed(message);
            });
            if (config == null) operator.open(path); else operator.login(config, path);
        } catch (RuntimeException error) { failed(error.getMessage()); return; }
        String key = "home";
        for (Map.Entry<String, String> entry : PAGES.entrySet()) if (entry.getValue().equals(path)) key = entry.getKey();
        show(key, PortalSession.label(path), operator.view());
    }

    private void shop(boolean orders) {
        String grant = grant();
        work(() -> {
            String code = Nexus.call(Nexus.read(prefs), "shop", grant, "").getString("shop");
            return () -> {
                close();
                shop = new PortalShop(this, () -> failed("La boutique est indisponible. Réessayez dans un instant."));
                TextView catalog = NativeChrome.action(this, "Catalogue", false), bought = NativeChrome.action(this, "Mes achats", false);
                catalog.setOnClickListener(button -> shop.catalog());
                bought.setOnClickListener(button -> shop.orders());
                show("shop", "Boutique", shop, catalog, bought);
                shop.begin(code, orders);
            };
        });
    }

    /**
     * The checkout hands payment to the browser; the orders then wait on the Nexus page.
     */
    private void checkout() {
        work(() -> {
            String code = Nexus.call(Nexus.read(prefs), "checkout", "", "").getString("checkout");
            return () -> {
                close();
                checkout = new NexusCheckout(this, () -> { view = "nexus"; home(); refresh(); });
                show("nexus", "Anima Nexus", checkout);
                checkout.begin(code);
            };
        });
    }

    private void multisite(String mode) {
        String grant = grant();
        work(() -> {
            String ticket = Nexus.multisite(Nexus.read(prefs), grant, mode);
            return () -> {
                close();
                multisite = new Multisite(this, () -> failed("L’éditeur de sites est indisponible. Réessayez."));
                show("multisite-" + mode, AnimaGuide.actions.get("multisite-" + mode), multisite);
                multisite.begin(ticket);
            };
        });
    }

    /**
     * Puts a web screen in the Dashboard's place, under a bar with the way home and its tools.
     */
    private void show(String key, String title, View content, View... tools) {
        screen = key;
        LinearLayout panel = NativeChrome.stack(this), bar = NativeChrome.row(this);
        panel.setBackgroundColor(NativeChrome.BACKGROUND);
        int pad = NativeChrome.dp(this, 8);
        bar.setPadding(pad, pad, pad, pad);
        TextView back = NativeChrome.action(this, "Accueil", false), name = NativeChrome.text(this, title, 17, NativeChrome.INK, true);
        back.setOnClickListener(button -> leave());
        name.setPadding(pad, 0, pad, 0);
        bar.addView(back);
        bar.addView(name, new LinearLayout.LayoutParams(0, NativeChrome.WRAP, 1));
        for (View tool : tools) bar.addView(tool);
        panel.addView(bar);
        panel.addView(content, new LinearLayout.LayoutParams(NativeChrome.MATCH, 0, 1));
        page.removeAllViews();
        page.addView(panel);
        render();
    }

    /**
     * An editor may hold unsaved work: its guard decides when the way home is taken.
     */
    private void leave() {
        if (operator != null && operator.guard(false, this::home) || multisite != null && multisite.guard(false, this::home)) return;
        home();
    }

    private void home() {
        close();
        screen = null;
        if (dashboard.getParent() == null) {
            page.removeAllViews();
            page.addView(dashboard);
        }
        render();
    }

    private void failed(String message) {
        notice = message == null ? "" : message;
        home();
    }

    private void close() {
        if (sign != null) sign.destroy();
        if (operator != null) operator.destroy();
        if (multisite != null) multisite.close();
        if (shop != null) shop.close();
        if (checkout != null) checkout.close();
        sign = null;
        operator = null;
        multisite = null;
        shop = null;
        checkout = null;
    }

    /**
     * Stops the alerts, revokes the device's credentials on the servers, wipes what the account
     * left on the phone and the web sessions, then clears the preferences.
     */
    private void logout() {
        String grant = RememberedPortal.read(prefs), origin = prefs.getString("origin", ""), token = prefs.getString("token", "");
        Operator open = operator;
        operator = null;
        close();
        prefs.edit().putBoolean("purge", true).putBoolean("watch", false).commit();
        stopService(new Intent(this, Watch.class));
        Nexus.revokeAll(prefs);
        new Thread(() -> {
            try { if (!grant.isEmpty()) RememberedPortal.revoke(grant); } catch (Exception ignored) { }
            try { Watch.request(origin, token, "action=revoke"); } catch (Exception ignored) { }
        }).start();
        RememberedPortal.clear(prefs);
        AccountExpiry.clear(this);
        AccountExpiry.clearPortalNotifications(this);
        try { MailBox.clear(this); } catch (Exception ignored) { }
        BusinessActivity.clearLocalData(this);
        AnimaState.revoke(prefs);
        PortalShop.expire();
        Multisite.expire();
        Runnable done = () -> {
            prefs.edit().clear().commit();
            MailAccess.schedule(this);
            account = new JSONObject();
            signed = "";
            view = "home";
            home();
        };
        if (open != null) open.logout(done);
        else new Account(this, "", "", (first, second) -> { }, message -> { }).logout(done);
    }
}
