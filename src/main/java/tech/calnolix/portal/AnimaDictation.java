/*
 * Cleans up speech-recognition text for the portal's assistant. vocabulary parses a user list of
 * "spoken=written" lines. That list feeds two methods. bias builds a de-duplicated phrase list
 * from the vocabulary, the page title and host, fixed product names, and trade terms chosen by the
 * title. correct rewrites known spoken forms into written ones everywhere except protected spans
 * such as links. choices keeps up to five recognition results, puts each corrected form before its
 * raw form, and appends the given source text, dropping duplicates.
 */
package tech.calnolix.portal;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnimaDictation {
    /**
     * Reads one entry per non-blank line. A line with no '=' maps a word to itself, so "Copilot"
     * gives Copilot→Copilot, while "a=b=c" throws. Both sides must pass word. The size check runs
     * before put, so a 41st non-blank line throws even when its key repeats. A repeated key keeps
     * its first position but takes the later written form.
     */
    static LinkedHashMap<String, String> vocabulary(String value) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (String line : value.split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                String[] parts = line.split("=", -1);
                String spoken = parts[0].trim();
                String written = parts[parts.length - 1].trim();
                if (parts.length > 2 || !word(spoken) ||
                        !word(written) || result.size() >= 40)
                    throw new IllegalArgumentException();
                result.put(spoken, written);
            }
        }
        return result;
    }

    /**
     * Accepts 1 to 64 characters. The first must be a letter, mark or digit; the rest may also be
     * space, dot, either apostrophe, &, +, / or -. An empty string fails the first character
     * class.
     */
    private static boolean word(String value) {
        return value.length() <= 64 && value.matches(
                "[\\p{L}\\p{M}\\p{N}][\\p{L}\\p{M}\\p{N} .\u2019'&+/-]*");
    }

    /**
     * Results keep insertion order: vocabulary written forms, title, host, product names, then
     * trade terms, with later duplicates dropped. An invalid vocabulary throws here. A malformed
     * host is skipped because URI.create's IllegalArgumentException is caught.
     */
    static List<String> bias(String host, String title, String vocabulary) {
        LinkedHashSet<String> result = new LinkedHashSet<>(
                vocabulary(vocabulary).values());
        if (word(title)) result.add(title);
        try {
            String hostName = URI.create(host).getHost();
            if (hostName != null) result.add(hostName);
        } catch (IllegalArgumentException ignored) {
        }
        Collections.addAll(result, PRODUCT);
        // Each group is a regex searched in the lowercased title, followed by its terms. For
        // example, "Toiture & Zinc" becomes "toiture & zinc", matches "toitur", and adds the
        // roofing terms.
        for (String[] group : TRADES)
            if (Pattern.compile(group[0]).matcher(title.toLowerCase(
                    Locale.FRENCH)).find())
                result.addAll(Arrays.asList(group).subList(1, group.length));
        return new ArrayList<>(result);
    }

    /**
     * Personal entries are quoted so they match literally, and they come before SPELL. At the same
     * start position an earlier alternative wins, so a personal entry beats a built-in pattern.
     */
    static String correct(String text, String personal) {
        LinkedHashMap<String, String> replacements = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : vocabulary(personal).entrySet())
            replacements.put(Pattern.quote(entry.getKey()), entry.getValue());
        for (int index = 0; index < SPELL.length; index += 2)
            replacements.put(SPELL[index], SPELL[index + 1]);
        // One capturing group per replacement, in insertion order.
        StringBuilder lexicon = new StringBuilder(
                "(?<![\\p{L}\\p{N}_])(?:");
        // Group numbers stay aligned only because quoted keys and SPELL patterns use non-capturing
        // groups alone. SPELL lists the OVHcloud pattern before plain OVH, so "o v h cloud"
        // becomes OVHcloud rather than OVH followed by cloud.
        for (String source : replacements.keySet()) lexicon.append('(')
                .append(source).append(")|");
        // Drops the trailing '|' left by the loop. SPELL is never empty, so at least one branch
        // remains.
        lexicon.setLength(lexicon.length() - 1);
        // The lookarounds reject a match touching a letter, digit or underscore, so "ovh" inside
        // "ovhx" is left alone.
        Pattern pattern = Pattern.compile(lexicon.append(")(?![\\p{L}\\p{N}_])")
                .toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        List<String> replacementValues = new ArrayList<>(replacements.values());
        StringBuilder result = new StringBuilder();
        // URLs, e-mails, domains and technical tokens are copied unchanged.
        Matcher protectedSpan = PROTECTED.matcher(text);
        // Each pass corrects the plain text between cursor and the next protected span, then
        // copies that span unchanged. With no span left, the tail is corrected and the loop ends.
        // For "ouvre o v h sur ovh.com", "ouvre o v h sur " becomes "ouvre OVH sur " and "ovh.com"
        // is kept.
        int cursor = 0;
        while (true) {
            boolean found = protectedSpan.find();
            int end = found ? protectedSpan.start() : text.length();
            Matcher correction = pattern.matcher(text.substring(cursor, end));
            StringBuffer corrected = new StringBuffer();
            while (correction.find()) {
                int group = 1;
                while (correction.group(group) == null) group++;
                // quoteReplacement keeps '$' and '\' in written forms literal instead of treating
                // them as group references.
                correction.appendReplacement(corrected, Matcher.quoteReplacement(
                        replacementValues.get(group - 1)));
            }
            correction.appendTail(corrected);
            result.append(corrected);
            if (!found) break;
            result.append(protectedSpan.group());
            cursor = protectedSpan.end();
        }
        String corrected = result.toString().trim();
        // This applies only when the text contains one of the listed verbs. It then rewrites the
        // first listed spelling that follows "site", "site web" or "site internet" (optionally
        // with "de") and ends the sentence, allowing a trailing politeness word and punctuation.
        // $1 keeps the prefix. "ouvre le site de vé ache merci" becomes "ouvre le site de OVH
        // merci".
        return corrected.matches("(?iu).*(?:ouvr(?:e|es|ir)|va|visite|affiche|lance)\\b.*") ?
                corrected.replaceFirst(
                        "(?iu)(\\bsite(?: internet| web)?(?: de)?\\s+)"
                        + "(?:v[ .-]*h|v\u00e9 ache|o v\u00e9 ache|au v\u00e9 ache)"
                        + "(?=[ ,.!?]*(?:s['\u2019]il (?:te|vous) pla[i\u00ee]t|merci|stp)?[ ,.!?]*$)",
                        "$1OVH") : corrected;
    }

    static List<String> choices(List<String> recognition, float[] scores,
            String source, String vocabulary) {
        List<Integer> order = new ArrayList<>();
        // Scores count only when there is exactly one per result and every kept score lies in [0,
        // 1]. NaN fails both comparisons, so a single NaN disables sorting.
        boolean confidence = scores != null && scores.length == recognition.size();
        for (int index = 0; index < Math.min(5, recognition.size()); index++) {
            String value = recognition.get(index);
            // Only the first five results are examined; null, blank and over-6000-character
            // entries are skipped but keep their score index.
            if (value == null || value.trim().isEmpty() || value.length() > 6000)
                continue;
            order.add(index);
            if (confidence && (!(scores[index] >= 0) || !(scores[index] <= 1)))
                confidence = false;
        }
        // The first result stays first; the others are ordered by score.
        if (confidence && order.size() > 2)
            order.subList(1, order.size()).sort((first, second) ->
                    Float.compare(scores[second], scores[first]));
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // Each corrected form is added before its trimmed raw form. When correction changes
        // nothing, the set keeps one copy. "ouvre o v h" yields "ouvre OVH", then "ouvre o v h".
        for (int index : order) {
            String value = recognition.get(index).trim();
            result.add(correct(value, vocabulary));
            result.add(value);
        }
        // The source is added last after trimming, unless it is null, blank, over 6000 characters,
        // or equal to an earlier entry.
        if (source != null && !source.trim().isEmpty() && source.length() <= 6000)
            result.add(source.trim());
        return new ArrayList<>(result);
    }

    private static final String[] PRODUCT = {
            "UX Anima", "Anima Portal", "Anima Business", "Anima Nexus",
            "Anima Network", "Anima Mail", "GitHub Copilot", "OVHcloud", "OVH",
            "ouvrir le site OVH", "ouvre OVH", "le site OVHcloud", "O V H",
            "Jules Marin", "Google Ads", "Search Console", "PageSpeed Insights",
            "PayPal", "WordPress", "r\u00e9f\u00e9rencement", "SEO", "GEO",
            "devis", "facture", "hors taxes", "TVA", "m\u00e8tres carr\u00e9s"};
    /**
     * The first element of each group is a regex searched in the lowercased title; the remaining
     * elements are added to the bias list on a match.
     */
    private static final String[][] TRADES = {
            {"couvr|toitur|zing|charpent", "fa\u00eetage", "zinguerie",
                    "goutti\u00e8re", "solin", "abergement", "ardoise", "liteaux",
                    "ch\u00e9neau", "d\u00e9moussage", "\u00e9tanch\u00e9it\u00e9"},
            {"paysag|\u00e9lag|elag|jardin|arbor", "\u00e9lagage", "abattage",
                    "dessouchage", "taille de haie", "\u00e9vacuation des d\u00e9chets verts",
                    "broyage"},
            {"peint|fa\u00e7ad|facad|raval", "ravalement", "enduit", "sous-couche",
                    "peinture satin\u00e9e", "\u00e9chafaudage", "hydrofuge", "pon\u00e7age"},
            {"horlog|montre", "horlogerie", "remontoir", "\u00e9chappement",
                    "balancier", "r\u00e9vision du mouvement"}};
    // Pairs of spoken pattern and written form.
    private static final String[] SPELL = {
            "u[ .-]*x[ .-]*anima", "UX Anima", "anima[ -]+portal", "Anima Portal",
            "anima[ -]+business", "Anima Business", "anima[ -]+nexus", "Anima Nexus",
            "anima[ -]+network", "Anima Network", "anima[ -]+mail", "Anima Mail",
            "(?:git[ -]*hub|git[ -]*tube|jetube|g[ -]*tube)[ -]+co[ -]*pilot(?:e)?",
            "GitHub Copilot", "o[ .-]*v[ .-]*h(?:[ -]*cloud)", "OVHcloud",
            "o[ .-]*v[ .-]*h", "OVH",
            "jules[ -]+(?:marin|marain)", "Jules Marin",
            "google[ -]+ads", "Google Ads",
            "page[ -]*speed[ -]+insights", "PageSpeed Insights",
            "word[ -]*press", "WordPress"};
    private static final Pattern PROTECTED = Pattern.compile(
            "(?iu)(?:https?://|www\\.)\\S+|\\S+@\\S+|"
                    + "[\\p{L}\\d_-]+(?:\\.[\\p{L}\\d_-]+)+(?:/\\S*)?|"
                    + "\\S*[_/=]\\S*");
}
