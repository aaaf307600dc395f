/*
 * Turns the stored unique address into coordinates in the background by calling the geocode REST
 * service with street, house number and city. It delivers the location of the first result, or
 * null when there is none.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.comm.CommunicationResultGet;
import com.taldania.wastelibrary.comm.RESTGeocode;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.LongLat;
import com.taldania.wastelibrary.model.LongLatResult;

import java.lang.reflect.Type;
import java.util.List;

public class GeocodeTask extends AbstractTask<Void, LongLat> {

  public static void run(Context context) {
    // showProgress is false, so there is neither a dialog nor a connectivity alert.
    GeocodeTask geocodeTask = new GeocodeTask(context, false);
    geocodeTask.execute();
  }

  public static void run() {
    GeocodeTask geocodeTask = new GeocodeTask();
    geocodeTask.execute();
  }

  protected GeocodeTask() {
  }

  protected GeocodeTask(Context context, boolean showProgress) {
    super(context, showProgress);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
  }

  @Override
  protected LongLat doInBackground(Void... voids) {
    Address address = ApplicationModel.getInstance().getUniqueAddress();

    // Needs a stored unique address; a null address throws here.
    final RESTGeocode geocode = new RESTGeocode(address.street, address.houseNumber, address.city);
    CommunicationResultGet result = geocode.doCallGET();

    final Gson gson = new Gson();
    final Type t = new TypeToken<List<LongLatResult>>() {}.getType();
    // The response text is read as a JSON list of results.
    final List<LongLatResult> configItems = gson.fromJson(result.results, t);

    if (null != configItems && configItems.size() > 0) {
      // Only the first result counts; any further matches are ignored.
      return configItems.get(0).geometry.location;
    }

    return null;
  }

  @Override
  protected void onPostExecute(LongLat result) {
    super.onPostExecute(result);
    destroyDialog();
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() {
    return GeocodeTask.class;
  }
}
