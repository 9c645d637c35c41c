/*
 * Finishes the date-then-time pick by storing the hour and minute on the fragment, formatting the
 * full value into the target view and keeping that text in the matching start or end field.
 */
package com.belvivo.dataschool;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Locale;

class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

    final DatePickerListener dateListener;

    TimePickerListener(DatePickerListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        dateListener.fragment.pickedHour = hourOfDay;
        dateListener.fragment.pickedMinute = minute;

        // Fields are zero-padded to two digits, so month 3, day 7, hour 9 and minute 5 follow the
        // year as -03-07 09:05.
        String fmt = "%d-%02d-%02d %02d:%02d";
        String formatted = String.format(
                Locale.CHINA,
                fmt,
                dateListener.fragment.pickedYear,
                dateListener.fragment.pickedMonth,
                dateListener.fragment.pickedDay,
                dateListener.fragment.pickedHour,
                dateListener.fragment.pickedMinute
        );

        dateListener.targetView.setText(formatted);

        // The text is kept so that onCreateView can restore it if the fragment's view is
        // recreated.
        if (dateListener.targetView.equals(dateListener.fragment.startTimeView)) {
            dateListener.fragment.startTimeText = formatted;
        } else if (dateListener.targetView.equals(dateListener.fragment.endTimeView)) {
            dateListener.fragment.endTimeText = formatted;
        }
    }
}
