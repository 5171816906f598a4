/*
 * The mail servers' side of MailBox: IMAP or POP3 for incoming mail and SMTP for sending, all through
 * javax.mail (com.sun.mail:android-mail). Each call opens its own connection, does one job and closes
 * it. Security is implicit TLS ("TLS") or a required STARTTLS upgrade ("STARTTLS"), with the server's
 * name checked against its certificate; there is no plaintext mode. IMAP ids are
 * "<UIDVALIDITY>.<UID>" and POP3 ids "p" + UIDL; pages list messages newest first, and part ids are
 * MIME paths such as "1.2". Every failure leaves as an IOException with a short French message that
 * MailActivity can show.
 */
package tech.calnolix.portal;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLException;

import org.jsoup.Jsoup;

/** Échanges IMAP, POP3 et SMTP d'un compte. */
final class MailWire {
    /** Tells list which POP3 ids MailBox already holds in full, so their content is not fetched again. */
    @FunctionalInterface
    interface KnownPop {
        boolean known(String id) throws Exception;
    }

    private static final String INBOX = "INBOX";
    /** Parts up to this size come with their bytes when a message is read in full. */
    private static final int INLINE = 1024 * 1024;

    private MailWire() {
    }

    /** A failure whose message is already written for the user. */
    private static final class Fault extends IOException {
        Fault(String message) { super(message); }
    }

    private interface Job<T> { T run() throws Exception; }
    private interface Connected<T> { T run(Store store) throws Exception; }
    private interface Opened<T> { T run(Store store, Folder folder) throws Exception; }

    /** Text, HTML and parts of one message, with the MIME entity behind each part id. */
    private static final class Body {
        String text, html;
        final List<MailData.Part> parts = new ArrayList<>();
        final Map<String, Part> entities = new HashMap<>();
    }

    private static boolean pop(MailData.Account account) { return "POP3".equals(account.protocol()); }

    /** Connect and read timeouts follow the portal's own calls: 9 and 12 seconds. */
    private static Session session(String protocol, MailData.Server server, String from) throws Fault {
        Properties properties = new Properties();
        String prefix = "mail." + protocol + ".";
        if ("TLS".equals(server.security())) properties.put(prefix + "ssl.enable", "true");
        else if ("STARTTLS".equals(server.security())) {
            properties.put(prefix + "starttls.enable", "true");
            properties.put(prefix + "starttls.required", "true");
        } else throw new Fault("Sécurité inconnue : choisissez TLS ou STARTTLS.");
        properties.put(prefix + "ssl.checkserveridentity", "true");
        properties.put(prefix + "connectiontimeout", "9000");
        properties.put(prefix + "timeout", "12000");
        // Pins POP3 to this library's store: another mail library on the class path (the tests'
        // GreenMail) registers its own "pop3" provider first.
        properties.put("mail.pop3.class", POP3Store.class.getName());
        properties.put("mail.imap.peek", "true");
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.from", from);
        return Session.getInstance(properties);
    }

