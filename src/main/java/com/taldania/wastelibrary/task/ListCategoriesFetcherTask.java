/*
 * Retrieves the categories through the application controller on a background thread and returns
 * the list as the task result. Progress text is reported before the call and the dialog is removed
 * after the superclass has received the list. Both run overloads create and execute a fresh task.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Category;

import java.util.List;

public class ListCategoriesFetcherTask extends AbstractTask<Void, List<Category>> {
    private ListCategoriesFetcherTask() {
    }

    private ListCategoriesFetcherTask(Context context) {
        super(context);
    }

    public static void run(Context context) {
        new ListCategoriesFetcherTask(context).execute();
    }

    public static void run() {
        new ListCategoriesFetcherTask().execute();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        // Uses the runtime class as the task's identity.
        return getClass();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
    }

    @Override
    protected List<Category> doInBackground(Void... param) {
        return ApplicationController.getInstance().listCategories();
    }

    @Override
    protected void onPostExecute(List<Category> items) {
        super.onPostExecute(items);
        destroyDialog();
    }
}
