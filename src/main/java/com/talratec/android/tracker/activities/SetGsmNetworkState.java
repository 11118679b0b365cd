/*
 * Lists the GSM network modes a tracker can use, highlights the one that matches the tracker's
 * stored value, and on a tap asks for confirmation and relays an SMS command to the tracker.
 * onCreate finds the tracker from the "targetId" extra and its profile through the target service,
 * adds a header row, then calls populateList; handleBroadcast rebuilds the same list for intent id
 * 296. stateResIds, the adapter rows and the switch in onItemClick all share one order (automatic,
 * 2G, 3G, optional LTE), so a click index maps straight to a mode. The chosen index is encoded by
 * TtpMessageEncoder.getLabelForMode, together with whether the profile supports command 4 for the
 * tracker's software version.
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
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.utils.LiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class displays toggles that allow users to set the type of GSM network to be used
 */
public class SetGsmNetworkState extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * String resource ids of the data rows in display order. They are rebuilt on every
     * populateList call.
     */
    private final ArrayList<Integer> stateResIds = new ArrayList<>();


    /**
     * member variables
     */
    TrackerBase target = null;
    /**
     * Profile for the target's device type. It stays null when the service or target is missing,
     * and every profile-dependent branch then falls back to the three basic rows and the plain
     * descriptions.
     */
    TargetProfile targetSettings = null;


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
        actionBar.setTitle(getString(R.string.general_set_gsm_network_state));

        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(this);

        TargetService service = TRSWApplication.getTargetService();
        if(service != null) {
            // A missing extra yields -1. If no target is found, target stays null: the list shows
            // with no highlight, clicks are ignored and Up navigation carries no targetId.
            target = (TrackerBase) service.findTargetById(getIntent().getIntExtra("targetId",-1));

            if(target != null) {
                targetSettings = service.getTargetType(target.getDeviceType());
            }
        }

        // Adds the live-update confirmation action to the intentFilter inherited from
        // BaseFragmentActivity.
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_UPDATE_TARGET_CNF");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated without a parent and becomes list position 0, which is why
        // onItemClick ignores position 0 and subtracts one.
        View header = inflater.inflate(R.layout.set_gsm_network_state_header, null, false);


        if(header != null) {
            listView.addHeaderView(header);
        }

        // Runs after targetSettings is resolved, because both the LTE row and the "advanced"
        // descriptions depend on it.
        populateList();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Creates listView and attaches to it gsm network states supported by the tracker
     */
    private void populateList() {
        List<Map<String, String>> data = new ArrayList<>();
        // Clearing first keeps repeated calls from handleBroadcast from duplicating rows.
        stateResIds.clear();
        stateResIds.add(R.string.general_gsm_network_state_automatic);
        stateResIds.add(R.string.general_gsm_network_state_only_2g);
        stateResIds.add(R.string.general_gsm_network_state_only_3g);

        // Only a profile whose id is 45 gets the fourth row. It must stay last so that
        // onItemClick's case 3 selects it.
        if (targetSettings != null && targetSettings.getId() == 45) {
            stateResIds.add(R.string.general_gsm_network_state_gsm_lte);
        }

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
            // getStoreInterval is read once here and treated as the current mode code that
            // getStateLabel translates. A later change only shows after populateList runs again.
            final int currentValue = target.getStoreInterval();

            // The binder is called for every bound text view, so both titles and descriptions are
            // compared with the current label.
            confAdapter.setViewBinder( new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data,
                                            String textRepresentation) {

                    // For an unknown code getStateLabel returns null and equals(null) is false, so
                    // no row is highlighted. Example: a stored value of 1 maps to the automatic
                    // label, so the automatic title is coloured.
                    if(textRepresentation.equals(getStateLabel(currentValue))) {
                        if (view instanceof TextView) {
                            ((TextView)view).setTextColor(getResources().getColor(R.color.number_bar));
                        }
                    }

                    // Returning false lets SimpleAdapter still set the text itself; the binder
                    // only changes the colour.
                    return false;
                }
            });
        }

        listView.setAdapter(confAdapter);
    }


    /**
     *
     * @param stateId - the gsm network state currently set on the target
     * @return - the label of that state, or null if the state is unknown
     */
    private String getStateLabel(int stateId) {
        // Stored codes map as 0 to 2G, 1 to automatic, 2 to 3G and 4 to LTE; 3 and any other value
        // give null. This order differs from the row order, so a code is not a row index.
        String label = null;
        switch (stateId) {
            case 0: {
                label = getString(R.string.general_gsm_network_state_only_2g);
                break;
            }
            case 1: {
                label = getString(R.string.general_gsm_network_state_automatic);
                break;
            }
            case 2: {
                label = getString(R.string.general_gsm_network_state_only_3g);
                break;
            }
            case 4: {
                label = getString(R.string.general_gsm_network_state_gsm_lte);
                break;
            }
        }

        return label;
    }


    @Override
    public final boolean handleBroadcast(int intentId, Context context, Intent intent) {
        // The base class gets the broadcast first; id 296 rebuilds the list only when the base
        // reports it was not handled.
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
        // The LTE row and any unmatched id get an empty description.
        String desc = "";

        if(stateTextId == R.string.general_gsm_network_state_automatic) {
            desc = this.getString(R.string.general_gsm_network_state_automatic_desc);
        } else if (stateTextId == R.string.general_gsm_network_state_only_2g) {

            // targetSettings is assigned only after target was found, so a non-null profile
            // guarantees target.getLiveData() is called on a real target.
            if (targetSettings != null && targetSettings.supportsCommand(4,
                    target.getLiveData().getSwVersion())) {

                desc = this.getString(R.string.general_gsm_network_state_only_2g_desc_advanced);
            } else {
                desc = this.getString(R.string.general_gsm_network_state_only_2g_desc);
            }
        } else if (stateTextId == R.string.general_gsm_network_state_only_3g) {

            if(targetSettings != null && targetSettings.supportsCommand(4,
                    target.getLiveData().getSwVersion())) {

                desc = this.getString(R.string.general_gsm_network_state_only_3g_desc_advanced);
            } else {
                desc = this.getString(R.string.general_gsm_network_state_only_3g_desc);
            }
        } else if (stateTextId == R.string.general_gsm_network_state_gsm_lte) {
            desc = "";
        }

        return desc;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is the header row. Without a target there is nothing to send to, so the tap
        // is ignored.
        if(position > 0 && target != null) {

            String selectedStateLabel = null;
            // Example: tapping the third mode row gives position 3, index 2, and the label is only
            // 3G.
            final int index = position - 1;
            switch (index) {
                case 0: {
                    selectedStateLabel = getString(R.string.general_gsm_network_state_automatic);
                    break;
                }
                case 1: {
                    selectedStateLabel = getString(R.string.general_gsm_network_state_only_2g);
                    break;
                }
                case 2: {
                    selectedStateLabel = getString(R.string.general_gsm_network_state_only_3g);
                    break;
                }
                case 3: {
                    selectedStateLabel = getString(R.string.general_gsm_network_state_gsm_lte);
                    break;
                }
            }

            // The confirmation text is formatted with the selected mode label and the target's
            // display label, and uses yes/no buttons.
            MultiChoiceDialogFragment alert = MultiChoiceDialogFragment.newInstance(getString(R.string.general_set_gsm_network_state),
  			        getString(R.string.confirm_send_command_to_target, selectedStateLabel, target.getDisplayLabel()),
                    getString(R.string.general_yes), getString(R.string.general_no));

            alert.setListener(new TrackingCallback() {
                @Override
                public void onStart() {

                    // Command support is checked when the user confirms, using the tracker's
                    // software version from live data at that moment.
                    boolean state = (targetSettings != null && targetSettings.supportsCommand(4,
                            target.getLiveData().getSwVersion()));

                    Bundle data = new Bundle();
                    LiveData ld = target.getLiveData();
                    // The tracker's device id and own password from live data travel with the
                    // command.
                    data.putInt("deviceid", ld.getDeviceId());
                    data.putString("ownpasswd", ld.getOwnPassword());
                    data.putInt("sendto", 2);
                    data.putString("trackingmessage", TtpMessageEncoder.getLabelForMode(index, state));
                    data.putString("displayname", target.getDisplayName());
                    data.putString("phonenumber", target.getTitle());
                    // sendSms is set to true so the message is sent by SMS to the number taken
                    // from target.getTitle().
                    data.putBoolean("sendSms", true);
                    data.putInt("deviceType", target.getDeviceType());

                    RelayMessageIntent relayIntent = new RelayMessageIntent(SetGsmNetworkState.this, data);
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
