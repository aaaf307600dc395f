/*
 * Shows the reminder notification from a background IntentService. It runs only while
 * notifications are on and server notifications are off. It builds the notification from the
 * "containerDescription", "body" and "container_code" extras and posts it under the fixed
 * NOTIFICATION_ID. Then it asks the controller to schedule the next reminder. On API 26+ it
 * briefly enters the foreground with that same notification before detaching. Every run, shown or
 * skipped, ends with an informative debug event recording whether a reminder was shown and its
 * body.
 */
package com.taldania.wastelibrary.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DebugEventLogger;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.model.Logger;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.view.BaseTabletActivity;

public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super("Notification");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d("NOTIFICATION", " Entering Service");
        // This is the text logged when the reminder is skipped. After a shown reminder it is
        // replaced by one that includes the body.
        String msg = "SN is inactive";
        // Both conditions must hold. With server notifications on, this service shows nothing and
        // only logs.
        if (ApplicationModel.getInstance().isNotificationsOn() && !AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
            String containerDescription = intent.getExtras().getString("containerDescription");
            String body = intent.getExtras().getString("body");
            String container_code = intent.getExtras().getString("container_code");

            Intent repeatingIntent;
            if (getResources().getBoolean(R.bool.isTablet)) {
                repeatingIntent = new Intent(this, BaseTabletActivity.class);
            } else {
                repeatingIntent = new Intent(this, BasePhoneActivity.class);
            }

            repeatingIntent.putExtra("has_alert", true);
            repeatingIntent.putExtra("containerDescription", containerDescription);
            repeatingIntent.putExtra("content", body);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(repeatingIntent);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent from this
            // service. Because notify reuses NOTIFICATION_ID, only one reminder from here is on
            // screen at a time.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
            int waste = Garbage.getGarbageDrawableRes(container_code);
            String CHANNEL_NAME = AbstractConfigurator.getInstance().CHANNEL_NAME;
            String CHANNEL_PRETTY = AbstractConfigurator.getInstance().CHANNEL_NAME;
            // The channel id, its visible name and its description are the same CHANNEL_NAME
            // string.
            String CHANNEL_DESC = AbstractConfigurator.getInstance().CHANNEL_NAME;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_NAME)
                    .setSmallIcon(AbstractConfigurator.getInstance().getNotificationIcon())
                    .setLargeIcon(
                            BitmapFactory.decodeResource(getResources(), waste)
                    )
                    .setColor(getResources().getColor(R.color.secondaryColor))
                    .setContentTitle(containerDescription)
                    .setAutoCancel(true)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setChannelId(CHANNEL_NAME);

            // This channel sets no sound or vibration pattern of its own. If the same id was
            // already created elsewhere, the settings made there stay in force.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_NAME, CHANNEL_PRETTY, importance);
                channel.setDescription(CHANNEL_DESC);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                builder.setChannelId(CHANNEL_NAME);

                // Register the channel with the system
                notificationManager.createNotificationChannel(channel);

                Logger.d("NOTIFICATION", " Before StartForeground");

                // startForeground and the notify below share NOTIFICATION_ID, so they update one
                // entry rather than posting two. Detached, that entry stays when the service stops.
                startForeground(AbstractConfigurator.getInstance().NOTIFICATION_ID, builder.build());
                stopForeground(STOP_FOREGROUND_DETACH);
            } else {
                // Below API 26 there is no foreground step and no channel, so one 500 ms vibration
                // is triggered directly.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(500);
            }
            notificationManager.notify(AbstractConfigurator.getInstance().NOTIFICATION_ID, builder.build());
            Logger.d("NOTIFICATION", " After notify");

            // Scheduling happens only after a reminder was shown; a skipped run schedules nothing.
            ApplicationController.getInstance().setNextNotificationSettings(this);
            Logger.d("NOTIFICATION", " After next notification");

            // The body is appended to the log text, so a null body is logged as "null".
            msg = "SN is active | " + body;
        }

        // The debug event is sent on every run, whichever branch was taken.
        DebugEventLogger debugEventLogger = new DebugEventLogger(AbstractConfigurator.SEVERITY.INFORMATIVE, "ANDROID_SN", msg);
        debugEventLogger.send();
    }
}
