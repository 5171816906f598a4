/*
 * Loads the shop's agent, website and domain catalogues as JSON over HTTPS, turns them into
 * immutable records, and also parses purchase lists and decodes catalogue images. The public calls
 * agents, websites and domain each go through their own CatalogEntry, which keeps the last parsed
 * value for 30 seconds. On a cache miss the entry calls readJson, which uses download to fetch a
 * size-capped body, and then the matching read parser. Parsers skip malformed items, but throw the
 * shared invalid() IOException when a required root field is wrong. Every string passes through
 * text or trim, ids through sku and amounts through price, so each record field is bounded.
 */
package tech.calnolix.portal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeShopCatalog {
    private static final String ORIGIN = "https://shop.example";
    /**
     * Byte caps, 2 MiB for JSON and 4 MiB for images; download checks each cap against both
     * Content-Length and the bytes actually read.
     */
    private static final int JSON_LIMIT = 2 * 1024 * 1024, IMAGE_LIMIT = 4 * 1024 * 1024;
    /**
     * Images whose reported size exceeds 8192 on either side are refused before decoding; the
     * other two limits bound the bitmap after subsampling.
     */
    private static final int MAX_ORIGINAL_SIDE = 8192, MAX_DECODED_SIDE = 1280;
    private static final long MAX_DECODED_PIXELS = 900_000L, MAX_PRICE_CENTS = 1_000_000_000L;
    /**
     * Allows at most 80 characters; sku cuts input to 81, so a longer value still fails here
     * instead of being shortened into a valid id.
     */
    private static final Pattern SKU = Pattern.compile("[a-z0-9][a-z0-9_-]{0,79}");
    /**
     * Dots are allowed in the path, but firstParty already rejects any path that normalization
     * would change, so "." and ".." segments never reach this match.
     */
    private static final Pattern ASSET = Pattern.compile("/(?:assets|modeles)/[A-Za-z0-9_./-]+\\.(?:webp|png|jpe?g|avif)");
    private static final Pattern PUBLIC_MODEL = Pattern.compile("/modeles/(?:flash|limited|exclusive)/[a-z0-9][a-z0-9_-]{0,79}/");
    private static final Pattern TERMS = Pattern.compile("/legal/offre-ux-pro-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.html");
    /**
     * Must match the whole raw query, so any extra parameter next to the 32 hex digits rejects the
     * URL.
     */
    private static final Pattern CMS_MEDIA_ID = Pattern.compile("id=[a-f0-9]{32}");
    private static final long CATALOG_TTL_MS = TimeUnit.SECONDS.toMillis(30L);
    /**
     * Static entries, so every caller in the process shares one cache per catalogue.
     */
    private static final CatalogEntry<AgentCatalog> AGENTS = new CatalogEntry<>();
    private static final CatalogEntry<List<Website>> WEBSITES = new CatalogEntry<>();
    private static final CatalogEntry<DomainOffer> DOMAINS = new CatalogEntry<>();

    /**
     * Chooses both the JSON array field and the per-item parsing branch in readPurchases.
     */
    enum PrivateRoute { AGENT_PURCHASES, WEBSITE_PURCHASES, DOMAIN_PURCHASES }

    record Offer(String id, String type, String interval, long priceCents, long setupCents, boolean available) {}
    record Agent(String id, String name, String description, String edition, String expertise, String appearance,
                 String provider, boolean manager, Integer stock, List<Offer> offers) {}
    record AgentCatalog(List<Agent> products, boolean checkoutAvailable) {}
    record Website(String id, String name, String description, String audience, String collection, String image,
                   String imageAlt, String preview, List<String> features, Long ownerPrice, Long rentalSetup,
                   Long rentalMonthly, boolean ownerAvailable, boolean rentalAvailable, boolean provisional,
                   Integer stock, int displayOrder) {}
    record Benefit(String title, String text) {}
    record DomainOffer(String parentDomain, long priceCents, boolean ready, List<Benefit> benefits, String termsUrl) {}
    record Purchase(String kind, String id, String title, String status, String detail) {}

    /**
     * The timestamp comes from elapsedRealtime, which is monotonic, so changing the wall clock
     * cannot extend or cut short the TTL.
     */
    private record CatalogValue<T>(T value, long fetchedAt) {}
    private static final class CatalogEntry<T> {
        /**
         * volatile so fresh() can read the latest value without taking the entry's lock.
         */
        private volatile CatalogValue<T> cached;
        /**
         * Example: a value fetched at 100000 ms is returned at 129999 ms (age 29999 < 30000) and
         * gives null at 130000 ms.
         */
        T fresh() {
            final CatalogValue<T> current = cached;
            return current != null && SystemClock.elapsedRealtime() - current.fetchedAt() < CATALOG_TTL_MS ? current.value() : null;
        }
        /**
         * synchronized so concurrent misses fetch only once: a second caller waits, then finds the
         * fresh value. If reader throws, the previous cached value stays and the exception
         * propagates.
         */
        synchronized T read(final boolean forceRefresh, final CatalogRead<T> reader) throws IOException {
            final T current = forceRefresh ? null : fresh();
            if (current != null) return current;
            final T value = reader.read();
            // The timestamp is taken after the download and parse finish, so the TTL starts when
            // the value is ready.
            cached = new CatalogValue<>(value, SystemClock.elapsedRealtime());
            return value;
        }
    }
    private interface CatalogRead<T> { T read() throws IOException; }

    private NativeShopCatalog() {}

    static AgentCatalog agents() throws IOException { return agents(false); }
    static AgentCatalog agents(final boolean forceRefresh) throws IOException {
        return AGENTS.read(forceRefresh, () -> readAgents(readJson("/boutique/agents-api.php?action=catalog")));
    }
    static List<Website> websites(final boolean forceRefresh) throws IOException { return WEBSITES.read(forceRefresh, () -> readWebsites(readJson("/boutique/commerce-sites.php?action=catalogue"))); }
    static DomainOffer domain(final boolean forceRefresh) throws IOException { return DOMAINS.read(forceRefresh, () -> readDomain(readJson("/boutique/domain-api.php?action=catalog"))); }
    /**
     * The cached variants never touch the network; they return null once the value is older than
     * the TTL or was never loaded.
     */
    static AgentCatalog cachedAgents() { return AGENTS.fresh(); }
    static List<Website> cachedWebsites() { return WEBSITES.fresh(); }
    static DomainOffer cachedDomain() { return DOMAINS.fresh(); }

    static AgentCatalog readAgents(final JSONObject root) throws IOException {
        // A missing products array, or one longer than 600, fails the whole catalogue; individual
        // bad items are only skipped.
        final JSONArray products = collection(root, "products", 600);
        final List<Agent> agents = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            final JSONObject item = products.optJSONObject(i);
            if (item == null) continue;
            final String id = sku(item, "id"), name = text(item, "name", 180);
            if (id.isEmpty() || name.isEmpty()) continue;
            final List<Offer> offers = new ArrayList<>();
            final JSONArray rawOffers = item.optJSONArray("offers");
            // Only the first 16 offer entries are looked at; non-object and non-EUR entries are
            // dropped.
            for (int j = 0; rawOffers != null && j < Math.min(rawOffers.length(), 16); j++) {
                final JSONObject offer = rawOffers.optJSONObject(j);
                if (offer == null || !"EUR".equals(offer.opt("currency"))) continue;
                final String type = text(offer, "type", 20), interval = text(offer, "interval", 12);
                final Long price = price(offer, "priceCents"), setup = price(offer, "setupCents");
                // && binds tighter than ||, so one-time offers need an empty interval and
                // subscriptions need year or month, and both amounts are required. A subscription
                // with interval "week" is dropped; an offer id that fails sku is kept as "".
                if (("one-time".equals(type) && interval.isEmpty() || "subscription".equals(type) && ("year".equals(interval) || "month".equals(interval))) && price != null && setup != null) {
                    offers.add(new Offer(sku(offer, "id"), type, interval, price, setup, Boolean.TRUE.equals(offer.opt("available"))));
                }
            }
            // appearance goes through sku; manager is true only for role exactly "manager"; stock
            // is null when absent, negative or not integral.
            agents.add(new Agent(id, name, text(item, "description", 2400), text(item, "edition", 30),
                    text(item, "expertise", 200), sku(item, "appearance"), text(item, "provider", 24),
                    "manager".equals(item.opt("role")), count(item, "stockRemaining"), Collections.unmodifiableList(offers)));
        }
        // Only a JSON boolean true enables checkout; the string "true" gives false.
        return new AgentCatalog(Collections.unmodifiableList(agents), Boolean.TRUE.equals(root.opt("checkoutAvailable")));
    }

    static List<Website> readWebsites(final JSONObject root) throws IOException {
        // The root must carry ok true and currency EUR, or the whole list is refused.
        if (!Boolean.TRUE.equals(root.opt("ok")) || !"EUR".equals(root.opt("currency"))) throw invalid();
        final JSONArray products = collection(root, "products", 1_000);
        final List<Website> websites = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            final JSONObject item = products.optJSONObject(i);
            if (item == null) continue;
            final String id = sku(item, "id"), collection = text(item, "collection", 32), name = text(item, "name", 180);
            // Items whose collection is not one of the three known values are skipped.
            if (id.isEmpty() || name.isEmpty() ||
                    !"ready".equals(collection) && !"limited".equals(collection) && !"exclusive".equals(collection)) continue;
            final Long owner = price(item, "owner_price_cents"), setup = price(item, "rental_setup_cents"),
                    monthly = price(item, "rental_monthly_cents");
            final JSONObject stockObject = item.optJSONObject("stock");
            // Rejected image or preview URLs become ""; features keep up to 60 entries of 300
            // characters each.
            websites.add(new Website(id, name, text(item, "description", 4_600), text(item, "audience", 200), collection,
                    imageUrl(text(item, "image", 640)), text(item, "image_alt", 180), previewUrl(text(item, "preview_url", 640)),
                    textList(item.optJSONArray("features"), 60, 300), owner, setup, monthly,
                    owner != null && Boolean.TRUE.equals(item.opt("owner_available")),
                    monthly != null && Boolean.TRUE.equals(item.opt("rental_available")),
                    Boolean.TRUE.equals(item.opt("price_provisional")),
                    stockObject != null && Boolean.TRUE.equals(stockObject.opt("limited")) ? count(stockObject, "remaining") : null,
                    item.optInt("display_order", 0)));
        }
        // List.sort is stable, so products with equal display_order keep server order; a missing
        // order counts as 0.
        websites.sort(Comparator.comparingInt(Website::displayOrder));
        return Collections.unmodifiableList(websites);
    }

    static DomainOffer readDomain(final JSONObject root) throws IOException {
        final JSONObject offer = root.optJSONObject("offer");
        // The offer must match a fixed id, parent domain, currency and monthly interval; any
        // difference throws.
        if (!Boolean.TRUE.equals(root.opt("ok")) || offer == null ||
                !"ux-pro-subdomain-monthly".equals(offer.opt("id")) || !"subdomains.example".equals(offer.opt("parentDomain")) ||
                !"EUR".equals(offer.opt("currency")) || !"month".equals(offer.opt("interval")))
            throw invalid();
        final Long price = price(offer, "priceCents");
        if (price == null) throw invalid();
        final JSONObject presentation = offer.optJSONObject("presentation");
        final List<Benefit> benefits = new ArrayList<>();
        String terms = "";
        if (presentation != null) {
            final JSONArray rawBenefits = presentation.optJSONArray("benefits");
            // Keeps at most the first 8 benefits and skips those without a title.
            for (int i = 0; rawBenefits != null && i < Math.min(rawBenefits.length(), 8); i++) {
                final JSONObject b = rawBenefits.optJSONObject(i);
                if (b == null) continue;
                final String title = text(b, "title", 150);
                if (!title.isEmpty()) benefits.add(new Benefit(title, text(b, "text", 1_200)));
            }
            final URI termsUri = firstParty(text(presentation, "termsUrl", 400));
            // The terms link is kept only when it is first-party, has no query and matches TERMS;
            // otherwise terms stays "".
            if (termsUri != null && termsUri.getRawQuery() == null && TERMS.matcher(termsUri.getRawPath()).matches())
                terms = termsUri.toString();
        }
        // The constant parent domain equals the value checked above.
        return new DomainOffer("subdomains.example", price, Boolean.TRUE.equals(offer.opt("ready")),
                Collections.unmodifiableList(benefits), terms);
    }

    static List<Purchase> readPurchases(final PrivateRoute route, final JSONObject root, final List<Agent> agents) throws IOException {
        // Domain data sits under "requests", the other routes under "purchases", each capped at
        // 512 entries.
        final JSONArray items = collection(root, route == PrivateRoute.DOMAIN_PURCHASES ? "requests" : "purchases", 512);
        final List<Purchase> purchases = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            final String kind = route == PrivateRoute.AGENT_PURCHASES ? "agent" :
                    route == PrivateRoute.WEBSITE_PURCHASES ? "website" : "domain";
            // The id is free text up to 40 characters, not an sku, and may be empty.
            final String id = text(item, "id", 40);
            switch (route) {
                case AGENT_PURCHASES -> {
                    final String productId = sku(item, "productId");
                    // break inside an arrow-case block leaves the switch, so this item is skipped
                    // and the loop goes on.
                    if (productId.isEmpty()) break;
                    String title = productId;
                    // Linear scan of the passed catalogue; when no agent matches, the raw
                    // productId stays as the title.
                    for (final Agent agent : agents) if (agent.id().equals(productId)) { title = agent.name(); break; }
                    // free takes precedence over type.
                    final String detail = Boolean.TRUE.equals(item.opt("free")) ? "Profil offert" :
                            "subscription".equals(item.opt("type")) ? "Abonnement" : "Achat unique";
                    purchases.add(new Purchase(kind, id, title, paymentStatus(text(item, "status", 24)), detail));
                }
                case WEBSITE_PURCHASES -> {
                    String title = text(item, "name", 180);
                    // Falls back to productId when the name is empty; if both are empty the item
                    // is skipped.
                    if (title.isEmpty()) title = sku(item, "productId");
                    if (title.isEmpty()) break;
                    String detail = "rental".equals(item.opt("mode")) ? "Location" : "Achat propriétaire";
                    if (Boolean.TRUE.equals(item.opt("downloadAvailable"))) detail += " · téléchargement disponible";
                    purchases.add(new Purchase(kind, id, title, paymentStatus(text(item, "status", 24)), detail));
                }
                case DOMAIN_PURCHASES -> {
                    final String title = text(item, "domain", 96);
                    // The domain, already cut to 96 characters, must be one label of 1 to 63
                    // letters, digits or hyphens, not starting with a hyphen, under the fixed
                    // parent.
                    if (!title.matches("[A-Za-z0-9][A-Za-z0-9-]{0,62}\\.subdomains\\.example")) break;
                    // An unknown or missing provisioning status gives an empty detail.
                    final String detail = switch (text(item, "provisionStatus", 32)) {
                        case "queued", "created", "creating" -> "Mise en service";
                        case "dns_pending" -> "Propagation du nom en cours";
                        case "ready" -> "Adresse opérationnelle";
                        case "conflict", "review_required" -> "Vérification Atelier Nova nécessaire";
                        case "deleted_admin" -> "Adresse supprimée";
                        default -> "";
                    };
                    // Domain rows take billingStatus, not status, as their payment state.
                    purchases.add(new Purchase(kind, id, title, paymentStatus(text(item, "billingStatus", 24)), detail));
                }
            }
        }
        return Collections.unmodifiableList(purchases);
    }

    static String paymentStatus(final String raw) {
        // Any value not listed, including "", maps to the generic label.
        return switch (raw) {
            case "paid", "active" -> "Paiement confirmé";
            case "pending" -> "Paiement en attente";
            case "failed" -> "Paiement échoué";
            case "cancelled" -> "Commande annulée";
            case "inactive", "revoked" -> "Commande inactive";
            case "review" -> "Paiement en vérification";
            default -> "État à vérifier";
        };
    }

    /**
     * Accepts two shapes only: /cms/media.php?id= followed by 32 hex digits, or a query-less ASSET
     * path; "/assets/a.png?v=2" gives "".
     */
    static String imageUrl(final String raw) {
        final URI uri = firstParty(raw);
        if (uri == null) return "";
        final String path = uri.getRawPath(), query = uri.getRawQuery();
        if ("/cms/media.php".equals(path) && query != null && CMS_MEDIA_ID.matcher(query).matches())
            return uri.toString();
        return query == null && ASSET.matcher(path).matches() ? uri.toString() : "";
    }

    /** Returns only first-party public model preview URLs without a query. */
    static String previewUrl(final String raw) {
        // Same first-party rules as images; PUBLIC_MODEL needs the trailing slash.
        final URI uri = firstParty(raw);
        return uri != null && uri.getRawQuery() == null && PUBLIC_MODEL.matcher(uri.getRawPath()).matches()
                ? uri.toString() : "";
    }

    private static URI firstParty(final String raw) {
        // Refuses protocol-relative input, any percent escape or backslash, and anything over 640
        // characters, before parsing.
        if (raw == null || raw.isEmpty() || raw.length() > 640 || raw.startsWith("//") || raw.indexOf('%') >= 0 || raw.indexOf('\\') >= 0) return null;
        try {
            final URI candidate = new URI(raw);
            // A relative value is placed under the origin, with a slash added when missing:
            // "assets/a.png" becomes origin + "/assets/a.png".
            final URI uri = candidate.isAbsolute() ? candidate :
                    new URI(ORIGIN + (raw.startsWith("/") ? "" : "/") + raw);
            final String path = uri.getRawPath();
            // An opaque URI such as "https:x" is absolute but has a null path, so it fails here.
            // The authority must match exactly, so a port or user info is refused, and a path
            // containing "//" is refused.
            return "https".equals(uri.getScheme()) && "shop.example".equals(uri.getRawAuthority()) &&
                    uri.getRawUserInfo() == null && uri.getRawFragment() == null && path != null &&
                    path.equals(uri.normalize().getRawPath()) && !path.contains("//") ? uri : null;
        } catch (final URISyntaxException ignored) {
            return null;
        }
    }

    static Bitmap image(final String raw) throws IOException {
        final String url = imageUrl(raw);
        if (url.isEmpty()) throw invalid();
        // The true flag makes download require one of the four image MIME types.
        final byte[] bytes = download(url, "image/webp,image/png,image/jpeg,image/avif", IMAGE_LIMIT, true);
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads dimensions only; undecodable bytes leave a size below 1 and are rejected next.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > MAX_ORIGINAL_SIDE ||
                bounds.outHeight > MAX_ORIGINAL_SIDE) throw invalid();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side is at most 1280·s and the pixel count at
        // most s²·900000. Example: 4000×3000 stops at s=4 (4000 ≤ 5120, 12,000,000 ≤ 14,400,000),
        // giving about 1000×750.
        while (Math.max(bounds.outWidth, bounds.outHeight) > MAX_DECODED_SIDE * options.inSampleSize ||
                (long) bounds.outWidth * bounds.outHeight >
                        (long) options.inSampleSize * options.inSampleSize * MAX_DECODED_PIXELS)
            options.inSampleSize *= 2;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // decodeByteArray returns null when the full decode fails.
        if (bitmap == null) throw invalid();
        return bitmap;
    }

    /**
     * Supplies the JSON for one private route, which readPurchases then parses.
     */
    interface Session {
        JSONObject read(PrivateRoute route) throws IOException;
    }

    private static JSONObject readJson(final String path) throws IOException {
        final byte[] bytes = download(ORIGIN + path, "application/json", JSON_LIMIT, false);
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (final JSONException exception) {
            // Malformed JSON is reported as the same invalid-response IOException as every other
            // failure.
            throw invalid();
        }
    }

    /** Downloads at most limit bytes, rejecting redirects, non-200 responses and unexpected content types. */
    private static byte[] download(final String url, final String accept, final int limit, final boolean image)
            throws IOException {
        // The cast holds because ORIGIN is HTTPS and imageUrl passes only HTTPS URLs.
        final var connection = (HttpsURLConnection) URI.create(url).toURL().openConnection();
        // Redirects are not followed, so a 3xx answer fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(9_000);
        connection.setReadTimeout(12_000);
        connection.setRequestProperty("Accept", accept);
        try {
            // An unknown length (-1) passes this check; the read loop then enforces the limit.
            if (connection.getResponseCode() != 200 ||
                    connection.getContentLengthLong() > limit) throw invalid();
            final String contentType = connection.getContentType();
            if (contentType == null) throw invalid();
            final int separator = contentType.indexOf(';');
            // Parameters such as charset are removed and the type is lowercased before comparing.
            final String mime = (separator >= 0 ? contentType.substring(0, separator) : contentType)
                    .trim().toLowerCase(Locale.ROOT);
            if (image ? !(mime.equals("image/webp") || mime.equals("image/png") || mime.equals("image/jpeg")
                    || mime.equals("image/avif")) : !mime.equals("application/json")) throw invalid();
            try (final InputStream input = connection.getInputStream();
                 final ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                final byte[] chunk = new byte[8_192];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // Comparing against the remaining room cannot overflow. Example: with
                    // 2,090,000 of 2,097,152 bytes buffered, a read of 8192 exceeds the 7152 left
                    // and throws.
                    if (read > limit - buffer.size()) throw invalid();
                    buffer.write(chunk, 0, read);
                }
                return buffer.toByteArray();
            }
        } finally {
            // Runs on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }

    private static JSONArray collection(final JSONObject root, final String field, final int limit) throws IOException {
        final JSONArray value = root.optJSONArray(field);
        if (value == null || value.length() > limit) throw invalid();
        return value;
    }

    private static List<String> textList(final JSONArray array, final int limitItems, final int limitChars) {
        final List<String> values = new ArrayList<>();
        if (array != null) {
            // The item cap counts raw positions, so blank or non-string entries still use up
            // slots.
            for (int i = 0; i < Math.min(limitItems, array.length()); i++) {
                final Object value = array.opt(i);
                if (value instanceof String raw && !raw.trim().isEmpty()) values.add(trim(raw, limitChars));
            }
        }
        return Collections.unmodifiableList(values);
    }

    private static String text(final JSONObject object, final String field, final int limit) {
        final Object value = object.opt(field);
        // Numbers, null and nested values give "" instead of their text.
        return value instanceof String raw ? trim(raw, limit) : "";
    }

    /**
     * Walks by code point, so surrogate pairs are never split, and drops control characters except
     * newline and tab. Example with limit 3: "ab😀" keeps "ab", because the emoji needs 2 chars and
     * 2+2 > 3. The final trim can make the result shorter than the limit.
     */
    private static String trim(final String raw, final int limit) {
        final StringBuilder out = new StringBuilder(Math.min(raw.length(), limit));
        for (int i = 0; i < raw.length() && out.length() < limit;) {
            final int codePoint = raw.codePointAt(i);
            i += Character.charCount(codePoint);
            if (Character.charCount(codePoint) + out.length() > limit) break;
            if (!Character.isISOControl(codePoint) || codePoint == '\n' || codePoint == '\t') out.appendCodePoint(codePoint);
        }
        return out.toString().trim();
    }

    private static String sku(final JSONObject object, final String field) {
        final String value = text(object, field, 81);
        return SKU.matcher(value).matches() ? value : "";
    }

    /** Counts are optional; negative and precision-losing public values are omitted, not guessed. */
    private static Integer count(final JSONObject object, final String field) {
        // Reuses price, so counts get the same integral, non-negative and capped rules.
        final Long value = price(object, field);
        return value == null || value > Integer.MAX_VALUE ? null : value.intValue();
    }

    private static Long price(final JSONObject object, final String field) {
        final Object value = object.opt(field);
        // Only integral JSON numbers count; 9.99 or the string "999" give null.
        if (!(value instanceof Integer) && !(value instanceof Long)) return null;
        final long cents = ((Number) value).longValue();
        // Negative amounts and amounts above the cap are treated as absent, not clamped.
        return cents < 0 || cents > MAX_PRICE_CENTS ? null : cents;
    }

    private static IOException invalid() {
        // Builds a new exception with a fixed user-facing message on each call; callers throw it.
        return new IOException("La boutique a renvoyé une réponse indisponible ou invalide.");
    }
}