    /** Turns any failure into a short French message; a Fault already has one. */
    private static IOException french(Exception failure) {
        if (failure instanceof Fault fault) return fault;
        if (failure instanceof AuthenticationFailedException)
            return new Fault("Identifiant ou mot de passe refusé par le serveur.");
        if (failure instanceof AddressException) return new Fault("Adresse e-mail invalide : vérifiez les destinataires.");
        if (failure instanceof SendFailedException) return new Fault("Le serveur d’envoi a refusé le message ou un destinataire.");
        if (failure instanceof FolderNotFoundException) return new Fault("Dossier introuvable sur le serveur.");
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            String message = String.valueOf(cause.getMessage());
            if (message.contains("STARTTLS") || message.contains("STLS"))
                return new Fault("Le serveur ne propose pas STARTTLS : connexion refusée sans chiffrement.");
            if (cause instanceof SSLException || message.contains("verify identity"))
                return new Fault("Connexion chiffrée refusée : certificat du serveur non valide.");
            if (cause instanceof UnknownHostException) return new Fault("Serveur de messagerie introuvable.");
            if (cause instanceof ConnectException || cause instanceof SocketTimeoutException)
                return new Fault("Serveur de messagerie injoignable.");
        }
        return new Fault("Le serveur de messagerie a refusé l’opération.");
    }

    private static <T> T call(Job<T> job) throws IOException {
        try {
            return job.run();
        } catch (Exception failure) {
            IOException fault = french(failure);
            if (fault != failure) fault.initCause(failure);
            throw fault;
        }
    }

    private static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            // The job is done or has already failed; a failing close changes neither.
        }
    }

    private static Store store(MailData.Account account) throws Exception {
        String protocol = pop(account) ? "pop3" : "imap";
        MailData.Server server = account.incoming();
        Store store = session(protocol, server, account.email()).getStore(protocol);
        store.connect(server.host(), server.port(), server.user(), server.password());
        return store;
    }

    private static Transport transport(MailData.Account account, Session session) throws Exception {
        MailData.Server server = account.smtp();
        Transport transport = session.getTransport("smtp");
        transport.connect(server.host(), server.port(), server.user(), server.password());
        return transport;
    }

    private static <T> T connected(MailData.Account account, Connected<T> work) throws IOException {
        return call(() -> {
            Store store = store(account);
            try {
                return work.run(store);
            } finally {
                close(store);
            }
        });
    }

    /** Folders are closed without expunging: only remove expunges, and only its own message. */
    private static <T> T open(MailData.Account account, String name, int mode, Opened<T> work) throws IOException {
        return connected(account, store -> {
            Folder folder = store.getFolder(pop(account) ? INBOX : name);
            folder.open(mode);
            try {
                return work.run(store, folder);
            } finally {
                close(() -> folder.close(false));
            }
        });
    }

    /** Logs in to the incoming server, then to the SMTP server, and leaves both. */
    static void test(MailData.Account account) throws Exception {
        connected(account, store -> null);
        Session session = session("smtp", account.smtp(), account.email());
        call(() -> {
            close(transport(account, session));
            return null;
        });
    }

    /** Special-use attributes first, then INBOX, the account's own names, then the usual names. */
    private static String role(MailData.Account account, Folder folder) throws MessagingException {
        for (String attribute : ((IMAPFolder) folder).getAttributes()) {
            switch (attribute.toLowerCase(Locale.ROOT)) {
                case "\\sent": return "sent";
                case "\\trash": return "trash";
                case "\\drafts": return "drafts";
                case "\\junk": return "spam";
                case "\\archive": case "\\all": return "archive";
                default: break;
            }
        }
        String name = folder.getFullName();
        if (INBOX.equalsIgnoreCase(name)) return "inbox";
        if (name.equals(account.sent())) return "sent";
        if (name.equals(account.trash())) return "trash";
        return switch (folder.getName().toLowerCase(Locale.ROOT)) {
            case "sent", "sent items", "sent messages", "envoyés", "éléments envoyés", "messages envoyés" -> "sent";
            case "trash", "deleted items", "deleted messages", "corbeille", "bin" -> "trash";
            case "junk", "spam", "indésirables", "courrier indésirable" -> "spam";
            case "archive", "archives", "all mail" -> "archive";
            case "drafts", "brouillons" -> "drafts";
            default -> "other";
        };
    }

    /** Every folder that can hold messages, with its role. */
    static List<MailData.Folder> folders(MailData.Account account) throws Exception {
        return connected(account, store -> {
            List<MailData.Folder> out = new ArrayList<>();
            for (Folder folder : store.getDefaultFolder().list("*"))
                if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0)
                    out.add(new MailData.Folder(folder.getFullName(), role(account, folder)));
            return out;
        });
    }

    static void create(MailData.Account account, String name) throws Exception {
        connected(account, store -> {
            Folder folder = store.getFolder(name);
            if (folder.exists()) throw new Fault("Ce dossier existe déjà sur le serveur.");
            if (!folder.create(Folder.HOLDS_MESSAGES)) throw new Fault("Le serveur a refusé de créer ce dossier.");
            return null;
        });
    }

    static MailData.Page list(MailData.Account account, String folder, int offset, int limit) throws Exception {
        return list(account, folder, offset, limit, null);
    }

    /**
     * Positions count from the newest: with 12 messages, offset 0 and limit 5 list 12 down to 8,
     * and more tells that older ones remain. IMAP gives summaries; POP3 gives full messages, except
     * an empty entry for each id that known already holds, so every position still has an entry.
     */
    static MailData.Page list(MailData.Account account, String folder, int offset, int limit,
                              KnownPop known) throws Exception {
        return open(account, folder, Folder.READ_ONLY, (store, open) -> {
            int end = open.getMessageCount() - offset, start = Math.max(1, end - limit + 1);
            List<MailData.Message> out = new ArrayList<>();
            if (end < 1) return new MailData.Page(out, false);
            Message[] window = open.getMessages(start, end);
            FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            if (!pop(account)) {
                profile.add(FetchProfile.Item.ENVELOPE);
                profile.add(FetchProfile.Item.FLAGS);
                profile.add(FetchProfile.Item.CONTENT_INFO);
                profile.add("References");
            }
            open.fetch(window, profile);
            for (int i = window.length - 1; i >= 0; i--) {
                String id = id(open, window[i]);
                out.add(known != null && known.known(id)
                        ? new MailData.Message(id, folder, "", "", "", "", "", 0, false, false, "", "", "",
                                Collections.emptyList())
                        : message(id, folder, window[i], pop(account)));
            }
            return new MailData.Page(out, start > 1);
        });
    }

    /** Full content; IMAP reads with peek, so the server does not mark the message read. */
    static MailData.Message read(MailData.Account account, String folder, String id) throws Exception {
        return open(account, folder, Folder.READ_ONLY,
                (store, open) -> message(id, folder, find(open, id), true));
    }

    static MailData.Part attachment(MailData.Account account, String folder, String id, String part) throws Exception {
        return open(account, folder, Folder.READ_ONLY, (store, open) -> {
            Body body = new Body();
            walk(find(open, id), "", body, false);
            for (MailData.Part item : body.parts) if (item.id().equals(part)) {
                byte[] data = bytes(body.entities.get(part));
                return new MailData.Part(item.id(), item.name(), item.type(), data.length, data, item.cid());
            }
            throw new Fault("Cette pièce jointe n’est plus sur le serveur.");
        });
    }

    static void flags(MailData.Account account, String folder, String id, boolean read, boolean star) throws Exception {
        open(account, folder, Folder.READ_WRITE, (store, open) -> {
            Message message = find(open, id);
            message.setFlags(new Flags(Flags.Flag.SEEN), read);
            message.setFlags(new Flags(Flags.Flag.FLAGGED), star);
            return null;
        });
    }

    /** MOVE where the server has it, else COPY then delete of the original. */
    static void move(MailData.Account account, String folder, String id, String destination) throws Exception {
        open(account, folder, Folder.READ_WRITE, (store, open) -> {
            Message[] message = {find(open, id)};
            Folder target = store.getFolder(destination);
            if (!target.exists()) throw new Fault("Dossier introuvable sur le serveur.");
            if (((IMAPStore) store).hasCapability("MOVE")) ((IMAPFolder) open).moveMessages(message, target);
            else {
                open.copyMessages(message, target);
                remove(store, open, message[0]);
            }
            return null;
        });
    }

    static void delete(MailData.Account account, String folder, String id) throws Exception {
        open(account, folder, Folder.READ_WRITE, (store, open) -> {
            remove(store, open, find(open, id));
            return null;
        });
    }

    /** Expunges this message alone by UID where UIDPLUS allows, else the folder's deleted ones. */
    private static void remove(Store store, Folder folder, Message message) throws MessagingException {
        message.setFlag(Flags.Flag.DELETED, true);
        if (((IMAPStore) store).hasCapability("UIDPLUS")) ((IMAPFolder) folder).expunge(new Message[]{message});
        else folder.expunge();
    }

    /**
     * Once SMTP has accepted the message nothing throws: an IMAP account files a read copy in its
     * sent folder (none when sent is "-", the provider filing it itself), and a failed copy only
     * gives a warning.
     */
    static MailData.Sent send(MailData.Account account, MailData.Draft draft) throws Exception {
        Session session = session("smtp", account.smtp(), account.email());
        MimeMessage message = call(() -> compose(session, account, draft));
        call(() -> {
            Transport transport = transport(account, session);
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                close(transport);
            }
            return null;
        });
        if (pop(account) || "-".equals(account.sent())) return new MailData.Sent("");
        try {
            connected(account, store -> {
                message.setFlag(Flags.Flag.SEEN, true);
                sentFolder(account, store).appendMessages(new Message[]{message});
                return null;
            });
            return new MailData.Sent("");
        } catch (IOException failure) {
            return new MailData.Sent("Message envoyé, mais sa copie n’a pas pu être classée dans les messages envoyés.");
        }
    }

    private static Folder sentFolder(MailData.Account account, Store store) throws Exception {
        if (!MailCodec.str(account.sent()).isEmpty()) return store.getFolder(account.sent());
        for (Folder folder : store.getDefaultFolder().list("*"))
            if ("sent".equals(role(account, folder))) return folder;
        throw new Fault("Aucun dossier des messages envoyés.");
    }

    private static MimeMessage compose(Session session, MailData.Account account, MailData.Draft draft) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(account.email(),
                MailCodec.str(account.name()).isEmpty() ? null : account.name(), "UTF-8"));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(MailCodec.str(draft.to())));
        message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(MailCodec.str(draft.cc())));
        message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(MailCodec.str(draft.bcc())));
        message.setSubject(MailCodec.str(draft.subject()), "UTF-8");
        message.setSentDate(new Date());
        if (!MailCodec.str(draft.inReplyTo()).isEmpty()) message.setHeader("In-Reply-To", draft.inReplyTo());
        if (!MailCodec.str(draft.references()).isEmpty())
            message.setHeader("References", MimeUtility.fold(12, draft.references()));
        if (draft.parts().isEmpty()) message.setText(MailCodec.str(draft.text()), "UTF-8");
        else {
            MimeMultipart mixed = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(MailCodec.str(draft.text()), "UTF-8");
            mixed.addBodyPart(text);
            for (MailData.Part part : draft.parts()) {
                if (part.data() == null) throw new Fault("Joignez à nouveau le fichier avant l’envoi.");
                MimeBodyPart file = new MimeBodyPart();
                file.setDataHandler(new DataHandler(new ByteArrayDataSource(part.data(), part.type())));
                file.setFileName(part.name());
                file.setDisposition(Part.ATTACHMENT);
                mixed.addBodyPart(file);
            }
            message.setContent(mixed);
        }
        // Sets Message-ID and the MIME headers once, so the sent copy is the message that went out.
        message.saveChanges();
        return message;
    }

    private static String id(Folder folder, Message message) throws MessagingException {
        if (folder instanceof POP3Folder pop) return "p" + pop.getUID(message);
        IMAPFolder imap = (IMAPFolder) folder;
        return imap.getUIDValidity() + "." + imap.getUID(message);
    }

    /** An id of another UIDVALIDITY, or of a message no longer there, is a message gone. */
    private static Message find(Folder folder, String id) throws Exception {
        Message found = null;
        if (folder instanceof POP3Folder pop) {
            Message[] all = folder.getMessages();
            FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(all, profile);
            for (Message message : all) if (id.equals("p" + pop.getUID(message))) found = message;
        } else {
            IMAPFolder imap = (IMAPFolder) folder;
            int dot = id.lastIndexOf('.');
            try {
                if (imap.getUIDValidity() == Long.parseLong(id.substring(0, dot)))
                    found = imap.getMessageByUID(Long.parseLong(id.substring(dot + 1)));
            } catch (RuntimeException malformed) {
                // An id of another form names no message here.
            }
        }
        if (found == null || found.isExpunged()) throw new Fault("Ce message n’est plus sur le serveur.");
        return found;
    }

    /** Summaries for IMAP lists; full content for reads and POP3 (which has no server flags). */
    private static MailData.Message message(String id, String folder, Message message, boolean content) throws Exception {
        boolean pop = id.startsWith("p");
        Body body = new Body();
        walk(message, "", body, content);
        String text = MailCodec.str(body.text), html = MailCodec.str(body.html);
        if (text.isEmpty() && !html.isEmpty()) text = Jsoup.parse(html).text();
        Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        MimeMessage mime = (MimeMessage) message;
        return new MailData.Message(id, folder, addresses(message.getFrom()), addresses(message.getReplyTo()),
                addresses(message.getRecipients(Message.RecipientType.TO)),
                addresses(message.getRecipients(Message.RecipientType.CC)),
                MailCodec.str(message.getSubject()), date == null ? 0 : date.getTime(),
                !pop && message.isSet(Flags.Flag.SEEN), !pop && message.isSet(Flags.Flag.FLAGGED), text,
                MailCodec.str(mime.getMessageID()),
                MimeUtility.unfold(MailCodec.str(mime.getHeader("References", " "))), body.parts, html);
    }

    /** Readable addresses joined by ", ", on one line. */
    private static String addresses(Address[] addresses) {
        List<String> out = new ArrayList<>();
        if (addresses != null) for (Address address : addresses)
            out.add(address instanceof InternetAddress internet ? internet.toUnicodeString() : address.toString());
        return String.join(", ", out);
    }

    /**
     * The first unnamed text/plain and text/html entities are the body (read only with content);
     * every other leaf is a part, numbered by its MIME path, with its bytes when content is read
     * and the part is at most INLINE long.
     */
    private static void walk(Part entity, String path, Body body, boolean content) throws Exception {
        if (entity.isMimeType("multipart/*") && entity.getContent() instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++)
                walk(multipart.getBodyPart(i), (path.isEmpty() ? "" : path + ".") + (i + 1), body, content);
            return;
        }
        String id = path.isEmpty() ? "1" : path, name = entity.getFileName();
        boolean named = name != null || Part.ATTACHMENT.equalsIgnoreCase(entity.getDisposition());
        if (!named && body.text == null && entity.isMimeType("text/plain")) {
            body.text = content ? text(entity) : "";
            return;
        }
        if (!named && body.html == null && entity.isMimeType("text/html")) {
            body.html = content ? text(entity) : "";
            return;
        }
        byte[] data = content && entity.getSize() <= INLINE ? bytes(entity) : null;
        String cid = entity instanceof MimePart mime ? MailCodec.str(mime.getContentID()) : "";
        body.parts.add(new MailData.Part(id, name == null ? "pièce-" + id : decoded(name), type(entity),
                data != null ? data.length : Math.max(0, entity.getSize()), data,
                cid.replaceAll("^<|>$", "")));
        body.entities.put(id, entity);
    }

    private static String type(Part entity) throws MessagingException {
        try {
            return new ContentType(entity.getContentType()).getBaseType().toLowerCase(Locale.ROOT);
        } catch (ParseException unreadable) {
            return "application/octet-stream";
        }
    }

    private static String decoded(String name) {
        try {
            return MimeUtility.decodeText(name);
        } catch (UnsupportedEncodingException unknown) {
            return name;
        }
    }

    /** Text in its declared charset, or as UTF-8 when Java does not know that charset. */
    private static String text(Part entity) throws Exception {
        try {
            if (entity.getContent() instanceof String text) return text;
        } catch (UnsupportedEncodingException unknown) {
            // Falls through to UTF-8.
        }
        return new String(bytes(entity), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(Part entity) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = entity.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
