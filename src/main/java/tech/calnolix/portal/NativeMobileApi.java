/*
 * The phone's client of the central Anima Business service, through which it drives the user's
 * PCs. Every call is one HTTPS POST form to a single endpoint on the central origin, carrying the
 * remembered device grant (BusinessAccess.credential, captured at construction), an action name
 * and that action's fields; a JSON payload travels as one form field, and a PC is named by its
 * installation id. A reply counts only with status 200, application/json, at most 2 MiB and "ok"
 * true. A command the PC has not finished yet comes back as 202 with a receipt, thrown as
 * PendingCommandException; the resume calls ask for that receipt's result. 401 with
 * X-Anima-Device: revoked means the session has expired. Other JSON errors become an ApiException
 * with the server's status, code and French message; anything else is a plain IOException without
 * a message, so each screen shows its own network notice. The object holds nothing that changes,
 * so several executors may call it at once.
 */
package tech.calnolix.portal;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMobileApi {
    /** CENTRAL is both the base of ENDPOINT and the Origin header. */
    private static final String CENTRAL = "https://portal.example",
            ENDPOINT = CENTRAL + "/anima-portal-android/business.php";
    private static final int LIMIT = 2 * 1024 * 1024;

    private final Context context;
    private final String device;

    NativeMobileApi(Context context) {
        this.context = context.getApplicationContext();
        device = BusinessAccess.credential(this.context);
    }

    /** Local only: the grant captured at construction is still the remembered Business one. */
    boolean isCurrent() {
        return !device.isEmpty() && device.equals(BusinessAccess.credential(context));
    }

    /** Null when no grant is remembered, or when the service knows no Business account for it. */
    Account restoreSession() throws IOException {
        if (device.isEmpty()) return null;
        return call(reply -> {
            JSONObject account = reply.optJSONObject("account");
            return account == null ? null : new Account(account.getString("id"), account.getString("name"));
        }, "session", null);
    }

    List<Device> listDevices() throws IOException {
        return call(reply -> list(reply.getJSONArray("devices"), item -> new Device(
                item.getString("installationId"), item.getString("name"), item.optBoolean("online"),
                item.optBoolean("business"), item.optBoolean("nativeControls"),
                item.optBoolean("attachments"))), "devices", null);
    }

    Snapshot snapshot(Device pc) throws IOException {
        return call(reply -> new Snapshot(list(reply.getJSONArray("profiles"), NativeMobileApi::profile),
                list(reply.getJSONArray("threads"), item -> new ThreadSummary(item.getString("id"),
                        item.getString("title"), item.getString("assistantId"), item.getString("status"),
                        item.getString("mode"), item.getString("permission"))),
                reply.optBoolean("fullAccess")), "snapshot", pc);
    }

    Conversation conversation(Device pc, String threadId) throws IOException {
        return call(reply -> {
            JSONObject item = reply.getJSONObject("conversation");
            return new Conversation(item.getString("id"), item.getString("assistantId"),
                    item.getString("status"), item.getString("mode"), item.getString("permission"),
                    list(item.getJSONArray("messages"),
                            message -> new Message(message.getString("role"), message.getString("text"))));
        }, "conversation", pc, "thread", threadId);
    }

    /** The thread a pending send opened, or "" while the PC has not delivered it yet. */
    String completedThread(Device pc, String receiptId) throws IOException {
        return call(reply -> reply.getString("threadId"), "receipt", pc, "receipt", receiptId);
    }

    String uploadFile(Device pc, String name, byte[] bytes) throws IOException {
        return call(reply -> reply.getString("fileId"), "upload", pc, "name", name, "data",
                Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    /** A null permission is not sent, so the PC keeps its own setting. */
    String createExchange(Device pc, String assistantId, String text, String permission,
            List<String> fileIds) throws IOException {
        return call(reply -> reply.getString("threadId"), "exchange", pc, "assistant", assistantId,
                "text", text, "permission", permission, "files", new JSONArray(fileIds));
    }

    String send(Device pc, String threadId, String text, String permission, List<String> fileIds)
            throws IOException {
        return call(reply -> reply.getString("threadId"), "send", pc, "thread", threadId,
                "text", text, "permission", permission, "files", new JSONArray(fileIds));
    }

    /** True when a running request was asked to stop. */
    boolean stop(Device pc, String threadId) throws IOException {
        return call(reply -> reply.optBoolean("stopped"), "stop", pc, "thread", threadId);
    }

    /** The account's purchases for one shop route, as NativeShopCatalog.readPurchases reads them. */
    JSONObject catalogSession(NativeShopCatalog.PrivateRoute route) throws IOException {
        return call(reply -> reply, "purchases", null, "route", route.name());
    }

    /** receiptId is null on a first order and the pending receipt when its answer is fetched. */
    JSONObject shopOrder(Device pc, JSONObject body, String receiptId) throws IOException {
        return call(reply -> reply, "shop", pc, "order", body, "receipt", receiptId);
    }

    Page<Profile> assistantPage(Device pc, int offset) throws IOException {
        return call(reply -> page(reply, NativeMobileApi::profile), "assistants", pc, "offset", offset);
    }

    /** profileId is "" for a new assistant, which has no stored binding. */
    Editor assistantEditor(Device pc, String profileId) throws IOException {
        return call(reply -> {
            JSONObject item = reply.optJSONObject("profile");
            Binding binding = null;
            if (item != null) {
                JSONArray members = item.optJSONArray("members");
                binding = new Binding(item.getString("id"), item.getString("provider"),
                        item.getString("accountId"), item.getString("revision"), item.optBoolean("editable"),
                        members == null ? null : list(members, null));
            }
            return new Editor(binding, list(reply.getJSONArray("providers"), provider -> new Provider(
                    provider.getString("id"), provider.getString("label"), provider.optBoolean("available"),
                    list(provider.getJSONArray("accounts"),
                            account -> new AiAccount(account.getString("id"), account.getString("label"))))));
        }, "assistant-editor", pc, "profile", profileId);
    }

    /** A null draft keeps the assistant's fields and sends only the binding. */
    Profile saveAssistant(Device pc, NativeAssistants.Draft draft, Binding binding) throws IOException {
        return call(reply -> profile(reply.getJSONObject("profile")), "assistant-save", pc,
                "draft", draft(draft), "binding", json("id", binding.id(), "provider", binding.provider(),
                        "accountId", binding.accountId(), "revision", binding.revision(),
                        "editable", binding.editable(),
                        "members", binding.members() == null ? null : new JSONArray(binding.members())));
    }

    Profile createAssistant(Device pc, NativeAssistants.Draft draft) throws IOException {
        return call(reply -> profile(reply.getJSONObject("profile")), "assistant-create", pc,
                "draft", draft(draft));
    }

    Profile resumeAssistant(Device pc, String requestId) throws IOException {
        return call(reply -> profile(reply.getJSONObject("profile")), "assistant-resume", pc,
                "receipt", requestId);
    }

    /** kind is "quote" or "invoice". */
    Page<Document> documents(Device pc, String kind, int offset) throws IOException {
        return call(reply -> page(reply, NativeMobileApi::document), "documents", pc, "kind", kind,
                "offset", offset);
    }

    Document document(Device pc, String id) throws IOException {
        return call(reply -> document(reply.getJSONObject("document")), "document", pc, "id", id);
    }

    Page<WorkspaceItem> workspace(Device pc, String section, int offset) throws IOException {
        return call(reply -> page(reply, NativeMobileApi::item), "workspace", pc, "section", section,
                "offset", offset);
    }

    List<Mailbox> mailboxes(Device pc) throws IOException {
        return call(reply -> list(reply.getJSONArray("mailboxes"), NativeMobileApi::mailbox), "mailboxes", pc);
    }

    /** mailboxId "" lets the PC open its first mailbox. */
    Inbox inbox(Device pc, String mailboxId, int offset) throws IOException {
        return call(reply -> new Inbox(list(reply.getJSONArray("accounts"), NativeMobileApi::mailbox),
                list(reply.getJSONArray("messages"), NativeMobileApi::mail), next(reply)),
                "inbox", pc, "mailbox", mailboxId, "offset", offset);
    }

    MailMessage mail(Device pc, String mailboxId, String messageId) throws IOException {
        return call(reply -> mail(reply.getJSONObject("message")), "mail", pc, "mailbox", mailboxId,
                "message", messageId);
    }

    /** Null values are not sent: no project, no start date, no interval, or no run limit. */
    WorkspaceItem createAutomation(Device pc, String name, String task, String profileId,
            String projectId, Long startAt, Integer intervalMinutes, Integer totalRuns, boolean enabled)
            throws IOException {
        return call(reply -> item(reply.getJSONObject("item")), "automation-create", pc, "name", name,
                "task", task, "profile", profileId, "project", projectId, "startAt", startAt,
                "interval", intervalMinutes, "runs", totalRuns, "enabled", enabled);
    }

    WorkspaceItem resumeAutomation(Device pc, String requestId) throws IOException {
        return call(reply -> item(reply.getJSONObject("item")), "automation-resume", pc, "receipt", requestId);
    }

    List<Decision> decisions(Device pc) throws IOException {
        return call(reply -> list(reply.getJSONArray("decisions"), item -> new Decision(item.getString("id"),
                item.getString("title"), item.getString("description"), item.optBoolean("canAccept"))),
                "decisions", pc);
    }

    void decide(Device pc, String decisionId, boolean accept) throws IOException {
        call(reply -> reply, "decide", pc, "decision", decisionId, "accept", accept);
    }

    void resumeDecision(Device pc, String requestId, String decisionId) throws IOException {
        call(reply -> reply, "decision-resume", pc, "receipt", requestId, "decision", decisionId);
    }

    /** DNS of the sub-domain included with the account. */
    JSONObject servicesDns(JSONObject request) throws IOException {
        return call(reply -> reply, "dns", null, "source", "services", "request", request);
    }

    /** DNS of the zones in the user's own OVHcloud account. */
    JSONObject ovhDns(JSONObject request) throws IOException {
        return call(reply -> reply, "dns", null, "source", "ovh", "request", request);
    }

    /** True when the PC's Anima Business predates the assistant editor command. */
    static boolean olderAssistantApi(ApiException failure) {
        return "MOBILE_COMMAND_UNKNOWN".equals(failure.code);
    }

    private interface Read<T> { T read(JSONObject value) throws JSONException; }

    /**
     * fields are name, value pairs; a null value is left out. A malformed reply becomes an
     * IOException.
     */
    private <T> T call(Read<T> reader, String action, Device pc, Object... fields) throws IOException {
        JSONObject reply = post(action, pc, fields);
        try {
            return reader.read(reply);
        } catch (JSONException error) {
            throw new IOException();
        }
    }

    private JSONObject post(String action, Device pc, Object... fields) throws IOException {
        if (device.isEmpty()) throw new ApiException(401, "MOBILE_DEVICE_REVOKED",
                context.getString(R.string.session_expired));
        StringBuilder form = new StringBuilder("device=").append(device).append("&action=").append(action);
        if (pc != null) form.append("&installation=").append(URLEncoder.encode(pc.installationId(), "UTF-8"));
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) form.append('&').append(fields[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.US_ASCII);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        try {
            // Redirects are not followed, so the grant is never resent to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(16_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Origin", CENTRAL);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status == 401 && "revoked".equals(connection.getHeaderField("X-Anima-Device"))) {
                throw new ApiException(401, "MOBILE_DEVICE_REVOKED", context.getString(R.string.session_expired));
            }
            if (status < 200 || status / 100 == 3
                    || !String.valueOf(connection.getContentType()).startsWith("application/json")) {
                throw new IOException();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Errors carry their JSON on the error stream.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > LIMIT) throw new IOException();
                    output.write(buffer, 0, read);
                }
            }
            JSONObject reply;
            try {
                reply = new JSONObject(output.toString("UTF-8"));
            } catch (JSONException error) {
                throw new IOException();
            }
            if (status == 200 && reply.optBoolean("ok")) return reply;
            String receipt = reply.optString("receiptId");
            if (status == 202 && !receipt.isEmpty()) {
                throw new PendingCommandException(receipt, context.getString(R.string.request_pending));
            }
            String message = reply.optString("message");
            throw new ApiException(status, reply.optString("code"),
                    message.isEmpty() ? "Le PC n’a pas pu traiter la demande. Réessayez." : message);
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject json(Object... fields) throws IOException {
        try {
            JSONObject value = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) value.put((String) fields[i], fields[i + 1]);
            return value;
        } catch (JSONException error) {
            throw new IOException();
        }
    }

    private static JSONObject draft(NativeAssistants.Draft draft) throws IOException {
        return draft == null ? null : json("name", draft.name(), "role", draft.role(),
                "instructions", draft.instructions(), "appearance", draft.appearance(),
                "description", draft.description(), "specialty", draft.specialty(), "tone", draft.tone(),
                "autonomy", draft.autonomy(), "noQuestions", draft.noQuestions(),
                "goals", new JSONArray(draft.goals()), "capabilities", new JSONObject(draft.capabilities()));
    }

    /** A null item reader reads an array of strings. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> list(JSONArray array, Read<T> item) throws JSONException {
        List<T> values = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            values.add(item == null ? (T) array.getString(i) : item.read(array.getJSONObject(i)));
        }
        return Collections.unmodifiableList(values);
    }

    /** Null on the last page. */
    private static Integer next(JSONObject reply) throws JSONException {
        return reply.isNull("nextOffset") ? null : reply.getInt("nextOffset");
    }

    private static <T> Page<T> page(JSONObject reply, Read<T> item) throws JSONException {
        return new Page<>(list(reply.getJSONArray("items"), item), next(reply));
    }

    private static Profile profile(JSONObject item) throws JSONException {
        return new Profile(item.getString("id"), item.getString("name"), item.getString("role"),
                item.optString("appearanceId"), item.optString("specialty"), item.optString("description"));
    }

    private static WorkspaceItem item(JSONObject item) throws JSONException {
        return new WorkspaceItem(item.getString("id"), item.getString("title"), item.optString("detail"),
                item.optString("status"));
    }

    private static Mailbox mailbox(JSONObject item) throws JSONException {
        return new Mailbox(item.getString("id"), item.getString("name"));
    }

    private static MailMessage mail(JSONObject item) throws JSONException {
        return new MailMessage(item.getString("id"), item.optString("subject"), item.optString("from"),
                item.optString("date"), item.optString("body"), item.optBoolean("unread"));
    }

    private static Document document(JSONObject item) throws JSONException {
        return new Document(item.getString("id"), item.getString("number"), item.optString("customer"),
                item.optString("status"), item.optString("date"), item.optString("currency"),
                item.optString("note"), item.getLong("totalMinor"), list(item.getJSONArray("lines"),
                        line -> new DocumentLine(line.getString("title"), line.optString("quantity"),
                                line.getLong("totalMinor"))));
    }

    /** An error the service or the PC reported; 401 means the device must sign in again. */
    static class ApiException extends IOException {
        private final int status;
        private final String code;

        ApiException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        int status() { return status; }

        boolean sessionExpired() { return status == 401; }
    }

    /** The PC has not finished the command yet; its result is asked for with receiptId. */
    static final class PendingCommandException extends ApiException {
        private final String receiptId;

        PendingCommandException(String receiptId, String message) {
            super(202, "MOBILE_COMMAND_PENDING", message);
            this.receiptId = receiptId;
        }

        String receiptId() { return receiptId; }
    }

    record Account(String id, String name) {}

    record Device(String installationId, String name, boolean online, boolean business,
            boolean nativeControls, boolean attachments) {}

    record Profile(String id, String name, String role, String appearanceId, String specialty,
            String description) {}

    record ThreadSummary(String id, String title, String assistantId, String status, String mode,
            String permission) {}

    record Snapshot(List<Profile> profiles, List<ThreadSummary> threads, boolean fullAccess) {}

    record Conversation(String id, String assistantId, String status, String mode, String permission,
            List<Message> messages) {}

    record Message(String role, String text) {}

    /** nextOffset is null on the last page. */
    record Page<T>(List<T> items, Integer nextOffset) {}

    record WorkspaceItem(String id, String title, String detail, String status) {}

    record Mailbox(String id, String name) {}

    record MailMessage(String id, String subject, String from, String date, String body, boolean unread) {}

    record Inbox(List<Mailbox> accounts, List<MailMessage> messages, Integer nextOffset) {}

    record Document(String id, String number, String customer, String status, String date,
            String currency, String note, long totalMinor, List<DocumentLine> lines) {}

    record DocumentLine(String title, String quantity, long totalMinor) {}

    record Decision(String id, String title, String description, boolean canAccept) {}

    record Provider(String id, String label, boolean available, List<AiAccount> accounts) {}

    record AiAccount(String id, String label) {}

    /** members null means the team is left unchanged. */
    record Binding(String id, String provider, String accountId, String revision, boolean editable,
            List<String> members) {}

    /** profile is null for a new assistant. */
    record Editor(Binding profile, List<Provider> providers) {}
}
