/*
 * Turns each incoming Firebase data message into a high-importance notification that opens the
 * phone or tablet activity. onMessageReceived reads the "msg" and "subtitle" entries and picks a
 * large icon. It builds the pending intent and channel and posts under the configured
 * NOTIFICATION_ID. Only when the subtitle matches a known garbage code does it call
 * sendSNAcknowledge, which reports receipt to the backend on a background thread. Every message,
 * alert or not, is logged as an informative DebugEventLogger event.
 */
package com.taldania.wastelibrary.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.RESTSendSNAcknowledge;
import com.taldania.wastelibrary.helper.DebugEventLogger;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.view.BaseTabletActivity;

import java.util.Map;

public class BackendMessagingService extends FirebaseMessagingService {
    // The one service declared for messaging events also hands token refreshes to the controller.
    @Override
    public void onNewToken(String token) {
        ApplicationController.getInstance().onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getData holds only the data payload. A message without a "msg" key gives null content,
        // and that null still goes into the notification text, the intent extra and the log event.
        Map<String, String> data = remoteMessage.getData();
        String content = data.get("msg");

        String wasteCode = data.get("subtitle"); // This should contain the trash code (BEW, etc)

        // The tablet activity replaces the phone one only when the R.bool.isTablet resource is
        // true.
        Intent intent = new Intent(BackendMessagingService.this, BasePhoneActivity.class);
        if (getResources().getBoolean(R.bool.isTablet)) {
            intent = new Intent(BackendMessagingService.this, BaseTabletActivity.class);
        }

        // An alert needs a subtitle that is non-null, non-empty and found in the configured
        // garbage list. A subtitle of "" or an unknown code gives false, which keeps the message
        // icon and skips the acknowledgement.
        boolean hasAlert = wasteCode != null && !wasteCode.equals("") && AbstractConfigurator.getInstance().garbages.byCode(wasteCode) != null;
        // Large icon: the garbage icon for known waste codes, otherwise the generic message icon
        Bitmap bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.message_icon);
        if (hasAlert) {
            int waste = Garbage.getGarbageDrawableRes(wasteCode);
            // A drawable id of 0 means the code has no icon, so the message icon decoded above
            // stays.
            if (waste != 0) bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), waste);
        }
        // Plain messages and alerts both carry the header and content to the activity they open.
        intent.putExtra("from_gcm", true);
        intent.putExtra("containerDescription", AbstractConfigurator.getInstance().PUSH_MESSAGE_HEADER);
        intent.putExtra("content", content);

        // The request code is the fixed NOTIFICATION_ID and FLAG_UPDATE_CURRENT is set. Each new
        // message therefore rewrites the extras of the same pending intent instead of creating
        // another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                AbstractConfigurator.getInstance().NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The pretty name and the description both reuse CHANNEL_NAME, so the channel id, its
        // visible name and its description are one string.
        String CHANNEL_NAME = AbstractConfigurator.getInstance().CHANNEL_NAME;
        String OLD_CHANNEL_NAME = AbstractConfigurator.getInstance().OLD_CHANNEL_NAME;
        String CHANNEL_PRETTY = AbstractConfigurator.getInstance().CHANNEL_NAME;
        String CHANNEL_DESC = AbstractConfigurator.getInstance().CHANNEL_NAME;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must be registered under this id before notify runs on API 26+, which the
        // branch below does.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_NAME)
                .setSmallIcon(AbstractConfigurator.getInstance().getNotificationIcon())
                .setLargeIcon(bm)
                .setColor(getResources().getColor(R.color.secondaryColor))
                .setContentTitle(AbstractConfigurator.getInstance().PUSH_MESSAGE_HEADER)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setChannelId(CHANNEL_NAME);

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
            // Creating a channel that already exists only updates its name and description. The
            // importance, lights, sound and vibration set above take effect only the first time
            // this id is registered.
            notificationManager.createNotificationChannel(channel);
        } else {
            // Before API 26 there are no channels to carry vibration, so a single 500 ms vibration
            // is triggered directly.
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
        // With a fixed id, a new push replaces the previous push notification instead of stacking
        // beside it.
        notificationManager.notify(AbstractConfigurator.getInstance().NOTIFICATION_ID, builder.build());

        // The acknowledgement goes out only after the notification is posted, and only for
        // recognised waste codes.
        if (hasAlert) sendSNAcknowledge(wasteCode);

        DebugEventLogger debugEventLogger = new DebugEventLogger(AbstractConfigurator.SEVERITY.INFORMATIVE, "ANDROID_PUSH_MESSAGE", content);
        debugEventLogger.send();
    }

    @Override
    public void onDeletedMessages() {
        // Do nothing
    }

    /**
     * Fetches the instance token asynchronously. The success listener runs on the main thread, so
     * the blocking doCallSync request is moved to its own thread. No failure listener is attached,
     * so if the token fetch fails, no acknowledgement is sent.
     */
    private void sendSNAcknowledge(final String wasteCode) {
        FirebaseInstanceId
                .getInstance()
                .getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(final InstanceIdResult instanceIdResult) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String regTOK = instanceIdResult.getToken();
                                new RESTSendSNAcknowledge(regTOK, wasteCode).doCallSync();
                            }
                        }).start();
                    }
                });
    }
}
