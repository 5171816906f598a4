/*
 * Checks a signed update manifest and, when it announces a newer build of this same app from the
 * same signer, downloads that APK to the cache, verifies it and hands it to the system installer
 * through a read-only content provider. check fetches and verifies the manifest on a single worker
 * thread, then shows a dialog whose button calls download, which also runs on that thread. BUSY is
 * shared by both: it is claimed before work is queued and always cleared in a finally block, so at
 * most one check or download runs at a time. ApkProvider serves only the hash-named files that
 * download leaves in the cache's updates folder.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.system.Os;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Updates {

    private static final String APK = "application/vnd.android.package-archive";
    static final String APP = "tech.calnolix.portal";
    private static final String AUTH = "tech.calnolix.portal.updates";
    static final String ROOT = "https://portal-updates.example/android/";
    /**
     * Lowercase hex SHA-256 of the one allowed signing certificate, compared with the installed
     * app's signer and with the manifest's signerSha256 field.
     */
    private static final String CERT = "6a26d71933c96a84d34ea723ca8026882ed21f6835da7555d3e400dd65837a6c";

    // Clé RSA publique qui signe le manifeste des mises à jour.
    private static final String KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA5ymR4MWqYQUhRpVkgo9zLCmZ+r2gPC8H1K7xzoLQ0uWSc3oteQQGQwLcPzFCkCi8aq2TxUVbMtXP3sho/oq01K7LABWegLoa2332tAZJrbIk3l8MPb82nQZZYVvP7OSXooBkonlfz61oLpNtFFXPSe4PdyM0gETf2ghtdt8zz/3SGyOYGh0oVMq2WAmYPXHMd6QiOsX7Gt3NXyYH24JaqJi+SxOnUBS0GCD6/05btOMvE2RhssRxjPFCIzr1jg0bYFG+3WUs9AKBFUzyikSxDhpUa7V6RpBhlrCjq3Rb3R7VVATmHIsR8zr0+1jx/Rljhk9JaBvGFK0wpAHMKsJ+sXoQV+6Zp38eCv3eIDMPeWdrM/Kk6ymw1HxpTIAyvahYgP5afIRr88kfSgneEZ93YWQ8SgTXm+LwYq4sbETPgGPE8IofwDMpJCkF4RPtuHKB8xiEy9kc/2/r+cawlciT86OIQzn6DPAqV3xwrMk0n7LMqgyEmTTexln33Z3SgH2ZAgMBAAE=";
    /**
     * 128 MiB, that is 134,217,728 bytes: the largest APK size a manifest may announce.
     */
    private static final long MAX_APK = 128L * 1024L * 1024L;
    /**
     * One worker thread runs all network and file work in order, so a check and a download never
     * overlap.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * True while a check or download is queued or running; requests made meanwhile are dropped.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private Updates() {
    }

    /**
     * Turns every failed check into an IOException, so all verification failures reach the same
     * catch blocks in check and download.
     */
    private static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("V\u00e9rification impossible");
    }

    private static boolean alive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Callers run on the worker thread and the activity may have closed by then, so the toast is
     * posted to the UI thread and shown only if the activity is still alive.
     */
    private static void show(Activity activity, String message) {
        activity.runOnUiThread(() -> {
            if (alive(activity)) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Masks each byte to 0..255 and prints two lowercase digits, so byte -1 gives "ff" and a
     * 32-byte SHA-256 gives the 64 characters the hash patterns expect; Locale.ROOT keeps the
     * digits ASCII.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * From API 28 the long version code is used; older releases only expose the int versionCode.
     */
    private static long version(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Picks the flag that fills the field signer reads on the same API level.
     */
    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    private static String signer(PackageInfo packageInfo) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
        // Exactly one signer is accepted; a missing array or several signers fail.
        require(signatures != null && signatures.length == 1);
        return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    /**
     * Only JSON integers pass, so a value such as 1.5 or "7" is rejected instead of coerced; a
     * missing name makes org.json throw.
     */
    private static long integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        require(value instanceof Integer || value instanceof Long);
        return ((Number) value).longValue();
    }

    /**
     * Copies an HTTPS response body to output. expected = -1 means unknown size with a 64 KiB cap,
     * used for the manifest; a positive expected is both the cap and the exact length required. A
     * non-HTTPS URL fails the cast.
     */
    private static void fetch(String url, OutputStream output, long expected) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx answer fails the 200 check below instead of being followed
        // elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        // Asks for the body uncompressed, so bytes read can be compared with the declared and
        // expected sizes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            require(connection.getResponseCode() == HttpURLConnection.HTTP_OK);
            // Example: expected -1 gives limit 65,536; expected 5,000,000 gives limit 5,000,000.
            long limit = expected > 0 ? expected : 64L * 1024L;
            long length = connection.getContentLengthLong();
            // && binds tighter than ||: an absent Content-Length (-1) passes here, and the running
            // total below still enforces the limit.
            require(length < 0 || length <= limit && (expected < 0 || length == expected));
            long total = 0;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // Checked before writing, so no bytes past the limit reach output.
                    require(total <= limit);
                    output.write(buffer, 0, read);
                }
            }
            // Catches a short body when the server sent no length.
            require(expected < 0 || total == expected);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Verifies an RSA PKCS#1 v1.5 SHA-256 signature over the raw payload bytes with the public key
     * decoded from KEY.
     */
    static void verifyPayload(byte[] payload, byte[] signature) throws Exception {
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(KEY))));
        verifier.update(payload);
        require(verifier.verify(signature));
    }

    private static Release latest() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        fetch(ROOT + "latest.json", output, -1);
        JSONObject document = new JSONObject(output.toString("UTF-8"));
        // The manifest wraps a base64 payload and signature; the decoded bytes are verified before
        // they are parsed, so Release only sees signed content.
        byte[] payload = Base64.getDecoder().decode(document.getString("payload"));
        verifyPayload(payload, Base64.getDecoder().decode(document.getString("signature")));
        return new Release(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
    }

    /**
     * Confirms the running app has the expected package name and signer before an update is
     * offered or prepared.
     */
    private static PackageInfo installed(Context context) throws Exception {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), signingFlags());
        require(APP.equals(info.packageName) && CERT.equals(signer(info)));
        return info;
    }

    /**
     * A manual check toasts every outcome; an automatic one is silent and throttled.
     */
    public static void check(Activity activity, boolean manual) {
        SharedPreferences preferences = activity.getSharedPreferences("portal_update", Context.MODE_PRIVATE);
        // A never-checked app reads 0 and gets a huge age; a clock set back gives a negative age,
        // which also lets the check run.
        long age = System.currentTimeMillis() - preferences.getLong("checked", 0);
        // Au plus une vérification automatique toutes les 12 heures.
        if (!manual && age >= 0 && age < 43_200_000L) return;
        // BUSY is claimed on the calling thread before queuing and released only in the worker's
        // finally.
        if (!BUSY.compareAndSet(false, true)) {
            if (manual) show(activity, "Une v\u00e9rification est d\u00e9j\u00e0 en cours.");
            return;
        }
        if (manual) show(activity, "Recherche d\u2019une mise \u00e0 jour\u2026");
        WORK.execute(() -> {
            try {
                PackageInfo current = installed(activity);
                Release release = latest();
                // The timestamp is written only after the manifest is verified, so a failed check
                // does not start the 12-hour wait.
                preferences.edit().putLong("checked", System.currentTimeMillis()).apply();
                // Compares the signed versionCode with the installed long version code.
                if (release.code > version(current)) {
                    activity.runOnUiThread(() -> {
                        if (!alive(activity)) return;
                        new AlertDialog.Builder(activity)
                                .setTitle("Anima Portal " + release.name)
                                .setMessage("Une mise \u00e0 jour sign\u00e9e par Studio Exemple est disponible. Android vous demandera de confirmer son installation.\n" + release.changes)
                                .setNegativeButton("Plus tard", null)
                                .setPositiveButton("T\u00e9l\u00e9charger", (dialog, button) -> download(activity, release))
                                .show();
                    });
                } else if (manual) {
                    show(activity, "Anima Portal est \u00e0 jour.");
                }
            } catch (Exception error) {
                // Automatic check failures stay silent.
                if (manual) {
                    show(activity, "Impossible de v\u00e9rifier la mise \u00e0 jour. R\u00e9essayez avec une connexion Internet.");
                }
            } finally {
                BUSY.set(false);
            }
        });
    }

    /**
     * Same as a manual check; download starts only from the dialog.
     */
    public static void install(Activity activity) {
        check(activity, true);
    }

    /**
     * Runs on the UI thread from the dialog button.
     */
    private static void download(Activity activity, Release release) {
        // Without install permission it only offers the settings screen and returns; the user must
        // run the check again afterwards.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Autoriser cette source")
                    .setMessage("Pour installer la mise \u00e0 jour, autorisez Anima Portal dans les r\u00e9glages Android. Revenez ensuite dans l\u2019application et relancez la recherche de mises \u00e0 jour. Vous pourrez retirer cette autorisation apr\u00e8s installation.")
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Ouvrir les r\u00e9glages", (dialog, button) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + APP)));
                        } catch (RuntimeException error) {
                            show(activity, "Ouvrez les r\u00e9glages Android pour autoriser l\u2019installation depuis Anima Portal.");
                        }
                    })
                    .show();
            return;
        }
        // Unlike a manual check, a busy state is ignored here without a message.
        if (!BUSY.compareAndSet(false, true)) return;
        show(activity, "T\u00e9l\u00e9chargement et v\u00e9rification du logiciel\u2026");
        WORK.execute(() -> {
            File downloaded = null;
            try {
                File directory = new File(activity.getCacheDir(), "updates");
                require(directory.isDirectory() || directory.mkdir());
                // The pending- name never matches the hash pattern, so the provider cannot serve a
                // partial download and the cleanup below leaves it alone.
                downloaded = File.createTempFile("pending-", ".apk", directory);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // DigestOutputStream hashes bytes as they are written; closing the stream before
                // the hash check ensures the file holds every byte.
                try (OutputStream output = new DigestOutputStream(new FileOutputStream(downloaded), digest)) {
                    fetch(release.url, output, release.size);
                }
                // The manifest's lowercase hex hash must equal the hex of the downloaded bytes'
                // digest.
                require(release.sha.equals(hex(digest.digest())));
                // The installed app is read again to compare with its current state.
                PackageInfo current = installed(activity);
                PackageInfo pending = activity.getPackageManager().getPackageArchiveInfo(
                        downloaded.getAbsolutePath(), signingFlags());
                // getPackageArchiveInfo gives null for an unparsable file. The archive must match
                // the manifest's package, name and code, still be newer than the installed build,
                // and share its signer.
                require(pending != null && APP.equals(pending.packageName) && release.name.equals(pending.versionName)
                        && version(pending) == release.code && release.code > version(current)
                        && signer(current).equals(signer(pending)));
                // The hash becomes the file name, the only form ApkProvider accepts.
                File prepared = new File(directory, release.sha + ".apk");
                Os.rename(downloaded.getAbsolutePath(), prepared.getAbsolutePath());
                // Cleared so the catch blocks no longer delete the renamed, verified file.
                downloaded = null;
                // Deletes older prepared APKs, keeping only the current one; pending- files do not
                // match and are kept.
                File[] old = directory.listFiles();
                if (old != null) for (File file : old) if (!file.equals(prepared)
                        && file.getName().matches("[a-f0-9]{64}\\.apk")) file.delete();
                // The authority equals AUTH and the path is the hash-named file, so the URI passes
                // ApkProvider's checks.
                Uri content = Uri.parse("content://" + APP + ".updates/" + prepared.getName());
                activity.runOnUiThread(() -> {
                    if (!alive(activity)) return;
                    try {
                        Intent install = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(content, "application/vnd.android.package-archive");
                        // The ClipData plus the read-grant flag give the installer temporary read
                        // access to this URI.
                        install.setClipData(ClipData.newRawUri("Anima Portal", content));
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(install);
                    } catch (RuntimeException error) {
                        show(activity, "Android n\u2019a pas pu ouvrir le programme d\u2019installation.");
                    }
                });
            } catch (Exception error) {
                // Any failure, including a failed require, deletes the partial temp file.
                show(activity, "La mise \u00e0 jour n\u2019a pas pu \u00eatre t\u00e9l\u00e9charg\u00e9e ou v\u00e9rifi\u00e9e. Aucune installation lanc\u00e9e.");
                if (downloaded != null) downloaded.delete();
            } catch (Error error) {
                if (downloaded != null) downloaded.delete();
                throw error;
            } finally {
                BUSY.set(false);
            }
        });
    }

    /**
     * Built only from the verified payload; the constructor throws on any field outside its rules,
     * so no partly valid release exists.
     */
    private static final class Release {
        final long code;
        final long size;
        final String name;
        final String url;
        final String sha;
        final String changes;

        Release(JSONObject value) throws Exception {
            // The payload must name this app and its signer.
            require(APP.equals(value.getString("applicationId"))
                    && CERT.equals(value.getString("signerSha256")));
            code = integer(value, "versionCode");
            size = integer(value, "bytes");
            name = value.getString("versionName");
            url = value.getString("apkUrl");
            sha = value.getString("sha256");
            // code must fit a positive int; size runs from 1 to MAX_APK and becomes fetch's exact
            // expected length.
            require(code > 0 && code <= Integer.MAX_VALUE && size > 0 && size <= MAX_APK);
            // name must be three dot-separated numbers such as "2.10.3"; sha is 64 lowercase hex
            // digits.
            require(name.matches("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}") && sha.matches("[a-f0-9]{64}"));
            // The URL is rebuilt from ROOT and name, so "2.10.3" must give ROOT +
            // "Portal-2.10.3.apk" and cannot point anywhere else.
            require(url.equals(ROOT + "Portal-" + name + ".apk"));
            JSONArray notes = value.getJSONArray("changes");
            // At most 8 notes of at most 240 characters each.
            require(notes.length() <= 8);
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < notes.length(); index++) {
                String note = notes.getString(index);
                require(note.length() <= 240);
                // Each note starts on a new line with a bullet and is appended to the dialog
                // message.
                builder.append("\n• ").append(note);
            }
            changes = builder.toString();
        }
    }

    /**
     * Serves prepared APKs read-only; insert, delete and update always throw.
     */
    public static final class ApkProvider extends ContentProvider {

        /**
         * Accepts only this authority and a single hash-named path with no query or fragment.
         * Checking the encoded path means escapes such as %2F fail the pattern, so the result
         * always lies directly in the cache's updates folder.
         */
        private File file(Uri uri) throws FileNotFoundException {
            String path = uri.getEncodedPath();
            if (!AUTH.equals(uri.getAuthority()) || path == null
                    || !path.matches("/[a-f0-9]{64}\\.apk")
                    || uri.getQuery() != null || uri.getFragment() != null) {
                throw new FileNotFoundException();
            }
            File result = new File(new File(getContext().getCacheDir(), "updates"), path.substring(1));
            // A file already removed by cleanup is reported as not found.
            if (!result.isFile()) throw new FileNotFoundException();
            return result;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; the cache folder is resolved on each call.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return APK;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode other than "r", such as "w" or "rw", is refused.
            if (!"r".equals(mode)) throw new FileNotFoundException();
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                File file = file(uri);
                if (projection == null) projection = new String[]{
                        android.provider.OpenableColumns.DISPLAY_NAME,
                        android.provider.OpenableColumns.SIZE};
                MatrixCursor cursor = new MatrixCursor(projection, 1);
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    // The same display name is shown whatever hash the file carries.
                    if (android.provider.OpenableColumns.DISPLAY_NAME.equals(column)) row.add("Anima-Portal.apk");
                    else if (android.provider.OpenableColumns.SIZE.equals(column)) row.add(file.length());
                    else row.add(null);
                }
                return cursor;
            } catch (FileNotFoundException error) {
                return null;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
