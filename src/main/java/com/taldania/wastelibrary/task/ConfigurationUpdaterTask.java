/*
 * Refreshes the app configuration in the background. The fetched JSON text replaces the stored
 * copy when it is usable and new. The stored copy is then parsed into Config items and applied to
 * the model. The receiver gets the fetch's error code, so a stored configuration is still applied
 * even when the fetch fails.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.helper.ConfigurationResult;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Config;

import java.lang.reflect.Type;
import java.util.List;

public class ConfigurationUpdaterTask extends AbstractTask<Void, Integer> {

  public static void run(Context context) {
    ConfigurationUpdaterTask updaterTask = new ConfigurationUpdaterTask(context);
    updaterTask.execute();
  }

  public static void run() {
    ConfigurationUpdaterTask updaterTask = new ConfigurationUpdaterTask();
    updaterTask.execute();
  }

  protected ConfigurationUpdaterTask() {
  }

  protected ConfigurationUpdaterTask(Context context) {
    super(context);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    onProgressUpdate("Ophalen gegevens", "Configuraties wordt bijgewerkt");
  }

  @Override
  protected Integer doInBackground(Void... voids) {

    // Fetch the configuration through Wastelibrary:
    final ConfigurationResult result = ApplicationController.getInstance().getConfiguration();

    String configurationStored = ApplicationModel.getInstance().getConfiguration();
    // A fetched configuration overwrites the stored one when that is null, empty or different from
    // the fetched text; a failed fetch keeps it.
    if ((result.config != null && !"".equals(result.config)) && (null == configurationStored ||
            configurationStored.equals("") || !configurationStored.equals(result.config))) {
      ApplicationModel.getInstance().setConfiguration(result.config);
      // Updates the local copy as well, so the newly stored text is the one parsed below.
      configurationStored = result.config;
    }

    // The configuration service can be unreachable:
    final Gson gson = new Gson();
    final Type t = new TypeToken<List<Config>>() {}.getType();
    // Gson returns null for null text, in which case nothing is applied.
    final List<Config> configItems = gson.fromJson(configurationStored, t);
    if (configItems != null) {
      parseAndSetConfig(configItems);
    }

    // The error code is reported whether or not the stored configuration changed.
    return new Integer(result.errorCode);
  }

  @Override
  protected void onPostExecute(Integer result) {
    super.onPostExecute(result);
    // This is logged only after the receiver has already been given the code.
    if (result == -4) { Log.d("COMM", "Cert error"); }

    destroyDialog();
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() {
    return ConfigurationUpdaterTask.class;
  }

  private void parseAndSetConfig(List<Config> configItems) {
    ApplicationModel.getInstance().useConfigurationItems(configItems);
  }
}
