/*
 * Stand-in for the public shop at https://shop.example that NativeShopCatalog reads: the agent,
 * website and domain catalogues (the stand-in shop's own stock), each website's picture (a
 * placeholder drawn here: one solid shape in a colour taken from its id) and its public model
 * preview, a page built from the website's catalogue entry. Orders and payment are not made here;
 * BusinessDesk prices agent orders from this catalogue.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Serves three fixed JSON catalogues, each at its own path and only when the form's action field
 * names that catalogue (any other action gets 400), and serves website pictures and previews by
 * matching the whole request path against a website's image or preview_url field (no match gives
 * 404); every call parses the JSON text anew, so nothing changes between requests, and free()
 * reads the same agent text.
 */
final class ShopCatalog {
    private static final String AGENTS = """
            {"checkoutAvailable": true, "products": [
             {"id": "ava-accueil", "name": "AVA · Accueil client", "edition": "specialist", "appearance": "ava",
              "provider": "copilot", "role": "agent", "expertise": "Accueil, demandes de contact et rendez-vous",
              "description": "Répond aux visiteurs du portail, qualifie les demandes et propose des créneaux.",
              "offers": [{"id": "ava-accueil-mois", "currency": "EUR", "type": "subscription", "interval": "month",
                          "priceCents": 1500, "setupCents": 0, "available": true}]},
             {"id": "sage-devis", "name": "SAGE · Devis et relances", "edition": "expert", "appearance": "sage",
              "provider": "local", "role": "agent", "expertise": "Chiffrage, devis et relances clients",
              "description": "Prépare les devis à partir de vos prix et relance les clients sans réponse.",
              "offers": [{"id": "sage-devis-achat", "currency": "EUR", "type": "one-time", "interval": "",
                          "priceCents": 4900, "setupCents": 0, "available": true}]},
             {"id": "aurea-direction", "name": "AURÉA · Direction", "edition": "event", "appearance": "manager-aurea",
              "provider": "copilot", "role": "manager", "stockRemaining": 3, "expertise": "Coordination de l’équipe",
              "description": "Répartit le travail entre vos agents et vous résume la journée.",
              "offers": [{"id": "aurea-decouverte", "currency": "EUR", "type": "one-time", "interval": "",
                          "priceCents": 0, "setupCents": 0, "available": true}]}]}""";
    private static final String WEBSITES = """
            {"ok": true, "currency": "EUR", "products": [
             {"id": "atelier-lumiere", "collection": "ready", "name": "Atelier Lumière", "audience": "Artisans du bâtiment",
              "description": "Site vitrine pour présenter vos chantiers et recevoir des demandes de devis.",
              "image": "/assets/sites/atelier-lumiere.png", "image_alt": "Page d’accueil du site Atelier Lumière",
              "preview_url": "/modeles/flash/atelier-lumiere/", "features": ["Galerie de chantiers", "Formulaire de devis"],
              "owner_price_cents": 50000, "rental_setup_cents": 5000, "rental_monthly_cents": 2900,
              "owner_available": true, "rental_available": true, "price_provisional": false, "display_order": 1},
             {"id": "maison-cendre", "collection": "limited", "name": "Maison Cendre", "audience": "Commerces de proximité",
              "description": "Boutique en ligne courte pour un commerce : produits, horaires et retrait en magasin.",
              "image": "/assets/sites/maison-cendre.png", "image_alt": "Page produits du site Maison Cendre",
              "preview_url": "/modeles/limited/maison-cendre/", "features": ["Catalogue produits", "Horaires et plan"],
              "owner_price_cents": 90000, "rental_setup_cents": 9000, "rental_monthly_cents": 4900,
              "owner_available": true, "rental_available": true, "price_provisional": false,
              "stock": {"limited": true, "remaining": 2}, "display_order": 2}]}""";
    private static final String DOMAIN = """
            {"ok": true, "offer": {"id": "ux-pro-subdomain-monthly", "parentDomain": "subdomains.example",
             "currency": "EUR", "interval": "month", "priceCents": 300, "ready": true,
             "presentation": {"termsUrl": "/legal/offre-ux-pro-2025-01-01.html", "benefits": [
              {"title": "Une adresse à votre nom", "text": "votre-entreprise.subdomains.example, prête en quelques minutes."},
              {"title": "Certificat HTTPS inclus", "text": "Renouvelé automatiquement."}]}}}""";

