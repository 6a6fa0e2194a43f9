/*
 * Builds its whole grid once in the constructor: a header with the month title between two arrows,
 * a row of weekday names and six rows of seven day cells. showMonth relabels the 42 cells for the
 * month held in month, storing each day's midnight Date as the cell's tag and colouring cells from
 * start and end. A tap on a tagged cell goes through select, which updates the range, tells the
 * three listeners and redraws.
 */
package com.evnobex.customeditview.selectDate;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnobex.tools.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A month of days for choosing a date range, with arrows to the previous and the next month. The
 * first tap picks the start; a tap on or after the start picks the end; a tap before the start, or
 * after a complete range, picks a new start. The start, the end and the days between are marked.
 */
public class CalendarView extends LinearLayout {
    private static final int START_COLOR = 0xFF2E7D32;
    private static final int END_COLOR = 0xFFC62828;
    private static final int RANGE_COLOR = 0xFFC8E6C9;
    private static final String[] WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};

    public interface CalendarSTimeSelListener {
        void onSTimeSelect(Date date);
    }

    public interface CalendatEtimSelListener {
        void onETimeSelect(Date date);
    }

    public interface CalendaSelListener {
        void selectStatus(boolean isSelOk);
    }

    /** Midnight of the first day of the month shown. */
    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    /**
     * Filled row by row, so index 0 is the Sunday cell of the top week and index 41 the Saturday
     * of the sixth.
     */
    private final List<TextView> dayCells = new ArrayList<>();
    /**
     * start and end are midnight Dates taken from cell tags; end is null until a range is complete
     * and is never before start.
     */
    private Date start;
    private Date end;
    private CalendarSTimeSelListener sTimeSelListener;
    private CalendatEtimSelListener eTimeSelListener;
    private CalendaSelListener calendaSelListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Day 1 at midnight: every cell date is built from a clone of this, so dates compare equal
        // to start and end by value, and adding months never spills into a following month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);

        LinearLayout header = row();
        header.addView(arrow("<", -1), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        title = cell();
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(arrow(">", 1), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LinearLayout weekdays = row();
        for (String weekday : WEEKDAYS) {
            TextView name = cell();
            name.setText(weekday);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Six weeks always suffice: a month starting on a Saturday needs 6 leading blanks plus at
        // most 31 days, 37 of the 42 cells.
        for (int week = 0; week < 6; week++) {
            LinearLayout days = row();
            for (int weekday = 0; weekday < 7; weekday++) {
                TextView day = cell();
                day.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank cells carry a null tag, so taps on them do nothing.
                        if (v.getTag() != null) {
                            select((Date) v.getTag());
                        }
                    }
                });
                days.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                dayCells.add(day);
            }
        }
        showMonth();
    }

    public void setSTimeSelListener(CalendarSTimeSelListener listener) {
        sTimeSelListener = listener;
    }

    public void setETimeSelListener(CalendatEtimSelListener listener) {
        eTimeSelListener = listener;
    }

    public void setCalendaSelListener(CalendaSelListener listener) {
        calendaSelListener = listener;
    }

    /**
     * All three listeners are called without a null check, so they must be set before the first
     * tap.
     */
    private void select(Date day) {
        // Tapping the start again gives a one-day range, since that day is not before start.
        if (start == null || end != null || day.before(start)) {
            start = day;
            end = null;
            sTimeSelListener.onSTimeSelect(day);
            // A new start clears the end in the listener too and reports the range as incomplete.
            eTimeSelListener.onETimeSelect(null);
            calendaSelListener.selectStatus(false);
        } else {
            end = day;
            eTimeSelListener.onETimeSelect(day);
            calendaSelListener.selectStatus(true);
        }
        showMonth();
    }

    private void showMonth() {
        title.setText(DateUtils.formatData(month.getTime(), "yyyy年MM月"));
        // DAY_OF_WEEK counts from SUNDAY as 1, so a month starting on a Wednesday gives 3: cells 0
        // to 2 stay blank and cell 3 shows day 1.
        int firstCell = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int daysInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar day = (Calendar) month.clone();
        for (int i = 0; i < dayCells.size(); i++) {
            TextView cell = dayCells.get(i);
            int dayOfMonth = i - firstCell + 1;
            // Cells before day 1 or after the month's last day are blanked and untagged.
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                cell.setText("");
                cell.setTag(null);
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Date date = day.getTime();
            cell.setText(String.valueOf(dayOfMonth));
            cell.setTag(date);
            int background = Color.TRANSPARENT;
            // Start is checked first, so a one-day range shows the start colour; only days
            // strictly between start and end get the range colour.
            if (date.equals(start)) {
                background = START_COLOR;
            } else if (date.equals(end)) {
                background = END_COLOR;
            } else if (start != null && end != null && date.after(start) && date.before(end)) {
                background = RANGE_COLOR;
            }
            cell.setBackgroundColor(background);
            // White text only on the two strong colours, black everywhere else.
            cell.setTextColor(background == START_COLOR || background == END_COLOR ? Color.WHITE : Color.BLACK);
        }
    }

    private TextView arrow(String text, final int months) {
        TextView arrow = cell();
        arrow.setText(text);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add carries across years: -1 from January gives December of the year
                // before.
                month.add(Calendar.MONTH, months);
                showMonth();
            }
        });
        return arrow;
    }

    private TextView cell() {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.BLACK);
        // 10 density-independent pixels converted to pixels: at density 2 that is 20.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        cell.setPadding(0, padding, 0, padding);
        return cell;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        // Each row is appended to this view at once, so rows stack in the order they are created.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
