/*
 * Fetches the bulk litter pickup dates in the background and passes the resulting PickupDateList
 * to the receiver.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.PickupDateList;

public class BulkLitterPickupDatesTask extends AbstractTask<Void, PickupDateList> {

  protected BulkLitterPickupDatesTask() {}

  protected BulkLitterPickupDatesTask(Context context) {
    super(context);
  }

  protected BulkLitterPickupDatesTask(Context context, boolean showProgress) {
    super(context, showProgress);
  }

  public static void run(Context context) {
    // Passes showProgress false, so even with a context no dialog or connectivity alert appears;
    // progress goes only to the receiver.
    BulkLitterPickupDatesTask bulkLitterPickupDatesTask = new BulkLitterPickupDatesTask(context, false);
    bulkLitterPickupDatesTask.execute();
  }

  public static void run() {
    BulkLitterPickupDatesTask bulkLitterPickupDatesTask = new BulkLitterPickupDatesTask();
    bulkLitterPickupDatesTask.execute();
  }


  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // With no dialog, only the receiver gets these two strings.
    onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
  }

  @Override
  protected PickupDateList doInBackground(Void... voids) {
    return ApplicationController.getInstance().getBulkLitterPickupDates();
  }

  @Override
  protected void onPostExecute(PickupDateList result) {
    super.onPostExecute(result);
    // The base class already destroyed the dialog, so this call only hits the swallowed null case.
    destroyDialog();
  }



  @Override
  public Class<? extends AbstractTask> getTaskClass() {
    return BulkLitterPickupDatesTask.class;
  }
}
