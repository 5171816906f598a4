/*
 * Checks the content provider at the updates authority. A file directly in cache/updates named by
 * 64 lowercase hex characters plus .apk is served under a fixed display name, with its real size
 * and the APK MIME type, for reading only. Any other name, and a valid name with no file, gives a
 * null query. Delete and insert are rejected.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /** What the package installer is handed: a verified APK, named by its hash, that it may only read. */
    @Test public void preparedUpdateIsServedReadOnlyToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File updates = new File(app.getCacheDir(), "updates");
        updates.mkdirs();
        // 32 repetitions of a two-character pair give a 64-character lowercase hex name.
        String name = "5e".repeat(32) + ".apk";
        // Four bytes, so both the reported SIZE and the descriptor's stat size must be 4.
        Files.write(new File(updates, name).toPath(), new byte[] {80, 75, 3, 4});
        // A file that is present but not hash-named, which the provider must still refuse.
        Files.write(new File(updates, "pending-1.apk").toPath(), new byte[] {80, 75});
        ContentResolver resolver = app.getContentResolver();
        Uri apk = Uri.parse("content://tech.calnolix.portal.updates/" + name);
        try (Cursor row = resolver.query(apk, null, null, null, null)) {
            row.moveToFirst();
            // The display name is the same whatever the hash, so the installer never sees the hash
            // name.
            assertEquals("Anima-Portal.apk", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor installer = resolver.openFileDescriptor(apk, "r")) {
            assertEquals(4, installer.getStatSize());
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(apk));
        // Any mode beyond "r" fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(apk, "rw"));
        // Only a hash-named file right in updates/, with no query, and one that is there.
        for (String other : new String[] {"pending-1.apk", "5E".repeat(32) + ".apk", "..%2Fupdates%2F" + name, name + "?v=2",
                "7f".repeat(32) + ".apk"})
            assertNull(other, resolver.query(Uri.parse("content://tech.calnolix.portal.updates/" + other), null, null, null, null));
        // The provider cannot be used to delete or add files.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(apk, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(apk, null));
    }
}
