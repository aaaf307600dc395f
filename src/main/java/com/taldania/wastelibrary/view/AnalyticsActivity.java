/*
 * Activity base that sends a screen name and events to Firebase Analytics when the configurator
 * enables it app-wide. initAnalytics must run before logAnalytics, since logging uses the instance
 * it creates.
 */
package com.taldania.wastelibrary.view;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.model.ApplicationModel;

public class AnalyticsActivity extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;

    protected void initAnalytics(String screenName) {
        if (AbstractConfigurator.getInstance().USE_FIREBASE_ANALYTICS_IN_ALL_APP == true) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            ApplicationModel.getInstance().setScreenNameFirebaseAnalytics(this, screenName, mFirebaseAnalytics);
        }
    }

    protected void logAnalytics(String adEvent) {
        if (AbstractConfigurator.getInstance().USE_FIREBASE_ANALYTICS_IN_ALL_APP == true) {
            Bundle bundle = new Bundle();
            // The event name is also the only parameter key, with an empty value.
            bundle.putString(adEvent,"");
            mFirebaseAnalytics.logEvent(adEvent, bundle);
        }
    }
}
