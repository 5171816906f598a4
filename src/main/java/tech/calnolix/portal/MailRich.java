/*
 * Turns a mail message into a self-contained, locked-down HTML page. parse walks the jsoup tree of
 * the HTML body, keeps only whitelisted tags and a whitelisted, range-clamped subset of CSS, and
 * writes the result into out. Each accepted image splits that output, so fragments and pictureTags
 * hold the text around and the tail of every entry in images. build stitches them back, choosing
 * per image a local URL, a caller-supplied data URI or a placeholder label, and links are likewise
 * replaced by numbered local URLs whose real targets sit in links. parse must run first; document
 * only reads the stored state and may be called repeatedly.
 */
package tech.calnolix.portal;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Instances are created only through parse, which fills every field before returning.
 */
final class MailRich {
    /**
     * part is set for inline cid images and unreferenced attachments, whose source is empty; for
     * data URIs source holds only the base64 payload after the comma, and for remote images the
     * full URL, the only case with remote set.
     */
    record Picture(MailData.Part part, String source, String label, boolean remote) {}

    /**
     * Prefix under which images and links are addressed; the CSP in HEAD allows images only from
     * this origin, and anchors never carry the real target, only this prefix plus link/ and an
     * index into links.
     */
    private static final String LOCAL = "https://mail.invalid/";
    /**
     * build replaces the img-src directive text literally when sources are supplied, so it must
     * stay spelled exactly as build expects.
     */
    private static final String HEAD = "<!doctype html><html lang=\"fr\"><head><meta charset=\"utf-8\">\n<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src https://mail.invalid; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'; object-src 'none'; frame-src 'none'; script-src 'none'; connect-src 'none'\">\n<meta name=\"referrer\" content=\"no-referrer\">\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<style>\n*{box-sizing:border-box}\nhtml,body{margin:0;padding:0;max-width:100%;background:#fff;color:#24202a}\nbody{font:16px/1.48 sans-serif;overflow-wrap:anywhere;word-break:break-word;-webkit-text-size-adjust:100%}\nmain{max-width:720px;margin:auto;padding:12px}\ntable{max-width:100%;border-spacing:0;font:inherit;color:inherit}\ncenter table,div[style*=\"text-align:center\"]>table{margin-left:auto;margin-right:auto}\ntd,th{padding:0;overflow-wrap:anywhere}\nimg{max-width:100%;height:auto!important;object-fit:contain;vertical-align:middle}\ndiv,section,article,figure,pre,blockquote{max-width:100%}\nfigure{margin:12px 0}p{margin:0 0 .85em}p:last-child{margin-bottom:0}\nh1,h2,h3,h4,h5,h6{line-height:1.2;margin:.65em 0 .35em}\na{color:#69359c;text-decoration:underline;max-width:100%}\nblockquote{margin:8px 0;padding-left:10px;border-left:3px solid #d8c5e6}\npre,.plain{white-space:pre-wrap;overflow-wrap:anywhere}\n.missing{display:inline-block;max-width:100%;padding:2px 5px;border-radius:4px;\n  background:#f2eef6;color:#584565;font:12px/1.4 sans-serif}\n.attachment{display:block;margin:12px auto;max-height:420px}\n@media(max-width:520px){\n  main{padding:9px}\n  tr.stack>td,tr.stack>th{display:block!important;width:100%!important;max-width:100%!important}\n  tr.stack>td+td,tr.stack>th+th{margin-top:8px}\n  table,div,section,article,figure,blockquote,pre,img{max-width:100%}\n  h1{font-size:1.65em}h2{font-size:1.35em}\n  .inset{padding-left:min(4vw,16px)!important;padding-right:min(4vw,16px)!important}\n}\n</style></head><body><main>\n";
    /**
     * Elements whose whole subtree is discarded, unlike tags outside TAGS, which are unwrapped
     * with their children still rendered.
     */
    private static final Set<String> DROP = words("script style template iframe object embed svg math form input button select textarea video audio canvas noscript head frame frameset applet title");
    private static final Set<String> TAGS = words("table caption colgroup col thead tbody tfoot tr td th div span section article header footer address figure figcaption p br hr strong b em i u s del small sub sup blockquote h1 h2 h3 h4 h5 h6 code pre ul ol li dl dt dd a");
    private static final Set<String> COLORS = words("transparent currentcolor black white red green blue yellow navy teal aqua lime purple fuchsia gray grey silver maroon olive orange gold pink brown beige ivory coral indigo violet magenta cyan darkblue darkgreen darkgray lightgray whitesmoke rebeccapurple");
    private static final Set<String> EDGES = words("border border-top border-right border-bottom border-left");
    private static final Set<String> STYLES = words("none solid dotted dashed double");
    /**
     * Up to four integer digits and three decimals with an optional unit; no sign is accepted, so
     * negative sizes never match.
     */
    private static final Pattern SIZE = Pattern.compile(
            "([0-9]{1,4}(?:\\.[0-9]{1,3})?)(px|pt|em|rem|%)?");
    /**
     * Three components of one to three digits and an optional alpha of 0, 1 or a fraction with up
     * to three decimals.
     */
    private static final Pattern RGB = Pattern.compile(
            "rgba?\\(\\s*[0-9]{1,3}\\s*,\\s*[0-9]{1,3}\\s*,\\s*[0-9]{1,3}(?:\\s*,\\s*(?:0|1|0?\\.\\d{1,3}))?\\s*\\)");

