/*
 * Keeps a per-account local mail store (account list, folder roles, message rows, drafts) in JSON
 * indexes written through a MailVault, and coordinates it with the server calls in MailWire. Each
 * public operation follows the same pattern: validate under the global DISK lock, run the slow
 * server call under the account's NETWORK stripe with DISK released, then build a fresh Index
 * under DISK, apply the result and commit. Index is a short-lived view of one account's index
 * file; message text, HTML and attachment bytes live in separately named blobs, and commit deletes
 * blobs that are no longer referenced. A static generation counter and the identity supplier are
 * re-checked before disk access, so an instance stops working after clear or after the portal
 * identity changes. POP3 accounts keep their folders locally and key rows without the folder,
 * while IMAP rows are keyed per folder and reconciled against server pages.
 */
package tech.calnolix.portal;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordonne résumés, contenus déchiffrés, brouillons et état d'envoi.
 * Chaque élément utilise un fichier distinct ; l'index ne contient donc jamais
 * un message complet. Les opérations réseau sont sérialisées par compte.
 */
final class MailBox {
    /**
     * Single lock shared by every instance; it guards generation, vault creation and every
     * read-modify-write of an index, so two Index objects never commit over each other.
     */
    private static final Object DISK = new Object();
    /**
     * Lock stripes chosen by net(account). Operations on one account run one at a time, while
     * different accounts usually proceed in parallel, though two ids can share a stripe. Every
     * method takes a stripe before DISK and never the reverse, which keeps the two locks
     * deadlock-free.
     */
    private static final Object[] NETWORK = new Object[32];
    static {
        // Each slot needs its own Object so every stripe is a distinct monitor.
        for (int i = 0; i < NETWORK.length; i++) NETWORK[i] = new Object();
    }
    /**
     * Name of the inbox folder; for POP3 it is also the only folder ever asked of the server.
     */
    private static final String INBOX = "INBOX";
    /**
     * Bumped by clear under DISK; each instance compares it with the value it captured when built.
     */
    private static long generation;

    private final Path base;
    /**
     * Re-queried on every check so a changed portal identity is detected, while identity keeps the
     * value seen at construction.
     */
    private final Supplier<String> current;
    private final String identity;
    private final long opened;
    /**
     * When null, check opens the vault with MailVault.master() instead.
     */
    private final SecretKey testKey;
    /**
     * Created lazily by the first successful check and reused afterwards.
     */
    private MailVault vault;

    private static Path root(Context context) {
        // Lives in the no-backup files directory, which Android excludes from automatic backup.
        return context.getNoBackupFilesDir().toPath().resolve("anima-mail-v1");
    }

    MailBox(Context context) {
        // The identity supplier holds the application context, not the caller's context.
        this(root(context), identityOf(context.getApplicationContext()), null);
    }

    private static Supplier<String> identityOf(Context context) {
        // Each call asks MailAccess again, so the value follows logins and logouts.
        return () -> MailAccess.identity(context);
    }

    MailBox(Path base, Supplier<String> current, SecretKey testKey) {
        // Generation and identity are read under DISK so the snapshot is ordered against clear; an
        // instance built before a clear fails every later check.
        synchronized (DISK) {
            this.base = base;
            this.current = current; identity = current.get();
            opened = generation; this.testKey = testKey;
        }
    }

    /** Lecture seule : vérifie la présence du coffre sans l'ouvrir. */
    static boolean hasStore(Context context) {
        return Files.isDirectory(root(context));
    }

    /**
     * Increments generation first so every existing instance is refused from then on, then drops
     * the keystore entry, ignoring any failure there, and erases the whole root directory. Holding
     * DISK means no index commit can be half written while the files disappear.
     */
    static void clear(Context context) throws Exception {
        synchronized (DISK) {
            generation++;
            try { MailVault.keys().deleteEntry("anima.mail.master.v1"); } catch (Exception ignored) {}
            MailVault.erase(root(context));
        }
    }

    private void check() throws Exception {
        // Refuses work when a clear happened since construction, when no identity was known, or
        // when the current identity differs from the captured one.
        if (opened != generation || identity == null || identity.isEmpty()
                || !identity.equals(current.get())) {
            throw new IOException("Reconnectez-vous à votre portail pour ouvrir Anima Mail.");
        }
        if (vault == null) vault = new MailVault(base, identity,
                testKey == null ? MailVault.master() : testKey);
    }

    private static Object net(MailData.Account account) {
        // Masking clears the sign bit so the remainder falls in 0..31; a hashCode of -5 becomes
        // 2147483643, and 2147483643 % 32 is 27.
        return NETWORK[(MailCodec.str(account.id()).hashCode() & 0x7fffffff) % NETWORK.length];
    }

