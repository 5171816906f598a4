/*
 * Stand-in for https://portal-updates.example/android/latest.json, the signed update manifest that
 * Updates fetches. It holds no signing key of the app's maker: it describes the build of this
 * checkout (the version its manifest gives) and signs it with a key of its own, so the app never
 * verifies it and answers that it cannot check for an update. No APK is served.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateFeed {
    private static KeyPair key;

    private UpdateFeed() {}

    static void register() {
        StandIn.route("portal-updates.example", "/android/latest.json", UpdateFeed::serve);
    }

    private static synchronized void serve(StandIn.Call call) throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(3072);
            key = generator.generateKeyPair();
        }
        String manifest = Files.readString(Path.of("src/main/AndroidManifest.xml"));
        byte[] payload = new JSONObject().put("applicationId", "tech.calnolix.portal")
                .put("versionCode", Long.parseLong(attribute(manifest, "versionCode")))
                .put("versionName", attribute(manifest, "versionName"))
                .put("signerSha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(key.getPublic().getEncoded())))
                .put("changes", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(payload);
        call.json(200, new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign())));
    }

    private static String attribute(String manifest, String name) {
        Matcher value = Pattern.compile("android:" + name + "=\"([^\"]+)\"").matcher(manifest);
        if (!value.find()) throw new IllegalStateException(name);
        return value.group(1);
    }
}
