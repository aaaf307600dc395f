/*
 * Asks for the status of one bulk order, identified by an external id, with a synchronous REST
 * call. The response's data list is parsed as a JSON array of status responses, and only the first
 * element becomes the task result. Progress text is reported before the call, and the dialog is
 * removed after the superclass has received the response.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.comm.CommunicationResult;
import com.taldania.wastelibrary.comm.RESTShowBulkOrderStatus;

import java.lang.reflect.Type;
import java.util.List;

public class PaymentStatusTask extends AbstractTask<Void, RESTShowBulkOrderStatus.Response> {
    /**
     * Set only by the context constructor. The no-argument run overload leaves it null.
     */
    private String externalId;

    protected PaymentStatusTask() {
    }

    protected PaymentStatusTask(Context context, String externalId) {
        super(context);
        this.externalId = externalId;
    }

    public static void run(Context context, String externalId) {
        new PaymentStatusTask(context, externalId).execute();
    }

    public static void run() {
        new PaymentStatusTask().execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Even geduld a.u.b.", "Betaalstatus wordt ververst");
    }

    @Override
    protected RESTShowBulkOrderStatus.Response doInBackground(Void... params) {
        CommunicationResult result = new RESTShowBulkOrderStatus(externalId).doCallSync();

        Gson gson = new Gson();
        // A TypeToken keeps the generic list element type, which Gson needs to build status
        // response objects rather than untyped maps.
        Type gsonType = new TypeToken<List<RESTShowBulkOrderStatus.Response>>(){}.getType();
        List<RESTShowBulkOrderStatus.Response> list = gson.fromJson(result.dataList, gsonType);
        // When the parsed list is null or empty, the task result is null. When it has several
        // entries, all but the first are dropped.
        if(list != null && list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    @Override
    protected void onPostExecute(RESTShowBulkOrderStatus.Response response) {
        super.onPostExecute(response);
        destroyDialog();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        // Returns the literal class, so a subclass instance still reports itself as
        // PaymentStatusTask.
        return PaymentStatusTask.class;
    }
}