    private static String uid() { return UUID.randomUUID().toString(); }
    /**
     * Only the exact string "POP3" selects the POP3 paths; any other protocol value is handled as
     * IMAP.
     */
    private static boolean pop(MailData.Account a) { return "POP3".equals(a.protocol()); }
    private static String sent(MailData.Account a) {
        // An empty name or "-" falls back to "Envoyés".
        return MailCodec.str(a.sent()).isEmpty() || "-".equals(a.sent()) ? "Envoyés" : a.sent();
    }
    private static String trash(MailData.Account a) {
        return MailCodec.str(a.trash()).isEmpty() ? "Corbeille" : a.trash();
    }

    /**
     * A missing file yields an empty object, so a fresh account starts with an empty index. There
     * is no check here; callers reach it only after check has set vault.
     */
    private JSONObject load(String name) throws Exception {
        return Files.exists(vault.path(name)) ? new JSONObject(new String(
                vault.read(name), StandardCharsets.UTF_8)) : new JSONObject();
    }
    private void store(String name, JSONObject value) throws Exception {
        // Re-checked before every write so a cleared or switched instance cannot write.
        check();
        vault.write(name, value.toString().getBytes(StandardCharsets.UTF_8));
    }
    private JSONObject accountsIndex() throws Exception {
        check(); return load("accounts");
    }
    private void require(MailData.Account account) throws Exception {
        JSONObject stored = accountsIndex().optJSONObject(account.id());
        // The stored record must equal the caller's whole account value, so a caller holding
        // settings from before an edit is refused rather than acting on stale data.
        if (stored == null || !MailCodec.account(stored).equals(account)) {
            throw new IOException("Ce compte a changé. Rouvrez votre boîte mail.");
        }
    }

    List<MailData.Account> accounts() throws Exception {
        synchronized (DISK) {
            JSONObject all = accountsIndex(); List<MailData.Account> out = new ArrayList<>();
            for (String key : MailCodec.keys(all)) out.add(MailCodec.account(all.getJSONObject(key)));
            return out;
        }
    }

    void test(MailData.Account account) throws Exception {
        // The server test runs between two checks with DISK released, so a clear or identity
        // switch during the test still ends in an error.
        synchronized (DISK) { check(); }
        MailWire.test(account);
        synchronized (DISK) { check(); }
    }

    /**
     * New accounts get a fresh UUID id; edits keep theirs. The edit is validated before the slow
     * connection test to fail early, and again afterwards because the index may have changed while
     * DISK was released.
     */
    MailData.Account save(MailData.Account input) throws Exception {
        synchronized (net(input)) {
            synchronized (DISK) {
                check();
                if (!MailCodec.str(input.id()).isEmpty()) validateEdit(input);
            }

            test(input);
            synchronized (DISK) {
                JSONObject all = accountsIndex();
                String id = MailCodec.str(input.id()).isEmpty() ? uid() : input.id();
                if (!MailCodec.str(input.id()).isEmpty()) validateEdit(input);
                // The returned account is decoded from the stored JSON so it equals exactly what
                // require compares against later.
                JSONObject value = MailCodec.account(input).put("id", id);
                all.put(id, value); store("accounts", all);
                return MailCodec.account(value);
            }
        }
    }

    /**
     * Protocol, incoming host (ignoring case), incoming user (case-sensitive) and email (ignoring
     * case) must stay the same; other settings may change. Rows cached under the id would
     * otherwise mix two mailboxes.
     */
    private void validateEdit(MailData.Account input) throws Exception {
        JSONObject stored = accountsIndex().optJSONObject(input.id());
        if (stored == null) throw new IOException("Compte introuvable.");
        MailData.Account old = MailCodec.account(stored);
        if (!old.protocol().equals(input.protocol())
                || !old.incoming().host().equalsIgnoreCase(input.incoming().host())
                || !old.incoming().user().equals(input.incoming().user())
                || !old.email().equalsIgnoreCase(input.email())) {
            throw new IOException("Pour changer de boîte, ajoutez un autre compte. Vos messages locaux resteront séparés.");
        }
    }

    void remove(MailData.Account account) throws Exception {
        synchronized (DISK) {
            require(account); JSONObject all = accountsIndex(); all.remove(account.id());
            // Index keeps every account file under the prefix id + "/", so erasing the path named
            // by the id drops that account's index and blobs.
            store("accounts", all); MailVault.erase(vault.path(account.id()));
        }
    }

    /** Index d'un compte dont les entrées dossier/message sont enregistrées ensemble. */
    private final class Index {
        final MailData.Account account;
        final String dir;
        /**
         * data is the whole index file; the four maps are live objects inside it, so changing them
         * changes what commit writes. rows is keyed by key(folder, id), and deleted holds keys of
         * POP3 messages deleted locally.
         */
        final JSONObject data, rows, drafts, folders, deleted;
        /**
         * Blob names referenced when the index was loaded; commit deletes those that are no longer
         * referenced.
         */
        final Set<String> previous;

