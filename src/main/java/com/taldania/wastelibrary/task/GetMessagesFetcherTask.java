/*
 * Fetches the inbox messages in the background and delivers them to the receiver, with a progress
 * dialog when started with a context.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.InboxDTO;

import java.util.List;

public class GetMessagesFetcherTask extends AbstractTask<Void, List<InboxDTO>> {

  public static void run(Context context) {
    GetMessagesFetcherTask task = new GetMessagesFetcherTask(context);
    task.execute();
  }

  public static void run() {
    GetMessagesFetcherTask task = new GetMessagesFetcherTask();
    task.execute();
  }

  private GetMessagesFetcherTask() {}

  private GetMessagesFetcherTask(Context context) {
    super(context);
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() { return getClass(); }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
  }

  @Override
  protected List<InboxDTO> doInBackground(Void... voids) {

    return ApplicationController.getInstance().getMessages();
  }

  @Override
  protected void onPostExecute(List<InboxDTO> result) {
    super.onPostExecute(result);
    // The base class already destroyed the dialog, so this second removal does nothing further.
    destroyDialog();
  }
}
