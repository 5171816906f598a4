/*
 * Exercises the rules behind the assistant's jobs. AnimaNavigation and AnimaAnalysis turn French
 * requests into visits or analysis targets, AnimaMemory picks notes from AnimaState, and
 * AnimaDictation corrects speech. AnimaClient checks outgoing requests and reads streamed or plain
 * replies, while AnimaImageActivity and AnimaChat check images and format quotas. The GitHub test
 * calls AnimaClient.run with pair, then poll, then quota, in that order, because poll needs the
 * device code that pair returns.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the assistant's jobs rest on: what a request opens, analyses, remembers, hears and accepts back. */
@RunWith(RobolectricTestRunner.class)
public class AnimaRulesTest {
    /**
     * parse takes the request and the user's own site. A request that only opens something gives a
     * Visit, and questions, app sections and chained requests give null. The two Visit flags
     * differ between the cases below, so compare all three fields when changing them.
     */
    @Test public void openingRequestsBecomeVisitsOrStayQuestions() {
        // A spoken site name resolves to its address with a trailing slash and both flags false.
        assertEquals(new AnimaNavigation.Visit("https://fr.wikipedia.org/", false, false),
                AnimaNavigation.parse("Ouvre le site de Wikipédia", ""));
        assertEquals(new AnimaNavigation.Visit("https://www.ovhcloud.com/fr/", false, false),
                AnimaNavigation.parse("Tu peux ouvrir o v h stp", ""));
        // A typed host with a path keeps the path and sets the first flag. The next case, the same
        // host with no path and with the trailing "!" stripped, comes back without a slash and
        // with both flags false.
        assertEquals(new AnimaNavigation.Visit("https://example.org/a", true, false),
                AnimaNavigation.parse("va sur example.org/a", ""));
        assertEquals(new AnimaNavigation.Visit("https://example.org", false, false),
                AnimaNavigation.parse("Va sur example.org !", ""));
        // A name that matches no known site comes back as lower-cased text, with both flags set.
        assertEquals(new AnimaNavigation.Visit("la mairie de lyon", true, true),
                AnimaNavigation.parse("Ouvre le site de la mairie de Lyon", ""));
        // "My site" resolves to the second argument, which gains a trailing slash.
        assertEquals(new AnimaNavigation.Visit("https://atelier.example/", false, false),
                AnimaNavigation.parse("Ouvre mon site", "https://atelier.example"));
        // Opening only the browser gives a Visit with an empty address rather than null.
        assertEquals(new AnimaNavigation.Visit("", false, false), AnimaNavigation.parse("Ouvre le navigateur", ""));
        // missingSite reports an opening request that names no site, and parse returns null for
        // that same sentence.
        assertTrue(AnimaNavigation.missingSite("Ouvre le site, stp !"));
        // Each of these must stay null: a request with no site, an app section, a how-to question,
        // an opening chained with a payment, and a password page.
        for (String question : new String[]{"Ouvre le site, stp !", "Ouvre mes factures", "Comment créer un devis ?",
                "Ouvre le site de ma banque et paye la facture", "Ouvre la page mot de passe oublié"})
            assertNull(question, AnimaNavigation.parse(question, ""));
    }

