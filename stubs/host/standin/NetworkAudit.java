/*
 * Stand-in for https://portal.example/lumen-portal-android/network.php, the page audit that Network
 * starts, polls and cancels with the account's Nexus device key. Lighthouse is not run: the stand-in
 * loads the page itself (through this machine's hosts file, so here only the stand-in's own hosts
 * answer), times it and reads its HTML, and from those computes simulated scores, timings (a mobile
 * test counts four times slower) and checks, in the result shape that Network.report reads.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * serve() checks each call, then starts, polls or cancels an audit job kept in a static map under
 * a random 32-hex id. A start runs audit() on its own thread, which sets the job's volatile result
 * or error, so a poll before that reports the job as running. Only the device key that started a
 * job may poll or cancel it, and a cancel only removes the job from the map, so its thread still
 * runs to the end. load() reads the page into memory and fills a three-slot array with the ms to
 * the response code, the total ms and the byte count. audit() derives every score and metric from
 * these and from element counts in the parsed HTML, each score rounded and held between 0 and 100.
 */
final class NetworkAudit {
    private static final class Job {
        final String device, url, strategy;
        volatile JSONObject result;
        volatile String error;

        Job(String device, String url, String strategy) {
            this.device = device;
            this.url = url;
            this.strategy = strategy;
        }
    }

    private static final Map<String, Job> JOBS = new ConcurrentHashMap<>();

    private NetworkAudit() {}

    static void register() {
        StandIn.route("portal.example", "/lumen-portal-android/network.php", NetworkAudit::serve);
    }

