/*
 * Runs a page audit for a user-supplied HTTPS address against a remote service, turns the answer
 * into a view model, and also opens a few fixed Google pages in a browser. action is the entry
 * point: it validates the address, bumps a generation counter and starts a background thread
 * running audit, which posts a start request, polls every three seconds and finally builds the
 * report. Every background update goes through publish, which hops to the UI thread and drops the
 * update unless the generation still matches and close has not been called. The current state
 * lives in view, which model reads and which is redrawn through the callback after each set.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Network {
    private final Activity activity;
    private final Runnable redraw;
    /**
     * Replaced as a whole by set, and by close without a redraw; its "state" string ("idle",
     * "running", "error", "done") is what action checks to refuse a second start.
     */
    private JSONObject view = status("idle", "");
    /**
     * Incremented for each started test and on close; a background audit keeps the value it
     * started with and stops publishing once this moves on.
     */
    private volatile int generation;
    /**
     * Holds the generation whose test the user asked to cancel; -1 matches no test, because ids
     * come from ++generation starting at 0, so the first test is 1.
     */
    private volatile int cancelled = -1;
    /**
     * Set only by close and never cleared, so after close action refuses everything and publish
     * drops every pending update.
     */
    private volatile boolean closed;

    Network(Activity activity, Runnable redraw) {
        this.activity = activity;
        this.redraw = redraw;
    }

    JSONObject model() {
        return view;
    }

    /**
     * Bumping generation here makes the running audit loop see current(id) as false and exit at
     * its next check; view is reset without calling redraw.
     */
    void close() {
        closed = true;
        generation++;
        view = status("idle", "");
    }

    /**
     * put with a non-null string key and string value is not expected to throw, so a JSONException
     * is treated as impossible.
     */
    private static JSONObject status(String state, String message) {
        try {
            return new JSONObject().put("state", state).put("message", message);
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Called directly from action and from the UI-thread runnable in publish; the audit thread
     * never calls it itself.
     */
    private void set(JSONObject next) {
        view = next;
        redraw.run();
    }

    /**
     * The current check runs inside the UI-thread runnable rather than before posting, so a close
     * or a newer start that happens while the update is queued still discards it.
     */
    private void publish(int id, JSONObject next) {
        activity.runOnUiThread(() -> {
            if (current(id)) set(next);
        });
    }

    /**
     * An id stays current across a cancel, because cancelling only records the id and does not
     * change generation; this lets audit publish its final cancel message.
     */
    private boolean current(int id) {
        return !closed && generation == id;
    }

    /**
     * Tries a Custom Tabs style intent first, then a plain view intent, then tells the user with a
     * toast that no browser could open the page.
     */
    private void google(String target) {
        Uri uri = Uri.parse(target);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Bundle extras = new Bundle();
        // A null session binder in this extra is the standard way to ask a supporting browser for
        // a Custom Tab; the toolbar colour extra only matters in that case.
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(extras).putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xff21182c);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            // Reached when the first intent throws, for example when no activity resolves it; the
            // same Uri is retried without extras.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException ignoredAgain) {
                Toast.makeText(activity, "Installez un navigateur pour ouvrir Google.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Accepts only absolute https addresses of at most 2048 characters that point to a
     * public-looking named host, and returns the ASCII form; any rejection is an IOException, and
     * a malformed string fails in the URI constructor.
     */
    static String checkedUrl(String raw) throws Exception {
        if (raw.length() > 2048 || !raw.startsWith("https://")) throw new IOException();
        URI uri = new URI(raw);
        String host = uri.getHost();
        // Rejects hosts with no dot, digit-and-dot hosts such as IPv4 literals, a trailing dot, a
        // listed local suffix matched case-insensitively, user info, an explicit port, a query or
        // a fragment.
        if (host == null || !host.contains(".") || host.matches("[0-9.]+") || host.endsWith(".")
                || host.toLowerCase(Locale.ROOT).matches(".*[.](local|internal|localhost|lan|home)")
                || uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawQuery() != null
                || uri.getRawFragment() != null) throw new IOException();
        return uri.toASCIIString();
    }

    /**
     * Handles only "network-" actions and returns false for the rest. Otherwise it returns true,
     * even when nothing was done, such as a cancel with no running test or a start while one is
     * running.
     */
    boolean action(String action) {
        if (closed || action == null || !action.startsWith("network-")) return false;
        switch (action) {
            case "network-profile" -> google("https://accounts.google.com/AccountChooser?continue=https%3A%2F%2Fbusiness.google.com%2Flocations");
            case "network-profile-add" -> google("https://business.google.com/add");
            case "network-console" -> google("https://accounts.google.com/AccountChooser?continue=https%3A%2F%2Fsearch.google.com%2Fsearch-console");
            case "network-ads" -> google("https://ads.google.com/aw/overview");
            case "network-cancel" -> {
                // Only records the id; the audit thread notices at its next check, sends the
                // server cancel in its finally block and publishes the idle message.
                if ("running".equals(view.optString("state"))) {
                    cancelled = generation;
                    set(status("running", "Annulation en cours…"));
                }
            }
            default -> {
                // Expected form is network-start/<mobile|desktop>/<encoded address>; split's limit
                // of 3 keeps any slashes in the encoded address inside parts[2].
                if (!action.startsWith("network-start/")) return false;
                // A start while a test is running is swallowed so that two audits never run at
                // once.
                if ("running".equals(view.optString("state"))) return true;
                try {
                    String[] parts = action.split("/", 3);
                    if (parts.length != 3 || !parts[1].matches("mobile|desktop")) throw new IOException();
                    // The address arrives percent-encoded inside the action string, so it is
                    // decoded before validation; a failure here leaves generation unchanged.
                    String url = checkedUrl(Uri.decode(parts[2]));
                    // The new id is taken before the thread starts, so any update still queued
                    // from an older test fails current and is dropped.
                    int id = ++generation;
                    set(status("running", "Préparation du test…"));
                    new Thread(() -> audit(id, url, parts[1]), "lumen-network").start();
                } catch (Exception ignored) {
                    set(status("error", "Saisissez l’adresse HTTPS d’une page publique, sans paramètres ni identifiants."));
                }
            }
        }
        return true;
    }

    /**
     * Replaces control and invisible format characters with spaces, trims, and masks any run of 64
     * hex characters, which is the same shape as the device key, so server text cannot echo it
     * onto the screen.
     */
    private static String shortText(String value) {
        return value.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim().replaceAll("(?i)[a-f0-9]{64}", "…");
    }

    /**
     * Missing keys and JSON null both give an empty string; other values are stringified, cleaned
     * by shortText and capped at 320 characters plus an ellipsis.
     */
    private static String field(JSONObject source, String key) {
        if (source.isNull(key)) return "";
        String value = shortText(source.optString(key));
        return value.length() > 320 ? value.substring(0, 320) + "…" : value;
    }

    /**
     * Sends one form-encoded POST and returns the parsed JSON only for a 200 reply with "ok" true.
     * Codes 401 and 403 throw a Problem that asks the user to reconnect; 429 and 503 throw
     * Problems with retry advice. Every other failure ends as an IOException or a Problem carrying
     * the server's message.
     */
    private static JSONObject post(String key, String action, String argument) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://portal.example/lumen-portal-android/network.php").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(11_000);
            connection.setReadTimeout(16_000);
            connection.setRequestProperty("Origin", "https://portal.example");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The caller must pass an already-encoded argument; the callers here send only the hex
            // key and job id, a fixed strategy word and a URLEncoder-encoded address, all of which
            // are ASCII.
            byte[] body = ("device=" + key + "&action=" + action + "&" + argument).getBytes(StandardCharsets.US_ASCII);
            // Fixed-length streaming sends the body without buffering it and sets Content-Length
            // to the byte count.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            if (code == 401) throw new Problem("Vérifiez votre accès dans Lumen Hub, puis relancez le test.", true);
            if (code == 403) throw new Problem("Vérifiez le rattachement de votre portail ou votre Licence Studio Lumen dans Lumen Hub.", true);
            if (code == 429) throw new Problem("Limite de tests atteinte. Réessayez un peu plus tard.", false);
            if (code == 503) throw new Problem("Le service de test est temporairement indisponible. Réessayez dans quelques minutes.", false);
            // Redirects are not followed, so a 3xx is rejected here along with any 5xx other than
            // 503 and any reply whose content type is not JSON; a missing content type becomes the
            // text "null" and fails too.
            if (code < 200 || code >= 500 || code / 100 == 3
                    || !String.valueOf(connection.getContentType()).startsWith("application/json")) throw new IOException();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Other 4xx codes still carry a JSON body on the error stream, which is read so that
            // its message can reach the user.
            try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Stops at 512 KiB (524288 bytes); the check runs before each write, so the
                    // buffer never grows past the limit.
                    if (output.size() + read > 524288) throw new IOException();
                    output.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            // For a cancel request a server "state" of "error" is tolerated, because only "ok"
            // matters there.
            if (code != 200 || !response.optBoolean("ok") || (!"cancel".equals(action) && "error".equals(response.optString("state")))) {
                String message = field(response, "message");
                throw new Problem(message.isEmpty() ? "Test impossible. Vérifiez l’adresse de la page." : message, false);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs on the background thread. It reads and checks the device key, starts the job, then
     * loops: publish progress, sleep three seconds, check for cancel, close and the deadline, and
     * poll again. Every exit path reports through publish, so nothing reaches the screen once the
     * id is stale.
     */
    private void audit(int id, String url, String strategy) {
        String key = "";
        String job = "";
        boolean done = false;
        try {
            try {
                key = Nexus.read(Watch.prefs(activity));
            } catch (Exception unreadable) {
                key = "";
            }
            // Both an unreadable store and a key not made of exactly 64 lowercase hex characters
            // end as a reconnect Problem before any request is sent.
            if (key == null || !key.matches("[a-f0-9]{64}")) throw new Problem("Reliez votre compte dans Lumen Hub pour lancer un test.", true);
            // A cancel or close that arrives while the key is being read ends the test before the
            // start request; the finally block then sees no job id and only publishes the short
            // interruption message.
            if (!current(id) || cancelled == id) return;
            // The elapsed-time clock does not jump when the wall clock is changed; 300000 ms is
            // the five minutes named in the timeout message.
            long deadline = SystemClock.elapsedRealtime() + 300_000L;
            JSONObject response = post(key, "start", "strategy=" + strategy + "&url=" + URLEncoder.encode(url, "UTF-8"));
            String started = response.getString("id");
            // The 32-hex shape is enforced before the id goes into later poll and cancel bodies.
            if (!started.matches("[a-f0-9]{32}")) throw new IOException();
            job = started;
            while (true) {
                if (!current(id)) break;
                if (cancelled == id) break;
                // A poll reply may leave out the id, but if it carries one it must be the same
                // job.
                if (!job.equals(response.optString("id", job))) throw new IOException();
                String state = response.getString("state");
                if ("done".equals(state)) {
                    done = true;
                    publish(id, report(response.getJSONObject("result")));
                    break;
                }
                // Any state other than "done", "queued" or "running", including "error", which
                // post already turns into a Problem for start and poll, ends as a generic failure.
                if (!state.matches("queued|running")) throw new IOException();
                String message = field(response, "message");
                if (message.isEmpty()) message = "queued".equals(state) ? "Test en attente…" : "Analyse de la page en cours…";
                publish(id, status("running", message));
                // Cancel and close are checked again after the sleep, so they take effect within
                // about three seconds without sending a useless poll.
                Thread.sleep(3_000);
                if (!current(id)) break;
                if (cancelled == id) break;
                // The deadline is checked only between polls, so a single slow request can push
                // the total past five minutes by up to its connect and read timeouts.
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new Problem("Le test a dépassé cinq minutes. Relancez-le plus tard.", false);
                }
                response = post(key, "poll", "id=" + job);
            }
        } catch (Problem problem) {
            JSONObject error = status("error", problem.getMessage());
            try {
                publish(id, error.put("needsNexus", problem.connect));
            } catch (JSONException broken) {
                throw new AssertionError(broken);
            }
        } catch (Exception failure) {
            publish(id, status("error", "Impossible de terminer le test. Vérifiez votre connexion et réessayez."));
        } finally {
            // Runs after normal, failed or cancelled exits alike, but only for a cancelled id. Its
            // idle message replaces whatever error was just published, because both are queued on
            // the UI thread in order.
            if (cancelled == id) {
                String message = "Suivi du test interrompu.";
                // A started job without a result is also cancelled on the server.
                if (!job.isEmpty() && !done) {
                    message = "Suivi interrompu. Le serveur peut encore terminer le test.";
                    try {
                        post(key, "cancel", "id=" + job);
                        message = "Test annulé.";
                    } catch (Exception ignored) {
                    }
                }
                // Still subject to current(id), so if close or a newer start happened meanwhile,
                // the message is dropped.
                publish(id, status("idle", message));
            }
        }
    }

    /**
     * Every checklist row has the same three keys, and status is one of "ok", "warn" or "error".
     */
    private static void item(JSONArray target, String status, String title, String detail) throws JSONException {
        target.put(new JSONObject().put("title", title).put("detail", detail).put("status", status));
    }

    /**
     * Skips the row entirely when the key is missing or null. A present value gives an "ok" row,
     * with the text itself as detail when it is a string, and an absent or empty one gives a
     * "warn" row with the advice.
     */
    private static void presence(JSONArray target, JSONObject html, String key, String ok, String missing, String advice)
            throws JSONException {
        if (html.isNull(key)) return;
        Object value = html.get(key);
        // A boolean is used as is; any other value counts as present when its cleaned text is
        // non-empty, so a number such as 0 still counts as present.
        boolean present = value instanceof Boolean ? (Boolean) value : !field(html, key).isEmpty();
        item(target, present ? "ok" : "warn", present ? ok : missing, present ? (value instanceof String ? field(html, key) : "") : advice);
    }

    private static void pageChecks(JSONArray target, JSONObject html) throws JSONException {
        presence(target, html, "title", "Titre de page présent", "Donnez un titre à la page",
                "Indiquez le service et le nom de votre entreprise dans le titre.");
        presence(target, html, "description", "Description présente", "Rédigez une description",
                "Résumez en une ou deux phrases ce que le visiteur trouvera sur cette page.");
        // The -1 default hides the row when the count is missing; exactly one H1 is ok, and 0 or 2
        // or more gives a warning naming the count.
        if (html.optInt("h1", -1) >= 0) {
            int value = html.optInt("h1");
            item(target, value == 1 ? "ok" : "warn", value == 1 ? "Un titre principal identifiable" : "Clarifiez le titre principal",
                    value == 1 ? "" : "Titres H1 détectés · " + value + ". Utilisez un H1 pour le sujet principal et des sous-titres pour les sections.");
        }
        // Alt text is judged only when the page has at least one image and a missing-alt count was
        // reported.
        if (html.optInt("images", 0) > 0 && html.optInt("missingAlt", -1) >= 0) {
            int missing = html.optInt("missingAlt");
            item(target, missing == 0 ? "ok" : "warn",
                    missing == 0 ? "Attributs alt présents" : "Vérifiez les textes alternatifs",
                    missing == 0 ? "Vérifiez aussi que les descriptions sont pertinentes."
                            : "Images sans attribut alt · " + missing + ". Décrivez les photos utiles et laissez un attribut alt vide sur les images décoratives.");
        }
        presence(target, html, "viewport", "Affichage mobile déclaré", "Déclarez la largeur mobile", "Adaptez la fenêtre d’affichage à la largeur du téléphone.");
        presence(target, html, "lang", "Langue déclarée", "Précisez la langue", "Ajoutez la langue du document pour les lecteurs d’écran.");
        presence(target, html, "canonical", "Adresse canonique déclarée", "Vérifiez l’adresse canonique", "Si plusieurs adresses affichent le même contenu, indiquez la version de référence.");
        presence(target, html, "structured", "Données structurées détectées", "Étudiez les données structurées", "Si votre activité s’y prête, décrivez votre entreprise et ses coordonnées de façon structurée.");
        presence(target, html, "contact", "Moyen de contact détecté", "Vérifiez l’accès au contact", "Aucun moyen de contact reconnu automatiquement. Si cette page doit générer des demandes, rendez le contact facile à trouver.");
        // Matches whole words in the cleaned robots value, case-insensitively, so a value such as
        // "noindex, follow" raises the only page check with "error" status.
        if (field(html, "robots").toLowerCase(Locale.ROOT).matches(".*\\b(noindex|none)\\b.*")) {
            item(target, "error", "Indexation désactivée", "Si cette page doit apparaître sur Google, vérifiez la directive robots qui bloque son indexation.");
        }
    }

    /**
     * Maps audit ids to short advice; unknown ids give an empty string, and report then shows only
     * the display value.
     */
    private static String advice(String id) {
        return switch (id) {
            case "first-contentful-paint", "speed-index" -> "Chargez en priorité le texte et les styles visibles dès l’arrivée.";
            case "largest-contentful-paint" -> "Allégez le visuel principal et chargez-le dès l’ouverture de la page.";
            case "total-blocking-time" -> "Différez les scripts secondaires pour laisser la page répondre aux gestes.";
            case "cumulative-layout-shift" -> "Réservez la place des images, des vidéos et des bannières avant leur chargement.";
            case "render-blocking-insight" -> "Réservez le chargement immédiat aux styles et scripts indispensables.";
            case "image-delivery-insight" -> "Redimensionnez les photos à la taille affichée et utilisez WebP ou AVIF.";
            case "cache-insight", "uses-long-cache-ttl" -> "Prolongez la mise en cache des fichiers qui changent rarement.";
            case "unminified-javascript", "unminified-css" -> "Compressez les fichiers avant leur publication.";
            case "document-latency-insight" -> "Réduisez les redirections et vérifiez le temps de réponse de l’hébergement.";
            case "color-contrast" -> "Renforcez le contraste entre le texte et son fond.";
            case "tap-targets", "target-size" -> "Agrandissez les zones tactiles et espacez les boutons.";
            case "heading-order" -> "Organisez vos titres par niveau, sans sauter de niveau.";
            case "button-name", "link-name" -> "Donnez à chaque commande un nom qui indique son action.";
            default -> "";
        };
    }

    /**
     * Builds the "done" view from a result object, with each section optional. Scores, metric
     * ratings and checklist items are collected separately, and an empty combined result becomes
     * an "error" view instead.
     */
    static JSONObject report(JSONObject result) throws JSONException {
        JSONArray scores = new JSONArray();
        JSONArray ratings = new JSONArray();
        JSONArray items = new JSONArray();
        JSONObject rawScores = result.optJSONObject("scores");
        JSONObject rawMetrics = result.optJSONObject("metrics");
        JSONObject html = result.optJSONObject("html");
        if (rawScores != null) {
            String[][] categories = {{"performance", "Performances"}, {"accessibility", "Accessibilité"},
                    {"best-practices", "Bonnes pratiques"}, {"seo", "Référencement"}};
            for (String[] category : categories) {
                double value = rawScores.optDouble(category[0], Double.NaN);
                // NaN fails both comparisons, so missing or non-numeric scores and anything
                // outside 0 to 100 are dropped; 87.6 becomes 88.
                if (value >= 0 && value <= 100) scores.put(new JSONObject().put("title", category[1]).put("score", Math.round(value)));
            }
        }
        if (rawMetrics != null) {
            String[][] labels = {{"first-contentful-paint", "Premier contenu visible", "Délai avant le premier texte ou visuel."},
                    {"largest-contentful-paint", "Contenu principal", "Délai avant l’affichage du plus grand élément visible."},
                    {"total-blocking-time", "Temps de blocage", "Temps pendant lequel la page risque de ne pas répondre aux gestes."},
                    {"cumulative-layout-shift", "Stabilité visuelle", "Plus ce nombre est proche de zéro, moins les éléments se déplacent."},
                    {"speed-index", "Vitesse d’affichage", "Temps estimé pour remplir visuellement l’écran."}};
            for (String[] label : labels) {
                double value = rawMetrics.optDouble(label[0], Double.NaN);
                if (!Double.isFinite(value) || value < 0) continue;
                // With French formatting, layout shift 0.1234 shows as "0,123", 850 ms as "850
                // ms", and 2345 ms as "2,35 s".
                String text = label[0].equals("cumulative-layout-shift") ? String.format(Locale.FRANCE, "%.3f", value)
                        : value < 1000 ? String.format(Locale.FRANCE, "%.0f ms", value)
                        : String.format(Locale.FRANCE, "%.2f s", value / 1000);
                ratings.put(new JSONObject().put("title", label[1]).put("value", text).put("detail", label[2]));
            }
        }
        if (html != null) pageChecks(items, html);
        JSONArray audits = result.optJSONArray("audits");
        if (audits != null) {
            // At most the first 200 entries are read, so a very large audit list cannot flood the
            // checklist.
            for (int index = 0; index < audits.length() && index < 200; index++) {
                JSONObject audit = audits.optJSONObject(index);
                if (audit == null) continue;
                double score = audit.optDouble("score", Double.NaN);
                String title = field(audit, "title");
                // Needs a non-empty title and a score within 0 to 1; NaN fails the test and is
                // skipped.
                if (title.isEmpty() || !(score >= 0 && score <= 1)) continue;
                String value = field(audit, "displayValue");
                // A score of 0.9 or more is "ok" with no advice, below 0.5 is "error", and between
                // the two is "warn". For example, 0.7 with display value "1,2 s" gives "1,2 s · "
                // followed by the advice for its id.
                String advice = score < 0.9 ? advice(field(audit, "id")) : "";
                item(items, score >= 0.9 ? "ok" : score < 0.5 ? "error" : "warn", title,
                        value + (!value.isEmpty() && !advice.isEmpty() ? " · " : "") + advice);
            }
        }
        int count = scores.length() + ratings.length() + items.length();
        if (count == 0) return status("error", "Aucun résultat exploitable. Réessayez plus tard.");
        // The presence of any category score decides which disclaimer and source label the view
        // shows.
        boolean simulated = scores.length() > 0;
        return status("done", simulated ? "Mesure simulée sur une page. Les résultats peuvent varier d’un test à l’autre."
                        : "Analyse partielle. Les scores Lighthouse sont indisponibles.")
                .put("url", field(result, "url"))
                .put("strategy", field(result, "strategy"))
                .put("source", simulated ? "Lighthouse · Studio Lumen" : "Studio Lumen")
                .put("updated", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.FRANCE).format(new Date()))
                .put("scores", scores)
                .put("metrics", ratings)
                .put("items", items);
    }

    /**
     * Carries a message meant for the user; connect becomes "needsNexus" in the error view when
     * the account link must be renewed.
     */
    private static final class Problem extends IOException {
        final boolean connect;

        Problem(String message, boolean reconnect) {
            super(message);
            connect = reconnect;
        }
    }
}