    private ShopCatalog() {}

    static void register() {
        catalogue("/boutique/agents-api.php", "catalog", AGENTS);
        catalogue("/boutique/commerce-sites.php", "catalogue", WEBSITES);
        catalogue("/boutique/domain-api.php", "catalog", DOMAIN);
        StandIn.route("shop.example", "/assets/sites/", call -> {
            JSONObject site = website("image", call.path);
            if (site == null) call.reply(404, "text/plain", "introuvable");
            else call.reply(200, "image/png", picture(site.getString("id")));
        });
        StandIn.route("shop.example", "/modeles/", call -> {
            JSONObject site = website("preview_url", call.path);
            if (site == null) call.reply(404, "text/plain", "introuvable");
            else call.reply(200, "text/html; charset=utf-8", preview(site));
        });
    }

    /** True when the agent catalogue offers that product's offer for nothing (the app's "Offert"). */
    static boolean free(String product, String offer) throws Exception {
        JSONArray products = new JSONObject(AGENTS).getJSONArray("products");
        for (int index = 0; index < products.length(); index++) {
            JSONArray offers = products.getJSONObject(index).getJSONArray("offers");
            for (int at = 0; at < offers.length(); at++) {
                JSONObject item = offers.getJSONObject(at);
                if (products.getJSONObject(index).getString("id").equals(product) && item.getString("id").equals(offer))
                    return item.getLong("priceCents") + item.getLong("setupCents") == 0;
            }
        }
        return false;
    }

    private static void catalogue(String path, String action, String json) {
        StandIn.route("shop.example", path, call -> {
            if (call.field("action").equals(action)) call.json(200, new JSONObject(json));
            else call.json(400, new JSONObject().put("ok", false));
        });
    }

    private static JSONObject website(String field, String path) throws Exception {
        JSONArray products = new JSONObject(WEBSITES).getJSONArray("products");
        for (int index = 0; index < products.length(); index++)
            if (products.getJSONObject(index).getString(field).equals(path)) return products.getJSONObject(index);
        return null;
    }

    private static byte[] picture(String id) throws Exception {
        BufferedImage image = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(new Color(0x21182c));
        canvas.fillRect(0, 0, 640, 400);
        canvas.setColor(Color.getHSBColor((id.hashCode() & 0xffff) / 65536f, 0.55f, 0.9f));
        canvas.fillRoundRect(80, 60, 480, 280, 40, 40);
        canvas.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    private static byte[] preview(JSONObject site) throws Exception {
        Document page = Document.createShell("https://shop.example" + site.getString("preview_url"));
        page.selectFirst("html").attr("lang", "fr");
        Element head = page.head();
        head.appendElement("meta").attr("charset", "utf-8");
        head.appendElement("meta").attr("name", "viewport").attr("content", "width=device-width, initial-scale=1");
        page.title(site.getString("name"));
        head.appendElement("meta").attr("name", "description").attr("content", site.getString("description"));
        head.appendElement("link").attr("rel", "canonical").attr("href", page.location());
        Element body = page.body();
        body.appendElement("h1").text(site.getString("name"));
        body.appendElement("p").text(site.getString("description"));
        body.appendElement("img").attr("src", site.getString("image")).attr("alt", site.getString("image_alt"))
                .attr("width", "640").attr("height", "400");
        Element features = body.appendElement("ul");
        JSONArray list = site.getJSONArray("features");
        for (int index = 0; index < list.length(); index++) features.appendElement("li").text(list.getString(index));
        body.appendElement("a").attr("href", "mailto:contact@shop.example").text("Nous écrire");
        return page.outerHtml().getBytes(StandardCharsets.UTF_8);
    }
}
