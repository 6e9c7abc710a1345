/*
 * Stand-in for androidx.preference.PreferenceManager: K() gives the default SharedPreferences,
 * where the preferences store their values.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private final Context context;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public SharedPreferences K() {
        return getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
