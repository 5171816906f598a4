/*
 * Wraps a set of DNS operations as JSON requests sent through NativeMobileApi and checks each
 * reply before returning it: status, consent link, zone list, paged records, save, delete and
 * refresh. Every method builds its request through call, which tags it with an operation name.
 * call then routes it to servicesDns or ovhDns according to the included flag fixed at
 * construction. Zone names pass through domain both on the way out and, for records, when checking
 * the reply. Any malformed reply or rejected input surfaces as the same IOException from invalid.
 */
package tech.calnolix.portal;

import java.io.IOException;
import java.net.IDN;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeDnsClient {
    private final NativeMobileApi account;
    /**
     * When true, every request goes to servicesDns instead of ovhDns; the one-argument constructor
     * sets it false.
     */
    private final boolean included;

    NativeDnsClient(NativeMobileApi account) {
        this(account, false);
    }

    NativeDnsClient(NativeMobileApi account, boolean included) {
        this.account = account;
        this.included = included;
    }

    JSONObject status() throws IOException { return call("dns-status"); }

    void disconnect() throws IOException { call("dns-disconnect"); }

    /**
     * The URL is returned only if it matches one fixed HTTPS pattern: one of a few auth hosts and
     * paths, then a credentialToken of 16 to 256 URL-safe characters and nothing after it. A
     * missing url reads as "" and is rejected as well.
     */
    String consent() throws IOException {
        String url = call("dns-connect").optString("url");
        if (!url.matches("https://(?:(?:api\\.eu\\.ovhcloud\\.com|eu\\.api\\.ovh\\.com|api\\.ovh\\.com)/auth/|www\\.ovh\\.com/auth/sso/api|auth\\.eu\\.ovhcloud\\.com/sso/api)\\?credentialToken=[A-Za-z0-9_-]{16,256}")) {
            throw invalid();
        }
        return url;
    }

    List<String> zones() throws IOException {
        JSONArray source = call("dns-zones").optJSONArray("zones");
        // A missing array or more than 10000 entries is rejected; each entry goes through domain,
        // so one bad name fails the whole list.
        if (source == null || source.length() > 10000) throw invalid();
        ArrayList<String> zones = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) zones.add(domain(source.optString(i)));
        return Collections.unmodifiableList(zones);
    }

    Page records(String zone, int offset) throws IOException {
        String clean = domain(zone);
        JSONObject envelope = call("dns-records", "zone", clean, "offset", offset);
        JSONArray source = envelope.optJSONArray("records");
        // The reply must echo the normalised zone and carry at most 10 records.
        if (!clean.equals(envelope.optString("zone")) || source == null || source.length() > 10) throw invalid();
        ArrayList<Record> records = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            // Each record needs a positive id, a 64-char lowercase hex revision, an uppercase type
            // of 1 to 16 letters or digits, and a target of at most 4096 chars; subDomain, ttl and
            // editable are taken as given.
            if (item == null || item.optLong("id", 0) < 1 || !item.optString("revision").matches("[a-f0-9]{64}")
                    || !item.optString("fieldType").matches("[A-Z0-9]{1,16}") || item.optString("target").length() > 4096) throw invalid();
            records.add(new Record(item.optLong("id"), item.optString("fieldType"), item.optString("subDomain"),
                    item.optString("target"), item.optInt("ttl"), item.optString("revision"), item.optBoolean("editable")));
        }
        int total = envelope.optInt("total", -1);
        // With org.json, a missing or JSON-null nextOffset both mean no further page; a
        // non-numeric one becomes -1, which the check below rejects.
        Integer next = envelope.isNull("nextOffset") ? null : envelope.optInt("nextOffset", -1);
        // total must be 0 to 100000, the echoed offset must equal the requested one, and next must
        // move forward: offset 10 with next 20 passes, next 10 or 5 fails.
        if (total < 0 || total > 100000 || envelope.optInt("offset", -1) != offset
                || (next != null && next <= offset)) throw invalid();
        return new Page(clean, Collections.unmodifiableList(records), total, offset, next);
    }

    Change save(String zone, Record current, String type, String name, String target, int ttl, String requestId) throws IOException {
        // A name of "@", spaces allowed, is sent as an empty subDomain, the zone apex notation;
        // other names are trimmed below.
        String relative = "@".equals(name.trim()) ? "" : name;
        // A new record (current null) is sent with id 0 and an empty expectedRevision; an edit
        // carries the stored id and revision.
        JSONObject record = json("id", current == null ? 0L : current.id(), "fieldType", type,
                "subDomain", relative.trim(), "target", target.trim(), "ttl", ttl);
        JSONObject result = call("dns-save", "zone", domain(zone), "record", record,
                "expectedRevision", current == null ? "" : current.revision(), "requestId", requestId);
        return new Change(result.optBoolean("refreshPending"));
    }

    Change delete(String zone, Record current) throws IOException {
        JSONObject result = call("dns-delete", "zone", domain(zone), "id", current.id(),
                "expectedRevision", current.revision(), "requestId", UUID.randomUUID().toString());
        return new Change(result.optBoolean("refreshPending"));
    }

    boolean refresh(String zone) throws IOException {
        JSONObject result = call("dns-refresh", "zone", domain(zone));
        // True only when the zone is reported published and no refresh is still pending.
        return result.optBoolean("published") && !result.optBoolean("refreshPending");
    }

    private JSONObject call(String operation, Object... fields) throws IOException {
        JSONObject request = json(fields);
        // operation is put after the caller's fields, so it overwrites any field of that name.
        try { request.put("operation", operation); } catch (JSONException error) { throw invalid(); }
        return included ? account.servicesDns(request) : account.ovhDns(request);
    }

    private static JSONObject json(Object... fields) throws IOException {
        try {
            JSONObject value = new JSONObject();
            // fields are read as pairs: even positions are String keys, odd positions their
            // values.
            for (int i = 0; i < fields.length; i += 2) value.put((String) fields[i], fields[i + 1]);
            return value;
        } catch (JSONException error) {
            throw invalid();
        }
    }

    static String domain(String value) throws IOException {
        if (value == null) throw invalid();
        String domain;
        try {
            // Trims, lowercases with the root locale, then converts internationalised labels to
            // their ASCII xn-- form under STD3 rules; IDN throws IllegalArgumentException for
            // labels it cannot convert.
            domain = IDN.toASCII(value.trim().toLowerCase(Locale.ROOT), IDN.USE_STD3_ASCII_RULES);
        } catch (IllegalArgumentException error) {
            throw invalid();
        }
        // Requires at most 253 chars and at least two dot-separated labels of 1 to 63 letters,
        // digits or inner hyphens: " Example.FR " becomes "example.fr", while "localhost" or
        // "-a.fr" is rejected.
        if (domain.length() > 253 || !domain.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+")) throw invalid();
        return domain;
    }

    private static IOException invalid() {
        return new IOException("La réponse DNS est invalide. Actualisez la connexion.");
    }

    /**
     * revision is the 64-hex value that save and delete send back as expectedRevision.
     */
    record Record(long id, String type, String name, String target, int ttl, String revision, boolean editable) {}
    /**
     * next is null on the last page, otherwise the offset to request next.
     */
    record Page(String zone, List<Record> records, int total, int offset, Integer next) {}
    record Change(boolean pending) {}
}
