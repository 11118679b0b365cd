/*
 * Turns one integer request into one modal dialog, hosted by an otherwise bare activity. onCreate
 * reads the "alertType" extra from the launching intent and runs the matching switch case. That
 * case sets a layout, builds a MultiChoiceDialogFragment, CheckBoxDialog or BulletDialogFragment
 * from string resources and intent extras, attaches a listener and shows it. Most listeners are
 * separate callback classes built with this activity. The rest are inline and end with finish(),
 * so the activity lives only as long as its dialog. The checkedItems field and the
 * "GeneralPreferences" store carry state from the launch into the list dialogs and their
 * listeners.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.BulletDialogFragment;
import com.talratec.android.tracker.dialogs.CheckBoxDialog;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog host activity; a caller picks which dialog appears by putting an int under "alertType" in
 * the start intent, and may add "alertTitle", "alertText", "extraString", "trackingData" or
 * "swVersion" extras that individual cases read.
 */
public class AlertActivity extends BaseFragmentActivity
{
    /**
     * Stays -1 when the intent has no "alertType" extra; -1, like any value outside 1 to 26,
     * matches no case, so onCreate shows nothing and does not call finish().
     */
    private int alertType = -1;
    /**
     * Selection state handed to the list dialogs. Case 4 fills it with one entry per map layer
     * row, and showCountryDialog with one entry per country; every other alert type leaves it
     * null.
     */
    private boolean[] checkedItems;

    // Called when the activity is first created.
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Swapping a null bundle for an empty one means super.onCreate and later code never see
        // null; an empty bundle holds no saved entries, so nothing is restored on a first launch.
        if (savedInstanceState == null)
            savedInstanceState = new Bundle();
        super.onCreate(savedInstanceState);

        // Get type from intent
        alertType = getIntent().getIntExtra("alertType", -1);

