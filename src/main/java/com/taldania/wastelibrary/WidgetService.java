/*
 * Supplies the rows of the pickup widget's list. When the host asks for a factory, the service
 * rebuilds the pickup list the same way the widget provider does: it sorts by first date, splits
 * combined waste types, sorts again and stores the result in the shared static list. The
 * DataProvider factory reads that static list for its count and for each row's name, date and
 * icon. Lists written there by either this service or WasteAppWidgetProvider therefore show on the
 * next reload.
 */
package com.taldania.wastelibrary;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.GarbageType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WidgetService extends RemoteViewsService {

    /**
     * Written by this service and by WasteAppWidgetProvider.updateAllWidgets. It is volatile so
     * that writes made on one thread are visible to the factory's reads on another.
     */
    public static volatile List<GarbageType> lastSortedList;
    private DataProvider dataProvider;

    public void refreshOncomingGarbages() {
        List<GarbageType> list = CalendarLookup.readOncomingDates();
        List<GarbageType> unsortedList = new ArrayList<>();
        List<GarbageType> sortedList = new ArrayList<>();
        // Sorts by first date, and ties keep the lower index. Every entry needs a non-empty date
        // list.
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
        // remove(i--) deletes the combined entry and steps back so the element now at i is not
        // skipped. The two replacements, appended last, are checked later in the loop.
        for (int i = 0; i < unsortedList.size(); i++) {
            if (unsortedList.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greenGreyWaste.code)) {
                unsortedList.add(new GarbageType(AbstractConfigurator.getInstance().greenWaste.code, unsortedList.get(i).pickupDateList));
                unsortedList.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, unsortedList.get(i).pickupDateList));
                unsortedList.remove(i--);
                continue;
            }
            if (unsortedList.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greyPackagesWaste.code)) {
                unsortedList.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, unsortedList.get(i).pickupDateList));
                unsortedList.add(new GarbageType(AbstractConfigurator.getInstance().packagesWaste.code, unsortedList.get(i).pickupDateList));
                unsortedList.remove(i--);
            }
        }
        while (unsortedList.size() > 0) {
            int index = 0;
            for (int i = 1; i < unsortedList.size(); i++) {
                if (unsortedList.get(i).pickupDateList.get(0).compareTo(unsortedList.get(index).pickupDateList.get(0)) < 0) {
                    index = i;
                }
            }
            sortedList.add(unsortedList.get(index));
            unsortedList.remove(index);
        }
        // The list is assigned only once fully sorted, so readers see either the old list or the
        // complete new one.
        lastSortedList = sortedList;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The list is rebuilt before the factory is created, so getCount has data on first use.
        refreshOncomingGarbages();
        dataProvider = new DataProvider(this, intent);
        return dataProvider;
    }

    public class DataProvider implements RemoteViewsFactory {
        Context mContext = null;

        public DataProvider(Context context, Intent intent) {
            mContext = context;
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // Reports zero rows until some list has been stored.
            return lastSortedList == null ? 0 : lastSortedList.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            GarbageType modelObject = lastSortedList.get(position);
            final RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_list_item);
            // The row title is the raw type code.
            remoteView.setTextViewText(android.R.id.text1, modelObject.code);

            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTime(modelObject.pickupDateList.get(0));
            // Shows the entry's earliest date as day-month-year, with a two-digit day and month.
            remoteView.setTextViewText(android.R.id.text2,
                    (String) DateFormat.format("dd-MM-yyyy", cal.getTime()));
            // The icon comes from the configurator's garbage entry that has the same code.
            remoteView.setImageViewResource(android.R.id.icon1,
                    AbstractConfigurator.getInstance().garbages.byCode(modelObject.code).drawableRes);
            return remoteView;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * There is nothing to reload here, because getCount and getViewAt read the static list
         * directly.
         */
        @Override
        public void onDataSetChanged() {
        }
    }

}
