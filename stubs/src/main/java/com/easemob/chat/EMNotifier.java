// Stand-in for the chat service SDK: the new-message notifier. It alerts with sound and vibration
// and posts a status-bar notification, as the chat options say.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

public class EMNotifier {

    private static final int NOTIFICATION_ID = 341;
    private static final String CHANNEL_ID = "chat_new_message";
    private static final long[] VIBRATE_PATTERN = new long[] {0, 180, 80, 120};

    private final Context context;

    EMNotifier(Context context) {
        this.context = context;
    }

    /**
     * Alerts the user, who has a screen open, to a new message: the notification sound and/or a
     * vibration, when new-message notification is on.
     */
    public void alert(EMMessage message) {
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        if (!options.getNotificationEnable()) {
            return;
        }
        if (options.getNoticedBySound()) {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
        if (options.getNoticedByVibrate()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        }
    }

    /**
     * Posts (or updates) the one status-bar notification for new messages, showing the latest, with
     * sound and vibration as the options say, when new-message notification is on. Tapping it opens
     * the app.
     */
    public void showNotification(EMMessage message) {
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        if (!options.getNotificationEnable()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int defaults = 0;
        if (options.getNoticedBySound()) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (options.getNoticedByVibrate()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(appName)
                .setContentText(message.getFrom() + ": " + message.getText())
                .setDefaults(defaults)
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Takes the status-bar notification away. */
    void reset() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
