/*
 * Shows the power mode codes passed in the "powerStates" extra as a list of titles and
 * descriptions for one target, and colours the row whose title matches the mode derived from the
 * target's sample interval. A header view sits at list position 0, so a tapped position p selects
 * the code shown in row p - 1. A tap opens a yes/no dialog whose listener sends the command. When the
 * target profile supports command 11 for the device's software version, it sends a TTP-encoded
 * message through a relay intent (core devices) or a Live SMS intent (other devices) and saves an
 * outgoing message record. Otherwise it sends a plain SMS intent. Broadcast code 296 rebuilds the
 * list.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.talratec.android.tracker.live.intents.SendSMStoLiveDeviceIntent;
import com.talratec.android.tracker.msg.intents.SaveOutgoingMessage;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.utils.LiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The target id and the list of power mode codes come from the launching intent and are read once
 * in onCreate.
 */
public class SetGpsGsmPowerActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    /**
     * String resource ids for each recognised code in powerStates, in the same order; populateList
     * rebuilds it on every call.
     */
    private final ArrayList<Integer> powerStateResIds = new ArrayList<Integer>();

    /**
     * Target looked up by the "targetId" extra; it stays null when the target service is
     * unavailable. The anonymous binder and dialog listener read it directly.
     */
    TrackerBase target = null;

    /**
     * Power mode codes from the intent. Only 0, 1, 3, 4 and 5 produce a row, and any other code is
     * skipped.
     */
    private int[] powerStates = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);
        listView = (ListView)findViewById(android.R.id.list);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.general_set_gps_gsm_state));

        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(this);

        /* get target we are handling */
        if (TRSWApplication.getTargetService() != null) {
            // Looks up -1 when the extra is absent; the result is cast to TrackerBase.
            target = (TrackerBase)TRSWApplication.getTargetService().findTargetById(getIntent().getIntExtra("targetId", -1));
        }

        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the list header
        final View header = inflater.inflate(R.layout.set_gps_gsm_power_header, null, false);

        if (header != null) {
            // The header occupies list position 0, which is why onItemClick ignores position 0 and
            // subtracts one from the others.
            listView.addHeaderView(header);
        }

        // Must be read before populateList below, which iterates it.
        powerStates = getIntent().getIntArrayExtra("powerStates");

        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_UPDATE_TARGET_CNF");
        // The list is built once here and rebuilt afterwards only by broadcast 296.
        populateList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Works in two passes: it maps the codes to label resource ids, then turns each id into a
     * title/description map. SimpleAdapter binds these maps to text1 and text2 of a two-line row.
     */
    private void populateList() {

        if (target == null) {
            return;
        }

        final List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        /* clear list of power states */
        powerStateResIds.clear();

        /* update menu list */
        for (int i = 0; i < powerStates.length; i++) {
            switch (powerStates[i]) {
            case 1:
                powerStateResIds.add(R.string.general_gps_power_state_full);
                break;
            case 3:
                // The label for code 3 depends on device type: types 42, 44, 37, 38 and 32 get the
                // tracker smart label and all others get half. The same rule is repeated in the
                // binder and in onItemClick, so all three must change together.
                if (target.getDeviceType() == 42 || target.getDeviceType() == 44
                        || target.getDeviceType() == 37
                        || target.getDeviceType() == 38
                        || target.getDeviceType() == 32) {
                    powerStateResIds.add(R.string.general_gps_power_state_tracker_smart);
                } else {
                    powerStateResIds.add(R.string.general_gps_power_state_half);
                }
                break;
            case 5:
                powerStateResIds.add(R.string.general_gps_power_state_auto);
                break;
            case 4:
                powerStateResIds.add(R.string.general_gps_power_state_gsm_off);
                break;
            case 0:
                powerStateResIds.add(R.string.general_gps_power_state_off);
                break;
            }
        }

        for (int i = 0; i < powerStateResIds.size(); i++) {
            final Map<String, String> item = new HashMap<String, String>();

            item.put("title", getString(powerStateResIds.get(i)));
            // Example: codes {1, 3} for device type 42 give the rows "full" and "tracker smart",
            // each with its own description.
            item.put("desc", getPowerStateDescription(powerStateResIds.get(i)));
            list.add(item);
        }

        final String[] keys = { "title", "desc" };
        final int[] ids = { android.R.id.text1, android.R.id.text2 };
        final SimpleAdapter adapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, keys, ids);

        if (target != null) {
            // Captured once when the adapter is built, so a changed sample interval shows only
            // after populateList runs again.
            final int sampleInterval = target.getSampleInterval();
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(final View view, final Object data, final String value) {
                    String powerState = null;
                    switch (sampleInterval) {
                    case 1:
                        powerState = getString(R.string.general_gps_power_state_full);
                        break;
                    case 3:
                        if (target.getDeviceType() == 42
                                || target.getDeviceType() == 44
                                || target.getDeviceType() == 37
                                || target.getDeviceType() == 38
                                || target.getDeviceType() == 32) {
                            powerState = getString(R.string.general_gps_power_state_tracker_smart);
                        } else {
                            powerState = getString(R.string.general_gps_power_state_half);
                        }
                        break;
                    case 5:
                        powerState = getString(R.string.general_gps_power_state_auto);
                        break;
                    case 4:
                        powerState = getString(R.string.general_gps_power_state_gsm_off);
                        break;
                    case 0:
                        powerState = getString(R.string.general_gps_power_state_off);
                        break;
                    default:
                        break;
                    }

                    // Any bound text equal to the current mode's label is coloured with
                    // number_bar. Every path returns false, so SimpleAdapter still sets the text
                    // itself and the binder only adds the colour. An unmatched sample interval
                    // leaves powerState null, and nothing is highlighted.
                    if (value.equals(powerState)) {
                        if (view instanceof TextView) {
                            ((TextView)view).setTextColor(getResources().getColor(R.color.number_bar));
                            return false;
                        }
                    }
                    return false;
                }
            });
        }

        listView.setAdapter(adapter);
    }

    @Override
    public final boolean handleBroadcast(final int what, final Context context, final Intent intent) {
        if (!super.handleBroadcast(what, context, intent)) {
            switch (what) {
            case 296:
                // Rebuilds the adapter so the highlight follows the target's updated sample
                // interval.
                populateList();
            }
        }
        return true;
    }

    /**
     * Maps a label resource id to its description text. The off and full modes use alternative
     * texts for device types 42 and 44, and an unmatched id gives an empty description.
     */
    private String getPowerStateDescription(final int res) {
        String desc = "";
        if (res == R.string.general_gps_power_state_off) {
            if (target.getDeviceType() == 42
                    || target.getDeviceType() == 44) {
                desc = getString(R.string.general_gps_power_state_off_desc_2);
            } else {
                desc = getString(R.string.general_gps_power_state_off_desc);
            }
        } else if (res == R.string.general_gps_power_state_full) {
            if (target.getDeviceType() == 42
                    || target.getDeviceType() == 44) {
                desc = getString(R.string.general_gps_power_state_full_desc_2);
            } else {
                desc = getString(R.string.general_gps_power_state_full_desc);
            }
        } else if (res == R.string.general_gps_power_state_half) {
            desc = getString(R.string.general_gps_power_state_half_desc);
        } else if (res == R.string.general_gps_power_state_gsm_off) {
            desc = getString(R.string.general_gps_power_state_gsm_off_desc);
        } else if (res == R.string.general_gps_power_state_auto) {
            desc = getString(R.string.general_gps_power_state_auto_desc);
        } else if (res == R.string.general_gps_power_state_tracker_smart) {
            desc = getString(R.string.general_gps_power_state_tracker_smart_desc);
        }

        return desc;
    }

    private int powerStateAt(final int row) {
        int n = 0;
        for (final int code : powerStates) {
            if (code == 0 || code == 1 || code == 3 || code == 4 || code == 5) {
                if (n++ == row) {
                    return code;
                }
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        String resultString = null; // for confirmation dialog
        String shortName = null;
        // Position 0 is the header, and taps are also ignored while no target is known.
        if (position > 0 && target != null) {
            // Example: tapping position 2 selects the second listed code.
            final int powerState = powerStateAt(position - 1);

            switch (powerState) {
            case 1:
                shortName = getString(R.string.general_gps_power_state_full);
                break;
            case 3:
                if (target.getDeviceType() == 42
                        || target.getDeviceType() == 44
                        || target.getDeviceType() == 37
                        || target.getDeviceType() == 38
                        || target.getDeviceType() == 32) {
                    shortName = getString(R.string.general_gps_power_state_tracker_smart);
                } else {
                    shortName = getString(R.string.general_gps_power_state_half);
                }
                break;
            case 5:
                shortName = getString(R.string.general_gps_power_state_auto);
                break;
            case 4:
                shortName = getString(R.string.general_gps_power_state_gsm_off);
                break;
            case 0:
                shortName = getString(R.string.general_gps_power_state_off);
                break;
            }

            // The mode label and the target name fill the confirmation prompt.
            resultString = shortName;

            final MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                    getString(R.string.general_set_gps_gsm_state),
                    getString(R.string.confirm_send_command_to_target, resultString, target.getTargetName()),
                    getString(R.string.general_yes), getString(R.string.general_no));
            // All sending happens in onStart; onFinish does nothing.
            fragment.setListener(new TrackingCallback() {

                @Override
                public void onFinish() {
                }

                @Override
                public void onStart() {
                    // Requires a Live service instance even for the SMS fallback branch.
                    if (TRSWApplication.getLiveService() != null && target != null) {
                        final TargetProfile profile = TRSWApplication.getTargetService().getTargetType(
                                target.getDeviceType());

                        // Command 11 support is checked against the device's software version.
                        // Core devices go through RelayMessageIntent and non-core devices through
                        // SendSMStoLiveDeviceIntent. Both use the same bundle and both save an
                        // outgoing message record.
                        if (profile.supportsCommand(11,
                                target.getLiveData().getSwVersion())
                                && target.getLiveData().isCore()) {
                            final Bundle args = new Bundle();
                            final LiveData ld = target.getLiveData();
                            args.putInt("deviceid", ld.getDeviceId());
                            args.putString("ownpasswd", ld.getOwnPassword());
                            args.putInt("sendto", 2);
                            String message = null;
                            // Maps the code to its TTP-encoded message; a code outside these cases
                            // leaves the message null in the bundle.
                            switch (powerState) {
                            case 0:
                                message = TtpMessageEncoder.getPowerOffMessage();
                                break;
                            case 1:
                                message = TtpMessageEncoder.getFullPowerMessage();
                                break;
                            case 3:
                                message = TtpMessageEncoder.getHalfPowerMessage();
                                break;
                            case 4:
                                message = TtpMessageEncoder.getGsmOffMessage();
                                break;
                            case 5:
                                message = TtpMessageEncoder.getAutoPowerMessage();
                                break;
                            }
                            args.putString("trackingmessage", message);
                            args.putString("displayname", target.getLabel());
                            args.putString("phonenumber", target.getPhoneNumber());
                            args.putBoolean("sendSms", true);
                            args.putInt("deviceType", target.getDeviceType());

                            // execute intent
                            final RelayMessageIntent rmi = new RelayMessageIntent(SetGpsGsmPowerActivity.this, args);
                            SetGpsGsmPowerActivity.this.startService(rmi);

                            // Save to DataBase
                            final Intent outgoingSmsIntent = new SaveOutgoingMessage(getApplicationContext(), null,
                                    System.currentTimeMillis(), target.getPhoneNumber(),
                                    getString(R.string.general_set_gps_gsm_state), target.getLabel());
                            SetGpsGsmPowerActivity.this.startService(outgoingSmsIntent);

                        } else if (profile.supportsCommand(11,
                                target.getLiveData().getSwVersion())
                                && !target.getLiveData().isCore()) {

                            // Builds the same bundle as the core branch, so any change to its keys
                            // must be made in both branches.
                            final Bundle args = new Bundle();
                            final LiveData ld = target.getLiveData();
                            args.putInt("deviceid", ld.getDeviceId());
                            args.putString("ownpasswd", ld.getOwnPassword());
                            args.putInt("sendto", 2);
                            String message = null;
                            switch (powerState) {
                            case 0:
                                message = TtpMessageEncoder.getPowerOffMessage();
                                break;
                            case 1:
                                message = TtpMessageEncoder.getFullPowerMessage();
                                break;
                            case 3:
                                message = TtpMessageEncoder.getHalfPowerMessage();
                                break;
                            case 4:
                                message = TtpMessageEncoder.getGsmOffMessage();
                                break;
                            case 5:
                                message = TtpMessageEncoder.getAutoPowerMessage();
                                break;
                            }
                            args.putString("trackingmessage", message);
                            args.putString("displayname", target.getLabel());
                            args.putString("phonenumber", target.getPhoneNumber());
                            args.putBoolean("sendSms", true);
                            args.putInt("deviceType", target.getDeviceType());

                            // execute intent
                            final SendSMStoLiveDeviceIntent rsci = new SendSMStoLiveDeviceIntent(
                                    SetGpsGsmPowerActivity.this, args);
                            SetGpsGsmPowerActivity.this.startService(rsci);

                            // Save to DataBase
                            final Intent outgoingSmsIntent = new SaveOutgoingMessage(getApplicationContext(), null,
                                    System.currentTimeMillis(), target.getPhoneNumber(),
                                    getString(R.string.general_set_gps_gsm_state), target.getLabel());
                            SetGpsGsmPowerActivity.this.startService(outgoingSmsIntent);

                        } else {
                            /* command not supported over Live, send SMS */
                            final Bundle parameters = new Bundle();
                            // Unlike the Live branches, the SMS path passes the raw mode code
                            // under "powermode" together with command 11, not an encoded message.
                            parameters.putInt("powermode", powerState);

                            // execute intent
                            final SendSMSIntent sendSMSIntent = new SendSMSIntent(SetGpsGsmPowerActivity.this,
                                    target.getPhoneNumber(), null, target.getDeviceType(),
                                    target.getTargetName(), 11);
                            sendSMSIntent.putExtras(parameters);
                            startService(sendSMSIntent);
                        }
                    }
                }
            });

            showFragmentOrDefer(fragment, "alertDialogSendSms");
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Up goes to the configuration commands screen, passing targetId when a target is
            // known. CLEAR_TOP drops any screens above an existing instance of it.
            final Intent intent = new Intent(this, ConfigurationCommandsActivity.class);

            if (target != null) {
                intent.putExtra("targetId", target.getTargetId());
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
