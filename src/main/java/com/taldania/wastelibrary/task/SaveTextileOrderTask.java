/*
 * Sends one textile order through the application controller and returns whether it succeeded as a
 * Boolean. The order is stored in a field by the constructor rather than passed to execute.
 * Progress text is reported before sending and the dialog is removed after the superclass has
 * handled the result.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.TextileOrder;

public class SaveTextileOrderTask extends AbstractTask<TextileOrder, Boolean> {
    /**
     * This field is the only source of the order that is sent. It stays null when the no-argument
     * run overload creates the task.
     */
    private TextileOrder order;

    protected SaveTextileOrderTask() {
        super();
    }

    protected SaveTextileOrderTask(Context context, TextileOrder order) {
        super(context);
        this.order = order;
    }

    public static void run(Context context, TextileOrder order) {
        new SaveTextileOrderTask(context, order).execute();
    }

    public static void run() {
        new SaveTextileOrderTask().execute();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Even geduld a.u.b.", "Gegevens worden verstuurd");
    }

    @Override
    protected Boolean doInBackground(TextileOrder... order) {
        // The varargs parameter is ignored, and the order comes from the field set in the
        // constructor.
        return ApplicationController.getInstance().sendTextileOrder(this.order);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        destroyDialog();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        return SaveTextileOrderTask.class;
    }
}