        // Handle type
        switch (alertType)
        {
            // Plain message alert; the caller's "extraString" is echoed back as the activity
            // result.
            case 1:
            {
                setContentView(R.layout.alert);
                // The result is set before the dialog appears, so whichever callback closes it,
                // finish() hands RESULT_OK and the echoed string back to the caller.
                Intent intent = new Intent();
                intent.putExtra("extraString", getIntent().getStringExtra("extraString"));
                setResult(RESULT_OK, intent);
                // The two-argument showAlert finishes the activity when the dialog is closed; a
                // null "alertTitle" falls back to the generic error title.
                showAlert(getIntent().getStringExtra("alertTitle"), getIntent().getStringExtra("alertText"));
            }
            break;

            // Yes/no prompt with an empty title about the GPS location source; the callback is
            // given this activity.
            case 2:
            {
                setContentView(R.layout.alert);
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance("",
                        getString(R.string.dialog_location_source_settings_gps), getString(R.string.general_yes),
                        getString(R.string.general_no), false);
                fragment.setListener(new AlertActivityGpsSettingsCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialog");
            }
            break;

            // Same shape as case 2, but asks about the network location source and uses its own
            // callback.
            case 3:
            {
                setContentView(R.layout.alert);
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance("",
                        getString(R.string.dialog_location_source_settings_network), getString(R.string.general_yes),
                        getString(R.string.general_no), false);
                fragment.setListener(new AlertActivityNetworkLocationSettingsCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialog");
            }
            break;

            // Map layer picker. The order of layerNames fixes the row indices used below: rows 0
            // to 2 are the map types, 5, 6, 8 and 9 are toggles backed by preferences, and 3, 4
            // and 7 are never pre-checked.
            case 4:
            {
                setContentView(R.layout.alert_list);
                String[] layerNames = { getString(R.string.general_map_type_terrain),
                        getString(R.string.general_map_type_road), getString(R.string.general_map_type_nautical),
                        "Tracker Topo", "OpenStreetMap", getString(R.string.general_target_info),
                        getString(R.string.general_map_property_boundaries),
                        getString(R.string.general_refresh_maptiles),
                        getString(R.string.general_map_hunting_boundaries),
                        getString(R.string.general_map_natura_boundaries)};
                // Sized from layerNames, so inserting or moving a name shifts every hard-coded
                // index that follows.
                checkedItems = new boolean[layerNames.length];
                SharedPreferences GeneralPreferences = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
                // The stored map type defaults to 1 when the preference has never been written.
                int mapType = GeneralPreferences.getInt("mapType", 1);
                int mapIndex = 0;
                // Turns the stored map type into a row index: 2 gives row 1 and 4 gives row 2. Any
                // other value, including 1 or an unexpected 3, leaves row 0. For example, mapType
                // 4 pre-checks the third row. mapTypeForIndex maps the other way.
                switch (mapType)
                {
                    case 2:
                    {
                        mapIndex = 1;
                    }
                    break;

                    case 4:
                    {
                        mapIndex = 2;
                    }
                    break;
                }
                // Exactly one of rows 0 to 2 starts checked; new boolean arrays start all false,
                // so only the rows set here and below can be true.
                checkedItems[mapIndex] = true;
                // Info bubbles default to on when never saved, while the three boundary layers
                // default to off.
                checkedItems[5] = GeneralPreferences.getBoolean("mapInfoBubbles", true);
                checkedItems[6] = GeneralPreferences.getBoolean("mapLoadPropertyBoundaries", false);
                checkedItems[8] = GeneralPreferences.getBoolean("mapLoadHuntingBoundaries", false);
                checkedItems[9] = GeneralPreferences.getBoolean("mapLoadNaturaBoundaries", false);
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.general_layers),
                        getString(R.string.preferences_summary_general_layers), getString(R.string.general_ok),
                        getString(R.string.general_cancel), false, layerNames, checkedItems, -1);
                // The layer callback gets this activity, through which it can reach the
                // checkedItems array the dialog was given.
                fragment.setListener(new AlertActivityMapLayersCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialogMultiChoice");
            }
            break;

            case 5:
            {
                setContentView(R.layout.alert);
                // An error dialog whose body comes from LiveErrorMessages with code -8; its
                // positive button is labelled Settings and is handled by the date settings
                // callback.
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(getString(R.string.error),
                        LiveErrorMessages.getLiveErrorMessage(AlertActivity.this, -8),
                        getString(R.string.general_settings), getString(R.string.general_cancel), false);
                fragment.setListener(new AlertActivityDateSettingsCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialogWrongTimeZone");
            }
            break;

            case 6:
            {
                setContentView(R.layout.alert);
                // The body joins two messages with a single space; the buttons are "try again" and
                // "skip".
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(getString(R.string.error),
                        getString(R.string.error_connection_failed) + " "
                                + getString(R.string.error_license_information_cannot_be_updated),
                        getString(R.string.general_try_again), getString(R.string.general_skip), false);
                fragment.setListener(new AlertActivityClosure24(this));
                fragment.show(getSupportFragmentManager(), "alertDialogLicenceServerError");
            }
            break;

            case 7:
            {
                setContentView(R.layout.alert);
                // The registration text is a format string filled with the application name; the
                // buttons offer a registration code or the trial version.
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.general_registration),
                        getString(R.string.general_registration_info2, getString(R.string.general_application_name)),
                        getString(R.string.general_registration_code), getString(R.string.general_trial_version), false);
                fragment.setListener(new AlertActivityClosure25(this));
                fragment.show(getSupportFragmentManager(), "alertDialogRegistration");
            }
            break;

            case 8:
            {
                // Only the list layout is set here; the whole country dialog, with its preference
                // handling, is built in showCountryDialog.
                setContentView(R.layout.alert_list);
                showCountryDialog();
            }
            break;

            case 9:
            {
                setContentView(R.layout.alert);
                // Confirmation before refreshing map tiles, with yes/no buttons and its own
                // callback.
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.general_refresh_maptiles),
                        getString(R.string.dialog_refresh_maptiles), getString(R.string.general_yes),
                        getString(R.string.general_no), false);
                fragment.setListener(new AlertActivityRefreshMapTilesCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialogRefreshMaptiles");
            }
            break;

