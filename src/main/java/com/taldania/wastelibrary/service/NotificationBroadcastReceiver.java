/*
 * Handles three kinds of broadcast. Boot completion hands off to the controller to restart its
 * services. The "testalarm" action triggers a test notice, either from the backend or as a local
 * alarm. Any other broadcast counts as a scheduled reminder: while notifications are on, it is
 * shown as a high-importance notification that opens the phone or tablet activity, and then the
 * controller schedules the next one. sendLocalTestMessage feeds back into onReceive through an
 * alarm aimed at this receiver, so the local test notice runs through the same reminder path ten
 * seconds later.
 */
package com.taldania.wastelibrary.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.LibraryConnector;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.CommunicationResult;
import com.taldania.wastelibrary.comm.RESTSendTestSNMessage;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.view.BaseTabletActivity;

import java.util.Random;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Boot handling returns before the notifications-on check, so services restart even while
        // reminders are off.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ApplicationController.getInstance().startServicesOnBoot(context);
            return;
        }
        // The test action is handled whatever the notifications-on flag says.
        if ("testalarm".equals(intent.getAction())) {
            if (AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
                // Server side notification
                sendSNTestMessage(context);
            } else {
                sendLocalTestMessage(context, "Dit is een testbericht.");
            }
        } else if (ApplicationModel.getInstance().isNotificationsOn()) {
            if (AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
                // While server notifications are active, reminders that carry a container code are
                // left to the backend push. Only intents without a code, such as the local test
                // notice, go on to be shown here.
                if (intent.getExtras().getString("container_code") != null) return;
            }

            String containerDescription = intent.getExtras().getString("containerDescription");
            String body = intent.getExtras().getString("body");
            String container_code = intent.getExtras().getString("container_code");

            Intent repeatingIntent;
            if (context.getResources().getBoolean(R.bool.isTablet)) {
                repeatingIntent = new Intent(context, BaseTabletActivity.class);
            } else {
                repeatingIntent = new Intent(context, BasePhoneActivity.class);
            }

            // has_alert marks the intent as a reminder for the activity; pushes from
            // BackendMessagingService set from_gcm instead.
            repeatingIntent.putExtra("has_alert", true);
            repeatingIntent.putExtra("containerDescription", containerDescription);
            repeatingIntent.putExtra("content", body);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Random random = new Random();
            // One random draw from 0 to 999 serves as both the pending-intent request code and the
            // offset added to NOTIFICATION_ID. For example, a draw of 42 posts under
            // NOTIFICATION_ID + 42, so reminders usually show as separate entries with their own
            // extras. Two reminders that draw the same number share one entry.
            int fillRandom = random.nextInt(1000);

            stackBuilder.addNextIntent(repeatingIntent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(fillRandom, PendingIntent.FLAG_UPDATE_CURRENT);
            // The local test notice carries no container code. A result of 0 selects the message
            // icon below.
            int waste = Garbage.getGarbageDrawableRes(container_code);
            String CHANNEL_NAME = AbstractConfigurator.getInstance().CHANNEL_NAME;
            String OLD_CHANNEL_NAME = AbstractConfigurator.getInstance().OLD_CHANNEL_NAME;
            String CHANNEL_PRETTY = AbstractConfigurator.getInstance().CHANNEL_NAME;
            // The channel id, its visible name and its description all use the same CHANNEL_NAME
            // string.
            String CHANNEL_DESC = AbstractConfigurator.getInstance().CHANNEL_NAME;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_NAME)
                    .setSmallIcon(AbstractConfigurator.getInstance().getNotificationIcon())
                    .setColor(context.getResources().getColor(R.color.secondaryColor))
                    .setContentTitle(containerDescription)
                    .setAutoCancel(true)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setChannelId(CHANNEL_NAME);

            // We show a default icon if status is unknown
            if (waste != 0) {
                builder.setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(), waste)
                );
            } else {
                builder.setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.message_icon)
                );
            }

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
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setLegacyStreamType(android.media.AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
                // The pattern is in milliseconds: no delay, vibrate 500, pause 300, vibrate 500.
                channel.setVibrationPattern(new long[]{0, 500, 300, 500});
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                builder.setChannelId(CHANNEL_NAME);

                // Replace the old channel and register the new one with the system
                notificationManager.deleteNotificationChannel(OLD_CHANNEL_NAME);
                // Re-creating an existing channel changes only its name and description, so the
                // settings above apply only when this id is first registered.
                notificationManager.createNotificationChannel(channel);
            } else {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Pre-26 devices have no channel to carry vibration, so one 500 ms vibration is
                // triggered directly.
                vibrator.vibrate(500);
            }
            // The random offset keeps this reminder from replacing the push notification that uses
            // the bare NOTIFICATION_ID, unless the draw is 0.
            notificationManager.notify(AbstractConfigurator.getInstance().NOTIFICATION_ID + fillRandom, builder.build());

            // The next reminder is scheduled after every shown reminder. That includes a local
            // test notice, because its intent also reaches this branch.
            ApplicationController.getInstance().setNextNotificationSettings(context);
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm 10,000 ms from now that delivers a "bogus"-action intent to
     * this receiver, with the push header as title and the given body. Request code 9001 with
     * FLAG_UPDATE_CURRENT means a second test within those ten seconds replaces the pending alarm
     * and its body instead of adding another. Any exception is swallowed.
     */
    private void sendLocalTestMessage(Context context, String body) {
        try {
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            // onReceive treats any action other than boot or testalarm as a reminder, so this
            // value only has to differ from those two.
            intent.setAction("bogus");
            intent.putExtra("containerDescription", AbstractConfigurator.getInstance().PUSH_MESSAGE_HEADER);
            intent.putExtra("body", body);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent); // 10 secondi
        } catch (Exception e) {
            // non faccio nulla
        }
    }

    /**
     * Asks the backend to push a test message to this device. If the call returns errorCode
     * ERROR_CODE_NO_ERROR but a false status, a local notice is scheduled instead.
     */
    private void sendSNTestMessage(final Context context) {
        // The serial and the Firebase setup are done on the caller's thread, before the
        // asynchronous token fetch.
        final String deviceSerial = DeviceHelper.getDeviceSerial(LibraryConnector.getContext());
        // This makes sure a default Firebase app exists before FirebaseInstanceId.getInstance asks
        // for it.
        FirebaseApp.initializeApp(LibraryConnector.getContext());
        FirebaseInstanceId
                .getInstance()
                .getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(final InstanceIdResult instanceIdResult) {
                        // The success listener runs on the main thread, so the synchronous REST
                        // request runs on a new thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String regTOK = instanceIdResult.getToken();
                                Address uniqueAddress = ApplicationModel.getInstance().getUniqueAddress();
                                // The request sends the token, the device serial and the unique id
                                // of the stored address.
                                CommunicationResult commResult = new RESTSendTestSNMessage(regTOK, deviceSerial, uniqueAddress.unique).doCallSync();

                                // A transport error or a true status leads to no local notice at
                                // all; delivering the push is then up to the backend.
                                if (commResult.errorCode == CommunicationResult.ERROR_CODE_NO_ERROR && !commResult.status) {
                                    // This notice goes through the alarm path. It has no container
                                    // code, so onReceive shows it even while server notifications
                                    // are on.
                                    sendLocalTestMessage(context, "Dit toestel staat niet geregistreerd. Staat Herinneringen aan? Zo ja, zet deze uit en dan weer aan en probeer de test opnieuw.");
                                }
                            }
                        }).start();
                    }
                });
    }
}
