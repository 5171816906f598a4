/*
 * Keeps per-account, per-portal assistant data in SharedPreferences under keys built from digests
 * of the signed-in subject, the identity and the origin. The constructor takes a snapshot of those
 * preference values. Every later read or write through check() first confirms that active() still
 * holds, so a state left over from before a portal switch, purge or sign-out throws instead of
 * touching another scope. The log holds the open conversation, and the other threads are kept as
 * entries inside it. Static helpers handle portal switching, plan tiers, revocation and the
 * pending transfer check without building a state.
 */
package tech.calnolix.portal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnimaState {
        /**
         * Keys that make up one conversation. selectThread swaps them between the log and a thread
         * entry, and clearThread drops them.
         */
        private static final String[] conversationKeys = {"turns","input","analysisUrl","objective","excerptContext","unavailable","reviewId"};
        /**
         * Snapshot that active() compares against the live preferences.
         */
        final SharedPreferences p; final long epoch; final boolean connected; final String identity, origin, sub, grant; final String account, scope; final JSONObject log;

        AnimaState(Context context) throws Exception {
                p = Watch.prefs(context); epoch = p.getLong("assistantEpoch", 0); connected = Nexus.saved(p);
                identity = p.getString("identity", ""); origin = identity.isEmpty() ? "" : p.getString("origin", "");
                sub = connected || !identity.isEmpty() ? Nexus.subject(p) : ""; int separator = identity.indexOf('|');
                // With no '|' in the identity, indexOf gives -1, so the whole identity becomes the
                // grant.
                grant = identity.isEmpty() ? "" : identity.substring(separator + 1);
                // Fails if preferences changed while the snapshot was taken, or if the grant is
                // not "self", 64 hex digits or empty.
                if (!active() || !grant.matches("self|[a-f0-9]{64}|")) throw new IllegalStateException();
                // Anonymous use shares a single "guest" prefix, and each signed-in subject gets
                // its own.
                account = "assistant." + Nexus.digest(sub.isEmpty() ? "guest" : "account:" + sub) + ".";
                scope = account + Nexus.digest(identity + "\n" + origin) + "."; log = json(scope + "log");
        }
        boolean active() { return epoch == p.getLong("assistantEpoch", 0) && !p.getBoolean("purge", false) && connected == Nexus.saved(p) && identity.equals(p.getString("identity", "")) && (identity.isEmpty() || origin.equals(p.getString("origin", ""))) && (!connected && identity.isEmpty() || sub.equals(Nexus.subject(p))); }
        static void switchPortal(SharedPreferences prefs, SharedPreferences.Editor edit) {
                // Raising the epoch makes every existing state fail active(), and pending
                // transfers are removed. The caller must apply the editor.
                edit.putLong("assistantEpoch", prefs.getLong("assistantEpoch", 0) + 1);
                for (String key : prefs.getAll().keySet()) if (key.startsWith("assistant.") && key.endsWith(".pc")) edit.remove(key);
        }
        static void rememberPlans(SharedPreferences prefs, JSONObject plans) {
                try {
                        String sub = Nexus.subject(prefs); if (sub.isEmpty()) return;
                        // Any failure, such as a missing field, ends up in the catch before apply,
                        // so no tiers are written.
                        JSONArray portals = plans.getJSONArray("portals"); String account = "assistant." + Nexus.digest("account:" + sub) + "."; SharedPreferences.Editor edit = prefs.edit();
                        // The key is the same as a state's scope tier key when that state's
                        // identity is sub + "|" + portal id.
                        for (int i = 0; i < portals.length(); i++) { JSONObject portal = portals.getJSONObject(i); String scope = Nexus.digest(sub + "|" + portal.getString("id") + "\n" + portal.getString("origin")) + "."; edit.putString(account + scope + "tier", Nexus.tier(portal)); }
                        edit.apply();
                } catch (Exception ignored) {}
        }
        String portalLabel() {
                if (origin.isEmpty()) return connected ? "Compte Anima · Aucun portail actif" : "Sur ce téléphone";
                String plan = p.getString(scope + "tier", "");
                // A tier other than "elite" or "lite" shows the generic label.
                return ("elite".equals(plan) ? "Elite" : "lite".equals(plan) ? "Lite" : "Portail") + " · " + Uri.parse(origin).getHost();
        }
        private void check() { if (!active()) throw new IllegalStateException(); }
        /**
         * A missing key gives an empty object instead of an error.
         */
        private JSONObject json(String key) throws Exception { check(); return p.contains(key) ? new JSONObject(Nexus.unseal(p, key)) : new JSONObject(); }
        /**
         * Checks again after sealing, so a state that became stale during sealing never writes.
         */
        private void write(String key, JSONObject value) throws Exception { check(); String sealed = Nexus.seal(key, value.toString()); check(); p.edit().putString(key, sealed).apply(); }
        void save() throws Exception { write(scope + "log", log); }
        String thread() { return log.optString("thread", "initial"); }
        JSONArray threads() throws JSONException {
                JSONArray threads = log.optJSONArray("threads");
                // Creates the list on first use, with only the current thread in it.
                if (threads == null) { threads = new JSONArray().put(new JSONObject().put("id", thread())); log.put("threads", threads); }
                return threads;
        }
        String threadTitle(JSONObject thread) {
                // The current thread's content sits in the log itself, not in its list entry.
                if (thread().equals(thread.optString("id"))) thread = log;
                JSONArray turns = thread.optJSONArray("turns");
                String text = (turns == null || turns.length() == 0 ? thread.optString("input") : turns.optJSONObject(0).optString("text")).trim().replaceAll("\\s+", " ");
                if (text.isEmpty()) return "Nouvelle conversation";
                // For example, a 100-code-point title keeps 68 code points plus "…". Cutting by
                // code points keeps surrogate pairs whole.
                if (text.codePointCount(0, text.length()) > 68) text = text.substring(0, text.offsetByCodePoints(0, 68)) + "…";
                return text;
        }
        void clearThread() { for (String key : conversationKeys) log.remove(key); }
        void selectThread(String id) throws Exception {
                check(); JSONArray threads = threads(); JSONObject current = null, selected = null;
                for (int i = 0; i < threads.length(); i++) { JSONObject thread = threads.getJSONObject(i); if (thread().equals(thread.optString("id"))) current = thread; if (thread.optString("id").equals(id)) selected = thread; }
                // A null id starts a new empty thread and selects it.
                if (id == null) { id = UUID.randomUUID().toString(); selected = new JSONObject().put("id", id); threads.put(selected); }
                if (current == null || selected == null) throw new IllegalArgumentException();
                if (current == selected) return;
                for (String key : conversationKeys) {
                        // org.json drops a key put with a null value, so fields missing on either
                        // side stay missing after the swap.
                        current.put(key, log.remove(key));
                        log.put(key, selected.remove(key));
                }
                log.put("thread", id);
                while (threads.length() > 10) threads.remove(0);
                save();
        }
        JSONObject profile() throws Exception { return json(scope + "profile"); }
        void profile(JSONObject value) throws Exception { write(scope + "profile", value); }
        /**
         * The token is stored per account, not per portal, so all portals of one account share it.
         */
        String token() throws Exception { return connected ? json(account + "github").optString("token") : ""; }
        String login() throws Exception { return connected ? json(account + "github").optString("login") : ""; }
        void connect(String token, String login) throws Exception { AnimaGitHub.connect(this, token, login, new JSONObject()); }
        void disconnect() { check(); AnimaGitHub.disconnect(this); }
        static void revoke(SharedPreferences prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                // Removes every assistant key for every account and portal.
                for (String key : prefs.getAll().keySet()) if (key.startsWith("assistant.")) edit.remove(key);
                edit.apply();
        }
        JSONArray turns() { JSONArray turns = log.optJSONArray("turns"); return turns == null ? new JSONArray() : turns; }
        /**
         * Keeps the newest 40 turns.
         */
        void add(JSONObject turn) throws Exception { JSONArray turns = turns(); turns.put(turn); while (turns.length() > 40) turns.remove(0); log.put("turns", turns); save(); }
        JSONArray history() throws JSONException { return history(false); }
        /**
         * Walks from newest to oldest and collects up to 6 live turns. In work mode it keeps only
         * reviewed turns whose reviewId matches the log's, and otherwise it skips reviewed ones.
         * Each turn may use min(8000, 12000 − used) chars, and the loop stops below 32. For
         * example, with 5000 used, a 9000-char turn becomes 6999 chars plus "…", and the next pass
         * breaks. The result is then reversed into chronological order.
         */
        JSONArray history(boolean workOnly) throws JSONException { JSONArray source = turns(), history = new JSONArray(); ArrayList<JSONObject> turns = new ArrayList<JSONObject>(); int used = 0; for (int i = source.length() - 1; i >= 0 && turns.size() < 6; i--) { JSONObject turn = source.getJSONObject(i); if ((workOnly && !turn.optBoolean("reviewed")) || !turn.optBoolean("live") || turn.optBoolean("reviewed") && (!workOnly || log.optString("reviewId").isEmpty() || !log.optString("reviewId").equals(turn.optString("reviewId")))) continue; String text = turn.getString("text"); int remaining = Math.min(8000, 12000 - used); if (remaining < 32) break; if (text.length() > remaining) { int end = remaining - 1; if (Character.isHighSurrogate(text.charAt(end - 1))) end--; text = text.substring(0, end) + "…"; } used += text.length(); turns.add(new JSONObject().put("role", turn.optBoolean("user") ? "user" : "assistant").put("content", text)); } Collections.reverse(turns); for (JSONObject turn : turns) history.put(turn); return history; }
        /**
         * Allowed only when connected to a portal. The entry expires after 900000 ms, which is 15
         * minutes.
         */
        void transfer(String text) throws Exception { if (!connected || origin.isEmpty()) throw new IllegalStateException(); write(scope + "pc", new JSONObject().put("text", text).put("until", System.currentTimeMillis() + 900000L)); }
        void cancelTransfer() { check(); p.edit().remove(scope + "pc").apply(); }
        /**
         * A missing or expired entry returns "", and an expired one is also deleted.
         */
        String transfer() throws Exception { JSONObject value = json(scope + "pc"); if (value.optLong("until") <= System.currentTimeMillis()) { if (value.length() > 0) cancelTransfer(); return ""; } return value.optString("text"); }
        static boolean hasTransfer(Context context) {
                SharedPreferences prefs = Watch.prefs(context);
                // Reports a transfer only for saved business connections.
                if (!Nexus.saved(prefs) || !prefs.getBoolean("business", false)) return false;
                try {
                        // Rebuilds the same key as scope + "pc" straight from the preferences. Any
                        // failure counts as no transfer.
                        String key = "assistant." + Nexus.digest("account:" + Nexus.subject(prefs)) + "." + Nexus.digest(prefs.getString("identity", "") + "\n" + prefs.getString("origin", "")) + ".pc";
                        return prefs.contains(key) && new JSONObject(Nexus.unseal(prefs, key)).optLong("until") > System.currentTimeMillis();
                } catch (Exception ignored) { return false; }
        }
}
