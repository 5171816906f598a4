/*
 * Keeps one device credential per central account, sealed with a Keystore AES-GCM key in
 * SharedPreferences, and uses it for form POSTs to one endpoint on the central origin, checking
 * every reply before use. save stores the credential with its subject and revokes a replaced value
 * in the background. list and handoff accept server payloads only when they match the stored
 * subject, the origin and the challenge. activate switches the active portal under Watch.LOCK: it
 * archives the outgoing portal's token in a sealed per-site slot and restores the incoming one.
 * revokeAll revokes the credential and every archived slot.
 */
package tech.calnolix.portal;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Nexus {
  static final String CENTRAL = "https://portal.example";
  static final String REQUESTS = "/studio/nexus-demandes.php";
  private static final String ALIAS = "anima.nexus.v1";
  private static final String FIELD = "nexusDevice";
  private static final String SUBJECT = "nexusSubject";

  static String random() { // 32 octets issus du CSPRNG système.
    byte[] value = new byte[32];
    new SecureRandom().nextBytes(value);
    return Account.hex(value);
  }

  static String digest(String value) throws Exception { // SHA-256 uniforme des preuves.
    return Account.hex(MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Returns the key stored under ALIAS. When create is false and no key exists it returns null, so
   * unseal fails in cipher.init instead of generating a fresh key that could never open older
   * values. The method is synchronized so two first calls cannot both generate and overwrite the
   * alias.
   */
  private static synchronized SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey key = (SecretKey) store.getKey(ALIAS, null);
    if (key != null || !create) return key;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }

  /**
   * The Keystore picks the IV at init and getIV reads it back, giving "iv:ciphertext-with-tag" in
   * Base64. Since the alias is the AAD, a value copied under another preference key fails the tag
   * check in unseal.
   */
  static String seal(String alias, String value) throws Exception { // GCM Keystore, IV et AAD liés.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
        Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
            Base64.NO_WRAP);
  }

  /**
   * Base64 has no ':', so a sealed value splits into exactly two parts. A missing entry yields one
   * empty part and throws, and a wrong alias or altered bytes make doFinal throw, so callers treat
   * any exception as unreadable.
   */
  static String unseal(SharedPreferences preferences, String alias) throws Exception {
    String[] parts = preferences.getString(alias, "").split(":");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
        Base64.decode(parts[0], Base64.NO_WRAP)));
    cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
  }

  static String subject(SharedPreferences preferences) { // Une identité active masque l'ancien sujet.
    String identity = preferences.getString("identity", "");
    // The subject is the text before the first '|', so "abc|self" gives "abc".
    return identity.isEmpty() ? preferences.getString(SUBJECT, "") : identity.split("\\|", 2)[0];
  }
  static boolean saved(SharedPreferences preferences) { return preferences.contains(FIELD); }
  static String read(SharedPreferences preferences) throws Exception { return unseal(preferences, FIELD); }

  static void save(SharedPreferences preferences, String subject, String value) throws Exception {
    // Refuses a malformed subject or value, and refuses a subject other than the one already in
    // use, so a stored credential is never rebound to another account.
    if (!subject.matches("[A-Za-z0-9_-]{1,128}") || !value.matches("[a-f0-9]{64}") ||
        !subject(preferences).isEmpty() && !subject(preferences).equals(subject))
      throw new IOException();
    String old;
    if (saved(preferences)) {
      // An unreadable old value counts as absent and is therefore never revoked.
      try { old = read(preferences); } catch (Exception e) { old = ""; }
    } else {
      old = "";
    }
    // commit is synchronous. On failure it throws before the old value is touched.
    if (!preferences.edit().putString(FIELD, seal(FIELD, value)).putString(SUBJECT, subject)
        .commit()) throw new IOException();
    // Revocation happens only after the new value is persisted and only if it differs, so saving
    // the same value twice makes no server call.
    if (!old.isEmpty() && !old.equals(value)) forget(old);
  }

  static void forget(String value) { // Révocation asynchrone côté serveur.
    new Thread(() -> {
      // Every failure, Revoked included, is swallowed, so local state never waits on the server.
      try { call(value, "forget", "", ""); } catch (Exception ignored) { }
    }).start();
  }

  static JSONObject call(String value, String action, String grant, String challenge)
      throws Exception {
    return request(value, action, grant, challenge, "");
  }

  static String multisite(String device, String grant, String mode) throws Exception {
    JSONObject payload = request(device, "multisite", grant, "", mode);
    String ticket = payload.getString("ticket");
    // A ticket that is not 64 lowercase hex characters is rejected before reaching the caller.
    if (!ticket.matches("[a-f0-9]{64}")) throw new IOException();
    return ticket;
  }

  private static JSONObject request(String value, String action, String grant, String challenge,
      String view) throws Exception {
    // "expiry" takes 44 to 256 hex byte pairs (88 to 512 characters, even length). Every other
    // action takes a 64-character value.
    String pattern = action.equals("expiry") ? "(?:[a-f0-9]{2}){44,256}" : "[a-f0-9]{64}";
    // Every field is limited to hex, fixed words or empty, so the form body needs no URL-encoding.
    // The view field appears only for multisite.
    if (!value.matches(pattern) || !action.matches("list|checkout|select|forget|multisite|shop|expiry") ||
        (action.equals("multisite") ? !view.matches("create|sites") : !view.isEmpty()) ||
        !grant.matches("self|[a-f0-9]{64}|") || !challenge.matches("[a-f0-9]{64}|"))
      throw new IOException();
    HttpsURLConnection connection = (HttpsURLConnection) new URL(CENTRAL +
        "/anima-portal-android/nexus.php").openConnection();
    try {
      // Redirects are not followed, so the POST can never be resent to another host.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(12_000);
      connection.setReadTimeout(16_000);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Origin", CENTRAL);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // The body carries challenge normally and view instead when a multisite mode is set.
      byte[] body = ("action=" + action + "&device=" + value + "&grant=" + grant +
          (view.isEmpty() ? "&challenge=" + challenge : "&view=" + view))
          .getBytes(StandardCharsets.US_ASCII);
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      int status = connection.getResponseCode();
      // The reminder header may be absent, which leaves Revoked.reminder null.
      if (status == 401 && "revoked".equals(connection.getHeaderField("X-Anima-Device")))
        throw new Revoked(connection.getHeaderField("X-Anima-Reminder"));
      if (status != 200 || connection.getContentType() == null ||
          !connection.getContentType().startsWith("application/json")) throw new IOException();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1;) {
          // The body is capped at 1 MiB. A read that would take the total past 1048576 bytes
          // aborts the whole call.
          if (output.size() + read > 1048576) throw new IOException();
          output.write(buffer, 0, read);
        }
      }
      JSONObject payload = new JSONObject(output.toString("UTF-8"));
      // A missing "ok" also throws, because getBoolean fails.
      if (!payload.getBoolean("ok")) throw new IOException();
      return payload;
    } finally { connection.disconnect(); }
  }

  static String tier(JSONObject value) {
    Object tier = value.opt("tier");
    // Only the exact strings "elite" and "lite" pass. Any other value, including a missing or
    // non-string one, gives "".
    return "elite".equals(tier) ? "elite" : "lite".equals(tier) ? "lite" : "";
  }
  static String editionName(String tier) { return "elite".equals(tier) ? "Anima Portal Elite"
      : "lite".equals(tier) ? "Anima Portal Lite" : "Anima Portal"; }
  /**
   * A server label is kept only when it equals a known edition name, so arbitrary server text is
   * never shown.
   */
  private static String orderLabel(JSONObject order) {
    Object label = order.opt("label");
    if (editionName("elite").equals(label)) return editionName("elite");
    if (editionName("lite").equals(label)) return editionName("lite");
    return editionName("");
  }

  /**
   * Any bad entry rejects the whole payload. An id must be "self" or 64 hex and unique. An origin
   * must be https with a lowercase host and no port or path. "self" is allowed only for an owner
   * on the central origin.
   */
  static JSONObject list(JSONObject payload, String subject) throws Exception { // Contrat borné.
    if (!subject.equals(payload.getString("sub")) || subject.isEmpty()) throw new IOException();
    JSONArray portals = new JSONArray();
    JSONArray orders = new JSONArray();
    JSONArray source = payload.getJSONArray("portals");
    Set<String> seen = new HashSet<>();
    for (int index = 0; index < source.length(); index++) {
      JSONObject item = source.getJSONObject(index);
      String id = item.getString("id");
      String portalOrigin = item.getString("origin");
      if (!id.matches("self|[a-f0-9]{64}") || !seen.add(id) ||
          !portalOrigin.matches("https://[a-z0-9.-]+") ||
          URI.create(portalOrigin).getHost() == null ||
          "self".equals(id) && (!payload.getBoolean("owner") || !CENTRAL.equals(portalOrigin)))
        throw new IOException();
      boolean multisite = Boolean.TRUE.equals(item.opt("multisite"));
      // When the server omits businessEligible it defaults to the multisite flag, and it is kept
      // only for the elite tier.
      boolean businessEligible = item.has("businessEligible") ? Boolean.TRUE
          .equals(item.opt("businessEligible")) : multisite;
      portals.put(new JSONObject().put("id", id).put("origin", portalOrigin)
          .put("tier", tier(item))
          .put("businessEligible", businessEligible && "elite".equals(tier(item)))
          .put("multisite", multisite));
    }
    source = payload.getJSONArray("orders");
    for (int index = 0; index < source.length(); index++) {
      JSONObject item = source.getJSONObject(index);
      // Order status is always "pending", whatever the server sent.
      orders.put(new JSONObject().put("id", item.getString("id"))
          .put("at", item.getLong("at")).put("label", orderLabel(item))
          .put("status", "pending"));
    }
    // The rebuilt state holds only these fields, so extra server fields never reach callers.
    return new JSONObject().put("connected", true).put("username", payload.getString("username"))
        .put("owner", payload.getBoolean("owner")).put("tier", tier(payload))
        .put("multisite", Boolean.TRUE.equals(payload.opt("multisite")))
        .put("portals", portals).put("orders", orders)
        .put("ordersUnavailable", payload.optBoolean("ordersUnavailable"));
  }

  static String origin(JSONObject state, String id) {
    JSONArray portals = state.optJSONArray("portals");
    if (portals != null) for (int index = 0; index < portals.length(); index++) {
      JSONObject portal = portals.optJSONObject(index);
      if (id.equals(portal.optString("id"))) return portal.optString("origin");
    }
    // Returns an empty string when there are no portals or the id is unknown.
    return "";
  }

  static String handoff(JSONObject payload, String subject, String device, String origin,
      String verifier) throws Exception {
    String ticket = payload.getString("ticket");
    if (!ticket.matches("[A-Za-z0-9_-]+[.][A-Za-z0-9_-]{86}") || ticket.length() > 4096 ||
        !origin.equals(payload.getString("origin")) ||
        !payload.getString("remember").matches("[a-f0-9]{64}")) throw new IOException();
    // The claims segment is decoded and only compared, never signature-checked here. It must name
    // the central issuer, this origin, the subject and the device, and its challenge must equal
    // the SHA-256 hex of the verifier.
    JSONObject claims = new JSONObject(new String(java.util.Base64.getUrlDecoder()
        .decode(ticket.substring(0, ticket.indexOf('.'))), StandardCharsets.UTF_8));
    if (!CENTRAL.equals(claims.getString("iss")) || !origin.equals(claims.getString("aud")) ||
        !subject.equals(claims.getString("sub")) || !device.equals(claims.getString("grantId")) ||
        !digest(verifier).equals(claims.getString("challenge"))) throw new IOException();
    return new JSONObject().put("origin", origin).put("ticket", ticket)
        .put("verifier", verifier).toString();
  }

  /**
   * Each origin and identity pair maps to a fixed preference key that contains neither value in
   * clear.
   */
  private static String slot(String origin, String identity) throws Exception {
    return "nexusSite." + digest(origin + "\n" + identity);
  }
  static JSONObject archived(SharedPreferences prefs, String origin, String identity)
      throws Exception {
    String alias = slot(origin, identity);
    // When nothing is archived it returns an empty object, so activate falls back to defaults:
    // since 0, seen "{}", watch false and no token.
    if (!prefs.contains(alias)) return new JSONObject();
    JSONObject value = new JSONObject(unseal(prefs, alias));
    if (!origin.equals(value.getString("origin")) || !identity.equals(value.getString("identity")))
      throw new IOException();
    return value;
  }

  static void activate(SharedPreferences prefs, String origin, String identity, String token,
      boolean watch) throws Exception {
    // The lock keeps Watch from seeing a half-switched portal. Slot archiving and restoring run
    // only when the origin or identity actually changes.
    synchronized (Watch.LOCK) {
      String oldOrigin = prefs.getString("origin", "");
      String oldIdentity = prefs.getString("identity", "");
      SharedPreferences.Editor editor = prefs.edit();
      if (!oldOrigin.equals(origin) || !oldIdentity.equals(identity)) {
        AnimaState.switchPortal(prefs, editor);
        // The outgoing portal is archived only if it had an origin and a token.
        if (!oldOrigin.isEmpty() && prefs.contains("token")) {
          String slot = slot(oldOrigin, oldIdentity);
          editor.putString(slot, seal(slot, new JSONObject().put("origin", oldOrigin)
              .put("identity", oldIdentity).put("token", prefs.getString("token", ""))
              .put("watch", prefs.getBoolean("watch", false))
              .put("since", prefs.getLong("since", 0)).put("seen", prefs.getString("seen", "{}"))
              .toString()));
        }
        // The owner's central "self" identity keeps its watch flag and start time in separate
        // fields, which are cleared again when it becomes active.
        if (CENTRAL.equals(oldOrigin) && oldIdentity.endsWith("|self"))
          editor.putBoolean("nexusOwnerWatch", prefs.contains("token") &&
              prefs.getBoolean("watch", false)).putLong("nexusSince", prefs.getLong("since", 0));
        if (CENTRAL.equals(origin) && identity.endsWith("|self"))
          editor.remove("nexusOwnerWatch").remove("nexusSince");
        JSONObject target = archived(prefs, origin, identity);
        // The target slot is removed while being restored, so a token lives in only one place at a
        // time.
        editor.remove(slot(origin, identity)).remove("token").remove("active").remove("last")
            .remove("status").putLong("since", target.optLong("since"))
            .putString("seen", target.optString("seen", "{}"))
            .putBoolean("watch", target.optBoolean("watch"));
        if (target.has("token")) editor.putString("token", target.getString("token"));
      }
      // All staged edits go through RememberedPortal.save, and a false result becomes an
      // IOException.
      if (!RememberedPortal.save(prefs, token, watch, editor.putString("origin", origin)
          .putString("identity", identity))) throw new IOException();
    }
  }

  static void revokeAll(SharedPreferences prefs) {
    if (saved(prefs)) try { forget(read(prefs)); } catch (Exception ignored) { }
    // Each archived slot is revoked on its own thread with the token stored in it. Unreadable
    // slots are skipped, and no preference is cleared here.
    for (String name : prefs.getAll().keySet()) if (name.startsWith("nexusSite.")) try {
      JSONObject old = new JSONObject(unseal(prefs, name));
      new Thread(() -> {
        try { Watch.request(old.getString("origin"), old.getString("token"), "action=revoke"); }
        catch (Exception ignored) { }
      }).start();
    } catch (Exception ignored) { }
  }

  /**
   * Thrown when the server reports the device as revoked. It carries the reminder header value,
   * which may be null.
   */
  static final class Revoked extends IOException {
    final String reminder;
    Revoked(String value) { reminder = value; }
  }
}
