/*
 * Handles an incoming push data message. Its title, body, date and type are read from the data map
 * and stored as a new notification row. A system notification is then posted under the new row's
 * id, and three local broadcast actions announce the change. Storing comes first because the row
 * id becomes the notification id, and the broadcasts come last, once the row exists. A type of
 * "alert" changes where a tap leads and adds a third broadcast.
 */
package com.lornevex.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lornevex.alert.AlertActivity;
import com.lornevex.rtianalytics.DBManager;
import com.lornevex.rtianalytics.MainActivity;
import com.lornevex.rtianalytics.R;

import java.util.Map;

/**
 * Receives a push: stores it in the NOTIFICATION table, posts a system notification and tells the
 * open screens through local broadcasts.
 */
public class MyFirebaseMsgService extends FirebaseMessagingService {
    private final static String TAG = "MyFirebaseMsgService#";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String body = data.get("body");
        String date = data.get("date");
        String type = data.get("type");
        Log.d(TAG, "data: " + data);

        // The database is opened and closed around this single insert.
        DBManager dbManager = new DBManager(this);
        dbManager.open();
        long id = dbManager.insertNotifData(date, title, body);
        dbManager.close();

        // Comparing from the constant side treats a push without a type as not an alert.
        boolean isAlert = "alert".equals(type);
        // The long row id is narrowed to int. Posting a notification with an id that is already
        // shown replaces that notification.
        sendNotification((int) id, title, body, isAlert);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(new Intent("RTI_BROADCAST_MAIN"));
        lbm.sendBroadcast(new Intent("RTI_BROADCAST_NOTIF"));
        if (isAlert)
            lbm.sendBroadcast(new Intent("RTI_BROADCAST_ALERT"));
    }

    private void sendNotification(int id, String title, String body, boolean isAlert) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel whose id already exists does not
        // add a second one, so this can run on every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MainActivity.CHANNEL_ID,
                    getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A tap opens the alert list for an alert push, else the notification list.
        Intent intent;
        // The alert screen is opened with the extra "alert" set to 1.
        if (isAlert) {
            intent = new Intent(this, AlertActivity.class);
            intent.putExtra("alert", 1);
        }
        else
            intent = new Intent(this, NotificationActivity.class);
        // FLAG_IMMUTABLE keeps the receiver of the PendingIntent from changing the intent. Android
        // 12 and later require it, or the mutable flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MainActivity.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // setAutoCancel removes the notification from the shade when it is tapped.
        notificationManager.notify(id, builder.build());
    }
}