        Index(MailData.Account account) throws Exception {
            // require also runs check, so a stale instance fails here before any read.
            require(account); this.account = account;
            dir = account.id() + "/"; data = load(dir + "index");
            rows = map("rows"); drafts = map("drafts"); folders = map("folders");
            deleted = map("deleted");
            // POP3 has no server folders, so these five roles are written on every load and always
            // present next to folders created locally.
            if (pop(account)) {
                folders.put(INBOX, "inbox"); folders.put(sent(account), "sent");
                folders.put(trash(account), "trash"); folders.put("Archives", "archive");
                folders.put("Indésirables", "spam");
            }
            previous = blobs();
        }

        JSONObject map(String name) throws JSONException {
            // Missing sections are added to data so commit persists them.
            if (!data.has(name)) data.put(name, new JSONObject());
            return data.getJSONObject(name);
        }

        Set<String> blobs() throws JSONException {
            Set<String> names = new HashSet<>();
            for (JSONObject map : new JSONObject[]{rows, drafts}) {
                for (String key : MailCodec.keys(map)) {
                    JSONObject value = map.getJSONObject(key);
                    if (value.has("body")) names.add(value.getString("body"));
                    // receive stores an empty html name when a message has no HTML, so only
                    // non-empty names count as blobs.
                    if (!value.optString("html").isEmpty()) names.add(value.getString("html"));
                    JSONArray parts = value.optJSONArray("parts");
                    if (parts != null) for (int i = 0; i < parts.length(); i++) {
                        JSONObject part = parts.getJSONObject(i);
                        if (part.has("blob")) names.add(part.getString("blob"));
                    }
                }
            }
            return names;
        }

        void commit() throws Exception {
            // The index is written before any blob is deleted, so a failed write leaves every
            // still-referenced blob in place. Only names in previous are candidates: a body blob
            // replaced by content is in previous but absent from blobs(), so it is removed.
            // Deletion errors are ignored and leave an unreferenced file.
            require(account); store(dir + "index", data);
            previous.removeAll(blobs());
            for (String name : previous) try { Files.deleteIfExists(vault.path(dir + name)); }
                    catch (IOException ignored) {}
        }

        String blob(byte[] source) throws Exception {
            // Each call writes a new file under a random name; nothing is overwritten.
            String name = uid(); vault.write(dir + name, source); return name;
        }

        String text(JSONObject value) throws Exception {
            return value.has("body") ? new String(vault.read(
                    dir + value.getString("body")), StandardCharsets.UTF_8) : "";
        }
        String html(JSONObject value) throws Exception {
            String name = value.optString("html");
            return name.isEmpty() ? "" : new String(vault.read(
                    dir + name), StandardCharsets.UTF_8);
        }
        /**
         * With full set, attachment bytes are read only for parts that have a blob; otherwise
         * parts carry null data.
         */
        List<MailData.Part> parts(JSONObject value, boolean full) throws Exception {
            List<MailData.Part> out = new ArrayList<>(); JSONArray parts = value.optJSONArray("parts");
            if (parts == null) return out;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                out.add(MailCodec.part(part, full && part.has("blob")
                        ? vault.read(dir + part.getString("blob")) : null));
            }
            return out;
        }

