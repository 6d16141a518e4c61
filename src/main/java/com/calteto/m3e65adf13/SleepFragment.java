/*
 * Sleep-timer screen: the user picks hours and minutes, Start hands the total to
 * ConfigSingleton.setCountDownTimer and runs a local CountDownTimer that only refreshes an
 * hh:mm:ss label, and Stop cancels both. When the view is created while ConfigSingleton still
 * holds a timer, the label resumes from getCountDownRemains(). The button text doubles as the
 * state: hidePickers sets it to Stop, showPickers to Start, and onClick reads it back.
 */
package com.calteto.m3e65adf13;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {
    View v;
    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;
    ConfigSingleton config;
    /**
     * Drives the label only; set to null in onFinish.
     */
    CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);

        // Ranges of 0 to 23 hours and 0 to 59 minutes, without wrap, cap a timer at 23 h 59 min.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A non-null ConfigSingleton timer means a countdown is in progress, so the view opens in
        // its running layout.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // contentEquals compares the button's CharSequence text with Stop, which means a
                // countdown is running.
                if("Stop".contentEquals(timerBtn.getText())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // Total in ms, e.g. 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000; both
                    // pickers at 0 give 0 ms.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    private void startTimer(long milliseconds) {
        // Ticks every 1000 ms; each tick rewrites the label.
        countDownTimer = new CountDownTimer(milliseconds, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each field subtracts the larger units: 3,725,000 ms gives 1 h, 62 − 60 = 2 min,
                // 3725 − 3720 = 5 s, shown as 01:02:05.
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );

                sleepTimer.setText(hms);
            }

            // Clears the field and returns to the picker layout and Start label.
            public void onFinish() {
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * Confirmation only; OK does nothing beyond the dialog's own dismissal.
     */
    public void showMsg(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("Sleep Timer Set");
        alertDialog.setMessage("Your sleep timer has been set.");

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.create().show();
    }

    @Override
    public void onDestroyView() {
        // The countdown drives this view only; a new view resumes it from ConfigSingleton.
        if(countDownTimer != null) countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
