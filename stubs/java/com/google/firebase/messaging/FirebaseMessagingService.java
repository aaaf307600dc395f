// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. There is no push channel:
// deliver() and deliverNewToken() play the system's part, creating the service the manifest
// declares for com.google.firebase.MESSAGING_EVENT, handing it the event and destroying it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

import java.util.List;

public class FirebaseMessagingService extends Service {

    /** Does nothing, so the app may also create a subclass with new. */
    public FirebaseMessagingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    /** Hands a message to the app's messaging service, on the calling thread. */
    public static void deliver(Context context, RemoteMessage message) {
        FirebaseMessagingService service = createDeclaredService(context);
        if (service != null) {
            service.onMessageReceived(message);
            service.onDestroy();
        }
    }

    /** Tells the app's messaging service that a token was made, on the calling thread. */
    public static void deliverNewToken(Context context, String token) {
        FirebaseMessagingService service = createDeclaredService(context);
        if (service != null) {
            service.onNewToken(token);
            service.onDestroy();
        }
    }

    /** The manifest's MESSAGING_EVENT service, attached and created; null if none is declared. */
    private static FirebaseMessagingService createDeclaredService(Context context) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return null;
        }
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) context.getClassLoader()
                    .loadClass(services.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        return service;
    }
}