    /**
     * Splits on single spaces, so the literals above must not contain double spaces.
     */
    private static Set<String> words(String value) {
        return new HashSet<>(Arrays.asList(value.split(" ")));
    }

    /**
     * Index i here matches the image/i URL written by build, and at most 48 entries are kept.
     */
    final List<Picture> images = new ArrayList<>();
    /**
     * Real https targets; the anchor numbered n points at LOCAL plus link/n, and at most 300 are
     * kept.
     */
    final List<String> links = new ArrayList<>();
    /**
     * Raster parts keyed by Content-ID; putIfAbsent in parse keeps the first part when two share
     * an id.
     */
    private final Map<String,MailData.Part> embedded = new HashMap<>();
    /**
     * Ids of parts referenced by the HTML; parts not in here after parsing are appended as
     * attachments.
     */
    private final Set<String> used = new HashSet<>();
    /**
     * After parse, fragments.size() equals images.size() + 1: fragment i is the markup before
     * image i and the last one is the tail.
     */
    private final List<String> fragments = new ArrayList<>();
    /**
     * Closing text of each img tag, from the quote ending src to the closing bracket, parallel to
     * images.
     */
    private final List<String> pictureTags = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    /**
     * Counts visited nodes across the whole parse to bound the work.
     */
    private int nodes;
    /**
     * Becomes true once a non-blank text node is visited.
     */
    private boolean readable;

    static MailRich parse(MailData.Message message) {
        MailRich rich = new MailRich();
        // Only raster parts with a Content-ID can be referenced inline.
        for (MailData.Part part : message.parts())
            if (MailImages.raster(part.type()) && !part.cid().isEmpty())
                rich.embedded.putIfAbsent(part.cid(), part);
        if (!message.html().isEmpty()) {
            // Oversized HTML, and through visit too many or too deeply nested nodes, make parse
            // throw IllegalArgumentException instead of returning.
            if (message.html().length() > 1500000) throw new IllegalArgumentException();
            Element body = Jsoup.parse(message.html()).body();
            // Pre-marks every cid image as used, even ones visit later drops as hidden or as
            // tracking pixels, so those parts do not resurface as attachments.
            for (Element image : body.select("img[src]")) {
                MailData.Part part = rich.cid(image.attr("src").trim());
                if (part != null) rich.used.add(part.id());
            }
            rich.visit(body, 0);
            // Nothing visible came out of the HTML: fall back to the plain text body
            if (!rich.readable && rich.images.isEmpty()) {
                // Clearing out is enough here: with images empty no fragment was split off, so out
                // holds the whole discarded output.
                rich.out.setLength(0);
                String text = message.text().isEmpty() ? "Aucun texte disponible." : message.text();
                rich.out.append("<div class=\"plain\">").append(escape(text)).append("</div>");
            }
        } else {
            rich.out.append("<div class=\"plain\">").append(escape(message.text())).append("</div>");
        }
        // Raster parts not referenced from the HTML are shown as attachments
        for (MailData.Part part : message.parts())
            if (MailImages.raster(part.type()) && !rich.used.contains(part.id()))
                rich.picture(part, "", part.name(), false, " class=\"attachment\"");
        // Completes the fragment invariant: the text after the last image becomes the final
        // fragment.
        rich.fragments.add(rich.out.toString());
        return rich;
    }