    /** Loads an https page (no redirects, 5 MiB at most); timing gets the first-byte and total ms and the size. */
    static Document load(String url, long[] timing) throws IOException {
        long start = System.nanoTime();
        HttpsURLConnection connection = (HttpsURLConnection) URI.create(url).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        try {
            int status = connection.getResponseCode();
            timing[0] = (System.nanoTime() - start) / 1_000_000;
            if (status != 200) throw new IOException("la page répond " + status);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; body.write(buffer, 0, read))
                    if (body.size() > 5 << 20) throw new IOException("la page est trop lourde");
            }
            timing[1] = (System.nanoTime() - start) / 1_000_000;
            timing[2] = body.size();
            return Jsoup.parse(body.toString(StandardCharsets.UTF_8), url);
        } finally {
            connection.disconnect();
        }
    }

    private static void serve(StandIn.Call call) throws Exception {
        String device = call.field("device"), id = call.field("id");
        Accounts.Account account = Accounts.byNexus(device);
        if (!call.method().equals("POST") || !Accounts.CENTRAL.equals(call.header("Origin")) || account == null) {
            call.json(401, new JSONObject().put("ok", false));
            return;
        }
        if (account.ended()) {
            call.json(403, new JSONObject().put("ok", false));
            return;
        }
        JSONObject reply = new JSONObject().put("ok", true);
        switch (call.field("action")) {
            case "start" -> {
                String url = call.field("url"), strategy = call.field("strategy");
                if (!url.startsWith("https://") || !strategy.matches("mobile|desktop")) {
                    call.json(400, reply.put("ok", false).put("message", "Adresse ou mode de test invalide."));
                    return;
                }
                Job job = new Job(device, url, strategy);
                id = Accounts.hex(16);
                JOBS.put(id, job);
                new Thread(() -> audit(job), "network-audit").start();
                reply.put("id", id).put("state", "running");
            }
            case "poll", "cancel" -> {
                Job job = JOBS.get(id);
                if (job == null || !job.device.equals(device)) {
                    call.json(404, reply.put("ok", false).put("message", "Ce test n’existe plus. Relancez-le."));
                    return;
                }
                if (call.field("action").equals("cancel")) {
                    JOBS.remove(id);
                    reply.put("id", id).put("state", "cancelled");
                } else if (job.error != null) reply.put("id", id).put("state", "error").put("message", job.error);
                else if (job.result != null) reply.put("id", id).put("state", "done").put("result", job.result);
                else reply.put("id", id).put("state", "running").put("message", "Chargement de " + URI.create(job.url).getHost() + "…");
            }
            default -> {
                call.json(400, reply.put("ok", false));
                return;
            }
        }
        call.json(200, reply);
    }

    private static void audit(Job job) {
        try {
            long[] timing = new long[3];
            Document page = load(job.url, timing);
            int factor = job.strategy.equals("mobile") ? 4 : 1;
            int images = page.select("img").size(), missingAlt = page.select("img:not([alt])").size(),
                    unsized = page.select("img:not([width]), img:not([height])").size(),
                    blocking = page.select("head script[src]:not([async]):not([defer]), head link[rel=stylesheet]").size(),
                    scripts = page.select("script").size(), h1 = page.select("h1").size(),
                    unnamed = page.select("a[href]").stream().filter(link -> link.text().isBlank()
                            && link.attr("aria-label").isBlank()).toList().size();
            String robots = page.select("meta[name=robots]").attr("content");
            boolean viewport = !page.select("meta[name=viewport]").isEmpty(), lang = !page.select("html[lang]").isEmpty();
            JSONObject html = new JSONObject().put("title", page.title())
                    .put("description", page.select("meta[name=description]").attr("content")).put("h1", h1)
                    .put("images", images).put("missingAlt", missingAlt).put("viewport", viewport)
                    .put("lang", page.select("html").attr("lang")).put("canonical", page.select("link[rel=canonical]").attr("href"))
                    .put("structured", !page.select("script[type=application/ld+json]").isEmpty())
                    .put("contact", !page.select("a[href^=mailto:], a[href^=tel:], form").isEmpty()).put("robots", robots);
            double kib = timing[2] / 1024.0, fcp = factor * (timing[0] + 100 + 120 * blocking),
                    lcp = fcp + factor * (timing[1] - timing[0] + 2 * kib + 60 * images), tbt = factor * 40 * scripts,
                    cls = Math.min(1, 0.05 * unsized);
            JSONObject scores = new JSONObject()
                    .put("performance", clamp(100 - (lcp - 1200) / 60 - tbt / 20 - cls * 100))
                    .put("accessibility", clamp(100 - 10 * Math.min(missingAlt, 4) - (lang ? 0 : 10) - (h1 == 1 ? 0 : 8) - 5 * unnamed))
                    .put("best-practices", clamp(100 - (viewport ? 0 : 20) - 10 * page.select("[src^=http:]").size()))
                    .put("seo", clamp(100 - (page.title().isBlank() ? 20 : 0) - (html.getString("description").isBlank() ? 15 : 0)
                            - (html.getString("canonical").isBlank() ? 5 : 0) - (robots.matches("(?i).*\\b(noindex|none)\\b.*") ? 40 : 0)));
            JSONObject metrics = new JSONObject().put("first-contentful-paint", fcp).put("largest-contentful-paint", lcp)
                    .put("total-blocking-time", tbt).put("cumulative-layout-shift", cls).put("speed-index", (fcp + lcp) / 2);
            JSONArray audits = new JSONArray()
                    .put(audit("render-blocking-insight", "Ressources qui bloquent l’affichage",
                            Math.max(0, 1 - 0.25 * blocking), blocking + " ressource(s)"))
                    .put(audit("document-latency-insight", "Temps de réponse du document",
                            timing[0] < 600 ? 1 : timing[0] < 1500 ? 0.6 : 0.2, timing[0] + " ms"))
                    .put(audit("image-delivery-insight", "Poids de la page", kib < 500 ? 1 : kib < 1500 ? 0.6 : 0.3,
                            Math.round(kib) + " Kio"))
                    .put(audit("link-name", "Liens sans nom", unnamed == 0 ? 1 : 0.4, unnamed + " lien(s)"));
            job.result = new JSONObject().put("url", job.url).put("strategy", job.strategy).put("scores", scores)
                    .put("metrics", metrics).put("html", html).put("audits", audits);
        } catch (Exception e) {
            String reason = String.valueOf(e.getMessage());
            job.error = "La page n’a pas pu être chargée : " + (reason.startsWith("la page") ? reason : "adresse injoignable") + ".";
        }
    }

    private static long clamp(double score) { return Math.max(0, Math.min(100, Math.round(score))); }

    private static JSONObject audit(String id, String title, double score, String value) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("score", score).put("displayValue", value);
    }
}
