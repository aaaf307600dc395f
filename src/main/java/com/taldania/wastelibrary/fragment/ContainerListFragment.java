/*
 * Shows upcoming pickup dates in a grid, with one cell per waste kind, and rebuilds that grid when
 * the view is ready and whenever a calendar fetch result arrives. refreshOncomingGarbages reads
 * the oncoming types and sorts them by first pickup date. It then splits combined codes into their
 * single codes, sorts again and hands the result to ContainerAdapter. The receiver is registered
 * with TaskController on attach and unregistered on detach. Taps on grid cells are passed on to an
 * optional external click listener.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.ViewUtils;
import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.model.GarbageType;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.CalendarDataFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ContainerListFragment extends AnalyticsFragment {

    private GridView llContainerList;

    private View.OnClickListener clickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only results of CalendarDataFetcherTask reach the receiver below, which refreshes on any
        // non-null response.
        TaskController.getInstance().register(receiver, CalendarDataFetcherTask.class);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        TaskController.getInstance().register(receiver, CalendarDataFetcherTask.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering stops refreshes after detach, when getResources and the grid would no
        // longer be usable.
        TaskController.getInstance().unregister(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid is looked up here, not in onCreateView, so refreshOncomingGarbages must not run
        // before this point because it writes to llContainerList.
        llContainerList = (GridView) getView().findViewById(R.id.container_list);
        llContainerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the cell view is forwarded, because the adapter's getItem returns null and
                // can't identify the entry.
                itemClicked(view);
            }
        });

        refreshOncomingGarbages();
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void itemClicked(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    public void refreshOncomingGarbages() {
        List<GarbageType> oncomming = CalendarLookup.readOncomingDates();

        List<GarbageType> sortedList = new ArrayList<>();
        List<GarbageType> out = new ArrayList<>();

        //sort the list by date
        while (oncomming.size() > 0) {
            // Selection sort on the first pickup date: each pass moves the earliest remaining
            // entry to sortedList. For first dates 5, 2 and 9 it moves 2, then 5, then 9. Strict
            // less-than keeps equal dates in their read order. Every type must have at least one
            // pickup date because get(0) is called.
            int index = 0;
            for (int i = 1; i < oncomming.size(); i++) {
                if (oncomming.get(i).pickupDateList.get(0).compareTo(oncomming.get(index).pickupDateList.get(0)) < 0) {
                    index = i;
                }
            }
            sortedList.add(oncomming.get(index));
            oncomming.remove(index);
        }

        //search and replace green-grey to green and grey
        for (int i = 0; i < sortedList.size(); i++) {
            // A combined entry is replaced by two single-code entries sharing its date list and
            // appended at the end, so [greenGrey(3), packages(5)] becomes [packages(5), green(3),
            // grey(3)]. The i-- re-checks the element that shifted into slot i.
            if (sortedList.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greenGreyWaste.code)) {
                sortedList.add(new GarbageType(AbstractConfigurator.getInstance().greenWaste.code, sortedList.get(i).pickupDateList));
                sortedList.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, sortedList.get(i).pickupDateList));
                sortedList.remove(i);
                i--;
                // The skip keeps the second check from reading index i after i--, which is -1 when
                // the first entry was split.
                continue;
            }
            if (sortedList.get(i).code.equalsIgnoreCase(AbstractConfigurator.getInstance().greyPackagesWaste.code)) {
                sortedList.add(new GarbageType(AbstractConfigurator.getInstance().greyWaste.code, sortedList.get(i).pickupDateList));
                sortedList.add(new GarbageType(AbstractConfigurator.getInstance().packagesWaste.code, sortedList.get(i).pickupDateList));
                sortedList.remove(i);
                i--;
            }
        }

        //finally sort the complete list again by date
        while (sortedList.size() > 0) {
            int index = 0;
            for (int i = 1; i < sortedList.size(); i++) {
                if (sortedList.get(i).pickupDateList.get(0).compareTo(sortedList.get(index).pickupDateList.get(0)) < 0) {
                    index = i;
                }
            }
            out.add(sortedList.get(index));
            sortedList.remove(index);
        }

        if (!getResources().getBoolean(R.bool.isTablet)) {
            View rootView = getView();
            // getView can be null when the receiver fires after the view is gone, so the title is
            // only touched while a view exists.
            if (rootView != null) {
                TextView containerListTitle = (TextView) rootView.findViewById(R.id.container_list_title);
                if(out.size() > 0) {
                    containerListTitle.setText(R.string.calendar_garbage_list_header);
                } else {
                    // This fixed text replaces the header when no pickups are upcoming.
                    containerListTitle.setText("U kunt uw afval kwijt in de wijkcontainers. Bekijk de kaart voor de dichtstbijzijnde locaties.");
                }
            }
        }

        // A new adapter is set on every refresh rather than updating the old one.
        llContainerList.setAdapter(new ContainerAdapter(getActivity(), out));
    }

    private Receiver receiver = new Receiver() {

        @Override
        public void onResponseReceive(Object response, Class<? extends AbstractTask> calledBy) {
            // A null response is ignored, so a failed fetch leaves the current grid as it is.
            if (response != null) {
                refreshOncomingGarbages();
            }
        }

    };

    /**
     * Binds each GarbageType to a cell showing its small icon, short description and first pickup
     * date, reusing recycled cells through a ViewHolder tag.
     */
    public class ContainerAdapter extends BaseAdapter {

        private Context context;
        private List<GarbageType> list;

        public ContainerAdapter(Context context, List<GarbageType> list) {
            this.context = context;
            this.list = list;
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GarbageType garbageType = list.get(position);

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_container_list_item, null);

                holder.image_waste = (ImageView) convertView.findViewById(R.id.image_waste);
                holder.text_waste = (TextView) convertView.findViewById(R.id.tv_waste_name);
                holder.text_date = (TextView) convertView.findViewById(R.id.tv_date);
                // The cell's original background is kept so a recycled cell that once got the
                // no-border background can get it back.
                holder.background = convertView.findViewById(R.id.mainlayout).getBackground();

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LinearLayout mainlayout = (LinearLayout) convertView.findViewById(R.id.mainlayout);
            // With 5 items the last one, at position 4, is even and gets the no-border background.
            // Every other cell explicitly restores the saved one, because recycled views keep
            // whatever was set before.
            if (position == list.size() - 1 && position % 2 == 0) {
                ViewUtils.setDrawableSafe(getContext(), mainlayout, R.drawable.calendar_container_no_border_background);
            } else {
                mainlayout.setBackgroundDrawable(holder.background);
            }

            int resourceIdSmall = Garbage.getGarbageDrawableForCalendarCellResSmall(garbageType.code);
            String description = Garbage.getGarbageDescriptionShort(garbageType.code);
            holder.image_waste.setImageResource(resourceIdSmall);
            holder.text_waste.setText(description);

            //set the date
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(garbageType.pickupDateList.get(0));
            // The date is shown as two-digit day and month and a four-digit year, separated by
            // dashes.
            String pickupDate = (String) DateFormat.format("dd-MM-yyyy", c.getTime());
            holder.text_date.setText(pickupDate);

            return convertView;
        }

        private class ViewHolder {
            private TextView text_waste, text_date;
            private ImageView image_waste;
            private Drawable background;

        }
    }
}
