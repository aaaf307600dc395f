package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Address;

/**
 * Sends an order for an address, order type, waste type, coordinates and owner name.
 */
public class SendOrderTask extends AbstractTask<Object, String> {
    private SendOrderTask() {
    }

    private SendOrderTask(Context context) {
        super(context);
    }

    public static void run(Context context, Address deviceAddress, int orderType, String wasteType,
                           double latitude, double longitude, String ownerName) {
        // orderType and the coordinates are autoboxed to Integer and Double, and the casts in
        // doInBackground depend on that boxing.
        new SendOrderTask(context).execute(deviceAddress, orderType, wasteType, latitude,
                longitude, ownerName);
    }

    public static void run(Address deviceAddress, int orderType, String wasteType,
                           double latitude, double longitude, String ownerName) {
        new SendOrderTask().execute(deviceAddress, orderType, wasteType, latitude,
                longitude, ownerName);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... params) {
        // wasteType and ownerName must be non-null for toString(). deviceAddress is only cast,
        // so it may be null.
        return ApplicationController.getInstance().sendOrder((Address) params[0], (Integer) params[1],
                params[2].toString(), (Double) params[3], (Double) params[4], params[5].toString());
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
