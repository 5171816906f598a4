/*
 * Converts the mail records of MailData to and from the JSON objects that MailBox keeps in its
 * vault files: accounts with their servers, message rows, parts and drafts. Keys are the ones
 * MailBox reads back ("star", "date", "folder"…). Decoding an encoded account gives an equal record,
 * passwords included, because MailBox compares stored accounts by record equality.
 */
package tech.calnolix.portal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Codec JSON des comptes, résumés, pièces et brouillons. */
final class MailCodec {
    private MailCodec() {
    }

    /** Null becomes "", so callers can test and trim without a null check. */
    static String str(String value) {
        return value == null ? "" : value;
    }

    /**
     * A copy of the key set in insertion order: MailBox removes entries while it walks the list,
     * and the order gives the order of accounts and folders.
     */
    static List<String> keys(JSONObject object) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) out.add(keys.next());
        return out;
    }

    private static JSONObject server(MailData.Server server) throws JSONException {
        return new JSONObject().put("host", str(server.host())).put("port", server.port())
                .put("security", str(server.security())).put("user", str(server.user()))
                .put("password", str(server.password()));
    }

    private static MailData.Server server(JSONObject value) throws JSONException {
        return new MailData.Server(value.getString("host"), value.getInt("port"),
                value.getString("security"), value.getString("user"), value.getString("password"));
    }

    static JSONObject account(MailData.Account account) throws JSONException {
        return new JSONObject().put("id", str(account.id())).put("name", str(account.name()))
                .put("email", str(account.email())).put("protocol", str(account.protocol()))
                .put("incoming", server(account.incoming())).put("smtp", server(account.smtp()))
                .put("signature", str(account.signature())).put("sent", str(account.sent()))
                .put("trash", str(account.trash())).put("notifyMail", account.notifyMail());
    }

    static MailData.Account account(JSONObject value) throws JSONException {
        return new MailData.Account(value.getString("id"), value.getString("name"),
                value.getString("email"), value.getString("protocol"),
                server(value.getJSONObject("incoming")), server(value.getJSONObject("smtp")),
                value.getString("signature"), value.getString("sent"), value.getString("trash"),
                value.getBoolean("notifyMail"));
    }

    /** Metadata only: MailBox adds the "blob" and "digest" of the bytes itself. */
    static JSONObject part(MailData.Part part) throws JSONException {
        return new JSONObject().put("id", part.id()).put("name", str(part.name()))
                .put("type", str(part.type())).put("size", part.size()).put("cid", part.cid());
    }

    static MailData.Part part(JSONObject value, byte[] data) throws JSONException {
        return new MailData.Part(value.getString("id"), value.optString("name"),
                value.getString("type"), value.optLong("size"), data, value.optString("cid"));
    }

    /** The row of a message without its content: MailBox stores body, html and parts apart. */
    static JSONObject summary(MailData.Message message) throws JSONException {
        return new JSONObject().put("id", message.id()).put("folder", message.folder())
                .put("from", str(message.from())).put("replyTo", str(message.replyTo()))
                .put("to", str(message.to())).put("cc", str(message.cc()))
                .put("subject", str(message.subject())).put("date", message.date())
                .put("read", message.read()).put("star", message.starred())
                .put("messageId", str(message.messageId())).put("references", str(message.references()));
    }

    static MailData.Message message(JSONObject row, String text, List<MailData.Part> parts) throws JSONException {
        return message(row, text, parts, "");
    }

    static MailData.Message message(JSONObject row, String text, List<MailData.Part> parts,
                                    String html) throws JSONException {
        return new MailData.Message(row.getString("id"), row.getString("folder"),
                row.optString("from"), row.optString("replyTo"), row.optString("to"),
                row.optString("cc"), row.optString("subject"), row.optLong("date"),
                row.optBoolean("read"), row.optBoolean("star"), str(text),
                row.optString("messageId"), row.optString("references"), parts, html);
    }

    /** "date" is the save time, by which MailBox lists drafts newest first. */
    static JSONObject draftMeta(String id, MailData.Draft draft) throws JSONException {
        return new JSONObject().put("id", id).put("to", str(draft.to())).put("cc", str(draft.cc()))
                .put("bcc", str(draft.bcc())).put("subject", str(draft.subject()))
                .put("inReplyTo", str(draft.inReplyTo())).put("references", str(draft.references()))
                .put("date", System.currentTimeMillis());
    }

    static MailData.Draft draftValue(JSONObject value, String text, List<MailData.Part> parts) throws JSONException {
        return new MailData.Draft(value.getString("id"), value.optString("to"), value.optString("cc"),
                value.optString("bcc"), value.optString("subject"), text,
                value.optString("inReplyTo"), value.optString("references"), parts);
    }
}
