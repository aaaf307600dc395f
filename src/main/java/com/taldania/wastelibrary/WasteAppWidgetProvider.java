/*
 * Feeds the home-screen list widget with upcoming waste pickups. Constructing the provider
 * registers a receiver and starts the calendar fetch task. When a non-null result arrives,
 * refreshOncomingGarbages sorts the pickups, splits combined types into their parts, sorts again
 * and stores the result in a static list. Once a context is known, updateAllWidgets copies that
 * list into WidgetService and makes every widget's list reload. updateAppWidget binds each
 * widget's list view to WidgetService.
 */
package com.taldania.wastelibrary;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.GarbageType;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.CalendarDataFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class WasteAppWidgetProvider extends AppWidgetProvider {

    /**
     * Holds the last list built by refreshOncomingGarbages. It is shared by all instances, and
     * updateAllWidgets copies it into WidgetService.
     */
    private static List<GarbageType> lastSortedList;
    private Context context;

    /**
     * One-shot listener: it unregisters itself after the first response and refreshes only when
     * that response is non-null.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object object, Class<? extends AbstractTask> aClass) {
            if (object != null) {
                refreshOncomingGarbages();
            }
            TaskController.getInstance().unregister(this);
        }
    };

    public WasteAppWidgetProvider() {
        TaskController.getInstance().register(
                receiver,
                CalendarDataFetcherTask.class);
        CalendarDataFetcherTask.run();
    }

    public void refreshOncomingGarbages() {
        List<GarbageType> list = CalendarLookup.readOncomingDates();
        List<GarbageType> unsortedList = new ArrayList<>();
        // The static field is pointed at this new empty list at once, so it is filled in place
        // while the final sort runs.
        List<GarbageType> widgetLastSortedList = lastSortedList = new ArrayList<>();
        // Selection sort by first pickup date: each pass moves the earliest remaining entry out of
        // list until list is empty. On equal dates the lower index wins because the test is
        // strict, so for first dates 5, 3, 3 index 1 is taken first. Each entry needs at least one
        // date.
        while (list.size() > 0) {
            int index = 0;
            for (int i = 1; i < list.size(); i++) {
                if (list.get(i).pickupDateList.get(0).compareTo(list.get(index).pickupDateList.get(0)) < 0) {
                    index = i;
                }
            }
            unsortedList.add(list.get(index));
            list.remove(index);
        }
        // A combined code is replaced by two entries that share its date list. They are appended
        // at the end so this loop checks them too, and i-- keeps the index on the element that
        // slid into the removed slot.
        for (int i = 0; i < unsortedList.size(); i++) {
            if (unsortedList.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greenGreyWaste.code)) {
                unsortedList.add(new GarbageType(AbstractConfigurator.getInstance().greenWaste.code, unsortedList.get(i).pickupDateList));
                unsortedList.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, unsortedList.get(i).pickupDateList));
                unsortedList.remove(i);
                i--;
                continue;
            }
            if (unsortedList.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greyPackagesWaste.code)) {
                unsortedList.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, unsortedList.get(i).pickupDateList));
                unsortedList.add(new GarbageType(AbstractConfigurator.getInstance().packagesWaste.code, unsortedList.get(i).pickupDateList));
                unsortedList.remove(i);
                i--;
            }
        }
        // The split entries were appended out of order, so a second selection sort by first date
        // builds the final list.
        while (unsortedList.size() > 0) {
            int index = 0;
            for (int i = 1; i < unsortedList.size(); i++) {
                if (unsortedList.get(i).pickupDateList.get(0).compareTo(unsortedList.get(index).pickupDateList.get(0)) < 0) {
                    index = i;
                }
            }
            widgetLastSortedList.add(unsortedList.get(index));
            unsortedList.remove(index);
        }
        // context is set by onEnabled or onUpdate on this instance; before that the list is only
        // stored.
        if (context != null) {
            updateAllWidgets(context, WasteAppWidgetProvider.class);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_list);

        // The widget's rows come from WidgetService's factory through this adapter intent.
        Intent adapter = new Intent(context, WidgetService.class);
        views.setRemoteAdapter(R.id.widget_list, adapter);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // The context is kept so a later refresh on this instance can redraw the widgets.
        this.context = context;
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        this.context = context;
    }

    @Override
    public void onDisabled(Context context) {
    }

    public static void updateAllWidgets(Context ctx, Class<? extends AppWidgetProvider> clazz) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        ComponentName appWidgetName = new ComponentName(ctx, clazz);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetName);
        // The static list is handed to WidgetService inside the loop, so it is not copied when
        // there are no widget ids.
        for (int i = 0; i < appWidgetIds.length; i++) {
            WidgetService.lastSortedList = lastSortedList;
            updateAppWidget(ctx, appWidgetManager, appWidgetIds[i]);
        }
        // Makes the hosts query the factory's rows again, and those rows read
        // WidgetService.lastSortedList.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }
}