    /**
     * target takes the request, the user's site and the last analysed address. The second flag is
     * set for the unsafe cases below and the third for follow-ups.
     */
    @Test public void analysisTakesOnlyPublicPagesAndFollowsUpOnTheLastOne() {
        // The sentence's final period is not kept in the address.
        assertEquals(new AnimaAnalysis.Target("https://example.org/tarifs", false, false),
                AnimaAnalysis.target("Analyse https://example.org/tarifs.", "", ""));
        assertEquals(new AnimaAnalysis.Target("https://atelier.example/", false, false),
                AnimaAnalysis.target("Peux-tu analyser mon site ?", "https://atelier.example", ""));
        assertEquals(new AnimaAnalysis.Target("https://atelier.example/", false, false),
                AnimaAnalysis.target("Analyse le site actif", "https://atelier.example", ""));
        // An account page, a hash-bang admin route, or a request that also names a local host
        // gives an empty address with the second flag set, so nothing is fetched.
        for (String unsafe : new String[]{"Analyse https://example.org/account/settings", "Regarde example.org/#!/admin",
                "Analyse https://example.org/ et http://nas.local/"})
            assertEquals(unsafe, new AnimaAnalysis.Target("", true, false), AnimaAnalysis.target(unsafe, "", ""));
        // A host named while asking not to open it, or named with no request to analyse, gives an
        // empty target with no flag set.
        assertEquals(new AnimaAnalysis.Target("", false, false),
                AnimaAnalysis.target("Sans ouvrir example.org, que sais-tu ?", "", ""));
        assertEquals(new AnimaAnalysis.Target("", false, false), AnimaAnalysis.target("J'ai acheté example.org hier", "", ""));
        // With no address in the request, the last analysed page, passed as the third argument, is
        // reused and the follow-up flag is set.
        assertEquals(new AnimaAnalysis.Target("https://example.org/", false, true),
                AnimaAnalysis.target("Que penses-tu de son contenu ?", "", "https://example.org/"));
        // The four-argument form with true marks a bare "Continue" as a follow-up even when there
        // is no previous address.
        assertEquals(new AnimaAnalysis.Target("", false, true), AnimaAnalysis.target("Continue", "", "", true));
        // publicUrl lower-cases the host and drops the default HTTPS port, while keeping a lang
        // query.
        assertEquals("https://example.org/a?lang=fr", AnimaAnalysis.publicUrl("https://Example.org:443/a?lang=fr"));
        // Each of these gives an empty string: plain HTTP, a q query, a trailing ampersand, user
        // info before the host, and percent-encoded dot and backslash segments.
        for (String url : new String[]{"http://example.org/", "https://example.org/?q=devis", "https://example.org/?lang=fr&",
                "https://user@example.org/", "https://example.org/%2e%2e%5c"})
            assertEquals(url, "", AnimaAnalysis.publicUrl(url));
    }

    /**
     * selected joins the chosen notes with line breaks, putting "always" notes first in stored
     * order and then topic notes that match the request, within a 3000-character budget.
     */
    @Test public void memoryGoesOutAlwaysNotesFirstThenMatchingTopicsWithinItsBudget() throws Exception {
        SharedPreferences prefs = Watch.prefs(RuntimeEnvironment.getApplication());
        AnimaState state = new AnimaState(RuntimeEnvironment.getApplication());
        // Worked budget: 23 + 4 × 650 + 40 characters, plus five line breaks, comes to 2668. A
        // fifth 650-character note adds 651 more and reaches 3319.
        String long1 = "a".repeat(650), long2 = "b".repeat(650), long3 = "c".repeat(650), long4 = "d".repeat(650);
        String long5 = "f".repeat(650);
        JSONArray notes = new JSONArray();
        // The expected output also shows which notes are left out: the 701-character one, the one
        // holding a token, the "local" one, and the invoice topic note. The roofing topic note
        // matches even though the request uses the plural.
        for (Object[] note : new Object[][]{{"Mes devis de toiture précisent la tuile.", "topic"}, {"Je vouvoie mes clients.", "always"},
                {"Mes factures partent le lundi.", "topic"}, {"Mon token: abcdef123", "always"}, {"e".repeat(701), "always"},
                {long1, "always"}, {long2, "always"}, {long3, "always"}, {long4, "always"}, {long5, "always"}, {"Signature : Léa.", "local"}})
            notes.put(new JSONObject().put("text", note[0]).put("mode", note[1]));
        state.log.put("memory", notes);
        // A fifth long note would pass 3000 characters: it is left out, the shorter topic note still fits.
        assertEquals(String.join("\n", "Je vouvoie mes clients.", long1, long2, long3, long4, "Mes devis de toiture précisent la tuile."),
                AnimaMemory.selected(state, "Prépare un devis de toitures"));
        // Raising assistantEpoch by one makes the same state give no memory at all. commit writes
        // synchronously, so the next read sees the new value.
        prefs.edit().putLong("assistantEpoch", prefs.getLong("assistantEpoch", 0) + 1).commit();
        assertEquals("", AnimaMemory.selected(state, "Prépare un devis de toitures"));
    }

