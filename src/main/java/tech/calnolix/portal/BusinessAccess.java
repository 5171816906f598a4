/*
 * Returns the credential from RememberedPortal only when three preferences agree: "purge" is
 * false, "business" is true, and a non-empty "identity" is stored. If any check fails, it returns
 * "".
 */
package tech.calnolix.portal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Point d’entrée explicite d’une identité professionnelle.
 */
public final class BusinessAccess {
    private BusinessAccess() {}

    /** Retourne l’identifiant mémorisé si le mode professionnel est actif, sinon une chaîne vide. */
    public static String credential(Context context) {
        SharedPreferences prefs = Watch.prefs(context);
        if (prefs.getBoolean("purge", false)
                || !prefs.getBoolean("business", false)
                || prefs.getString("identity", "").isEmpty()) {
            return "";
        }
        return RememberedPortal.read(prefs);
    }
}
