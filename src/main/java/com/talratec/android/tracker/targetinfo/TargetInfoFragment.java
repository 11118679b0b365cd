/*
 * Shows one page of status fields for a single tracked target, chosen by the "targetId" and "page"
 * fragment arguments. onCreate resolves the target and picks an ordered list of numeric field ids
 * from the page number, the target kind and its profile. onCreateView then inflates one labelled
 * cell per id into table rows of two or three columns and records each cell in fieldViews. Values
 * are filled in later: on pages 3 and 4, onResume computes trip distance, speeds and duration over
 * the track player's time range and reads the player's point, while other pages go through
 * refreshValues, which also runs when a location-update broadcast names this target. Between
 * onResume and onPause a handler re-posts a runnable every 750 ms to tick the position age and the
 * moving and stopped times, and two click listeners send reset commands through a relay service or
 * an SMS intent.
 */
package com.talratec.android.tracker.targetinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.target.utils.TargetColors;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.SignalBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Target info fragment
 */
public class TargetInfoFragment extends Fragment {
    /**
     * Tracker shown by this fragment, resolved once in onCreate. If it cannot be resolved the
     * activity is finished and this stays null, which is why onResume checks it before doing
     * anything. Code paths guarded by getKind() == 16 cast it to TargetRepository.
     */
    private TrackerBase target;
    /**
     * Page number taken from the arguments. Pages 1 to 4 choose a field set; any other value, or a
     * kind not handled for pages 1 and 4, leaves fieldIds null, and onCreateView then builds only
     * an empty first row.
     */
    private int page;
    /**
     * Field ids in display order. onCreateView lays the cells out in exactly this order, so
     * reordering an array moves cells between rows and columns.
     */
    private int[] fieldIds;
    /**
     * Three in landscape and two in portrait. Besides the grid width, it decides on page 2 whether
     * a reset button sits inside the grid or uses the separate bottom button of the layout.
     */
    private int columnCount;
    /**
     * Horizontal cell margin in pixels, derived from 5 dp in onCreate.
     */
    private int margin;
    /**
     * Maps each field id to the cell inflated for it. refreshValues, onResume and updateRunnable
     * look values up by id, so a field with no entry is simply never updated; a later put with the
     * same id would replace the earlier cell.
     */
    private final HashMap<Integer,View> fieldViews = new HashMap<>();
    /**
     * Drives updateRunnable. The runnable re-posts itself, so it keeps running until onPause
     * removes it from this handler.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Built in onCreate with the location-update action; used together with locationReceiver in
     * onResume and onPause.
     */
    private IntentFilter locationFilter;
    private BroadcastReceiver locationReceiver = null;
    /**
     * Reused Date objects for the trip start and the player position on pages 3 and 4. onResume
     * sets them from second-based timestamps before the date and time formats read them.
     */
    private final Date pointTime = new Date();
    private final Date currentTime = new Date();
    /**
     * Time and date patterns for the cells that have separate time and date text views (fields 16
     * and 27).
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private TableLayout tableLayout;
    private ArrayList<Object> pendingItems = new ArrayList<>();
    private int i=0;
    /**
     * Asks the device to reset its bark counter. The request is sent only when the live service
     * has a device id, live mode is on and the latest live data has an own password; otherwise the
     * click does nothing, and unlike resetClickListener there is no SMS route.
     */
    private final View.OnClickListener barkResetClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (TRSWApplication.getLiveService().hasDeviceId() && target.isLiveEnabled() && target.getLiveData().getOwnPassword() != null) {

                LiveData lastLiveData = target.getLiveData();
                Bundle extras = new Bundle();
                // The extras carry the device id and password from the latest live data, the
                // encoded command, and the target's label, its title under the "phonenumber" key
                // and its sort key under the "deviceType" key. The fixed "sendto" and
                // "messageType" values and the "sendSms" flag are passed as they stand.
                extras.putInt("deviceid", lastLiveData.getDeviceId());
                extras.putString("ownpasswd", lastLiveData.getOwnPassword());
                String cmd = TtpMessageEncoder.getResetBarkCounterMessage();
                extras.putString("trackingmessage", cmd);
                extras.putInt("sendto", 2);
                extras.putString("displayname", target.getLabel());
                extras.putString("phonenumber", target.getTitle());
                extras.putBoolean("sendSms", true);
                extras.putInt("messageType", 2);
                extras.putInt("deviceType", target.getSortKey());

                // The relay service does the sending; the toast only tells the user that the
                // request was issued, not that it succeeded.
                RelayMessageIntent relayMessageIntent = new RelayMessageIntent(getActivity(), extras);
                getActivity().startService(relayMessageIntent);
                Toast.makeText(getActivity(), getString(R.string.note_request_reset_bark_counter, target.getLabel()), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Resets the odometer and trip values. For kind 16 the reset is done locally on the repository
     * and shown at once; for kind 1 a reset-odometer command is sent, through the relay service
     * when live sending is possible and otherwise through an SMS intent. Any other kind ignores
     * the click.
     */
    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (target.getKind() == 16) {
                TargetRepository vehicleRepo = (TargetRepository) target;
                vehicleRepo.resetTarget(getActivity());
                // Redraws right after the local reset so the cells show the new values without
                // waiting for the next location broadcast.
                refreshValues();
            } else if (target.getKind() == 1) {
                // Same live-sending conditions as the bark reset: device id on the live service,
                // live mode enabled and an own password in the latest live data.
                if (TRSWApplication.getLiveService().hasDeviceId() && target.isLiveEnabled() && target.getLiveData().getOwnPassword() != null) {

                    LiveData lastLiveData = target.getLiveData();
                    Bundle extras = new Bundle();
                    extras.putInt("deviceid", lastLiveData.getDeviceId());
                    extras.putString("ownpasswd", lastLiveData.getOwnPassword());
                    String cmd = TtpMessageEncoder.getResetOdometerMessage();
                    extras.putString("trackingmessage", cmd);
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", target.getLabel());
                    extras.putString("phonenumber", target.getTitle());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("messageType", 2);
                    extras.putInt("deviceType", target.getSortKey());

                    RelayMessageIntent relayMessageIntent = new RelayMessageIntent(getActivity(), extras);
                    getActivity().startService(relayMessageIntent);
                    Toast.makeText(getActivity(), getString(R.string.note_request_reset_odometer, target.getLabel()), Toast.LENGTH_LONG).show();
                } else {
                    // Fallback when the live route is not available: an SMS intent addressed to
                    // the target's title, carrying its sort key, its display label and the fixed
                    // code 17, with no message text of its own.
                    SendSMSIntent sendSMSIntent = new SendSMSIntent(getActivity(), target.getTitle(), null, target.getSortKey(), target.getDisplayLabel(), 17);
                    getActivity().startService(sendSMSIntent);
                }
            }
        }
    };
    /**
     * Ticks the time-based cells every 750 ms while the fragment is resumed, because these values
     * grow with the clock even when no new location arrives. It updates position age (field 12)
     * for any target and the moving and stopped times (fields 8 and 9) only for kind 16.
     */
    private final Runnable updateRunnable = new Runnable() {
        public void run() {
            // position age
            View positionAgeView = fieldViews.get(12);
            if(positionAgeView != null) {
                // No current point means there is no age to show, so the cell keeps its last text.
                GeoPointGPS lastPoint = target.getTrack().getCurrentPoint();
                if(lastPoint != null) {
                    int age;
                    // The reference clock depends on isBookShown: corrected time in that case,
                    // server time otherwise. Both are compared with the point timestamp in
                    // seconds; for example a server time of 1000 and a timestamp of 880 give an
                    // age of 120, which setDurationText shows as 2 minutes.
                    if(target.isBookShown()) {
                        age = TRSWApplication.getCorrectedTime() - lastPoint.timestamp;
                    } else {
                        age = TRSWApplication.getServerTime() - lastPoint.timestamp;
                    }

                    // A point stamped later than the reference clock would give a negative age;
                    // clamping to 0 makes setDurationText show 0 seconds instead of a negative
                    // count.
                    if(age < 0) {
                        age = 0;
                    }

                    setDurationText(age, positionAgeView);
                }
            }

            // time stopped and time moving
            if(target.getKind() == 16) {
                View moving = fieldViews.get(8);
                if(moving != null) {
                    int duration = ((TargetRepository) target).getTimeMoving();
                    setDurationText(duration, moving);
                }

                View stopped = fieldViews.get(9);
                if(stopped != null) {
                    int duration = ((TargetRepository) target).getTimeStopped();
                    setDurationText(duration, stopped);
                }
            }

            // Schedules the next tick. Nothing else stops the loop, so onPause must remove the
            // callback or the runnable keeps running on the handler after the fragment is paused.
            handler.postDelayed(this, 750);
        }
    };

