/*
 * Stand-in for the central Anima Business service (portal.example/anima-portal-android/business.php)
 * and for the PCs it commands, which are not rebuilt here: it answers the app's NativeMobileApi.
 * Each POST carries a device grant, which must be one that Accounts issued for a portal with
 * Business (anything else is 401 with X-Anima-Device: revoked), an action and that action's
 * fields. Per account it keeps two PCs, one online with every capability and one offline; each PC
 * keeps its assistants, threads and their messages, uploaded files, workspace sections, quotes
 * and invoices, mailboxes and pending decisions; the account keeps its shop purchases and its DNS
 * (BusinessDns). Every reply is computed from what the app sends and that state: a sent message
 * gets the assistant's reply in its thread at the next read, what is created is listed
 * afterwards, a decided decision leaves the list. A reply is still running at the first read of
 * its conversation and done at the next. The first send of a conversation, the first assistant
 * save and the first automation on a PC answer 202 with a receipt, which the app's next resume
 * call redeems.
 * Shop orders are never paid here: anything that the stand-in shop's catalogue prices stays pending,
 * whatever price the request carries.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each business.php request through serve. The device grant is checked first (401), then
 * the method and Origin (403). The account's Desk is then fetched, or created, under the DESKS
 * lock, and answer runs while holding that Desk's lock, so one account's requests change its state
 * one at a time. answer handles session, devices, purchases and dns for the account itself. Every
 * other action first needs an installation id naming one of the account's PCs that is online (404,
 * 409). A thrown Refusal becomes a JSON error body with its status, and a null reply means pending
 * has already written the 202.
 */
final class BusinessDesk {
    static final String CENTRAL = "https://portal.example";
    private static final Map<Accounts.Account, Desk> DESKS = new HashMap<>();

    private BusinessDesk() {}

    static void register() {
        StandIn.route("portal.example", "/anima-portal-android/business.php", BusinessDesk::serve);
    }

    /** An error the app shows: its status, code and French message. */
    static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One account's PCs, receipts, shop purchases and DNS. */
    static final class Desk {
        final Accounts.Account account;
        final Map<String, Pc> pcs = new LinkedHashMap<>();
        final Map<String, JSONObject> receipts = new HashMap<>(), orders = new HashMap<>();
        final List<JSONObject> agents = new ArrayList<>(), websites = new ArrayList<>(), domains = new ArrayList<>();
        final BusinessDns services, ovh;

        Desk(Accounts.Account account) throws Exception {
            this.account = account;
            Pc office = new Pc("PC du bureau", true), laptop = new Pc("Portable de " + account.username, false);
            pcs.put(office.id, office);
            pcs.put(laptop.id, laptop);
            String slug = account.username.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            if (slug.isEmpty()) slug = "atelier";
            services = new BusinessDns(slug + ".subdomains.example", true);
            ovh = new BusinessDns(slug + "-atelier.fr", false);
        }

        /** Keeps a command's result for its receipt and answers 202 with that receipt. */
        void pending(StandIn.Call call, JSONObject result) throws Exception {
            String receipt = Accounts.hex(16);
            receipts.put(receipt, result);
            call.json(202, json("ok", false, "pending", true, "receiptId", receipt));
        }

        JSONObject redeem(String receipt) throws Refusal {
            JSONObject result = receipts.remove(receipt);
            if (result == null) throw new Refusal(404, "MOBILE_RECEIPT_UNKNOWN", "Cette demande est inconnue du PC.");
            return result;
        }
    }

    /** One PC and what it keeps. */
    static final class Pc {
        final String id = UUID.randomUUID().toString(), name;
        final boolean online;
        final List<JSONObject> profiles = new ArrayList<>(), threads = new ArrayList<>(), documents = new ArrayList<>(),
                mailboxes = new ArrayList<>(), decisions = new ArrayList<>();
        final Map<String, List<JSONObject>> sections = new LinkedHashMap<>(), mail = new HashMap<>();
        final Map<String, String> files = new HashMap<>();
        boolean saved, automated;

