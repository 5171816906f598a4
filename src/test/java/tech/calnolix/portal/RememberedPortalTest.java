package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RememberedPortalTest {
    @Test public void rememberedGrantResumesItsPortalUntilItIsWithdrawn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = Watch.prefs(activity);
        JSONObject user = new JSONObject((String) StandIns.call("Accounts", "open", "Léa", "elite", false, "https://studio.example", ""));
        RememberedPortal.save(prefs, user.getString("remember"), user.getBoolean("business"));
        // Slot 0 receives the portal config and slot 1 the error message; each wait below ends on
        // whichever arrives first.
        String[] result = new String[2];
        Account account = new Account(activity, "studio.example", user.getString("portal"),
                (origin, config) -> result[0] = config, message -> result[1] = message);
        account.open(true);
        StandIns.await(() -> result[0] != null || result[1] != null);
        JSONObject config = new JSONObject(result[0]);
        assertEquals("https://studio.example", config.getString("origin"));
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(config.getString("ticket").split("[.]")[0]),
                StandardCharsets.UTF_8));
        assertEquals(user.getString("sub"), claims.getString("sub"));
        // The challenge claim must be the digest of the verifier handed over in the same config,
        // which ties the ticket to this config.
        assertEquals(Nexus.digest(config.getString("verifier")), claims.getString("challenge"));
        account.destroy();

        RememberedPortal.revoke(user.getString("remember"));
        // Clearing slot 0 stops the next wait from ending on the first run's config. Slot 1 is
        // still null, since the first run produced a config.
        result[0] = null;
        account = new Account(activity, "studio.example", user.getString("portal"), (origin, config2) -> result[0] = config2,
                message -> result[1] = message);
        account.open(true);
        StandIns.await(() -> result[0] != null || result[1] != null);
        assertEquals("L’autorisation de ce téléphone a été retirée. Rouvrez Compte Anima.", result[1]);
        // A withdrawn grant must leave no saved grant behind, so the next open cannot retry it.
        assertFalse(RememberedPortal.saved(prefs));
    }
}
