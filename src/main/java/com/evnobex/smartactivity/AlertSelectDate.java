/*
 * Shows a calendar for choosing a start and an end date and hands the pair back to the screen that
 * opened it. The calendar's start and end callbacks keep starTime and endTime as yyyy-MM-dd
 * strings, or null when the calendar reports a cleared date, and echo them into the two labels.
 * onPause then returns both as extras with result code 10010, copies them into static fields on
 * SmartNeutralApplication and finishes, so any pause ends the screen.
 */
package com.evnobex.smartactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnobex.R;
import com.evnobex.SmartNeutralApplication;
import com.evnobex.customeditview.selectDate.CalendarView;
import com.evnobex.tools.DateUtils;

import java.util.Date;

/**
 * 选择起止日期页面
 */

public class AlertSelectDate extends Activity {
    private final String TAG = this.getClass().getSimpleName();

    CalendarView calendarview;
    TextView tvTitleRight, tvTitleLeft, tvEndtime, tvStartime;
    RelativeLayout layoutTitleRight, layoutTitleLeft;
    FrameLayout layoutLine;
    ImageView ivTitleBack;
    TextView tvTitle;

    /**
     * Each of these is written only by its calendar callback and read in onPause; it stays null
     * until a date is chosen.
     */
    private String starTime;
    private String endTime;
    private boolean isSelectOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 锁屏时显示、点亮屏幕、解除锁屏并保持常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_alert_select_date);

        calendarview = findViewById(R.id.calendarview);
        tvEndtime = findViewById(R.id.tv_endtime);
        tvStartime = findViewById(R.id.tv_startime);
        layoutLine = findViewById(R.id.layout_line);

        initView();
    }

    private void initView() {
        calendarview.setETimeSelListener(new CalendarView.CalendatEtimSelListener() {
            @Override
            public void onETimeSelect(Date date) {
                if (date != null) {
                    endTime = DateUtils.formatData(date, "yyyy-MM-dd");
                    tvEndtime.setText(endTime);
                } else {
                    // A cleared date resets the stored value, but the label keeps the last text it
                    // showed.
                    endTime = null;
                }

            }
        });
        calendarview.setSTimeSelListener(new CalendarView.CalendarSTimeSelListener() {
            @Override
            public void onSTimeSelect(Date date) {
                if (date != null) {
                    starTime = DateUtils.formatData(date, "yyyy-MM-dd");
                    tvStartime.setText(starTime);
                } else {
                    starTime = null;
                }

            }
        });

        calendarview.setCalendaSelListener(new CalendarView.CalendaSelListener() {
            @Override
            public void selectStatus(boolean isSelOk) {
                isSelectOk = isSelOk;
            }
        });


    }


    /**
     * Leaving the app before both dates are picked still returns the current values, and a date
     * not yet picked arrives as a null extra. The static copies let other screens read the last
     * range without going through this result.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: " + starTime + "============================" + endTime);
        Intent intent = new Intent();
        intent.putExtra("starTime", starTime);
        intent.putExtra("endTime", endTime);

        SmartNeutralApplication.HistorySelectdStarTime = starTime;
        SmartNeutralApplication.HistorySelectdEndTime = endTime;

        setResult(10010, intent);
        finish();

    }
}
