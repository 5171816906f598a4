/*
 * Returns the activity's back-invocation dispatcher; marked for API 33 and later, where that
 * method exists.
 */
package tech.calnolix.portal;

import android.os.Build;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
final class BackDispatchers {

    private BackDispatchers() {
    }

    @NonNull
    static OnBackInvokedDispatcher dispatcherOf(@NonNull BusinessActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
