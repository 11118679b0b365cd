/*
 * Screen that walks a tracker target through a factory reset. Pressing start opens the dialer with
 * the target's number (request 1). When the dialer returns, a confirmation dialog runs
 * RestoreFactorySettingsActivity$1, which leads to live registration (request 2), either directly
 * or after a server operator lookup that arrives as broadcast 221. When request 2 returns,
 * onActivityResult sends profile-dependent SMS commands, then "?RST", and shows a final dialog
 * whose callback closes the screen. The target field is reloaded by id in onCreate, onResume and
 * on broadcast 107, and both callbacks read it.
 */
package com.talratec.android.tracker.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;

import java.util.ArrayList;

public class RestoreFactorySettingsActivity extends BaseFragmentActivity implements View.OnClickListener {
    
    /**
     * Target being reset, looked up from the "targetId" extra. It stays null when the target
     * service is missing or the id is not found, and the callbacks read it directly.
     */
    BaseTarget target = null;
    private Button startButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
             
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_factory_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        
        final ActionBar actionBar = getSupportActionBar ();
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.general_restore_factory_settings);
        
        if (TRSWApplication.getTargetService() != null)
            target = TRSWApplication.getTargetService().findTargetById(getIntent().getIntExtra("targetId", -1));
        
        startButton = (Button) findViewById(R.id.restore_factory_settings_start);
        startButton.setOnClickListener(this);

        // The user-data request is sent only on a fresh start: onSaveInstanceState always stores
        // false, so a recreated activity skips it.
        boolean showDialog = true;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("askUserData")) {
                showDialog = savedInstanceState.getBoolean("askUserData",true);
            }
        }
        
       
        // Broadcast actions this screen reacts to; their numeric action codes are dispatched in
        // handleBroadcast.
        intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
        intentFilter.addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
        intentFilter.addAction("com.talratec.android.live.GET_OPERATOR");
        
        LiveService liveService = TRSWApplication.getLiveService();
        // Only a registered target on a connected live service has user data to fetch; the answer
        // comes back as broadcast 211.
        if (liveService != null && liveService.isConnected() && target != null) {
            if (target.getLiveData() != null && target.getLiveData().isRegistered() && showDialog) {
                showProgressDialog(getString(R.string.progress_updating));
                startService(new AskUserDataIntent(this, target.getLiveData().getPublishName(), target.getLiveData().getOwnPassword(), target.getLiveData().getUserKey(), false));
            }
        }
    }
    
    @Override
    protected void onResume() {
        // Looks the target up again by the same intent id each time the screen returns to the
        // foreground, so a target refreshed elsewhere is used here.
        super.onResume();
        if (TRSWApplication.getTargetService() != null)
            target = TRSWApplication.getTargetService().findTargetById(getIntent().getIntExtra("targetId", -1));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Up returns to the configuration commands screen for the same target, clearing
            // activities above it, and this screen finishes.
            Intent upIntent = new Intent(this, ConfigurationCommandsActivity.class);
            if (target != null)
                upIntent.putExtra("targetId", target.getTargetId());
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("askUserData",false);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode){
        // Request 1 is the dialer started in onClick; the result code is not checked, so the
        // confirmation dialog appears however the dialer was left.
        case 1:
            final MultiChoiceDialogFragment d = MultiChoiceDialogFragment.newInstance(
                    getString(R.string.general_restore_factory_settings),
                    getString(R.string.confirm_restore_factory_settings),
                    getString(R.string.general_yes),
                    getString(R.string.general_no));
            d.setListener(new RestoreFactorySettingsActivity$1(this));
            showFragmentOrDefer(d, "continueRestoteFactorySettings");
            break;
        case 2:
            TargetProfile tt = null;
            if (target != null) {
                tt = TRSWApplication.getTargetService().getTargetType(target.getSortKey());
            }
            // When the profile is missing or lacks command 9 for the target's protocol version,
            // configuration SMS are sent before the reset; otherwise only "?RST" goes out.
            if (tt == null || !tt.supportsCommand(9, target.getLiveData().getProtocolVersion())) {
                if (tt != null && tt.getScale() > 0 && tt.isExtendedTimeouts()) {
                    // Extended-timeout profiles with a positive scale first get a command record
                    // built from the arguments 2, 60 and 0.
                    String cmd = TtpMessageEncoder.buildCommandRecord(tt, 2, 60, 0, target.getLiveData().getProtocolVersion());
                    SendSMSIntent sendMessage = new SendSMSIntent(this,target.getTitle(), cmd, 5, target.getSortKey());
                    startService(sendMessage);
                }
                
                // If the profile supports command 3, A-GPS mode 3 is set through the target
                // handler; otherwise it is sent as an SMS carrying an "agpsmode" extra of 3.
                boolean usePowerMode = false;
                if (tt != null && tt.supportsCommand(3, target.getLiveData().getProtocolVersion())) {
                    usePowerMode = true;
                }
                if (!usePowerMode) {
                   Intent sendIntent = new SendSMSIntent(this, target.getTitle(), 
                            null,
                            target.getSortKey(),target.getDisplayLabel(),1);
                    Bundle extras = new Bundle();
                    extras.putInt("agpsmode", 3);
                    sendIntent.putExtras(extras);
                    startService(sendIntent);
                } else {
                    TRSWApplication.getTargetService().getTargetHandler().setAgpsMode(1, 3, target);
                }
                
                // Profile ids 42 and 44 get power mode 3; every other case, including a null
                // profile, gets power mode 1.
                usePowerMode = false;
                if (tt != null) {
                    if (tt.getId() == 42 ||
                            tt.getId() == 44) {
                        usePowerMode = true;
                    }
                }
               
                Bundle extras = new Bundle();
                int powerModeId = 1;
                if (usePowerMode) 
                    powerModeId = 3;
                Intent sendIntent = new SendSMSIntent(this, target.getTitle(), 
                        null,
                        target.getSortKey(),target.getDisplayLabel(),11);
                extras.putInt("powermode", powerModeId);
                sendIntent.putExtras(extras);
                startService(sendIntent);
            }
            
            
            // The reset message goes out on every request-2 path, after any optional commands
            // above.
            SendSMSIntent sendMessage = new SendSMSIntent(this, target.getTitle(), "?RST",target.getSortKey(), target.getDisplayLabel(), 19);
            startService(sendMessage);           
            MultiChoiceDialogFragment d2 = MultiChoiceDialogFragment.newInstance(
                    getString(R.string.general_restore_factory_settings),
                    getString(R.string.general_restore_factory_settings_ok),
                    getString(R.string.general_ok),
                    null, false);
            // Whatever the user does with this dialog, the finish callback closes the screen.
            d2.setListener(new RestoreFactorySettingsActivityFinishCallback(this));
            d2.show(getSupportFragmentManager(), "alertDialog");
            break;
        default:
        }
    }

        
    @Override
    public void onClick(View v) {
        
        int id = v.getId();
        
        // ACTION_DIAL only fills in the number; the user still places the call. If no dialer
        // exists, the exception is swallowed and nothing happens.
        if (id == R.id.restore_factory_settings_start) {
            try {
                if (target != null) {
                    String phoneNumber = target.getTitle();
                    if (phoneNumber != null) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber.trim()));
                        startActivityForResult(callIntent,  1);
                    }
                }
            } catch(ActivityNotFoundException e) {
            }
        }
    }
    @Override
    public final boolean handleBroadcast(int action, Context context, Intent intent){
        // The base class handles the action first; when it returns true, nothing below runs.
        if (super.handleBroadcast(action, context, intent))
            return true;
        
        switch (action) {
        // Answer to the user-data request from onCreate. For errorReason 0 with a non-empty bundle
        // whose "publishname" matches the target's, ignoring case, it clears the pending sync and
        // passes the bundle to UpdateTargetLiveData.
        case 211:
            int errorReason = intent.getIntExtra("errorReason",-1);
            switch (errorReason) {
            case 0:
                Bundle bundle = intent.getBundleExtra("userData");
                if (bundle != null) {
                    if (bundle.size() > 0) {
                        if (bundle.getString("publishname").equalsIgnoreCase(target.getLiveData().getPublishName())) {
                            target.getSync().setPending(false);
                            // This local variable shadows the target field inside the block; the
                            // field itself is not changed.
                            Intent target = new UpdateTargetLiveData(this,
                                    bundle);
                            startService(target);
                        }
                    }
                }
                break;
            default:
            }
            return true;
        // Ends the progress dialog and refreshes the target from the service using its current id.
        case 107:
            TargetService targetService = TRSWApplication.getTargetService();
            dismissProgress();
            
            if (targetService != null && target != null)
                target = targetService.findTargetById(target.getTargetId());
            
            return true;
        // Answer to the operator lookup from RestoreFactorySettingsActivity$1. A non-empty list
        // opens registration with request 2. An empty list shows the operator-change alert, and a
        // failure shows the same text prefixed with the live error message.
        case 221:
            boolean success = intent.getBooleanExtra("success", false);
            errorReason = intent.getIntExtra("errorReason",-1);
            dismissProgress();
            
            if (success) {
                ArrayList<Bundle> iapList = (ArrayList<Bundle>) intent.getSerializableExtra("iapList");
                if (iapList != null && iapList.size() > 0) {
                    Intent i = new Intent(getApplicationContext(), TargetLiveRegistrationActivity.class);
                    String targetName = target.getLabel();
                    if (targetName != null) {
                        // Same umlaut replacement as in the confirmation callback, so both paths
                        // suggest the same name.
                        targetName = targetName.replace('ä', 'a');
                        targetName = targetName.replace('ö', 'o');
                    }
                    i.putExtra("mode", 2);
                    i.putExtra("targetId", target.getTargetId());
                    i.putExtra("suggestedname", targetName);
                    i.putExtra("iapList", iapList);
                    i.putExtra("restoreFactorySettings", true);
                    startActivityForResult(i, 2);
                } else {
                    intent = new AlertIntent(context, 1, 
                            getString(R.string.error_operator_change_cannot_be_done), 
                            null);
                    startActivity(intent);
                }
            } else {
                String errorText = LiveErrorMessages.getLiveErrorMessage(context, errorReason);
                errorText += " ";
                errorText += getString(R.string.error_operator_change_cannot_be_done);
                intent = new AlertIntent(context, 1, 
                        errorText, 
                        null);
                startActivity(intent);
            }
            
            return true;
        }
        // False tells the caller this action was not handled here.
        return false;
    }

   
}
