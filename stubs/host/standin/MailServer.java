/*
 * Stand-in for the user's mail provider: GreenMail (com.icegreen:greenmail, a served package) on
 * 127.0.0.1 with IMAPS 3993, POP3S 3995 and SMTPS 3465, presenting the build's stand-in certificate
 * (target/standin.p12, which names localhost), so the app's javax.mail client checks it as it would a
 * real server's. Plain IMAP on 3143 has no STARTTLS, for tests of the refusal to log in without it.
 * Mail accounts of runs and tests use host "localhost" and these ports.
 */
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class MailServer {
    private static GreenMail server;

    private MailServer() {}

    /** Starts the servers once per JVM. */
    public static synchronized void start() {
        if (server != null) return;
        System.setProperty("greenmail.tls.keystore.file", System.getProperty("standin.keystore", "target/standin.p12"));
        System.setProperty("greenmail.tls.keystore.password", "standin");
        System.setProperty("greenmail.tls.key.password", "standin");
        GreenMail mail = new GreenMail(new ServerSetup[]{
                new ServerSetup(3993, "127.0.0.1", "imaps"), new ServerSetup(3995, "127.0.0.1", "pop3s"),
                new ServerSetup(3465, "127.0.0.1", "smtps"), new ServerSetup(3143, "127.0.0.1", "imap")});
        mail.start();
        server = mail;
    }

    /** Creates a mailbox that logs in with login and password; mail to email is delivered there. */
    public static void user(String email, String login, String password) {
        server.setUser(email, login, password);
    }
}
