/*
 * Refreshes the container locations and delivers them parsed to the receiver. Online, the fetched
 * JSON text is stored in the model when it is non-empty and differs from the stored copy. Offline,
 * the controller's offline text is stored instead. Either way the list is then parsed from the
 * controller's offline text rather than the model copy, and a null parse becomes an empty list.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ContainerLocation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ContainerFetcherTask extends AbstractTask<Void, List<ContainerLocation>> {

  public static void run() {
    ContainerFetcherTask task = new ContainerFetcherTask();
    task.execute();
  }

  public static void run(Context context) {
    ContainerFetcherTask task = new ContainerFetcherTask(context);
    task.execute();
  }

  private ContainerFetcherTask() {}

  private ContainerFetcherTask(Context context) {
    super(context);
  }

  @Override
  protected void onPreExecute() {
    // Unlike the other tasks this skips super.onPreExecute, so there is no connectivity alert, the
    // dialog is filled but not shown here, and the shared running flag is not set.
    onProgressUpdate("Ophalen gegevens", "Lijst met containers wordt ververst.");
  }

  @Override
  protected List<ContainerLocation> doInBackground(Void... params) {

    if (DeviceHelper.isOnline(getContext())) {

      // results from the online method
      final String containerLocations = ApplicationController.getInstance().getContainerLocations();
      String stored = ApplicationModel.getInstance().getContainerLocations();


      // Store the online result when nothing or something different is stored
      if (null != containerLocations && !"".equals(containerLocations) && (null == stored || !stored.equals(containerLocations))) {
        ApplicationModel.getInstance().setContainerLocations(containerLocations);
      }
    } else {
      final String containerLocations = ApplicationController.getInstance().getContainerLocationsOffline();
      ApplicationModel.getInstance().setContainerLocations(containerLocations);
    }

    // Use the local method
    String stored = ApplicationController.getInstance().getContainerLocationsOffline();


    final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ContainerLocation.class, new ContainerLocation().new ContainerLocationDeserializer())
            .create();
    final Type t = new TypeToken<List<ContainerLocation>>() {}.getType();

    List<ContainerLocation> containers = gson.fromJson(stored, t);
    destroyDialog();

    // The receiver always gets a list, empty when Gson yields null.
    return null == containers ? new ArrayList<ContainerLocation>() : containers;
  }

  @Override
  protected void onPostExecute(List<ContainerLocation> result) {
    super.onPostExecute(result);
    destroyDialog();
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() {
    return getClass();
  }
}
