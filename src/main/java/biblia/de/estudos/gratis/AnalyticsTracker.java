/*
 * Writes analytics events and screen views as info lines to the Android log under the tag
 * Analytics, joining category, action and label with slashes. Callers use the single INSTANCE,
 * since the constructor is private.
 */
package biblia.de.estudos.gratis;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

// Os eventos vão para o log do Android
public final class AnalyticsTracker {

    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private static final String TAG = "Analytics";

    private AnalyticsTracker() {
    }

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public void logScreen(Activity activity, String screen) {
        Log.i(TAG, "Screen / " + screen);
    }
}
