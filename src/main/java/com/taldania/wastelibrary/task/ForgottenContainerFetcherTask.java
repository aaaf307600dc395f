/*
 * Works out in the background which garbage types count as forgotten for the stored unique address
 * at the current moment. It stores that list in the application model and delivers it to the
 * receiver.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.GarbageType;

import java.util.Date;
import java.util.List;

public class ForgottenContainerFetcherTask extends AbstractTask<Void, List<GarbageType>> {

  public static void run() {
    ForgottenContainerFetcherTask task = new ForgottenContainerFetcherTask();
    task.execute();
  }

  public static void run(Context context) {
    ForgottenContainerFetcherTask task = new ForgottenContainerFetcherTask(context);
    task.execute();
  }

  private ForgottenContainerFetcherTask() {}

  private ForgottenContainerFetcherTask(Context context) {
    super(context);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b.");
  }

  @Override
  protected List<GarbageType> doInBackground(Void... params) {

    Address address = ApplicationModel.getInstance().getUniqueAddress();
    ApplicationModel.getInstance().getAddressContainer(address);
    Date now = new Date();

    // The current time is taken once and serves as the reference point of the lookup.
    List<GarbageType> forgottenContainers = ApplicationModel.getInstance().getForgottenContainerLookup(now, address);
    // Stored before returning, so the model holds the list before the receiver is told.
    ApplicationModel.getInstance().setForgottenContainerLookup(forgottenContainers);

    // Removes the dialog before the background work returns; the later destroyDialog calls in
    // onPostExecute then find it gone.
    destroyDialog();

    return forgottenContainers;
  }

  @Override
  protected void onPostExecute(List<GarbageType> result) {
    super.onPostExecute(result);
    destroyDialog();
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() { return getClass(); }
}
