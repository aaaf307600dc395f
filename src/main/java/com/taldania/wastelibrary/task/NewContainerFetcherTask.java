/*
 * Produces the list of new container locations. When the device is online the list comes from the
 * application controller, and otherwise it is read from the application model. Progress text is
 * reported before the work, and the dialog is removed after the superclass has received the list.
 * Each run overload creates and executes a new task.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.NewContainerLocation;

import java.util.List;

public class NewContainerFetcherTask extends AbstractTask<Void, List<NewContainerLocation>> {
    private NewContainerFetcherTask() {
        super();
    }

    private NewContainerFetcherTask(Context context) {
        super(context);
    }

    public static void run() {
        new NewContainerFetcherTask().execute();
    }

    public static void run(Context context) {
        new NewContainerFetcherTask(context).execute();
    }

    @Override
    protected void onPreExecute() {
        onProgressUpdate("Ophalen gegevens", "Lijst met containers wordt ververst.");
    }

    @Override
    protected List<NewContainerLocation> doInBackground(Void... voids) {
        // The connectivity check uses the task's context. The no-argument run overload builds the
        // task without passing one.
        if (DeviceHelper.isOnline(getContext())) {
            return ApplicationController.getInstance().getContainerLocationList();
        }
        // Offline branch: the list already held in the application model is returned, with no
        // network call.
        return ApplicationModel.getInstance().getNewContainerLocationList();
    }

    @Override
    protected void onPostExecute(List<NewContainerLocation> newContainerLocations) {
        super.onPostExecute(newContainerLocations);
        destroyDialog();
    }

    @Override
    public Class<? extends AbstractTask> getTaskClass() {
        return getClass();
    }
}
