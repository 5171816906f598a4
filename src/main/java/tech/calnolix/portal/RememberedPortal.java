/*
 * Keeps one device token, exactly 64 lowercase hex characters, encrypted with an AES-GCM key held
 * in the Android Keystore, and sends it to the server to resume a session or to forget the device.
 * save creates the key on first use, stores the Base64 IV and ciphertext joined by a colon
 * together with a business flag, and revokes the token it replaced on a background thread. read
 * reverses this and returns "" on any failure. resume and revoke both go through exchange, which
 * POSTs the token with a challenge in the query string and returns the parsed JSON reply.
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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RememberedPortal {
    /**
     * CENTRAL is both the base of ENDPOINT and the Origin header; FIELD is the preference key for
     * the encrypted token and KEY the Keystore alias of the AES key.
     */
    private static final String CENTRAL = "https://studio.example",
        ENDPOINT = CENTRAL + "/portal-android/account.php?challenge=", FIELD = "rememberedPortal",
        KEY = "anima.portal.resume.v1";

    /**
     * Each call opens a fresh Keystore instance; load(null) must run before entries can be read or
     * deleted.
     */
    private static KeyStore store() throws Exception {
        KeyStore value = KeyStore.getInstance("AndroidKeyStore");
        value.load(null);
        return value;
    }

    /**
     * True whenever the entry exists, even if it can no longer be decrypted after clear removed
     * the key, so callers that need the token itself must use read.
     */
    static boolean saved(SharedPreferences settings) { return settings.contains(FIELD); }

    static String read(SharedPreferences settings) {
        if(!saved(settings)) return "";
        try {
            // parts[0] is the IV and parts[1] the ciphertext with its tag; a value without a colon
            // throws an index exception, which the catch turns into "".
            String[] parts = settings.getString(FIELD, "").split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A tampered value or a deleted key makes init or doFinal throw, which also yields "".
            cipher.init(Cipher.DECRYPT_MODE,
                store().getKey(KEY, null), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            String value = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.US_ASCII);
            // The plaintext must pass the same 64-hex rule that save enforces, otherwise it is
            // treated as absent.
            return value.matches("[a-f0-9]{64}") ? value : "";
        } catch(Exception ignored) { return ""; }
    }

    static boolean save(SharedPreferences settings, String device, boolean business) {
        return save(settings, device, business, settings.edit());
    }

    /**
     * Whatever else the caller has put on edit is written by the same commit as the token.
     */
    static boolean save(SharedPreferences settings, String device, boolean business,
                       SharedPreferences.Editor edit) {
        if(!device.matches("[a-f0-9]{64}")) return false;
        try {
            SecretKey key = (SecretKey)store().getKey(KEY, null);
            // The key is missing on the first save and after clear deleted the alias.
            if(key == null) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties
                    .ENCRYPTION_PADDING_NONE).build());
                key = generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one; getIV returns it and it is stored
            // beside the ciphertext because read cannot decrypt without it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] value = cipher.doFinal(device.getBytes(StandardCharsets.US_ASCII));
            String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                +":"+Base64.encodeToString(value, Base64.NO_WRAP);
            // The old token is read before the commit overwrites it, so it can be compared with
            // the new one.
            String old = read(settings);
            // If the commit fails the method returns false and the old token is not revoked.
            if(!edit.putString(FIELD, stored).putBoolean("business", business).commit()) return false;
            // A replaced device token is revoked on the server in the background.
            if(!old.isEmpty() && !old.equals(device)) new Thread(() -> {
                // A failed revoke is swallowed, so the old token may stay known to the server.
                try { revoke(old); } catch(Exception ignored) {}
            }).start();
            return true;
        } catch(Exception ignored) { return false; }
    }

    static void clear(SharedPreferences settings) {
        // Deleting the Keystore key as well means any leftover ciphertext can no longer be
        // decrypted; the next save generates a new key.
        settings.edit().remove(FIELD).remove("business").commit();
        try { store().deleteEntry(KEY); } catch(Exception ignored) {}
    }

    // Forgets the device on the server using a throwaway challenge.
    static void revoke(String device) throws Exception {
        // The 32 random bytes go through Account.hex to form the challenge, which exchange
        // requires to be 64 lowercase hex characters.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        exchange(device, Account.hex(random), true);
    }

    /**
     * Returns the server's JSON, or null when the server reports the token revoked.
     */
    static JSONObject resume(String device, String challenge) throws Exception {
        return exchange(device, challenge, false);
    }

    private static JSONObject exchange(String device, String challenge, boolean forget) throws Exception {
        // Both values are checked before being put into the URL and body, so they need no
        // escaping.
        if(!device.matches("[a-f0-9]{64}") || !challenge.matches("[a-f0-9]{64}")) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection)new URL(ENDPOINT+challenge).openConnection();
        try {
            // With redirects off, any 3xx reply fails the status 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Origin", CENTRAL);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] data = ("action=mobile-"+(forget ? "forget" : "resume")+"&device="+device)
                .getBytes(StandardCharsets.US_ASCII);
            // data.length is the exact byte count, since the body is pure ASCII.
            connection.setFixedLengthStreamingMode(data.length);
            try(OutputStream output = connection.getOutputStream()) { output.write(data); }
            int status = connection.getResponseCode();
            // Only a resume maps a revoked 401 to null; during forget the same reply throws.
            if(status == 401 && !forget && "revoked".equals(connection.getHeaderField("X-Anima-Device")))
                return null;
            if(status != 200 || connection.getContentType() == null
                || !connection.getContentType().startsWith("application/json")) throw new IOException();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try(InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while((read = input.read(buffer)) != -1) {
                    // Caps the body at 8192 bytes; with 8000 bytes already read, a further
                    // 2048-byte chunk would reach 10048 and throw.
                    if(body.size()+read > 8192) throw new IOException();
                    body.write(buffer, 0, read);
                }
            }
            JSONObject value = new JSONObject(body.toString("UTF-8"));
            // A forget succeeds only when the reply carries ok true.
            if(forget && !value.optBoolean("ok")) throw new IOException();
            return value;
        } finally { connection.disconnect(); }
    }
}
