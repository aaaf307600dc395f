/*
 * A started foreground service that waits ten seconds, asks the controller to schedule the next
 * local reminder, and then stops itself. onCreate registers a low-importance channel on API 26+
 * and enters the foreground with a calendar-refresh notice under id 1. onStartCommand starts a
 * helper thread that arms a daemon Timer. The timer's task schedules the reminder only when server
 * notifications are off and notifications are on. The service cannot be bound.
 */
package com.taldania.wastelibrary.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.model.ApplicationModel;

import java.util.Timer;
import java.util.TimerTask;

public class OnBootService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = AbstractConfigurator.getInstance().CHANNEL_NAME;
        String channelName = AbstractConfigurator.getInstance().CHANNEL_NAME;
        String channelDesc = AbstractConfigurator.getInstance().CHANNEL_NAME;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Manage notification channel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDesc);

            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(AbstractConfigurator.getInstance().getNotificationIcon())
                .setContentTitle(getApplicationContext().getResources().getString(R.string.refresh_calendar))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        // Entering the foreground in onCreate happens before onStartCommand runs for the first
        // start.
        startForeground(1, builder.build());

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final TimerTask notificationTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The task stops the service whether or not scheduling ran, so the
                        // foreground notice ends after about ten seconds in every case.
                        if (!AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER && ApplicationModel.getInstance().isNotificationsOn())
                            ApplicationController.getInstance().setNextNotificationSettings(OnBootService.this);
                        stopSelf();
                    }
                };

                // A daemon timer does not keep the process alive, and the thread that creates it
                // ends right after scheduling.
                Timer myTimer = new Timer(true);
                myTimer.schedule(notificationTask, 10000);
            }
        }).start();


        // If the process dies before the timer fires, the system does not restart the service, and
        // that run's scheduling is lost.
        return START_NOT_STICKY;
    }
}
