package tech.calnolix.portal;

import static org.junit.Assert.assertTrue;
import static tech.calnolix.portal.BusinessActivityTest.await;
import static tech.calnolix.portal.BusinessActivityTest.click;
import static tech.calnolix.portal.BusinessActivityTest.first;
import static tech.calnolix.portal.BusinessActivityTest.texts;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The DNS job through NativeDnsActivity, against the Business stand-in's DNS (stubs/host/standin/BusinessDns). */
@RunWith(RobolectricTestRunner.class)
public class NativeDnsActivityTest {
    @Test public void addedRecordAppearsInTheZone() throws Exception {
        BusinessActivityTest.signIn();
        NativeDnsActivity activity = Robolectric.buildActivity(NativeDnsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(() -> texts(screen).contains("TXT · @"));
        click(screen, "+ Ajouter un enregistrement");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) first(form.getWindow().getDecorView(), EditText.class).getParent();
        ((EditText) fields.getChildAt(2)).setText("192.0.2.44");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> texts(screen).contains("A · www\n192.0.2.44"));
        assertTrue(texts(screen).contains("4 enregistrement(s)"));
    }
}
