/*
 * Looks up the addresses matching a zip code and house number on a background thread and hands the
 * AddressControllerTaskResult to the shared receiver. The Context overload shows a progress dialog
 * with a fixed waiting text; the context-less one reports progress only to the receiver.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;

public class AddressControllerTask extends AbstractTask<String, AddressControllerTaskResult> {

  public static void run(Context context, String zipCode, String houseNumber) {
    AddressControllerTask controller = new AddressControllerTask(context);
    // The zip code becomes parameters[0] and the house number parameters[1] in doInBackground.
    controller.execute(zipCode, houseNumber);
  }

  public static void run(String zipCode, String houseNumber) {
    AddressControllerTask controller = new AddressControllerTask();
    controller.execute(zipCode, houseNumber);
  }

  protected AddressControllerTask() {}

  protected AddressControllerTask(Context context) {
    super(context);
  }

  @Override
  protected void onPostExecute(AddressControllerTaskResult result) {
    super.onPostExecute(result);
    // The base class has already removed the dialog; this second call finds null and the exception
    // is swallowed.
    destroyDialog();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
  }

  @Override
  protected AddressControllerTaskResult doInBackground(String... parameters) {

    return ApplicationController.getInstance().getUniqueAddressesReferences(parameters[0], parameters[1]);
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() { return AddressControllerTask.class; }
}
