/*
 * Takes the date picked in a date dialog, stores it on the fragment, and then opens a time dialog.
 * The time chosen there completes the value shown in the target view.
 */
package com.belvivo.dataschool;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

class DatePickerListener implements DatePickerDialog.OnDateSetListener {

    final LeaveFragment fragment;
    final TextView targetView;
    final Calendar calendar;

    DatePickerListener(LeaveFragment fragment, TextView targetView, Calendar calendar) {
        this.fragment = fragment;
        this.targetView = targetView;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        fragment.pickedYear = year;
        // The dialog counts months from 0, so a reported 4 is stored as 5 for display.
        fragment.pickedMonth = monthOfYear + 1;
        fragment.pickedDay = dayOfMonth;

        new TimePickerDialog(fragment.getActivity(), new TimePickerListener(this),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }
}
