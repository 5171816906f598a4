/*
 * Runs a Network audit from start to report for an account opened through StandIns, whose Nexus
 * key is saved in Watch's preferences. The network-start action moves the model to running; the
 * test then polls until the state changes and expects a done report for the same URL, with 4
 * scores and 5 metrics.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    @Test public void auditRunsFromStartToReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject user = new JSONObject((String) StandIns.call("Accounts", "open", "Léa", "lite", false, "https://studio.example", ""));
        Nexus.save(Watch.prefs(activity), user.getString("sub"), user.getString("nexus"));
        Network network = new Network(activity, () -> {});
        // Uri.encode keeps the page URL's slashes from splitting the action path, and the report
        // returns it decoded.
        network.action("network-start/mobile/" + Uri.encode("https://shop.example/modeles/flash/atelier-lumiere/"));
        assertEquals("running", network.model().getString("state"));
        // The audit finishes off the calling thread, so the state is polled rather than read right
        // after the action.
        StandIns.await(() -> !network.model().optString("state").equals("running"));
        JSONObject report = network.model();
        assertEquals("done", report.getString("state"));
        assertEquals("https://shop.example/modeles/flash/atelier-lumiere/", report.getString("url"));
        assertEquals(4, report.getJSONArray("scores").length());
        assertEquals(5, report.getJSONArray("metrics").length());
    }
}
