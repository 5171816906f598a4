/*
 * Stand-in for androidx.webkit's Profile: only the members AnimaBrowser calls. It hands out the
 * platform's CookieManager and WebStorage, because this host has one cookie store and one web storage,
 * shared by all profiles (and by every WebView of the app).
 */
package androidx.webkit;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

public final class Profile {
    private final String name;

    Profile(String name) { this.name = name; }

    public String getName() { return name; }

    public CookieManager getCookieManager() { return CookieManager.getInstance(); }

    public WebStorage getWebStorage() { return WebStorage.getInstance(); }
}
