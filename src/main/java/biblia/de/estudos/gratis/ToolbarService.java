/*
 * Keeps an ongoing notification in the foreground for as long as the service runs, and refuses
 * binding by returning null. Each start command posts it again under id 2, replacing the previous
 * one. START_STICKY asks the system to restart the service after it is killed.
 */
package biblia.de.estudos.gratis;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Barra de ferramentas na notificação, presente enquanto o serviço roda
public class ToolbarService extends Service {

    static final int NOTIFICATION_ID = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, ReminderManager.INSTANCE.buildNotification(this, "toolbar", R.string.toolbar_text)
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build());
        return START_STICKY;
    }
}
