/*
 * Sends a litter report through the application controller and returns its string response as the
 * task result. Each run overload passes phone, email, photo, Android address, LatLng, and the
 * what, amount and location texts as execute varargs in that order. doInBackground reads them back
 * by index. Progress text is reported before sending and the dialog is removed afterwards.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.taldania.wastelibrary.ApplicationController;

public class SendLitterReportTask extends AbstractTask<Object, String> {
    private SendLitterReportTask() {
    }

    private SendLitterReportTask(Context context) {
        super(context);
    }

    public static void run(Context context, String phoneNumber, String email, byte[] photo, Address address,
                           LatLng latLng, String what, String amount, String location) {
        // Argument order sets the indices: 0 phone, 1 email, 2 photo, 3 address, 4 LatLng, 5 what,
        // 6 amount, 7 location.
        new SendLitterReportTask(context).execute(phoneNumber, email, photo, address, latLng,
                what, amount, location);
    }

    public static void run(String phoneNumber, String email, byte[] photo, Address address,
                           LatLng latLng, String what, String amount, String location) {
        new SendLitterReportTask().execute(phoneNumber, email, photo, address, latLng,
                what, amount, location);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... params) {
        // Phone, email, what, amount and location all go through toString() and must be non-null.
        // The photo, the address and the LatLng are only cast, so they may be null.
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
