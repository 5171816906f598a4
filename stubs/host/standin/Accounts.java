/*
 * Stand-in state shared by the central endpoints (Nexus, the broker's remembered grants, the Business
 * endpoint): central accounts, the portals each may open, the account's Nexus device key, and the
 * 64-hex device grants ("remember") that a sign-in or a Nexus "select" issues for one portal.
 * What the broker's sign-in page does when a user signs in (not served here: Robolectric's WebView
 * runs no page) is open(): tests and the start command call it through the system class loader.
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public final class Accounts {
    public static final class Account {
        public final String sub, username, tier;
        public final boolean owner;
        public final List<Portal> portals = new ArrayList<>();
        public String nexus = "";

        Account(String sub, String username, String tier, boolean owner) {
            this.sub = sub;
            this.username = username;
            this.tier = tier;
            this.owner = owner;
        }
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
    private static final Map<String, Account> BY_SUB = new HashMap<>(), BY_NEXUS = new HashMap<>();
    private static final Map<String, Grant> GRANTS = new HashMap<>();

    private Accounts() {}

    public static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    static synchronized Account account(String sub) { return BY_SUB.get(sub); }

    static synchronized Account byNexus(String key) { return BY_NEXUS.get(key); }

    /** The grant behind a 64-hex device grant, or null when it is unknown or revoked. */
    static synchronized Grant grant(String hex) { return GRANTS.get(hex); }

    static synchronized void revoke(String hex) { GRANTS.remove(hex); }

    /** Issues a new device grant for one of the account's portals. */
    static synchronized String issue(Account account, Portal portal) {
        String hex = hex(32);
        GRANTS.put(hex, new Grant(account, portal));
        return hex;
    }
}
