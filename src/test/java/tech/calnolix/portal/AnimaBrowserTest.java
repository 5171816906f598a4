package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnimaBrowserTest {
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    private static List<View> views(View root) { List<View> out = new ArrayList<>(); collect(root, out); return out; }

    @Test public void opensHttpsPageInItsProfileAndAnalyserHandsItToTheChat() {
        String page = "https://example.org/guide";
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AnimaBrowser.open(from, page, "");
        ActivityController<AnimaBrowser> controller = Robolectric.buildActivity(AnimaBrowser.class, shadowOf(from).getNextStartedActivity()).setup();
        List<View> shown = views(controller.get().getWindow().getDecorView());
        WebView web = (WebView) shown.stream().filter(v -> v instanceof WebView).findFirst().get();
        String profile = WebViewCompat.getProfile(web).getName();
        assertTrue(profile.startsWith("AnimaVisit_") && ProfileStore.getInstance().getAllProfileNames().contains(profile));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        shown.stream().filter(v -> v instanceof TextView t && "Analyser".contentEquals(t.getText())).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a linked GitHub account the chat opened over the browser stays on its GitHub page.
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat instanceof AnimaChat && chat.isShowing());
        List<String> texts = views(chat.getWindow().getDecorView()).stream()
            .filter(v -> v instanceof TextView).map(v -> ((TextView) v).getText().toString()).toList();
        assertTrue(texts.contains("Connectez d’abord votre compte Anima dans Nexus."));
        assertTrue(texts.contains("Reliez GitHub Copilot, puis revenez sur la page pour lancer l’analyse."));

        chat.dismiss();
        controller.pause().stop().destroy();
        assertFalse(ProfileStore.getInstance().getAllProfileNames().contains(profile));
    }
}
