/*
 * Encrypted file store shared by the mail client and billing. Each vault lives in a folder of base
 * named by the SHA-256 of its scope (the portal identity for mail, the owner string for billing),
 * and holds "/"-separated names below it. A file is the 12-byte IV that the cipher chose followed by
 * the AES-GCM ciphertext and tag; scope and name are bound into the tag, so a file copied to another
 * name or another scope, or altered, fails to read. Writes go through a temporary file and an atomic
 * move, so a reader sees the old or the new content, never half of one.
 */
package tech.calnolix.portal;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Coffre chiffré de fichiers nommés, cloisonné par portée. */
final class MailVault {
    /** The mail key; MailBox.clear deletes this alias on sign-out. */
    private static final String ALIAS = "anima.mail.master.v1";
    private static final int IV = 12;

    private final Path folder;
    private final String scope;
    private final SecretKey key;

    MailVault(Path base, String scope, SecretKey key) throws Exception {
        folder = base.resolve(hash(scope));
        this.scope = scope;
        this.key = key;
    }

    /** The device keystore, already loaded, so callers can read or delete entries at once. */
    static KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /** The mail key. */
    static SecretKey master() throws Exception { return master(ALIAS); }

    /**
     * Returns the key stored under alias, or generates a 256-bit GCM key inside the keystore;
     * synchronized so two first calls cannot both generate and overwrite the alias.
     */
    static synchronized SecretKey master(String alias) throws Exception {
        SecretKey key = (SecretKey) keys().getKey(alias, null);
        if (key != null) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    /** Lowercase hex SHA-256 of the UTF-8 text, always 64 characters. */
    static String hash(String value) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))));
    }

    /** Deletes a file or a whole folder, deepest entries first; a missing path is no error. */
    static void erase(Path path) throws IOException {
        if (!Files.exists(path)) return;
        List<Path> all;
        try (Stream<Path> walk = Files.walk(path)) { all = walk.collect(Collectors.toCollection(ArrayList::new)); }
        Collections.reverse(all);
        for (Path item : all) Files.deleteIfExists(item);
    }

    /**
     * Every segment must be a plain name, so "a/b" stays inside the vault and path("a") is the
     * folder holding path("a/b").
     */
    Path path(String name) {
        for (String segment : name.split("/", -1))
            if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
                throw new IllegalArgumentException("Nom de fichier invalide.");
        return folder.resolve(name);
    }

    byte[] read(String name) throws Exception {
        byte[] sealed = Files.readAllBytes(path(name));
        if (sealed.length < IV) throw new IOException("Fichier local endommagé.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, IV));
        cipher.updateAAD(bound(name));
        return cipher.doFinal(sealed, IV, sealed.length - IV);
    }

    void write(String name, byte[] data) throws Exception {
        Path target = path(name);
        // The cipher picks a fresh random IV on every init, as Keystore keys require.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(bound(name));
        byte[] body = cipher.doFinal(data), iv = cipher.getIV();
        byte[] sealed = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, sealed, 0, iv.length);
        System.arraycopy(body, 0, sealed, iv.length, body.length);
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), ".", ".tmp");
        try {
            Files.write(temporary, sealed);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /** Scope and name, NUL-separated, as the associated data of the tag. */
    private byte[] bound(String name) {
        return (scope + "\0" + name).getBytes(StandardCharsets.UTF_8);
    }
}
