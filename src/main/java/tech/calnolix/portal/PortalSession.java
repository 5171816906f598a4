/*
 * Classifies same-origin HTTPS URLs of the portal into sections and decides whether a loaded URL
 * belongs to the section the caller expects. It also rebuilds links that may be shown publicly,
 * and maps each section to a CSS selector and a display label. `sameSite` is the gate in front of
 * `publicLink` and `matches`. One instance holds a single flag that allows exactly one recovery
 * attempt.
 */
package tech.calnolix.portal;

import java.net.URI;

final class PortalSession {
	/**
	 * The section constants also act as identifiers: callers pass one of them, and every lookup
	 * below compares it with `equals`. `LOGIN` is not a section.
	 */
	static final String LOGIN = "/studio/portal-login.php", CHAT = "/studio/chat.php", VIDEO = "/visio/admin.php", AUDIO = "/vocal/anima/admin/", FORM = "/studio/portal-inbox.php", STATS = "/studio/portal-stats.php", PAIR = "/studio/portal-pair.php", ADMIN = "/cms/";
	/**
	 * Set by the first `recoverOnce` or by `signedIn`. Nothing shown clears it again.
	 */
	private boolean attempted;
	/**
	 * Works on exact raw paths only, so "/studio/chat.php/" or the login path yield null. Only the
	 * audio admin has the index.php alias.
	 */
	static String canonical(String path) {
		if ("/vocal/anima/admin/index.php".equals(path)) return AUDIO;
		for (String section : new String[] { CHAT, VIDEO, AUDIO, FORM, STATS, PAIR, ADMIN }) if (section.equals(path)) return section;
		return null;
	}
	static boolean sameSite(String origin, String url) {
		if (url == null || url.indexOf('\\') >= 0) return false;
		try {
			URI target = URI.create(url);
			return "https".equals(target.getScheme()) && target.getHost() != null && target.getRawUserInfo() == null && origin.equals("https://" + target.getRawAuthority());
		} catch (IllegalArgumentException e) { return false; }
	}
	static boolean editorPath(String origin, String path) {
		// `&&` binds tighter than `||`, so the origin check applies only to the three studio
		// pages. The cms paths are accepted on any origin once the encoding, "//" and "/." checks
		// pass.
		return path != null && !path.contains("%") && !path.contains("//") && !path.contains("/.") && (ADMIN.equals(path) || (ADMIN + "index.php").equals(path) || (ADMIN + "portal-exit.php").equals(path) || (path.startsWith(ADMIN + "edition/") && !path.equals(ADMIN + "edition/page.php")) || Nexus.CENTRAL.equals(origin) && ("/studio/creer-portail.php".equals(path) || "/studio/journal.php".equals(path) || "/studio/nexus-demandes.php".equals(path)));
	}
	/**
	 * The result is rebuilt from the origin and the raw path, so any fragment and any query are
	 * dropped. The one exception is page.php, which keeps a lowercase slug query: "?p=accueil"
	 * passes, while "?p=Accueil" or "?p=a&x=1" returns null.
	 */
	static String publicLink(String origin, String url) {
		if (!sameSite(origin, url)) return null;
		URI target = URI.create(url); String path = target.getRawPath();
		if ((ADMIN + "edition/page.php").equals(path)) {
			String query = target.getRawQuery();
			return query != null && query.matches("p=[a-z][a-z0-9-]{0,62}") ? origin + path + "?" + query : null;
		}
		// Editor paths and /studio/portal-* pages are always refused. On any origin other than
		// studio.example, everything under /studio/ or /cms/ is refused as well.
		if (path == null || !path.matches("/[a-zA-Z0-9_./~-]*") || path.contains("//") || path.contains("/.") || editorPath(origin, path) || path.startsWith("/studio/portal-") || !"https://studio.example".equals(origin) && (path.startsWith("/studio/") || path.startsWith("/cms/"))) return null;
		return origin + path;
	}
	/**
	 * With `exchanging` set, the exact login URL matches every section, including a null one. Without
	 * it, a null section never matches.
	 */
	static boolean matches(String origin, String url, String section, boolean exchanging) {
		if (!sameSite(origin, url)) return false;
		if (exchanging && url.equals(origin + LOGIN)) return true;
		if (ADMIN.equals(section)) return editorPath(origin, URI.create(url).getRawPath());
		return section != null && section.equals(canonical(URI.create(url).getRawPath()));
	}
	/**
	 * The returned selector marks a loaded, ready page for each section. An unknown or null
	 * section throws.
	 */
	static String selector(String section) {
		if (ADMIN.equals(section)) return "[data-portal-cms=ready]";
		if (CHAT.equals(section)) return "[data-admin-chat]";
		if (VIDEO.equals(section)) return "body[data-role=admin][data-channel=visio] .comm-shell";
		if (AUDIO.equals(section)) return "body[data-role=admin]:not([data-channel=visio]) .comm-shell";
		if (FORM.equals(section)) return "main.messages";
		if (STATS.equals(section)) return "main .metrics";
		// The comma makes this a CSS selector group, so either the pair button or the device JSON
		// script is enough.
		if (PAIR.equals(section)) return "main.pair-layout form button[value=pair],script#portal-device[type=\"application/json\"]";
		throw new IllegalArgumentException("Rubrique inconnue");
	}
	/**
	 * The paths must match exactly, so a trailing query or any other variant returns false.
	 */
	static boolean api(String path) { return "/anima_livechat.php".equals(path) || "/visio/api.php".equals(path) || "/vocal/anima/api/".equals(path) || "/vocal/anima/api/index.php".equals(path); }
	/**
	 * Null, `LOGIN` and unknown values fall back to the generic account label.
	 */
	static String label(String section) {
		if (ADMIN.equals(section)) return "Administration du site";
		if (CHAT.equals(section)) return "Messages";
		if (VIDEO.equals(section)) return "Visioconférence";
		if (AUDIO.equals(section)) return "Direct audio";
		if (FORM.equals(section)) return "Demandes de contact";
		if (STATS.equals(section)) return "Audience";
		if (PAIR.equals(section)) return "Association du téléphone";
		return "Compte Anima";
	}
	/**
	 * Returns true only on the first call, and only if `signedIn` has not already run. Every later
	 * call returns false.
	 */
	boolean recoverOnce() { if (attempted) return false; attempted = true; return true; }
	void signedIn() { attempted = true; }
}
