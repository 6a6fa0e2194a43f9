/*
 * Robolectric tests that click day cells on AlertSelectDate's calendar and check the start and end
 * labels, the cell colours and what the screen hands back. The fields build and set up a fresh
 * activity for each test. Pausing it is expected to set result code 10010 with starTime and
 * endTime extras, copy the dates into SmartNeutralApplication and finish the screen.
 */
package com.evnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.evnobex.smartactivity.AlertSelectDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Choosing a date range on AlertSelectDate's CalendarView. */
@RunWith(RobolectricTestRunner.class)
public class AlertSelectDateTest {
    private final ActivityController<AlertSelectDate> controller = Robolectric.buildActivity(AlertSelectDate.class).setup();
    private final AlertSelectDate screen = controller.get();
    private final View calendar = screen.findViewById(R.id.calendarview);

    private TextView tap(String text) {
        TextView view = Views.withText(calendar, text);
        view.performClick();
        return view;
    }

    /**
     * Formats, as yyyy-MM-dd, a day of the month that lies monthsAhead after the current one; in
     * March, day(1, 5) gives the 5th of April.
     */
    private static String day(int monthsAhead, int dayOfMonth) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, monthsAhead);
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private String label(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int background(TextView cell) {
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    @Test
    public void twoTapsFillTheLabelsAndLeavingReturnsTheRange() {
        TextView start = tap("10");
        TextView end = tap("20");
        assertEquals(day(0, 10), label(R.id.tv_startime));
        assertEquals(day(0, 20), label(R.id.tv_endtime));
        // Day 15, inside the range, gets a colour that differs from the start's and is not
        // transparent, while 25, past the end, stays transparent.
        int between = background(Views.withText(calendar, "15"));
        assertNotEquals(background(start), background(end));
        assertNotEquals(background(start), between);
        assertNotEquals(Color.TRANSPARENT, between);
        assertEquals(Color.TRANSPARENT, background(Views.withText(calendar, "25")));

        controller.pause();
        assertEquals(10010, shadowOf(screen).getResultCode());
        assertEquals(day(0, 10), shadowOf(screen).getResultIntent().getStringExtra("starTime"));
        assertEquals(day(0, 20), shadowOf(screen).getResultIntent().getStringExtra("endTime"));
        assertEquals(day(0, 10), SmartNeutralApplication.HistorySelectdStarTime);
        assertEquals(day(0, 20), SmartNeutralApplication.HistorySelectdEndTime);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEarlierTapMovesTheStartAndATapAfterARangeStartsANewOne() {
        tap("20");
        // A day earlier than the open start replaces it as the start.
        tap("10");
        assertEquals(day(0, 10), label(R.id.tv_startime));
        // The > cell shows the next month, so day 5 there closes the range begun on the 10th.
        tap(">");
        tap("5");
        assertEquals(day(1, 5), label(R.id.tv_endtime));
        // A tap after a complete range starts a new one, so the result holds starTime and no
        // endTime.
        tap("25");
        assertEquals(day(1, 25), label(R.id.tv_startime));

        controller.pause();
        assertEquals(day(1, 25), shadowOf(screen).getResultIntent().getStringExtra("starTime"));
        assertNull(shadowOf(screen).getResultIntent().getStringExtra("endTime"));
    }
}
