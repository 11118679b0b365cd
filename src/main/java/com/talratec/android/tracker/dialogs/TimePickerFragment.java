/*
 * Wraps a 24-hour TimePickerDialog in a fragment whose starting hour and minute travel in the
 * fragment arguments. The time-set listener is not in the arguments, so onSaveInstanceState parks
 * it in a static holder and onCreateDialog takes it back whenever it receives a saved bundle.
 */
package com.talratec.android.tracker.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

/**
 * Shows a basic 24-hour Time Picker Dialog. Create it with newInstance(hour, minute)
 * and set the callback with setListener().
 */
public final class TimePickerFragment extends android.support.v4.app.DialogFragment {
    
    /**
     * Must be set before onCreateDialog runs, because it is handed to the dialog only when the
     * dialog is built.
     */
    private TimePickerDialog.OnTimeSetListener listener;
    
    public static TimePickerFragment newInstance(int hour, int minute) {
        TimePickerFragment f = new TimePickerFragment();
        
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        f.setArguments(args);
        
        return f;
    }
    
    public final void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        TimePickerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // the dialog is being recreated: restore the listener
            listener = TimePickerHolder.getInstance().getListener(); 
        }
        
        // The final true selects 24-hour display; the starting time is always read from the
        // arguments.
        return new TimePickerDialog(getActivity(), this.listener,
            getArguments().getInt("hour"), getArguments().getInt("minute"),
            true);
    }
    
    /**
     * Holder for the OnTimeSetListener listener (used to survive recreation of the dialog)
     */
    private static final class TimePickerHolder {
        
        /**
         * One static holder is shared by every TimePickerFragment, so the most recent save
         * determines which listener a recreated picker gets.
         */
        private static TimePickerHolder instance;
        private TimePickerDialog.OnTimeSetListener listener;
        
        static TimePickerHolder getInstance() {
            if (instance == null) {
                instance = new TimePickerHolder();
            }
            return instance;
        }
        
        final TimePickerDialog.OnTimeSetListener getListener() {
            return listener;
        }
        
        final void setListener(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }
        
    }
}
