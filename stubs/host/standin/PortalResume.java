/*
 * Stand-in for https://studio.example/portal-android/account.php, where RememberedPortal resumes a
 * remembered device grant (a sign-in ticket for the grant's portal; 401 "revoked" for a grant that
 * was withdrawn or never issued) and forgets one.
 */
package standin;

import org.json.JSONObject;

final class PortalResume {
    private PortalResume() {}

    static void register() {
        StandIn.route("studio.example", "/portal-android/account.php", PortalResume::serve);
    }

    private static void serve(StandIn.Call call) throws Exception {
        String challenge = call.field("challenge"), device = call.field("device");
        JSONObject refused = new JSONObject().put("ok", false);
        if (!call.method().equals("POST") || !"https://studio.example".equals(call.header("Origin"))
                || !challenge.matches("[a-f0-9]{64}") || !device.matches("[a-f0-9]{64}")) {
            call.json(400, refused);
            return;
        }
        Accounts.Grant grant = Accounts.grant(device);
        switch (call.field("action")) {
            case "mobile-forget" -> {
                Accounts.revoke(device);
                call.json(200, new JSONObject().put("ok", true));
            }
            case "mobile-resume" -> {
                if (grant == null) call.json(401, refused, "X-Anima-Device", "revoked");
                // An ended account keeps its grant but opens nothing until it is renewed.
                else if (grant.account.ended()) call.json(403, refused);
                else call.json(200, Accounts.signIn(grant, device, challenge));
            }
            default -> call.json(400, refused);
        }
    }
}
