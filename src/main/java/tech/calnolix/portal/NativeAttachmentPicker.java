/*
 * Stages documents chosen in the system document picker as private copies in the app cache,
 * enforcing a per-message file count, a per-file size cap and one byte budget shared by every
 * draft. A caller launches intent(), then passes the result, the target's current attachments and
 * Drafts.remainingBytes() to stage(). stage() reads each content URI's metadata through document()
 * and its bytes through copy(), and turns per-file failures into French user messages collected as
 * warnings. The staged copies then go to Drafts.add. Files that Drafts rejects, removes or clears
 * are no longer tracked there, so the caller deletes them through discard.
 */
package tech.calnolix.portal;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class NativeAttachmentPicker {
    static final int REQUEST_CODE = 719;
    static final int MAX_FILES = 3;
    /**
     * 5 MiB (5,242,880 bytes) per file. Only a count strictly above it is rejected, so a file of
     * exactly this size is accepted.
     */
    static final int MAX_FILE_BYTES = 5 * 1024 * 1024;
    /**
     * 45 MiB in total across every draft target, summed by Drafts.remainingBytes.
     */
    static final long MAX_DRAFT_BYTES = 45L * 1024 * 1024;

    /**
     * Upper bound on the UTF-8 length of a sanitized name, extension included.
     */
    private static final int MAX_NAME_BYTES = 160;
    private static final String LIMIT_MESSAGE = "Vous pouvez joindre jusqu’à trois fichiers par message.";
    private static final String SIZE_MESSAGE = "Chaque fichier doit faire au plus 5 Mo.";
    private static final String DRAFT_LIMIT_MESSAGE =
            "Retirez des pièces jointes de vos brouillons pour faire de la place.";

    private NativeAttachmentPicker() {
    }

    /**
     * Asks for any MIME type and allows multiple selection; the chosen URIs come back in the
     * result's data or ClipData and are read by selectedUris.
     */
    static Intent intent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Copies the newly chosen URIs in selection order and stops at the first one that would exceed
     * MAX_FILES or the draft budget; existing is only read. Per-file failures become warnings, and
     * only a real thread interrupt escapes, after the copies made so far are deleted.
     */
    static Selection stage(
            Context context,
            Intent result,
            List<Attachment> existing,
            long draftRemainingBytes
    ) throws InterruptedIOException {
        List<Attachment> added = new ArrayList<>();
        Set<String> warnings = new LinkedHashSet<>();
        // Seeding the set with the sources already attached makes those URIs, and repeats within
        // this result, skip silently without counting toward any limit.
        Set<Uri> sources = new LinkedHashSet<>();
        for (Attachment attachment : existing) {
            sources.add(attachment.source);
        }
        Set<Uri> uris = selectedUris(result);
        // A null result, meaning the picker was cancelled, gives no warning; a result holding only
        // unusable URIs does.
        if (uris.isEmpty() && result != null) {
            warnings.add("Aucun document lisible n’a été sélectionné.");
        }

        ContentResolver resolver = context.getContentResolver();
        // Each accepted copy lowers this local budget so later copies see what is left: with 12
        // MiB left, a 4 MiB file leaves 8 MiB.
        long draftBytesLeft = draftRemainingBytes;
        try {
            for (Uri uri : uris) {
                checkInterrupted();
                if (!sources.add(uri)) {
                    continue;
                }
                // Checked before copying, so with two existing attachments and three picked files
                // only the first new one is copied, then the limit warning ends the loop.
                if (existing.size() + added.size() >= MAX_FILES) {
                    warnings.add(LIMIT_MESSAGE);
                    break;
                }
                if (draftBytesLeft <= 0) {
                    warnings.add(DRAFT_LIMIT_MESSAGE);
                    break;
                }
                try {
                    Attachment attachment = copy(context, resolver, uri, draftBytesLeft);
                    added.add(attachment);
                    draftBytesLeft -= attachment.size();
                } catch (InterruptedIOException interrupted) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw interrupted;
                    }
                    warnings.add("Un document n’a pas pu être lu. Réessayez depuis Fichiers.");
                } catch (RejectedFile rejected) {
                    warnings.add(rejected.getMessage());
                } catch (IOException | RuntimeException ignored) {
                    warnings.add("Un document n’a pas pu être lu. Réessayez depuis Fichiers.");
                }
            }
            return new Selection(added, new ArrayList<>(warnings));
        } catch (InterruptedIOException interrupted) {
            // A cancellation must not leak files that this picker staged.
            discard(added);
            throw interrupted;
        }
    }

    static void discard(List<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            if (attachment != null) {
                discard(attachment);
            }
        }
    }

    static void discard(Attachment attachment) {
        if (attachment != null) {
            // Only the cache copy is deleted, and the result of delete is ignored; a later
            // readBytes on this attachment fails as expired.
            attachment.file.delete();
        }
    }

    /**
     * Merges getData and the ClipData items in order, dropping duplicates.
     */
    private static Set<Uri> selectedUris(Intent result) {
        Set<Uri> uris = new LinkedHashSet<>();
        if (result == null) {
            return uris;
        }
        addUri(uris, result.getData());
        ClipData clipData = result.getClipData();
        if (clipData != null) {
            // At most 32 ClipData items are read; stage stops at MAX_FILES long before that.
            int count = Math.min(clipData.getItemCount(), 32);
            for (int index = 0; index < count; index++) {
                addUri(uris, clipData.getItemAt(index).getUri());
            }
        }
        return uris;
    }

    private static void addUri(Set<Uri> uris, Uri uri) {
        // Only content URIs with an authority are kept; file and other schemes are dropped.
        if (uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && uri.getAuthority() != null) {
            uris.add(uri);
        }
    }

    /**
     * A missing column or a null size yields -1. A failed query or an empty cursor falls back to
     * the name "document" with size -1.
     */
    private static Document document(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                return new Document(
                        safeName(nameIndex < 0 ? null : cursor.getString(nameIndex)),
                        sizeIndex < 0 || cursor.isNull(sizeIndex) ? -1 : cursor.getLong(sizeIndex)
                );
            }
        } catch (RuntimeException ignored) {
            // Fall back to an unnamed document of unknown size.
        }
        return new Document(safeName(null), -1);
    }

    private static Attachment copy(
            Context context,
            ContentResolver resolver,
            Uri uri,
            long draftRemainingBytes
    ) throws IOException {
        // Fail before opening a stream when OpenableColumns reports the size. The size may be
        // unknown (-1), so the streaming limit below remains authoritative.
        Document document = document(resolver, uri);
        // An unknown size of -1 passes both checks here.
        if (document.size() > MAX_FILE_BYTES) {
            throw new RejectedFile(SIZE_MESSAGE);
        }
        if (document.size() > draftRemainingBytes) {
            throw new RejectedFile(DRAFT_LIMIT_MESSAGE);
        }

        // The file name is unique in the cache directory. The copied flag makes the finally block
        // delete the file on every failure, including rejections and interrupts thrown inside the
        // loop.
        File target = File.createTempFile("anima-attachment-", ".tmp", context.getCacheDir());
        boolean copied = false;
        try {
            // An int is enough, because the loop throws as soon as size passes MAX_FILE_BYTES, at
            // most one 32 KiB chunk beyond it.
            int size = 0;
            byte[] buffer = new byte[32 * 1024];
            try (
                    InputStream input = resolver.openInputStream(uri);
                    FileOutputStream output = new FileOutputStream(target)
            ) {
                if (input == null) {
                    throw new IOException("No document stream");
                }
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // Checked per chunk so a long transfer can be cancelled midway; the partial
                    // file is removed by the finally block.
                    checkInterrupted();
                    size += read;
                    // The limits are enforced on the bytes actually read, which covers providers
                    // that report a wrong or unknown size; the chunk that crosses a limit is never
                    // written.
                    if (size > MAX_FILE_BYTES) {
                        throw new RejectedFile(SIZE_MESSAGE);
                    }
                    if (size > draftRemainingBytes) {
                        throw new RejectedFile(DRAFT_LIMIT_MESSAGE);
                    }
                    output.write(buffer, 0, read);
                }
            }
            // The empty check runs only after the stream ends, and the message uses the sanitized
            // name.
            if (size == 0) {
                throw new RejectedFile(
                        "Le fichier « " + document.name() + " » est vide."
                );
            }
            copied = true;
            return new Attachment(uri, document.name(), size, target);
        } finally {
            if (!copied) {
                target.delete();
            }
        }
    }

    /**
     * Input longer than 1024 chars is cut, then NFC-normalized and trimmed. Control or format
     * characters and \ / : * ? " < > | become underscores, trailing spaces and dots are removed,
     * Windows device names are prefixed, and the title is cut to fit MAX_NAME_BYTES with the
     * extension kept.
     */
    static String safeName(String value) {
        String trimmed = value == null || value.isEmpty()
                ? "document"
                : Normalizer.normalize(
                        value.length() > 1024 ? value.substring(0, 1024) : value,
                        Normalizer.Form.NFC
                ).trim();
        // Android may allow separators and control characters in display_name.
        // Normalize it to a single visible filename before exposing it in the UI.
        String safe = trimmed.replaceAll("[\\p{C}/\\\\:*?\"<>|]", "_");
        // Strip trailing spaces and dots, which Windows does not allow in file names.
        safe = safe.replaceAll("[ .]+$", "");
        // A name such as "..." loses every character to the trailing strip, so it falls back here.
        if (safe.isEmpty()) {
            safe = "document";
        }
        // The extension runs from the last dot to the end, and only when the dot is not first and
        // the span is at most 16 chars: "notes.tar.gz" gives ".gz", while ".bashrc" has none.
        int extensionIndex = safe.lastIndexOf('.');
        String extension = extensionIndex > 0 && safe.length() - extensionIndex <= 16
                ? safe.substring(extensionIndex)
                : "";
        String title = extension.isEmpty() ? safe : safe.substring(0, extensionIndex);
        // Only the part before the first dot counts, in any case: the title "con.backup" gives
        // "CON" and becomes "document-con.backup". Superscript digits such as "COM¹" also match.
        String reservedName = title.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
        if (reservedName.matches("CON|PRN|AUX|NUL|COM[1-9\u00b9\u00b2\u00b3]|LPT[1-9\u00b9\u00b2\u00b3]")) {
            title = "document-" + title;
        }
        // Reserve the extension before truncating, so every accepted file keeps its type.
        int titleBudget = MAX_NAME_BYTES - extension.getBytes(StandardCharsets.UTF_8).length;
        int end = 0;
        // Grows by whole code points so a surrogate pair is never split, and stops at the first
        // code point whose encoded prefix would exceed the budget.
        while (end < title.length()) {
            int next = end + Character.charCount(title.codePointAt(end));
            if (title.substring(0, next).getBytes(StandardCharsets.UTF_8).length > titleBudget) {
                break;
            }
            end = next;
        }
        return title.substring(0, end) + extension;
    }

    /**
     * isInterrupted leaves the flag set, so the check in stage's catch still sees a cancellation
     * raised here.
     */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Document transfer cancelled");
        }
    }

    /**
     * Both lists are copied into unmodifiable lists, so later changes to the caller's lists do not
     * show through.
     */
    record Selection(List<Attachment> added, List<String> warnings) {
        Selection {
            added = Collections.unmodifiableList(new ArrayList<>(added));
            warnings = Collections.unmodifiableList(new ArrayList<>(warnings));
        }
    }

    private record Document(String name, long size) {
    }

    /**
     * Because it extends IOException, stage must catch it before the general IOException handler
     * so its message reaches the user.
     */
    private static final class RejectedFile extends IOException {
        RejectedFile(String message) {
            super(message);
        }
    }

    /**
     * One staged cache copy. The random id is what Drafts.remove matches on, source drives
     * deduplication, and size is the exact number of bytes copied.
     */
    static final class Attachment {
        private final String id = UUID.randomUUID().toString();
        private final Uri source;
        private final String name;
        private final int size;
        private final File file;

        private Attachment(Uri source, String name, int size, File file) {
            this.source = source;
            this.name = name;
            this.size = size;
            this.file = file;
        }

        String id() {
            return id;
        }

        String name() {
            return name;
        }

        int size() {
            return size;
        }

        /**
         * Fails as expired if the file is gone or its length differs from the recorded size, and
         * checks for interrupts between reads.
         */
        byte[] readBytes() throws IOException {
            if (!file.isFile() || file.length() != size) {
                throw expired();
            }
            byte[] bytes = new byte[size];
            try (InputStream input = new FileInputStream(file)) {
                int offset = 0;
                while (offset < size) {
                    checkInterrupted();
                    int read = input.read(bytes, offset, size - offset);
                    if (read < 0) {
                        throw expired();
                    }
                    offset += read;
                }
                // An extra byte means the file grew after the length check, so it is treated as
                // expired.
                if (input.read() != -1) {
                    throw expired();
                }
            }
            return bytes;
        }

        private IOException expired() {
            return new IOException(
                    "La pièce jointe « " + name + " » n’est plus disponible. Ajoutez-la à nouveau."
            );
        }
    }

    static final class Drafts {
        /**
         * A key is present only with a non-empty list, because add never stores an empty list and
         * remove drops emptied ones; hasFiles relies on this.
         */
        private final Map<String, List<Attachment>> targets = new HashMap<>();

        /**
         * Returns a snapshot, so later adds or removes do not show in it.
         */
        List<Attachment> forTarget(String targetId) {
            List<Attachment> existing = targets.get(targetId);
            return existing == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(existing));
        }

        /**
         * One budget shared by all targets: 45 MiB minus the sizes of every stored attachment.
         */
        long remainingBytes() {
            long used = 0;
            for (List<Attachment> attachments : targets.values()) {
                for (Attachment attachment : attachments) {
                    used += attachment.size();
                }
            }
            return MAX_DRAFT_BYTES - used;
        }

        /**
         * Appends to a copy of the target's list, accepting a candidate only if there is room
         * under MAX_FILES, it fits the shared budget and its source is new; rejects are returned
         * for the caller to discard. With two stored and two candidates, the first is accepted and
         * the second rejected.
         */
        List<Attachment> add(String targetId, List<Attachment> candidates) {
            List<Attachment> next = new ArrayList<>(forTarget(targetId));
            List<Attachment> rejected = new ArrayList<>();
            long remaining = remainingBytes();
            for (Attachment candidate : candidates) {
                if (next.size() < MAX_FILES
                        && candidate.size() <= remaining
                        && !next.stream().anyMatch(
                        attachment -> attachment.source.equals(candidate.source)
                )) {
                    next.add(candidate);
                    remaining -= candidate.size();
                } else {
                    rejected.add(candidate);
                }
            }
            // Replacing the list rather than changing it in place leaves earlier snapshots from
            // forTarget untouched.
            if (!next.isEmpty()) {
                targets.put(targetId, next);
            }
            return rejected;
        }

        /**
         * Matches by attachment id and returns the removed attachment, or null when there is no
         * match; its file is not deleted.
         */
        Attachment remove(String targetId, String attachmentId) {
            List<Attachment> attachments = targets.get(targetId);
            if (attachments == null) {
                return null;
            }
            for (int index = 0; index < attachments.size(); index++) {
                if (attachments.get(index).id().equals(attachmentId)) {
                    Attachment removed = attachments.remove(index);
                    if (attachments.isEmpty()) {
                        targets.remove(targetId);
                    }
                    return removed;
                }
            }
            return null;
        }

        /**
         * Returns the list that was stored for the target; its files are left for the caller to
         * delete.
         */
        List<Attachment> clear(String targetId) {
            List<Attachment> cleared = targets.remove(targetId);
            return cleared == null ? Collections.emptyList() : cleared;
        }

        /**
         * Collects every target's attachments before emptying the map, so the caller can delete
         * all their files.
         */
        List<Attachment> clearAll() {
            List<Attachment> cleared = new ArrayList<>();
            for (List<Attachment> attachments : targets.values()) {
                cleared.addAll(attachments);
            }
            targets.clear();
            return cleared;
        }

        boolean hasFiles() {
            return !targets.isEmpty();
        }
    }
}
