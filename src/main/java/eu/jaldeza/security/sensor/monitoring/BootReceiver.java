/*
 * Broadcast receiver that acts only when the stored configuration is armed. It then marks recovery
 * as pending and posts a high-importance notification whose tap opens MainActivity. Monitoring
 * itself is not restarted here.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import eu.jaldeza.security.sensor.MainActivity;
import eu.jaldeza.security.sensor.ValveLanguage;
import eu.jaldeza.security.sensor.config.SensorConfigStore;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SensorConfigStore store = new SensorConfigStore(context);
        // An unarmed sensor returns before any state is changed or any notification is shown.
        if (!store.load().armed()) return;
        // Monitoring is not started from the broadcast; a notification asks the user to resume it.
        store.markRecoveryPending(true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists with this id does not add a second channel, so
        // calling this on every broadcast is fine.
        manager.createNotificationChannel(new NotificationChannel("valve_attention",
                ValveLanguage.text(context, "Sensor attention"), NotificationManager.IMPORTANCE_HIGH));
        // Request code 1 with FLAG_UPDATE_CURRENT reuses and updates the same pending intent;
        // FLAG_IMMUTABLE keeps its intent from being altered by the receiver.
        PendingIntent openApp = PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 4102 makes a repeated post replace the earlier notification, and
        // auto-cancel dismisses it once tapped.
        manager.notify(4102, new NotificationCompat.Builder(context, "valve_attention")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(ValveLanguage.text(context, "Resume Valve protection"))
                .setContentText(ValveLanguage.text(context, "Tap to resume sound monitoring after restart."))
                .setContentIntent(openApp).setAutoCancel(true).build());
    }
}
