/*
 * The host's part for tests and the start command: what a device and the app's servers give the app,
 * set up once per JVM before any test runs (surefire's listener): the Android Keystore stand-in and
 * the stand-in servers.
 */
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class Host extends RunListener {
    public static synchronized void up() throws Exception {
        AndroidKeyStoreStandIn.install();
        StandIn.start();
        MailServer.start();
    }

    @Override public void testRunStarted(Description description) throws Exception { up(); }
}
