/*
 * Sends portal actions to one fixed HTTPS endpoint as form posts, and turns the JSON or NDJSON
 * replies into JSONObject results or Failure exceptions. run and stream go through the private
 * authorized, which wraps once. The public authorized adds a GitHub token for ask, image,
 * proofread and quota, and can retry once with a fresh token. once builds the request with
 * request, executes it and checks the reply with decode or readStream. Every reply must carry the
 * stored sub and origin of the AnimaState, and a SharedPreferences listener cancels a call in
 * flight once the session or account no longer matches.
 */
package tech.calnolix.portal;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

final class AnimaClient {
    /**
     * One request and reply round trip, so the public authorized can run over any sender; stream
     * is null when no NDJSON progress is wanted.
     */
    interface Exchange { JSONObject send(String action, JSONObject payload, Consumer<String> stream) throws Exception; }

    static final String ENDPOINT = "https://service.example/portal/api.php";
    static final String PAIR = "https://github.com/login/device";
    static final String TOKENS = "https://github.com/settings/personal-access-tokens/new";
    /**
     * Keeps no cookies and refuses redirects and connection retries, so a 3xx comes back as a
     * plain response; one read may wait 120 s, but a whole call ends after 135 s. once derives
     * shorter-deadline copies from this client.
     */
    static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
            .callTimeout(135, TimeUnit.SECONDS).build();

    /**
     * Carries a short error code from the server or from local checks, with the matching French
     * user message; an unknown or empty code gets the generic unavailable text.
     */
    static final class Failure extends IOException {
        final String code;
        Failure(String code) {
            super(switch (code) {
                case "timeout" -> "La réponse prend trop de temps. Réessayez dans un instant.";
                case "rotated" -> "Votre accès GitHub a été renouvelé. Relancez votre demande pour éviter un doublon.";
                case "revoked" -> "Reconnectez votre compte Anima dans Nexus.";
                case "invalid" -> "La demande est incomplète ou trop longue. Vérifiez le texte.";
                case "denied" -> "Connexion refusée sur GitHub.";
                case "expired" -> "Le code GitHub a expiré. Demandez un nouveau code.";
                case "identity_mismatch" -> "L’identité GitHub ne correspond pas au compte Copilot. Vérifiez le compte sélectionné dans GitHub avant de relancer la connexion.";
                case "copilot_access" -> "Copilot n’est pas accessible pour le moment. Vérifiez que le compte GitHub choisi dispose de Copilot et que votre organisation autorise son utilisation.";
                case "copilot_models" -> "Aucun modèle Copilot utilisable n’est disponible. Vérifiez les modèles autorisés pour votre compte ou réessayez plus tard.";
                case "github_auth" -> "GitHub n’a pas pu confirmer l’accès pour cette demande. Réessayez dans un instant. Les accès enregistrés sont conservés.";
                case "github_revoked" -> "GitHub a confirmé que cette autorisation n’est plus valide. Autorisez à nouveau Anima dans GitHub Copilot. Votre accès enregistré sera remplacé après validation.";
                case "github_forbidden" -> "GitHub limite cet accès. Vérifiez les autorisations de l’application et les règles de votre organisation, puis réessayez.";
                case "auth" -> "Anima n’a pas pu vérifier l’accès à Copilot. Vérifiez le compte GitHub choisi et réessayez.";
                case "quota" -> "Limite de demandes atteinte. Réessayez plus tard.";
                case "busy" -> "Anima traite déjà une demande. Patientez un instant.";
                case "unsupported" -> "La création d’images est indisponible avec ce compte ou cette formule Copilot.";
                default -> "Le service en ligne est indisponible. Les guides restent accessibles sur ce téléphone.";
            });
            this.code = code;
        }

        /**
         * True only for github_revoked on an action listed here; authorized uses it to decide
         * whether to fetch a second token.
         */
        boolean needsAuthorization(String action) {
            return code.equals("github_revoked") && Set.of("ask", "proofread", "image", "imageStatus", "quota").contains(action);
        }
    }

    /**
     * Accepts 16 to 512 characters from the URL-unreserved set, so null or a 15-character value
     * fails; request turns a false result into Failure with code auth.
     */
    static boolean validToken(String token) {
        return token != null && token.matches("[A-Za-z0-9._~-]{16,512}");
    }

    static boolean link(String value) {
        try {
            var uri = URI.create(value);
            return value.length() <= 2048 && value.startsWith("https://") && uri.getHost() != null
                    && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                    && !value.contains("\\") && !value.matches("(?i).*%(00|0d|0a).*");
        } catch (Exception ignored) { return false; }
    }