        /**
         * Writes the text as a new body blob every time. With newParts (drafts and sent copies)
         * parts are renumbered local-1, local-2 in list order; parts with data are hashed, and the
         * old blob is reused when the old part with the same id has the same digest. Saving a
         * draft twice with an unchanged first attachment therefore reuses its blob, while
         * reordering attachments changes the ids and writes new blobs.
         */
        void content(JSONObject row, String text, List<MailData.Part> parts,
                     JSONObject old, boolean newParts) throws Exception {
            row.put("body", blob(MailCodec.str(text).getBytes(StandardCharsets.UTF_8)));
            // Excerpt is the first 4096 chars: a 10-char text is kept whole, a 5000-char text is
            // cut to 4096.
            row.put("excerpt", MailCodec.str(text).substring(0, Math.min(4096, MailCodec.str(text).length())));
            JSONArray saved = new JSONArray(); int local = 0;
            for (MailData.Part part : parts) {
                JSONObject value = MailCodec.part(part);
                if (newParts) value.put("id", "local-" + (++local));
                if (part.data() != null) {
                    String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance(
                            "SHA-256").digest(part.data()));
                    JSONObject oldPart = findPart(old, value.getString("id"));
                    value.put("digest", digest).put("blob", oldPart != null
                            && digest.equals(oldPart.optString("digest")) ? oldPart.getString("blob")
                            : blob(part.data()));
                } else if (newParts) {
                    throw new IOException("Joignez à nouveau le fichier avant d’enregistrer.");
                } else {
                    // For received messages a part without bytes keeps the blob already stored
                    // under the same part id.
                    JSONObject oldPart = findPart(old, part.id());
                    if (oldPart != null && oldPart.has("blob")) value.put("blob", oldPart.getString("blob"));
                }
                saved.put(value);
            }
            row.put("parts", saved);
        }

        JSONObject findPart(JSONObject row, String id) throws JSONException {
            // A null row or a row without parts gives null.
            JSONArray parts = row == null ? null : row.optJSONArray("parts");
            if (parts != null) for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                if (id.equals(part.getString("id"))) return part;
            }
            return null;
        }

        String key(String folder, String id) throws Exception {
            // A NUL separates folder and id so different splits cannot give the same key. POP3
            // leaves the folder out, so a moved POP3 message keeps its key; IMAP keys differ per
            // folder.
            return MailVault.hash((pop(account) ? "" : folder) + "\0" + id);
        }
        JSONObject get(String folder, String id) throws Exception {
            JSONObject row = rows.optJSONObject(key(folder, id));
            // The folder comparison matters for POP3, where the key alone would match the message
            // in any folder.
            if (row == null || !folder.equals(row.getString("folder"))) {
                throw new FileNotFoundException("Ce message n’est plus dans ce dossier.");
            }
            return row;
        }

        void receive(MailData.Message message, boolean full) throws Exception {
            String key = key(message.folder(), message.id()); JSONObject old = rows.optJSONObject(key);
            // A POP3 row that already has an html entry, even an empty one, or that was deleted
            // locally, is never overwritten by a later listing.
            if (pop(account) && (deleted.has(key) || old != null && old.has("html"))) return;
            JSONObject row = MailCodec.summary(message);
            // An IMAP summary keeps any body, HTML, parts and excerpt already downloaded;
            // otherwise it stores part metadata only.
            if (!full && !pop(account)) {
                if (old != null && old.has("body")) {
                    row.put("body", old.getString("body")).put("parts", old.getJSONArray("parts"));
                    if (old.has("html")) row.put("html", old.getString("html"));
                    row.put("excerpt", old.optString("excerpt"));
                } else {
                    JSONArray parts = new JSONArray();
                    for (MailData.Part part : message.parts()) parts.put(MailCodec.part(part));
                    row.put("parts", parts);
                }
            } else {
                // POP3 with an existing row merges parts: unknown part ids are appended, and a
                // known id with the same type gets its cid updated, while the stored body stays.
                if (pop(account) && old != null) for (MailData.Part part : message.parts()) {
                    JSONObject current = findPart(old, part.id());
                    if (current == null) old.getJSONArray("parts").put(MailCodec.part(part));
                    else if (current.getString("type").equalsIgnoreCase(part.type())) {
                        current.put("cid", part.cid());
                    }
                } else {
                    // Otherwise the full content goes into the new row, and old points at it so
                    // the html step below applies to that row; blobs of the replaced row are
                    // dropped at commit.
                    content(row, message.text(), message.parts(), old, false);
                    old = row;
                }
                // An empty string is written when there is no HTML; the key is set either way,
                // which is what the POP3 checks treat as complete content.
                old.put("html", message.html().isEmpty()
                        ? "" : blob(message.html().getBytes(StandardCharsets.UTF_8)));
                row = old;
            }
            rows.put(key, row);
        }

        MailData.Message preview(JSONObject row) throws Exception {
            return MailCodec.message(row, row.optString("excerpt"), parts(row, false));
        }

        MailData.Page page(String folder, int offset, int limit) throws Exception {
            List<JSONObject> inFolder = new ArrayList<>();
            for (String key : MailCodec.keys(rows)) {
                JSONObject row = rows.getJSONObject(key);
                if (folder.equals(row.getString("folder"))) inFolder.add(row);
            }
            // The IMAP inbox is sorted by the number after the last '.' of the id, newest first;
            // every other case by date, newest first.
            if (pop(account) || !INBOX.equalsIgnoreCase(folder)) {
                inFolder.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
            } else inFolder.sort((a, b) -> Long.compare(uid(b.optString("id")), uid(a.optString("id"))));
            List<MailData.Message> out = new ArrayList<>();
            for (int i = offset; i < inFolder.size() && out.size() < limit; i++) {
                out.add(preview(inFolder.get(i)));
            }
            // more is true when rows remain past this page: 25 rows, offset 10, limit 10 gives 15
            // > 10, true; offset 20 gives 5, false. An offset past the end yields an empty list
            // and false.
            return new MailData.Page(out, inFolder.size() - offset > limit);
        }
    }

    List<MailData.Folder> cachedFolders(MailData.Account account) throws Exception {
        synchronized (DISK) {
            Index index = new Index(account); List<MailData.Folder> out = new ArrayList<>();
            for (String key : MailCodec.keys(index.folders)) {
                out.add(new MailData.Folder(key, index.folders.getString(key)));
            }
            return out;
        }
    }

    List<MailData.Folder> folders(MailData.Account account) throws Exception {
        // POP3 folders exist only locally, so no server call is made.
        if (pop(account)) return cachedFolders(account);
        synchronized (net(account)) {
            synchronized (DISK) { require(account); }
            List<MailData.Folder> list = MailWire.folders(account); synchronized (DISK) {
                Index index = new Index(account);
                // The live folders map is emptied in place because it belongs to data; a
                // replacement object would not be committed. The server list then becomes the
                // whole set.
                for (String key : MailCodec.keys(index.folders)) index.folders.remove(key);
                for (MailData.Folder folder : list) index.folders.put(folder.name(), folder.role());
                index.commit(); return list;
            }
        }
    }

    void create(MailData.Account account, String name) throws Exception {
        name = MailCodec.str(name).trim();
        // Names are trimmed and must hold 1 to 255 chars with no control character; (?s) lets the
        // pattern see past newlines, so a name with a tab or line break is refused.
        if (name.isEmpty() || name.length() > 255 || name.matches("(?s).*\\p{Cntrl}.*")) {
            throw new IOException("Nom de dossier invalide.");
        }
        synchronized (net(account)) {
            // The duplicate check uses the cached folder list; for IMAP the server call follows
            // under the same stripe.
            synchronized (DISK) { if (new Index(account).folders.has(name)) {
                throw new IOException("Ce dossier existe déjà.");
            } }
            if (!pop(account)) MailWire.create(account, name);
            // New folders get the role "other"; POP3 folders are created only here.
            synchronized (DISK) { Index index = new Index(account); index.folders.put(name, "other");
            index.commit(); }
        }
    }

    private static void bounds(int offset, int limit) {
        // offset must be at least 0 and limit between 1 and 50.
        if (offset < 0 || limit < 1 || limit > 50) {
            throw new IllegalArgumentException("Page de courrier invalide.");
        }
    }

    MailData.Page cached(MailData.Account account, String folder, int offset, int limit) throws Exception {
        bounds(offset, limit); synchronized (DISK) { return new Index(account).page(folder, offset, limit); }
    }

    private static long uid(String id) {
        // Parses the text after the last '.': "1234.56" gives 56. Without a '.' the whole id is
        // parsed, and anything non-numeric gives -1.
        try { return Long.parseLong(id.substring(id.lastIndexOf('.') + 1)); }
        catch (RuntimeException e) { return -1; }
    }

    private static String validity(String id) {
        // Returns the id up to and including the last '.': "1234.56" gives "1234."; an id with no
        // '.' gives "".
        return id.substring(0, id.lastIndexOf('.') + 1);
    }

    /**
     * Drops cached rows of the folder that the server no longer reports, treating the first
     * message as newest and the last as oldest. A first page leaves the upper bound open and a
     * last page leaves the lower bound at 0. Example: a first page "7.90","7.85","7.80" with more
     * pages removes a cached "7.83" inside 80..MAX, keeps "7.70" below it, and removes "6.95"
     * because its validity differs.
     */
    private static void reconcile(Index index, String folder, int offset,
                                  MailData.Page page) throws Exception {
        List<MailData.Message> messages = page.messages();
        // An empty later page gives no uid range, so nothing is removed.
        if (messages.isEmpty() && offset != 0) return;
        String validity = messages.isEmpty() ? "" : validity(messages.get(0).id());
        long newest = offset == 0 ? Long.MAX_VALUE : uid(messages.get(0).id());
        long oldest = page.more() && !messages.isEmpty() ? uid(messages.get(messages.size() - 1).id()) : 0;
        Set<String> present = new HashSet<>();
        for (MailData.Message message : messages) present.add(message.id());
        for (String key : MailCodec.keys(index.rows)) {
            JSONObject row = index.rows.getJSONObject(key);
            if (!folder.equals(row.getString("folder"))) continue;
            String id = row.getString("id"); long item = uid(id);
            if (!present.contains(id) && (!validity.equals(validity(id))
                    || (item >= oldest && item <= newest))) index.rows.remove(key);
        }
    }

    /** Retourne le nombre de nouveaux messages non lus, seulement après amorçage. */
    private static int integrate(Index index, String folder, int offset, MailData.Page page) throws Exception {
        // Only the first inbox page counts new mail or updates the stored watermarks.
        boolean inbox = INBOX.equalsIgnoreCase(folder) && offset == 0;
        boolean initialized = index.data.optBoolean("initialized");
        long uid = index.data.optLong("uid", 0); String validity = index.data.optString("validity", "");
        if (!pop(index.account)) reconcile(index, folder, offset, page); int fresh = 0;
        for (MailData.Message message : page.messages()) {
            String key = index.key(folder, message.id()); boolean add = inbox &&
                    (!index.rows.has(key) && !index.deleted.has(key));
            // For POP3, once a message on the first inbox page is already known, later messages in
            // the page are not counted.
            if (inbox && pop(index.account) && !add) initialized = false;
            if (inbox && !pop(index.account)) {
                String messageValidity = validity(message.id());
                // A changed validity resets the watermark; when a validity was already stored,
                // counting stops for this pass because every message would look new.
                if (!messageValidity.equals(validity)) {
                    if (!validity.isEmpty()) initialized = false;
                    validity = messageValidity; uid = 0;
                }
                // Counting needs a uid above the stored watermark: with a stored 120, an unread
                // uncached "7.125" counts while "7.119" does not, and the watermark becomes 125.
                add &= uid(message.id()) > index.data.optLong("uid", 0); uid = Math.max(uid, uid(message.id()));
            }
            // Before the first inbox pass initialized is false, so that pass counts nothing but
            // still saves the watermarks.
            if (initialized && add && !message.read()) fresh++;
            index.receive(message, false);
        }
        if (inbox) index.data.put("initialized", true).put("uid", uid)
                .put("validity", validity).put("inboxMore", page.more());
        // For POP3 the server position after this page is kept so list can resume from it.
        if (pop(index.account)) index.data.put("cursor", offset + page.messages().size())
                .put("more", page.more());
        index.commit(); return fresh;
    }

    /** Relit l'état local et l'ancienneté connue de la boîte sans ouvrir le réseau. */
    MailData.Page cachedInbox(MailData.Account account, int limit) throws Exception {
        synchronized (DISK) {
            Index index = new Index(account); MailData.Page local = index.page(INBOX, 0, limit);
            // The local page may be short while the server still has more, so the stored flag
            // (more for POP3, inboxMore for IMAP) is added.
            return new MailData.Page(local.messages(), local.more() || index.data
                    .optBoolean(pop(account) ? "more" : "inboxMore"));
        }
    }

    /** Récupère en une seule ouverture les nouveaux résumés de première page. */
    int poll(MailData.Account account) throws Exception {
        synchronized (net(account)) {
            // For POP3 the known test reads an index snapshot taken under DISK and is called by
            // MailWire outside DISK; the stripe keeps other operations on this account from
            // changing it meanwhile.
            MailWire.KnownPop known; synchronized (DISK) {
                require(account); if (pop(account)) {
                    Index index = new Index(account); known = id -> {
                        String key = index.key(INBOX, id);
                        JSONObject row = index.rows.optJSONObject(key);
                        return index.deleted.has(key) || (row != null && row.has("html"));
                    };
                } else known = null;
            }
            // Fetches one first page of 30 summaries; integrate returns the count of new unread
            // messages.
            MailData.Page page = MailWire.list(account, INBOX, 0, 30, known);
            synchronized (DISK) { return integrate(new Index(account), INBOX, 0, page); }
        }
    }

    MailData.Page list(MailData.Account account, String folder, int offset, int limit) throws Exception {
        bounds(offset, limit);
        synchronized (net(account)) {
            synchronized (DISK) { require(account); }
            if (!pop(account)) {
                // IMAP pages come straight from the server, then each message is re-read through
                // the index so previews carry what is stored locally.
                MailData.Page fetched = MailWire.list(account, folder, offset, limit);
                synchronized (DISK) {
                    Index index = new Index(account); integrate(index, folder, offset, fetched);
                    // Chaque message renvoyé est relu depuis l'index local.
                    List<MailData.Message> out = new ArrayList<>();
                    for (MailData.Message message : fetched.messages()) {
                        out.add(index.preview(index.get(message.folder(), message.id())));
                    }
                    return new MailData.Page(out, fetched.more());
                }
            }
            // POP3 only fetches the inbox, so other folders are served from the cache.
            if (!INBOX.equals(folder)) return cached(account, folder, offset, limit);
            // Server position, distinct from the local offset because rows moved or deleted
            // locally shift local positions.
            int serverOffset = 0;
            synchronized (DISK) {
                Index index = new Index(account);
                if (offset > 0) {
                    MailData.Page local = index.page(folder, offset, limit);
                    // A later page is served locally when it has more rows or the server is
                    // exhausted; when "more" was never stored it defaults to true, and fetching
                    // resumes at the saved cursor.
                    if (local.more() || !index.data.optBoolean("more", true)) return local;
                    serverOffset = index.data.optInt("cursor", 0);
                }
            }
            for (;;) {
                MailData.Page fetched = MailWire.list(account, INBOX, serverOffset, limit);
                synchronized (DISK) {
                    Index index = new Index(account); integrate(index, INBOX, serverOffset, fetched);
                    MailData.Page local = index.page(folder, offset, limit);
                    // Keeps fetching while the server has more, the last fetch was non-empty and
                    // the local page is not full: with limit 20, a fetch of 20 leaving 12 local
                    // rows fetches again from serverOffset + 20.
                    if (fetched.more() && !fetched.messages().isEmpty()
                            && local.messages().size() != limit) { serverOffset += fetched.messages().size(); continue; }
                    return new MailData.Page(local.messages(),
                            local.more() || fetched.more());
                }
            }
        }
    }

    /** Relit le dernier contenu complet enregistré localement, ou null s'il manque. */
    MailData.Message cachedRead(MailData.Account account, String folder, String id) throws Exception {
        synchronized (DISK) { Index index = new Index(account); JSONObject row;
            try { row = index.get(folder, id); } catch (FileNotFoundException e) {
                // A summary without a body gives null, just as a message missing from the folder
                // does.
                return null; } return row.has("body") ? MailCodec.message(
                    row, index.text(row), index.parts(row, false), index.html(row)) : null; }
    }

    MailData.Message read(MailData.Account account, String folder, String id) throws Exception {
        synchronized (net(account)) {
            if (pop(account)) {
                boolean load; synchronized (DISK) {
                    // Only ids starting with "p" are fetched, and only while their row lacks html;
                    // other ids, such as local sent copies, are served from the cache alone.
                    load = id.startsWith("p") && !new Index(account).get(folder, id).has("html");
                }
                if (load) {
                    MailData.Message full; try {
                        // The POP3 server is always asked for the inbox, whatever local folder the
                        // row is in; a failed fetch falls back to the cached content.
                        full = MailWire.read(account, INBOX, id);
                    } catch (Exception e) { full = null; }
                    if (full != null) synchronized (DISK) {
                        // get re-verifies that the message is still in that folder before storing.
                        Index index = new Index(account); index.get(folder, id);
                        index.receive(full, true); index.commit();
                    }
                }
                MailData.Message local = cachedRead(account, folder, id);
                if (local == null) throw new FileNotFoundException("Ce message n’est plus disponible.");
                return local;
            }
            synchronized (DISK) { require(account); }
            MailData.Message full = MailWire.read(account, folder, id);
            synchronized (DISK) { Index index = new Index(account); index.receive(full, true);
            index.commit(); }

            // The server's message is returned as fetched, not re-read from the index.
            return full;
        }
    }

    MailData.Part attachment(MailData.Account account, String folder, String id, String part) throws Exception {
        synchronized (net(account)) {
            synchronized (DISK) {
                // A stored blob is returned without any server call.
                Index index = new Index(account); JSONObject row = index.findPart(index.get(folder, id), part);
                if (row != null && row.has("blob")) return MailCodec.part(
                        row, vault.read(index.dir + row.getString("blob")));
            }

            // The bytes are stored only if the message and part still exist and data was received;
            // the fetched part is returned even when nothing is stored.
            MailData.Part full = MailWire.attachment(account, pop(account) ? INBOX : folder, id, part);
            synchronized (DISK) {
                Index index = new Index(account); JSONObject row = index.findPart(index.get(folder, id), part);
                if (row != null && full.data() != null) {
                    row.put("blob", index.blob(full.data())); index.commit();
                }
            }
            return full;
        }
    }

    void flags(MailData.Account account, String folder, String id, boolean read, boolean star) throws Exception {
        synchronized (net(account)) {
            // Confirms the row exists first, so no server call is made for a message missing
            // locally.
            synchronized (DISK) { new Index(account).get(folder, id); }
            if (!pop(account)) MailWire.flags(account, folder, id, read, star);
            synchronized (DISK) {
                Index index = new Index(account);
                index.get(folder, id).put("read", read).put("star", star); index.commit();
            }
        }
    }

    void move(MailData.Account account, String folder, String id, String destination) throws Exception {
        synchronized (net(account)) {
            synchronized (DISK) { Index index = new Index(account); index.get(folder, id);
            // Moving to the same folder does nothing; a POP3 destination must be a folder known in
            // the index.
            if (folder.equals(destination)) return; if (pop(account) && !index.folders.has(destination)) {
                throw new IOException("Dossier introuvable.");
            } }
            if (!pop(account)) MailWire.move(account, folder, id, destination);
            synchronized (DISK) { Index index = new Index(account); if (pop(account)) {
                // POP3 rows only change folder and keep their key; IMAP rows are removed and come
                // back under the destination key on its next listing.
                index.get(folder, id).put("folder", destination);
            } else index.rows.remove(index.key(folder, id)); index.commit(); }
        }
    }

    void delete(MailData.Account account, String folder, String id) throws Exception {
        synchronized (net(account)) {
            synchronized (DISK) { new Index(account).get(folder, id); }
            if (!pop(account)) MailWire.delete(account, folder, id);
            synchronized (DISK) {
                Index index = new Index(account); String key = index.key(folder, id);
                index.rows.remove(key);
            // A POP3 server message ("p" id) is marked deleted so later polls and listings skip
            // it; the row's blobs are freed at commit.
            if (pop(account) && id.startsWith("p")) index.deleted.put(key, true); index.commit();
            }
        }
    }

    List<MailData.Draft> drafts(MailData.Account account) throws Exception {
        synchronized (DISK) {
            Index index = new Index(account); List<JSONObject> saved = new ArrayList<>();
            for (String key : MailCodec.keys(index.drafts)) saved.add(index.drafts.getJSONObject(key));
            // Newest date first; parts are listed without their bytes.
            saved.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
            List<MailData.Draft> out = new ArrayList<>();
            for (JSONObject draft : saved) {
                out.add(MailCodec.draftValue(draft, index.text(draft), index.parts(draft, false)));
            }
            return out;
        }
    }
    MailData.Draft draft(MailData.Account account, String id) throws Exception {
        synchronized (DISK) {
            Index index = new Index(account); JSONObject value = index.drafts.optJSONObject(id);
            if (value == null) throw new FileNotFoundException("Brouillon introuvable.");
            // Parts are loaded with their bytes so the draft can be saved again, which saveDraft
            // requires.
            return MailCodec.draftValue(value, index.text(value), index.parts(value, true));
        }
    }

    MailData.Draft saveDraft(MailData.Account account, MailData.Draft draft) throws Exception {
        synchronized (DISK) {
            Index index = new Index(account); String id = MailCodec.str(draft.id()).isEmpty() ? uid() : draft.id();
            JSONObject value = MailCodec.draftMeta(id, draft), old = index.drafts.optJSONObject(id);
            // Unchanged attachments reuse their blobs through the digest match in content; the
            // replaced text blob is deleted at commit.
            index.content(value, draft.text(), draft.parts(), old, true); index.drafts.put(id, value);
            index.commit(); return MailCodec.draftValue(value, MailCodec.str(draft.text()), draft.parts());
        }
    }

    void removeDraft(MailData.Account account, String id) throws Exception {
        synchronized (DISK) {
            // An unknown id removes nothing; blobs of a removed draft are deleted at commit.
            Index index = new Index(account); index.drafts.remove(id); index.commit();
        }
    }

    /** Ne supprime localement le brouillon que si son contenu n'a pas été remplacé pendant l'envoi. */
    MailData.Sent send(MailData.Account account, MailData.Draft draft) throws Exception {
        synchronized (net(account)) {
            // Records the draft's body blob name before sending; a null means the draft was never
            // saved here, and such a draft is never removed afterwards.
            String attempted; synchronized (DISK) { JSONObject value = new Index(account)
                    .drafts.optJSONObject(MailCodec.str(draft.id())); attempted = value == null
                    ? null : value.getString("body"); }
            // A send failure propagates from here and leaves all local state untouched.
            MailData.Sent result = MailWire.send(account, draft);
            try { synchronized (DISK) {
                Index index = new Index(account);
                if (pop(account)) {
                    // For POP3 the sent copy exists only locally, with a "local-" id that read
                    // never fetches from the server.
                    String id = "local-" + uid();
                    JSONObject row = MailCodec.summary(new MailData.Message(
                id, sent(account), account.email(), "", draft.to(), draft.cc(), draft.subject(),
                System.currentTimeMillis(), true, false, draft.text(), "", draft.references(), draft.parts()));
                    index.content(row, draft.text(), draft.parts(), null, true);
                    index.rows.put(index.key(sent(account), id), row);
                }
                JSONObject value = index.drafts.optJSONObject(MailCodec.str(draft.id()));
                // Each saveDraft writes a new body blob, so a different name means the draft was
                // saved again during sending, and that newer draft is kept.
                if (value != null && value.getString("body").equals(attempted)) index.drafts.remove(draft.id());
                index.commit();
            } } catch (Exception e) {
                // Le serveur a déjà accepté le message : il ne doit pas être renvoyé.
                result = new MailData.Sent((MailCodec.str(result.warning()) + " Le serveur a accepté le message, mais"
                        + " la copie locale ou le brouillon n’a pas pu être mis à jour. Ne le renvoyez pas.")
                        .trim());
            }
            return result;
        }
    }
}
