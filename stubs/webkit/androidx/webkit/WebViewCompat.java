/*
 * Stand-in for androidx.webkit's WebViewCompat: only the profile members AnimaBrowser calls. A WebView's
 * profile is a name kept beside it; this host has one cookie store shared by all profiles.
 */
package androidx.webkit;

import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private static final Map<WebView, Profile> profiles = new WeakHashMap<>();

    private WebViewCompat() {}

    public static void setProfile(WebView web, String name) {
        if (!ProfileStore.getInstance().names.contains(name)) ProfileStore.getInstance().names.add(name);
        profiles.put(web, new Profile(name));
    }

    public static Profile getProfile(WebView web) {
        Profile profile = profiles.get(web);
        return profile == null ? new Profile("Default") : profile;
    }
}
