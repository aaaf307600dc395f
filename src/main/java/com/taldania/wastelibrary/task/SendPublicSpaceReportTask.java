/*
 * Sends a public space report through the application controller and returns its string response
 * as the task result. Each run overload packs fifteen values into the execute varargs. These are
 * phone, email, photo, two addresses, latitude and longitude as strings, the what and where texts,
 * three category names, two category ids and the notify flag. doInBackground reads them back by
 * index. Progress text is reported before sending and the dialog is removed afterwards.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Address;

public class SendPublicSpaceReportTask extends AbstractTask<Object, String> {
    private SendPublicSpaceReportTask() {
    }

    private SendPublicSpaceReportTask(Context context) {
        super(context);
    }

    public static void run(Context context, String phoneNumber, String email, byte[] photo,
                           Address currentAddress, Address userAddress, String latitude,
                           String longitude, String what, String where,
                           String category, String subCategory, String subSubCategory,
                           String categoryId, String subCategoryId, boolean notifyMe) {

        // The notifyMe flag is autoboxed to a Boolean at index 14, where doInBackground casts it
        // back.
        new SendPublicSpaceReportTask(context).execute(phoneNumber, email,
                photo, currentAddress, userAddress, latitude, longitude, what, where,
                category, subCategory, subSubCategory, categoryId, subCategoryId,
                notifyMe);
    }

    public static void run(String phoneNumber, String email, byte[] photo,
                           Address currentAddress, Address userAddress, String latitude,
                           String longitude, String what, String where,
                           String category, String subCategory, String subSubCategory,
                           String categoryId, String subCategoryId) {

        // Without a context, notifyMe is always false.
        new SendPublicSpaceReportTask().execute(phoneNumber, email,
                photo, currentAddress, userAddress, latitude, longitude, what, where,
                category, subCategory, subSubCategory, categoryId, subCategoryId,
                false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Verzenden gegevens", "Even geduld a.u.b.");
    }

    @Override
    protected String doInBackground(Object... params) {
        // Indices 0, 1 and 5 to 13 go through toString() and must be non-null. The photo and both
        // addresses may be null, and index 14 is cast to Boolean.
        return ApplicationController.getInstance().sendPublicSpaceReport(params[0].toString(),
                params[1].toString(), (byte[]) params[2], (Address) params[3], (Address) params[4],
                params[5].toString(), params[6].toString(), params[7].toString(), params[8].toString(),
                params[9].toString(), params[10].toString(), params[11].toString(), params[12].toString(),
                params[13].toString(), (Boolean) params[14]);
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
