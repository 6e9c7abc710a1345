/*
 * Shared helpers for the reminder and settings screens, reached through INSTANCE. scheduleAlarm
 * stores a time and sets or cancels a repeating alarm that fires ReminderReceiver.
 * buildNotification makes the builder that ReminderReceiver and ToolbarService finish. The other
 * methods read preferences, open permission screens, start ToolbarService and format voice names.
 * Times and pref_ switches live in the default shared preferences, while other app flags live in
 * the private "app" store.
 */
package biblia.de.estudos.gratis;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.Calendar;

import pub.devrel.easypermissions.PermissionRequest;

public final class ReminderManager {

    public static final ReminderManager INSTANCE = new ReminderManager();
    /**
     * Request code under which the overlay settings screen reports back to the fragment.
     */
    static final int OVERLAY_REQUEST = 45;

    // Telas de início automático dos fabricantes que têm uma
    public final Intent[] autostartIntents = {
            new Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new Intent().setClassName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new Intent().setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
    };

    private ReminderManager() {
    }

    // Armazenamento do app: modType, state, find, toolbar e chinesePermission
    public SharedPreferences getAppPreferences(Context context) {
        // A private file named "app", kept apart from the default preferences that hold times and
        // pref_ switches.
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public String getDefaultTime() {
        // Uses the same H:M form that scheduleAlarm parses, with no leading zero on the hour.
        return "8:00";
    }

    /**
     * Guarda o horário "H:M" em key e agenda o alarme para a próxima vez nesse horário, a cada
     * dia ("day") ou semana ("week"); "never" cancela o alarme.
     */
    public void scheduleAlarm(int id, String time, Context context, String repeat, String name, int number, String key) {
        // The time is saved before the repeat check, so it is kept even when the alarm is
        // cancelled.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, time).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The name and number extras become the tag and id of the notification that
        // ReminderReceiver posts.
        Intent intent = new Intent(context, ReminderReceiver.class).putExtra("name", name).putExtra("number", number);
        // The PendingIntent is matched by the request code id and by the intent without its
        // extras, so a later call with the same id replaces or cancels this alarm.
        // FLAG_UPDATE_CURRENT swaps in the new extras, and FLAG_IMMUTABLE is required from API 31.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (repeat.equals("never")) {
            alarmManager.cancel(alarm);
            return;
        }
        // A time without ":" or with non-numeric parts throws here, after the time was already
        // stored.
        String[] hourMinute = time.split(":");
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow. At 10:00, for example, "7:05" gives 7:05
        // tomorrow, while "21:30" stays today.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        // Only "week" gives 7 days, and any other value that is not "never" repeats daily.
        long interval = repeat.equals("week") ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY;
        // RTC_WAKEUP wakes the device at wall-clock time. Since API 19, repeating alarms are
        // inexact and may be delivered late.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), interval, alarm);
    }

    /**
     * The request goes through the fragment, so its result returns to that fragment under
     * requestCode.
     */
    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        return new PermissionRequest.Builder(fragment, requestCode, permission).build();
    }

    // A resposta volta em onActivityResult do fragmento
    public void requestOverlayPermission(Context context, Fragment fragment) {
        // Below API 23 the method starts nothing, so no result comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())), OVERLAY_REQUEST);
        }
    }

    public boolean isToolbarEnabled(Context context) {
        // An unset switch counts as on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", true);
    }

    public void startToolbarService(Context context) {
        Intent intent = new Intent(context, ToolbarService.class);
        // From API 26, a service started this way must call startForeground soon after it starts,
        // which ToolbarService does in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // "female 1 local" vira "Female 1 Local"
    public String formatVoiceName(String name) {
        StringBuilder formatted = new StringBuilder();
        // Splitting on single spaces leaves empty words where spaces repeat. These are skipped, so
        // "a  b" gives "A B" and an empty name gives an empty string.
        for (String word : name.split(" ")) {
            if (word.isEmpty()) continue;
            if (formatted.length() > 0) formatted.append(' ');
            // Only the first letter changes, and the rest of each word keeps its case.
            formatted.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return formatted.toString();
    }

    // Notificação do app: um toque abre o app
    Notification.Builder buildNotification(Context context, String channel, int textRes) {
        Notification.Builder builder;
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(channel, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channel);
        } else {
            builder = new Notification.Builder(context);
        }
        // Both channels open SettingsActivity with request code 0, so they share one
        // PendingIntent.
        Intent open = new Intent(context, SettingsActivity.class);
        // No small icon is set here, and Android rejects a notification without one, so each
        // caller adds the icon and title before build.
        return builder.setContentText(context.getString(textRes))
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
    }
}
