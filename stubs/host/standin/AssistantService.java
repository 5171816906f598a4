/*
 * Stand-in for https://service.example/portal/api.php, the Anima assistant service that AnimaClient
 * calls. It knows the caller by the account's Nexus device key, checks the portal it names, and every
 * reply carries the account's sub and echoes the origin. No language model and no GitHub here: the
 * GitHub device sign-in is confirmed at the first poll after the code was shown, and tokens are the
 * stand-in's own. Answers are computed from the question: the app's guide catalogue
 * (src/main/assets/anima/knowledge.json) is searched for it, or it is restated; a page to analyse is
 * loaded and read, an excerpt measured, a text proofread by French typographic rules, and an image is
 * a JPEG drawn from the prompt's words. Quotas count what each account used this month.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

final class AssistantService {
    /** A GitHub access (or refresh) token of this stand-in, for one account. */
    private record Token(String sub, String login, long until) {}

    private static final Map<String, Token> TOKENS = new ConcurrentHashMap<>(), REFRESH = new ConcurrentHashMap<>();
    /** Device sign-ins waiting for their first poll: device code → account sub and end. */
    private static final Map<String, Token> PAIRS = new ConcurrentHashMap<>();
    private static final Set<String> POLLED = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> PROFESSIONS = new ConcurrentHashMap<>(), IMAGES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> USED = new ConcurrentHashMap<>();
    private static final int REQUESTS = 300, PICTURES = 50;

    private AssistantService() {}

    static void register() {
        StandIn.route("service.example", "/portal/api.php", AssistantService::serve);
    }

    private static void serve(StandIn.Call call) throws Exception {
        Accounts.Account account = Accounts.byNexus(call.field("device"));
        String grant = call.field("grant"), origin = call.field("origin"), action = call.field("action");
        Accounts.Portal portal = account == null ? null : account.portal(grant);
        // A live account's key, and no portal or one of its own under its own origin.
        if (!call.method().equals("POST") || !"https://service.example".equals(call.header("Origin"))
                || account == null || account.ended()
                || !(grant.isEmpty() && origin.isEmpty() || portal != null && portal.origin.equals(origin))) {
            call.json(401, new JSONObject().put("ok", false).put("error", "revoked"));
            return;
        }
        String sub = account.sub, month = "|" + YearMonth.now(ZoneOffset.UTC);
        JSONObject reply = new JSONObject().put("ok", true).put("sub", sub).put("origin", origin);
        Token token = TOKENS.get(call.field("token"));
        if (Set.of("ask", "proofread", "quota", "image").contains(action)
                && (token == null || !token.sub.equals(sub) || token.until < System.currentTimeMillis())) {
            call.json(403, reply.put("ok", false).put("error", "github_revoked"));
            return;
        }
        String question = call.field("question").trim();
        if (Set.of("ask", "proofread", "image").contains(action)) {
            int counted = action.equals("image") ? PICTURES : REQUESTS;
            String key = sub + (action.equals("image") ? "|image" : "|ask") + month;
            if (question.isEmpty() || question.codePointCount(0, question.length()) > 3000) {
                call.json(400, reply.put("ok", false).put("error", "invalid"));
                return;
            }
            if (USED.merge(key, 1, Integer::sum) > counted) {
                call.json(429, reply.put("ok", false).put("error", "quota"));
                return;
            }
        }
        switch (action) {
            case "profile" -> reply.put("tier", portal == null ? account.tier : portal.tier).put("live", true)
                    .put("oauth", true).put("web", true).put("profession", PROFESSIONS.getOrDefault(sub, ""));
            case "save" -> {
                PROFESSIONS.put(sub, call.field("profession").trim());
                reply.put("profession", PROFESSIONS.get(sub));
            }
            case "pair" -> {
                String code = Accounts.hex(4).toUpperCase(Locale.ROOT), device = "dc_" + Accounts.hex(20);
                PAIRS.put(device, new Token(sub, "", System.currentTimeMillis() + 900_000));
                reply.put("verificationUri", "https://github.com/login/device")
                        .put("code", code.substring(0, 4) + "-" + code.substring(4)).put("deviceCode", device)
                        .put("interval", 5).put("expiresIn", 900);
            }
            case "poll" -> {
                String device = call.field("deviceCode");
                Token pair = PAIRS.get(device);
                if (pair == null || !pair.sub.equals(sub) || pair.until < System.currentTimeMillis()) {
                    call.json(400, reply.put("ok", false).put("error", pair == null || !pair.sub.equals(sub) ? "invalid" : "expired"));
                    return;
                }
                // The second poll for a device code issues tokens with no step by the user,
                // whereas GitHub's device flow keeps answering pending until the user enters the
                // code.
                if (POLLED.add(device)) reply.put("pending", true).put("interval", 5);
                else {
                    PAIRS.remove(device);
                    issue(reply, sub, login(account));
                }
            }
            case "connect" -> {
                // A pasted personal token: kept as this account's, with no end.
                TOKENS.put(call.field("token"), new Token(sub, login(account), Long.MAX_VALUE));
                reply.put("login", login(account)).put("web", true);
            }
            case "refresh" -> {
                Token old = REFRESH.remove(call.field("refreshToken"));
                if (old == null || !old.sub.equals(sub)) {
                    call.json(403, reply.put("ok", false).put("error", "github_revoked"));
                    return;
                }
                issue(reply, sub, old.login);
            }
            case "ask" -> {
                ask(call, reply, question);
                if (String.valueOf(call.header("Accept")).startsWith("application/x-ndjson")) {
                    StringBuilder lines = new StringBuilder(new JSONObject().put("ready", true).put("sub", sub)
                            .put("origin", origin) + "\n");
                    for (String part : reply.getString("answer").split("(?<= )"))
                        lines.append(new JSONObject().put("delta", part)).append('\n');
                    call.reply(200, "application/x-ndjson", lines.append(reply).append('\n').toString());
                    return;
                }
            }
            case "proofread" -> reply.put("answer", proofread(question));
            case "quota" -> {
                String reset = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).toString();
                reply.put("quotas", new JSONArray()
                        .put(quota("Requêtes premium", REQUESTS, USED.getOrDefault(sub + "|ask" + month, 0), reset))
                        .put(quota("Images", PICTURES, USED.getOrDefault(sub + "|image" + month, 0), reset))
                        .put(new JSONObject().put("name", "Discussion").put("unlimited", true)));
            }
            case "image" -> {
                String job = Accounts.hex(32);
                IMAGES.put(job, sub + "\n" + question);
                reply.put("pending", true).put("job", job);
            }
            case "imageStatus" -> {
                String job = IMAGES.remove(call.field("job"));
                if (job == null || !job.startsWith(sub + "\n")) {
                    call.json(400, reply.put("ok", false).put("error", "invalid"));
                    return;
                }
                reply.put("mime", "image/jpeg").put("image",
                        Base64.getEncoder().encodeToString(picture(job.substring(sub.length() + 1))));
            }
            default -> {
                call.json(400, reply.put("ok", false).put("error", "invalid"));
                return;
            }
        }
        call.json(200, reply);
    }

    private static String login(Accounts.Account account) {
        String login = account.username.replaceAll("[^A-Za-z0-9._-]", "");
        return login.isEmpty() ? "anima-" + account.sub.substring(0, 8) : login.substring(0, Math.min(100, login.length()));
    }

    private static void issue(JSONObject reply, String sub, String login) throws Exception {
        String token = "gho_" + Accounts.hex(18), refresh = "ghr_" + Accounts.hex(18);
        TOKENS.put(token, new Token(sub, login, System.currentTimeMillis() + 28_800_000));
        REFRESH.put(refresh, new Token(sub, login, 0));
        reply.put("token", token).put("login", login).put("expiresIn", 28800).put("refreshToken", refresh)
                .put("refreshExpiresIn", 15_811_200).put("web", true);
    }

    private static JSONObject quota(String name, int total, int used, String reset) throws Exception {
        int remaining = Math.max(0, total - used);
        return new JSONObject().put("name", name).put("unlimited", false).put("remaining", remaining)
                .put("total", total).put("percent", remaining * 100.0 / total).put("reset", reset).put("overage", false);
    }

    /** Lowercase words of four letters or more, accents removed. */
    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").split("[^a-z0-9]+"))
            if (word.length() > 3) words.add(word.replaceAll("s$", ""));
        return words;
    }

    private static void ask(StandIn.Call call, JSONObject reply, String question) throws Exception {
        String url = call.field("analysisUrl"), excerpt = call.field("pageExcerpt");
        JSONArray guides = new JSONArray(), sources = new JSONArray();
        String answer;
        if (!url.isEmpty()) {
            try {
                Document page = NetworkAudit.load(url, new long[3]);
                String text = page.body().text();
                answer = "La page « " + page.title() + " » compte " + text.split("\\s+").length + " mots (titres : "
                        + page.select("h1, h2, h3").size() + ", images : " + page.select("img").size()
                        + "). Titre principal : « " + page.select("h1").text() + " ». Description : « "
                        + page.select("meta[name=description]").attr("content") + " ». Votre demande : « " + question + " ».";
                sources.put(new JSONObject().put("url", url).put("title", page.title()));
                reply.put("analysisStatus", "complete");
            } catch (Exception unreadable) {
                answer = "Je n’ai pas pu lire la page " + url + ". Ouvrez-la pour choisir un extrait à analyser.";
                reply.put("analysisStatus", "unavailable");
            }
        } else if (!excerpt.isEmpty()) {
            answer = "L’extrait compte " + excerpt.trim().split("\\s+").length + " mots. Il commence par : « "
                    + excerpt.trim().split("(?<=[.!?])\\s+")[0] + " ». Votre demande : « " + question + " ».";
            reply.put("analysisStatus", "complete");
        } else {
            // The guides that share the most words with the question, titles first; the current
            // screen's own guide breaks ties.
            JSONArray articles;
            try {
                articles = new JSONObject(Files.readString(Path.of("src/main/assets/anima/knowledge.json")))
                        .getJSONArray("articles");
            } catch (Exception missing) {
                articles = new JSONArray();
            }
            Set<String> asked = words(question);
            List<JSONObject> found = new ArrayList<>();
            for (int index = 0; index < articles.length(); index++) {
                JSONObject article = articles.getJSONObject(index);
                int score = 0;
                for (String word : asked)
                    score += words(article.getString("title")).contains(word) ? 6
                            : words(article.optJSONArray("keywords") + " " + article.getString("category")).contains(word) ? 3
                            : words(article.getString("summary") + " " + article.optJSONArray("steps")).contains(word) ? 1 : 0;
                if (score > 0) found.add(article.put("score", score * 2 + (article.optString("action").equals(call.field("screen")) ? 1 : 0)));
            }
            found.sort((a, b) -> b.optInt("score") - a.optInt("score"));
            if (found.isEmpty()) answer = "Aucun guide du portail ne répond à « " + question
                    + " ». Précisez l’écran ou la tâche concernés (devis, factures, Anima Mail…).";
            else {
                JSONObject best = found.get(0);
                StringBuilder text = new StringBuilder("Pour « " + question + " » : " + best.getString("title") + ".\n\n"
                        + best.getString("summary"));
                JSONArray steps = best.optJSONArray("steps");
                for (int index = 0; steps != null && index < steps.length(); index++)
                    text.append("\n").append(index + 1).append(". ").append(steps.getString(index));
                for (int index = 0; index < Math.min(3, found.size()); index++) {
                    guides.put(found.get(index).getString("id"));
                    if (index > 0) text.append(index == 1 ? "\n\nVoir aussi : " : ", ").append(found.get(index).getString("title"));
                }
                answer = text.toString();
            }
        }
        reply.put("answer", answer).put("guides", guides).put("sources", sources);
    }

    /** French typography: single spaces, curly apostrophes, no-break space before ; : ! ?, capitals, a final stop. */
    static String proofread(String text) {
        String fixed = text.replaceAll("[ \\t]+", " ").replace('\'', '’').replaceAll(" ([,.])", "$1")
                .replaceAll(",(?=[^\\s\\d])", ", ").replaceAll("\\s*([;:!?])(?=\\s|$|\\p{L})", "\u00a0$1").replaceAll("([;:!?])(?=\\p{L})", "$1 ").trim();
        StringBuilder out = new StringBuilder(fixed);
        for (int index = 0; index < out.length(); index++)
            if (index == 0 || index > 1 && out.charAt(index - 1) == ' ' && ".!?".indexOf(out.charAt(index - 2)) >= 0)
                out.setCharAt(index, Character.toUpperCase(out.charAt(index)));
        if (".!?…»)".indexOf(out.charAt(out.length() - 1)) < 0) out.append('.');
        return out.toString();
    }

    /** A JPEG drawn from the prompt: a background from the whole text, one shape per word. */
    private static byte[] picture(String prompt) throws Exception {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(Color.getHSBColor((prompt.hashCode() & 0xffff) / 65536f, 0.35f, 0.35f));
        canvas.fillRect(0, 0, 512, 512);
        String[] words = prompt.split("\\s+");
        for (int index = 0; index < Math.min(words.length, 40); index++) {
            int hash = words[index].hashCode(), size = 40 + (hash >>> 8 & 0x7f);
            canvas.setColor(Color.getHSBColor((hash & 0xff) / 256f, 0.7f, 0.95f));
            int x = (hash >>> 12 & 0x1ff) - size / 2, y = (index * 97 + (hash >>> 20 & 0xff)) % 512 - size / 2;
            if (words[index].length() % 2 == 0) canvas.fillOval(x, y, size, size);
            else canvas.fillRect(x, y, size, size * 2 / 3);
        }
        canvas.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", output);
        return output.toByteArray();
    }
}
