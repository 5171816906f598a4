/*
 * Stand-in state shared by the central endpoints (Nexus, the broker's remembered grants, the Business
 * endpoint): central accounts, the portals each may open, the account's Nexus device keys, the
 * 64-hex device grants ("remember") that a sign-in or a Nexus "select" issues for one portal, and
 * the account's end of access with the reminder proof that AccountExpiry keeps.
 * What the broker's sign-in page does when a user signs in (not served here: Robolectric's WebView
 * runs no page) is open(): tests call it through the system class loader.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Accounts {
    public static final String CENTRAL = "https://portal.example";

    public static final class Account {
        public final String sub, username, tier;
        public final boolean owner;
        public final List<Portal> portals = new ArrayList<>();
        public final List<JSONObject> orders = new ArrayList<>();
        public String nexus = "", proof = "";
        public long until;

        Account(String sub, String username, String tier, boolean owner) {
            this.sub = sub;
            this.username = username;
            this.tier = tier;
            this.owner = owner;
        }

        public Portal portal(String id) {
            for (Portal portal : portals) if (portal.id.equals(id)) return portal;
            return null;
        }

        /** True once the account's access has ended. */
        public boolean ended() { return System.currentTimeMillis() / 1000 >= until; }
    }

    public static final class Portal {
        public final String id, origin, tier;
        public final boolean business, multisite;

        Portal(String id, String origin, String tier, boolean business, boolean multisite) {
            this.id = id;
            this.origin = origin;
            this.tier = tier;
            this.business = business;
            this.multisite = multisite;
        }
    }

    /** A device grant: which account and portal it opens. */
    public static final class Grant {
        public final Account account;
        public final Portal portal;

        Grant(Account account, Portal portal) {
            this.account = account;
            this.portal = portal;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] SECRET = new byte[32];
    private static final Map<String, Account> BY_SUB = new HashMap<>(), BY_NEXUS = new HashMap<>(),
            BY_PROOF = new HashMap<>();
    private static final Map<String, Grant> GRANTS = new HashMap<>();

    static { RANDOM.nextBytes(SECRET); }

    private Accounts() {}

    public static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    static synchronized Account account(String sub) { return BY_SUB.get(sub); }

    static synchronized Account byNexus(String key) { return BY_NEXUS.get(key); }

    /** The account behind a reminder proof, old ones included, or null. */
    static synchronized Account byProof(String proof) { return BY_PROOF.get(proof); }

    static synchronized void forget(String key) { BY_NEXUS.remove(key); }

    /** The grant behind a 64-hex device grant, or null when it is unknown or revoked. */
    static synchronized Grant grant(String hex) { return GRANTS.get(hex); }

    static synchronized void revoke(String hex) { GRANTS.remove(hex); }

    /** Issues a new device grant for one of the account's portals. */
    static synchronized String issue(Account account, Portal portal) {
        String hex = hex(32);
        GRANTS.put(hex, new Grant(account, portal));
        return hex;
    }

    /**
     * The sign-in ticket a portal accepts: base64url claims naming the central issuer, the portal's
     * origin, the subject, the portal's grant id and the verifier's challenge, a dot, and the
     * claims' HMAC-SHA512 (64 bytes, 86 url-safe characters).
     */
    static String ticket(Account account, Portal portal, String challenge) throws Exception {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String claims = url.encodeToString(new JSONObject().put("iss", CENTRAL).put("aud", portal.origin)
                .put("sub", account.sub).put("grantId", portal.id).put("challenge", challenge)
                .toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA512"));
        return claims + "." + url.encodeToString(mac.doFinal(claims.getBytes(StandardCharsets.US_ASCII)));
    }

    /** The ticket object the broker and the remembered-grant endpoint answer with. */
    static JSONObject signIn(Grant grant, String device, String challenge) throws Exception {
        return new JSONObject().put("origin", grant.portal.origin)
                .put("ticket", ticket(grant.account, grant.portal, challenge))
                .put("business", grant.portal.business).put("remember", device);
    }

    /**
     * What the broker does when a user signs in: creates the account (tier "elite" or "lite"; an
     * owner also gets the central "self" portal) with one portal per space-separated origin, issues
     * its Nexus device key and a remembered grant for its first listed origin ("self" when none). until is the end of access
     * in epoch seconds, "" for thirty days. Returns {sub, nexus, portal, origin, remember, business}.
     */
    public static synchronized String open(String username, String tier, boolean owner, String origins,
            String until) throws Exception {
        if (!tier.matches("elite|lite") || !origins.matches("(https://[a-z0-9.-]+( |$))*"))
            throw new IllegalArgumentException();
        Account account = new Account(hex(16), username, tier, owner);
        boolean elite = tier.equals("elite");
        if (owner) account.portals.add(new Portal("self", CENTRAL, tier, elite, elite));
        for (String origin : origins.split(" "))
            if (!origin.isEmpty()) account.portals.add(new Portal(hex(32), origin, tier, elite, elite));
        if (account.portals.isEmpty()) throw new IllegalArgumentException();
        BY_SUB.put(account.sub, account);
        account.nexus = hex(32);
        BY_NEXUS.put(account.nexus, account);
        renew(account.sub, until.isEmpty() ? String.valueOf(System.currentTimeMillis() / 1000 + 30 * 86400) : until);
        Portal first = account.portals.get(account.portals.size() > 1 && owner ? 1 : 0);
        return new JSONObject().put("sub", account.sub).put("nexus", account.nexus).put("portal", first.id)
                .put("origin", first.origin).put("remember", issue(account, first))
                .put("business", first.business).toString();
    }

    /** Moves the account's end of access (epoch seconds) and issues a new reminder proof for it. */
    public static synchronized void renew(String sub, String until) {
        Account account = BY_SUB.get(sub);
        account.until = Long.parseLong(until);
        account.proof = hex(48);
        BY_PROOF.put(account.proof, account);
    }
}
