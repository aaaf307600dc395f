/*
 * Shows a month grid of waste pickup days: a seven-column header of day names and a 42-cell
 * content grid filled by CellAdapter, which colours each day from the garbage types returned by
 * CalendarLookup.readGarbageDates and from a fixed list of holiday dates. The fragment tracks the
 * shown month and year, today's date, and the month around which data was last fetched
 * successfully. Arrow clicks move the shown month and, once it drifts too far from that month and
 * no fetch is running, start CalendarDataFetcherTask. The tmp fields hold the requested month
 * until the registered receiver gets a non-null result, which promotes them to the update fields
 * and reloads the adapter. onViewStateRestored and onResume use the adapter that onActivityCreated
 * creates.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.CalendarUtils;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.model.GarbageType;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.CalendarDataFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarFragment extends AnalyticsFragment implements View.OnClickListener {

    /**
     * Month shown in the grid, 1..12; together with showingYear it is passed to
     * CellAdapter.showDate and saved in the instance state.
     */
    private int showingMonth;
    private int showingYear;
    private TextView tvMonthName;
    private ImageView ivPreview;
    private ImageView ivNext;
    /**
     * Today's date with a 1-based month, matching showingMonth and the adapter's correctMonth, so
     * getView can compare them directly to mark today.
     */
    private int currentDay, currentMonth, currentYear;
    private CellAdapter adapter;
    /**
     * Year and month of the last fetch that returned a non-null result; both stay 0 until the
     * first result arrives, and monthDiff measures navigation against them.
     */
    private int updateYear;
    private int updateMonth;
    /**
     * Month requested by the most recent fetch, promoted to updateYear/updateMonth only when the
     * receiver gets a non-null result.
     */
    private int tmpUpdateYear;
    private int tmpUpdateMonth;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the posted refresh runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Holiday dates read by CellAdapter for every cell; only dates in this list get the holiday
     * background.
     */
    List<Date> holiDates;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // SimpleDateFormat uses the default time zone, so each parsed date is local midnight and
        // the Date getters in getView read back the same day, month and year.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        holiDates = new ArrayList<>();
        // One try covers every parse, so a failing string drops itself and all dates after it
        // while keeping the ones already added.
        try {
              holiDates.add(df.parse("2018-01-01"));
            holiDates.add(df.parse("2018-04-01"));
            holiDates.add(df.parse("2018-04-02"));
            holiDates.add(df.parse("2018-04-27"));
            holiDates.add(df.parse("2018-05-10"));
            holiDates.add(df.parse("2018-05-20"));
            holiDates.add(df.parse("2018-05-21"));
            holiDates.add(df.parse("2018-12-25"));
            holiDates.add(df.parse("2018-12-26"));

            //2019
            holiDates.add(df.parse("2019-01-01"));

            holiDates.add(df.parse("2019-04-21"));
            holiDates.add(df.parse("2019-04-22"));
            holiDates.add(df.parse("2019-04-27"));
            holiDates.add(df.parse("2019-05-30"));
            holiDates.add(df.parse("2019-06-09"));
            holiDates.add(df.parse("2019-06-10"));
            holiDates.add(df.parse("2019-12-25"));
            holiDates.add(df.parse("2019-12-26"));

            holiDates.add(df.parse("2020-01-01"));
            holiDates.add(df.parse("2020-04-12"));
            holiDates.add(df.parse("2020-04-13"));
            holiDates.add(df.parse("2020-04-27"));
            holiDates.add(df.parse("2020-05-05"));
            holiDates.add(df.parse("2020-05-21"));
            holiDates.add(df.parse("2020-05-31"));
            holiDates.add(df.parse("2020-06-01"));
            holiDates.add(df.parse("2020-12-25"));
            holiDates.add(df.parse("2020-12-26"));


            holiDates.add(df.parse("2021-01-01"));
            holiDates.add(df.parse("2021-04-04"));
            holiDates.add(df.parse("2021-04-05"));
            holiDates.add(df.parse("2021-04-27"));
            holiDates.add(df.parse("2021-05-13"));
            holiDates.add(df.parse("2021-05-23"));
            holiDates.add(df.parse("2021-05-24"));
            holiDates.add(df.parse("2021-12-25"));
            holiDates.add(df.parse("2021-12-26"));

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the view state every 10 seconds and keeps rescheduling itself while the device is online,
     * so the calendar picks up configuration data once it becomes available.
     */
    public void doTheAutoRefreshCalendarData(final Bundle savedInstanceState) {
        // Each run schedules the next only if the device is online at that moment; once a check
        // finds it offline the chain stops and does not restart by itself.
        handler.postDelayed(new Runnable() {
            public void run() {
                // With a null bundle this resets to the current month and starts a new fetch on
                // every run; with a bundle it restores the saved months and reloads from
                // CalendarLookup without fetching.
                onViewStateRestored(savedInstanceState);
                if (DeviceHelper.isOnline(getContext())) {
                    doTheAutoRefreshCalendarData(savedInstanceState);
                }
            }
        }, 10000);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Lets results of CalendarDataFetcherTask reach the receiver; onDetach removes the
        // registration.
        TaskController.getInstance().register(receiver, CalendarDataFetcherTask.class);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        TaskController.getInstance().register(receiver, CalendarDataFetcherTask.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        // maybe date changed
        final Calendar today = Calendar.getInstance(Locale.getDefault());
        currentDay = today.get(Calendar.DATE);
        currentMonth = today.get(Calendar.MONTH) + 1;
        currentYear = today.get(Calendar.YEAR);

        // Only redraws the cells so the today mark follows the refreshed date; the month layout
        // from showDate is unchanged.
        adapter.notifyDataSetChanged();



        // Opening the calendar dismisses the app's pickup notifications, whose ids vary.
        final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only pickup ones.
        manager.cancelAll();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detaching, fetch results no longer update the adapter.
        TaskController.getInstance().unregister(receiver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Analytics is set up with the calendar screen key before the layout is inflated.
        initAnalytics(AbstractConfigurator.getInstance().calendar_screen);
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because getView() is non-null only after onCreateView has
        // returned the inflated layout.
        ivNext = getView().findViewById(R.id.calendar_next_button);
        ivNext.setOnClickListener(this);
        ivPreview = getView().findViewById(R.id.calendar_preview_button);
        ivPreview.setOnClickListener(this);
        tvMonthName = getView().findViewById(R.id.month_name);

        // The seasonal header image is loaded only on tablets with the option enabled;
        // inSampleSize downsamples while decoding, e.g. a value of 2 halves width and height and
        // quarters the memory.
        if (getResources().getBoolean(R.bool.isTablet) && AbstractConfigurator.getInstance().USE_SEASONAL_BACKGROUND_IN_CALENDAR) {
            ImageView backgroundSeasonImageView = getView().findViewById(R.id.calendarseasonbg);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = AbstractConfigurator.getInstance().BACKGROUND_IN_SAMPLE_SIZE;
            backgroundSeasonImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), AbstractConfigurator.getInstance().getCalHeaderBackgroundResource(), options2));
        }

        // Today is captured before the adapter exists so its first getView pass can already mark
        // today.
        final Calendar today = Calendar.getInstance(Locale.getDefault());
        currentDay = today.get(Calendar.DATE);
        currentMonth = today.get(Calendar.MONTH) + 1;
        currentYear = today.get(Calendar.YEAR);

        // calendar header
        final GridView gvHeader = getView().findViewById(R.id.calendar_header);
        // Seven columns match the seven names HeaderCellAdapter reads from R.array.days.
        gvHeader.setNumColumns(7);
        gvHeader.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gvHeader.setAdapter(new HeaderCellAdapter(getActivity()));

        // calendar content
        gvContent = getView().findViewById(R.id.calendar_content);
        gvContent.setNumColumns(7);
        gvContent.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        adapter = new CellAdapter(getActivity());
        // Starts the grid with stored pickup data so days show before any fetch returns.
        adapter.setGarbageTypes(CalendarLookup.readGarbageDates());
        gvContent.setAdapter(adapter);
    }

    GridView gvContent;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here must match those read in onViewStateRestored, where a missing key
        // reads as 0.
        outState.putInt("showingYear", showingYear);
        outState.putInt("showingMonth", showingMonth);

        outState.putInt("tmpUpdateYear", tmpUpdateYear);
        outState.putInt("tmpUpdateMonth", tmpUpdateMonth);

        outState.putInt("updateYear", updateYear);
        outState.putInt("updateMonth", updateMonth);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Fresh start: show the current month, fetch data for it and remember it as the pending
        // request; the update fields stay 0 until the receiver sees a result.
        if (savedInstanceState == null) {
            showingYear = currentYear;
            showingMonth = currentMonth;
            CalendarDataFetcherTask.run(getActivity(), showingYear, showingMonth);
            tmpUpdateMonth = showingMonth;
            tmpUpdateYear = showingYear;
        } else {
            // Restored state reuses stored pickup data instead of fetching again.
            showingYear = savedInstanceState.getInt("showingYear");
            showingMonth = savedInstanceState.getInt("showingMonth");

            tmpUpdateYear = savedInstanceState.getInt("tmpUpdateYear");
            tmpUpdateMonth = savedInstanceState.getInt("tmpUpdateMonth");

            updateYear = savedInstanceState.getInt("updateYear");
            updateMonth = savedInstanceState.getInt("updateMonth");

            adapter.setGarbageTypes(CalendarLookup.readGarbageDates());
        }
        // Both branches end here so the title, grid offsets and cells match the chosen month.
        adapter.showDate(showingMonth, showingYear);
    }

    private void nextMonth() {
        // December (12) wraps to January of the next year; every other month just increments.
        if (showingMonth > 11) {
            showingMonth = 1;
            showingYear++;
        } else {
            showingMonth++;
        }
         // A fetch starts only if the new month is more than CACHE_MONTHS/2 away from the last
         // updated month and none is running; with CACHE_MONTHS of 6 the threshold is 3, so
         // stepping from the update month to the fourth month after it triggers a fetch. Integer
         // division rounds odd values down.
         if (monthDiff(showingMonth, showingYear, updateMonth, updateYear) > ApplicationModel.CACHE_MONTHS/2 && !CalendarDataFetcherTask.isRunning()) {
            CalendarDataFetcherTask.run(getActivity(), showingYear, showingMonth);
            tmpUpdateYear = showingYear;
            tmpUpdateMonth = showingMonth;
        }
            // The month is shown either way, using whatever data the adapter already holds.
            adapter.showDate(showingMonth, showingYear);
    }

    private void previousMonth() {
        // January (1) wraps back to December of the previous year.
        if (showingMonth <= 1) {
            showingMonth = 12;
            showingYear--;
        } else {
            showingMonth--;
        }
         // The tmp fields change only when a fetch actually starts, so the receiver promotes the
         // month that was really requested.
         if (monthDiff(showingMonth, showingYear, updateMonth, updateYear) > ApplicationModel.CACHE_MONTHS/2 && !CalendarDataFetcherTask.isRunning()) {
            CalendarDataFetcherTask.run(getActivity(), showingYear, showingMonth);
            tmpUpdateYear = showingYear;
            tmpUpdateMonth = showingMonth;
        }
            adapter.showDate(showingMonth, showingYear);

    }

    /**
     * This returns the distance in months, ignoring direction; month1 and month2 hold months 1..12.
     * For (12, 2020) against (2, 2021): (2 - 12) + 12 * 1 = 2. Before any result, updateYear and
     * updateMonth are 0, so (5, 2021) against (0, 0) gives 24257 and the first step always
     * qualifies.
     */
    public int monthDiff(int month1, int year1, int month2, int year2) {
        return Math.abs((month2 - month1) + 12 * (year2 - year1));
    }

    @Override
    public void onClick(View view) {



        // The month index is year * 12 + month, e.g. December 2020 gives 2020 * 12 + 12 = 24252.
        // The previous arrow steps back only while that index is above the fixed bound; at the
        // bound the arrow hides instead of moving.
        if (view == ivPreview) {
            logAnalytics(AbstractConfigurator.getInstance().prev_arrow_calendar);
            if (showingYear * 12 + showingMonth > 24121) {
                previousMonth();
            } else ivPreview.setVisibility(View.INVISIBLE);
        }
        if (view == ivNext) {



            logAnalytics(AbstractConfigurator.getInstance().next_arrow_calendar);
            // After stepping forward, the previous arrow is shown again once the index is above
            // the bound.
            nextMonth();

            if (showingYear * 12 + showingMonth > 24121) {

                ivPreview.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Maps the 42 grid positions to dates: leading cells from the previous month, then the shown
     * month's days, then the following month, each coloured by holidays, pickups and today.
     */
    public class CellAdapter extends BaseAdapter {

        private Context context;
        private int month;
        private int year;
        /**
         * Number of leading grid cells before day 1 of the shown month, as computed by
         * CalendarUtils.getLeapDays; getView uses it as the offset of day 1.
         */
        private int leapDays;
        private int daysOfPreviousMonth;
        private int daysOfMonth;

        // container ikonokat
        private List<GarbageType> garbageTypes;

        /**
         * A null list is allowed; getView then draws no containers.
         */
        public void setGarbageTypes(final List<GarbageType> garbageTypes) {
            this.garbageTypes = garbageTypes;
        }

        public CellAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup viewGroup) {

            // Recycled cells keep their old icons, background and colours, which is why getView
            // resets and repaints every part.
            CalendarCell cell = null;
            if (convertView == null) {
                cell = new CalendarCell(context);
            } else {
                cell = (CalendarCell) convertView;
            }
            int day = 0; // beállítja a gombokon szereplő számot
            int correctMonth = month;
            int correctYear = year;

            // az első heti napozásnál az előző hónapból adjuk
            if (position < leapDays) {
                // Leading cell: with a 31-day previous month and leapDays 3, positions 0, 1 and 2
                // show 29, 30 and 31 of the previous month.
                day = (daysOfPreviousMonth - leapDays) + position + 1;
                correctMonth--;
                if (correctMonth == 0) {
                    correctMonth = 12;
                    correctYear--;
                }
                cell.setDayOfMonth(day);
                cell.setTextColor(getResources().getColor(R.color.wastebggrey));
            } else if (position < leapDays + daysOfMonth) {
                // With leapDays 3, position 3 shows day 1.
                day = -leapDays + position + 1;
                cell.setDayOfMonth(day);
                // a hónap az alaphelyzetben van
                cell.setEnabled(true);

                cell.setTextColor(getResources().getColor(R.color.darkGrey));
            } else {
                // Trailing cell: with 30 days and leapDays 3, position 33 shows day 1 of the next
                // month.
                day = -daysOfMonth - leapDays + position + 1;
                correctMonth++;
                if (correctMonth == 13) {
                    correctMonth = 1;
                    correctYear++;
                }
                cell.setDayOfMonth(day);
                cell.setTextColor(getResources().getColor(R.color.wastebggrey));
            }

            // background
            cell.removeContainers();


            // find out containers
            final Calendar garbage = Calendar.getInstance(Locale.getDefault());
            // Set when a pickup of the configured colour-change container falls on this day; it
            // picks the text colour if the day is today.
            boolean changeColor = false;


            // Every cell scans the whole holiday list; the Date getters give a 0-based month and
            // years counted from 1900, hence the +1 and +1900.
            for(int poppupCounter = 0; poppupCounter <holiDates.size();poppupCounter++){
                final int checkDayNumber = holiDates.get(poppupCounter).getDate();
                final int checkDayMonth = holiDates.get(poppupCounter).getMonth() + 1;
                final int checkDayYear = holiDates.get(poppupCounter).getYear() + 1900;

                if (day == checkDayNumber && correctMonth == checkDayMonth && correctYear == checkDayYear) {
                    // The grey holiday background stays only if no pickup follows, because
                    // addContainer replaces the background.
                    cell.markHoliday();

                    // Holiday numbers use dark grey even in leading and trailing cells.
                    cell.setTextColor(getResources().getColor(R.color.darkGrey), false);
                }
            }


            // Each cell scans every pickup date of every type, so work per cell grows with the
            // total number of pickup dates.
            if (garbageTypes != null) {
                for (final GarbageType garbageType : garbageTypes) {
                    for (final Date pickupDate : garbageType.pickupDateList) {

                        garbage.setTime(pickupDate);
                        final int j = garbage.get(Calendar.MONTH) + 1;
                        final int y = garbage.get(Calendar.YEAR);
                        final int d = garbage.get(Calendar.DATE);
                        // Matching on correctMonth and correctYear lets leading and trailing cells
                        // show the neighbouring months' pickups too.
                        if (j == correctMonth && y == correctYear && d == day) {
                            cell.addContainer(garbageType.code);
                            if (garbageType.code.equals(AbstractConfigurator.getInstance().CODE_CALENDAR_CHANGE_COLOR_CONTAINER))
                                changeColor = true;
                            // Text turns white on a coloured day, or black when a textile pickup
                            // is on it; each later match overrides the colour set before.
                            cell.setTextColor(getResources().getColor(R.color.white));
                            if(garbageType.code.equalsIgnoreCase(AbstractConfigurator.getInstance().textileWaste.code)){
                                cell.setTextColor(getResources().getColor(R.color.black));
                            }

                        }
                    }
                }
            }

            // mark today
            if (day == currentDay && correctMonth == currentMonth && correctYear == currentYear) {
                // Passing true shows the circle behind today's number when that option is enabled.
                if (changeColor) {
                    int targetColor = getResources().getColor(R.color.calendarPage_headerDayCell_textColor);
                    cell.setTextColor(targetColor, true);
                                } else {
                    cell.setTextColor(getResources().getColor(R.color.primaryColor), true);
                }

            }
            return cell;
        }

        @Override
        public int getCount() {
            // Six weeks of seven cells fit any month while leapDays + daysOfMonth stays at or
            // below 42.
            return 7 * 6; // 42
        }

        public void showDate(final int month, final int year) {
            this.month = month;
            this.year = year;

            // R.array.months is indexed by month - 1, so it needs twelve entries.
            tvMonthName.setText(getResources().getStringArray(R.array.months)[month - 1] + " " + year);
            leapDays = CalendarUtils.getLeapDays(month, year);
            daysOfPreviousMonth = CalendarUtils.getDaysOfPreviousMonth(month, year);
            daysOfMonth = CalendarUtils.getDaysOfMonth(month, year);

            // Redraws all 42 cells with the new month's offsets.
            notifyDataSetChanged();

        }

        @Override
        public Object getItem(final int i) {
            // The grid works from positions only, so no item object is needed.
            return null;
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

    }

    /**
     * Supplies the seven non-clickable day-name cells above the content grid.
     */
    public class HeaderCellAdapter extends BaseAdapter {

        private Context context;

        public HeaderCellAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(final int i) {
            return null;
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup viewGroup) {
            CalendarHeaderCell cell = null;
            if (convertView == null) {
                cell = new CalendarHeaderCell(context);
                // The name is set only when a new cell is created; a reused cell keeps the text it
                // already has.
                cell.setDayName(context.getResources().getStringArray(R.array.days)[position]);
            } else {
                cell = (CalendarHeaderCell) convertView;
            }
            return cell;
        }

    }

    /**
     * Square day cell with a day number, four icon slots and a background painted according to how
     * many containers the day has.
     */
    public class CalendarCell extends FrameLayout {

        private ImageView container1;

        private ImageView container2;

        private ImageView container3;

        private ImageView container4;

        /**
         * Codes added since the last removeContainers, in order; its size picks the drawing branch
         * in addContainer.
         */
        List<String> containers = new ArrayList<String>(2);
        private LinearLayout cell;

        public CalendarCell(final Context context, final AttributeSet attrs) {
            super(context, attrs);

            // The layout is chosen by configuration; both layouts have to contain the view ids
            // looked up below.
            if (AbstractConfigurator.getInstance().SUPPORT_THREEE_CONTAINER_IN_ONE_DAY) {
                inflate(context, R.layout.view_calendar_cell_three_container, this);
            } else {
                inflate(context, R.layout.view_calendar_cell, this);
            }
        }

        public CalendarCell(final Context context) {
            super(context);

            if (AbstractConfigurator.getInstance().SUPPORT_THREEE_CONTAINER_IN_ONE_DAY) {
                inflate(context, R.layout.view_calendar_cell_three_container, this);
            } else {
                inflate(context, R.layout.view_calendar_cell, this);
            }


            // The adapter creates cells through this constructor, which also resolves the icon
            // slots and the inner layout.
            setBackgroundResource(R.drawable.calendar_cell_background);
            container1 = findViewById(R.id.container1);
            container2 = findViewById(R.id.container2);


            container3 = findViewById(R.id.container3);
            container4 = findViewById(R.id.container4);

            cell = findViewById(R.id.calendar_cell);

            // Icons are hidden but still assigned later, so only the coloured backgrounds show
            // which containers are due.
            if (AbstractConfigurator.getInstance().HIDE_CONTAINER_ICON_IN_CALENDAR_CELLS) {
                container1.setVisibility(View.INVISIBLE);
                container2.setVisibility(View.INVISIBLE);
                container3.setVisibility(View.INVISIBLE);
                container4.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // Passing the width spec as the height spec makes each cell as tall as it is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        public void setDayOfMonth(final int day) {
            ((TextView) findViewById(R.id.day_of_month)).setText("" + day);
        }

        public void setTextColor(final int color) {
            setTextColor(color, false);
        }

        /**
         * The circle is shown only when circleRestored is true, so every other colour change hides
         * it; the typeface is reset to normal on each call.
         */
        public void setTextColor(final int color, final boolean circleRestored) {
            if (AbstractConfigurator.getInstance().ADD_CIRCLE_AROUND_TODAY_IN_CALENDAR) {
                final View circleBehind = findViewById(R.id.circle_behind);
                if (circleBehind != null) {
                    circleBehind.setVisibility(circleRestored ? VISIBLE : INVISIBLE);
                }
            }
            ((TextView) findViewById(R.id.day_of_month)).setTextColor(color);
            ((TextView) findViewById(R.id.day_of_month)).setTypeface(null, Typeface.NORMAL);
        }

        /**
         * Called before any addContainer on each bind so a recycled cell starts with empty slots,
         * a white background and an empty list.
         */
        public void removeContainers() {
            container1.setImageDrawable(null);
            container2.setImageDrawable(null);
            container3.setImageDrawable(null);
            container4.setImageDrawable(null);
            cell.setBackgroundColor(getResources().getColor(R.color.white));

            containers.clear();
        }

        public void addContainer(final String containerCode) {
            containers.add(containerCode);

            // One container: its icon in the first slot and a solid background in its colour.
            if (containers.size() == 1) {
                container1.setImageResource(Garbage.getGarbageDrawableForCalendarCellResSmall(containers.get(0)));
                cell.setBackgroundResource((Garbage.getGarbageColor(containers.get(0))));
            }
            else
            if (containers.size() == 2) {

                // Two containers: icons move to slots 3 and 4 and slots 1 and 2 are cleared; the
                // background is split diagonally between the two colours.
                container3.setImageResource(Garbage.getGarbageDrawableForCalendarCellResSmall(containers.get(0)));
                container4.setImageResource(Garbage.getGarbageDrawableForCalendarCellResSmall(containers.get(1)));
                container1.setImageDrawable(null);
                container2.setImageDrawable(null);
                // Before the first layout pass the size is 0, so a 100x100 bitmap is drawn and the
                // BitmapDrawable stretches it to the cell.
                int layoutWidth = cell.getWidth();
                int layoutHeight = cell.getHeight();

                if (layoutWidth == 0 || layoutHeight == 0) {
                    layoutWidth = 100;
                    layoutHeight = 100;
                }

                Bitmap bitmapMain;
                // If the bitmap cannot be created, the icons stay but the background is whatever
                // the previous call set.
                try {
                    bitmapMain = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.RGB_565);
                } catch (Exception e) {

                    e.printStackTrace();
                    return;
                }
                Canvas canvas = new Canvas(bitmapMain);


                Path path = new Path();
                // Lower-left triangle from the top-left corner to the bottom-right corner, filled
                // with the first colour.
                path.moveTo(0, 0);
                path.lineTo(0, layoutHeight);
                path.lineTo(layoutWidth, layoutHeight);
                path.close();

                // sets the paint color and style.
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL_AND_STROKE);

                paint.setColor(ResourcesCompat.getColor(getResources(), Garbage.getGarbageColor(containers.get(0)), null));


                // fill the path on the canvas with the paint color and style
                canvas.drawPath(path,paint);

                Path path2 = new Path();
                path2.moveTo(0, 0);

                // Upper-right triangle on the same diagonal, filled with the second colour.
                path2.lineTo(layoutWidth, 0);

                path2.lineTo(layoutWidth, layoutHeight);



                path2.close();

                Paint paint2 = new Paint();
                paint2.setStyle(Paint.Style.FILL_AND_STROKE);

                paint2.setColor(ResourcesCompat.getColor(getResources(), Garbage.getGarbageColor(containers.get(1)), null));


                // fill the path on the canvas with the paint color and style
                canvas.drawPath(path2,paint2);



                // A new bitmap is painted on every bind that reaches this branch.
                cell.setBackgroundDrawable(new BitmapDrawable(bitmapMain));
            } else {
                // Three or more containers: only the first three codes are drawn, with the third
                // in slot 1 and the first two in slots 3 and 4.
                container1.setImageResource(Garbage.getGarbageDrawableForCalendarCellResSmall(containers.get(2)));
                container3.setImageResource(Garbage.getGarbageDrawableForCalendarCellResSmall(containers.get(0)));
                container4.setImageResource(Garbage.getGarbageDrawableForCalendarCellResSmall(containers.get(1)));

                int layoutWidth = cell.getWidth();
                int layoutHeight = cell.getHeight();

                if (layoutWidth == 0 || layoutHeight == 0) {
                    layoutWidth = 100;
                    layoutHeight = 100;
                }

                Bitmap bitmapMain;
                try {
                    bitmapMain = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.RGB_565);
                } catch (Exception e) {

                e.printStackTrace();
return;
                }
                Canvas canvas = new Canvas(bitmapMain);
                Path path = new Path();
                path.moveTo(0, 0);
                // Top-left quadrant in the first colour; with a 100x100 cell each quadrant is
                // 50x50.
                path.lineTo(layoutWidth/2, 0);
                path.lineTo(layoutWidth/2, layoutHeight/2);
                path.lineTo(0, layoutHeight/2);
                path.close();

                // sets the paint color and style.
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL_AND_STROKE);

                paint.setColor(ResourcesCompat.getColor(getResources(), Garbage.getGarbageColor(containers.get(0)), null));


                // fill the path on the canvas with the paint color and style
                canvas.drawPath(path,paint);

                Path path2 = new Path();
                // Top-right quadrant in the second colour.
                path2.moveTo(layoutWidth, 0);

                path2.lineTo(layoutWidth/2, 0);

                path2.lineTo(layoutWidth/2, layoutHeight/2);
                path2.lineTo(layoutWidth, layoutHeight/2);


                path2.close();

                Paint paint2 = new Paint();
                paint2.setStyle(Paint.Style.FILL_AND_STROKE);

                paint2.setColor(ResourcesCompat.getColor(getResources(), Garbage.getGarbageColor(containers.get(1)), null));


                // fill the path on the canvas with the paint color and style
                canvas.drawPath(path2,paint2);


                Path path3 = new Path();
                // Bottom-right quadrant in the third colour.
                path3.moveTo(layoutWidth, layoutHeight);

                path3.lineTo(layoutWidth, layoutHeight/2);

                path3.lineTo(layoutWidth/2, layoutHeight/2);
                path3.lineTo(layoutWidth/2, layoutHeight);
                path3.close();
                Paint paint3 = new Paint();
                paint3.setStyle(Paint.Style.FILL_AND_STROKE);

                paint3.setColor(ResourcesCompat.getColor(getResources(), Garbage.getGarbageColor(containers.get(2)), null));


                // fill the path on the canvas with the paint color and style
                canvas.drawPath(path3,paint3);

                Path path4 = new Path();
                // Bottom-left quadrant, painted with the first colour again so four quadrants show
                // three colours.
                path4.moveTo(0, layoutHeight);

                path4.lineTo(layoutWidth/2, layoutHeight);

                path4.lineTo(layoutWidth/2, layoutHeight/2);

                path4.lineTo(0, layoutHeight/2);

                path4.close();
                Paint paint4 = new Paint();
                paint4.setStyle(Paint.Style.FILL_AND_STROKE);

                paint4.setColor(ResourcesCompat.getColor(getResources(), Garbage.getGarbageColor(containers.get(0)), null));


                // fill the path on the canvas with the paint color and style
                canvas.drawPath(path4,paint4);

                cell.setBackgroundDrawable(new BitmapDrawable(bitmapMain));


            }
        }

        public void markHoliday() {
            String customGrey = "#EFEFEF";
            // Light grey marks a holiday; addContainer overwrites it when a pickup falls on the
            // same day.
            cell.setBackgroundColor(Color.parseColor(customGrey));
        }
    }

    public class CalendarHeaderCell extends FrameLayout {

        public CalendarHeaderCell(final Context context) {
            super(context);

            inflate(context, R.layout.view_calendar_header_cell, this);
            setClickable(false);
        }

        public CalendarHeaderCell(final Context context, final AttributeSet attrs) {
            super(context, attrs);

            inflate(context, R.layout.view_calendar_header_cell, this);
            setClickable(false);
        }

        public void setDayName(final String dayName) {
            ((TextView) findViewById(R.id.day_name)).setText(dayName);
        }

    }

    /**
     * Called when a CalendarDataFetcherTask finishes; a null result changes nothing, so the last
     * update month and the pending request stay as they were.
     */
    private Receiver receiver = new Receiver() {

        @Override
        public void onResponseReceive(final Object result, final Class<? extends AbstractTask> taskType) {
            if (result != null) {
                // tmpUpdateYear is 0 until a fetch has been requested, so a result arriving before
                // that leaves the update fields unchanged.
                if (tmpUpdateYear > 0) {
                    updateYear = tmpUpdateYear;
                    updateMonth = tmpUpdateMonth;
                }
                // The adapter reloads from CalendarLookup; the result object only signals that new
                // data is available.
                adapter.setGarbageTypes(CalendarLookup.readGarbageDates());
                adapter.notifyDataSetChanged();
            }

        }
    };

}