        Pc(String name, boolean online) throws Exception {
            this.name = name;
            this.online = online;
            for (String section : new String[] {"projects", "automations", "clients", "images", "memory", "calendar",
                    "site-tests", "local-models", "settings"}) sections.put(section, new ArrayList<>());
            if (!online) return;
            profiles.add(BusinessDesk.profile("ava", "Ava", "agent", "ava", "writing", "Rédige et relit vos textes.", "copilot", "copilot-1"));
            profiles.add(BusinessDesk.profile("aurea", "Auréa", "manager", "manager-aurea", "", "Coordonne l’équipe.", "copilot", "copilot-1")
                    .put("members", new JSONArray().put("ava")));
            sections.get("projects").add(item("Site de la boulangerie", "2 tâches ouvertes", "En cours"));
            sections.get("projects").add(item("Catalogue printemps", "Relecture", "En pause"));
            JSONObject client = item("Boulangerie Martin", "contact@boulangerie.example", "Client");
            sections.get("clients").add(client);
            sections.get("clients").add(item("Studio Lune", "bonjour@lune.example", "Prospect"));
            documents.add(document("quote", "DEV-2025-00001", client.getString("title"), "Brouillon",
                    new Object[] {"Maquette du site", 1, 90000}, new Object[] {"Pages supplémentaires", 3, 15000}));
            documents.add(document("invoice", "FAC-2025-00001", client.getString("title"), "Émise",
                    new Object[] {"Maintenance mensuelle", 2, 4500}));
            JSONObject box = json("id", UUID.randomUUID().toString(), "name", "Contact", "address", "contact@atelier.example");
            mailboxes.add(box);
            List<JSONObject> inbox = new ArrayList<>();
            inbox.add(json("id", "m1", "subject", "Devis reçu", "from", client.getString("detail"),
                    "date", "2025-03-04", "body", "Merci pour le devis, nous validons la maquette.", "unread", true));
            inbox.add(json("id", "m2", "subject", "", "from", "bonjour@lune.example", "date", "2025-03-02",
                    "body", "", "unread", false));
            mail.put(box.getString("id"), inbox);
            decisions.add(json("id", Accounts.hex(8), "title", "Envoyer le devis DEV-2025-00001",
                    "description", "Ava veut envoyer le devis à " + client.getString("title") + ".", "canAccept", true));
            decisions.add(json("id", Accounts.hex(8), "title", "Supprimer le dossier « Brouillons »",
                    "description", "Cette action dépasse les droits accordés à l’agent.", "canAccept", false));
        }

        JSONObject profile(String id) throws Refusal {
            for (JSONObject profile : profiles) if (profile.optString("id").equals(id)) return profile;
            throw new Refusal(404, "MOBILE_ASSISTANT_UNKNOWN", "Cet assistant n’existe plus sur le PC.");
        }

        JSONObject thread(String id) throws Refusal {
            for (JSONObject thread : threads) if (thread.optString("id").equals(id)) return thread;
            throw new Refusal(404, "MOBILE_THREAD_UNKNOWN", "Cette conversation n’existe plus sur le PC.");
        }
    }

    static JSONObject json(Object... pairs) throws Exception {
        JSONObject value = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        return value;
    }

    private static JSONObject profile(String id, String name, String role, String appearance, String specialty,
            String description, String provider, String account) throws Exception {
        return json("id", id, "name", name, "role", role, "appearanceId", appearance, "specialty", specialty,
                "description", description, "provider", provider, "accountId", account, "revision", Accounts.hex(16));
    }

    private static JSONObject item(String title, String detail, String status) throws Exception {
        return json("id", Accounts.hex(8), "title", title, "detail", detail, "status", status);
    }

    /** lines: title, quantity, unit price in cents; the totals are computed. */
    private static JSONObject document(String kind, String number, String customer, String status, Object[]... lines)
            throws Exception {
        JSONArray rows = new JSONArray();
        long total = 0;
        for (Object[] line : lines) {
            long amount = (int) line[1] * (long) (int) line[2];
            total += amount;
            rows.put(json("title", line[0], "quantity", String.valueOf(line[1]), "totalMinor", amount));
        }
        return json("id", Accounts.hex(8), "kind", kind, "number", number, "customer", customer, "status", status,
                "date", "2025-03-01", "currency", "EUR", "note", "Règlement à 30 jours.", "totalMinor", total, "lines", rows);
    }