    /**
     * Fetches the local broadcast manager once; onResume and onPause register and unregister the
     * location receiver through it.
     */
    public TargetInfoFragment() {
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be present; a missing "targetId" key reads as 0, which is then
        // looked up like any other id.
        int targetId = getArguments().getInt("targetId");
        TargetService service = TRSWApplication.getTargetService();
        if (service != null) {
            BaseTarget bf = service.findTargetById(targetId);
            // A target that exists but is not visible on the map is treated the same as one that
            // was not found.
            if (bf == null || (bf != null && !bf.isVisibleOnMap())) {
                bf = null;
            }
            target = (TrackerBase)bf;
        } else {
            target = null;
        }

        // Finishing the activity does not stop the rest of the lifecycle here, so later callbacks
        // still run; they rely on fieldIds staying null and on onResume's null check.
        if(target == null) {
            getActivity().finish();
            return;
        }

        page = getArguments().getInt("page");
        // The profile can be null; the kind 1 branch below checks it before asking about
        // geofencing or command support.
        TargetProfile profile = service.getTargetType(target.getSortKey());

        switch (page) {
            case 1:
                // Kinds 16 and 2 get the six basic fields on page 1: speed, direction, position
                // age, satellites, GSM and battery.
                if(target.getKind() == 16 || target.getKind() == 2) {
                    fieldIds = new int[]{1, 3, 12, 4, 5, 6};
                } else if(target.getKind() == 1) {
                    // Kind 1 gets the long list when its profile has geofencing enabled or
                    // supports command 2 for the device's software version. With a test
                    // configuration present, fields 39 and 40 (cell id and antenna type) replace
                    // field 38 (movement code) at the end of the list.
                    if (profile != null && (profile.isGeofenceEnabled() || profile.supportsCommand(2, target.getLiveData().getSwVersion()))) {
                        if (TRSWApplication.getTestConfig() != null) {
                            fieldIds = new int[]{1, 3, 12, 4, 5, 6, 11, 14, 35, 36, 7, 29, 31, 33, 39, 40};
                        } else {
                            fieldIds = new int[]{1, 3, 12, 4, 5, 6, 11, 14, 35, 36, 7, 29, 31, 33, 38};
                        }
                    } else if(target.isEditable()) {
                        fieldIds = new int[]{1, 3, 12, 4, 5, 6, 11, 14};
                    } else {
                        fieldIds = new int[]{1, 3, 12, 4, 5, 6, 11, 14, 35, 36, 7, 29, 31, 33};
                    }
                }
                break;
            case 2:
                // Page 2 uses the same list for every kind; cells that need kind 16 values
                // (average, max speed, moving and stopped times) are laid out for all kinds but
                // only filled for kind 16.
                fieldIds = new int[]{10, 13, 11, 14, 8, 9};
                break;
            case 3:
                // Page 3 holds trip statistics that onResume computes from the track points
                // between the last reset or fix and the player position.
                fieldIds = new int[]{16, 15, 17, 18, 19};
                break;
            case 4:
                // Page 4 shows the values of the point the track player is at; kind 1 adds elapsed
                // time and the bark fields.
                if(target.getKind() == 16 || target.getKind() == 2) {
                    fieldIds = new int[]{27, 24, 25, 26, 21, 20, 22};
                } else if(target.getKind() == 1) {
                    fieldIds = new int[]{27, 24, 25, 26, 21, 20, 22, 37, 23, 30};
                }
                break;
        }

        // Only the location-update action is registered. The receiver turns the action into a code
        // through TrackerConstants.actionCodes and reacts to code 101 alone; other actions, or one
        // without a code, are ignored.
        locationFilter = new IntentFilter();
        locationFilter.addAction("com.talratec.android.target.LOC_UPDATE");
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Integer intentCodeObject = TrackerConstants.actionCodes.get(action);
                if(intentCodeObject != null) {
                    int intentCode = intentCodeObject;
                    switch(intentCode) {
                        case 101:
                            // The -1 default means a broadcast without a "targetId" extra is
                            // ignored, assuming target ids are not -1; updates for other targets
                            // are ignored too.
                            int updatedTargetId = intent.getIntExtra("targetId", -1);
                            if(updatedTargetId == target.getTargetId()) {
                                refreshValues();
                            }
                            break;
                    }
                }
            }
        };

        // Converts 5 dp to pixels and rounds by adding 0.5 before truncating; at density 1.5 this
        // gives 7.5 + 0.5 = 8 pixels.
        margin = (int) (5 * getActivity().getResources().getDisplayMetrics().density + 0.5f);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Landscape, meaning wider than tall, gets three columns and portrait two; a square
        // display counts as portrait.
        if(display.getWidth() > display.getHeight()) {
            columnCount = 3;
        } else {
            columnCount = 2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.target_info, container, false);
        tableLayout = (TableLayout) root.findViewById(R.id.targetInfo_tableLayout);


        // Zero width with weight 0.5 lets the cells of a row share its width by weight rather than
        // by content size.
        TableRow.LayoutParams family = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
        family.setMargins(margin, 0, margin, 0);
        // An empty first row is added up front so that the first cell always has a row to go into.
        TableRow tableRow = new TableRow(getActivity());
        TableRow.LayoutParams tableFamily = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(tableFamily);
        tableLayout.addView(tableRow);

        if(fieldIds != null) {
            // Counts the cells already placed in the current row.
            int column=0;

            for(int id : fieldIds) {
                View view = null;
                // Set by a field that must start a new row and occupy it alone.
                boolean nextEntireRow = false;

                switch(id) {
                    case 1: // speed
                    case 24:
                        // The speed unit label comes from the unit settings, so it follows the
                        // user's chosen unit.
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_speed));
                        ((TextView) view.findViewById(R.id.targetInfo_unit)).setText(
                                TRSWApplication.getUnitSettings().getSpeedUnit());

                        break;
                    case 11: // odometer
                        // The odometer cell is built only for targets with capability 21 or kind
                        // 16; otherwise view stays null, the id never enters fieldViews and
                        // refreshValues skips it.
                        if(TRSWApplication.getTargetService().supportsCapability(target, 21) ||
                                target.getKind() == 16){
                            view = inflater.inflate(R.layout.target_info_field_text, null);

                            ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                    getString(R.string.general_info_gps_odometer));
                            ((TextView) view.findViewById(R.id.targetInfo_unit)).setText(
                                    getString(R.string.general_info_unit_meter));

                            // On page 2 the odometer gets a row of its own; see the placement code
                            // below for how the following cell is pushed onto yet another row.
                            if(page == 2) {
                                nextEntireRow = true;
                            }
                        }
                        break;
                    case 2: // altitude
                    case 25:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_altitude));
                        ((TextView) view.findViewById(R.id.targetInfo_unit)).setText(
                                getString(R.string.general_info_unit_meter));
                        break;
                    case 3: // direction
                    case 26:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_direction));
                        break;
                    case 4: // satellites
                    case 21:
                        view = inflater.inflate(R.layout.target_info_field_bar, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_satellites));
                        break;
                    case 5: // gsm
                    case 20:
                        view = inflater.inflate(R.layout.target_info_field_bar, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_gsm_signal));
                        break;
                    case 6: // battery
                    case 22:
                        view = inflater.inflate(R.layout.target_info_field_bar, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_battery));
                        break;
                    case 7: // bark
                    case 23:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_bark_rate));
                        ((TextView) view.findViewById(R.id.targetInfo_units)).setText(
                                getString(R.string.general_info_unit_barkspermin));
                        break;
                    case 8:
                    case 17: // time moving
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_time_moving));
                        ((TextView) view.findViewById(R.id.targetInfo_unit)).setText(
                                getString(R.string.general_info_unit_second));
                        break;
                    case 9: // time stopped
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_time_stopped));
                        ((TextView) view.findViewById(R.id.targetInfo_unit)).setText(
                                getString(R.string.general_info_unit_second));
                        break;
                    case 10:
                    case 18: // average speed
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_average_speed));
                        ((TextView) view.findViewById(R.id.targetInfo_unit)).setText(
                                TRSWApplication.getUnitSettings().getSpeedUnit());
                        break;
                    case 12: // position age
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_position_age));
                        break;
                    case 13:
                    case 19: // max speed
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_max_speed));
                        ((TextView) view.findViewById(R.id.targetInfo_unit)).setText(
                                TRSWApplication.getUnitSettings().getSpeedUnit());
                        break;
                    case 14: // reset button
                        // On page 1 the reset button is a grid cell only when capability 21 is
                        // supported. On page 2 it is a grid cell in landscape; in portrait the
                        // layout's separate bottom button is used instead.
                        if(page == 1 && TRSWApplication.getTargetService().supportsCapability(target, 21)) {
                            view = inflater.inflate(R.layout.target_info_field_button, null);
                            ((Button) view.findViewById(R.id.targetInfo_button)).setText(
                                    getString(R.string.general_info_reset_button));
                            view.findViewById(R.id.targetInfo_button).setOnClickListener(resetClickListener);
                        } else if(page == 2 && columnCount == 3) {
                            view = inflater.inflate(R.layout.target_info_field_button, null);
                            ((Button) view.findViewById(R.id.targetInfo_button)).setText(
                                    getString(R.string.general_info_reset_button));
                            view.findViewById(R.id.targetInfo_button).setOnClickListener(resetClickListener);
                        } else if(page == 2 && columnCount == 2) {
                            // The bottom button belongs to the root layout and is made visible
                            // here; view stays null, so nothing is added to the grid or to
                            // fieldViews for this id.
                            final Button view2 = ((Button) root.findViewById(R.id.targetInfo_bottom_button));
                            view2.setText(getString(R.string.general_info_reset_button));
                            view2.setOnClickListener(resetClickListener);
                            view2.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 15: // distance moved
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_distance_moved));
                        ((TextView) view.findViewById(R.id.targetInfo_unit)).setText(
                                getString(R.string.general_info_unit_meter));
                        break;
                    case 16: // start time
                        view = inflater.inflate(R.layout.target_info_field_date, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_start_time));
                        break;
                    case 27:
                        view = inflater.inflate(R.layout.target_info_field_date, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_current_time));
                        break;
                    case 28:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_operator));
                        break;
                    case 29:
                    case 30:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_bark_frequency));
                        ((TextView) view.findViewById(R.id.targetInfo_units)).setText(
                                getString(R.string.general_info_unit_frequency));
                        break;
                    case 31:
                    case 32:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_bark_status));
                        break;
                    case 33:
                    case 34:
                        view = inflater.inflate(R.layout.target_info_field_bark_bar, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_bark_duration));
                        break;
                    case 35:
                        view = inflater.inflate(R.layout.target_info_field_bark_bar, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_info_total_bark_duration));
                        break;
                    case 36:
                        // The bark reset is an active grid button on page 1 with capability 31 and
                        // on page 2 in landscape, and uses the bottom button on page 2 in
                        // portrait. In every other case the button is still shown, but disabled
                        // and without a click listener.
                        if((page == 1 && TRSWApplication.getTargetService().supportsCapability(target, 31)) || (page == 2 && columnCount == 3)) {
                            view = inflater.inflate(R.layout.target_info_bark_button, null);
                            ((Button) view.findViewById(R.id.targetInfoBark_button)).setText(
                                    getString(R.string.general_info_reset_bark_button));
                            view.findViewById(R.id.targetInfoBark_button).setOnClickListener(barkResetClickListener);
                        } else if(page == 2 && columnCount == 2) {
                            final Button view2 = ((Button) root.findViewById(R.id.targetInfo_bottom_button));
                            view2.setText(getString(R.string.general_info_reset_bark_button));
                            view2.setOnClickListener(barkResetClickListener);
                            view2.setVisibility(View.VISIBLE);
                        } else {
                            view = inflater.inflate(R.layout.target_info_bark_button, null);
                            ((Button) view.findViewById(R.id.targetInfoBark_button)).setText(
                                    getString(R.string.general_info_reset_bark_button));
                            view.findViewById(R.id.targetInfoBark_button).setEnabled(false);
                        }
                        break;
                    case 38:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_movement));
                        break;
                    case 39:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_cell_id));
                        break;
                    case 40:
                        view = inflater.inflate(R.layout.target_info_field_text, null);
                        ((TextView) view.findViewById(R.id.targetInfo_label)).setText(
                                getString(R.string.general_antenna_selection));
                        break;
                }

                // Worked trace for page 2 in portrait (ids 10, 13, 11, 14, 8, 9 with two columns):
                // 10 and 13 fill the first row; 11 opens its own row and sets column to 10; 14
                // goes to the bottom button and adds no cell; 8 finds the row full and opens a new
                // one; 9 joins it. The rows are [10, 13], [11], [8, 9]. In landscape, 14 becomes a
                // cell, giving [10, 13], [11], [14, 8, 9].
                if(view != null) {
                    if(nextEntireRow) {
                        tableRow = new TableRow(getActivity());
                        tableRow.setLayoutParams(tableFamily);
                        tableLayout.addView(tableRow);
                    }



                    if(nextEntireRow) {
                        tableRow.addView(view, family);
                        // Any value at least columnCount (2 or 3) works here; it marks the row as
                        // full so that the next cell starts a new one.
                        column = 10;
                    } else if(column < columnCount) {
                        tableRow.addView(view, family);
                        column++;
                    } else {
                        // The current row holds columnCount cells, so a new row is started and
                        // this cell becomes its first, hence column 1.
                        tableRow = new TableRow(getActivity());
                        tableRow.setLayoutParams(tableFamily);
                        tableLayout.addView(tableRow);
                        tableRow.addView(view, family);
                        column = 1;
                    }

                    // Only cells actually placed in the grid are recorded, so updates never touch
                    // fields that were skipped.
                    fieldViews.put(id, view);
                }
            }
        }
        return root;
    }

    /**
     * Fills the cells on pages 1 and 2 from the target's current track point, returning without
     * changes when there is none. Each case guards on the device's "unknown" value (negative or
     * -1), and a skipped case keeps the previous text. Ids without a case here, such as 12, are
     * left to updateRunnable.
     */
    private void refreshValues() {
        TrackPoint lastPoint = target.getTrack().getCurrentPoint();

        if(lastPoint == null) {
            return;
        }
        for (Map.Entry<Integer, View> entry : fieldViews.entrySet()) {
            String text;

            switch (entry.getKey()) {
                case 1: // speed
                    // formatSpeed converts to the user's unit, which matches the unit label set in
                    // onCreateView.
                    if (lastPoint.getSpeed() >= 0) {
                        // add speed to view
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                TRSWApplication.getUnitSettings().formatSpeed(lastPoint.getSpeed()));
                    }
                    break;
                case 3: // direction
                    if (lastPoint.getHeading() >= 0) {
                        // The heading is rounded to whole degrees with a degree sign, so 123.6 is
                        // shown as "124°".
                        text = String.format("%.0f\u00B0", lastPoint.getHeading());

                        // add direction to view
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                text);
                    }
                    break;
                case 4: // satellites
                    if (lastPoint.getDeviceInfo().getSatelliteCount() >= 0) {
                        // add satellites to view
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                String.valueOf(lastPoint.getDeviceInfo().getSatelliteCount()));

                        // The second line splits the count by system: both known gives
                        // "GPS+GLONASS" counts such as "7+4", only one known gives its name, and
                        // neither known leaves the old text.
                        if (lastPoint.getDeviceInfo().getGpsSatellites() != -1 && lastPoint.getDeviceInfo().getGlonassSatellites() != -1) {
                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value_2)).setText(
                                    String.valueOf(lastPoint.getDeviceInfo().getGpsSatellites() + "+" + lastPoint.getDeviceInfo().getGlonassSatellites()));
                        } else if (lastPoint.getDeviceInfo().getGpsSatellites() != -1) {
                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value_2)).setText(
                                    "GPS");
                        } else if (lastPoint.getDeviceInfo().getGlonassSatellites() != -1) {
                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value_2)).setText(
                                    "GLONASS");
                        }

                        SignalBarView barView = ((SignalBarView) entry.getValue().findViewById(R.id.targetInfo_bar));
                        int satInUse = this.target.getTrack().getCurrentPoint().getDeviceInfo().getSatelliteCount();
                        // Scales the satellite count so that 12 satellites fill all 7 bars; 5
                        // satellites give 5 / 12 × 7 ≈ 2.92, which rounds to 3 bars.
                        int barNum = (int) Math.round((double) satInUse / 12 * 7);
                        // Keeps at least one bar lit whenever any satellite is in use.
                        if (barNum == 0 && satInUse > 0) {
                            barNum = 1;
                        }
                        // The colour comes from the raw satellite count, not from the bar count.
                        int barColor = TargetColors.satelliteLevel(satInUse);
                        barView.setSignal(barNum, TargetColors.colorOf(barColor));
                    }
                    break;
                case 5: // gsm
                    // Only readings from 0 to 31 are shown; values outside that range, for example
                    // 99, leave the cell unchanged.
                    if (lastPoint.getDeviceInfo().getGsmSignal() >= 0 && lastPoint.getDeviceInfo().getGsmSignal() <= 31) {
                        String signal = String.valueOf(lastPoint.getDeviceInfo().getGsmSignal());
                        if (signal.equals("null"))
                            signal = "";
                        String name = "";
                        KeyValueStore testConfig = TRSWApplication.getTestConfig();
                        // For targets with isDeviceType45 the network name is shown only when a
                        // test configuration is present. String.valueOf turns a null name into the
                        // text "null", which is then mapped to an empty string.
                        if(testConfig == null && this.target.isDeviceType45()) {
                            name = "";
                        } else if(testConfig != null && this.target.isDeviceType45()) {
                            name = String.valueOf(lastPoint.getDeviceInfo().getNetworkName());
                            if(name.equals("null")) {
                                name = "";
                            }
                        } else {
                            name = String.valueOf(lastPoint.getDeviceInfo().getNetworkName());
                            if(name.equals("null")) {
                                name = "";
                            }
                        }

                        // add signal strength and network name to view
                        SpannableString s1 = new SpannableString(signal);
                        // The signal number is drawn at 22 dp and the network name at 14 dp,
                        // joined by a space in one text view.
                        s1.setSpan(new AbsoluteSizeSpan(dpToPx(22)), 0, signal.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        SpannableString s2 = new SpannableString(name);
                        s2.setSpan(new AbsoluteSizeSpan(dpToPx(14)), 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        CharSequence info = TextUtils.concat(s1, " ", s2);
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(info);

                        String operatorName = "-";

                        int mcc = lastPoint.getDeviceInfo().getMcc();
                        int mnc = lastPoint.getDeviceInfo().getMnc();
                        TargetService targetService = TRSWApplication.getTargetService();
                        if (targetService != null) {
                            // The operator is looked up with a key of the form "mcc+mnc", for
                            // example mcc 262 and mnc 1 give "262+1". A missing service or a
                            // failed lookup both end up as "-".
                            String explicitKey = mcc + "+" + mnc;
                            operatorName = targetService.getTargetTypeByKey(explicitKey);
                        }
                        if(operatorName == null) {
                            operatorName = "-";
                        }
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value_2)).setText(operatorName);

                        SignalBarView barView = ((SignalBarView) entry.getValue().findViewById(R.id.targetInfo_bar));
                        // dBm is used only to pick the colour; the bar count is computed from the
                        // raw reading.
                        int dbm = MeasureUtils.toDbm(this.target.getTrack().getCurrentPoint().getDeviceInfo().getGsmSignal());
                        // Bars follow a log scale in which 31 gives 7: a reading of 8 gives ln 8 /
                        // ln 31 × 7 ≈ 4.24, so 4 bars. A reading of 0 gives the log of zero,
                        // negative infinity, which Math.round turns into Long.MIN_VALUE and the
                        // int cast into 0 bars.
                        int barNum = (int) Math.round((Math.log((double) (this.target.getTrack().getCurrentPoint().getDeviceInfo().getGsmSignal())) / Math.log(31)) * 7);
                        // A reading of 1 has a log of 0 and would show no bars; this raises any
                        // positive reading to at least one bar.
                        if(barNum == 0 && this.target.getTrack().getCurrentPoint().getDeviceInfo().getGsmSignal() > 0) {
                            barNum = 1;
                        }
                        int barColor = TargetColors.signalLevel(dbm);
                        barView.setSignal(barNum, TargetColors.colorOf(barColor));
                    }
                    break;
                case 6: // battery
                    if (lastPoint.getDeviceInfo().getBatteryLevel() >= 0) {

                        // add battery level to view
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                String.valueOf(lastPoint.getDeviceInfo().getBatteryLevel()) + "%");

                        SignalBarView barView = ((SignalBarView) entry.getValue().findViewById(R.id.targetInfo_bar));
                        int bat = this.target.getTrack().getCurrentPoint().getDeviceInfo().getBatteryLevel();
                        // Battery percent is scaled to 7 bars; 50% gives 3.5, which Math.round
                        // rounds up to 4.
                        int barNum = (int) Math.round(((double) bat / 100) * 7);
                        if(barNum == 0 && bat > 0) {
                            barNum = 1;
                        }
                        // The colour also depends on whether the target is hidden, not only on the
                        // level.
                        int barColor = TargetColors.batteryLevel((int) bat, this.target.isHidden());
                        barView.setSignal(barNum, TargetColors.colorOf(barColor));
                    }
                    break;
                case 7: // bark
                    if (lastPoint.getDeviceInfo().getBarkRate() >= 0) {
                        // A secondary rate of -1 means none is present; otherwise it follows in
                        // parentheses, so 12 and 3 are shown as "12(3)".
                        int secondary = lastPoint.getDeviceInfo().getBarkRateSecondary();
                        if(secondary == -1) {
                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                    String.valueOf(lastPoint.getDeviceInfo().getBarkRate()));
                        } else {
                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                    String.valueOf(lastPoint.getDeviceInfo().getBarkRate() + "(" + secondary + ")"));
                        }
                    }
                    break;
                case 8: // time moving
                    // Moving and stopped totals exist only on kind 16 targets; other kinds keep
                    // the layout text.
                    if (this.target.getKind() == 16) {
                        int moving = ((TargetRepository) this.target).getTimeMoving();
                        setDurationText(moving, entry.getValue());
                    }
                    break;
                case 9: // time stopped
                    if (this.target.getKind() == 16) {
                        int stopped = ((TargetRepository) this.target).getTimeStopped();
                        setDurationText(stopped, entry.getValue());
                    }
                    break;
                case 10: // average
                    if(this.target.getKind() == 16) {
                        // The average is formatted to one decimal without unit conversion, and
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        double averageSpeed = ((TargetRepository) this.target).getAverageSpeed();
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                String.format("%.1f", averageSpeed));
                    }
                    break;
                case 11: // odometer
                    // Starts at 0 so kinds other than 16 and 1 show a zero odometer instead of
                    // leaving the cell untouched.
                    int odometer=0;
                    if(this.target.getKind() == 16) {
                        odometer = (int) ((TargetRepository) this.target).getOdometer();
                    } else if(this.target.getKind() == 1) {
                        odometer = this.target.getTrack().getCurrentPoint().getDeviceInfo().getOdometer();
                    }

                    if(odometer >= 0) {
                        // calculate odometer
                        StringBuffer buffer = new StringBuffer();
                        // appendDistanceAuto picks a unit code from the distance and the user's
                        // settings. For codes 1 and 2 the text is built here from metres, for
                        // example 12340 m as kilometres gives "12.3"; for codes 3 to 5 the text
                        // appendDistanceAuto wrote into the buffer is shown with yd, mi or nmi.
                        // Any other code leaves the cell unchanged.
                        switch (TRSWApplication.getUnitSettings().appendDistanceAuto(odometer, buffer)) {
                            case 1:
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText(
                                        getString(R.string.general_info_unit_meter));
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(String.valueOf(odometer));
                                break;
                            case 2:
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText(
                                        getString(R.string.general_info_unit_km));
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                        String.format("%.1f", odometer / 1000d));
                                break;
                            case 3:
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText("yd");
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(buffer.toString());
                                break;
                            case 4:
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText("mi");
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(buffer.toString());
                                break;
                            case 5:
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText("nmi");
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(buffer.toString());
                                break;
                        }
                    }
                    break;
                case 13: // max speed
                    if (this.target.getKind() == 16) {
                        double maxSpeed = ((TargetRepository) this.target).getMaxSpeed();
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                String.format("%.1f", maxSpeed));
                    }
                    break;
                case 29: // bark frequency
                    if (lastPoint.getDeviceInfo().getBarkFrequency() >= 0) {
                        int secondary = lastPoint.getDeviceInfo().getBarkFrequencySecondary();
                        if(secondary == -1) {
                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                    String.valueOf(lastPoint.getDeviceInfo().getBarkFrequency()));
                        } else {
                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                    String.valueOf(lastPoint.getDeviceInfo().getBarkFrequency() + "(" + secondary + ")"));
                        }
                    }
                    break;
                case 31: // bark status
                    // Status 0x3F hides the cell and 0x01 and 0x00 show it with the matching text;
                    // any other status keeps its current visibility and text.
                    if(lastPoint.getDeviceInfo().getBarkStatus() == 0x3F) {
                        entry.getValue().setVisibility(View.GONE);
                    } else if(lastPoint.getDeviceInfo().getBarkStatus() == 0x01) {
                        entry.getValue().setVisibility(View.VISIBLE);
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                getString(R.string.general_info_barks));
                    } else if(lastPoint.getDeviceInfo().getBarkStatus() == 0x00) {
                        entry.getValue().setVisibility(View.VISIBLE);
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                getString(R.string.general_info_dont_bark));
                    }
                    break;
                case 33: // bark duration
                    // The bark duration cell is hidden on the same status that hides the bark
                    // status cell, so the two appear and disappear together.
                    if(lastPoint.getDeviceInfo().getBarkStatus() == 0x3F) {
                        entry.getValue().setVisibility(View.GONE);
                    } else {
                        entry.getValue().setVisibility(View.VISIBLE);
                        int elapsed = lastPoint.getDeviceInfo().getBarkDuration();
                        // An unknown duration of -1 is shown as 0, which setElapsedText prints as
                        // 0 minutes.
                        if(elapsed == -1) elapsed = 0;
                        setElapsedText(elapsed, entry.getValue());
                    }
                    break;
                case 35: // total bark duration
                    // Total bark duration uses the same elapsed format as the single bark
                    // duration, in minutes, or hours and minutes, or days and hours.
                    if(lastPoint.getDeviceInfo().getElapsedTime() >= 0) {
                        setElapsedText(lastPoint.getDeviceInfo().getElapsedTime(), entry.getValue());
                    }
                    break;
                case 38: // Movement code
                    // INVISIBLE rather than GONE keeps the cell's space, so the other cells in the
                    // row do not shift.
                    if (lastPoint.getDeviceInfo().getMovementCode() == -1) {
                        entry.getValue().setVisibility(View.INVISIBLE);
                    } else {
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                String.valueOf(lastPoint.getDeviceInfo().getMovementCode()));
                    }
                    break;
                case 39: // Cell Id
                    int cid = lastPoint.getDeviceInfo().getCellId();
                    if (cid == -1) {
                        entry.getValue().setVisibility(View.INVISIBLE);
                    } else {
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                String.valueOf(cid));
                    }
                    break;
                case 40: // Antenna type
                    int at = lastPoint.getDeviceInfo().getAntennaType();
                    if (at == -1) {
                        entry.getValue().setVisibility(View.INVISIBLE);
                    } else {
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setTextSize(20);
                        switch(at) {
                            case 2:
                                text = getString(R.string.general_internal_antenna);
                                break;
                            case 4:
                                text = getString(R.string.general_external_antenna);
                                break;
                            case 6:
                                text = getString(R.string.general_tuned_internal_antenna);
                                break;
                            default:
                                text = "";
                                break;
                        }
                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                text);
                    }
                    break;
                case 28: // operator
                    String netName = "-";

                    int mcc = lastPoint.getDeviceInfo().getMcc();
                    int mnc = lastPoint.getDeviceInfo().getMnc();
                    TargetService targetService = TRSWApplication.getTargetService();
                    if (targetService != null) {
                        String explicitKey = mcc + "+" + mnc;
                        // Same "mcc+mnc" lookup as the operator line of the GSM cell, with "-"
                        // when there is no service or no match.
                        netName = targetService.getTargetTypeByKey(explicitKey);
                    }
                    if(netName == null) {
                        netName = "-";
                    }
                    ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setTextSize(14);
                    ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(netName);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(target != null) {
            // Registered on every resume and unregistered in onPause, so broadcasts are handled
            // only while the fragment is visible.
            broadcastManager.registerReceiver(locationReceiver, locationFilter);

            // The ticking runnable is started only when position age or time moving is on the
            // page; its first run comes 750 ms later.
            if(fieldViews.containsKey(12) || fieldViews.containsKey(8))
                handler.postDelayed(updateRunnable, 750);

            if(page == 3 || page == 4) {
                TrackPlayer player = TRSWApplication.getTargetService().getTrackManager();
                GeoPointGPS lastFix = this.target.getTrack().getLastFix();
                int playerPosition = player.getPosition();
                int lastReset = player.findPreviousReset();
                // The point at the player's position for this target; if there is none, the
                // statistic and page 4 cells keep their old text.
                TrackPoint currentPoint = player.getPointAt((BaseTarget) target);

                if(currentPoint != null) {
                    int rangeStart = player.getRangeStart();
                    int rangeEnd = player.getRangeEnd();
                    // endTime is the player position but never earlier than the range start, and
                    // startTime is the later of the last reset and the last fix but never after
                    // the range end. For example, with a range of 1000 to 5000, position 3000,
                    // last reset 1500 and last fix 1200, the result is start 1500, end 3000 and a
                    // duration of 1500 seconds, shown as 25 minutes.
                    int endTime = Math.max(rangeStart, playerPosition);
                    int startTime = Math.min(rangeEnd, Math.max(lastReset, lastFix.timestamp));
                    int duration = endTime - startTime;

                    double distance = 0;
                    double averageSpeed = 0;
                    double maxSpeed = 0;

                    // Timestamps are in seconds; multiplying by the long 1000L converts them to
                    // milliseconds without overflowing int.
                    pointTime.setTime(startTime * 1000L);
                    currentTime.setTime(playerPosition * 1000L);

                    List<TrackPoint> points = target.getTrack().getPoints();
                    // Walks consecutive pairs of points and adds up the length of each segment
                    // whose later point lies in the range.
                    if(points != null && points.size() > 0) {
                        TrackPoint previous = points.get(0);
                        if(previous != null) {
                            for (int i = 1; i < points.size(); i++) {
                                TrackPoint currentTpPoint = points.get(i);
                                if(currentTpPoint != null) {
                                    if (currentTpPoint.isBetween(startTime, endTime)) {
                                        // When both ends lie in the range, the full segment
                                        // counts. The segment speed is metres per second times
                                        // 3.6, which gives km/h: 100 m in 10 s gives 36 km/h. Only
                                        // speeds below 300 km/h can become the maximum, and pairs
                                        // with no time or no distance between them are left out of
                                        // the maximum.
                                        if (previous.isBetween(startTime, endTime)) {
                                            double localDistance = previous.distanceTo((LocationProvider) currentTpPoint);
                                            distance += localDistance;
                                            long dt = Math.abs(currentTpPoint.timestamp - previous.timestamp);
                                            if (dt > 0 && localDistance > 0) {
                                                double localSpeed = (localDistance / (double) dt) * 3.6; // km/h
                                                if (localSpeed > maxSpeed && localSpeed < 300) {
                                                    maxSpeed = localSpeed;
                                                }
                                            }
                                        } else {
                                            // previous point lies outside the range: count only the part of the segment inside it
                                            long dt = previous.timestamp - currentTpPoint.timestamp;
                                            double k = 1.0 - ((long) (previous.timestamp - endTime))/(double) dt;
                                            distance += k*previous.distanceTo((LocationProvider) currentTpPoint);
                                        }
                                    }
                                    // Null entries are skipped without moving previous, so the
                                    // next segment starts at the last non-null point.
                                    previous = currentTpPoint;
                                }
                            }
                        }
                    }

                    // The average is in km/h over the whole duration, including stops: 3000 m over
                    // 1500 s gives 2 m/s, which is 7.2 km/h. With no duration or no distance it
                    // stays 0.
                    if(duration > 0 && distance != 0) {
                        averageSpeed = ((distance / (double) duration) * 3.6); // km/h
                    }

                    for (Map.Entry<Integer, View> entry : fieldViews.entrySet()) {
                        String text;

                        switch (entry.getKey()) {
                            case 15: // distance moved
                                // The distance is truncated to whole metres before unit selection
                                // and uses the same unit codes as the odometer in refreshValues.
                                if(distance >= 0) {
                                    StringBuffer buffer = new StringBuffer();
                                    switch (TRSWApplication.getUnitSettings().appendDistanceAuto((int) distance, buffer)) {
                                        case 1:
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText(
                                                    getString(R.string.general_info_unit_meter));
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(String.valueOf((int) distance));
                                            break;
                                        case 2:
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText(
                                                    getString(R.string.general_info_unit_km));
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                                    String.format("%.1f", distance / 1000d));
                                            break;
                                        case 3:
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText("yd");
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(buffer.toString());
                                            break;
                                        case 4:
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText("mi");
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(buffer.toString());
                                            break;
                                        case 5:
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_unit)).setText("nmi");
                                            ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(buffer.toString());
                                            break;
                                    }
                                }
                                break;
                            case 16: // start point time
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_time)).setText(timeFormat.format(pointTime));
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_date)).setText(dateFormat.format(pointTime));
                                break;
                            case 17: // duration start point
                                // The trip duration uses the day, hour, minute and second format
                                // of setDurationText.
                                setDurationText(duration, entry.getValue());
                                break;
                            case 18: // average speed start point
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                        String.format("%.1f", averageSpeed));
                                break;
                            case 19: // max speed start point
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                        String.format("%.1f", maxSpeed));
                                break;
                            case 20: // gsm remote
                                // Unlike the GSM cell on page 1, this accepts any non-negative
                                // reading other than 99, using the same log-scale bars and dBm
                                // colour.
                                if (currentPoint.getDeviceInfo().getGsmSignal() >= 0 && currentPoint.getDeviceInfo().getGsmSignal() != 99) {
                                    ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                            String.valueOf(currentPoint.getDeviceInfo().getGsmSignal()));

                                    SignalBarView barView = ((SignalBarView) entry.getValue().findViewById(R.id.targetInfo_bar));
                                    int dbm = MeasureUtils.toDbm(currentPoint.getDeviceInfo().getGsmSignal());
                                    int barNum = (int) Math.round((Math.log((double) (currentPoint.getDeviceInfo().getGsmSignal())) / Math.log(31)) * 7);
                                    if(barNum == 0 && currentPoint.getDeviceInfo().getGsmSignal() > 0) {
                                        barNum = 1;
                                    }
                                    int barColor = TargetColors.signalLevel(dbm);
                                    barView.setSignal(barNum, TargetColors.colorOf(barColor));
                                }
                                break;
                            case 21: // satellites remote
                                if (currentPoint.getDeviceInfo().getSatelliteCount() >= 0) {
                                    ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                            String.valueOf(currentPoint.getDeviceInfo().getSatelliteCount()));

                                    SignalBarView barView = ((SignalBarView) entry.getValue().findViewById(R.id.targetInfo_bar));
                                    int satInUse = currentPoint.getDeviceInfo().getSatelliteCount();
                                    // Same scaling as on page 1: 12 satellites fill the 7 bars,
                                    // with at least one bar when any satellite is in use.
                                    int barNum = (int) Math.round((double) satInUse / 12 * 7);
                                    if (barNum == 0 && satInUse > 0) {
                                        barNum = 1;
                                    }
                                    int barColor = TargetColors.satelliteLevel(satInUse);
                                    barView.setSignal(barNum, TargetColors.colorOf(barColor));
                                }
                                break;
                            case 22: // battery remote
                                if (currentPoint.getDeviceInfo().getBatteryLevel() >= 0) {
                                    ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                            String.valueOf(currentPoint.getDeviceInfo().getBatteryLevel()) + "%");

                                    SignalBarView barView = ((SignalBarView) entry.getValue().findViewById(R.id.targetInfo_bar));
                                    int bat = currentPoint.getDeviceInfo().getBatteryLevel();
                                    // Same 7-bar battery scale as on page 1, coloured by level and
                                    // by whether the target is hidden.
                                    int barNum = (int) Math.round(((double) bat / 100) * 7);
                                    if(barNum == 0 && bat > 0) {
                                        barNum = 1;
                                    }
                                    int barColor = TargetColors.batteryLevel((int) bat, this.target.isHidden());
                                    barView.setSignal(barNum, TargetColors.colorOf(barColor));
                                }
                                break;
                            case 23: // bark remote
                                if (currentPoint.getDeviceInfo().getBarkRate() >= 0) {
                                    int secondary = currentPoint.getDeviceInfo().getBarkRateSecondary();
                                    if(secondary == -1) {
                                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                                String.valueOf(currentPoint.getDeviceInfo().getBarkRate()));
                                    } else {
                                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                                String.valueOf(currentPoint.getDeviceInfo().getBarkRate() + "(" + secondary + ")"));
                                    }
                                }
                                break;
                            case 24: // speed
                                // The speed is printed to one decimal in the default locale.
                                if (currentPoint.getSpeed() >= 0) {
                                    // add speed to view
                                    ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                            String.format("%.1f", currentPoint.getSpeed()));
                                }
                                break;
                            case 25: // altitude
                                // add altitude to view
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                        String.format("%.0f", currentPoint.getAltitude()));
                                break;
                            case 26: // direction
                                if (currentPoint.getHeading() >= 0) {
                                    text = String.format("%.0f\u00B0", currentPoint.getHeading());

                                    // add direction to view
                                    ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                            text);
                                }
                                break;
                            // The current time cell shows the player position, not the device
                            // clock.
                            case 27: // current time remote
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_time)).setText(timeFormat.format(currentTime));
                                ((TextView) entry.getValue().findViewById(R.id.targetInfo_date)).setText(dateFormat.format(currentTime));
                                break;
                            case 30: // bark frequency remote
                                if (currentPoint.getDeviceInfo().getBarkFrequency() >= 0) {
                                    int secondary = currentPoint.getDeviceInfo().getBarkFrequencySecondary();
                                    if(secondary == -1) {
                                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                                String.valueOf(currentPoint.getDeviceInfo().getBarkFrequency()));
                                    } else {
                                        ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                                String.valueOf(currentPoint.getDeviceInfo().getBarkFrequency() + "(" + secondary + ")"));
                                    }
                                }
                                break;
                            case 37:
                                // The elapsed time is shown as a raw number, without the
                                // formatting setElapsedText applies.
                                if (currentPoint.getDeviceInfo().getElapsedTime() >= 0) {
                                    ((TextView) entry.getValue().findViewById(R.id.targetInfo_value)).setText(
                                            String.valueOf(currentPoint.getDeviceInfo().getElapsedTime()));
                                }
                                break;
                        }
                    }
                }
            } else {
                // Pages 1 and 2 (and any other page number) take their values straight from the
                // target's current point.
                refreshValues();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(locationReceiver);
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; at density 2, 22 dp gives 44.5,
     * which becomes 44.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5);
    }

    /**
     * Formats a count of seconds into a value and unit with an optional second value and unit.
     * Anything under 300 minutes (18000 s) is shown as whole minutes rounded up, so 3601 s gives
     * 61 minutes and 59 s gives 1 minute. Above one day it shows days and hours, for example 90000
     * s as 1 day 1 hour; otherwise hours and minutes, for example 20000 s as 5 hours 33 minutes.
     */
    private void setElapsedText(int elapsed, View view) {
        TextView value = (TextView) view.findViewById(R.id.targetInfo_value);
        TextView unit = (TextView) view.findViewById(R.id.targetInfo_unit);
        TextView value2 = (TextView) view.findViewById(R.id.targetInfo_value2);
        TextView unit2 = (TextView) view.findViewById(R.id.targetInfo_unit2);

        if(elapsed < 300*60) {
            value.setText(String.valueOf((int) Math.ceil((double) elapsed / (double) 60)));
            unit.setText(R.string.general_info_unit_minute);
            value2.setVisibility(View.GONE);
            unit2.setVisibility(View.GONE);
        } else if(elapsed > 24*60*60) {
            value.setText(String.valueOf(elapsed / (24*60*60)));
            unit.setText(R.string.general_info_unit_day);
            value2.setText(String.valueOf((elapsed % (24*60*60))/(60*60)));
            value2.setVisibility(View.VISIBLE);
            unit2.setText(R.string.general_info_unit_hour);
            unit2.setVisibility(View.VISIBLE);
        } else if(elapsed > 60*60) {
            value.setText(String.valueOf(elapsed / (60*60)));
            unit.setText(R.string.general_info_unit_hour);
            value2.setText(String.valueOf((elapsed % (60*60)) / 60));
            value2.setVisibility(View.VISIBLE);
            unit2.setText(R.string.general_info_unit_minute);
            unit2.setVisibility(View.VISIBLE);
        } else if(elapsed > 60) {
            value.setText(String.valueOf((int) Math.ceil((double) elapsed / (double) 60)));
            unit.setText(R.string.general_info_unit_minute);
            value2.setVisibility(View.GONE);
            unit2.setVisibility(View.GONE);
        } else {
            if(view == fieldViews.get(33) || view == fieldViews.get(35)) {
                unit.setText(R.string.general_info_unit_minute);
                value.setText("0");
                value2.setVisibility(View.GONE);
                unit2.setVisibility(View.GONE);
            } else {
                value.setText(String.valueOf(elapsed));
                unit.setText(R.string.general_info_unit_second);
                value2.setVisibility(View.GONE);
                unit2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats a count of seconds into a value and unit with an optional second value and unit.
     * Above one day it shows days and hours, above one hour hours and minutes (3700 s gives 1 hour
     * 1 minute), and above one minute whole minutes rounded down (90 s gives 1 minute). From 0 to
     * 60 s it shows seconds, except for the bark duration cells 33 and 35, which show 0 minutes.
     */
    private void setDurationText(int duration, View view) {
        TextView value = (TextView) view.findViewById(R.id.targetInfo_value);
        TextView unit = (TextView) view.findViewById(R.id.targetInfo_unit);
        TextView value2 = (TextView) view.findViewById(R.id.targetInfo_value2);
        TextView unit2 = (TextView) view.findViewById(R.id.targetInfo_unit2);

        if(duration > 24*60*60) {
            value.setText(String.valueOf(duration / (24*60*60)));
            unit.setText(R.string.general_info_unit_day);
            value2.setText(String.valueOf((duration % (24*60*60))/(60*60)));
            value2.setVisibility(View.VISIBLE);
            unit2.setText(R.string.general_info_unit_hour);
            unit2.setVisibility(View.VISIBLE);
        } else if(duration > 60*60) {
            value.setText(String.valueOf(duration / (60*60)));
            unit.setText(R.string.general_info_unit_hour);
            value2.setText(String.valueOf((duration % (60*60)) / 60));
            value2.setVisibility(View.VISIBLE);
            unit2.setText(R.string.general_info_unit_minute);
            unit2.setVisibility(View.VISIBLE);
        } else if(duration > 60) {
            // Minutes are truncated here, while setElapsedText rounds them up, so the same number
            // of seconds can show one minute less in a duration cell.
            value.setText(String.valueOf(duration / 60));
            unit.setText(R.string.general_info_unit_minute);
            value2.setVisibility(View.GONE);
            unit2.setVisibility(View.GONE);
            if(view != fieldViews.get(33) && view == fieldViews.get(35)) {
                return;
            }
        } else {
            // Cells 33 and 35 show short durations as 0 minutes so that they stay in minutes like
            // their longer values.
            if(view == fieldViews.get(33) || view == fieldViews.get(35)) {
                unit.setText(R.string.general_info_unit_minute);
                value.setText("0");
                value2.setVisibility(View.GONE);
                unit2.setVisibility(View.GONE);
            } else {
                value.setText(String.valueOf(duration));
                unit.setText(R.string.general_info_unit_second);
                value2.setVisibility(View.GONE);
                unit2.setVisibility(View.GONE);
            }
        }
    }
}
