/*
 * Adds a tracked device to the target list, found either by sharing name and password through the
 * live service or by a scanned 16-character code. A button click checks the license and login
 * state. When both allow it, the screen asks for the name and password and starts
 * AskUserDataIntent; when the user is not logged in, it shows an alert whose return triggers a
 * login in onActivityResult. handleBroadcast turns the user-data reply into an AddTargetIntent or
 * an error alert, and onActivityResult chains the follow-up screens by request code, closing this
 * screen once a target is added.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.ProgressDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.TrackerEasyByImeiIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.model.BaseTarget;

public class SearchTargetActivity extends BaseFragmentActivity implements
        View.OnClickListener {

    private Button searchFromLiveButton = null;

    private Button spareButton = null;

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
     * by them, so the values must stay distinct.
     */
    private final int requestLive = 1;
    private final int requestScan = 2;
    private final int requestSearch = 3;
    private final int requestAdd = 4;
    private final int requestAddTarget = 5;
    protected BaseBroadcastReceiver broadcastReceiver = null;
    private TargetService targetService = null;
    /**
     * Request code and alert type for the next error alert; handleBroadcast assigns both before
     * every use.
     */
    private int alertRequestCode = requestScan;
    private int alertType = 1;
    private ProgressDialogFragment progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_target);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.general_add_gps_device);
        toolbar.showOverflowMenu();

        searchFromLiveButton = (Button) findViewById(R.id.target_search_from_live);
        searchFromLiveButton.setOnClickListener(this);

        intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
        intentFilter.addAction("com.talratec.android.target.ADD");

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.target_search_from_live) {

            // A valid license is required first; an expired one shows alert type 12 and nothing
            // else happens.
            if (TRSWApplication.getLicenseManager().isNotExpired()) {

                if (TRSWApplication.getLiveService().isLoggedIn()) {

                    // The pair dialog collects the sharing name and its owner or viewer password,
                    // and both go unchanged to AskUserDataIntent. The progress dialog shown on
                    // confirm stays up until a reply dismisses it.
                    EditDialog newFragment
                            = EditDialog.newPairDialog(String.format(getString(R.string.general_search_from),
                            getString(R.string.general_live_service_name)), getString(R.string.general_share_name),
                            getString(R.string.general_owner_or_viewer_password), null, null, getString(R.string.general_search),
                            getString(R.string.general_cancel));

                    newFragment.setListener(new EditResultListener() {

                        @Override
                        public void onTextConfirmed(String value1, String value2) {
                            showProgressDialog(getString(R.string.progress_searching));
                            String sharingName, sharingPassword;
                            sharingName = value1;
                            sharingPassword = value2;
                            Intent intent = new AskUserDataIntent(SearchTargetActivity.this, sharingName,
                                    sharingPassword, null, false);
                            startService(intent);
                        }
                    });
                    showFragmentOrDefer(newFragment, "shareNamePasswordDialog");

                } else {
                    // Request code 1 is requestLive, so closing this alert makes onActivityResult
                    // log in to the live service.
                    startActivityForResult(new AlertIntent(this,
                            1,
                            getString(R.string.note_live_offline_logging_in), null), 1);

                }
            } else {
                startActivity(new AlertIntent(SearchTargetActivity.this,
                        12));
            }
        }

    }

    @Override
    protected final void showProgressDialog(String message) {
        // Keeps a reference to the shown fragment in progressDialog.
        progressDialog = ProgressDialogFragment.newInstance(message);
        showFragmentOrDefer(progressDialog, "progressDialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The barcode scanner's reply is turned into the scanned text by parseActivityResult, and
        // that text must be exactly 16 characters; a null or other-length result shows the
        // invalid-IMEI alert instead of starting a search.
        if (requestCode == IntentIntegrator.REQUEST_CODE
                && resultCode == Activity.RESULT_OK) {
            IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                    data);

            if (res != null) {
                String scanResult = res.getContents();

                if (scanResult == null || scanResult.length() != 16) {
                    startActivity(new AlertIntent(this, 1, getString(R.string.error_invalid_imei), null));
                } else {
                    showProgressDialog(getString(R.string.progress_searching));
                    startService(new TrackerEasyByImeiIntent(this, scanResult));
                }
            }
        }

        // Error alerts started from handleBroadcast with requestScan return here, and the progress
        // dialog left from the failed search is removed.
        if (requestCode == requestScan) {
            dismissProgress();
        }

        // The alert for error 3021 returns with requestSearch; result 1 takes the IMEI from its
        // "extraString" extra and opens SearchByImeiActivity, whose outcome comes back as
        // requestAdd.
        if (requestCode == requestSearch) {
            dismissProgress();
            if (resultCode == 1) {
                Intent intent1 = new Intent(getApplicationContext(),
                        SearchByImeiActivity.class);

                intent1.putExtra("imei", data.getStringExtra("extraString"));
                startActivityForResult(intent1, requestAdd);
            }
        }

        if (requestCode == requestLive) {

            // The license is checked again on return from the alert.
            if (TRSWApplication.getLicenseManager().isNotExpired()) {
                showProgressDialog(getString(R.string.progress_live_logging_in));
                Bundle targetExtras = TRSWApplication.getTargetService().getTargetExtras();

                // With stored target extras, the app logs in with them and records livePref as
                // true in GeneralPreferences. With none, it asks for a device user name using the
                // license's registration code and "MC".
                if (targetExtras != null && targetExtras.size() > 0) {
                    SharedPreferences generalPrefs = getSharedPreferences(
                            "GeneralPreferences", 0);

                    startService(new LoginIntent(
                            this, targetExtras));

                    SharedPreferences.Editor ed = generalPrefs.edit();
                    ed.putBoolean("livePref", true);
                    ed.apply();

                } else {

                    startService(new GetDeviceUserNameIntent(this,
                            null, TRSWApplication.getLicenseManager().getRegCode(), "MC"));
                }
            } else {
                startActivity(new AlertIntent(this, 12));
            }
        }

        if (requestCode == requestAddTarget || requestCode == requestAdd) {

            // Close when the target was added; an unfinished registration
            // continues in AddTargetActivity.

            if (resultCode == Activity.RESULT_OK) {
                finish();
            } else if (resultCode == 1000) {
                // Result 1000 carries iconId, iconRes and displayname, which are forwarded to
                // AddTargetActivity under the same keys, or -1 when missing. Its result returns
                // here as requestAddTarget, so a further 1000 opens it again.
                Intent intent1 = new Intent(getApplicationContext(),
                        AddTargetActivity.class);

                intent1.putExtra("iconId", data.getIntExtra("iconId", -1));
                intent1.putExtra("iconRes", data.getIntExtra("iconRes", -1));
                intent1.putExtra("displayname", data.getStringExtra("displayname"));
                startActivityForResult(intent1, requestAddTarget);
            }

        }

    }

    @Override
    public final boolean handleBroadcast(int reason, Context context,
                                         Intent intent) {

        // The base class handles the broadcast first; here only reason 211 is handled, and it is
        // always reported handled, even when updateTd is set and nothing is done.
        boolean res = super.handleBroadcast(reason, context, intent);

        if (res == false) {
            if (reason == 211) {

                int errorReason = intent.getIntExtra(
                        "errorReason", -1);
                boolean updateTdParam = intent.getBooleanExtra("updateTd",
                        false);

                if (!updateTdParam) {

                    // errorReason 0 is the success path; the "userData" bundle identifies the
                    // device by its "deviceid" int.
                    if (errorReason == 0) {
                        dismissProgress();

                        Bundle userData = intent.getBundleExtra("userData");

                        if (userData != null) {
                            targetService = TRSWApplication.getTargetService();
                            if (targetService != null) {
                                BaseTarget existingTarget = targetService.getTargetStateById(userData.getInt("deviceid"));

                                // A device already in the list is added again only when it is
                                // neither special nor non-removable; otherwise an alert names its
                                // existing live entry. A device not in the list is always added,
                                // with -1 and the AddTargetActivity class name passed to
                                // AddTargetIntent.
                                if (existingTarget != null) {
                                    if (existingTarget.isSpecial()) {
                                        startActivity(new AlertIntent(this, 1,
                                                getString(R.string.error_live_target_already_exists, existingTarget.getLiveData().getName()), null));
                                    } else {
                                        if (!existingTarget.isRemovable()) {
                                            startActivity(new AlertIntent(this, 1, getString(R.string.error_live_target_already_exists, existingTarget.getLiveData().getName()), null));
                                        } else {
                                            startService(new AddTargetIntent(
                                                    context, userData,
                                                    -1,
                                                    AddTargetActivity.class
                                                            .getName()));
                                        }
                                    }
                                } else {

                                    startService(new AddTargetIntent(
                                            context, userData,
                                            -1,
                                            AddTargetActivity.class
                                                    .getName()));
                                }
                            }
                        }
                        // The screen closes with OK on every success reply, including when an
                        // already-exists alert was just started or userData was missing.
                        setResult(Activity.RESULT_OK);
                        finish();

                    } else {

                        // Error 3021 uses alert type 20 and requestSearch, so its result can lead
                        // on to SearchByImeiActivity. Every other error uses type 1 and
                        // requestScan, which only removes the progress dialog on return. The
                        // broadcast's IMEI is handed to the alert either way.
                        if (errorReason == 3021) {
                            alertRequestCode = requestSearch;
                            alertType = 20;
                        } else {
                            alertRequestCode = requestScan;
                            alertType = 1;
                        }

                        String imei = intent
                                .getStringExtra("imei");

                        startActivityForResult(new AlertIntent(
                                        this,
                                        alertType,
                                        "",
                                        LiveErrorMessages
                                                .getGroupErrorMessage(
                                                        this, errorReason),
                                        imei),
                                alertRequestCode);
                    }
                }

                return true;
            }

            return false;
        }
        return res;
    }

}
