package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Address;

/**
 * Sends an order for an address, order id and device coordinates.
 */
public class SendOrderTask extends AbstractTask<Object, String> {
    private SendOrderTask() {
    }

    private SendOrderTask(Context context) {
        super(context);
    }

    public static void run(Context context, Address deviceAddress, int orderId, String description,
                           double deviceLatitude, double deviceLongitude, String phoneNumber) {
        // orderId and the coordinates are autoboxed to Integer and Double, and the casts in
        // doInBackground depend on that boxing.
        new SendOrderTask(context).execute(deviceAddress, orderId, description, deviceLatitude,
                deviceLongitude, phoneNumber);
    }

    public static void run(Address deviceAddress, int orderId, String description,
                           double deviceLatitude, double deviceLongitude, String phoneNumber) {
        new SendOrderTask().execute(deviceAddress, orderId, description, deviceLatitude,
                deviceLongitude, phoneNumber);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... strings) {
        // description and phoneNumber must be non-null for toString(). deviceAddress is only cast,
        // so it may be null.
        return ApplicationController.getInstance().sendOrder((Address) strings[0], (Integer) strings[1],
                strings[2].toString(), (Double) strings[3], (Double) strings[4], strings[5].toString());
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
