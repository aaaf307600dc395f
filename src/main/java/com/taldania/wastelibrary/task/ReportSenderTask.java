/*
 * Sends a report built from nine values through the application controller, and the controller's
 * string response becomes the task result. The run overloads pack the values into the execute
 * varargs in a fixed order, and doInBackground unpacks them by index and casts them. Progress text
 * comes before sending, and the dialog is removed after the superclass has handled the response.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;
import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.taldania.wastelibrary.ApplicationController;

public class ReportSenderTask extends AbstractTask<Object, String> {
    private ReportSenderTask() {
    }

    private ReportSenderTask(Context context) {
        super(context);
    }

    public static void run(Context context, String imei, String category, String phoneNumber, String email,
                           byte[] image, Address deviceAddress, LatLng deviceLocation, String description,
                           String orderName) {

        // Argument order defines the indices that doInBackground reads: 0 imei, 1 category, 2
        // phone, 3 email, 4 image, 5 address, 6 location, 7 description, 8 order name.
        new ReportSenderTask(context).execute(imei, category, phoneNumber, email,
                image, deviceAddress, deviceLocation, description, orderName);
    }

    public static void run(String imei, String category, String phoneNumber, String email,
                           byte[] image, Address deviceAddress, LatLng deviceLocation, String description,
                           String orderName) {

        new ReportSenderTask().execute(imei, category, phoneNumber, email,
                image, deviceAddress, deviceLocation, description, orderName);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Versturen gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... objects) {
        // Indices 0 to 3, 7 and 8 go through toString(), so those values must be non-null. The
        // image, the Android Address and the LatLng are only cast and may be null.
        return ApplicationController.getInstance().sendReport(objects[0].toString(), objects[1].toString(),
                objects[2].toString(), objects[3].toString(), (byte[]) objects[4], (Address) objects[5],
                (LatLng) objects[6], objects[7].toString(), objects[8].toString());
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
