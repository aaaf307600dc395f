package com.taldania.wastelibrary.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.util.UUID;

/**
 * Static device checks: identity, connectivity, location services, Play services and the soft
 * keyboard.
 */
public class DeviceHelper {

    /**
     * A stable id for this installation, sent to the backend as deviceSerial. It is ANDROID_ID,
     * or, where the device has none, a random UUID made once and kept in the preferences.
     */
    public static String getDeviceSerial(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.equals("")) {
            return androidId;
        }
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String serial = preferences.getString("deviceSerial", null);
        if (serial == null) {
            serial = UUID.randomUUID().toString();
            preferences.edit().putString("deviceSerial", serial).apply();
        }
        return serial;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isOnline(context);
    }

    /**
     * Touching any view of the tree other than a text field hides the soft keyboard. The touch is
     * not consumed, so the views still handle it.
     */
    public static void setupKeyboardHider(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    View focus = activity.getCurrentFocus();
                    if (focus != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupKeyboardHider(activity, group.getChildAt(i));
            }
        }
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isGPSenabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks to turn on location services; yes opens the system location settings.
     */
    public static void showGPSDialog(final Context context) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
        alertDialog.setText("Locatievoorzieningen staan uit. Wilt u ze aanzetten om uw locatie te bepalen?");
        alertDialog.setPositiveButton(context.getResources().getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the Play services resolution dialog only when the user can fix the problem. Returns
     * false for any result other than SUCCESS.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 6).show();
            }
            return false;
        }
        return true;
    }
}