    /**
     * correct takes the dictated text and the user's vocabulary, which has one entry per line and
     * may use the form "spoken = written".
     */
    @Test public void dictationIsCorrectedOutsideAddressesWithThePersonalVocabularyFirst() {
        // Letters spoken by name or spelled one by one are joined into the brand, written in
        // capitals.
        assertEquals("ouvre le site de OVH merci", AnimaDictation.correct("ouvre le site de vé ache merci", ""));
        assertEquals("OVHcloud et GitHub Copilot", AnimaDictation.correct("o v h cloud et git hub copilote", ""));
        // A dotted domain stays as dictated, even when the same letters elsewhere in the sentence
        // are corrected.
        assertEquals("ouvre OVH sur ovh.com", AnimaDictation.correct("ouvre o v h sur ovh.com", ""));
        // An email address stays as dictated, and so does a word that only resembles a known term.
        assertEquals("écris à jules.marin@example.org, ovhx", AnimaDictation.correct("écris à jules.marin@example.org, ovhx", ""));
        // The vocabulary's mapping wins over the built-in correction of the same letters. A line
        // without "=" gives a term whose capitals are restored.
        assertEquals("Ovh Télécom et Zinguerie Dupont",
                AnimaDictation.correct("o v h et zinguerie dupont", "o v h = Ovh Télécom\nZinguerie Dupont"));
        // An entry with two "=" signs is refused, and so is a vocabulary of 41 lines.
        assertThrows(IllegalArgumentException.class, () -> AnimaDictation.vocabulary("a=b=c"));
        assertThrows(IllegalArgumentException.class, () -> AnimaDictation.vocabulary(String.join("\n",
                java.util.stream.IntStream.rangeClosed(1, 41).mapToObj(i -> "mot" + i).toList())));
        // choices trims the candidates and drops empty and duplicate ones. The corrected form
        // comes first, then the trimmed candidate, then the third argument. A null second argument
        // is accepted.
        assertEquals(List.of("OVHcloud", "o v h cloud", "ovh cloud"),
                AnimaDictation.choices(List.of(" o v h cloud ", "", "o v h cloud"), null, "ovh cloud", ""));
    }

    /**
     * readStream reads one JSON object per line. A ready line with the expected sub and origin
     * must come first, each delta line goes to the callback as it arrives, and a final ok line
     * gives the result.
     */
    @Test public void streamedAnswerNeedsItsReadyLineSameAccountAndFinalLine() throws Exception {
        String ready = "{\"ready\":true,\"sub\":\"s\",\"origin\":\"https://atelier.example\"}\n";
        String end = "{\"ok\":true,\"sub\":\"s\",\"origin\":\"https://atelier.example\",\"answer\":\"Bonjour Léa\"}\n";
        List<String> shown = new ArrayList<>();
        // The empty line after the ready line is tolerated.
        JSONObject result = AnimaClient.readStream(stream(ready + "\n{\"delta\":\"Bonjour \"}\n{\"delta\":\"Léa\"}\n" + end),
                "s", "https://atelier.example", shown::add);
        assertEquals("Bonjour Léa", result.getString("answer"));
        // The first delta reaches the callback on its own, before the answer is complete.
        assertEquals("Bonjour ", shown.get(0));
        // Without the ready line the reply is refused with code "revoked", even though the final
        // line matches.
        assertEquals("revoked", assertThrows(AnimaClient.Failure.class, () -> AnimaClient.readStream(stream(end), "s",
                "https://atelier.example", shown::add)).code);
        // A reply from a different origin than the one expected is refused in the same way.
        assertEquals("revoked", assertThrows(AnimaClient.Failure.class, () -> AnimaClient.readStream(stream(ready + end), "s",
                "https://autre.example", shown::add)).code);
        // A stream that ends after a delta, with no final line, throws IOException rather than
        // returning a partial answer.
        assertThrows(IOException.class, () -> AnimaClient.readStream(stream(ready + "{\"delta\":\"Bon\"}\n"), "s",
                "https://atelier.example", shown::add));
        // decode turns an HTTP 429 quota error into a French message asking the user to try again
        // later.
        assertEquals("Limite de demandes atteinte. Réessayez plus tard.", assertThrows(AnimaClient.Failure.class,
                () -> AnimaClient.decode(429, "{\"ok\":false,\"error\":\"quota\"}", "s")).getMessage());
        // A 200 reply for another sub is refused as revoked.
        assertEquals("revoked", assertThrows(AnimaClient.Failure.class,
                () -> AnimaClient.decode(200, "{\"ok\":true,\"sub\":\"autre\"}", "s")).code);
    }

