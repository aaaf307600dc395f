package com.taldania.wastelibrary.task;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Location;

/**
 * Sends a full-container report. The overloads differ in whether a report number is passed.
 */
public class SendFullContainerReportTask extends AbstractTask<Object, String> {
    private SendFullContainerReportTask() {
    }

    private SendFullContainerReportTask(Context context) {
        super(context);
    }

    public static void run(Context context, Location location, String containerId,
                           byte[] image, String containerAddress, LatLng latLng, String phoneNumber,
                           String email, String description) {
        // With eight arguments, the description lands at index 7, which doInBackground forwards as
        // the remark, and index 8 is absent.
        new SendFullContainerReportTask(context).execute(location, containerId, image, containerAddress,
                latLng, phoneNumber, email, description);
    }

    public static void run(Context context, Location location, String containerId,
                           byte[] image, String containerAddress, LatLng latLng, String phoneNumber,
                           String email, String remark, String reportNumber) {
        new SendFullContainerReportTask(context).execute(location, containerId, image, containerAddress,
                latLng, phoneNumber, email, remark, reportNumber);
    }

    public static void run(Location location, String containerId,
                           byte[] image, String containerAddress, LatLng latLng, String phoneNumber,
                           String email, String description) {
        new SendFullContainerReportTask().execute(location, containerId, image, containerAddress,
                latLng, phoneNumber, email, description);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... params) {
        // params[3] is cast rather than converted with toString(), so containerAddress may be
        // null, but indices 1, 5 and 6 may not. Eight arguments give only a remark; nine also
        // supply a reportNumber, and otherwise it is null.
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
