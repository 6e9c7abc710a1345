/*
 * Posts the reminder notification when an alarm from ReminderManager.scheduleAlarm fires, using
 * the name extra as tag and the number extra as id, with 1 when the number is missing. A later
 * alarm with the same pair replaces the notification instead of adding another. Tapping it opens
 * SettingsActivity and removes it.
 */
package biblia.de.estudos.gratis;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Alarme do versículo do dia: mostra o lembrete
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(intent.getStringExtra("name"), intent.getIntExtra("number", 1),
                ReminderManager.INSTANCE.buildNotification(context, "reminder", R.string.reminder_text)
                        .setSmallIcon(android.R.drawable.ic_popup_reminder)
                        .setContentTitle(context.getString(R.string.reminder_title))
                        .setAutoCancel(true)
                        .build());
    }
}
