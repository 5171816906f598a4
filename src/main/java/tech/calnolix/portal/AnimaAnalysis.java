/*
 * Decides from a French chat message whether a web page should be fetched for analysis, and which
 * one. target normalizes the message with key, finds address-like tokens with the address pattern
 * and checks each with publicUrl, which returns a rebuilt https URL or an empty string. inspect
 * and related are keyword tests on the normalized text that choose among target's fallback rules.
 * The resulting Target carries the URL, whether a refused address was seen, and whether the
 * message continues an earlier analysis.
 */
package tech.calnolix.portal;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnimaAnalysis {
    /**
     * Group 1 is either an explicit http(s) URL or a bare dotted host with optional port and path;
     * the lookarounds keep it from matching inside emails, words or paths.
     */
    private final static Pattern address = Pattern.compile("(?iu)(?<![\\p{L}\\d@._/-])((?:https?://[^\\s«»\"<>]+)|(?:[a-z0-9-]+\\.)+[a-z]{2,63}(?::\\d+)?(?:[/?#][^\\s«»\"<>]*)?)(?![\\p{L}\\d@_/-]|\\.[\\p{L}\\d])");
    /**
     * Matches a listed sensitive word bounded by separators or the string ends, or any run of 48
     * or more token characters.
     */
    private final static Pattern privatePath = Pattern.compile("(?i)(?:^|[/;._=-])(?:admin|wp-admin|wp-login|login|logout|signin|sign-in|session|reset|invite|password|token|oauth|auth|private|account|compte|dashboard|mail|webmail|checkout|panier|payment|sso|credentials|secret|key)(?:$|[/;._=-])|[a-zA-Z0-9_-]{48,}");
    /**
     * Strips accents after NFD and collapses whitespace, so keyword patterns need only plain
     * lowercase forms; "Étudie  ça" becomes "etudie ca".
     */
    private static String key(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
            .replace('\u2019', '\'').replaceAll("\\s+", " ").trim();
    }
    /**
     * Every rejection, including a parse error from URI.create, yields an empty string, so callers
     * test isEmpty and never get null.
     */
    static String publicUrl(String url) {
        if (url == null || url.length() > 1800 || url.contains("\\")
            || url.matches("(?i).*%(?:00|0a|0d|25|5c).*")) return "";
        try {
            var uri = java.net.URI.create(url);
            var host = uri.getHost();
            // An explicit :443 passes but is dropped from the rebuilt URL.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) return "";
            var lowerHost = host.toLowerCase(Locale.ROOT);
            // The sensitive-word test runs over the host joined to the decoded path.
            if (lowerHost.matches(".*\\.(?:local|internal|localhost|lan|home|arpa)") || !lowerHost.matches("[a-z0-9.-]+\\.[a-z][a-z0-9-]+")
                || privatePath.matcher(lowerHost + uri.getPath()).find()) return "";
            if (uri.getRawFragment() != null && uri.getRawFragment().matches("[!/].*")) return "";
            // One parameter outside the allowed names and short plain values rejects the whole
            // URL; the -1 limit keeps empty pieces, so a trailing & also fails.
            if (uri.getRawQuery() != null) for (var parameter : uri.getRawQuery().split("&", -1))
                if (!parameter.matches("(?i)(?:lang|language|locale|page|p|id|article|category|cat|v|ref|utm_(?:source|medium|campaign|content|term))=[a-z0-9._-]{1,32}")) return "";
            return "https://" + lowerHost + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (RuntimeException ignored) {
            return "";
        }
    }
    private static boolean has(String text, String pattern) {
        return Pattern.compile("\\b(?:" + pattern + ")\\b").matcher(text).find();
    }
    static boolean inspect(String text) {
        return has(key(text), "analys\\w*|audit\\w*|examin\\w*|diagnostic|evalu\\w*|etudie\\w*" +
            "|inspect\\w*|resum\\w*|decris|lis|lire|verifi\\w*|regard\\w*|avis" +
            "|penses?|amelior\\w*|optimis\\w*|conseill\\w*|referencement|seo|contenu|performances?|points? (?:forts?|faibles?)");
    }
    static boolean combined(String text) {
        return has(key(text), "et|puis|ensuite|pour|afin|analyse|analyse.le|audit|donne.moi|dis.moi|qu'en penses.tu");
    }
    static boolean related(String text) {
        var normalized = key(text);
        return has(normalized, "cette page|ce site|ce portail|ce domaine|cet extrait|cette analyse|dessus|suite de (?:l'|ton )analyse|balises?" +
            "|meta(?:description)?|h[1-6]|seo|geo|referencement|mots.cles|indexation|maillage|pagespeed|backlinks?" +
            "|points? (?:forts?|faibles?)|que peux.tu me dire|qu'en penses.tu|que penses.tu|ameliore.le|analyse.le" +
            "|analyse.la|son contenu")
            || normalized.matches("^(?:et (?:ensuite|apres|pour (?:la|le|les|son|sa|ses))|continue|approfondis|detaille|developpe|precise|recommence" +
            "|refais|qu[' ]en penses.tu|que (?:dois.je|faut.il) (?:corriger|ameliorer|changer)|donne.moi (?:la suite|plus de details)" +
            "|quelles? (?:ameliorations|priorites|recommandations|modifications)|vas.y|oui|essaie encore|reessaie)(?:\\b.*)?$");
    }
    /**
     * url empty means fetch nothing; unsafe means an address was found but refused; follow marks a
     * continuation.
     */
    record Target(String url, boolean unsafe, boolean follow) {}
    static Target target(String text, String pageUrl, String fallbackUrl) {
        return target(text, pageUrl, fallbackUrl, false);
    }
    static Target target(String text, String pageUrl, String fallbackUrl, boolean sticky) {
        var normalized = key(text);
        // An explicit refusal to browse wins even over an address in the message.
        if (has(normalized, "sans (?:ouvrir|consulter|analyser|visiter|internet|le web)|ne (?:consulte|visite|analyse|cherche|l'ouvre) pas"))
            return new Target("", false, false);
        var matcher = address.matcher(text);
        var target = "";
        while (matcher.find()) {
            var candidate = matcher.group(1).replaceFirst("[.,;:!?)}\\]]+$", "");
            var normalizedUrl = publicUrl(candidate.matches("(?i)^https?://.*") ?
                candidate.replaceFirst("(?i)^http://", "https://") : "https://" + candidate);
            // One refused address, or one with a fragment, makes the whole message unsafe even
            // after a valid earlier one.
            if (normalizedUrl.isEmpty() || candidate.contains("#")) return new Target("", true, false);
            if (target.isEmpty()) target = normalizedUrl;
        }
        if (!target.isEmpty()) {
            // A found URL counts only with an analysis or site word, or when the message has no
            // spaces; follow is true when it equals fallbackUrl.
            if (inspect(normalized) || has(normalized, "site|page|lien|domaine|consulte|visite|explique|compare|corrige"
                    + "|que peux.tu|dis.moi") || !normalized.contains(" ")) return new Target(target, false, target.equals(fallbackUrl));
            return new Target("", false, false);
        }
        if (inspect(normalized) && has(normalized, "ovh|ovhcloud|ovh cloud"))
            return new Target("https://www.ovhcloud.com/fr/", false, false);
        if (inspect(normalized) && has(normalized, "acme studio|acmestudio") && has(normalized, "site|page|portail"))
            return new Target("https://acme-studio.example/", false, false);
        // The page URL is revalidated and may come back empty.
        if (has(normalized, "(?:mon|notre) (?:site(?: web| internet)?|portail)(?: actif| actuel)?|portail actif|ma page d'accueil") && inspect(normalized)) return new Target(publicUrl(pageUrl), false, false);
        // Another named site without an address gets no target.
        if (has(normalized, "(?:le|un) site(?: web| internet)? (?:de |du |d')?(?!actif\\b)[a-z0-9]+")) return new Target("", false, false);
        // In sticky mode a follow-up sets follow but leaves the URL empty for the caller to
        // resolve.
        if (sticky && related(text)) return new Target("", false, true);
        if (related(text) && !fallbackUrl.isEmpty()) return new Target(publicUrl(fallbackUrl), false, true);
        if (inspect(normalized) && has(normalized, "ce site|cette page|ce portail|site actif"))
            return new Target(publicUrl(pageUrl), false, false);
        return new Target("", false, false);
    }
}
