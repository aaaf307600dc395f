/*
 * Fetches the order types in the background through the application controller and passes the list
 * on as the result. Progress text is reported in onPreExecute and the dialog is removed in
 * onPostExecute after the superclass has handled the list. Each run call starts a new instance.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Order;

import java.util.List;

public class GetOrderTypes extends AbstractTask<Void, List<Order>> {
    public static void run() {
        new GetOrderTypes().execute();
    }

    public static void run(Context context) {
        new GetOrderTypes(context).execute();
    }

    private GetOrderTypes() {
    }

    private GetOrderTypes(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
    }

    @Override
    protected List<Order> doInBackground(Void... params) {
        return ApplicationController.getInstance().getOrderTypes();
    }

    @Override
    protected void onPostExecute(List<Order> list) {
        super.onPostExecute(list);
        destroyDialog();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        // Uses the runtime class as this task's identity.
        return getClass();
    }


}
