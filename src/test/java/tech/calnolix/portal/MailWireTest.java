/*
 * Checks MailWire.test against local mail servers. The right password over TLS on port 3993
 * passes. A wrong password, and a STARTTLS account on port 3143 whose server does not offer
 * STARTTLS, each raise an IOException with a fixed French message. StandIns registers the user
 * first.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

/** Refusals of the mail servers, against the GreenMail stand-in (stubs/host/standin/MailServer). */
public class MailWireTest {
    /**
     * Only the incoming server varies; SMTP is fixed to localhost:3465 over TLS with the same
     * credentials, so the incoming connection alone decides the outcome.
     */
    static MailData.Account account(String protocol, String email, String password, int port, String security) {
        MailData.Server smtp = new MailData.Server("localhost", 3465, "TLS", email, password);
        return new MailData.Account("", "Test", email, protocol,
                new MailData.Server("localhost", port, security, email, password), smtp, "", "Sent", "", false);
    }

    @Test public void wrongPasswordAndMissingStarttlsAreRefusedInFrench() throws Exception {
        // A fresh address per run keeps the registered user from clashing with users left by
        // earlier runs on the same server.
        String email = "refus-" + System.nanoTime() + "@example.org";
        StandIns.call("MailServer", "user", email, email, "juste");
        MailWire.test(account("IMAP", email, "juste", 3993, "TLS"));
        IOException wrong = org.junit.Assert.assertThrows(IOException.class,
                () -> MailWire.test(account("IMAP", email, "faux", 3993, "TLS")));
        assertEquals("Identifiant ou mot de passe refusé par le serveur.", wrong.getMessage());
        IOException plain = org.junit.Assert.assertThrows(IOException.class,
                () -> MailWire.test(account("IMAP", email, "juste", 3143, "STARTTLS")));
        assertEquals("Le serveur ne propose pas STARTTLS : connexion refusée sans chiffrement.", plain.getMessage());
    }
}
