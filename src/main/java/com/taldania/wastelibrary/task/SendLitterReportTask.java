package com.taldania.wastelibrary.task;

import android.content.Context;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.taldania.wastelibrary.ApplicationController;

/**
 * Sends a litter report with an image and the device location.
 */
public class SendLitterReportTask extends AbstractTask<Object, String> {
    private SendLitterReportTask() {
    }

    private SendLitterReportTask(Context context) {
        super(context);
    }

    public static void run(Context context, String code, String type, byte[] imageList, Address deviceAddress,
                           LatLng deviceLatLng, String phoneNumber, String email, String description) {
        // The argument order must match the indices read in doInBackground.
        new SendLitterReportTask(context).execute(code, type, imageList, deviceAddress, deviceLatLng,
                phoneNumber, email, description);
    }

    public static void run(String code, String type, byte[] imageList, Address deviceAddress,
                           LatLng deviceLatLng, String phoneNumber, String email, String description) {
        new SendLitterReportTask().execute(code, type, imageList, deviceAddress, deviceLatLng,
                phoneNumber, email, description);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... params) {
        // Code, type, phone, email and description all go through toString() and must be non-null.
        // imageList, the address and the LatLng are only cast, so they may be null.
        return ApplicationController.getInstance().sendLitterReport(params[0].toString(),
                params[1].toString(), (byte[]) params[2], (Address) params[3], (LatLng) params[4],
                params[5].toString(), params[6].toString(), params[7].toString());
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        destroyDialog();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        return getClass();
    }
}
