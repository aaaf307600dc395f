/*
 * Loads the news items in the background through the application controller and hands the list on
 * as the task result. Progress text is reported before the work starts and the dialog is removed
 * once the result arrives. Each run overload builds a new instance, with or without a context, and
 * executes it at once.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.NewsDTO;

import java.util.List;

public class GetNewsFetcherTask extends AbstractTask<Void, List<NewsDTO>> {
    private GetNewsFetcherTask() {
    }

    private GetNewsFetcherTask(Context context) {
        super(context);
    }

    public static void run(Context context) {
        new GetNewsFetcherTask(context).execute();
    }

    public static void run() {
        new GetNewsFetcherTask().execute();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        // Returns the runtime class, which serves as this task's identity.
        return getClass();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
    }

    @Override
    protected List<NewsDTO> doInBackground(Void... param) {
        return ApplicationController.getInstance().getNewsItems();
    }

    @Override
    protected void onPostExecute(List<NewsDTO> items) {
        super.onPostExecute(items);
        destroyDialog();
    }
}