    /**
     * request checks the message before sending, and refused returns the Failure code that
     * results.
     */
    @Test public void askIsRefusedBeforeSendingWhenItsSourcesBreakTheRules() throws Exception {
        // The device id is 64 lower-case characters; the same length in capitals is refused as
        // invalid.
        String device = "a".repeat(64);
        JSONObject ask = new JSONObject().put("token", "github_pat_0123456789abcdef").put("question", "Analyse")
                .put("history", "[]").put("screen", "home").put("web", "0");
        // An analysis address is refused while web access is off.
        assertEquals("invalid", refused(device, new JSONObject(ask.toString()).put("analysisUrl", "https://example.org/")));
        // A page excerpt sent together with the follow flag is refused.
        assertEquals("invalid", refused(device, new JSONObject(ask.toString()).put("web", "1").put("pageExcerpt", "x")
                .put("pageFollow", "1")));
        // Memory of 3001 characters is over the limit, one past the 3000-character budget that
        // AnimaMemory keeps.
        assertEquals("invalid", refused(device, new JSONObject(ask.toString()).put("memory", "m".repeat(3001))));
        // A token too short for its prefix gives "auth" rather than "invalid".
        assertEquals("auth", refused(device, new JSONObject(ask.toString()).put("token", "ghp_court")));
        assertEquals("invalid", refused("A".repeat(64), ask));
        // The same analysis request with web set to 1 passes these checks and does not throw.
        AnimaClient.request(device, "", "", "ask", new JSONObject(ask.toString()).put("web", "1")
                .put("analysisUrl", "https://example.org/"));
    }

    @Test public void refusedGitHubTokenIsRenewedOnceThroughItsRefreshToken() throws Exception {
        SharedPreferences prefs = Watch.prefs(RuntimeEnvironment.getApplication());
        // Opens a portal account and saves its link with Nexus, so that AnimaClient.run has an
        // account to act for.
        JSONObject user = new JSONObject((String) StandIns.call("Accounts", "open", "Léa", "elite", false, "https://atelier.example", ""));
        Nexus.save(prefs, user.getString("sub"), user.getString("nexus"));
        AnimaState state = new AnimaState(RuntimeEnvironment.getApplication());
        // A device sign-in gives a token and its refresh token (the stand-in confirms at the second poll).
        JSONObject code = AnimaClient.run(state, "pair", new JSONObject()), auth;
        do auth = AnimaClient.run(state, "poll", new JSONObject().put("deviceCode", code.getString("deviceCode")));
        while (auth.optBoolean("pending"));
        // The phone holds a token the service no longer knows: the quota read is refused, renewed, then retried.
        AnimaGitHub.connect(state, "gho_" + "0".repeat(36), auth.getString("login"), new JSONObject()
                .put("refreshToken", auth.getString("refreshToken")));
        // The quota read returns three quotas only after the stored token has been replaced by a
        // new one obtained through the refresh token.
        assertEquals(3, AnimaClient.run(state, "quota", new JSONObject().put("token", state.token())).getJSONArray("quotas").length());
        // The new token keeps the gho_ prefix and differs from the refused one.
        assertTrue(state.token().startsWith("gho_") && !state.token().equals("gho_" + "0".repeat(36)));
        // Its refresh token was spent: a second refusal ends in github_revoked for the user to link again.
        AnimaGitHub.connect(state, "gho_" + "1".repeat(36), auth.getString("login"), new JSONObject()
                .put("refreshToken", auth.getString("refreshToken")));
        // The first renewal spent the refresh token, so this refusal ends as github_revoked
        // instead of being retried.
        assertEquals("github_revoked", assertThrows(AnimaClient.Failure.class,
                () -> AnimaClient.run(state, "quota", new JSONObject().put("token", state.token()))).code);
    }

