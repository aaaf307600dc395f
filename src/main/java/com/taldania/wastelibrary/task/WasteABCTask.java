/*
 * Background task that loads the waste ABC item list through ApplicationController. It shows a
 * progress title and message while it runs and calls destroyDialog once it finishes.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.WasteABCItem;

import java.util.List;

public class WasteABCTask extends AbstractTask<Void, List<WasteABCItem>> {

    public List<WasteABCItem> wasteItems;

    public static void run(Context c) {
            WasteABCTask instance = new WasteABCTask(c);
            instance.execute();
    }

    /**
     * Variant without a Context; the other run passes one to the AbstractTask constructor.
     */
    public static void run() {
        WasteABCTask instance = new WasteABCTask();
        instance.execute();
    }

    protected WasteABCTask() {
        super();
    }

    protected WasteABCTask(Context c) {
        super(c);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Even geduld a.u.b.", "Informatie wordt bijgewerkt");
    }

    @Override
    protected List<WasteABCItem> doInBackground(Void... params) {
        return ApplicationController.getInstance().getWasteABC();
    }

    protected void onPostExecute(List<WasteABCItem> result) {
        // The superclass handling runs first, with the loaded list passed through unchanged, and
        // only then is the dialog removed.
        super.onPostExecute(result);
        destroyDialog();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        return WasteABCTask.class;
    }
}
