/*
 * Loads the report categories through the application controller in the background and passes the
 * list on as the result. Progress text is reported before the call and the dialog is removed after
 * the superclass has received the list. Each run overload creates and executes a new instance.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Category;

import java.util.List;

public class ReportCategoriesFetcherTask extends AbstractTask<Void, List<Category>> {
    private ReportCategoriesFetcherTask() {
    }

    private ReportCategoriesFetcherTask(Context context) {
        super(context);
    }

    public static void run(Context context) {
        new ReportCategoriesFetcherTask(context).execute();
    }

    public static void run() {
        new ReportCategoriesFetcherTask().execute();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        // The runtime class is used as the task's identity.
        return getClass();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
    }

    @Override
    protected List<Category> doInBackground(Void... params) {
        return ApplicationController.getInstance().getReportCategories();
    }

    @Override
    protected void onPostExecute(List<Category> categories) {
        super.onPostExecute(categories);
        destroyDialog();
    }
}