    @Test public void generatedImageMustBeAWholeJpegOfBoundedSize() throws Exception {
        // Six bytes that begin with the JPEG start marker and end with its end marker are the
        // smallest image accepted here.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};
        String data = Base64.getEncoder().encodeToString(jpeg);
        assertEquals(6, AnimaImageActivity.jpeg(new JSONObject().put("mime", "image/jpeg").put("image", data)).length);
        // Each of these is refused: a PNG mime type, base64 split by a line break, and bytes
        // without the end marker.
        for (JSONObject reply : new JSONObject[]{new JSONObject().put("mime", "image/png").put("image", data),
                new JSONObject().put("mime", "image/jpeg").put("image", data.substring(0, 4) + "\n" + data.substring(4)),
                new JSONObject().put("mime", "image/jpeg").put("image", Base64.getEncoder().encodeToString(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2}))})
            assertThrows(Exception.class, () -> AnimaImageActivity.jpeg(reply));
        // sample returns the decode step for a width and a height, and 4000 × 3000 gives 4.
        assertEquals(4, AnimaImageActivity.sample(4000, 3000));
        // A width of 8193 is refused even with a height of 10, and a 5000 × 5000 image is refused
        // as well.
        assertThrows(IOException.class, () -> AnimaImageActivity.sample(8193, 10));
        assertThrows(IOException.class, () -> AnimaImageActivity.sample(5000, 5000));
    }

    @Test public void quotaIsShownAsTheShareLeftAndItsRenewalDay() throws Exception {
        // With remaining and total given, the share is computed: 30 of 120 is 25 %, shown with no
        // decimal.
        assertEquals("25 % restants", AnimaChat.amount(new JSONObject().put("remaining", 30).put("total", 120)));
        // Percentages below 0.1 or above 99.9 are shown as bounds. Others are rounded to one
        // decimal with a comma, so 42.26 becomes 42,3.
        assertEquals("< 0,1 % restants", AnimaChat.amount(new JSONObject().put("percent", 0.05)));
        assertEquals("> 99,9 % restants", AnimaChat.amount(new JSONObject().put("percent", 99.95)));
        assertEquals("42,3 % restants", AnimaChat.amount(new JSONObject().put("percent", 42.26)));
        // unlimited takes precedence over any percent, and a percent above 100 is reported as not
        // given.
        assertEquals("Illimité", AnimaChat.amount(new JSONObject().put("unlimited", true).put("percent", 10)));
        assertEquals("Solde non communiqué", AnimaChat.amount(new JSONObject().put("percent", 150)));
        // resetDate turns an ISO date into a French day, month name and year, with no leading zero
        // on the day. Text that is not a date gives an empty string.
        assertEquals("1 juillet 2025", AnimaChat.resetDate("2025-07-01"));
        assertEquals("", AnimaChat.resetDate("juillet"));
    }

    /**
     * Wraps the text as a line reader for readStream.
     */
    private static BufferedReader stream(String text) { return new BufferedReader(new StringReader(text)); }

    /**
     * Expects request to throw a Failure and returns its code, so each case shows which rule it
     * broke.
     */
    private static String refused(String device, JSONObject message) {
        return assertThrows(AnimaClient.Failure.class, () -> AnimaClient.request(device, "", "", "ask", message)).code;
    }
}
