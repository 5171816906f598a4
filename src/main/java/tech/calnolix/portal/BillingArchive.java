/*
 * Writes and reads an encrypted backup stream: magic header, a 32-byte random salt, then
 * length-prefixed AES-GCM blocks. The blocks hold the store catalog, one file per entry that the
 * store lists, and an empty end marker. The key comes from the passphrase by PBKDF2. Each block
 * also authenticates the magic and owner string, so an archive opens only under the same owner.
 * Blocks must be read in the order written, because the nonce counter advances per block. Any
 * reading failure becomes one generic message.
 */
package tech.calnolix.portal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class BillingArchive {
    private static final byte[] MAGIC = "AnimaBilling/1\n"
        .getBytes(StandardCharsets.US_ASCII);
    private final SecretKey key;
    private final byte[] ownerBytes;
    /**
     * Per-instance block counter, starting at 0 for each write or read, so writer and reader
     * derive the same nonce when blocks are handled in the same order.
     */
    private int counter;

    /**
     * The passphrase needs at least ten characters; PBKDF2-HMAC-SHA256 runs 600,000 iterations for
     * a 256-bit key. The finally blocks wipe the raw key bytes and the spec's password copy even
     * on failure; the caller's array stays untouched.
     */
    private BillingArchive(String owner, char[] passphrase, byte[] salt) throws Exception {
        Billing.require(passphrase != null && passphrase.length >= 10,
            "Choisissez au moins dix caractères pour la sauvegarde.");
        PBEKeySpec specification = new PBEKeySpec(passphrase, salt, 600_000, 256);
        try {
            byte[] encoded = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(specification).getEncoded();
            try {
                key = new SecretKeySpec(encoded, "AES");
            } finally {
                Arrays.fill(encoded, (byte) 0);
            }
        } finally {
            specification.clearPassword();
        }
        ownerBytes = owner.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Each block uses a fresh nonce derived from its position in the archive.
        byte[] iv = ByteBuffer.allocate(12).putLong(0).putInt(counter++).array();
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(MAGIC);
        cipher.updateAAD(ownerBytes);
        return cipher.doFinal(data);
    }

    private void writeBlock(DataOutputStream output, byte[] data) throws Exception {
        byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, data);
        output.writeInt(ciphertext.length);
        output.write(ciphertext);
    }

    private byte[] readBlock(DataInputStream input) throws Exception {
        int length = input.readInt();
        // The smallest block is the 16-byte GCM tag alone (empty plaintext), the largest 16 MiB
        // plus tag; other lengths are rejected before any allocation.
        Billing.require(length >= 16 && length <= 16 * 1024 * 1024 + 16,
            "Sauvegarde endommagée.");
        byte[] ciphertext = new byte[length];
        input.readFully(ciphertext);
        return crypt(Cipher.DECRYPT_MODE, ciphertext);
    }

    static void write(BillingStore store, String owner,
                      OutputStream rawOutput, char[] passphrase) throws Exception {
        byte[] salt = new byte[32];
        // A fresh salt per backup gives each archive a different key from the same passphrase.
        new SecureRandom().nextBytes(salt);
        BillingArchive archive = new BillingArchive(owner, passphrase, salt);
        DataOutputStream output = new DataOutputStream(rawOutput);
        output.write(MAGIC);
        output.write(salt);
        archive.writeBlock(output, store.catalog());
        for (String hash : store.files()) {
            archive.writeBlock(output, store.get(hash));
        }
        // The empty end block encrypts to just its tag, which read uses to detect truncation.
        archive.writeBlock(output, new byte[0]);
        output.flush();
    }

    static BillingStore read(BillingStore target, String owner,
                             InputStream rawInput, char[] passphrase) {
        try {
            DataInputStream input = new DataInputStream(rawInput);
            byte[] magic = new byte[MAGIC.length];
            byte[] salt = new byte[32];
            input.readFully(magic);
            input.readFully(salt);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException();
            BillingArchive archive = new BillingArchive(owner, passphrase, salt);
            // Imported files are checked against the content hashes named by the decrypted
            // catalog. The stream must end right after the marker, and verify runs last; the
            // caller commits the result.
            BillingStore imported = new BillingStore(target.vault, archive.readBlock(input));
            for (String hash : imported.files()) {
                byte[] data = archive.readBlock(input);
                if (!BillingStore.hash(data).equals(hash)) throw new IOException();
                imported.blob(data);
            }
            if (archive.readBlock(input).length != 0 || input.read() != -1) {
                throw new IOException();
            }
            imported.verify();
            return imported;
        } catch (Exception invalid) {
            throw new IllegalArgumentException(
                "Vérifiez la sauvegarde, son mot de passe et le compte du portail d’origine.");
        }
    }
}
