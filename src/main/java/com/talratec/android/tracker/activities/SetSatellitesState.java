/*
 * Lists the three satellite-system choices for one tracker, marks the choice matching a stored
 * value, and on a confirmed tap relays an SMS command to the tracker. onCreate resolves the target
 * from the "targetId" extra, adds a header row and calls populateList; handleBroadcast rebuilds
 * the list for intent id 296. stateResIds, the adapter rows and onItemClick's switch share one
 * order: both systems, GPS only, GLONASS only. The tapped index is sent both as "satellitesState"
 * and encoded by TtpMessageEncoder.getSatellitesStateMessage.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.utils.LiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class displays toggles to allow users to choose which satellite systems to track
 */
public class SetSatellitesState extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     *  UI member vars
     */
    private final ArrayList<Integer> stateResIds = new ArrayList<>();
    /**
     * Bound to android.R.id.list in R.layout.list. It owns one header view plus the rows from
     * populateList.
     */
    private ListView listView;


    /**
     * member variables
     */
    TrackerBase target = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.list);
        // The list view comes from R.layout.list, so that layout must contain android.R.id.list.
        listView = (ListView) findViewById(android.R.id.list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();

        final ActionBar actionBar = getSupportActionBar();
        // The action bar is taken as non-null because the toolbar was installed as the support
        // action bar just above.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.general_set_satellites_state));

        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(this);

        // Adds the live-update confirmation action to the intentFilter inherited from
        // BaseFragmentActivity.
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_UPDATE_TARGET_CNF");
        if(TRSWApplication.getTargetService() != null) {
            // A missing extra yields -1. If no target is found, target stays null: the list shows
            // without a highlight, clicks do nothing and Up passes no targetId.
            target = (TrackerBase)TRSWApplication.getTargetService().findTargetById(getIntent().getIntExtra("targetId",-1));
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated without a parent and occupies list position 0, so data rows start
        // at position 1.
        View header = inflater.inflate(R.layout.set_satellites_state_header, null, false);

        if(header != null) {
            listView.addHeaderView(header);
        }

        populateList();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Creates listView and attaches to it satellite state options supported by the tracker
     */
    private void populateList() {
        List<Map<String, String>> data = new ArrayList<>();

        // Clearing first keeps repeated calls from handleBroadcast from duplicating rows.
        stateResIds.clear();
        stateResIds.add(R.string.general_satellites_state_gps_and_glonass);
        stateResIds.add(R.string.general_satellites_state_only_gps);
        stateResIds.add(R.string.general_satellites_state_only_glonass);

        for (int i = 0; i < stateResIds.size(); ++i) {
            Map<String, String> m = new HashMap<>();
            // The keys "title" and "desc" must match the from array handed to SimpleAdapter.
            m.put("title", getString(stateResIds.get(i)));
            m.put("desc", getStateDescription(stateResIds.get(i)));

            data.add(m);
        }

        String[] from = {"title", "desc"};
        // simple_list_item_2 puts the title in text1 and the description in text2.
        SimpleAdapter confAdapter = new SimpleAdapter(this, data,
                android.R.layout.simple_list_item_2,
                from,
                new int[] {android.R.id.text1, android.R.id.text2});

        if(target != null) {
            // getSendInterval is read once here and treated as the current satellite code for
            // getSatelliteLabel. A later change needs another populateList call to show.
            final int currentValue = target.getSendInterval();

            confAdapter.setViewBinder( new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data,
                                            String textRepresentation) {

                    // Every bound text, title or description, is compared with the current label.
                    // An unknown code gives null and equals(null) is false, so nothing is
                    // coloured. Example: a stored 3 maps to the GPS-and-GLONASS label, so the
                    // first row's title is highlighted.
                    if(textRepresentation.equals(getSatelliteLabel(currentValue))) {
                        if (view instanceof TextView) {
                            ((TextView)view).setTextColor(
                                    getResources().getColor(R.color.number_bar));
                        }
                    }

                    // Returning false lets SimpleAdapter still set the text; the binder only
                    // recolours.
                    return false;
                }
            });
        }

        listView.setAdapter(confAdapter);
    }


    /**
     *
     * @param stateId - the satellites state currently set on the target
     * @return - the label of that state, or null if the state is unknown
     */
    private String getSatelliteLabel(int stateId) {
        // Stored codes map as 1 to GLONASS only, 2 to GPS only and 3 to both, with no label for
        // any other value. These codes run in a different order from the row indices 0 to 2.
        String label = null;
        switch (stateId) {
            case 1: {
                label = getString(R.string.general_satellites_state_only_glonass);
                break;
            }
            case 2: {
                label = getString(R.string.general_satellites_state_only_gps);
                break;
            }
            case 3: {
                label = getString(R.string.general_satellites_state_gps_and_glonass);
                break;
            }
        }

        return label;
    }


    @Override
    public final boolean handleBroadcast(int intentId, Context context, Intent intent) {
        // The base class handles the broadcast first; id 296 rebuilds the list only when the base
        // did not handle it.
        final boolean valid = super.handleBroadcast(intentId, context, intent);

        if (!valid) {
            switch (intentId) {
                case 296: {
                    populateList();
                    break;
                }
            }

        }

        // Returns true whether or not anything here handled the broadcast.
        return true;
    }


    /**
     *
     * @param stateTextId - the id of the string res that identifies the state
     * @return - the string that describes the state that corresponds to stateTextId
     */
    private String getStateDescription(int stateTextId) {
        // An id not matched below keeps the empty description.
        String desc = "";

        if(stateTextId == R.string.general_satellites_state_gps_and_glonass) {
            desc = this.getString(R.string.general_satellites_state_gps_and_glonass_desc);
        } else if (stateTextId == R.string.general_satellites_state_only_gps) {
            desc = this.getString(R.string.general_satellites_state_gps_desc);
        } else if (stateTextId == R.string.general_satellites_state_only_glonass) {
            desc = this.getString(R.string.general_satellites_state_glonass_desc);
        }

        return desc;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is the header row, and without a target there is no one to send to, so the
        // tap is ignored.
        if(position > 0 && target != null) {

            String selectedStateLabel = null;
            // Example: tapping the second option row gives position 2, index 1, which is GPS only.
            final int index = position - 1;
            switch (index) {
                case 0: {
                    selectedStateLabel = getString(R.string.general_satellites_state_gps_and_glonass);
                    break;
                }
                case 1: {
                    selectedStateLabel = getString(R.string.general_satellites_state_only_gps);
                    break;
                }
                case 2: {
                    selectedStateLabel = getString(R.string.general_satellites_state_only_glonass);
                    break;
                }
            }

            // The confirmation text is built from the chosen label and the target's display label.
            MultiChoiceDialogFragment alert = MultiChoiceDialogFragment.newInstance(getString(R.string.general_set_satellites_state),
  			        getString(R.string.confirm_send_command_to_target, selectedStateLabel, target.getDisplayLabel()),
                    getString(R.string.general_yes), getString(R.string.general_no));

            alert.setListener(new TrackingCallback() {
                @Override
                public void onStart() {
                    Bundle data = new Bundle();
                    LiveData ld = target.getLiveData();
                    // The tracker's device id and own password from live data travel with the
                    // command.
                    data.putInt("deviceid", ld.getDeviceId());
                    data.putString("ownpasswd", ld.getOwnPassword());
                    data.putInt("sendto", 2);
                    // index is the row position (0 both, 1 GPS, 2 GLONASS), not the stored code
                    // that getSatelliteLabel reads.
                    data.putInt("satellitesState", index);
                    data.putString("trackingmessage", TtpMessageEncoder.getSatellitesStateMessage(index));
                    data.putString("displayname", target.getDisplayName());
                    data.putString("phonenumber", target.getTitle());
                    // sendSms is set to true so the command goes out by SMS to the number taken
                    // from target.getTitle().
                    data.putBoolean("sendSms", true);
                    data.putInt("deviceType", target.getDeviceType());

                    RelayMessageIntent relayIntent = new RelayMessageIntent(SetSatellitesState.this, data);
                    // The relay service is started and nothing here waits for its outcome.
                    startService(relayIntent);
                }

                @Override
                public void onFinish() {

                }
            });

            // The dialog is shown through the inherited showFragmentOrDefer under a fixed tag.
            showFragmentOrDefer(alert, "alertDialogSendSms");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back to ConfigurationCommandsActivity with the same targetId. CLEAR_TOP
            // drops activities above an existing instance, and finish removes this screen.
            Intent intent = new Intent(this, ConfigurationCommandsActivity.class);
            if(target != null)
                intent.putExtra("targetId", target.getTargetId());

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
