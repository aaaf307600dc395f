/*
 * Shows a month calendar as a fixed six-week grid under a weekday header, with buttons to step one
 * month back or forward, and reports the day, month and year a user taps to an
 * OnDateSelectListener. The host configures it through setEnabledDates, setSelectedDate, setColors
 * and the listener, and the first two redraw the grid when it already exists. onActivityCreated
 * builds the views and CellAdapter. onViewStateRestored then picks the shown month, saved or
 * current, and calls CellAdapter.showDate, which must run after the views exist because it writes
 * the month title. CellAdapter.getView works out each cell's real date, then styles it from the
 * built-in holiday list, the enabled dates and the selection, in that order.
 */
package com.taldania.wastelibrary.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.CalendarUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatePickerCalendarFragment extends Fragment implements View.OnClickListener {
    private CellAdapter adapter;
    private ImageView ivPreview;
    private ImageView ivNext;
    /**
     * Dates the user may pick. Null makes every cell pickable, while an empty list makes none
     * pickable. Dates are matched on local day, month and year only.
     */
    private List<Date> enabledDates;
    /**
     * Fixed dates drawn in the disabled style, filled once in onCreate.
     */
    private List<Date> holiDates;

    /**
     * Month being displayed, 1-based (1 to 12) like currentMonth, together with its year.
     */
    private int showingYear;
    private int showingMonth;
    /**
     * Today's date with a 1-based month. It is refreshed in onActivityCreated and onResume and
     * used as the default shown month.
     */
    private int currentDay, currentMonth, currentYear;
    /**
     * Selected date with a 1-based month. All three must be non-null for any cell to be marked
     * selected. Because a full date is stored, the mark stays when the user pages to other months
     * and back.
     */
    private Integer selectedDay, selectedMonth, selectedYear;

    private TextView tvMonthName;

    private OnDateSelectListener listener;

    /**
     * Styling colours that CalendarCell.setTextColor reads each time a cell is drawn.
     */
    int disabledCellTextColor=0xffa0a0a0;
    int disabledCellBackgroundColor=0xffcecece;
    int enabledCellTextColor=0xff000000;
    int enabledCellBackgroundColor=0xffffffff;

    /**
     * Only stores the colours. Cells already on screen keep their old colours until the grid next
     * redraws.
     */
    public void setColors(int disabledCellTextColor,int disabledCellBackgroundColor,int enabledCellTextColor,int enabledCellBackgroundColor){
        this.disabledCellTextColor=disabledCellTextColor;
        this.disabledCellBackgroundColor=disabledCellBackgroundColor;
        this.enabledCellTextColor=enabledCellTextColor;
        this.enabledCellBackgroundColor=enabledCellBackgroundColor;
    }

    /**
     * Passing null enables every date. The list is stored by reference, so later changes to it
     * show up at the next redraw.
     */
    public void setEnabledDates(List<Date> enableDates) {
        this.enabledDates = enableDates;
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    public void setOnDateSelectListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The month is 1-based here, matching the values handed to OnDateSelectListener.onSelect.
     */
    public void setSelectedDate(Integer selectedDay, Integer selectedMonth, Integer selectedYear) {
        this.selectedDay = selectedDay;
        this.selectedMonth = selectedMonth;
        this.selectedYear = selectedYear;

        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The pattern parses each date to midnight in the default time zone. getView reads the
        // dates back with the local-time Date getters, so both sides use the same zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        holiDates = new ArrayList<Date>();

        // If one entry throws ParseException, the list stops at that entry but keeps the dates
        // added before it.
        try {
            holiDates.add(format.parse("2018-01-01"));
            holiDates.add(format.parse("2018-04-01"));
            holiDates.add(format.parse("2018-04-02"));
            holiDates.add(format.parse("2018-04-27"));
            holiDates.add(format.parse("2018-05-10"));
            holiDates.add(format.parse("2018-05-20"));
            holiDates.add(format.parse("2018-05-21"));
            holiDates.add(format.parse("2018-12-25"));
            holiDates.add(format.parse("2018-12-26"));

            holiDates.add(format.parse("2019-01-01"));
            holiDates.add(format.parse("2019-04-21"));
            holiDates.add(format.parse("2019-04-22"));
            holiDates.add(format.parse("2019-04-27"));
            holiDates.add(format.parse("2019-05-30"));
            holiDates.add(format.parse("2019-06-09"));
            holiDates.add(format.parse("2019-06-10"));
            holiDates.add(format.parse("2019-12-25"));
            holiDates.add(format.parse("2019-12-26"));

            holiDates.add(format.parse("2020-01-01"));
            holiDates.add(format.parse("2020-04-12"));
            holiDates.add(format.parse("2020-04-13"));
            holiDates.add(format.parse("2020-04-27"));
            holiDates.add(format.parse("2020-05-05"));
            holiDates.add(format.parse("2020-05-21"));
            holiDates.add(format.parse("2020-05-31"));
            holiDates.add(format.parse("2020-06-01"));
            holiDates.add(format.parse("2020-12-25"));
            holiDates.add(format.parse("2020-12-26"));

            holiDates.add(format.parse("2021-01-01"));
            holiDates.add(format.parse("2021-04-04"));
            holiDates.add(format.parse("2021-04-05"));
            holiDates.add(format.parse("2021-04-27"));
            holiDates.add(format.parse("2021-05-13"));
            holiDates.add(format.parse("2021-05-23"));
            holiDates.add(format.parse("2021-05-24"));
            holiDates.add(format.parse("2021-12-25"));
            holiDates.add(format.parse("2021-12-26"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads today's date, since it may have changed while the fragment was paused.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        currentDay = c.get(Calendar.DAY_OF_MONTH);
        currentMonth = c.get(Calendar.MONTH) + 1;
        currentYear = c.get(Calendar.YEAR);

        // adapter is non-null here because onActivityCreated runs earlier in the lifecycle.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_date_picker_calendar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up here, after onCreateView, so getView() already returns the inflated
        // layout. Both grids use seven stretched columns so the day names line up over the day
        // cells.
        super.onActivityCreated(savedInstanceState);

        this.ivNext = (ImageView) getView().findViewById(R.id.calendar_next_button);
        this.ivNext.setOnClickListener(this);
        this.ivPreview = (ImageView) getView().findViewById(R.id.calendar_preview_button);
        this.ivPreview.setOnClickListener(this);
        this.tvMonthName = (TextView) getView().findViewById(R.id.month_name);

        // Today must be known before onViewStateRestored, which runs next and uses it as the
        // default month.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        currentDay = c.get(Calendar.DAY_OF_MONTH);
        currentMonth = c.get(Calendar.MONTH) + 1;
        currentYear = c.get(Calendar.YEAR);

        GridView header = (GridView) getView().findViewById(R.id.calendar_header);
        header.setNumColumns(7);
        header.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        HeaderCellAdapter headerCellAdapter = new HeaderCellAdapter(getActivity());
        header.setAdapter(headerCellAdapter);

        this.gvContent = (GridView) getView().findViewById(R.id.calendar_content);
        this.gvContent.setNumColumns(7);
        this.gvContent.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // Created before onViewStateRestored calls showDate on it.
        this.adapter = new CellAdapter(getActivity());
        this.gvContent.setAdapter(this.adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the shown month survives recreation. The selection, enabled dates and listener are
        // not saved here.
        outState.putInt("dbShowingYear", showingYear);
        outState.putInt("dbShowingMonth", showingMonth);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The bundle is null on first creation, so the grid opens on today's month.
        if (savedInstanceState == null) {
            this.showingYear = currentYear;
            this.showingMonth = currentMonth;
        } else {
            this.showingYear = savedInstanceState.getInt("dbShowingYear");
            this.showingMonth = savedInstanceState.getInt("dbShowingMonth");
        }

        this.adapter.showDate(this.showingMonth, this.showingYear);
    }

    /**
     * Wraps December to January of the next year, e.g. 12/2020 becomes 1/2021.
     */
    private void nextMonth() {
        if (this.showingMonth > 11) {
            this.showingMonth = 1;
            this.showingYear++;
        } else {
            this.showingMonth++;
        }

        this.adapter.showDate(this.showingMonth, this.showingYear);
    }

    /**
     * Wraps January to December of the previous year, e.g. 1/2021 becomes 12/2020.
     */
    private void previousMonth() {
        if (this.showingMonth <= 1) {
            this.showingMonth = 12;
            this.showingYear--;
        } else {
            this.showingMonth--;
        }

        this.adapter.showDate(this.showingMonth, this.showingYear);
    }

    @Override
    public void onClick(View v) {
        // 24121 is January 2010 counted in months (2010 * 12 + 1)
        if (v == this.ivPreview) {
            // Back moves only while the shown month is after January 2010. At that month a click
            // hides the button instead of moving. E.g. 2010*12+2=24122 steps back to 24121, and
            // the next click hides the button.
            if (showingYear*12+showingMonth > 24121) {
                previousMonth();
            } else {
                this.ivPreview.setVisibility(View.INVISIBLE);
            }
        }

        if (v == this.ivNext) {
            nextMonth();
            // Stepping forward from January 2010 gives 24122, so the back button becomes visible
            // again.
            if (showingYear*12+showingMonth > 24121) {
                this.ivPreview.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The month passed to onSelect is 1-based.
     */
    public interface OnDateSelectListener {
        void onSelect(int day, int month, int year);
    }

    /**
     * Lays out 42 cells: leading days from the previous month, then the shown month, then trailing
     * days of the next month. It uses counts from CalendarUtils that showDate caches.
     */
    public class CellAdapter extends BaseAdapter {
        private Context context;
        private int month, year;
        /**
         * leapDays is the number of leading cells taken from the previous month.
         * daysOfPreviousMonth and daysOfMonth are the two month lengths used to number the cells.
         */
        private int leapDays;
        private int daysOfPreviousMonth;
        private int daysOfMonth;

        public CellAdapter(Context context) {
            this.context = context;
        }

        /**
         * Caches the title and month layout once per month change instead of once per cell. month
         * must be 1 to 12 because it indexes the months array at month - 1.
         */
        public void showDate(int month, int year) {
            this.month = month;
            this.year = year;

            DatePickerCalendarFragment.this.tvMonthName.setText(getResources().getStringArray(R.array.months)[month - 1] + " " + year);

            this.leapDays = CalendarUtils.getLeapDays(month, year);
            this.daysOfPreviousMonth = CalendarUtils.getDaysOfPreviousMonth(month, year);
            this.daysOfMonth = CalendarUtils.getDaysOfMonth(month, year);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Fixed at six rows of seven, so the grid height is the same for every month.
            return 42;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // m and y start as the shown month and are shifted for cells outside it, so the
            // holiday, enabled and selection checks compare real dates.
            CalendarCell calendarCell = null;
            int m = this.month;
            int y = this.year;
            int dom = 0;

            // Recycled cells keep their previous styling, so the branches and checks below must
            // set every visual property again.
            if (view == null) {
                calendarCell = new CalendarCell(this.context);
            } else {
                calendarCell = (CalendarCell) view;
            }

            if (i < this.leapDays) {
                // Counts back from the end of the previous month. E.g. with 3 leading cells and a
                // 30-day previous month, cells 0 to 2 show 28, 29 and 30.
                dom = this.daysOfPreviousMonth - this.leapDays + i + 1;
                m--;

                // January's leading cells belong to December of the previous year.
                if (m == 0) {
                    m = 12;
                    y--;
                }

                calendarCell.setDayOfMonth(dom);
                calendarCell.setTextColor(disabledCellTextColor);
            } else if (i < (this.leapDays + this.daysOfMonth)) {
                // E.g. with 3 leading cells, cell 3 shows day 1.
                dom = i - this.leapDays + 1;
                calendarCell.setDayOfMonth(dom);
                calendarCell.setEnabled(true);
                calendarCell.setTextColor(enabledCellTextColor);
            } else {
                // Trailing days restart at 1. E.g. with 3 leading cells and a 31-day month, day 1
                // falls at cell 34.
                dom = i - this.daysOfMonth - this.leapDays + 1;
                m++;

                // December's trailing cells belong to January of the next year.
                if (m == 13) {
                    m = 1;
                    y++;
                }

                calendarCell.setDayOfMonth(dom);
                calendarCell.setTextColor(disabledCellTextColor);
            }

            final int fDay = dom;
            final int fMonth = m;
            final int fYear = y;

            Calendar calendar = Calendar.getInstance(Locale.getDefault());

            boolean isHoliday = false;

            // Matches on day, month and year through the deprecated Date getters (month is
            // 0-based, year is counted from 1900). A holiday changes only the cell's look, not
            // whether it can be clicked.
            for (int h = 0; h < holiDates.size(); h++) {
                int holi_day = holiDates.get(h).getDate();
                int holi_month = holiDates.get(h).getMonth() + 1;
                int holi_year = holiDates.get(h).getYear() + 1900;

                if(fDay == holi_day && fMonth == holi_month && fYear == holi_year)
                {
                    calendarCell.setTextColor(disabledCellTextColor, false, true);
                    isHoliday = true;
                }
            }

            boolean isEnabled;

            // Cells outside the shown month go through the same check. They are clickable when
            // their real date is in the list, or when enabledDates is null.
            if (enabledDates != null) {
                isEnabled = false;
                for (Date d : enabledDates) {
                    int day = d.getDate();
                    int month = d.getMonth() + 1;
                    int year = d.getYear() + 1900;
                    if (fDay == day && fMonth == month && fYear == year) {
                        isEnabled = true;
                    }
                }
            } else {
                isEnabled = true;
            }

            // Applied after the branch colours, so a holiday or non-enabled cell ends with the
            // disabled background.
            if (isHoliday || isEnabled == false) {
                calendarCell.setTextColor(disabledCellTextColor, false, isHoliday || isEnabled == false);
            }

            // Selection styling is applied last so it overrides the holiday and disabled looks,
            // giving white text on the primary colour.
            if (selectedDay != null && selectedMonth != null && selectedYear != null) {
                if (fDay == selectedDay && fMonth == selectedMonth && fYear == selectedYear) {
                    calendarCell.setTextColor(getResources().getColor(R.color.primaryColor), true, isHoliday || (isEnabled == false));
                }
            }

            // Captured per cell at bind time. The listener is replaced on every bind, so a
            // recycled cell never keeps an older date.
            final boolean fIsEnabled = isEnabled;
            calendarCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks on non-enabled cells do nothing. An accepted click redraws the grid
                    // to move the selection mark, then notifies the listener.
                    if (fIsEnabled) {
                        selectedDay = fDay;
                        selectedMonth = fMonth;
                        selectedYear = fYear;

                        CellAdapter.this.notifyDataSetChanged();

                        if (listener!=null) {
                            listener.onSelect(selectedDay, selectedMonth, selectedYear);
                        }
                    }
                }
            });

            return calendarCell;
        }
    }

    /**
     * Fills the seven weekday headers from the days array, indexed 0 to 6 by position.
     */
    public class HeaderCellAdapter extends BaseAdapter {
        private Context context;

        public HeaderCellAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CalendarHeaderCell calendarHeaderCell = null;

            // The name is set only when a header cell is created. A recycled view keeps the name
            // it was first given.
            if (view == null) {
                calendarHeaderCell = new CalendarHeaderCell(this.context);
                calendarHeaderCell.setDayName(this.context.getResources().getStringArray(R.array.days)[i]);
            } else {
                calendarHeaderCell = (CalendarHeaderCell) view;
            }

            return calendarHeaderCell;
        }
    }

    /**
     * One day cell. The three containers from its layout are hidden, leaving only the day number.
     */
    public class CalendarCell extends FrameLayout {
        private LinearLayout cell;

        // Square cells: the height follows the width
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        public CalendarCell(Context context, AttributeSet attrs) {
            super(context, attrs);
            inflate(context, R.layout.view_calendar_cell, this);
        }

        /**
         * Grid cells are built through this constructor. It hides the extra containers and keeps
         * the inner layout whose background shows the cell's state.
         */
        public CalendarCell(Context context) {
            super(context);
            inflate(context, R.layout.view_calendar_cell, this);
            this.setBackgroundResource(R.drawable.calendar_cell_background);

            this.findViewById(R.id.container1).setVisibility(View.GONE);
            this.findViewById(R.id.container2).setVisibility(View.GONE);
            this.findViewById(R.id.container3).setVisibility(View.GONE);

            this.cell = (LinearLayout) this.findViewById(R.id.calendar_cell);
        }

        public void setDayOfMonth(int day) {
            ((TextView) this.findViewById(R.id.day_of_month)).setText(day + "");
        }

        /**
         * Resets the text to normal weight and picks the background. Selected cells get the
         * primary colour and white text. Disabled cells that are not selected get the disabled
         * colour. All others get the enabled colour.
         */
        public void setTextColor(int color, boolean isSelected, boolean isDisabled) {
            ((TextView) this.findViewById(R.id.day_of_month)).setTextColor(isSelected ? Color.WHITE : color);
            ((TextView) this.findViewById(R.id.day_of_month)).setTypeface(null, Typeface.NORMAL);
            this.cell.setBackgroundColor(isSelected ? getResources().getColor(R.color.primaryColor) : enabledCellBackgroundColor);
            if (isDisabled && !isSelected){
                this.cell.setBackgroundColor(disabledCellBackgroundColor);
            }
        }

        /**
         * Gives the enabled background with the given text colour.
         */
        public void setTextColor(int color) {
            setTextColor(color, false, false);
        }
    }

    /**
     * Non-clickable weekday label cell.
     */
    public class CalendarHeaderCell extends FrameLayout {

        public CalendarHeaderCell(Context context, AttributeSet attrs) {
            super(context, attrs);
            inflate(context, R.layout.view_calendar_header_cell, this);
            this.setClickable(false);
        }

        public CalendarHeaderCell(Context context) {
            super(context);
            inflate(context, R.layout.view_calendar_header_cell, this);
            this.setClickable(false);
        }

        public void setDayName(String name) {
            ((TextView) this.findViewById(R.id.day_name)).setText(name);
        }
    }

    /**
     * Assigned in onActivityCreated and holds CellAdapter.
     */
    GridView gvContent;
}