    /**
     * Each image points at LOCAL plus image/i, i being its index in images, and remote decides
     * whether remote images appear.
     */
    String document(boolean remote) {
        return build(remote, null);
    }

    /**
     * sources maps image index to a full data URI; an index missing from the map yields null,
     * which rasterData rejects, so that image shows a placeholder.
     */
    String document(boolean remote, Map<Integer,String> sources) {
        return build(remote, Objects.requireNonNull(sources));
    }

    /**
     * Accepts only png, jpeg, webp or gif data URIs in base64 whose header ends at a comma within
     * the first 41 characters, at most 9,000,000 characters overall, with a non-empty payload made
     * only of base64 characters; whitespace or URL-safe characters fail.
     */
    private static boolean rasterData(String value) {
        int comma;
        if (value == null || value.length() > 9000000
                || (comma = value.indexOf(',')) < 1 || comma > 40
                || !value.substring(0, comma).matches("data:image/(png|jpeg|webp|gif);base64")) return false;
        for (int i = comma + 1; i < value.length(); ++i) {
            char c = value.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '+' && c != '/' && c != '=')
                return false;
        }
        return comma + 1 < value.length();
    }

    // With explicit sources, images are inlined as data URIs and the CSP is relaxed accordingly
    private String build(boolean remote, Map<Integer,String> sources) {
        // Swapping img-src to data: lets the page show the inlined images while still blocking
        // every other origin.
        StringBuilder page = new StringBuilder(sources == null
                ? HEAD : HEAD.replace("img-src https://mail.invalid", "img-src data:"));
        // Fragment i is always written before image i, and the last fragment after the loop.
        for (int i = 0; i < images.size(); ++i) {
            page.append(fragments.get(i));
            Picture image = images.get(i);
            String source = sources == null ? LOCAL + "image/" + i : sources.get(i);
            // Remote images stay hidden unless the caller allows them; local ones ignore the flag.
            boolean hidden = image.remote() && !remote;
            if (hidden || (sources != null && !rasterData(source))) {
                // A generic notice is used only when the image had no alt text.
                page.append("<span class=\"missing\">").append(escape(image.label().isEmpty()
                        ? (hidden ? "Image masquée" : "Image indisponible") : image.label())).append("</span>");
            } else {
                // pictureTags supplies the closing quote, alt and style, so source ends up inside
                // the double-quoted src attribute.
                page.append("<img src=\"").append(source).append(pictureTags.get(i));
            }
        }
        return page.append(fragments.get(images.size())).append("</main></body></html>").toString();
    }

    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped again; single
     * quotes are left as is, so output must only go into text or double-quoted attributes.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The current out becomes the fragment before this image and out restarts empty; past 48
     * images the label is written as text instead and no fragment is added, which keeps fragments
     * one above images. A part is marked used either way.
     */
    private void picture(MailData.Part part, String source, String label, boolean remote, String attrs) {
        if (part != null) used.add(part.id());
        if (images.size() >= 48) {
            out.append(escape(label));
            return;
        }
        fragments.add(out.toString());
        out.setLength(0);
        pictureTags.add("\" alt=\"" + escape(label) + "\"" + attrs + ">");
        images.add(new Picture(part, source, label, remote));
    }

    /**
     * Example: cid:%3Clogo%40x%3E is decoded to <logo@x>, stripped to logo@x and looked up in
     * embedded; any other scheme gives null.
     */
    private MailData.Part cid(String value) {
        if (!value.regionMatches(true, 0, "cid:", 0, 4)) return null;
        String id = Uri.decode(value.substring(4));
        if (id.startsWith("<") && id.endsWith(">")) id = id.substring(1, id.length() - 1);
        return embedded.get(id);
    }

    /**
     * Receives the already computed style, picks the first matching kind of source and otherwise
     * falls back to the alt text.
     */
    private void image(Element node, Map<String,String> style) {
        String source = node.attr("src").trim();
        String label = node.attr("alt");
        if (label.length() > 256) label = label.substring(0, 256);
        String attrs = style(style);
        if (source.regionMatches(true, 0, "cid:", 0, 4)) {
            MailData.Part part = cid(source);
            if (part != null) {
                picture(part, "", label, false, attrs);
                return;
            }
        } else if (source.regionMatches(true, 0, "data:image/", 0, 11)) {
            int comma = source.indexOf(',');
            // For data:image/png;base64,... the comma is at 21, so substring(5, 14) is image/png,
            // the type MailImages.raster checks; the comma bounds limit how long that header may
            // be. Only the payload after the comma is stored as the source.
            if (comma > 18 && comma < 36 && source.substring(0, comma).endsWith(";base64")
                    && MailImages.raster(source.substring(5, comma - 7))) {
                picture(null, source.substring(comma + 1), label, false, attrs);
                return;
            }
        } else if (MailImages.https(source) != null) {
            picture(null, source, label, true, attrs);
            return;
        }
        // An unknown cid or a rejected source keeps the alt text visible instead of an image.
        out.append(escape(label));
    }

    /**
     * Input is already lowercased by set, so hex digits only need a-f; 3, 4, 6 or 8 hex digits are
     * accepted.
     */
    private static String color(String value) {
        return COLORS.contains(value) || value.matches("#(?:[a-f0-9]{3,4}|[a-f0-9]{6}|[a-f0-9]{8})")
                || RGB.matcher(value).matches() ? value : null;
    }

    /**
     * Converts to whole pixels clamped at maximum: 12pt becomes 16px, 2em 32px, and 3em with
     * maximum 42 gives 42px. Unitless numbers count as px. Percentages are returned unchanged only
     * when allowed and not over 100.
     */
    private static String size(String value, int maximum, boolean percent) {
        Matcher matcher = SIZE.matcher(value);
        if (!matcher.matches()) return null;
        double number = Double.parseDouble(matcher.group(1));
        String unit = matcher.group(2);
        if ("%".equals(unit)) return percent && number <= 100 ? value : null;
        if ("pt".equals(unit)) number *= 96.0 / 72.0;
        return Math.min(maximum, Math.round("em".equals(unit) || "rem".equals(unit) ? number * 16 : number)) + "px";
    }

    /**
     * Reads back a pixel value produced by size, or -1 for null, percentages and anything else not
     * ending in px.
     */
    private static int px(String value) {
        return value == null || !value.endsWith("px") ? -1 : Integer.parseInt(value.substring(0, value.length() - 2));
    }

    /**
     * Up to four space-separated lengths, each converted by size without percentages; auto is kept
     * only when allowed, as for margins, so margin 0 auto becomes 0px auto.
     */
    private static String spacing(String value, int maximum, boolean auto) {
        String[] parts = value.split("\\s+");
        if (parts.length > 4) return null;
        for (int i = 0; i < parts.length; ++i)
            if (!auto || !parts[i].equals("auto")) {
                parts[i] = size(parts[i], maximum, false);
                if (parts[i] == null) return null;
            }
        return String.join(" ", parts);
    }

    /**
     * Up to three tokens in any order, each a line style, a color or a width clamped to 8px; any
     * other token rejects the whole value, so 1px solid #ccc passes while 2px groove red fails.
     */
    private static String border(String value) {
        StringBuilder result = new StringBuilder();
        int parts = 0;
        for (String part : value.split("\\s+")) {
            if (++parts > 3) return null;
            String item = STYLES.contains(part) ? part : color(part);
            if (item == null) item = size(part, 8, false);
            if (item == null) return null;
            result.append(item).append(' ');
        }
        return result.toString().trim();
    }

    /**
     * Whitelist of properties, each with its own range; anything not listed, or any value over 100
     * characters, yields null and is dropped.
     */
    private static String safe(String property, String value) {
        if (value.length() > 100) return null;
        if (EDGES.contains(property)) return border(value);
        if (property.matches("(?:padding|margin)(?:-(?:top|right|bottom|left))?"))
            return spacing(value, 48, property.startsWith("margin"));
        return switch (property) {
            case "color", "background-color", "border-color" -> color(value);
            case "width", "max-width" -> size(value, 1200, true);
            case "height", "max-height" -> size(value, 720, false);
            case "font-size" -> {
                // Font sizes end between 11 and 42 px; 6pt converts to 8px and is raised to 11px.
                int size = px(size(value, 42, false));
                yield size < 0 ? null : Math.max(11, size) + "px";
            }
            case "line-height" -> {
                // Unitless multipliers from 1 to 2.99 pass as written; lengths must convert to at
                // least 12px and are capped at 60.
                if (value.matches("[12](?:\\.\\d{1,2})?")) yield value;
                int height = px(size(value, 60, false));
                yield height < 12 ? null : height + "px";
            }
            case "font-weight" -> value.matches("normal|bold|bolder|lighter|[1-9]00") ? value : null;
            case "font-style" -> value.matches("normal|italic|oblique") ? value : null;
            case "text-align" -> value.matches("left|right|center|justify|start|end") ? value : null;
            case "text-decoration" -> value.matches("none|underline|line-through") ? value : null;
            case "text-transform" -> value.matches("none|uppercase|lowercase|capitalize") ? value : null;
            case "vertical-align" -> value.matches("top|bottom|middle|baseline") ? value : null;
            case "border-collapse" -> value.matches("collapse|separate") ? value : null;
            case "border-spacing", "border-width", "border-radius" ->
                    spacing(value, property.equals("border-radius") ? 80 : 12, false);
            case "border-style" -> STYLES.contains(value) ? value : null;
            case "display" -> value.matches("block|inline|inline-block") ? value : null;
            // Any family list is reduced to one generic family: courier new becomes monospace,
            // georgia, serif becomes serif, and anything else, including lists that mention sans,
            // becomes sans-serif.
            case "font-family" -> value.matches(".*(monospace|courier|consolas).*") ? "monospace"
                    : value.contains("sans") || !value.matches(".*(georgia|times|serif).*") ? "sans-serif" : "serif";
            default -> null;
        };
    }

    /**
     * Values are trimmed and lowercased before validation; an invalid value leaves any earlier
     * entry for the property untouched.
     */
    private static void set(Map<String,String> style, String property, String value) {
        if (value.isEmpty()) return;
        value = safe(property, value.trim().toLowerCase(Locale.ROOT));
        if (value != null) style.put(property, value);
    }

    // Returns null when the element is meant to be invisible
    private static Map<String,String> styles(Element node) {
        // Presentational attributes are applied first and inline declarations after, so inline
        // values override them while the LinkedHashMap keeps the first insertion position.
        Map<String,String> style = new LinkedHashMap<>();
        String tag = node.normalName();
        String align = node.attr("align").trim().toLowerCase(Locale.ROOT);
        set(style, "color", node.attr("color")); set(style, "background-color", node.attr("bgcolor"));
        set(style, "vertical-align", node.attr("valign")); set(style, "text-align", align);
        set(style, "width", node.attr("width")); set(style, "height", node.attr("height"));
        // Unlike set, these puts skip validation since the values are fixed.
        if (tag.equals("center")) style.put("text-align", "center");
        if (tag.equals("font")) {
            set(style, "font-family", node.attr("face"));
            String size = node.attr("size");
            if (size.matches("[1-7]")) {
                // HTML font sizes 1 to 7 map to pixels, so size 3 gives 16px.
                int[] sizes = {11, 13, 16, 18, 24, 32, 40};
                style.put("font-size", sizes[Integer.parseInt(size) - 1] + "px");
            }
        }
        if (align.equals("center") && (tag.equals("table") || tag.equals("img"))) {
            style.put("margin-left", "auto"); style.put("margin-right", "auto");
            if (tag.equals("img")) style.put("display", "block");
        }
        if (tag.equals("table")) {
            set(style, "border-spacing", node.attr("cellspacing"));
            // A border attribute becomes a 1 to 6 px grey border; border 0 or an invalid value
            // adds none.
            int border = px(size(node.attr("border"), 6, false));
            if (border > 0) style.put("border", border + "px solid #ccc");
        }
        if (tag.equals("td") || tag.equals("th")) {
            Element table = node.closest("table");
            // Cells inherit the enclosing table's cellpadding as padding, which their own inline
            // padding may override.
            if (table != null) set(style, "padding", table.attr("cellpadding"));
        }
        String inline = node.attr("style");
        // An overlong style attribute is ignored wholesale rather than parsed in part.
        if (inline.length() > 8192) inline = "";
        for (String declaration : inline.toLowerCase(Locale.ROOT).split(";")) {
            int separator = declaration.indexOf(':');
            // Declarations without a property name before the colon are skipped.
            if (separator < 1) continue;
            String property = declaration.substring(0, separator).trim();
            String value = declaration.substring(separator + 1).trim()
                    .replaceFirst("!\\s*important$", "").trim();
            // Any of these declarations hides the element, and the caller then drops it with all
            // its children.
            if ((property.equals("display") && value.equals("none"))
                    || (property.equals("visibility") && value.equals("hidden"))
                    || (property.equals("opacity") && value.equals("0"))
                    || (property.equals("mso-hide") && value.equals("all"))) return null;
            // The background shorthand survives only if its whole value is a single color.
            if (property.equals("background")) property = "background-color";
            set(style, property, value);
        }
        if (tag.equals("img")) {
            // Tracking pixels (0 or 1 px wide or high) are dropped
            int width = px(style.get("width")), height = px(style.remove("height"));
            if (width >= 0 && width <= 1 || height >= 0 && height <= 1) return null;
            // The raw attributes are checked again because inline CSS may have replaced their
            // values in the style.
            int attributeWidth = px(size(node.attr("width").trim(), 1200, false));
            int maximum = px(style.get("max-width"));
            int attributeHeight = px(size(node.attr("height").trim(), 720, false));
            if (attributeWidth == 0 || attributeWidth == 1 || attributeHeight == 0 || attributeHeight == 1
                    || maximum == 0 || maximum == 1) return null;
            // Example: <img width="600" style="width:50%"> ends with a percentage width, so px
            // gives -1, while the attribute gives 600, so max-width becomes min(100%,600px).
            if (attributeWidth > 1 && (maximum < 0 || attributeWidth < maximum) && width < 0) maximum = attributeWidth;
            if (maximum > 0) style.put("max-width", "min(100%," + maximum + "px)");
            // Only a height with no width at all becomes a max-height, since height itself was
            // removed.
            if (height > 1 && width < 0 && attributeWidth < 0) style.put("max-height", height + "px");
        } else {
            if (tag.equals("td") || tag.equals("th")) {
                // Cells may keep a CSS height up to 80px; other elements never keep height or
                // max-height.
                if (px(style.get("height")) > 80) style.remove("height");
            } else style.remove("height");
            style.remove("max-height");
            int maximum = px(style.get("max-width"));
            // max-width is wrapped as min(100%,Npx) so the element never exceeds its container.
            if (maximum > 0) style.put("max-width", "min(100%," + maximum + "px)");
        }
        return style;
    }

    /**
     * Serializes in map order into a double-quoted attribute, each declaration ending in a
     * semicolon; an empty map produces no attribute.
     */
    private static String style(Map<String,String> style) {
        if (style.isEmpty()) return "";
        StringBuilder result = new StringBuilder(" style=\"");
        for (Map.Entry<String,String> item : style.entrySet())
            result.append(item.getKey()).append(':').append(item.getValue()).append(';');
        return result.append('"').toString();
    }

    // A row with two to four wide cells may be stacked vertically on narrow screens
    private static boolean stack(Element row) {
        // Hidden cells still count toward cells but never as wide. A cell is wide with a CSS width
        // of at least 145px, a nested table or more than 75 characters of text; only then does the
        // narrow-screen media query turn the row's cells into blocks.
        int cells = 0, wide = 0;
        for (Element cell : row.children()) {
            if (!cell.normalName().matches("td|th")) continue;
            ++cells;
            Map<String,String> style = styles(cell);
            if (style == null) continue;
            if (px(style.get("width")) >= 145 || cell.selectFirst("table") != null || cell.text().length() > 75) wide++;
        }
        return cells >= 2 && cells <= 4 && wide >= 2;
    }

    /**
     * True when any padding token exceeds 22px, as in 0px 30px; such elements get the inset class,
     * whose padding shrinks on narrow screens.
     */
    private static boolean largeInset(String value) {
        for (String part : value.split(" ")) if (px(part) > 22) return true;
        return false;
    }

    private void visit(Node node, int depth) {
        // The limits count every visited node, text included, across the whole parse, and allow at
        // most 64 nesting levels.
        if (++nodes > 12000 || depth > 64) throw new IllegalArgumentException();
        if (node instanceof TextNode text) {
            // Whitespace-only text is still copied but does not make the output count as readable.
            if (!text.isBlank()) readable = true;
            out.append(escape(text.getWholeText()));
            return;
        }
        // Comments and other non-element nodes are skipped, as are dropped tags and hidden
        // elements with their whole subtree.
        if (!(node instanceof Element element) || DROP.contains(element.normalName()) || element.hasAttr("hidden")) return;
        Map<String,String> style = styles(element);
        if (style == null) return;
        String tag = element.normalName();
        if (tag.equals("img")) {
            // Images are handled by image and never recurse.
            image(element, style);
            return;
        }
        if (tag.equals("body") || tag.equals("center")) tag = "div";
        if (tag.equals("font")) tag = "span";
        String attrs = "";
        if (tag.equals("a")) {
            HttpUrl target = MailImages.https(element.attr("href").trim());
            // Only https targets become links, up to 300; the anchor gets a numbered local href
            // and otherwise degrades to a span that keeps its text.
            if (target != null && links.size() < 300) {
                attrs = " href=\"" + LOCAL + "link/" + links.size() + "\"";
                links.add(target.toString());
            } else tag = "span";
        }
        // A tag outside TAGS is unwrapped: its children are still visited, but its own style is
        // lost.
        boolean emit = TAGS.contains(tag);
        if (emit) {
            if (tag.equals("table") && element.attr("role").equalsIgnoreCase("presentation")) attrs += " role=\"presentation\"";
            out.append('<').append(tag).append(attrs).append(style(style));
            // An element gets either the stack class or the inset class, never both.
            if (tag.equals("tr") && stack(element)) out.append(" class=\"stack\"");
            else if (style.entrySet().stream().anyMatch(item -> item.getKey().startsWith("padding") && largeInset(item.getValue())))
                out.append(" class=\"inset\"");
            if (tag.equals("td") || tag.equals("th")) for (String name : Arrays.asList("colspan", "rowspan")) {
                String value = element.attr(name);
                // colspan and rowspan pass only as values from 1 to 99.
                if (value.matches("[1-9][0-9]?")) out.append(' ').append(name).append("=\"").append(value).append('"');
            }
            String direction = element.attr("dir");
            // dir passes only as one of the exact lowercase values.
            if (direction.matches("rtl|ltr|auto")) out.append(" dir=\"").append(direction).append('"');
            out.append('>');
            // Void elements get no closing tag and their children are not visited.
            if (tag.equals("br") || tag.equals("hr") || tag.equals("col")) return;
        }
        for (Node child : element.childNodes()) visit(child, depth + 1);
        if (emit) out.append("</").append(tag).append('>');
    }
}
