/*
 * Background task that fetches textile pickup dates for an order type through
 * ApplicationController. It shows a progress title and message before starting and calls
 * destroyDialog when it ends.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.PickupDateList;
import com.taldania.wastelibrary.model.WasteABCItem;

import java.util.List;

public class TextileDatesTask extends AbstractTask<Void, PickupDateList> {

    public List<WasteABCItem> wasteItems;

    private String ordertype;

    public static void run(Context c, String ordertype) {
        TextileDatesTask instance = new TextileDatesTask(c, ordertype);
        instance.execute();
    }


    /**
     * Variant without a context or order type; ordertype stays null and is passed to
     * getTextilePickupDates as is.
     */
    public static void run() {
        TextileDatesTask instance = new TextileDatesTask();
        instance.execute();
    }

    protected TextileDatesTask() {
        super();
    }

    protected TextileDatesTask(Context c, String ordertype) {
        super(c);
        this.ordertype = ordertype;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onProgressUpdate("Even geduld a.u.b.", "Datums worden opgehaald");
    }

    @Override
    protected PickupDateList doInBackground(Void... params) {
        return ApplicationController.getInstance().getTextilePickupDates(ordertype);
    }

    protected void onPostExecute(PickupDateList result) {
        super.onPostExecute(result);
        destroyDialog();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        return TextileDatesTask.class;
    }
}