    static Request request(String auth, String access, String origin, String action, JSONObject message) throws Exception {
        // auth must be 64 lowercase hex digits; access must be self, 64 hex digits or empty.
        if (!auth.matches("[a-f0-9]{64}") || !access.matches("self|[a-f0-9]{64}|")) throw new Failure("invalid");
        // access and origin are both empty or both set, and a set origin is only a scheme plus a
        // lowercase host, with no path or port, that also passes link.
        if (access.isEmpty() != origin.isEmpty() || (!origin.isEmpty() && (!origin.matches("https://[a-z0-9.-]+") || !link(origin)))) throw new Failure("invalid");
        var body = new FormBody.Builder().add("device", auth).add("grant", access).add("origin", origin).add("action", action);
        // Each action has a fixed list of required message fields, and an unknown action fails
        // before anything is sent; getString throws JSONException when a listed field is missing.
        String[] fields = switch (action) {
            case "profile", "pair" -> new String[0];
            case "save" -> new String[]{"profession"};
            case "ask" -> new String[]{"token", "question", "history", "screen", "web"};
            case "proofread", "image" -> new String[]{"token", "question"};
            case "quota", "connect" -> new String[]{"token"};
            case "refresh" -> new String[]{"refreshToken"};
            case "imageStatus" -> new String[]{"job"};
            case "poll" -> new String[]{"deviceCode"};
            default -> throw new Failure("invalid");
        };
        for (var field : fields) {
            var value = message.getString(field);
            if (field.equals("job") && !value.matches("[a-f0-9]{64}")) throw new Failure("invalid");
            // A malformed GitHub token gives auth rather than invalid, so the user sees the access
            // message.
            if (field.equals("token") && !validToken(value)) throw new Failure("auth");
            if (field.equals("refreshToken") && !value.matches("ghr_[a-zA-Z0-9_-]{12,500}")) throw new Failure("invalid");
            body.add(field, value);
        }
        // analysisUrl must come back unchanged from AnimaAnalysis.publicUrl. The excerpt is capped
        // at 10000 characters and memory at 3000, and a URL or excerpt requires web to be exactly
        // 1.
        if (action.equals("ask")) {
            var sourceUrl = message.optString("analysisUrl");
            var sourceText = message.optString("pageExcerpt");
            var memory = message.optString("memory");
            if (!sourceUrl.equals(AnimaAnalysis.publicUrl(sourceUrl)) || sourceText.length() > 10_000
                    || memory.length() > 3_000 || ((!sourceUrl.isEmpty() || !sourceText.isEmpty()) && !"1".equals(message.optString("web")))) {
                throw new Failure("invalid");
            }
            if (!sourceUrl.isEmpty()) body.add("analysisUrl", sourceUrl);
            if (!sourceText.isEmpty()) body.add("pageExcerpt", sourceText);
            // pageFollow rules out both page sources and requires web to be exactly 0, so it never
            // travels with the web 1 extras.
            if ("1".equals(message.optString("pageFollow"))) {
                if (!sourceUrl.isEmpty() || !sourceText.isEmpty() || !"0".equals(message.optString("web"))) throw new Failure("invalid");
                body.add("pageFollow", "1");
            }
            if (!memory.isEmpty()) body.add("memory", memory);
        }
        // Every action is a POST to the same endpoint, and the form alone names the action.
        return new Request.Builder().url(ENDPOINT).post(body.build()).header("Origin", "https://service.example")
                .header("Accept", "application/json").header("Cache-Control", "no-store").build();
    }

    /**
     * 401 always means revoked, before the body is parsed. Any other non-200 status, or an ok that
     * is not boolean true, throws with the server's error code. An empty user, or a sub that
     * differs from it, also gives revoked, and a non-JSON body makes the JSONObject constructor
     * throw JSONException.
     */
    static JSONObject decode(int code, String text, String user) throws Exception {
        if (code == 401) throw new Failure("revoked");
        var response = new JSONObject(text);
        if (code != 200 || !Boolean.TRUE.equals(response.opt("ok"))) throw new Failure(response.optString("error"));
        if (user.isEmpty() || !user.equals(response.optString("sub"))) throw new Failure("revoked");
        return response;
    }

