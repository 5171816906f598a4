/*
 * Follows a Nexus session from account listing to portal handoff. list parses the answer to the
 * list call for the account's sub, and origin finds the chosen portal's origin. A random
 * verifier's digest goes with select, and handoff turns that answer, together with the verifier
 * itself, into the portal configuration. The self portal comes first in the list.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NexusTest {
    @Test public void accountListsItsPortalsAndHandsOneOff() throws Exception {
        JSONObject user = new JSONObject((String) StandIns.call("Accounts", "open", "Léa", "elite", true, "https://studio.example", ""));
        String sub = user.getString("sub"), device = user.getString("nexus"), portal = user.getString("portal");
        JSONObject state = Nexus.list(Nexus.call(device, "list", "", ""), sub);
        assertEquals("Léa", state.getString("username"));
        assertEquals("self", state.getJSONArray("portals").getJSONObject(0).getString("id"));
        assertTrue(state.getJSONArray("portals").getJSONObject(1).getBoolean("businessEligible"));
        String origin = Nexus.origin(state, portal), verifier = Nexus.random();
        // Only the digest is sent; the verifier is kept for handoff, and the answer also holds a
        // 64-hex-character remember value.
        JSONObject handoff = Nexus.call(device, "select", portal, Nexus.digest(verifier));
        JSONObject config = new JSONObject(Nexus.handoff(handoff, sub, portal, origin, verifier));
        assertEquals("https://studio.example", config.getString("origin"));
        assertTrue(handoff.getString("remember").matches("[a-f0-9]{64}"));
    }
}
