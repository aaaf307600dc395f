/*
 * Sends a forgotten-container report through the application controller and returns its string
 * response as the task result. Each run overload packs an address, a container, phone, email,
 * remark and an optional report number into the execute varargs. doInBackground unpacks these
 * values by index. Progress text is reported before sending and the dialog is removed afterwards.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.Container;

public class SendForgottenContainerReportTask extends AbstractTask<Object, String> {
    private SendForgottenContainerReportTask() {
    }

    private SendForgottenContainerReportTask(Context context) {
        super(context);
    }

    public static void run(Context context, Address deviceAddress, Container container,
                           String phoneNumber, String email, String remark, String reportNumber) {
        // The values go in at indices 0 to 5. The report number is index 5.
        new SendForgottenContainerReportTask(context).execute(deviceAddress, container,
                phoneNumber, email, remark, reportNumber);
    }

    public static void run(Address deviceAddress, Container container, String phoneNumber,
                           String email, String remark) {
        // The overloads without a report number pass an explicit null at index 5. The array
        // therefore always has six entries, and doInBackground can read params[5] without going
        // out of bounds.
        new SendForgottenContainerReportTask().execute(deviceAddress, container,
                phoneNumber, email, remark, null);
    }

    public static void run(Context context, Address deviceAddress, Container container, String phoneNumber,
                           String email, String remark) {
        new SendForgottenContainerReportTask(context).execute(deviceAddress, container,
                phoneNumber, email, remark, null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... params) {
        // The phone, email and remark at indices 2 to 4 are converted with toString() and must be
        // non-null. The address and container are only cast. A null report number passes through
        // as null and is never converted.
        return ApplicationController.getInstance().sendForgottenContainerReport((Address) params[0],
                (Container) params[1], params[2].toString(), params[3].toString(),
                params[4].toString(), params[5] == null ? null : params[5].toString());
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
