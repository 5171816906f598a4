/*
 * Chrome client of the two site editors: the portal's own (Operator, "/cms/edition/") and the
 * multisite one (Multisite, "/multisite/edition/"). guard runs before the host leaves an editor.
 * Off the editor pages it returns false, and the host leaves at once. On them it asks the page, the
 * way a navigation would, by dispatching a cancelable beforeunload event to its handlers. When a
 * handler cancels it, or the host reports work under way, the user confirms before the leave runs.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

class EditorChrome extends WebChromeClient {
    private final Activity activity;
    /**
     * Origin plus editor path: the prefix of every page this chrome guards.
     */
    private final String editor;

    EditorChrome(Activity activity, String origin, String editorPath) {
        this.activity = activity;
        editor = origin + editorPath;
    }

    /**
     * Returns true when it takes the leave over. leave then runs later, and only while live still
     * holds: as soon as the page answers with nothing unsaved, or once the user confirms.
     */
    boolean guard(WebView view, boolean busy, BooleanSupplier live, Runnable leave) {
        String url = view.getUrl();
        if (url == null || !url.startsWith(editor)) return false;
        view.evaluateJavascript("(()=>{const e=new Event('beforeunload',{cancelable:true});"
                + "window.dispatchEvent(e);return e.defaultPrevented})()", unsaved -> {
            if (!live.getAsBoolean() || activity.isFinishing()) return;
            if (!busy && !"true".equals(unsaved)) { leave.run(); return; }
            new AlertDialog.Builder(activity).setTitle("Quitter l’éditeur ?")
                    .setMessage("Les modifications en cours seront perdues.")
                    .setNegativeButton("Rester", null)
                    .setPositiveButton("Quitter", (dialog, button) -> { if (live.getAsBoolean()) leave.run(); })
                    .show();
        });
        return true;
    }
}
