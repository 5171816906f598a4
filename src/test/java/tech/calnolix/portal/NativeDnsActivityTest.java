/*
 * Exercises the DNS screens of NativeDnsActivity and the NativeDnsClient calls behind them, after
 * BusinessActivityTest.signIn(). The screen tests add a record to the included zone, page and edit
 * records on the user's own account after its consent, and delete the included sub-domain's
 * records. The client test covers domain normalisation, the apex name and the revision check.
 * Screens are driven by their visible French texts through BusinessActivityTest's click, first and
 * texts helpers. Each step awaits the text that shows an asynchronous load has finished, and each
 * edit passes a form dialog and then a confirmation dialog.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.BusinessActivityTest.click;
import static tech.calnolix.portal.BusinessActivityTest.first;
import static tech.calnolix.portal.BusinessActivityTest.texts;
import static tech.calnolix.portal.StandIns.await;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The DNS job through NativeDnsActivity, against the Business stand-in's DNS (stubs/host/standin/BusinessDns). */
@RunWith(RobolectricTestRunner.class)
public class NativeDnsActivityTest {
    @Test public void addedRecordAppearsInTheZone() throws Exception {
        BusinessActivityTest.signIn();
        // setup() runs the activity through create, start and resume, so the first zone load
        // begins here; await's first argument bounds the wait for the listed TXT record.
        NativeDnsActivity activity = Robolectric.buildActivity(NativeDnsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(700, () -> texts(screen).contains("TXT · @"));
        click(screen, "+ Ajouter un enregistrement");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form's EditTexts share one parent, so the first one's parent gives access to the
        // others by index.
        ViewGroup fields = (ViewGroup) first(form.getWindow().getDecorView(), EditText.class).getParent();
        ((EditText) fields.getChildAt(2)).setText("192.0.2.44");
        // The form's positive button submits it and opens a confirmation, whose own positive
        // button is pressed next.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(700, () -> texts(screen).contains("A · www\n192.0.2.44"));
        // The zone's count line must read 4 once the added A record is listed.
        assertTrue(texts(screen).contains("4 enregistrement(s)"));
    }

    /**
     * Accepts the newest dialog, then idles the main looper so the confirmed action's callbacks
     * run before the next check.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the DNS screen on the user's own OVHcloud account, past its consent. */
    private static NativeDnsActivity ownAccount() throws Exception {
        BusinessActivityTest.signIn();
        NativeDnsActivity activity = Robolectric.buildActivity(NativeDnsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(700, () -> texts(screen).contains("TXT · @"));
        click(screen, "Mes domaines OVHcloud");
        await(700, () -> texts(screen).contains("Connecter mon compte OVHcloud pour les DNS"));
        click(screen, "Connecter mon compte OVHcloud pour les DNS");
        // Consent happens outside the app, so the test waits for a started intent rather than for
        // a change on screen.
        await(700, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, consent.getAction());
        // The consent must be a VIEW of the provider's https auth page with a credential token in
        // its query.
        assertTrue(consent.getDataString().startsWith("https://api.eu.ovhcloud.com/auth/?credentialToken="));
        // Plays the return from the browser: the refresh loads the account's domain and its first
        // records.
        click(screen, "J’ai autorisé mon compte · Actualiser");
        await(700, () -> texts(screen).contains("OVHcloud : camille-atelier.fr") && texts(screen).contains("A · mail"));
        return activity;
    }

    @Test public void ownAccountAfterConsentPagesItsRecordsByFive() throws Exception {
        View screen = ownAccount().getWindow().getDecorView();
        // Six records are shown five to a page, so _dmarc, the sixth, is not on the first page.
        assertTrue(texts(screen).contains("camille-atelier.fr · 6 enregistrement(s)"));
        assertFalse(texts(screen).contains("_dmarc"));
        // Next shows the records past the fifth and drops the first page's A · mail; previous
        // brings them back.
        click(screen, "Enregistrements suivants ›");
        await(700, () -> texts(screen).contains("TXT · _dmarc"));
        assertFalse(texts(screen).contains("A · mail"));
        click(screen, "‹ Enregistrements précédents");
        await(700, () -> texts(screen).contains("A · mail"));
    }

    @Test public void editedRecordWaitsForPublicationUntilTheZoneIsPublished() throws Exception {
        View screen = ownAccount().getWindow().getDecorView();
        click(screen, "Modifier");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) first(form.getWindow().getDecorView(), EditText.class).getParent();
        // When an existing record is edited, the first field cannot be changed.
        assertFalse(fields.getChildAt(0).isEnabled());
        ((EditText) fields.getChildAt(2)).setText("192.0.2.99");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        confirm();
        await(700, () -> texts(screen).contains("A · @\n192.0.2.99"));
        // On the user's own account an edit is listed at once but its publication waits;
        // publishing needs its own confirmation.
        assertTrue(texts(screen).contains("La publication reste en attente"));
        click(screen, "Publier les changements en attente");
        confirm();
        await(700, () -> texts(screen).contains("Zone publiée."));
    }

    @Test public void includedSubDomainDeletesOnlyItsOwnRecords() throws Exception {
        BusinessActivityTest.signIn();
        NativeDnsActivity activity = Robolectric.buildActivity(NativeDnsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(700, () -> texts(screen).contains("TXT · @"));
        // The first Supprimer acts on the TXT record, and the confirmation title names its type.
        click(screen, "Supprimer");
        assertEquals("Supprimer ce DNS TXT ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        await(700, () -> texts(screen).contains("2 enregistrement(s)"));
        // After the deletion the count falls to 2 and no Supprimer button is left on screen.
        assertFalse(texts(screen).contains("TXT · @") || texts(screen).contains("Supprimer"));
    }

    @Test public void clientNormalisesZonesSendsTheApexAndTheRecordsRevision() throws Exception {
        // domain() trims and lower-cases the name and turns a Unicode label into its IDNA ASCII
        // form.
        assertEquals("example.fr", NativeDnsClient.domain(" Example.FR "));
        assertEquals("xn--caf-dma.fr", NativeDnsClient.domain("café.fr"));
        // Each input must throw IOException: a single label, a leading hyphen, an empty label, an
        // underscore, a 64-character label (one past the DNS limit of 63) and null.
        for (String wrong : new String[] {"localhost", "-a.fr", "a..fr", "a_b.fr", "a".repeat(64) + ".fr", null}) {
            try {
                NativeDnsClient.domain(wrong);
                fail(wrong);
            } catch (IOException expected) {
            }
        }
        BusinessActivityTest.signIn();
        NativeDnsClient dns = new NativeDnsClient(new NativeMobileApi(RuntimeEnvironment.getApplication()), true);
        String zone = dns.zones().get(0);
        // records() applies the same normalisation, so a padded upper-case zone comes back as the
        // listed zone.
        NativeDnsClient.Page page = dns.records(" " + zone.toUpperCase() + " ", 0);
        assertEquals(zone, page.zone());
        // The name and target are trimmed and @ is saved as the empty apex name; each save has its
        // own last argument.
        dns.save(zone, null, "TXT", " @ ", " clef=1 ", 300, "demande-1");
        // The new record is the fourth on the first page.
        NativeDnsClient.Record added = dns.records(zone, 0).records().get(3);
        assertEquals(List.of("", "clef=1", 300), List.of(added.name(), added.target(), added.ttl()));
        // The update succeeds against added, but a second save with the same, now outdated record
        // gets 409, so each edit must start from the record as last read.
        dns.save(zone, added, "TXT", "@", "clef=2", 300, "demande-2");
        try {
            dns.save(zone, added, "TXT", "@", "clef=3", 300, "demande-3");
            fail();
        } catch (NativeMobileApi.ApiException stale) {
            assertEquals(409, stale.status());
        }
        try {
            // A zone that is not on the account is refused with an ApiException carrying a French
            // message.
            dns.records("autre-zone.fr", 0);
            fail();
        } catch (NativeMobileApi.ApiException unknown) {
            assertEquals("Cette zone DNS n’est pas sur votre compte.", unknown.getMessage());
        }
    }
}
