/*
 * Stores one sealed GitHub credential per account in state.p, next to a random session id that
 * connect and disconnect replace. access returns the stored token and renews it through a
 * caller-supplied Refresh when it is near expiry or was rejected. A per-account monitor from locks
 * lets only one renewal run per account. The class monitor, also held by the synchronized connect
 * and disconnect, guards each read and write of the stored values. A renewal is saved only if the
 * account, session id and sealed credential are unchanged since they were read.
 */
package tech.calnolix.portal;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class AnimaGitHub {
    /**
     * Takes the stored refresh token and returns the auth object read by credentials and access:
     * token, optional login, refreshToken and lifetimes.
     */
    interface Refresh { JSONObject exchange(String token) throws Exception; }

    private static final ConcurrentHashMap<String, Object> locks =
            new ConcurrentHashMap<>();

    private static String key(AnimaState state) {
        return state.account + "github";
    }

    /**
     * Empty when unset. access rejects callers holding an id from before the last connect or
     * disconnect.
     */
    static String session(AnimaState state) {
        return state.p.getString(state.account + "githubSession", "");
    }

    static boolean sameAccount(AnimaState state) {
        return state.connected && Nexus.saved(state.p)
                && !state.p.getBoolean("purge", false)
                && state.sub.equals(Nexus.subject(state.p));
    }

    /**
     * Fails with "auth" when the account check fails or nothing is stored under this account's
     * key.
     */
    private static JSONObject read(AnimaState state) throws Exception {
        if (!sameAccount(state) || !state.p.contains(key(state)))
            throw new AnimaClient.Failure("auth");
        return new JSONObject(Nexus.unseal(state.p, key(state)));
    }

    // Converts a lifetime in seconds (capped at ten years) to an absolute time; 0 means none.
    private static long expiry(JSONObject body, String name) {
        // For example, 3600 gives now + 3,600,000 ms; a missing, zero or negative value gives 0.
        long seconds = body.optLong(name, 0);
        return seconds > 0 ? System.currentTimeMillis()
                + Math.min(seconds, 10L * 365 * 24 * 60 * 60) * 1000 : 0;
    }

    /**
     * Checks the token and a login of 1 to 100 letters, digits, '.', '_' or '-'. If auth has no
     * refresh token, the previous one is kept, together with its refreshUntil unless auth supplies
     * a new refreshExpiresIn.
     */
    private static JSONObject credentials(String access, String login,
            JSONObject auth, JSONObject previous) throws Exception {
        if (!AnimaClient.validToken(access)
                || !login.matches("[A-Za-z0-9._-]{1,100}"))
            throw new AnimaClient.Failure("invalid");
        JSONObject result = new JSONObject()
                .put("token", access).put("login", login)
                .put("until", expiry(auth, "expiresIn"));
        String refresh = auth.optString("refreshToken", "");
        boolean inherited = refresh.isEmpty() && previous != null;
        if (inherited) refresh = previous.optString("refreshToken", "");
        if (!refresh.isEmpty()) {
            if (!AnimaClient.validToken(refresh))
                throw new AnimaClient.Failure("invalid");
            long until = expiry(auth, "refreshExpiresIn");
            result.put("refreshToken", refresh).put("refreshUntil", inherited && until == 0
                    ? previous.optLong("refreshUntil") : until);
        }
        return result;
    }

    /**
     * Passes no previous record, so no refresh token is inherited. commit writes synchronously and
     * a false result raises IOException. The new session id invalidates ids held by earlier
     * callers.
     */
    synchronized static void connect(AnimaState state, String token,
            String login, JSONObject auth) throws Exception {
        if (!state.active() || !sameAccount(state))
            throw new IllegalStateException();
        String sealed = Nexus.seal(key(state),
                credentials(token, login, auth, null).toString());
        if (!state.p.edit().putString(key(state), sealed)
                .putString(state.account + "githubSession",
                        UUID.randomUUID().toString()).commit())
            throw new IOException();
    }

    /**
     * Removes the credential and rotates the session id, so access fails for callers holding the
     * old id.
     */
    synchronized static void disconnect(AnimaState state) {
        state.p.edit().remove(key(state)).putString(
                state.account + "githubSession", UUID.randomUUID().toString())
                .apply();
    }

    /**
     * rejected is the token the caller saw refused, or null for a routine call.
     */
    static String access(AnimaState state, String session, String rejected,
            Refresh refresh) throws Exception {
        synchronized (locks.computeIfAbsent(state.account, id -> new Object())) {
            String sealed;
            JSONObject credential;
            synchronized (AnimaGitHub.class) {
                if (!state.active() || !session.equals(session(state)))
                    throw new AnimaClient.Failure("auth");
                // The sealed string is kept to detect, before storing, whether another writer
                // changed the credential.
                sealed = state.p.getString(key(state), "");
                credential = read(state);
            }
            String access = credential.getString("token");
            String renewal = credential.optString("refreshToken");
            long now = System.currentTimeMillis();
            long until = credential.optLong("until");
            long refreshUntil = credential.optLong("refreshUntil");
            // A different stored token means another call already renewed it, so that token is
            // returned without a new exchange.
            if (rejected != null && !access.equals(rejected)) return access;
            // Without a rejection, a token with no expiry or more than two minutes left is
            // returned as is. until = now + 60,000 falls inside the 120,000 ms margin and is
            // renewed.
            if (rejected == null && (until == 0 || until > now + 120_000))
                return access;
            // && binds tighter than ||. Renewal is impossible when no refresh token is stored or
            // its known expiry has passed; refreshUntil 0 counts as unexpired.
            if (renewal.isEmpty() || refreshUntil > 0 && refreshUntil <= now) {
                if (rejected != null)
                    throw new AnimaClient.Failure("github_revoked");
                return access;
            }
            // The exchange runs under the account lock only, so connect, disconnect and other
            // accounts are not blocked while it waits.
            JSONObject auth = refresh.exchange(renewal);
            String login = auth.optString("login");
            if (login.isEmpty()) login = credential.getString("login");
            // An empty login in the response keeps the stored one; a different login, ignoring
            // case, aborts.
            if (!login.equalsIgnoreCase(credential.getString("login")))
                throw new AnimaClient.Failure("identity_mismatch");
            String next = auth.getString("token");
            String sealedCredential = Nexus.seal(key(state),
                    credentials(next, login, auth, credential).toString());
            // Store only if nothing changed the account or credential meanwhile.
            synchronized (AnimaGitHub.class) {
                if (!sameAccount(state) || !session.equals(session(state))
                        || !sealed.equals(state.p.getString(key(state), "")))
                    throw new AnimaClient.Failure("auth");
                if (!state.p.edit().putString(key(state), sealedCredential)
                        .commit()) throw new IOException();
            }
            // An account that became inactive during the renewal gets no token, even though the
            // new one was saved.
            if (!state.active()) throw new AnimaClient.Failure("revoked");
            return next;
        }
    }
}
