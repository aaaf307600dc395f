package com.taldania.wastelibrary.task;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Location;

/**
 * Sends a full-container report. The overloads differ in whether a postal code is passed.
 */
public class SendFullContainerReportTask extends AbstractTask<Object, String> {
    private SendFullContainerReportTask() {
    }

    private SendFullContainerReportTask(Context context) {
        super(context);
    }

    public static void run(Context context, Location location, String email,
                           byte[] photo, String categoryId, LatLng latLng, String fractionCode,
                           String reasonFull, String whereToFind) {
        // With eight arguments, whereToFind is the last, at index 7, and index 8 (postalCode) is
        // absent.
        new SendFullContainerReportTask(context).execute(location, email, photo, categoryId,
                latLng, fractionCode, reasonFull, whereToFind);
    }

    public static void run(Context context, Location location, String email,
                           byte[] photo, String categoryId, LatLng latLng, String fractionCode,
                           String reasonFull, String whereToFind, String postalCode) {
        new SendFullContainerReportTask(context).execute(location, email, photo, categoryId,
                latLng, fractionCode, reasonFull, whereToFind, postalCode);
    }

    public static void run(Location location, String email,
                           byte[] photo, String categoryId, LatLng latLng, String fractionCode,
                           String reasonFull, String whereToFind) {
        new SendFullContainerReportTask().execute(location, email, photo, categoryId,
                latLng, fractionCode, reasonFull, whereToFind);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... params) {
        // params[3] is cast rather than converted with toString(), so categoryId may be
        // null, but indices 1, 5 and 6 may not. Eight arguments give only whereToFind; nine also
        // supply a postalCode, and otherwise it is null.
        return ApplicationController.getInstance().sendFullContainerReport((Location) params[0], params[1].toString(),
                (byte[]) params[2], (String) params[3], (LatLng) params[4], params[5].toString(), params[6].toString(),
                params.length > 7 && params[7] != null ? params[7].toString() : null,
                params.length > 8 && params[8] != null ? params[8].toString() : null);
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
