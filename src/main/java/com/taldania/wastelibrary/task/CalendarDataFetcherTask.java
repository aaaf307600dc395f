/*
 * Loads one month's calendar lookup for the stored unique address in the background and delivers
 * it to the receiver, or null when no address is stored. The run overloads without a year and
 * month take the current ones from the default-locale calendar. When the configurator leaves
 * server notifications with reminders off and a context is present, the background step also
 * recomputes the next notification settings.
 */
package com.taldania.wastelibrary.task;

import android.content.Context;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.CalendarLookup;

import java.util.Calendar;
import java.util.Locale;

public class CalendarDataFetcherTask extends AbstractTask<Integer, CalendarLookup> {

  public static void run() {
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    int currentYear  =  calendar.get(Calendar.YEAR);
    // Calendar.MONTH counts from zero, so March gives 2 and 3 is passed on.
    int currentMonth =  calendar.get(Calendar.MONTH) + 1;
    run(currentYear, currentMonth);
  }

  public static void run(Context context) {
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    int currentYear  =  calendar.get(Calendar.YEAR);
    int currentMonth =  calendar.get(Calendar.MONTH) + 1;
    run(context, currentYear, currentMonth);
  }

  public static void run(int year, int month) {
    CalendarDataFetcherTask task = new CalendarDataFetcherTask();
    task.execute(year, month);
  }

  public static void run(Context context, int year, int month) {
    // showProgress is false, so no dialog appears; the context is still kept for the notification
    // step in doInBackground.
    CalendarDataFetcherTask task = new CalendarDataFetcherTask(context, false);
    task.execute(year, month);
  }


  private CalendarDataFetcherTask() {}

  private CalendarDataFetcherTask(Context context, boolean showProgress) {
    super(context, showProgress);
  }


  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    onProgressUpdate("Ophalen gegevens", "Even geduld a.u.b");
  }

  @Override
  protected CalendarLookup doInBackground(Integer... arguments) {
    Integer year  = arguments[0];
    Integer month = arguments[1];

    Address address = ApplicationModel.getInstance().getUniqueAddress();
    if (address != null) {


      // Year and month go as plain decimal text, so month 3 becomes "3", not "03".
      CalendarLookup calendarLookup = ApplicationModel.getInstance().getContainerLookup(address, year.toString(), month.toString());

      if (!AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
        // Tasks started without a context skip this step.
        if (getContext() != null) {
          ApplicationController.getInstance().setNextNotificationSettings(getContext());
        }
      }

      return calendarLookup;
    }
    return null;
  }

  @Override
  protected void onPostExecute(CalendarLookup result) {
    super.onPostExecute(result);
    destroyDialog();
  }

  @Override
  public Class<? extends AbstractTask> getTaskClass() { return getClass(); }
}
