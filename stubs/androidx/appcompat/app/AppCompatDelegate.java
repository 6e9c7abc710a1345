/*
 * Stand-in for androidx.appcompat.app.AppCompatDelegate: keeps the app's default night mode
 * (1 night off, 2 night on, as MODE_NIGHT_NO and MODE_NIGHT_YES).
 */
package androidx.appcompat.app;

public class AppCompatDelegate {

    private static int defaultNightMode = -1;

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }
}
