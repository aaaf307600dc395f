/*
 * Fetches the public space reports through the application controller in the background and
 * returns them as the task result. Progress text is reported before the fetch and the dialog is
 * removed after the superclass has handled the list. The constructors are protected, so subclasses
 * can build the task.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.PublicSpaceReport;

import java.util.List;

public class PublicSpaceReportTask extends AbstractTask<Void, List<PublicSpaceReport>> {
    protected PublicSpaceReportTask() {
        super();
    }

    protected PublicSpaceReportTask(Context context) {
        super(context);
    }

    public static void run(Context context) {
        new PublicSpaceReportTask(context).execute();
    }

    public static void run() {
        new PublicSpaceReportTask().execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
    }

    @Override
    protected List<PublicSpaceReport> doInBackground(Void... param) {
        return ApplicationController.getInstance().getPublicSpaceReport();
    }

    @Override
    protected void onPostExecute(List<PublicSpaceReport> publicSpaceReports) {
        super.onPostExecute(publicSpaceReports);
        destroyDialog();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        // Returns the literal class rather than getClass(), so a subclass still reports this
        // class.
        return PublicSpaceReportTask.class;
    }
}
