/*
 * Adds a tracker by scanning its code with the ZXing IntentIntegrator. A scan of exactly 16
 * characters starts TrackerEasyByImeiIntent. The reply arrives as broadcast 211: on success its
 * user data becomes an AddTargetIntent, and on failure an alert is shown for a result. Broadcasts
 * 100 and 112 then announce the added target, select it and close the screen. onActivityResult
 * routes the returning alerts, the IMEI search, the add-target screen and login through the
 * request-code constants below.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.TrackerEasyByImeiIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

public class TrackerEasyActivity
extends BaseFragmentActivity
implements View.OnClickListener {
    private Button readSerialButton = null;
    private TargetService targetService = null;
    /**
     * Holds the request code used for the last error alert. It is set together with alertType
     * before each alert is started in handleBroadcast.
     */
    private int alertRequestCode = 2;
    /**
     * Request codes for child activities, matched in onActivityResult. Only requestScan through
     * requestAddTarget are started in this class.
     */
    private final int requestLogin = 1;
    private final int requestScan = 2;
    private final int requestSearch = 3;
    private final int requestSearchResult = 4;
    private final int requestAddTarget = 5;
    /**
     * The alert type for error alerts: 20 for error 3021 and 1 for all other errors.
     */
    private int alertType = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checks below are separate ifs, not else-ifs, so each request code is tested on its
        // own.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                String scannedCode = scanResult.getContents();
                // Only a code of exactly 16 characters is sent. For example, a 15-character scan
                // or an empty scan shows the invalid-IMEI alert instead.
                if (scannedCode != null && scannedCode.length() == 16) {
                    this.showProgressDialog(this.getString(R.string.progress_searching));
                    this.startService(new TrackerEasyByImeiIntent(this, scannedCode));
                } else {
                    this.startActivity(new AlertIntent(this, 1, this.getString(R.string.error_invalid_imei), null));
                }
            }
        }
        // The error alert for a failed lookup has closed. The progress dialog stayed up until now
        // because the error path did not dismiss it.
        if (requestCode == requestScan) {
            this.dismissProgress();
        }
        if (requestCode == requestSearch) {
            this.dismissProgress();
            // A result of 1 from the type-20 alert opens SearchByImeiActivity. The "extraString"
            // returned by the alert becomes its "imei" extra.
            if (resultCode == 1) {
                Intent searchIntent = new Intent(this.getApplicationContext(), SearchByImeiActivity.class);
                searchIntent.putExtra("imei", data.getStringExtra("extraString"));
                this.startActivityForResult(searchIntent, requestSearchResult);
            }
        }
        if (requestCode == requestLogin) {
            // With a live license and stored target extras, login starts and "livePref" is set to
            // true in GeneralPreferences. Without target extras, the device user name is requested
            // instead, using the device id and "MC". Without a live license, alert type 12 is
            // shown.
            if (TRSWApplication.getLicenseManager().hasLiveLicense()) {
                this.showProgressDialog(this.getString(R.string.progress_live_logging_in));
                Bundle targetExtras = TRSWApplication.getTargetService().getTargetExtras();
                if (targetExtras != null && targetExtras.size() > 0) {
                    SharedPreferences sharedPreferences = this.getSharedPreferences("GeneralPreferences", 0);
                    this.startService(new LoginIntent(this, targetExtras));
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("livePref", true);
                    editor.apply();
                } else {
                    this.startService(new GetDeviceUserNameIntent(this, null, TRSWApplication.getLicenseManager().getDeviceId(), "MC"));
                }
            } else {
                this.startActivity(new AlertIntent(this, 12));
            }
        }
        // RESULT_OK from either screen means the tracker was added, so this screen closes.
        if (requestCode == requestAddTarget || requestCode == requestSearchResult) {
            if (resultCode == Activity.RESULT_OK) {
                this.finish();
                return;
            }
            // Result 1000 opens AddTargetActivity with the icon and display-name extras that were
            // returned. It is started as requestAddTarget, so its result comes back to this same
            // branch.
            if (resultCode == 1000) {
                Intent addIntent = new Intent(this.getApplicationContext(), AddTargetActivity.class);
                addIntent.putExtra("iconId", data.getIntExtra("iconId", -1));
                addIntent.putExtra("iconRes", data.getIntExtra("iconRes", -1));
                addIntent.putExtra("displayname", data.getStringExtra("displayname"));
                this.startActivityForResult(addIntent, requestAddTarget);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The scan accepts every barcode format with the orientation unlocked. Its result arrives
        // in onActivityResult under IntentIntegrator.REQUEST_CODE.
        if (view.getId() == R.id.target_read_serial_number) {
            com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
            integrator.setOrientationLocked(false);
            integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.ALL_CODE_TYPES);
            integrator.initiateScan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tracker_easy);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(this.getString(R.string.general_add_tracker_easy));
        toolbar.showOverflowMenu();
        this.readSerialButton = (Button)this.findViewById(R.id.target_read_serial_number);
        this.readSerialButton.setOnClickListener(this);
        // These are the lookup reply and the two target-added broadcasts that handleBroadcast
        // handles.
        this.intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
        this.intentFilter.addAction("com.talratec.android.target.ADD");
        this.intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Up returns to the targets pager with CLEAR_TOP, and this screen finishes.
        Intent intent = new Intent(this, TargetsPagerFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
        return true;
    }

    @Override
    public final boolean handleBroadcast(int action, Context context, Intent intent) {
        // Actions the base class handles are not processed here.
        if (super.handleBroadcast(action, context, intent)) {
            return true;
        }
        // The target id is looked up among ordinary targets first, then among live targets.
        // targetService is set only after a successful 211 reply. If it is missing, or no target
        // is found, no alert is shown, but the screen still finishes.
        if (action == 100 || action == 112) {
            if (this.targetService != null) {
                BaseTarget baseTarget = this.targetService.getTarget(intent.getIntExtra("targetId", -1));
                if (baseTarget == null) {
                    baseTarget = this.targetService.getLiveTarget(intent.getIntExtra("targetId", -1));
                }
                if (baseTarget != null) {
                    // icon resource id, passed to the alert as text
                    String iconRes = baseTarget.hasAlternateIcon() ? "2131231257" : "2131231225";
                    // Alert type 22 receives the "target was added" text, the display name and the
                    // icon string. The new target is then selected.
                    this.startActivity(new AlertIntent(this, 22, this.getString(R.string.general_target_was_added, baseTarget.getInfo().getDisplayName()), baseTarget.getInfo().getDisplayName(), iconRes));
                    this.targetService.getTargetManager().selectTarget(baseTarget);
                }
            }
            this.finish();
            return true;
        }
        if (action == 211) {
            int errorReason = intent.getIntExtra("errorReason", -1);
            // Replies flagged "updateTd" are consumed without any action.
            if (!intent.getBooleanExtra("updateTd", false)) {
                if (errorReason == 0) {
                    this.dismissProgress();
                    Bundle userData = intent.getBundleExtra("userData");
                    if (userData != null) {
                        this.targetService = TRSWApplication.getTargetService();
                        if (this.targetService != null) {
                            // An existing target with the same device id blocks the add if it is
                            // already live or not replaceable. Otherwise AddTargetIntent is sent
                            // with the user data, -1 and this class's name.
                            BaseTarget existing = this.targetService.getTargetStateById(userData.getInt("deviceid"));
                            if (existing != null && existing.isLiveTarget()) {
                                this.startActivity(new AlertIntent(this, 1, this.getString(R.string.error_live_target_already_exists, existing.getInfo().getName()), null));
                            } else if (existing != null && !existing.isReplaceable()) {
                                this.startActivity(new AlertIntent(this, 1, this.getString(R.string.error_live_target_already_exists, existing.getInfo().getName()), null));
                            } else {
                                this.startService(new AddTargetIntent(context, userData, -1, TrackerEasyActivity.class.getName()));
                            }
                        }
                    }
                    // The result is RESULT_OK on every errorReason 0 path, including when an
                    // already-exists alert is shown.
                    this.setResult(Activity.RESULT_OK);
                } else {
                    // Error 3021 uses alert type 20 and requestSearch, so a result of 1 can start
                    // the IMEI search. Every other error uses type 1 and requestScan, whose return
                    // only dismisses the progress dialog. The scanned IMEI from the reply is
                    // passed to the alert.
                    if (errorReason == 3021) {
                        this.alertRequestCode = requestSearch;
                        this.alertType = 20;
                    } else {
                        this.alertRequestCode = requestScan;
                        this.alertType = 1;
                    }
                    String imei = intent.getStringExtra("imei");
                    AlertIntent alertIntent = new AlertIntent(this, this.alertType, "", LiveErrorMessages.getGroupErrorMessage(this, errorReason), imei);
                    this.startActivityForResult(alertIntent, this.alertRequestCode);
                }
            }
            return true;
        }
        return false;
    }

}
