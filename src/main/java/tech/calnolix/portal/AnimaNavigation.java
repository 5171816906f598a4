/*
 * Turns a one-line French request to open something into a Visit, or returns null when the text is
 * not such a request. The prompt is normalized and matched against a pattern of greetings, request
 * phrases and opening verbs. The captured target is then stripped of articles and "site"/"page"
 * wording. It resolves to the built-in browser, the current site, a fixed name table, a typed
 * https address, or a search term.
 */
package tech.calnolix.portal;

import java.net.URI;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnimaNavigation {
  /**
   * address is empty for the built-in browser itself; confirm is set for addresses with a path,
   * query or fragment and for searches.
   */
  record Visit(String address, boolean confirm, boolean search) {}

  /**
   * Matched against key output, so it uses unaccented words and straight apostrophes, and "." in
   * "est.ce" or "peux.tu" stands for the space or hyphen. Group 1 is everything after the verb.
   */
  private static final Pattern open =
      Pattern.compile(
          "^(?:(?:bonjour|salut|anima|merci|stp|s'il te plait|s'il vous plait)[, ]+)*(?:(?:est.ce que )?(?:tu peux|vous pouvez|peux.tu|pourrais.tu|pouvez.vous|pourriez.vous|je veux|je voudrais|j'aimerais|je te demande|merci)(?: bien)?(?: que tu| de)? )?(?:m'|me )?(?:ouvre|ouvrir|ouvrez|ouvres|lance|affiche|va|vas|aller|rends.toi|emmene|accede|navigue|visite)(?:[ -]moi)?\\s+(.+)$");

  /**
   * Example: "Ouvre  Wikipédia’s" becomes "ouvre wikipedia's".
   */
  private static String key(String value) {
    return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .replace('’', '\'')
        .replaceAll("\\s+", " ")
        .trim();
  }

  /**
   * Keys are already-normalized targets; null means the name is not in the table.
   */
  private static String known(String targetText) {
    return switch (targetText) {
      case "google" -> "https://www.google.fr/";
      case "youtube" -> "https://www.youtube.com/";
      case "github" -> "https://github.com/";
      case "wikipedia" -> "https://fr.wikipedia.org/";
      case "ovh", "ovh cloud", "ovh france", "ovhcloud" -> "https://www.ovhcloud.com/fr/";
      case "espace client ovh",
              "espace client d'ovh",
              "manager ovh",
              "ovh manager" ->
          "https://www.ovh.com/manager/";
      case "google ads" -> "https://ads.google.com/";
      case "google search console", "search console" ->
          "https://search.google.com/search-console/";
      case "wordpress" -> "https://wordpress.org/";
      case "ux anima", "calnolix" -> "https://portail-nova.example/";
      default -> null;
    };
  }

  // True when the user asks to open "a site" without naming which one.
  static boolean missingSite(String prompt) {
    // Trailing punctuation and politeness go first, so "Ouvre le site, stp !" reduces to "ouvre le
    // site", whose group "le site" matches and returns true.
    String value = key(prompt).replaceAll("[.!?, ]+$", "");
    value =
        value
            .replaceFirst(
                "[ ,]+(?:s[' ]il (?:te|vous) plait|stp|svp|merci)$",
                "")
            .replaceAll("[ ,]+$", "");
    Matcher found = open.matcher(value);
    return found.matches()
        && found
            .group(1)
            .matches("(?:(?:sur|vers|dans) )?(?:(?:le|la|un|une) )?(?:site|page)(?: web| internet| officiel)?");
  }

  static Visit parse(String prompt, String site) {
    // Catching an unnamed site here means it is never turned into a search; long or multi-line
    // prompts are left as ordinary requests.
    if (missingSite(prompt) || prompt.length() > 2200 || prompt.contains("\n")) return null;
    // These run on the raw text, so both apostrophe styles and accented forms are listed.
    String clean =
        prompt
            .trim()
            .replaceAll(
                "(?iu)[ ,]*(?:s'il te plaît|s’il te plaît|s'il vous plaît|s’il vous plaît|stp|merci)?[.!? ]+$",
                "")
            .replaceAll(
                "(?iu)[ ,]+(?:s['’]il (?:te|vous) pla[iî]t|stp|merci)$",
                "")
            .replaceAll(
        "(?iu)\\s+(?:dans|avec|sur) (?:ton|le|mon) navigateur(?: intégré| internet| web)?$",
        "")
            .trim();
    Matcher found = open.matcher(key(clean));
    if (!found.matches()) return null;
    String target = found.group(1);
    // Example: "le site de wikipedia" loses "le ", then "site ", then "de ", leaving "wikipedia".
    target =
        target
            .replaceFirst(
                "^(?:(?:sur|vers|a|dans) )?(?:(?:le|la|un|une|au) |l')?",
                "")
            .replaceFirst(
                "^(?:site(?: (?:web|internet|officiel))?|page(?: (?:web|internet|officielle))?|adresse|lien) +",
                "")
            .replaceFirst("^(?:de |du |d'|: *)", "")
            .replaceAll("^[«\" ]+|[»\" ]+$", "")
            .trim();
    if (target.matches("(?:ton |mon )?navigateur(?: integre| internet| web)?|internet"))
      return new Visit("", false, false);
    if (target.matches("(?:mon |notre |ce )?(?:site|site web|site internet|portail)(?: actif| actuel)?"))
      return AnimaBrowser.safe(site) ? new Visit(site + "/", false, false) : null;
    // In-app sections are handled elsewhere.
    if (target.matches(
        "(?:mon |le )?portail .*|.*\\bnexus\\b.*|(?:mon |mes |les )?(?:devis|factures|clients|messages|reglages|boutique|guides|brouillons|compte|portails|sites|application|cms|anima business|anima network|navigateur)(?: .*)?"))
      return null;
    if (target.contains(" et ")
        || target.contains(" puis ")
        || target.contains(" pour ")
        || target.contains(" afin ")
        || target.contains(" sans ")) return null;
    // "page officiel de x" keeps this prefix because the page wording allows only "officielle"; 12
    // is the length of "officiel de ".
    if (target.startsWith("officiel de ")) target = target.substring(12);
    String address = known(target.replaceAll("^o[ .-]*v[ .-]*h$", "ovh"));
    if (address != null) return new Visit(address, false, false);
    // Searched in clean rather than in the target, and accepted only when the token, once
    // normalized, is the whole target.
    Matcher direct =
        Pattern.compile("(?iu)(?:^|[\\s«\"])((?:https://)?[a-z0-9-]+(?:\\.[a-z0-9-]+)+(?:[/?#][^\\s«»\"]*)?)[»\"]?$")
            .matcher(clean);
    if (direct.find() && key(direct.group(1)).equals(target)) {
      String url = direct.group(1);
      if (!url.regionMatches(true, 0, "https://", 0, 8)) url = "https://" + url;
      else url = "https://" + url.substring(8);
      if (!AnimaBrowser.safe(url)) return null;
      // Addresses beyond a bare domain need confirmation.
      boolean path = url.contains("?") || url.contains("#") || URI.create(url).getRawPath().length() > 1;
      // "example.org" and "example.org/" open directly; "example.org/a" or any query needs
      // confirmation.
      return new Visit(url, path, false);
    }
    // Any other short plain text of 2 to 86 characters, with no dots, becomes a search that needs
    // confirmation, unless it mentions credential words.
    if (target.matches("[a-z0-9][a-z0-9 '’&-]{1,85}")
        && !target.matches(".*\\b(mot de passe|secret|token|connexion|identifiant)\\b.*"))
      return new Visit(target, true, true);
    return null;
  }
}
