/*
 * Stand-in for androidx.webkit's ProfileStore (an AAR that the build's registries don't serve): only
 * the members AnimaBrowser calls. It keeps the names of the profiles handed to WebViewCompat.setProfile.
 * This host has one cookie store and one web storage, shared by all profiles: deleting a profile here
 * only forgets its name. Used on the main thread, like the WebViews.
 */
package androidx.webkit;

import java.util.ArrayList;
import java.util.List;

public final class ProfileStore {
    private static final ProfileStore instance = new ProfileStore();
    final List<String> names = new ArrayList<>();

    private ProfileStore() {}

    public static ProfileStore getInstance() { return instance; }

    public List<String> getAllProfileNames() { return new ArrayList<>(names); }

    public boolean deleteProfile(String name) { return names.remove(name); }
}
