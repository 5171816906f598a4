/*
 * Checks the help catalogue that AnimaGuide loads from the app's assets: a French question asked
 * on the home screen ranks the quotes article first, an empty query on each screen in
 * AnimaGuide.actions returns that screen's own article, and a catalogue naming an action outside
 * that map is rejected. catalogue() reads the asset afresh for each call, so the second test can
 * change its own parsed copy.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimaGuideTest {
    private static String catalogue() throws Exception {
        return AnimaGuide.asset(RuntimeEnvironment.getApplication(), "anima/knowledge.json");
    }

    @Test public void frenchQuestionFindsItsArticleAndEveryScreenHasOne() throws Exception {
        AnimaGuide library = new AnimaGuide(catalogue());
        // find takes the query, the screen shown and a result limit, and only the first of up to
        // three results is checked.
        assertEquals("quotes", library.find("Comment créer un devis pour un client ?", "home", 3).get(0).action());
        // "Comprendre cet écran" opens the best match for an empty query on the screen shown.
        for (String screen : AnimaGuide.actions.keySet())
            assertEquals(screen, library.find("", screen, 1).get(0).action());
    }

    @Test public void catalogueWithUnknownActionIsRefused() throws Exception {
        JSONObject data = new JSONObject(catalogue());
        // The first article's action is replaced by a value outside AnimaGuide.actions, and the
        // constructor must throw rather than load it.
        data.getJSONArray("articles").getJSONObject(0).put("action", "page-home");
        assertThrows(Exception.class, () -> new AnimaGuide(data.toString()));
    }
}