            case 10:
            {
                setContentView(R.layout.alert);
                // The body is the live error text for code -2, a blank line, then two resource
                // strings joined by one space, giving "<error>\n\n<not supported> <check
                // settings>".
                String info = LiveErrorMessages.getLiveErrorMessage(AlertActivity.this, -2) + "\n\n" +
                        String.format("%s %s", getString(R.string.error_wap_not_supported),
                                getString(R.string.note_check_internet_settings));
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(getString(R.string.error),
                        info, getString(R.string.general_settings), getString(R.string.general_cancel), false);
                fragment.setListener(new AlertActivityApnSettingsCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialogWrongIap");
            }
            break;

            case 11:
            {
                setContentView(R.layout.alert);
                String date = "";
                // An expiry of 0 or less skips formatting, and the expiry message is then filled
                // with an empty date.
                if (TRSWApplication.getLicenseManager().getExpiryDate() > 0)
                {
                    // The expiry is read as epoch milliseconds, which is what Date.setTime takes,
                    // and printed in GMT. For example, 86400000 becomes "02.01.1970 00:00"
                    // whatever the device time zone.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date expDate = new Date();
                    expDate.setTime(TRSWApplication.getLicenseManager().getExpiryDate());
                    date = dateFormat.format(expDate);
                }
                // A checkbox dialog with "buy" and "continue limited usage" buttons and a checkbox
                // labelled with the hide-alert text; the result is handled by its own callback.
                CheckBoxDialog fragment = CheckBoxDialog.newInstance(getString(R.string.error_license_expired),
                        getString(R.string.error_license_expired_info, date),
                        getString(R.string.general_hide_app_lic_exp_alert),
                        getString(R.string.general_buy), getString(R.string.general_continue_limited_usage));
                fragment.setListener(new AlertActivityClosure6(this));
                fragment.show(getSupportFragmentManager(), "alertDialogAppLicExprired");
            }
            break;

            case 12:
            {
                setContentView(R.layout.alert);
                // The caller may pass a custom reason in "alertText"; without one the generic
                // not-available-for-free text is shown.
                String info = getIntent().getStringExtra("alertText");
                if (info == null)
                    info = getString(R.string.general_feature_not_available_for_free);
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.general_free_usage_mode), info, getString(R.string.general_buy),
                        getString(R.string.general_back), false);
                fragment.setListener(new AlertActivityClosure7(this));
                fragment.show(getSupportFragmentManager(), "alertDialogAppLicExprired");
            }
            break;

            case 13:
            {
                // Unlike most cases, no layout is set and the dialog goes through
                // showFragmentOrDefer instead of being shown directly; the device ID from
                // "extraString" is passed to the update callback.
                String deviceID = getIntent().getStringExtra("extraString");
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.general_device_sw_update),
                        getString(R.string.general_device_ota_sw_update_available),
                        getString(R.string.general_yes), getString(R.string.general_no), false);
                fragment.setListener(new AlertActivitySoftwareUpdateCallback(this, deviceID));
                showFragmentOrDefer(fragment, "alertDialog");
            }
            break;

            case 14:
            {
                setContentView(R.layout.alert);
                // The tracking parameters are copied out once, falling back to interval 5,
                // duration 60 and type 2 when a key is missing. They are final so the anonymous
                // listener below can use them.
                final Bundle bundle = getIntent().getBundleExtra("trackingData");
                final int trackingInterval = bundle.getInt("trackinginterval", 5);
                final int trackingDuration = bundle.getInt("trackingduration", 60);
                final int trackingType = bundle.getInt("trackingtype", 2);
                final Intent intent = getIntent();
                CheckBoxDialog fragment = CheckBoxDialog.newInstance(
                        getString(R.string.note_live_tracking_dev_offline, bundle.getString("displayname")),
                        getString(R.string.note_live_tracking_dev_offline_info, bundle.getString("displayname"),
                                getString(R.string.general_live_service_name)),
                        getString(R.string.general_hide_app_lic_exp_alert),
                        getString(R.string.general_yes), getString(R.string.general_cancel));
                // Inline listener; every path ends in finish(), and only the positive button
                // stores a preference or sends messages.
                fragment.setListener(new CheckBoxDialog.CheckBoxDialogListener()
                {
                    @Override
                    public void onPositiveClick(boolean checked)
                    {
                        // The stored flag is the inverse of the checkbox: ticking it stores false
                        // under "trackingDevOfflineAskSendSms", and leaving it clear stores true.
                        SharedPreferences prefs = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
                        if (prefs != null)
                        {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("trackingDevOfflineAskSendSms", !checked);
                            prefsEditor.apply();
                        }
                        if (bundle != null)
                        {
                            // The first message carries "trackingmessage" with message type 5. The
                            // interval, duration and type extras are added so the started service
                            // receives the same parameters the dialog was opened with.
                            Intent intent = new SendSMSIntent(
                                    AlertActivity.this,
                                    bundle.getString("phonenumber"),
                                    bundle.getString("trackingmessage"),
                                    5,
                                    bundle.getInt("deviceType", -1));
                            intent.putExtra("trackinginterval", trackingInterval);
                            intent.putExtra("trackingduration", trackingDuration);
                            intent.putExtra("trackingtype", trackingType);
                            startService(intent);

                            // The second message goes out only when the bundle has "bgtmessage"
                            // and its own "trackingduration" is above zero. This reads the raw
                            // bundle value with default -1, not the captured trackingDuration,
                            // which defaults to 60. A bundle without "trackingduration" therefore
                            // sends only the first message.
                            if (bundle.containsKey("bgtmessage") &&
                                    bundle.getInt("trackingduration", -1) > 0)
                            {
                                intent = new SendSMSIntent(
                                        AlertActivity.this,
                                        bundle.getString("phonenumber"),
                                        bundle.getString("bgtmessage"),
                                        5,
                                        bundle.getInt("deviceType", -1));
                                intent.putExtra("trackinginterval", trackingInterval);
                                intent.putExtra("trackingduration", trackingDuration);
                                intent.putExtra("trackingtype", trackingType);
                                startService(intent);
                            }
                        }
                        // Finishes whether or not any message was started.
                        finish();
                    }

                    @Override
                    public void onNegativeClick(boolean checked)
                    {
                        finish();
                    }

                    @Override
                    public void onCancel2()
                    {
                        finish();
                    }
                });
                fragment.show(getSupportFragmentManager(), "alertDialogAppLicExprired");
            }
            break;

            case 15:
            {
                // The device name arrives in "alertText" and is formatted into the expired
                // registration code message.
                String devName = getIntent().getStringExtra("alertText");
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.general_registration_error),
                        getString(R.string.general_reg_code_expired_info, devName),
                        getString(R.string.general_yes), getString(R.string.general_no), false);
                fragment.setListener(new AlertActivityClosure14(this));
                showFragmentOrDefer(fragment, "alertDialog");
            }
            break;

            case 16:
            {
                // Get remaining time
                Bundle timeInfo = TRSWApplication.getLicenseManager().getRemainingTime();
                int days = timeInfo.getInt("days");
                int hours = timeInfo.getInt("hours");
                int minutes = timeInfo.getInt("mins");
                // Picks the largest non-zero unit. 2 days 5 hours gives the days text with 2, and
                // 0 days 3 hours 20 minutes gives the hours text with 3. When days and hours are
                // both 0, the minutes text is used even if minutes is 0.
                String text = days > 0 ? getString(R.string.error_license_expired_info_warning_days, days) :
                        hours > 0 ? getString(R.string.error_license_expired_info_warning_hours, hours) :
                                getString(R.string.error_license_expired_info_warning_minutes, minutes);

                // Show warning alert
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.general_warning),
                        getString(R.string.error_license_expired_info_warning, text),
                        getString(R.string.general_buy), getString(R.string.general_skip), false);
                fragment.setListener(new AlertActivityClosure15(this));
                fragment.show(getSupportFragmentManager(), "alertDialogAppLicExprired3");
            }
            break;

            case 17:
            {
                // The live service name fills the title once and the body twice; no layout is set
                // before showing.
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.error_live_login_failed, getString(R.string.general_live_service_name)),
                        getString(R.string.error_live_dublicate_session_info, getString(R.string.general_live_service_name),
                                getString(R.string.general_live_service_name)),
                        getString(R.string.general_yes), getString(R.string.general_no), false);
                fragment.setListener(new AlertActivityDuplicateSessionCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialogDuplicateSessionDialog");
            }
            break;

            case 18:
            {
                setContentView(R.layout.alert);
                // Offline warning with a title, an info paragraph, a suggestions text and a single
                // OK button; the finish callback closes the activity.
                BulletDialogFragment fragment = BulletDialogFragment.newInstance(
                        getString(R.string.general_warning_offline),
                        getString(R.string.general_warning_offline_info),
                        getString(R.string.general_warning_offline_info_suggestions),
                        getString(R.string.general_ok));
                fragment.setListener(new AlertActivityFinishCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialogShowNetworkNotAvailable");
            }
            break;

            case 19:
            {
                // The phone number to verify comes in "extraString"; the dialog has only an OK
                // button, since the negative label is null.
                String phoneNumber = getIntent().getStringExtra("extraString");
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        getString(R.string.general_phonenumber_verification),
                        getString(R.string.general_phonenumber_verification_info),
                        getString(R.string.general_ok), null, false);
                fragment.setListener(new AlertActivityPhoneNumberVerificationCallback(this, phoneNumber));
                fragment.show(getSupportFragmentManager(), "phoneNumberVerificationDialog");
            }
            break;

            case 20:
            {
                setContentView(R.layout.alert);
                String alertTitle = getIntent().getStringExtra("alertTitle");
                String alertText = getIntent().getStringExtra("alertText");
                // The title falls back to the generic error string; the fifth argument is true
                // here, while most other cases pass false.
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        alertTitle == null ? getString(R.string.error) : alertTitle, alertText,
                        getString(R.string.general_ok), getString(R.string.general_cancel), true);
                // The confirm callback gets this activity, so the user's choice can be reported
                // back as the result.
                fragment.setListener(new AlertActivityConfirmResultCallback(this));
                fragment.show(getSupportFragmentManager(), "alertDialog");
            }
            break;

            case 21:
            {
                // "alertText" holds a JSON array of objects, each with "Subject" and "Description"
                // keys; a null value shows nothing.
                String news = getIntent().getStringExtra("alertText");
                if (news != null)
                {
                    try
                    {
                        // Show all news
                        JSONArray messages = new JSONArray(news);
                        // Walks the array from last to first and shows one alert per entry. Only
                        // the alert for the last element, which is created first, finishes the
                        // activity when closed; the others just dismiss. With three entries,
                        // alerts are created for indices 2 (closing), 1 and 0.
                        for (int i = messages.length() - 1; i >= 0; i--)
                        {
                            JSONObject message = messages.getJSONObject(i);
                            showAlert(message.getString("Subject"), message.getString("Description"),
                                    i == messages.length() - 1);
                        }
                    } catch (JSONException e)
                    {
                        // Malformed JSON or a missing key ends the activity; alerts created before
                        // the failing entry were already shown.
                        e.printStackTrace();
                        finish();
                    }
                }
            }
            break;

            case 22:
            {
                setContentView(R.layout.alert);
                // Like case 1, RESULT_OK and the echoed "extraString" are set up front so every
                // way of closing returns them.
                Intent intent = new Intent();
                intent.putExtra("extraString", getIntent().getStringExtra("extraString"));
                setResult(RESULT_OK, intent);
                String alertTitle = getIntent().getStringExtra("alertTitle");
                String alertText = getIntent().getStringExtra("alertText");
                // The same "extraString" doubles as a drawable resource ID for the dialog icon.
                String iconString = getIntent().getStringExtra("extraString");
                alertTitle = alertTitle == null ? getString(R.string.error) : alertTitle;
                int iconIndex = R.drawable.target_icon_011;
                try
                {
                    // A non-numeric or null string makes parseInt throw, and the catch keeps the
                    // target_icon_011 default. For example, "abc" shows that default icon.
                    iconIndex = Integer.parseInt(iconString);
                } catch (Exception ignore)
                {
                }
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        alertTitle, alertText,
                        getString(R.string.general_ok), null, false, null, null, iconIndex);
                // Every callback finishes the activity, so the alert is always the last thing
                // shown.
                fragment.setListener(new TrackingCallback()
                {
                    @Override
                    public void onStart()
                    {
                        finish();
                    }

                    @Override
                    public void onFinish()
                    {
                        finish();
                    }

                    @Override
                    public void onCancel()
                    {
                        finish();
                    }
                });
                fragment.show(getSupportFragmentManager(), "alertDialog");
            }
            break;

            case 23:
            {
                setContentView(R.layout.alert);
                // Stop-tracking variant of the offline prompt; the whole tracking bundle is handed
                // to the listener class, which reads what it needs from it.
                Bundle bundle = getIntent().getBundleExtra("trackingData");
                CheckBoxDialog fragment = CheckBoxDialog.newInstance(
                        getString(R.string.note_live_tracking_dev_offline, bundle.getString("displayname")),
                        getString(R.string.note_live_stoptracking_dev_offline_info, bundle.getString("displayname"),
                                getString(R.string.general_live_service_name)),
                        getString(R.string.general_hide_app_lic_exp_alert),
                        getString(R.string.general_yes), getString(R.string.general_cancel));
                fragment.setListener(new AlertActivityStopTrackingSmsListener(this, bundle));
                fragment.show(getSupportFragmentManager(), "alertDialogAppLicExprired");
            }
            break;

            case 24:
            {
                setContentView(R.layout.alert);
                // Relay-SMS variant of the offline prompt; the same "trackingDevOfflineAskSendSms"
                // preference is written as in case 14.
                final Bundle bundle = getIntent().getBundleExtra("trackingData");
                getIntent();
                CheckBoxDialog fragment = CheckBoxDialog.newInstance(
                        getString(R.string.note_live_tracking_dev_offline, bundle.getString("displayname")),
                        getString(R.string.note_live_tracking_dev_relay_sms_info, bundle.getString("displayname"),
                                getString(R.string.general_live_service_name)),
                        getString(R.string.general_hide_app_lic_exp_alert),
                        getString(R.string.general_yes), getString(R.string.general_cancel));
                fragment.setListener(new CheckBoxDialog.CheckBoxDialogListener()
                {
                    @Override
                    public void onPositiveClick(boolean checked)
                    {
                        SharedPreferences prefs = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
                        if (prefs != null)
                        {
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("trackingDevOfflineAskSendSms", !checked);
                            prefsEditor.apply();
                        }
                        if (bundle != null)
                        {
                            // Unlike case 14, the message type is read from the bundle's
                            // "messageType" (default -1), no tracking extras are added, and only
                            // one message is sent.
                            SendSMSIntent intent = new SendSMSIntent(
                                    AlertActivity.this,
                                    bundle.getString("phonenumber"),
                                    bundle.getString("trackingmessage"),
                                    bundle.getInt("messageType", -1),
                                    bundle.getInt("deviceType", -1));
                            startService(intent);
                        }
                        finish();
                    }

                    @Override
                    public void onNegativeClick(boolean checked)
                    {
                        finish();
                    }

                    @Override
                    public void onCancel2()
                    {
                        finish();
                    }
                });
                fragment.show(getSupportFragmentManager(), "alertDialogAppLicExprired");
            }
            break;

            case 25:
            {
                // The title and text are fixed literals, not string resources; like case 13, the
                // dialog goes through showFragmentOrDefer without a layout.
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance("Activate Kynkäänkämppä", "Activate Kynkäänkämppä mode",
                        getString(R.string.general_yes), getString(R.string.general_no), false);
                fragment.setListener(new AlertActivityKkModeCallback(this));
                showFragmentOrDefer(fragment, "alertDialog");
            }
            break;

            case 26:
            {
                // Both the tracking bundle and the string from the "swVersion" extra are passed to
                // the locate callback, the string as its third argument.
                Bundle bundle = getIntent().getBundleExtra("trackingData");
                String phoneNumber = getIntent().getStringExtra("swVersion");
                MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                        null, getString(R.string.note_sms_app_help),getString(R.string.general_ok),
                        getString(R.string.general_cancel), false);
                fragment.setListener(new AlertActivityLocateSmsCallback(this, bundle, phoneNumber));
                fragment.show(getSupportFragmentManager(), "alertDialog");
            }
            break;
        }
    }

    /**
     * Convenience form that always finishes the activity once the dialog closes.
     */
    private void showAlert(String title, String text)
    {
        showAlert(title, text, true);
    }

    /**
     * With close false, any of the three callbacks only dismisses the dialog and the activity
     * keeps running; a null title becomes the generic error title.
     */
    private void showAlert(String title, String text, final boolean close)
    {
        MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                title == null ? getString(R.string.error) : title,
                text, getString(R.string.general_ok), null, false);
        fragment.setListener(new TrackingCallback()
        {
            @Override
            public void onStart()
            {
                if (close)
                    finish();
            }

            @Override
            public void onFinish()
            {
                if (close)
                    finish();
            }

            @Override
            public void onCancel()
            {
                if (close)
                    finish();
            }
        });
        fragment.show(getSupportFragmentManager(), "alertDialog");
    }

    /** Creates and shows a dialog for selecting country. */
    private void showCountryDialog()
    {
        // Get a list of all countries
        String[] countryList = getResources().getStringArray(R.array.countries);
        // Parallel arrays: row i shows countryList[i] and stores countryListValues[i]. Both
        // resources must keep the same length and order.
        final String[] countryListValues = getResources().getStringArray(R.array.countryCodes);

        // Create boolean array for selection
        checkedItems = new boolean[countryList.length];

        // Get current country from preferences
        SharedPreferences prefs;
        prefs = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
        // Absent or "notSelected" both trigger automatic detection below.
        String currentCountry = prefs.getString("countryCode", null);

        // If current country is not defined, get automatically current country
        if (currentCountry == null || currentCountry.equals("notSelected"))
        {
            // First, ask the network operator for the country name
            TelephonyManager telephonyManager = (TelephonyManager) AlertActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
            // Detection tries the network operator's country first; an empty result counts as not
            // found.
            if (telephonyManager != null)
            {
                String code = telephonyManager.getNetworkCountryIso();
                if (code != null && code.length() > 0)
                    currentCountry = code;
            }

            // If network operator countrycode could not be defined, try other methods
            if (currentCountry == null)
            {
                // Next, ask the system for the country code
                String code = getResources().getConfiguration().locale.getCountry();
                // The device locale's country is the fallback, used only when nothing has been
                // found so far.
                if (code != null && code.length() > 0)
                    currentCountry = code;
            }

            // Save the preference if country code known
            if (currentCountry != null)
            {
                // Writing the detected code means later launches read it directly and skip
                // detection.
                if (prefs != null)
                {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("countryCode", currentCountry);
                    prefsEditor.apply();
                }
            }
        }

        // Update the checkbox array
        if (currentCountry != null)
        {
            // Exact, case-sensitive comparison that stops at the first match. A code absent from
            // countryCodes leaves every row unchecked.
            for (int i = 0; i < countryListValues.length; i++)
            {
                if (currentCountry.equals(countryListValues[i]))
                {
                    checkedItems[i] = true;
                    break;
                }
            }
        }

        // No negative label is given, and the boolean argument is true here, as it is in case 20.
        MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.newInstance(
                getString(R.string.general_country),
                getString(R.string.preferences_summary_country), getString(R.string.general_ok),
                null, true, countryList, checkedItems, -1);
        fragment.setListener(new TrackingCallback()
        {
            @Override
            public void onStart()
            {
                finish();
            }

            // Receives the tapped row index; the matching code is saved and the activity finishes,
            // so a single tap both selects and closes.
            @Override
            public void onUpdate(int which, boolean checked)
            {
                // Save the selected country
                SharedPreferences prefs;
                prefs = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
                if (prefs != null)
                {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // which indexes countryListValues, which relies on the two arrays staying
                    // parallel.
                    prefsEditor.putString("countryCode", countryListValues[which]);
                    prefsEditor.apply();
                }
                finish();
            }

            @Override
            public void onFinish()
            {
                finish();
            }

            @Override
            public void onCancel()
            {
                finish();
            }
        });
        fragment.show(getSupportFragmentManager(), "alertDialogMultiChoice");
    }

    // Maps a map type index of the layer list to its stored map type value
    static int mapTypeForIndex(int index)
    {
        // Inverse of the case 4 mapping: row 0 gives 1, row 1 gives 2, row 2 gives 4. Any other
        // index, such as toggle row 5, falls back to 1.
        switch (index)
        {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            default:
                return 1;
        }
    }
}
