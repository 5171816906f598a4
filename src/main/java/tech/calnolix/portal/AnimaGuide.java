/*
 * Loads a versioned JSON catalogue of French help articles, validates each entry, and answers
 * free-text searches over them. The constructor fills `articles` in file order. The first `find`
 * call builds a word index from those articles. Every later search reuses that index. Text is
 * compared only after `normal` and `words` reduce it to accent-free, lowercase, singularised terms
 * with stop words removed. `route` and `actions` hold the page keys that article actions may use.
 * `draft` produces fill-in French templates for quotes, posts and follow-ups.
 */
package tech.calnolix.portal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnimaGuide {
    /**
     * Maps each page key to its French label, in insertion order. It is wrapped read-only, so
     * callers can look keys up but cannot add to it.
     */
    static final Map<String, String> actions;
    /**
     * Stop words are matched after `normal` has run, so they are listed lowercase and without
     * accents.
     */
    private static final Set<String> STOP = new HashSet<>(java.util.Arrays.asList("comment","faire","pour","avec","dans","sur","une","des","les","mon","mes","ton","son","ses","est","que","qui","puis","veux","peux","besoin","aide","moi","bonjour","merci","anima","portal","avoir","voudrais","suis","dois","par","aux","quel","quelle","quels","quelles"));
    final Map<String, Article> articles = new LinkedHashMap<>();
    /**
     * This list stays empty until the first `find` call fills it. It is never rebuilt, so it
     * reflects the articles present at that moment.
     */
    private final List<Index> index = new ArrayList<>();
    AnimaGuide(String json) throws Exception { JSONObject data = new JSONObject(json); if (data.getInt("version") != 1) throw new IOException(); JSONArray values = data.getJSONArray("articles"); for (int i = 0; i < values.length(); i++) { JSONObject item = values.getJSONObject(i); String id = item.getString("id"); String image = item.optString("image"), action = item.optString("action"); if (!id.matches("[A-Za-z0-9_-]{1,90}") || articles.containsKey(id) || !(image.isEmpty() || image.matches("anima/help/[A-Za-z0-9_-]+\\.webp")) || (!action.isEmpty() && route(action).isEmpty())) throw new IOException(); articles.put(id, new Article(id, item.getString("title"), item.getString("category"), strings(item.optJSONArray("keywords")), item.getString("summary"), strings(item.optJSONArray("steps")), image, item.optString("caption"), action, strings(item.optJSONArray("related")))); } }
    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("home", "Accueil"); map.put("nexus", "Anima Nexus"); map.put("network", "Anima Network"); map.put("settings", "Réglages"); map.put("alerts", "Alertes"); map.put("news", "Actualités");
        map.put("shop", "Boutique"); map.put("clients", "Clients"); map.put("quotes", "Devis"); map.put("invoices", "Factures"); map.put("billing", "Mon entreprise");
        map.put("mail", "Anima Mail"); map.put("business", "Anima Business"); map.put("chat", "Messages et vocaux"); map.put("form", "Demandes de contact"); map.put("video", "Visioconférence"); map.put("audio", "Direct audio"); map.put("stats", "Audience");
        map.put("admin", "Éditeur du site"); map.put("multisite-create", "Créer un site"); map.put("multisite-sites", "Mes sites"); map.put("website", "Site UX Anima"); map.put("connect", "Compte Anima"); map.put("update", "Mises à jour");
        actions = Collections.unmodifiableMap(map);
    }
    record Article(String id, String title, String category, List<String> keywords, String summary, List<String> steps, String image, String caption, String action, List<String> related) { }
    record Hit(Article article, int score) { }
    private record Index(Article article, Set<String> title, Set<String> keys, Set<String> body) { }
    /**
     * Returns "" for keys not in `actions`. Six keys gain a prefix: "home" becomes "page-home",
     * while "shop" stays "shop".
     */
    static String route(String value) { if (!actions.containsKey(value)) return ""; switch (value) { case "home": case "nexus": case "network": case "settings": case "alerts": case "news": return "page-" + value; default: return value; } }
    // Reads a UTF-8 asset, refusing anything larger than 2 MiB.
    static String asset(Context context, String name) throws IOException { try (InputStream input = context.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] data = new byte[8192]; for (int n; (n = input.read(data)) != -1;) { if (output.size() + n > 2_097_152) throw new IOException(); output.write(data, 0, n); } return output.toString("UTF-8"); } }
    /**
     * A null array gives an empty list. Non-string and empty elements are skipped silently.
     */
    static List<String> strings(JSONArray values) { List<String> out = new ArrayList<>(); if (values == null) return out; for (int i = 0; i < values.length(); i++) { Object item = values.opt(i); if (item instanceof String && !((String) item).isEmpty()) out.add((String) item); } return out; }
    /**
     * Lowercases, folds "œ" to "oe", strips accents through NFD decomposition, then collapses
     * every other run of characters into one space. For example, "Œuvre à créer !" becomes "oeuvre
     * a creer".
     */
    static String normal(String value) { return Normalizer.normalize(value.toLowerCase(Locale.ROOT).replace("œ", "oe"), Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replaceAll("[^a-z0-9]+", " ").trim(); }
    /**
     * Drops a single trailing "s" from words longer than four letters: "factures" becomes
     * "facture" and "devis" becomes "devi". Words such as "adresss" ending in "ss", and short
     * words like "mais", are left as they are.
     */
    private static String stem(String word) { return word.length() > 4 && word.endsWith("s") && !word.endsWith("ss") ? word.substring(0, word.length() - 1) : word; }
    /**
     * Keeps one-letter words out of the set, as well as stop words. "Comment créer mes factures"
     * yields only {"creer", "facture"}.
     */
    static Set<String> words(String value) { Set<String> out = new LinkedHashSet<>(); for (String word : normal(value).split(" ")) if (word.length() > 1 && !STOP.contains(word)) out.add(stem(word)); return out; }
    // Scores title matches highest, then keywords, then body text; articles for the current page get a bonus.
    List<Article> find(String query, String page, int max) { if (index.isEmpty()) for (Article article : articles.values()) index.add(new Index(article, words(article.title()), words(article.category() + " " + String.join(" ", article.keywords())), words(article.summary() + " " + String.join(" ", article.steps())))); Set<String> terms = words(query); List<Hit> hits = new ArrayList<>(); for (Index row : index) { Article article = row.article(); int score = 0; for (String term : terms) score += row.title().contains(term) ? 12 : row.keys().contains(term) ? 7 : row.body().contains(term) ? 2 : 0; if (score == 0 && !query.trim().isEmpty()) continue; if (article.action().equals(page)) score += 4; hits.add(new Hit(article, score)); } hits.sort((a, b) -> Integer.compare(b.score(), a.score())); List<Article> out = new ArrayList<>(); for (Hit hit : hits) { if (out.size() == max) break; out.add(hit.article()); } return out; }
    /**
     * An empty `business` becomes "[votre métier]". Any unrecognised `kind` falls through to an
     * instruction prompt that inserts `request` as given, even when it is empty.
     */
    static String draft(String kind, String business, String request) { String work = business.isEmpty() ? "[votre métier]" : business; switch (kind) { case "devis": return "Devis à compléter · " + work + "\n\nClient et adresse : [à préciser]\nObjet : " + (request.isEmpty() ? "[prestation]" : request) + "\n\n1. Préparation et protection · [quantité] × [prix HT]\n2. Fournitures et intervention · [quantité] [unité] × [prix HT]\n3. Nettoyage et fin de chantier · [prix HT]\n\nÀ vérifier avant édition : mesures, TVA applicable, délais, conditions et durée de validité."; case "publication": return "Un aperçu de notre métier · " + work + "\n\nÀ [ville], notre client souhaitait [objectif]. Nous avons commencé par [diagnostic], puis réalisé [intervention]. Le résultat : [bénéfice constaté].\n\nVous préparez un projet similaire ? Contactez-nous pour en parler.\n[coordonnées]"; case "relance": return "Objet — Suite à notre devis [référence]\n\nBonjour [nom],\n\nAvez-vous pu consulter notre proposition pour [prestation] ? Je reste disponible pour préciser le détail des travaux ou convenir d’une date avec vous.\n\nBien cordialement,\n[signature]"; default: return "Activité : " + work + "\n\nDemande : " + request + "\n\nPrépare une proposition adaptée. Indique les éléments manquants et demande mon accord avant toute publication, tout envoi ou toute modification."; } }
}
