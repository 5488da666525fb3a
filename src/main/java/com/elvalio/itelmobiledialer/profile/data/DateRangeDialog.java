/*
 * Shows a dialog with day, month and year wheels for picking one end of a date range, and writes
 * the chosen day into the fragment's startDate (mode 0) or endDate (any other mode).
 * showDatePicker fills the shared display lists through populateLists, places the wheels from the
 * given calendar, and attaches listeners that keep the day wheel's length matched to the selected
 * month and year. The yesterday and today buttons move all three wheels through selectDate. The
 * done button rebuilds a Calendar from the wheel positions, rejects a start after the end or an
 * end before the start with a toast, and otherwise updates the fragment and refreshes its labels.
 */
package com.elvalio.itelmobiledialer.profile.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aigestudio.wheelpicker.WheelPicker;
import com.airtel.airteltalk.R;

import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class DateRangeDialog {
    /**
     * Display lists built by populateLists. Each day entry is a two-digit day padded with four
     * spaces on each side, so a wheel position is the day of month minus one, and year text must
     * be trimmed before parsing.
     */
    List<String> months;
    List<String> days31;
    List<String> days30;
    List<String> days29;
    List<String> days28;
    /**
     * Holds the current year and the ten years before it, oldest first, giving 11 entries; a
     * position is a year's distance from the first entry.
     */
    List<String> years;
    WheelPicker dayPicker;
    WheelPicker monthPicker;
    WheelPicker yearPicker;
    int mode;
    /**
     * Owner of the range being edited; the done listener reads and writes its startDate and
     * endDate and calls back into it.
     */
    HistoryFragment fragment;
    private Context context;
    public DateRangeDialog(Context context, HistoryFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }
    /**
     * Each call builds a new dialog and rebuilds the lists. The calendar sets the starting wheel
     * positions, and mode picks which end is edited: 0 for the start, any other value for the end.
     */
    public final void showDatePicker(Calendar calendar, final int mode) {
        final Dialog dialog = new Dialog(this.context);
        // The context is cast to Activity to reach its layout inflater, so it must be an Activity.
        LinearLayout dateLayout = (LinearLayout)((Activity)this.context).getLayoutInflater().inflate(R.layout.date_picker_dialog, null);
        dialog.setContentView(dateLayout);
        // Clears the window background so only the inflated layout draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The lists must exist before any wheel gets its data below.
        this.populateLists();
        this.mode = mode;
        this.monthPicker = (WheelPicker)dateLayout.findViewById(R.id.wheel_picker_month);
        this.monthPicker.setData(this.months);
        // MONTH is zero-based, so it indexes the months list directly (0 is January).
        this.monthPicker.setSelectedItemPosition(calendar.get(Calendar.MONTH));
        // Adjust the day list to the length of the selected month
        this.monthPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(WheelPicker wheelPicker, Object object, int n) {
                // This listener reads dayPicker and yearPicker, which are assigned further down,
                // so it relies on both being set before the first selection callback.
                int n2 = DateRangeDialog.this.dayPicker.getCurrentItemPosition();
                // Positions 3, 5, 8 and 10 are April, June, September and November. The current
                // day is kept unless it falls past the month's end: choosing April while the 31st
                // (position 30) is selected moves to position 29, the 30th.
                if (n == 8 || n == 3 || n == 5 || n == 10) {
                    DateRangeDialog.this.dayPicker.setData(DateRangeDialog.this.days30);
                    if (n2 > 29) {
                        DateRangeDialog.this.dayPicker.setSelectedItemPosition(29);
                        return;
                    }
                    DateRangeDialog.this.dayPicker.setSelectedItemPosition(n2);
                    return;
                }
                if (n == 1) {
                    // For February, the year currently under the year wheel decides the length; a
                    // year divisible by 4 gets 29 days.
                    boolean bl = Integer.parseInt(DateRangeDialog.this.years.get(DateRangeDialog.this.yearPicker.getCurrentItemPosition()).trim()) % 4 == 0;
                    if (bl) {
                        DateRangeDialog.this.dayPicker.setData(DateRangeDialog.this.days29);
                        // With 29 days the last position is 28, so the 30th or 31st clamps to the
                        // 29th.
                        if (n2 > 28) {
                            DateRangeDialog.this.dayPicker.setSelectedItemPosition(28);
                            return;
                        }
                        DateRangeDialog.this.dayPicker.setSelectedItemPosition(n2);
                        return;
                    }
                    DateRangeDialog.this.dayPicker.setData(DateRangeDialog.this.days28);
                    // With 28 days the last position is 27, so the 29th, 30th or 31st clamps to
                    // the 28th.
                    if (n2 > 27) {
                        DateRangeDialog.this.dayPicker.setSelectedItemPosition(27);
                        return;
                    }
                    DateRangeDialog.this.dayPicker.setSelectedItemPosition(n2);
                    return;
                }
                // Every other month gets 31 days, so the current day position always fits.
                DateRangeDialog.this.dayPicker.setData(DateRangeDialog.this.days31);
                DateRangeDialog.this.dayPicker.setSelectedItemPosition(n2);
            }
        });
        this.dayPicker = (WheelPicker)dateLayout.findViewById(R.id.wheel_picker_day);
        // The day list follows the actual length of the calendar's month, and DAY_OF_MONTH is
        // one-based, hence the minus one.
        this.dayPicker.setData(this.daysFor(calendar));
        this.dayPicker.setSelectedItemPosition(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        this.yearPicker = (WheelPicker)dateLayout.findViewById(R.id.wheel_picker_year);
        this.yearPicker.setData(this.years);
        // The list starts ten years before the current year, so the year's index is its distance
        // from that first year.
        this.yearPicker.setSelectedItemPosition(calendar.get(Calendar.YEAR) - (Calendar.getInstance().get(Calendar.YEAR) - 10));
        // Switch February between 28 and 29 days when the year changes
        this.yearPicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(WheelPicker wheelPicker, Object object, int n) {
                boolean bl;
                // This is the newly selected year's leap status; it only matters while February
                // (position 1) is selected.
                bl = Integer.parseInt(DateRangeDialog.this.years.get(n).trim()) % 4 == 0;
                // For any other month the day list does not depend on the year and is left alone.
                if (DateRangeDialog.this.monthPicker.getCurrentItemPosition() == 1) {
                    int n2 = DateRangeDialog.this.dayPicker.getCurrentItemPosition();
                    if (bl) {
                        DateRangeDialog.this.dayPicker.setData(DateRangeDialog.this.days29);
                        // Going from 28 to 29 days, every old position still fits, so no clamp is
                        // needed here.
                        DateRangeDialog.this.dayPicker.setSelectedItemPosition(n2);
                        return;
                    }
                    DateRangeDialog.this.dayPicker.setData(DateRangeDialog.this.days28);
                    // Leaving a leap year while the 29th (position 28) is selected clamps to
                    // position 27, the 28th.
                    if (n2 > 27) {
                        DateRangeDialog.this.dayPicker.setSelectedItemPosition(27);
                        return;
                    }
                    DateRangeDialog.this.dayPicker.setSelectedItemPosition(n2);
                    return;
                }
            }
        });
        DatePicker datePicker = (DatePicker)dateLayout.findViewById(R.id.datePicker);
        // Hides the layout's DatePicker calendar view; the chosen date is read only from the
        // wheels.
        datePicker.setCalendarViewShown(false);
        dialog.show();
        ((Button)dateLayout.findViewById(R.id.btn_yesterday)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Stepping back one day from now also crosses month and year boundaries before
                // selectDate moves the wheels.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                DateRangeDialog.this.selectDate(calendar);
            }
        });
        ((Button)dateLayout.findViewById(R.id.btn_today)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                DateRangeDialog.this.selectDate(calendar);
            }
        });
        ((Button)dateLayout.findViewById(R.id.done_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The dialog closes before validation, so a rejected date leaves only the toast on
                // screen.
                dialog.dismiss();
                Calendar.getInstance().getTimeInMillis();
                // Starts from now and overwrites year, month and day from the wheels; the month
                // position is already zero-based and the day position is one less than the day.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, Integer.parseInt(DateRangeDialog.this.years.get(DateRangeDialog.this.yearPicker.getCurrentItemPosition()).trim()));
                calendar.set(Calendar.MONTH, DateRangeDialog.this.monthPicker.getCurrentItemPosition());
                calendar.set(Calendar.DAY_OF_MONTH, DateRangeDialog.this.dayPicker.getCurrentItemPosition() + 1);
                // Mode 1 puts this calendar at 23:59 and any other mode at midnight; it is used
                // only for the range check and the log line.
                if (mode == 1) {
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                }
                if (mode == 0) {
                    // Midnight of the chosen day is compared with the stored end, so choosing the
                    // end's own day passes because the end lies later that day.
                    if (calendar.compareTo(DateRangeDialog.this.fragment.endDate) > 0) {
                        Toast.makeText(DateRangeDialog.this.fragment.getActivity(), "Start date cannot be after end date", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The fragment's Calendar instance is updated in place rather than replaced,
                    // so any holder of that same instance sees the new start.
                    DateRangeDialog.this.fragment.startDate.set(Calendar.YEAR, Integer.parseInt(DateRangeDialog.this.years.get(DateRangeDialog.this.yearPicker.getCurrentItemPosition()).trim()));
                    DateRangeDialog.this.fragment.startDate.set(Calendar.MONTH, DateRangeDialog.this.monthPicker.getCurrentItemPosition());
                    DateRangeDialog.this.fragment.startDate.set(Calendar.DAY_OF_MONTH, DateRangeDialog.this.dayPicker.getCurrentItemPosition() + 1);
                    DateRangeDialog.this.fragment.startDate.set(Calendar.HOUR_OF_DAY, 0);
                    DateRangeDialog.this.fragment.startDate.set(Calendar.MINUTE, 0);
                    DateRangeDialog.this.fragment.startDate.set(Calendar.SECOND, 0);
                    DateRangeDialog.this.fragment.startDate.set(Calendar.MILLISECOND, 0);
                    DateRangeDialog.this.fragment.bindDateLabels();
                } else {
                    // In end mode, 23:59 of the chosen day is compared with the stored start, so
                    // the start's own day passes.
                    if (calendar.compareTo(DateRangeDialog.this.fragment.startDate) < 0) {
                        Toast.makeText(DateRangeDialog.this.fragment.getActivity(), "End  date cannot be before start date", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DateRangeDialog.this.fragment.endDate.set(Calendar.YEAR, Integer.parseInt(DateRangeDialog.this.years.get(DateRangeDialog.this.yearPicker.getCurrentItemPosition()).trim()));
                    DateRangeDialog.this.fragment.endDate.set(Calendar.MONTH, DateRangeDialog.this.monthPicker.getCurrentItemPosition());
                    DateRangeDialog.this.fragment.endDate.set(Calendar.DAY_OF_MONTH, DateRangeDialog.this.dayPicker.getCurrentItemPosition() + 1);
                    // The end date covers its whole day, as the fragment's first range does.
                    DateRangeDialog.this.fragment.endDate.set(Calendar.HOUR_OF_DAY, 23);
                    DateRangeDialog.this.fragment.endDate.set(Calendar.MINUTE, 59);
                    DateRangeDialog.this.fragment.endDate.set(Calendar.SECOND, 59);
                    DateRangeDialog.this.fragment.endDate.set(Calendar.MILLISECOND, 0);
                    DateRangeDialog.this.fragment.bindDateLabels();
                }
                // Reached only for an accepted date; both early returns skip it.
                DateRangeDialog.this.fragment.setButtonVisibility(View.VISIBLE);
                AppLogger.log("Selected date: " + calendar.getTime());
            }
        });
    }

    /**
     * Rebuilds every display list from scratch; the year range follows the current year at the
     * time of the call.
     */
    private void populateLists() {

        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);

        months = new ArrayList<String>();
        months.add("January");
        months.add("February");
        months.add("March");
        months.add("April");
        months.add("May");
        months.add("June");
        months.add("July");
        months.add("August");
        months.add("September");
        months.add("October");
        months.add("November");
        months.add("December");

        days28 = new ArrayList<String>();
        for (int i = 1; i <= 28; i++) {
            // Days below 10 get a leading zero, so 7 becomes "    07    ".
            if(i < 10){
                days28.add("    0" + i + "    ");
            }
            else {
                days28.add("    " + i + "    ");
            }
        }

        days29 = new ArrayList<String>();
        for (int i = 1; i <= 29; i++) {
            if(i < 10){
                days29.add("    0" + i + "    ");
            }
            else {
                days29.add("    " + i + "    ");
            }
        }

        days30 = new ArrayList<String>();
        for (int i = 1; i <= 30; i++) {
            if(i < 10){
                days30.add("    0" + i + "    ");
            }
            else {
                days30.add("    " + i + "    ");
            }
        }

        days31 = new ArrayList<String>();
        for (int i = 1; i <= 31; i++) {
            if(i < 10){
                days31.add("    0" + i + "    ");
            }
            else {
                days31.add("    " + i + "    ");
            }
        }

        years = new ArrayList<String>();
        // Inclusive at both ends, giving 11 years from current minus ten to current.
        for (int i = (currentYear-10); i<= currentYear; i++) {
            years.add("    " + i + "    ");
        }
    }

    /**
     * Moves all three wheels to the given date for the yesterday and today buttons. The day list
     * is replaced first so the new day position exists in it.
     */
    final void selectDate(Calendar calendar) {
        this.dayPicker.setData(this.daysFor(calendar));
        this.dayPicker.setSelectedItemPosition(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        this.monthPicker.setSelectedItemPosition(calendar.get(Calendar.MONTH));
        calendar.get(Calendar.YEAR);
        int found = -1;
        // Years are matched by text after trimming the padding; a year not in the list leaves the
        // year wheel where it was.
        for (int i = 0; i < years.size(); i++) {
            if(years.get(i).trim().equalsIgnoreCase(String.valueOf(calendar.get(Calendar.YEAR)))){
                found = i;
                break;
            }
        }
        if(found != -1){ //if found at all in the list
            this.yearPicker.setSelectedItemPosition(found);
        }
    }

    /**
     * Picks the day list by the month's real length from the calendar itself: a 30-day month gives
     * days30, and 31 falls to the default.
     */
    private List<String> daysFor(Calendar calendar) {
        switch (calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            case 28: return this.days28;
            case 29: return this.days29;
            case 30: return this.days30;
            default: return this.days31;
        }
    }

    /**
     * Turns a zero-based month into two-digit one-based text: 0 gives "01" and 11 gives "12".
     */
    public static String formatMonth(int month) {
        if((month+1)<10){
            return "0"+String.valueOf(month+1);
        }
        return String.valueOf(month+1);
    }

    /**
     * Pads values below 10 to two digits: 7 gives "07", while 12 stays "12".
     */
    public static String padTwoDigits(int x){
        if(x<10){
            return "0"+String.valueOf(x);
        }
        return String.valueOf(x);
    }
}
