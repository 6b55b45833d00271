package com.quarinex.ivyapp.sugrsmartivy.sns.samples.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarinex.ivyapp.sugrsmartivy.main.MainActivity;

/**
 * Push message service. MainActivity starts it once Play services are available; the push
 * transport starts it again with the text of each message under EXTRA_MESSAGE, and each message
 * becomes a notification that opens the device list.
 */
public class MessageReceivingService extends Service {
    private static final String TAG = "MessageReceivingService";

    /**
     * The key of the message text, as in the "data" part of an SNS GCM payload.
     */
    public static final String EXTRA_MESSAGE = "message";
    private static final String CHANNEL_ID = "push";

    private static int notificationId = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String message = intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            postNotification(message);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The notification opens MainActivity marked as a push open, which shows the device list.
     */
    private void postNotification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        CharSequence title = getApplicationInfo().loadLabel(getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        MainActivity.setPush();
        Intent intent = MainActivity.getMainIntent(this, MainActivity.PUSH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(++notificationId, builder.build());
        Log.i(TAG, "postNotification: " + message);
    }
}
