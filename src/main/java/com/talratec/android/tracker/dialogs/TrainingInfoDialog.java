/*
 * Shows a summary of one training session as a table of label and value rows, built from a Bundle
 * handed to newInstance. It either shows a stored area description or offers a text field for
 * entering one. newInstance packs every input into the fragment arguments, and onCreateView reads
 * them back, builds the rows in an order chosen by the locator flag, and wires the two buttons.
 * The listener is not part of the arguments, so the caller must set it after creation. When the
 * state is saved the listener is parked in a static holder, and it is read back from there when
 * the view is rebuilt from saved state.
 */
package com.talratec.android.tracker.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TrainingInfoDialog extends android.support.v4.app.DialogFragment {
    /**
     * Starts true and is not changed in this class, so updateOkButton keeps OK enabled even for
     * blank input while it stays true.
     */
    private boolean allowEmptyInput = true;
    private Button cancelButton;
    private EditResultListener listener;
    private EditText inputField;
    private Button okButton;
    private View rootView;

    /**
     * All inputs go into the arguments Bundle so they survive fragment re-creation. trainingData
     * must hold startTime and endTime as int seconds plus the measure keys read in onCreateView,
     * and it may hold areaDescription. isLocator selects the longer row set.
     */
    public static TrainingInfoDialog newInstance(String title, String label1, String posButton, String negButton, Bundle trainingData, boolean isLocator) {
        TrainingInfoDialog dialog = new TrainingInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("label1", label1);
        bundle.putString("text1", null);
        bundle.putString("posButton", posButton);
        bundle.putString("negButton", negButton);
        bundle.putBundle("trainingData", trainingData);
        bundle.putBoolean("isLocator", isLocator);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Needed because the listener cannot travel in the arguments; after re-creation it comes from
     * ListenerHolder instead.
     */
    public final void setListener(EditResultListener listener) {
        this.listener = listener;
    }

    // Keeps the listener so it can be restored when the view is re-created from saved state
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // The holder has a single static slot, so if several of these dialogs save state, the last
        // one saved decides which listener every rebuilt dialog gets.
        ListenerHolder.getInstance().setListener(this.listener);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * OK is enabled when empty input is allowed; otherwise only when the trimmed text has at least
     * one character, so "   " disables it. It runs once while the view is built and again after
     * every edit through inputWatcher, and it needs okButton and inputField to be assigned first.
     */
    private void updateOkButton() {
        if (this.allowEmptyInput) {
            this.okButton.setEnabled(true);
        } else if (this.inputField.getText().toString().trim().length() > 0) {
            this.okButton.setEnabled(true);
        } else {
            this.okButton.setEnabled(false);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation the listener from setListener is kept; only a rebuild from saved state
        // takes it from the holder.
        if (savedInstanceState != null) {
            this.listener = ListenerHolder.getInstance().getListener();
        }
        // The title argument is read here, but the dialog title is actually set from
        // areaDescription further down.
        getArguments().getString("title");
        String label1 = getArguments().getString("label1");
        String posButton = getArguments().getString("posButton");
        String negButton = getArguments().getString("negButton");
        Bundle trainingData = getArguments().getBundle("trainingData");
        // Each code selects one row in display order: 7 start, 8 end, 1 duration, 2 distance, 5
        // average speed. The locator set adds 3, 4 and 9 (max distance, bark rate, bark duration)
        // before average speed. Code 6 has no case, so it yields no row.
        int[] m = getArguments().getBoolean("isLocator", false) ? new int[]{7, 8, 1, 2, 3, 4, 9, 5, 6} : new int[]{7, 8, 1, 2, 5, 6};
        // Converts 5 dp to pixels, rounding to nearest: density 2.0 gives 10.5, truncated to 10;
        // density 1.5 gives 8.
        int px5 = (int) ((getActivity().getResources().getDisplayMetrics().density * 5.0f) + 0.5f);

        this.rootView = inflater.inflate(com.talratec.android.tracker.R.layout.training_info, container, false);
        TableLayout tableLayout = (TableLayout) this.rootView.findViewById(com.talratec.android.tracker.R.id.trainingInfo_tableLayout);
        // Width 0 with weight 0.5 and WRAP_CONTENT height, with 5 dp side margins. This one
        // instance is shared by every data row view.
        TableRow.LayoutParams paramsDataViews = new TableRow.LayoutParams(0, -2, 0.5f);
        paramsDataViews.setMargins(px5, 0, px5, 0);
        // An empty full-width row goes in first. The same MATCH_PARENT/WRAP_CONTENT params object
        // is reused for every later row.
        TableRow tableRow = new TableRow(getActivity());
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(-1, -2);
        tableRow.setLayoutParams(layoutParams);
        tableLayout.addView(tableRow);
        // 24-hour clock in the device's default time zone and locale, so the same seconds value
        // can show different times on different devices.
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        // The int seconds are widened to long before multiplying; in int arithmetic any value
        // above about 2,147,483 would overflow when multiplied by 1000. The one Date object is
        // reused, so the start time must be formatted before it is reset to the end time.
        date.setTime(((long) trainingData.getInt("startTime")) * 1000);
        String stringStartTime = formatTime.format(date);
        date.setTime(((long) trainingData.getInt("endTime")) * 1000);
        String stringEndTime = formatTime.format(date);
        // Every listed code inflates its own label/value view. Codes without a case leave row null
        // and add nothing.
        for (int i : m) {
            View row = null;
            switch (i) {
                case 1:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_training_duration, ""));
                    TRSWApplication.getUnitSettings();
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(MeasureUtils.formatHms(trainingData.getInt("duration")));
                    break;
                case 2:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_info_distance_moved));
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(String.format("%.2f", trainingData.getDouble("distance") / 1000) + " " + TRSWApplication.getUnitSettings().distanceUnit());
                    break;
                case 3:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_training_max_distance));
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(String.format("%.2f", trainingData.getDouble("maxDistance") / 1000) + " " + TRSWApplication.getUnitSettings().distanceUnit());
                    break;
                case 4:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_info_bark_rate)+" ("+getString(com.talratec.android.tracker.R.string.general_info_average)+")");
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(trainingData.getInt("avgBark") + " " + getString(com.talratec.android.tracker.R.string.general_info_unit_barkspermin));
                    break;
                case 5:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_info_average_speed));
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(String.format("%.1f", trainingData.getDouble("avgSpeed")) + " " + TRSWApplication.getUnitSettings().speedUnit());
                    break;
                case 7:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_training_start_time));
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(stringStartTime);
                    break;
                case 8:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_training_end_time));
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(stringEndTime);
                    break;
                case 9:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_info_bark_duration));
                    TRSWApplication.getUnitSettings();
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(MeasureUtils.formatHms(trainingData.getInt("barkDuration")));
                    break;
                case 10:
                    row = inflater.inflate(com.talratec.android.tracker.R.layout.training_info_field_text, null);
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_label)).setText(getString(com.talratec.android.tracker.R.string.general_info_silent));
                    TRSWApplication.getUnitSettings();
                    ((TextView) row.findViewById(com.talratec.android.tracker.R.id.training_value)).setText(MeasureUtils.formatHms(trainingData.getInt("silentDuration")));
                    break;
                default:
                    break;
            }
            // Each data view gets its own new TableRow, so the table has one item per row.
            if (row != null) {
                tableRow = new TableRow(getActivity());
                tableRow.setLayoutParams(layoutParams);
                tableLayout.addView(tableRow);
                tableRow.addView(row, paramsDataViews);
            }
        }
        this.okButton = (Button) this.rootView.findViewById(com.talratec.android.tracker.R.id.button_ok);
        this.cancelButton = (Button) this.rootView.findViewById(com.talratec.android.tracker.R.id.button_cancel);
        this.inputField = (EditText) this.rootView.findViewById(com.talratec.android.tracker.R.id.editText_text1);
        TextView textViewDescription = (TextView) this.rootView.findViewById(com.talratec.android.tracker.R.id.textView_description);
        // Without a stored description, the editable field is shown, watched and focused. With
        // one, the field is hidden and the description is shown read-only, and no watcher is
        // attached.
        if (!trainingData.containsKey("areaDescription")) {
            textViewDescription.setVisibility(View.GONE);
            this.inputField.setVisibility(View.VISIBLE);
            this.inputField.addTextChangedListener(this.inputWatcher);
            this.inputField.requestFocus();
        } else {
            this.inputField.setVisibility(View.GONE);
            textViewDescription.setText(trainingData.getString("areaDescription"));
            textViewDescription.setVisibility(View.VISIBLE);
        }

        this.rootView.findViewById(com.talratec.android.tracker.R.id.textView_label1).setVisibility(View.VISIBLE);
        ((TextView) this.rootView.findViewById(com.talratec.android.tracker.R.id.textView_label1)).setText(label1);
        // Bundle.getString returns null for a missing key, so the dialog has no title text when
        // there is no areaDescription.
        getDialog().setTitle(trainingData.getString("areaDescription"));
        // Sets the initial enabled state; this must come after okButton and inputField are found.
        updateOkButton();
        this.okButton.setText(posButton);
        this.cancelButton.setText(negButton);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The trimmed text goes to the listener with null as the second argument. In
                // description mode the hidden field's text is still sent. The dialog is dismissed
                // whether or not a listener exists.
                if (TrainingInfoDialog.this.listener != null && TrainingInfoDialog.this.inputField != null) {
                    TrainingInfoDialog.this.listener.onTextConfirmed(TrainingInfoDialog.this.inputField.getText().toString().trim(), null);
                }
                Dialog d = TrainingInfoDialog.this.getDialog();
                if (d != null) {
                    d.dismiss();
                }
            }
        });
        // Cancel only dismisses; the listener is not told.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Dialog d = TrainingInfoDialog.this.getDialog();
                if (d != null) {
                    d.dismiss();
                }
            }
        });
        return this.rootView;
    }

    /**
     * A field initializer, so it exists before onCreateView attaches it. Only afterTextChanged
     * acts, re-checking the OK state once per edit.
     */
    private final TextWatcher inputWatcher = new TextWatcher() {
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public final void afterTextChanged(Editable s) {
            TrainingInfoDialog.this.updateOkButton();
        }
    };

    /**
     * Created on the first getInstance call and kept in a static field, so one listener slot is
     * shared by every instance of this dialog for the life of the process.
     */
    private static final class ListenerHolder {
        private static ListenerHolder instance;
        private EditResultListener listener;

        static ListenerHolder getInstance() {
            if (instance == null) {
                instance = new ListenerHolder();
            }
            return instance;
        }

        final EditResultListener getListener() {
            return this.listener;
        }

        final void setListener(EditResultListener listener) {
            this.listener = listener;
        }
    }
}
