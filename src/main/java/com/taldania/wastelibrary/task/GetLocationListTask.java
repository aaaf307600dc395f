/*
 * Fetches the locations for one map coordinate in the background and delivers the list to the
 * receiver; the Context overload also shows the progress dialog.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Location;

import java.util.List;

public class GetLocationListTask extends AbstractTask<LatLng, List<Location>> {

  public static void run(LatLng latLng) {
    GetLocationListTask task = new GetLocationListTask();
    task.execute(latLng);
  }

  public static void run(Context context, LatLng latLng) {
    GetLocationListTask task = new GetLocationListTask(context);
    task.execute(latLng);
  }

  private GetLocationListTask() {}

  private GetLocationListTask(Context context) {
    super(context);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
  }

  @Override
  protected List<Location> doInBackground(LatLng... arguments) {

    // Only the first coordinate is used; both run methods pass exactly one.
    LatLng latLng = arguments[0];
    return ApplicationController.getInstance().getLocationList(latLng);
  }

  @Override
  protected void onPostExecute(List<Location> result) {
    super.onPostExecute(result);
    destroyDialog();
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() { return getClass(); }
}
