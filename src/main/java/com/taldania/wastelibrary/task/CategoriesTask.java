/*
 * Fetches the waste categories in the background, stores them in the application model and
 * delivers the same list to the receiver.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Category;
import com.taldania.wastelibrary.model.WasteABCItem;

import java.util.List;

public class CategoriesTask extends AbstractTask<Void, List<Category>> {

  public List<WasteABCItem> wasteItems;

  public static void run(Context context) {
    // With a context the progress dialog is shown, or the no-connection alert when offline.
    CategoriesTask categoriesTask = new CategoriesTask(context);
    categoriesTask.execute();
  }

  public static void run() {
    CategoriesTask categoriesTask = new CategoriesTask();
    categoriesTask.execute();
  }

  protected CategoriesTask() { }

  protected CategoriesTask(Context context) {
    super(context);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
  }

  @Override
  protected List<Category> doInBackground(Void... voids) {
    List<Category> list = ApplicationController.getInstance().getCategories();
    // Stored before returning, so the model already holds the list when the receiver is told in
    // onPostExecute.
    ApplicationModel.getInstance().setCategoryList(list);
    return list;
  }

  @Override
  protected void onPostExecute(List<Category> result) {
    super.onPostExecute(result);
    destroyDialog();
  }


  @Override
  public Class<? extends AbstractTask> getTaskClass() {
    return CategoriesTask.class;
  }
}
