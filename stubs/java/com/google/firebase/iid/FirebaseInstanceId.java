// Stand-in for Firebase's FirebaseInstanceId: the token is a random UUID made on first use and
// kept in the app's preferences. Making it tells the app's messaging service through onNewToken,
// on the main looper.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A Task that succeeds with this device's token; needs FirebaseApp.initializeApp first. */
    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken(FirebaseApp.getInstance().getApplicationContext());
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static synchronized String getToken(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            final String newToken = UUID.randomUUID().toString();
            preferences.edit().putString("token", newToken).commit();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FirebaseMessagingService.deliverNewToken(context, newToken);
                }
            });
            token = newToken;
        }
        return token;
    }
}
