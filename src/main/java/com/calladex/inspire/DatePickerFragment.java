package com.calladex.inspire;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * The picked date is ignored, because onDateSet is empty.
 */
public class DatePickerFragment  extends DialogFragment implements  DatePickerDialog.OnDateSetListener { 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker 
        final Calendar c = Calendar.getInstance(); 
        int year = c.get(Calendar.YEAR); 
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
        int month = c.get(Calendar.MONTH); 
        int day = c.get(Calendar.DAY_OF_MONTH); 

        // Create a new instance of DatePickerDialog and return it 
        return new DatePickerDialog(getActivity(), this,year, month, day); 
    } 
    
    public void onDateSet(DatePicker view, int year, int month, int day) { 
    } 
}