    /** Résultat final d’une réponse NDJSON, ou interruption réseau si le flux ne se termine pas proprement. */
    static JSONObject readStream(BufferedReader reader, String user, String server, Consumer<String> changed) throws Exception {
        var answer = new StringBuilder();
        boolean ready = false;
        int bytes = 0;
        long nextPublish = 0;
        // The first non-blank line must be a ready event with the same sub and origin, later lines
        // carry delta text, and the line holding ok ends the stream through decode.
        while (true) {
            var line = reader.readLine();
            if (line == null) throw new IOException("Réponse interrompue");
            // Counts characters plus one per newline, and aborts past 1600000 in total or 262144
            // on a single line.
            bytes += line.length() + 1;
            if (bytes > 1_600_000 || line.length() > 262_144) throw new IOException();
            if (line.trim().isEmpty()) continue;
            var event = new JSONObject(line);
            if (event.has("ok")) {
                var result = decode(200, line, user);
                // A final line that comes before any ready event, or names another origin, is
                // treated as revoked.
                if (!ready || !server.equals(result.optString("origin"))) throw new Failure("revoked");
                return result;
            }
            if (!ready) {
                if (!event.optBoolean("ready") || !user.equals(event.optString("sub")) || !server.equals(event.optString("origin"))) {
                    throw new Failure("revoked");
                }
                ready = true;
            } else {
                // A delta line without a delta string throws JSONException.
                answer.append(event.getString("delta"));
                if (answer.length() > 40_000) throw new IOException();
                // Les deltas reçus à moins de 90 ms d’intervalle sont regroupés avant publication.
                var now = System.nanoTime();
                // The first delta is always published. Deltas at 0, 40 and 100 ms publish at 0 and
                // 100 ms, and the text published at 100 ms already includes the 40 ms delta.
                if (nextPublish == 0 || now - nextPublish >= 90_000_000L) {
                    changed.accept(answer.toString());
                    nextPublish = now;
                }
            }
        }
    }

    private static JSONObject authorized(AnimaState state, String action, JSONObject payload, long deadline,
                                         Consumer<String> stream) throws Exception {
        // Binds once to a fixed deadline as the Exchange, so run and stream share the retry logic;
        // a deadline of 0 leaves only the client timeouts.
        return authorized(state, action, payload, stream,
                (currentAction, currentPayload, currentStream) -> once(state, currentAction, currentPayload, deadline, currentStream));
    }

    static JSONObject authorized(AnimaState state, String action, JSONObject payload, Consumer<String> stream,
                                 Exchange exchange) throws Exception {
        if (!Set.of("ask", "image", "proofread", "quota").contains(action)) {
            return exchange.send(action, payload, stream);
        }
        // The same session value goes to both AnimaGitHub.access calls, and refresh lets them send
        // a refresh action through this exchange without a stream.
        var generation = AnimaGitHub.session(state);
        AnimaGitHub.Refresh refresh = token -> exchange.send("refresh", new JSONObject().put("refreshToken", token), null);
        var requestToken = AnimaGitHub.access(state, generation, null, refresh);
        // A one-element array lets the lambda record whether any streamed text reached the caller.
        var emitted = new boolean[1];
        var forwardStream = stream == null ? null : (Consumer<String>) value -> {
            emitted[0] = true;
            stream.accept(value);
        };
        try {
            // put changes the caller's payload in place and returns it, so the retry below
            // overwrites the token in the same object.
            return exchange.send(action, payload.put("token", requestToken), forwardStream);
        } catch (Failure failure) {
            if (!failure.needsAuthorization(action)) throw failure;
            // Asks for a second token and passes in the rejected one.
            var freshToken = AnimaGitHub.access(state, generation, requestToken, refresh);
            // Retries only quota, or an ask that has not streamed text yet, so shown text is never
            // produced twice; image, proofread, or an ask that already streamed end with rotated.
            if (!emitted[0] && (action.equals("quota") || action.equals("ask"))) {
                return exchange.send(action, payload.put("token", freshToken), forwardStream);
            }
            throw new Failure("rotated");
        }
    }

    static JSONObject run(AnimaState state, String action, JSONObject payload) throws Exception {
        // Actions other than image make one exchange with no deadline; image then polls its job
        // every 4 s within a 205 s budget.
        if (!action.equals("image")) return authorized(state, action, payload, 0L, null);
        // Délai global pour la création de l’image puis le suivi de son état.
        var deadline = SystemClock.elapsedRealtime() + 205_000;
        var accepted = authorized(state, action, payload, deadline, null);
        var job = accepted.optString("job");
        while (accepted.optBoolean("pending")) {
            // The job must be 64 hex digits, and a poll reply may leave out job but never change
            // it.
            if (!job.matches("[a-f0-9]{64}") || !accepted.optString("job", job).equals(job)) throw new Failure("invalid");
            // Fails before sleeping if the next poll would start at or past the deadline; with 3 s
            // left it stops now rather than sleeping 4 s.
            if (SystemClock.elapsedRealtime() + 4_000 >= deadline) throw new Failure("timeout");
            Thread.sleep(4_000);
            // Polls call once directly, so imageStatus carries no token and gets no retry.
            accepted = once(state, "imageStatus", new JSONObject().put("job", job), deadline);
        }
        return accepted;
    }

