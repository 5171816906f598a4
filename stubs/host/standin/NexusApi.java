/*
 * Stand-in for https://portal.example/anima-portal-android/nexus.php, the central account API that
 * Nexus calls with the account's device key (list, select, checkout, shop, multisite, forget) and
 * AccountExpiry with its reminder proof (expiry). A key that is unknown, forgotten or whose account
 * has ended gets 401 "revoked", with the ended account's reminder proof. Checkout records an order
 * that stays pending: no payment is taken here.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class NexusApi {
    private NexusApi() {}

    static void register() {
        StandIn.route("portal.example", "/anima-portal-android/nexus.php", NexusApi::serve);
    }

    private static void serve(StandIn.Call call) throws Exception {
        JSONObject refused = new JSONObject().put("ok", false);
        if (!call.method().equals("POST") || !Accounts.CENTRAL.equals(call.header("Origin"))) {
            call.json(403, refused);
            return;
        }
        String action = call.field("action"), device = call.field("device"), grant = call.field("grant");
        JSONObject reply = new JSONObject().put("ok", true);
        synchronized (Accounts.class) {
            if (action.equals("expiry")) {
                // Computed from the account the stored proof belongs to: still valid, renewed (a
                // later end and a new proof) or ended. An unknown proof gets no end time, which
                // makes AccountExpiry drop what it stored.
                Accounts.Account account = Accounts.byProof(device);
                if (account != null) reply.put("accountUntil", account.until).put("reminder", account.proof)
                        .put("expired", account.ended());
                call.json(200, reply);
                return;
            }
            Accounts.Account account = Accounts.byNexus(device);
            if (account == null || account.ended()) {
                call.json(401, refused, account == null ? new String[]{"X-Anima-Device", "revoked"}
                        : new String[]{"X-Anima-Device", "revoked", "X-Anima-Reminder", account.proof});
                return;
            }
            Accounts.Portal portal = account.portal(grant);
            switch (action) {
                case "list" -> {
                    JSONArray portals = new JSONArray();
                    boolean multisite = false;
                    for (Accounts.Portal item : account.portals) {
                        portals.put(new JSONObject().put("id", item.id).put("origin", item.origin).put("tier", item.tier)
                                .put("multisite", item.multisite).put("businessEligible", item.business));
                        multisite |= item.multisite;
                    }
                    reply.put("sub", account.sub).put("username", account.username).put("owner", account.owner)
                            .put("tier", account.tier).put("multisite", multisite).put("portals", portals)
                            .put("orders", new JSONArray(account.orders)).put("ordersUnavailable", false)
                            .put("accountUntil", account.until).put("reminder", account.proof);
                }
                case "select" -> {
                    String challenge = call.field("challenge");
                    if (portal == null || !challenge.matches("[a-f0-9]{64}")) {
                        call.json(403, refused);
                        return;
                    }
                    reply = Accounts.signIn(new Accounts.Grant(account, portal), Accounts.issue(account, portal), challenge)
                            .put("ok", true);
                }
                case "checkout" -> {
                    if (portal == null && !grant.isEmpty()) {
                        call.json(403, refused);
                        return;
                    }
                    String tier = portal == null ? account.tier : portal.tier;
                    account.orders.add(new JSONObject().put("id", Accounts.hex(16))
                            .put("at", System.currentTimeMillis() / 1000)
                            .put("label", tier.equals("elite") ? "Anima Portal Elite" : "Anima Portal Lite"));
                    reply.put("checkout", Accounts.hex(32));
                }
                case "shop" -> reply.put("shop", Accounts.hex(32));
                case "multisite" -> {
                    if (portal == null || !portal.multisite || !call.field("view").matches("create|sites")) {
                        call.json(403, refused);
                        return;
                    }
                    reply.put("ticket", Accounts.hex(32));
                }
                case "forget" -> Accounts.forget(device);
                default -> {
                    call.json(400, refused);
                    return;
                }
            }
        }
        call.json(200, reply);
    }
}
