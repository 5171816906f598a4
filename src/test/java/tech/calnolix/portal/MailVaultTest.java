/*
 * Checks that a MailVault reads back what it wrote, and that it refuses with AEADBadTagException a
 * sealed file copied to another vault's same path, copied to another path of the same vault, or
 * altered by one bit. Both vaults share the base folder and the key and differ only in their
 * second argument, so these refusals require the sealing to depend on that argument and on the
 * relative path.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailVaultTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void vaultOpensOnlyItsOwnUntouchedFiles() throws Exception {
        Path base = folder.getRoot().toPath();
        SecretKey key = new SecretKeySpec(new byte[32], "AES");
        // The second argument joins an origin and a user name with a newline; the two vaults
        // differ only in the user part.
        MailVault mine = new MailVault(base, "https://portal.example\nalice", key);
        MailVault other = new MailVault(base, "https://portal.example\nbob", key);
        byte[] index = "{\"rows\":{}}".getBytes(StandardCharsets.UTF_8);
        mine.write("account/index", index);
        assertArrayEquals(index, mine.read("account/index"));

        Files.createDirectories(other.path("account"));
        Files.copy(mine.path("account/index"), other.path("account/index"));
        assertThrows(AEADBadTagException.class, () -> other.read("account/index"));
        Files.copy(mine.path("account/index"), mine.path("account/copy"));
        assertThrows(AEADBadTagException.class, () -> mine.read("account/copy"));

        byte[] sealed = Files.readAllBytes(mine.path("account/index"));
        // Flips the lowest bit of the middle byte of the sealed file; a single changed bit must be
        // enough to make the read fail.
        sealed[sealed.length / 2] ^= 1;
        Files.write(mine.path("account/index"), sealed);
        assertThrows(AEADBadTagException.class, () -> mine.read("account/index"));
    }
}