    static JSONObject pick(JSONObject source, String... keys) throws Exception {
        JSONObject value = new JSONObject();
        for (String key : keys) value.put(key, source.opt(key));
        return value;
    }

    private static JSONObject page(List<JSONObject> all, int offset, int size, String... keys) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + size); i++) {
            items.put(keys.length == 0 ? all.get(i) : pick(all.get(i), keys));
        }
        return json("ok", true, "items", items, "nextOffset", offset + size < all.size() ? offset + size : null);
    }

    static int number(StandIn.Call call, String name, int min, int max) throws Exception {
        try {
            int value = Integer.parseInt(call.field(name));
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException ignored) {}
        throw new Refusal(422, "MOBILE_INVALID", "Valeur invalide : " + name + ".");
    }

    static String text(StandIn.Call call, String name, int maxBytes) throws Exception {
        String value = call.field(name).trim();
        if (value.isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > maxBytes || value.indexOf('\0') >= 0) {
            throw new Refusal(422, "MOBILE_INVALID", "Valeur invalide : " + name + ".");
        }
        return value;
    }

    private static void serve(StandIn.Call call) throws Exception {
        Accounts.Grant grant = Accounts.grant(call.field("device"));
        if (grant == null || !grant.portal.business) {
            call.json(401, json("ok", false, "code", "MOBILE_DEVICE_REVOKED", "message", "Appareil révoqué."),
                    "X-Anima-Device", "revoked");
            return;
        }
        if (!"POST".equals(call.method()) || !CENTRAL.equals(call.header("Origin"))) {
            call.json(403, json("ok", false, "code", "MOBILE_FORBIDDEN", "message", "Requête refusée."));
            return;
        }
        Desk desk;
        synchronized (DESKS) {
            desk = DESKS.get(grant.account);
            if (desk == null) DESKS.put(grant.account, desk = new Desk(grant.account));
        }
        try {
            synchronized (desk) {
                JSONObject reply = answer(call, desk);
                if (reply != null) call.json(200, reply);
            }
        } catch (Refusal refusal) {
            call.json(refusal.status, json("ok", false, "code", refusal.code, "message", refusal.getMessage()));
        }
    }

    /** The reply to one action, or null when it already answered (pending). */
    private static JSONObject answer(StandIn.Call call, Desk desk) throws Exception {
        String action = call.field("action");
        switch (action) {
            case "session":
                return json("ok", true, "account", json("id", desk.account.sub, "name", desk.account.username));
            case "devices": {
                JSONArray devices = new JSONArray();
                for (Pc pc : desk.pcs.values()) devices.put(json("installationId", pc.id, "name", pc.name,
                        "online", pc.online, "business", true, "nativeControls", pc.online, "attachments", pc.online));
                return json("ok", true, "devices", devices);
            }
            case "purchases":
                return switch (call.field("route")) {
                    case "AGENT_PURCHASES" -> json("ok", true, "purchases", new JSONArray(desk.agents));
                    case "WEBSITE_PURCHASES" -> json("ok", true, "purchases", new JSONArray(desk.websites));
                    case "DOMAIN_PURCHASES" -> json("ok", true, "requests", new JSONArray(desk.domains));
                    default -> throw new Refusal(404, "MOBILE_ROUTE_UNKNOWN", "Liste d’achats inconnue.");
                };
            case "dns":
                return ("services".equals(call.field("source")) ? desk.services : desk.ovh)
                        .answer(new JSONObject(call.field("request")));
            default:
        }
        Pc pc = desk.pcs.get(call.field("installation"));
        if (pc == null) throw new Refusal(404, "MOBILE_COMPUTER_UNKNOWN", "Ce PC n’est plus lié à votre compte.");
        if (!pc.online) throw new Refusal(409, "MOBILE_COMPUTER_OFFLINE", "Ce PC est hors ligne.");
        switch (action) {
            case "snapshot": {
                JSONArray profiles = new JSONArray(), threads = new JSONArray();
                for (JSONObject profile : pc.profiles) profiles.put(pick(profile, "id", "name", "role", "appearanceId",
                        "specialty", "description"));
                for (int i = pc.threads.size() - 1; i >= 0; i--) threads.put(pick(pc.threads.get(i), "id", "title",
                        "assistantId", "status", "mode", "permission"));
                return json("ok", true, "profiles", profiles, "threads", threads, "fullAccess", true);
            }
            case "conversation": {
                JSONObject thread = pc.thread(call.field("thread"));
                // The PC is still writing at the first read of a running reply and done by the next.
                if ("running".equals(thread.getString("status")) && thread.remove("started") == null) {
                    thread.getJSONArray("messages").put(json("role", "assistant", "text", thread.remove("reply")));
                    thread.put("status", "idle");
                }
                return json("ok", true, "conversation", pick(thread, "id", "assistantId", "status", "mode",
                        "permission", "messages"));
            }
            case "receipt":
            case "assistant-resume":
            case "automation-resume":
            case "decision-resume":
                return desk.redeem(call.field("receipt"));
            case "upload": {
                String name = text(call, "name", 160);
                byte[] data;
                try {
                    data = Base64.getUrlDecoder().decode(call.field("data"));
                } catch (IllegalArgumentException error) {
                    throw new Refusal(422, "MOBILE_FILE_INVALID", "Le fichier « " + name + " » est illisible.");
                }
                if (data.length > 5 * 1024 * 1024) {
                    throw new Refusal(413, "MOBILE_FILE_TOO_LARGE", "Le fichier « " + name + " » dépasse 5 Mo.");
                }
                String id = Accounts.hex(8);
                pc.files.put(id, name + " (" + data.length + " octets)");
                return json("ok", true, "fileId", id);
            }
            case "exchange": {
                JSONObject profile = pc.profile(call.field("assistant"));
                String text = text(call, "text", 8000);
                JSONObject thread = json("id", Accounts.hex(8), "title", text.length() > 60 ? text.substring(0, 60) + "…" : text,
                        "assistantId", profile.getString("id"), "mode", "conversation",
                        "permission", call.field("permission").isEmpty() ? "ask" : call.field("permission"),
                        "messages", new JSONArray());
                ask(pc, thread, profile, text, call);
                pc.threads.add(thread);
                // The first send of a conversation is still being delivered when the app asks.
                desk.pending(call, json("ok", true, "threadId", thread.getString("id")));
                return null;
            }
            case "send": {
                JSONObject thread = pc.thread(call.field("thread"));
                if ("running".equals(thread.getString("status"))) {
                    throw new Refusal(409, "MOBILE_THREAD_BUSY", "Attends la fin de la réponse en cours.");
                }
                if (!call.field("permission").isEmpty()) thread.put("permission", call.field("permission"));
                ask(pc, thread, pc.profile(thread.getString("assistantId")), text(call, "text", 8000), call);
                return json("ok", true, "threadId", thread.getString("id"));
            }
            case "stop": {
                JSONObject thread = pc.thread(call.field("thread"));
                boolean running = "running".equals(thread.getString("status"));
                if (running) {
                    thread.remove("reply");
                    thread.put("status", "interrupted");
                }
                return json("ok", true, "stopped", running);
            }
            case "assistants":
                return page(pc.profiles, number(call, "offset", 0, 100000), 10, "id", "name", "role", "appearanceId",
                        "specialty", "description");
            case "assistant-editor": {
                JSONObject binding = null;
                if (!call.field("profile").isEmpty()) {
                    JSONObject profile = pc.profile(call.field("profile"));
                    binding = pick(profile, "id", "provider", "accountId", "revision", "members").put("editable", true);
                }
                return json("ok", true, "profile", binding, "providers", providers(desk));
            }
            case "assistant-save":
            case "assistant-create": {
                JSONObject binding = "assistant-save".equals(action) ? new JSONObject(call.field("binding"))
                        : json("id", "", "provider", "copilot", "accountId", "copilot-1", "revision", "");
                JSONObject profile = save(desk, pc, call.field("draft").isEmpty() ? null : new JSONObject(call.field("draft")),
                        binding);
                JSONObject result = json("ok", true, "profile", pick(profile, "id", "name", "role", "appearanceId",
                        "specialty", "description"));
                // The first save on a PC is still running when the app asks.
                if (!pc.saved) {
                    pc.saved = true;
                    desk.pending(call, result);
                    return null;
                }
                return result;
            }
            case "workspace": {
                String section = call.field("section");
                int offset = number(call, "offset", 0, 100000);
                if ("mail".equals(section)) {
                    List<JSONObject> accounts = new ArrayList<>();
                    for (JSONObject box : pc.mailboxes) accounts.add(json("id", box.getString("id"),
                            "title", box.getString("name"), "detail", box.getString("address"), "status", "Compte configuré"));
                    return page(accounts, offset, 10);
                }
                List<JSONObject> items = pc.sections.get(section);
                if (items == null) throw new Refusal(404, "MOBILE_SECTION_UNKNOWN", "Cette rubrique n’existe pas sur le PC.");
                return page(items, offset, 10);
            }
            case "documents": {
                List<JSONObject> kind = new ArrayList<>();
                for (JSONObject document : pc.documents) if (document.getString("kind").equals(call.field("kind"))) kind.add(document);
                return page(kind, number(call, "offset", 0, 100000), 10);
            }
            case "document":
                for (JSONObject document : pc.documents) {
                    if (document.getString("id").equals(call.field("id"))) return json("ok", true, "document", document);
                }
                throw new Refusal(404, "MOBILE_DOCUMENT_UNKNOWN", "Ce document n’existe plus sur le PC.");
            case "mailboxes": {
                JSONArray boxes = new JSONArray();
                for (JSONObject box : pc.mailboxes) boxes.put(pick(box, "id", "name"));
                return json("ok", true, "mailboxes", boxes);
            }
            case "inbox": {
                JSONArray accounts = new JSONArray();
                for (JSONObject box : pc.mailboxes) accounts.put(pick(box, "id", "name"));
                String box = call.field("mailbox").isEmpty() && !pc.mailboxes.isEmpty()
                        ? pc.mailboxes.get(0).getString("id") : call.field("mailbox");
                JSONObject page = page(pc.mail.getOrDefault(box, List.of()), number(call, "offset", 0, 100000), 20,
                        "id", "subject", "from", "date", "unread");
                for (int i = 0; i < page.getJSONArray("items").length(); i++) {
                    page.getJSONArray("items").getJSONObject(i).put("body", "");
                }
                return page.put("accounts", accounts).put("messages", page.remove("items"));
            }
            case "mail":
                for (JSONObject message : pc.mail.getOrDefault(call.field("mailbox"), List.of())) {
                    if (message.getString("id").equals(call.field("message"))) {
                        message.put("unread", false);
                        return json("ok", true, "message", message);
                    }
                }
                throw new Refusal(404, "MOBILE_MESSAGE_UNKNOWN", "Ce message n’est plus dans la boîte.");
            case "automation-create": {
                JSONObject result = json("ok", true, "item", automation(pc, call));
                // The first automation on a PC is still being saved when the app asks.
                if (pc.automated) return result;
                pc.automated = true;
                desk.pending(call, result);
                return null;
            }
            case "decisions": {
                JSONArray decisions = new JSONArray();
                for (JSONObject decision : pc.decisions) decisions.put(decision);
                return json("ok", true, "decisions", decisions);
            }
            case "decide":
                for (JSONObject decision : pc.decisions) {
                    if (!decision.getString("id").equals(call.field("decision"))) continue;
                    if ("true".equals(call.field("accept")) && !decision.getBoolean("canAccept")) {
                        throw new Refusal(409, "MOBILE_DECISION_REFUSED", "Cette action ne peut pas être autorisée à distance.");
                    }
                    pc.decisions.remove(decision);
                    return json("ok", true);
                }
                throw new Refusal(404, "MOBILE_DECISION_UNKNOWN", "Cette décision a déjà été traitée.");
            case "shop":
                return call.field("receipt").isEmpty() ? order(desk, pc, new JSONObject(call.field("order")))
                        : desk.redeem(call.field("receipt"));
            default:
                throw new Refusal(501, "MOBILE_COMMAND_UNKNOWN", "Cette commande n’existe pas sur ce PC.");
        }
    }

    /** Adds the user's message to the thread and starts the assistant's reply, computed from it. */
    private static void ask(Pc pc, JSONObject thread, JSONObject profile, String text, StandIn.Call call)
            throws Exception {
        JSONArray ids = call.field("files").isEmpty() ? new JSONArray() : new JSONArray(call.field("files"));
        List<String> files = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            String file = pc.files.remove(ids.getString(i));
            if (file == null) throw new Refusal(422, "MOBILE_FILE_UNKNOWN", "Une pièce jointe n’a pas été reçue par le PC.");
            files.add(file);
        }
        thread.getJSONArray("messages").put(json("role", "user", "text", text));
        int words = text.split("\\s+").length;
        thread.put("status", "running").put("started", true).put("reply", profile.getString("name") + " a traité ta demande « "
                + (text.length() > 80 ? text.substring(0, 80) + "…" : text) + " » (" + words + (words > 1 ? " mots" : " mot")
                + (files.isEmpty() ? "" : ", pièces jointes : " + String.join(", ", files)) + ").");
    }

    private static JSONArray providers(Desk desk) throws Exception {
        return new JSONArray()
                .put(json("id", "copilot", "label", "GitHub Copilot", "available", true, "accounts",
                        new JSONArray().put(json("id", "copilot-1", "label", desk.account.username + " · GitHub"))))
                .put(json("id", "local", "label", "Modèles locaux", "available", true, "accounts", new JSONArray()));
    }

    /** Creates an assistant from a draft (binding id ""), or rebinds an existing one at its revision. */
    private static JSONObject save(Desk desk, Pc pc, JSONObject draft, JSONObject binding) throws Exception {
        String provider = binding.getString("provider"), account = binding.getString("accountId");
        if (!("copilot".equals(provider) && "copilot-1".equals(account) || "local".equals(provider) && account.isEmpty())) {
            throw new Refusal(422, "MOBILE_PROVIDER_INVALID", "Ce fournisseur ou ce compte IA n’est pas disponible sur le PC.");
        }
        JSONObject profile;
        if (binding.getString("id").isEmpty()) {
            if (draft == null || draft.optString("name").trim().isEmpty()) {
                throw new Refusal(422, "MOBILE_INVALID", "Donne un nom à cet assistant.");
            }
            String role = "manager".equals(draft.optString("role")) ? "manager" : "agent";
            profile = profile(Accounts.hex(6), draft.getString("name").trim(), role, draft.optString("appearance"),
                    draft.optString("specialty"), draft.optString("description"), provider, account);
            pc.profiles.add(profile);
        } else {
            profile = pc.profile(binding.getString("id"));
            if (!profile.getString("revision").equals(binding.optString("revision"))) {
                throw new Refusal(409, "MOBILE_REVISION_CONFLICT", "Cette fiche a changé sur le PC. Recharge-la.");
            }
            profile.put("provider", provider).put("accountId", account).put("revision", Accounts.hex(16));
        }
        JSONArray members = binding.optJSONArray("members");
        if (members != null) {
            for (int i = 0; i < members.length(); i++) pc.profile(members.getString(i));
            profile.put("members", members);
        }
        return profile;
    }

    private static JSONObject automation(Pc pc, StandIn.Call call) throws Exception {
        String name = text(call, "name", 400), task = text(call, "task", 16000);
        JSONObject profile = pc.profile(call.field("profile"));
        List<String> detail = new ArrayList<>();
        detail.add(profile.getString("name"));
        if (!call.field("project").isEmpty()) {
            String project = null;
            for (JSONObject item : pc.sections.get("projects")) {
                if (item.getString("id").equals(call.field("project"))) project = item.getString("title");
            }
            if (project == null) throw new Refusal(404, "MOBILE_PROJECT_UNKNOWN", "Ce projet n’existe plus sur le PC.");
            detail.add(project);
        }
        if (!call.field("startAt").isEmpty() && Long.parseLong(call.field("startAt")) <= System.currentTimeMillis()) {
            throw new Refusal(422, "MOBILE_INVALID", "Choisis une date de départ future.");
        }
        int runs = call.field("runs").isEmpty() ? 0 : number(call, "runs", 1, 10000);
        if (!call.field("interval").isEmpty()) {
            detail.add("toutes les " + number(call, "interval", 1, 525600) + " min");
            detail.add(runs == 0 ? "sans limite" : runs + " lancements");
        } else if (runs != 1) {
            throw new Refusal(422, "MOBILE_INVALID", "Une tâche unique se lance une seule fois.");
        } else {
            detail.add("une fois");
        }
        detail.add(task.length() > 60 ? task.substring(0, 60) + "…" : task);
        JSONObject item = item(name, String.join(" · ", detail), "true".equals(call.field("enabled")) ? "Active" : "En pause");
        pc.sections.get("automations").add(item);
        return item;
    }

    /**
     * A shop order relayed to the PC: a domain's availability, a purchase (idempotent by requestId),
     * or the delivery of a purchase. Only agents whose offer the stand-in shop's catalogue gives
     * free are delivered, whatever price the request carries; anything else is left pending, since
     * no payment happens here.
     */
    private static JSONObject order(Desk desk, Pc pc, JSONObject order) throws Exception {
        String operation = order.getString("operation"), kind = order.getString("kind"), product = order.getString("product");
        if (!kind.matches("agent|website|domain")) throw new Refusal(422, "MOBILE_INVALID", "Commande invalide.");
        List<JSONObject> purchases = "agent".equals(kind) ? desk.agents : "website".equals(kind) ? desk.websites : desk.domains;
        switch (operation) {
            case "availability": {
                if (!"domain".equals(kind) || !product.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) {
                    throw new Refusal(422, "MOBILE_INVALID", "Ce nom n’est pas valide.");
                }
                boolean taken = false;
                for (JSONObject request : desk.domains) taken |= request.getString("domain").equals(product + ".subdomains.example");
                return json("ok", true, "state", taken ? "taken" : "available", "purchaseId", "", "payment", "");
            }
            case "buy": {
                String requestId = order.getString("requestId");
                if (desk.orders.containsKey(requestId)) return desk.orders.get(requestId);
                if (!order.getBoolean("accepted") || product.isEmpty()) throw new Refusal(422, "MOBILE_INVALID", "Commande invalide.");
                boolean free = ShopCatalog.free(product, order.getString("offer"));
                JSONObject purchase = switch (kind) {
                    case "agent" -> json("id", Accounts.hex(16), "productId", product, "free", free,
                            "type", order.getString("interval").isEmpty() ? "one-time" : "subscription",
                            "status", free ? "active" : "pending");
                    case "website" -> json("id", Accounts.hex(12), "name", "", "productId", product,
                            "mode", order.getString("offer"), "downloadAvailable", false, "status", "pending");
                    default -> json("id", Accounts.hex(16), "domain", product + ".subdomains.example",
                            "provisionStatus", "queued", "billingStatus", "pending");
                };
                purchases.add(purchase);
                JSONObject reply = deliver(pc, kind, purchase);
                desk.orders.put(requestId, reply);
                return reply;
            }
            case "install":
                for (JSONObject purchase : purchases) {
                    if (purchase.getString("id").equals(order.getString("purchaseId"))) return deliver(pc, kind, purchase);
                }
                throw new Refusal(404, "MOBILE_PURCHASE_UNKNOWN", "Cet achat est introuvable sur votre compte.");
            default:
                throw new Refusal(422, "MOBILE_INVALID", "Commande invalide.");
        }
    }

    /** A free agent joins the PC's team; anything with a price waits for a payment that never comes here. */
    private static JSONObject deliver(Pc pc, String kind, JSONObject purchase) throws Exception {
        boolean active = "active".equals(purchase.optString("status"));
        if (active && pc.profiles.stream().noneMatch(profile -> profile.optString("id").equals(purchase.optString("productId")))) {
            String id = purchase.getString("productId");
            pc.profiles.add(profile(id, id.substring(0, 1).toUpperCase() + id.substring(1), "agent", id, "",
                    "Profil obtenu dans la boutique.", "copilot", "copilot-1"));
        }
        return json("ok", true, "state", active ? "installed" : "pending", "purchaseId", purchase.getString("id"),
                "payment", "");
    }
}
