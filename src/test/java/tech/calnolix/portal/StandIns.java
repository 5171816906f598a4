package tech.calnolix.portal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.RecognitionService;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Calls the host's stand-ins (package standin) where they run: in the system class loader, not in a test's sandbox.
 * Also what the tests share around them: it waits for the app's threads, seeds a signed-in account, starts
 * MainActivity and gives the device a speech recognition service.
 */
final class StandIns {
    private StandIns() {}

    /** Invokes the static method of that name in standin.className whose parameter count matches args. */
    static Object call(String className, String method, Object... args) throws Exception {
        Class<?> type = Class.forName("standin." + className, true, ClassLoader.getSystemClassLoader());
        for (Method candidate : type.getMethods())
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length)
                return candidate.invoke(null, args);
        throw new NoSuchMethodException(className + "." + method);
    }

    /** Runs the main looper, its clock held, while the app's threads reach the stand-ins; fails unless condition holds within 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException { await(0, condition); }

    /**
     * The same with the main looper's clock moved on by step milliseconds every tenth round of 10 ms, so no further than
     * 200 steps.
     */
    static void await(long step, BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 2000 && !condition.getAsBoolean(); round++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(round % 10 == 0 ? step : 0, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An Elite account with one portal at origin, linked on this phone and that portal active, as a Nexus selection leaves it. */
    static JSONObject signedIn(String origin) throws Exception {
        SharedPreferences prefs = Watch.prefs(RuntimeEnvironment.getApplication());
        JSONObject user = new JSONObject((String) call("Accounts", "open", "Léa", "elite", false, origin, ""));
        Nexus.save(prefs, user.getString("sub"), user.getString("nexus"));
        Nexus.activate(prefs, user.getString("origin"), user.getString("sub") + "|" + user.getString("portal"),
                user.getString("remember"), user.getBoolean("business"));
        return user;
    }

    /** The portal of origin active for identity ("sub|grant") in Watch's settings, as a sign-in leaves them. */
    static void signedIn(String origin, String identity) {
        Watch.prefs(RuntimeEnvironment.getApplication()).edit().putString("origin", origin).putString("identity", identity).apply();
    }

    /** An owner's Elite account (with its portals at origins), linked on this phone and its central "self" portal active. */
    static JSONObject owner(String origins) throws Exception {
        SharedPreferences prefs = Watch.prefs(RuntimeEnvironment.getApplication());
        JSONObject owner = new JSONObject((String) call("Accounts", "open", "Noé", "elite", true, origins, ""));
        Nexus.save(prefs, owner.getString("sub"), owner.getString("nexus"));
        Nexus.activate(prefs, Nexus.CENTRAL, owner.getString("sub") + "|self", owner.getString("remember"), false);
        return owner;
    }

    /** MainActivity as the launcher starts it, once its first reads are over. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !controller.get().model.optBoolean("busy"));
        return controller;
    }

    static MainActivity start() throws InterruptedException { return launch().get(); }

    /** The Dashboard, or the panel of the web screen shown in its place. */
    static View shown(MainActivity activity) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The microphone granted and an Android speech recognition service on the device, with no on-device recognition. */
    static void speechService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "voice.engine";
        service.serviceInfo.name = "voice.engine.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }
}