    static JSONObject stream(AnimaState state, JSONObject payload, Consumer<String> changed) throws Exception {
        // Accumulated answer text reaches changed, and no deadline applies.
        return authorized(state, "ask", payload, 0L, changed);
    }

    private static JSONObject once(AnimaState state, String action, JSONObject payload, long deadline) throws Exception {
        return once(state, action, payload, deadline, null);
    }

    private static JSONObject once(AnimaState state, String action, JSONObject payload, long deadline, Consumer<String> stream) throws Exception {
        if (!state.connected || !state.active()) throw new Failure("revoked");
        // auth comes from Nexus.read on state.p, while grant and origin come from the state.
        var body = request(Nexus.read(state.p), state.grant, state.origin, action, payload);
        if (stream != null) {
            // Le flux NDJSON est demandé sans compression.
            body = body.newBuilder().header("Accept", "application/x-ndjson").header("Accept-Encoding", "identity").build();
        }
        if (!state.active()) throw new Failure("revoked");
        // The body cap is 256 KiB with no deadline and 5 MiB with one, as for image calls.
        var maxBytes = deadline == 0 ? 256 * 1024 : 5 * 1024 * 1024;
        // With 30000 ms left, both the call and read timeouts become 30 s; with less than 1 ms
        // left, the call fails with timeout before sending.
        var remaining = deadline - SystemClock.elapsedRealtime();
        if (deadline != 0 && remaining < 1) throw new Failure("timeout");
        var client = deadline == 0 ? HTTP : HTTP.newBuilder()
                .callTimeout(remaining, TimeUnit.MILLISECONDS).readTimeout(remaining, TimeUnit.MILLISECONDS).build();
        var call = client.newCall(body);
        final var generation = AnimaGitHub.session(state);
        // Holds while the session value is unchanged and, for refresh, the account still matches;
        // for other actions the state must also stay active.
        BooleanSupplier allowed = () -> generation.equals(AnimaGitHub.session(state)) &&
                (action.equals("refresh") ? AnimaGitHub.sameAccount(state) : state.active());
        SharedPreferences.OnSharedPreferenceChangeListener invalidate = (preferences, changedKey) -> {
            // Annule l’appel dès que la session ou le compte ne correspond plus.
            if (!allowed.getAsBoolean()) call.cancel();
        };
        // Registered before the first allowed check, so a change landing in between still cancels
        // the call; finally always removes it.
        state.p.registerOnSharedPreferenceChangeListener(invalidate);
        try {
            if (!allowed.getAsBoolean()) {
                throw new Failure("revoked");
            }
            try (var response = call.execute()) {
                if (response.code() == 401) throw new Failure("revoked");
                // The NDJSON path needs both a stream and that content type; otherwise a streamed
                // ask falls through to the plain JSON path.
                if (stream != null && response.body() != null &&
                        response.header("Content-Type", "").startsWith("application/x-ndjson")) {
                    JSONObject result;
                    try (var reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
                        result = readStream(reader, state.sub, state.origin,
                                value -> { if (state.active()) stream.accept(value); });
                        // Rechecked after the stream ends, so a session change during reading
                        // discards the result.
                        if (!allowed.getAsBoolean()) throw new Failure("revoked");
                    }
                    return result;
                }
                // contentLength is -1 when unknown, so the copy loop below enforces the cap again.
                if (response.body() == null || !response.header("Content-Type", "").startsWith("application/json") ||
                        response.body().contentLength() > maxBytes) {
                    throw new IOException();
                }
                var bytes = new ByteArrayOutputStream();
                try (var input = response.body().byteStream()) {
                    var buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Stops as soon as the next chunk would pass the cap, so an unannounced
                        // long body never grows beyond it.
                        if (bytes.size() + read > maxBytes) throw new IOException();
                        bytes.write(buffer, 0, read);
                    }
                }
                if (!allowed.getAsBoolean()) throw new Failure("revoked");
                // decode gets the real status, so a non-200 JSON body still yields its own error
                // code.
                var result = decode(response.code(), bytes.toString("UTF-8"), state.sub);
                // The origin check applies even after decode has accepted the reply.
                if (!state.origin.equals(result.optString("origin"))) throw new Failure("revoked");
                return result;
            }
        } finally {
            state.p.unregisterOnSharedPreferenceChangeListener(invalidate);
        }
    }
}
