/*
 * Shows live figures for one tracked target's training session in a table and drives starting,
 * pausing, resuming and stopping it. onCreate picks the target and the ordered list of field ids.
 * onCreateView inflates one view per id into table rows and stores each in the views map under
 * that id, and updateValues fills those views from the target's TrainingData. The map is shared
 * with SaveCallback, which resets the rows after a stop is confirmed. While the fragment is
 * resumed, a handler task refreshes the duration every 450 ms, and a local broadcast receiver
 * reruns updateValues for intents about this target.
 */
package com.talratec.android.tracker.targetinfo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.dialogs.TrainingInfoDialog;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.TrainingData;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class TargetInfoFragment2 extends Fragment {

    /**
     * The left button starts, pauses and continues the session, and the right button stops it.
     * Both look up the button row under id 6 and the duration row under id 1, so those views must
     * be in the map.
     */
    private final View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(
                View v) {

            if (v.getId() == R.id.left) {

                TrainingData trainingData = target.getTrainingData();
                TrackPoint location = target.getStartPoint();

                // Without a start point the press changes nothing, not even the button labels.
                if (location != null) {

                    final View view = views.get(6);

                    final Button left = (Button) view.findViewById(R.id.left);
                    final Button right = (Button) view.findViewById(R.id.right);

                    right.setVisibility(View.VISIBLE);
                    // A started session toggles between running and paused, and each label shows
                    // what the next press will do. For example, after a pause the left button
                    // reads continue and the status reads paused.
                    if (trainingData == null || trainingData.hasStarted()) {
                        if (!trainingData.isPaused()) {

                            TextView textView = (TextView) views.get(1).findViewById(R.id.targetInfo_label);
                            textView.setText(getString(R.string.general_training_duration, getString(R.string.general_training_pause).toUpperCase()));

                            left.setText(getString(R.string.general_training_continue));

                            // Pause, resume and start all take the server time, the same clock
                            // that getDuration is read against in refreshTask and updateValues.
                            trainingData.pause(TRSWApplication.getServerTime());

                        } else {

                            TextView textView = (TextView) views.get(1).findViewById(R.id.targetInfo_label);
                            textView.setText(getString(R.string.general_training_duration, getString(R.string.general_training_on_going).toUpperCase()));

                            left.setText(getString(R.string.general_training_pause));
                            trainingData.resume(TRSWApplication.getServerTime());

                        }
                    } else {

                        // In this branch the session has not started yet: it starts at the
                        // target's start point, and the labels change to stop on the right and
                        // pause on the left.
                        TextView textView = (TextView) views.get(1).findViewById(R.id.targetInfo_label);
                        textView.setText(getString(R.string.general_training_duration, getString(R.string.general_training_on_going).toUpperCase()));

                        right.setText(getString(R.string.general_training_stop));
                        left.setText(getString(R.string.general_training_pause));

                        trainingData.start(TRSWApplication.getServerTime(), location);

                    }
                }
            } else if (v.getId() == R.id.right) {
                // Stop only relabels the rows as paused here; the training data itself is reset by
                // SaveCallback once the dialog is confirmed.
                final View view = views.get(6);

                final Button left = (Button) view.findViewById(R.id.left);

                TextView textView = (TextView) views.get(1).findViewById(R.id.targetInfo_label);
                textView.setText(getString(R.string.general_training_duration, getString(R.string.general_training_pause).toUpperCase()));
                left.setText(getString(R.string.general_training_continue));


                TrainingData trainingData = target.getTrainingData();
                // toBundle gets the current server time and the start point. The device id, label
                // and training name are added afterwards, and the same bundle goes to both the
                // dialog and SaveCallback.
                Bundle bundle = trainingData.toBundle(TRSWApplication.getServerTime(), target.getStartPoint());

                bundle.putInt("deviceid", target.getLiveData().getDeviceId());
                bundle.putString("displayName", target.getLabel());
                bundle.putString("name", trainingName);
                final TrainingInfoDialog dialog = TrainingInfoDialog.newInstance(getString(R.string.general_training), getString(R.string.general_description), getString(R.string.general_save), getString(R.string.general_cancel), bundle, target.isHidden());
                // SaveCallback holds this fragment, so it can still reach target and views after
                // the dialog closes.
                dialog.setListener(new SaveCallback(TargetInfoFragment2.this, bundle));

                dialog.show(getFragmentManager(), "TraininCompeletedDialog");

            }
        }

    };

    /**
     * Updates only the duration value, then reposts itself, so it keeps running every 450 ms until
     * onPause removes it. If the duration view is missing, the update is skipped but the repost
     * still happens.
     */
    private final Runnable refreshTask = new Runnable() {

        public void run() {

            final View view = views.get(1);

            if (view != null) {

                TrainingData trainingData = target.getTrainingData();

                TextView value = (TextView) view.findViewById(R.id.targetInfo_value);
                TRSWApplication.getUnitSettings();
                value.setText(MeasureUtils.formatHms(trainingData.getDuration(TRSWApplication.getServerTime())));


            }

            handler.postDelayed(this, 450L);

        }

    };

    private final Handler handler = new Handler();
    /**
     * Row views keyed by field id, where the labels show 1 as duration, 2 as distance moved, 3 as
     * max distance, 4 as bark rate, 5 as average speed, 6 as the buttons, 7 as bark status and 8
     * as bark duration. The map is filled by onCreateView and read by updateValues, the button
     * listener and SaveCallback.
     */
    final HashMap<Integer, View> views = new HashMap<Integer, View>();
    private TableLayout tableLayout;
    private int columnCount;
    /**
     * Field ids in display order, chosen in onCreate by whether the target is hidden.
     */
    private int[] rowOrder;
    private int padding;
    /**
     * Taken from the fragment arguments, added to the save bundle and written to preferences in
     * onPause.
     */
    private String trainingName = "";
    private SharedPreferences prefs = null;

    TrackerBase target;
    private IntentFilter intentFilter;
    private LocalBroadcastManager broadcastManager = null;
    private BroadcastReceiver receiver = null;

    public TargetInfoFragment2() {
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The target id and the training name both come from the fragment arguments.
        final int targetId = getArguments().getInt("targetId");
        trainingName = getArguments().getString("name");

        TargetService targetService = TRSWApplication.getTargetService();
        if (targetService != null) {
            BaseTarget baseTarget = targetService.findTargetById(targetId);
            // If the target is found but not visible on the map, or not found at all, the code
            // falls back to the service's target repository, used here as the TrackerBase.
            if (baseTarget != null && baseTarget.isVisibleOnMap()) {
                target = (TrackerBase) baseTarget;
            } else {
                target = targetService.getTargetRepository();
            }
        } else {
            target = null;
        }

        // With no target the host activity is finished and setup stops, so rowOrder, the receiver
        // and padding stay unset; onResume checks target before it registers anything.
        if (target == null) {
            getActivity().finish();
            return;
        }

        // Hidden targets get all eight fields with the buttons last. Other targets get duration,
        // distance moved, average speed and the buttons.
        if (target.isHidden()) {
            rowOrder = new int[]{1, 2, 3, 4, 5, 7, 8, 6};
        } else {
            rowOrder = new int[]{1, 2, 5, 6};
        }
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.talratec.android.target.LOC_UPDATE");

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The action is mapped to a numeric code. Only code 101 is handled, and only when
                // the intent's targetId extra matches this target; the extra defaults to -1 when
                // absent.
                Integer ccode = TrackerConstants.actionCodes.get(intent.getAction());
                if (ccode != null) {
                    switch (ccode) {
                        case 101:
                            int id = intent.getIntExtra("targetId", -1);
                            if (id == target.getTargetId()) {

                                updateValues();

                            }
                            break;
                    }
                }
            }
        };

        final float scale = getActivity().getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels with rounding: at density 2.0, 5 * 2 + 0.5 = 10.5, which the
        // cast turns into 10.
        padding = (int) (5 * scale + 0.5f);

        final Display display = getActivity().getWindowManager().getDefaultDisplay();

        // When the display is wider than it is tall, three fields fit in a row; otherwise two.
        if (display.getWidth() > display.getHeight()) {
            columnCount = 3;
        } else {
            columnCount = 2;
        }

    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.target_info, container, false);

        // Zero width with weight 0.5 makes the fields in a row share its width equally, and the
        // side margins use the padding from onCreate.
        final TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
        params.setMargins(padding, 0, padding, 0);

        tableLayout = (TableLayout) root.findViewById(R.id.targetInfo_tableLayout);

        // Starting row, which a field that does not force a new row fills while column is below
        // columnCount.
        TableRow tableRow = new TableRow(getActivity());
        TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(layoutParams2);
        tableLayout.addView(tableRow);

        final TrainingData trainingData = target.getTrainingData();

        if (rowOrder != null) {

            int column = 0;
            View view = null;
            // Example for a hidden target in portrait, with columnCount 2. Ids 1, 2 and 3 each
            // force their own row and set column to 10. For id 4, column 10 is not below 2, so it
            // opens a new row with column 1. Id 5 joins that row and column becomes 2. Id 7 opens
            // another row, id 8 joins it, and id 6 forces its own row.
            for (int id : rowOrder) {
                view = null;
                boolean newRow = false;

                switch (id) {
                    case 1: {
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        // Before the session starts, the duration label shows no status; after
                        // that it shows on-going or paused.
                        if (trainingData != null && !trainingData.hasStarted()) {

                            newRow = true;
                            TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                            textView.setText(getString(R.string.general_training_duration, ""));
                        } else {
                            newRow = true;
                            if (!trainingData.isPaused()) {
                                TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                                textView.setText(getString(R.string.general_training_duration, getString(R.string.general_training_on_going).toUpperCase()));
                            } else {
                                TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                                textView.setText(getString(R.string.general_training_duration, getString(R.string.general_training_pause).toUpperCase()));
                            }
                        }
                        break;
                    }

                    case 2: {
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        newRow = true;
                        TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                        textView.setText(getString(R.string.general_info_distance_moved));


                        textView = (TextView) view.findViewById(R.id.targetInfo_unit);
                        textView.setText(TRSWApplication.getUnitSettings().distanceUnit());

                        break;
                    }

                    case 3: {
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        newRow = true;
                        TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                        textView.setText(getString(R.string.general_training_max_distance));

                        textView = (TextView) view.findViewById(R.id.targetInfo_unit);
                        textView.setText(TRSWApplication.getUnitSettings().distanceUnit());

                        break;
                    }

                    case 4: {
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                        textView.setText(getString(R.string.general_info_bark_rate) + " (" + getString(R.string.general_info_average) + ")");

                        textView = (TextView) view.findViewById(R.id.targetInfo_unit);
                        textView.setText(getString(R.string.general_info_unit_barkspermin));
                        break;
                    }
                    case 5: {
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                        textView.setText(getString(R.string.general_info_average_speed));

                        textView = (TextView) view.findViewById(R.id.targetInfo_unit);
                        textView.setText(TRSWApplication.getUnitSettings().speedUnit());
                        break;
                    }

                    case 6: {
                        // The button labels follow the session state. Before it starts, the left
                        // button reads start; after that the right button shows stop and the left
                        // button shows pause or continue.
                        view = inflater.inflate(R.layout.training_field_two_buttons, null);

                        final Button left = (Button) view.findViewById(R.id.left);
                        final Button right = (Button) view.findViewById(R.id.right);

                        if (trainingData != null && !trainingData.hasStarted()) {
                            newRow = true;
                            left.setText(getString(R.string.general_training_start));
                        } else {

                            right.setVisibility(View.VISIBLE);
                            newRow = true;
                            right.setText(getString(R.string.general_training_stop));
                            if (!trainingData.isPaused()) {

                                left.setText(getString(R.string.general_training_pause));
                            } else {

                                left.setText(getString(R.string.general_training_continue));
                            }
                        }

                        left.setOnClickListener(buttonListener);
                        right.setOnClickListener(buttonListener);

                        break;
                    }

                    case 7: {
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                        textView.setText(getString(R.string.general_info_bark_status));
                        break;
                    }

                    case 8: {
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        TextView textView = (TextView) view.findViewById(R.id.targetInfo_label);
                        textView.setText(getString(R.string.general_info_bark_duration));

                        break;
                    }
                }

                if (view != null) {

                    if (newRow) {

                        tableRow = new TableRow(getActivity());
                        tableRow.setLayoutParams(layoutParams2);
                        tableLayout.addView(tableRow);
                        tableRow.addView(view, params);

                        // forces the next field onto a new row
                        column = 10;

                    } else {

                        if (column < columnCount) {
                            tableRow.addView(view, params);
                            column++;
                        } else {
                            tableRow = new TableRow(getActivity());
                            tableRow.setLayoutParams(layoutParams2);
                            tableLayout.addView(tableRow);

                            tableRow.addView(view, params);
                            column = 1;
                        }

                    }
                    // Keyed by id, so a view created on a later onCreateView replaces the earlier
                    // one in the map.
                    views.put(id, view);
                }
            }
        }

        return root;

    }

    @SuppressLint("DefaultLocale")
    void updateValues() {
        // Each stored field is refreshed from the current TrainingData. Id 6 has no case and is
        // left as is, and nothing is written while the training data is null.
        final TrainingData trainingData = target.getTrainingData();

        for (Map.Entry<Integer, View> entry : views.entrySet()) {

            switch (entry.getKey().intValue()) {
                case 2: {
                    // Distance is divided by 1000 and shown with two decimals, so 1234 becomes
                    // 1.23. String.format uses the default locale, so the decimal mark follows
                    // that locale.
                    if (trainingData != null) {
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(String.format("%.2f", trainingData.getDistance() / 1000.0));
                    }
                    break;
                }
                case 4: {
                    if (trainingData != null) {
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(String.valueOf(trainingData.getAvgBark()));
                    }
                    break;
                }
                case 1: {

                    if (trainingData != null) {
                        TextView value = (TextView) entry.getValue().findViewById(R.id.targetInfo_value);
                        TRSWApplication.getUnitSettings();
                        value.setText(MeasureUtils.formatHms(trainingData.getDuration(TRSWApplication.getServerTime())));

                    }
                    break;
                }
                case 3: {
                    if (trainingData != null) {
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(String.format("%.2f", trainingData.getMaxDistance() / 1000.0));
                    }
                    break;
                }
                case 5: {
                    // Average speed is shown as is, with one decimal.
                    if (trainingData != null) {
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(String.format("%.1f", trainingData.getAvgSpeed()));
                    }
                    break;
                }

                case 7: {
                    if (trainingData != null) {

                        // Bark status and bark duration rows are hidden when the sensor mask
                        // equals 0x3F. Otherwise the status text is set only for masks 0x1 and
                        // 0x0; any other mask leaves the previous text in place.
                        if (trainingData.getSensorMask() == 0x3F) {
                            entry.getValue().setVisibility(View.GONE);
                        } else {
                            entry.getValue().setVisibility(View.VISIBLE);

                            if (trainingData.getSensorMask() == 0x1) {
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(getString(R.string.general_info_barks));
                            } else if (trainingData.getSensorMask() == 0x0) {
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(getString(R.string.general_info_dont_bark));
                            }
                        }
                    }
                    break;
                }
                case 8: {
                    if (trainingData != null) {

                        if (trainingData.getSensorMask() == 0x3F) {
                            entry.getValue().setVisibility(View.GONE);
                        } else {
                            entry.getValue().setVisibility(View.VISIBLE);

                            TextView value = (TextView) entry.getValue().findViewById(R.id.targetInfo_value);
                            TRSWApplication.getUnitSettings();
                            value.setText(MeasureUtils.formatHm(trainingData.getInfoX()));
                        }

                    }
                    break;
                }
            }
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // The receiver and the refresh task start only if onCreate found a target. updateValues
        // runs at once, so values show before the first 450 ms tick.
        if (target != null) {
            broadcastManager.registerReceiver(receiver, intentFilter);
            handler.postDelayed(refreshTask, 450);
            updateValues();

        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // save data
        TrainingData trainingData = target.getTrainingData();
        // The name and start time go to the GeneralPreferences file; apply writes them in the
        // background without blocking.
        prefs = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("trainingname", trainingName);
        editor.putLong("trainingstarttime", trainingData.getStartTime());
        editor.apply();

        // Undoes both registrations made in onResume, so no refresh or broadcast reaches the
        // fragment while it is paused.
        broadcastManager.unregisterReceiver(receiver);
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this fragment instance, with its target and views map, across activity recreation.
        // A retained instance does not run onCreate again, but it does run onCreateView.
        setRetainInstance(true);
    }

}
