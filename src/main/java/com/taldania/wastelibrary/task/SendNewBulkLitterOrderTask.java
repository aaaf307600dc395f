/*
 * Sends a new bulk litter order through the application controller and can first run a price
 * check. The order and a JSON array of parameters arrive as execute varargs. The parameters are
 * rebuilt into a JSONArray from their string form before each controller call. When the price
 * check applies and reports true, a fixed code is returned instead of sending the order.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.BulkLitterOrder;

import org.json.JSONArray;
import org.json.JSONException;

public class SendNewBulkLitterOrderTask extends AbstractTask<Object, String> {
    private SendNewBulkLitterOrderTask() {
    }

    private SendNewBulkLitterOrderTask(Context context) {
        super(context);
    }

    public static void run(Context context, BulkLitterOrder order, JSONArray params) {
        new SendNewBulkLitterOrderTask(context).execute(order, params);
    }

    public static void run(BulkLitterOrder order, JSONArray params) {
        new SendNewBulkLitterOrderTask().execute(order, params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... params) {
        String result = "";
        try {
            // Short-circuit: when the configurator flag is false, getOrderPrice is never called
            // and the order is sent directly.
            boolean isCreditRequired = AbstractConfigurator.getInstance().CHECK_PRICE_IN_BULKLITTER_REPORT &&
                    ApplicationController.getInstance().getOrderPrice((BulkLitterOrder) params[0],
                            new JSONArray(params[1].toString()));

            if(isCreditRequired) {
                // Error code for an insufficient balance
                result = "-100";
            } else {
                // The JSONArray is parsed again from params[1].toString() here, so a parameter
                // that survived the price check parses the same way again.
                result = ApplicationController.getInstance().sendNewBulkLitterOrder((BulkLitterOrder) params[0],
                        new JSONArray(params[1].toString()));
            }

        } catch (JSONException e) {
            // A JSONException is only printed, and the task returns the initial value of result.
            e.printStackTrace();
        }
        return result;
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
