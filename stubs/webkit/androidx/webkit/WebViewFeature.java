/*
 * Stand-in for androidx.webkit's WebViewFeature: reports MULTI_PROFILE as supported, so that
 * AnimaBrowser opens its profile-named WebView. This host has one cookie store shared by all profiles.
 */
package androidx.webkit;

public final class WebViewFeature {
    public static final String MULTI_PROFILE = "MULTI_PROFILE";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) { return MULTI_PROFILE.equals(feature); }
}
