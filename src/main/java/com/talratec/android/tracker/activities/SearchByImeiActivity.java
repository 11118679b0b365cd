/*
 * Screen that looks up a tracker's live registration by IMEI. The IMEI is typed or scanned as a 1D
 * barcode and must have 15 digits and pass a Luhn checksum before it is sent as a registration
 * check. Broadcast 255 then leads to a name check, a report of an existing registration or an
 * offer to continue an unfinished one. Broadcast 210 opens the completion screen with request 1.
 * Name, IMEI and icon come from the launching intent, are overridden by saved state and are saved
 * again in onSaveInstanceState, while a text watcher enables the get button only when both fields
 * hold non-blank text.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.CheckRegIntent;
import com.talratec.android.tracker.live.intents.RegCheckByImeiOrPhoneIntent;
import com.talratec.android.tracker.target.TargetService;

public class SearchByImeiActivity extends BaseFragmentActivity implements View.OnClickListener {
    
    private Button getByImeiButton = null;
    private Button readSerialButton = null;
    private Button iconChooseButton = null;
    private EditText nameEdit = null;
    private EditText  serialEdit = null;
    private ImageView iconView;
    
    /**
     * Package-private so SearchByImeiActivity$3 can return them. A value of -1 means unset, and
     * onCreate replaces it with icon 11 and its drawable.
     */
    int iconId = -1;
    int iconResId = -1; 
    /**
     * Last IMEI passed in, restored, typed or scanned; handleBroadcast fills it from the broadcast
     * only when it is still null.
     */
    private String imei = null;
    String displayName = null;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search_by_imei);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.general_search_by_imei));
        
        displayName = getIntent ().getStringExtra("displayname");

        iconId = getIntent ().getIntExtra ("iconId", -1);
        iconResId = getIntent ().getIntExtra ("iconRes", -1);
        imei = getIntent ().getStringExtra("imei");
        
        // Saved values take precedence over the intent extras read above.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("imei")) {
	        	imei = savedInstanceState.getString("imei");
        	}
        	
        	if (savedInstanceState.containsKey("name")) {
        		displayName = savedInstanceState.getString("name");
        	}
        	
        	if (savedInstanceState.containsKey("iconId")) {
        		iconId = savedInstanceState.getInt("iconId");
        	}
        	
        	if (savedInstanceState.containsKey("iconResourceId")) {
        		iconResId = savedInstanceState.getInt("iconResourceId");
        	}
        }
        
        getByImeiButton = (Button) findViewById(R.id.target_get_by_imei);
        getByImeiButton.setOnClickListener(this);
        // Starts disabled; updateGetButtonState at the end of onCreate sets the real state from
        // the field contents.
        getByImeiButton.setEnabled(false);
        
        readSerialButton = (Button) findViewById(R.id.target_read_serial_number);
        readSerialButton.setOnClickListener(this);
        
        nameEdit = (EditText) findViewById(R.id.target_name);
        // get suggested name from target service
        TargetService targetService = TRSWApplication.getTargetService();
        
        // Without a target service the name field stays empty, which keeps the get button
        // disabled.
        if (targetService != null) {
            if (displayName == null) {
                // With no name from the intent or saved state, the service's suggestion for type 1
                // fills the field.
                nameEdit.setText(targetService.getSuggestedTargetName(1));
            } else
            	nameEdit.setText(displayName);
        }
        nameEdit.addTextChangedListener(textWatcher);
        
        serialEdit = (EditText) findViewById(R.id.target_serial_number);
        serialEdit.addTextChangedListener(textWatcher);
        
        if (imei != null) {
        	serialEdit.setText(imei);
        }
    
        iconChooseButton = (Button) findViewById (R.id.target_icon_choose);
        iconChooseButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(SearchByImeiActivity.this, TargetIconSelectorActivity.class);
                intent.putExtra("iconType", 1);
                startActivityForResult(intent,10);
            }
        });
        
        iconView = (ImageView)findViewById(R.id.target_icon);
        
        // Defaults used when neither the intent nor saved state supplied an icon.
        if (iconId == -1) {
            iconId = 11;
        }
            
        if (iconResId == -1) { //drawable.target_icon_011
            iconResId = R.drawable.target_icon_011;
        }
            
        iconView.setImageResource(iconResId);
        
        updateGetButtonState();
        
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_REG_CHECK_BY_IMEI_OR_PHONE");
        intentFilter.addAction("com.talratec.android.live.REGCHECK_TD");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        
        // A scan result is placed in the field only if it is 15 characters long and passes
        // isValidImei; anything else shows an invalid-IMEI alert. A null parse result is ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                String imei = scanResult.getContents ();
                if (imei != null && imei.length() == 15 && isValidImei(imei)) {
                    serialEdit.setText(imei);
                } else {
                    Intent alertIntent = new AlertIntent(SearchByImeiActivity.this, 1, getString(R.string.error_invalid_imei), null);
                    startActivity(alertIntent);
                }
            }
        } 
        // Request 10 is the icon selector; missing extras give 0 for both values.
        if (requestCode == 10 && resultCode == RESULT_OK){
            iconResId = data.getIntExtra ("iconRes", 0); 
            iconId = data.getIntExtra("iconId",0);
            iconView.setImageResource(iconResId);
        }
        // Request 1 is the completion screen; when it succeeds, this screen passes RESULT_OK back
        // and closes.
        if (requestCode == 1 && resultCode == RESULT_OK) {
        	setResult(RESULT_OK);
            finish();
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imei != null)
        	outState.putString("imei",imei);
        // Reads the name from the field so that the current edit survives recreation, not just the
        // value stored on the last click.
        displayName = nameEdit.getText().toString();
        outState.putString("name",displayName);
        outState.putInt("iconId", iconId);
        outState.putInt("iconResourceId", iconResId);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Up returns to type selection with CLEAR_TOP; this method does not call finish
            // itself.
            Intent upIntent = new Intent(getApplicationContext(), AddTargetSelectTypeActivity.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void onClick(View v) {
        int id = v.getId();
        
        if (id == R.id.target_read_serial_number) {
            IntentIntegrator scanner = new IntentIntegrator(SearchByImeiActivity.this);  
            scanner.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
            scanner.initiateScan();
        } else if (id == R.id.target_get_by_imei) {
            // Typed text replaces imei and displayName before validation, and any invalid value
            // falls through to the alert below.
            imei = serialEdit.getText().toString();
            displayName = nameEdit.getText().toString();
            
            if (imei != null) {
                if (imei.length() == 15 && isValidImei(imei)) {
                    showProgressDialog(getString(R.string.progress_loading));
                    // The return keeps the alert below from showing for a valid IMEI; the answer
                    // arrives as broadcast 255.
                    startService(new RegCheckByImeiOrPhoneIntent(this, imei, null));
                    return;
                } 
            }
            
            Intent i = new AlertIntent(this, 1, getString(R.string.error_invalid_imei), null);
            startActivity(i);
        }
    }
    
    // Luhn checksum over the 15 IMEI digits
    private static boolean isValidImei(String imei) {
        // Odd positions 1 to 13 are doubled and their digits added, e.g. 7 doubles to 14 and adds
        // 1+4 = 5; even positions add as they are. Any non-digit stops the loop and fails. The
        // caller must pass at least 15 characters, since charAt reads indices 0 to 14.
        boolean failed = false;
        int sum = 0;
        
        PARSE_LOOP: for (int i = 0; i < 15; i++) {
            int num = (int)imei.charAt(i);
            if (num >= (int)'0' && num <= (int)'9') {
                num -= (int)'0';  
                if ( i % 2 == 1 ) {
                    int doubled = num * 2;
                    num = doubled / 10 + doubled % 10;
                }
                sum += num;
            } else {
                failed = true;
               break PARSE_LOOP;
            }
        }
        // Valid only when all 15 characters were digits and the sum is a multiple of 10, e.g. a
        // sum of 60 passes and 61 fails.
        if (failed == false && sum % 10 == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The same watcher is attached to both fields, so editing either one re-evaluates the button.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }
 
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }
 
        public void afterTextChanged(final Editable s) {
        	updateGetButtonState();
        }
    };
    
    private void updateGetButtonState () {
        // Trimming makes a field holding only spaces count as empty.
        String name = nameEdit.getText().toString().trim();
        String serial = serialEdit.getText().toString().trim();
        if (name.length() > 0) {
            if (serial.length() > 0) {
                getByImeiButton.setEnabled(true);
                return;
            }
        }
        getByImeiButton.setEnabled(false);
    }

    @Override
    public final boolean handleBroadcast(int action, Context context, Intent intent){
    	
        if (super.handleBroadcast(action, context, intent))
            return true;
        
        switch (action) {
            // Answer to the IMEI check. On success, errorReason chooses the path: 1 runs a name
            // check with the umlaut-stripped display name and type "TD", and 2 reports that a
            // registration was found. Any other value offers to continue an unfinished
            // registration through SearchByImeiActivity$3.
            case 255:
                boolean success = intent.getBooleanExtra("success",false);
                int errorReason = intent.getIntExtra("errorReason",-1);
                
                if (success) {
                    switch (errorReason) {
                        case 1:
                        	dismissProgress();

                            if (imei == null) {
                                imei = intent.getStringExtra("imei");
                            }
                            String targetName = displayName;
                            // Replaces each ä and ö with a and o, e.g. "Kärö" becomes "Karo";
                            // displayName comes from the click handler or saved state.
                            targetName = targetName.replace('ä', 'a');
                            targetName = targetName.replace('ö', 'o');
                            startService(new CheckRegIntent(this,targetName, "TD"));
                            break;
                        case 2:
                            dismissProgress();
                            Intent intent2 = new AlertIntent(SearchByImeiActivity.this, 1, 
                                    getString (R.string.general_live_registration, getString (R.string.general_live_service_name)), 
                                    getString (R.string.general_info_registration_found_with_imei), 
                                    null);
                            startActivity(intent2);
                            break;
                        default:
                            dismissProgress();
                            MultiChoiceDialogFragment newFrag = MultiChoiceDialogFragment.newInstance(getString(R.string.general_search_by_imei), 
                                    getString(R.string.general_info_registration_unfinished), 
                                    getString(R.string.general_continue),
                                    getString(R.string.general_wait));
                            newFrag.setListener(new SearchByImeiActivity$3(this));
                            
                            showFragmentOrDefer(newFrag, "continueRegistrationDialog");
                    }
                } else {
                    // On failure the alert shows the live error text for the reported reason.
                    dismissProgress();
                    Intent i = new AlertIntent(context, 1, 
                            LiveErrorMessages.getLiveErrorMessage(context, errorReason),
                            null);
                    startActivity(i);
                }
            return true;
        // Answer to the name check. It forwards the server's suggested name with the local name,
        // IMEI and icon, using request 1 so that a successful completion closes this screen
        // through onActivityResult.
        case 210:
            dismissProgress();
            Intent intent2 = new Intent (getApplicationContext(), CompleteTargetLiveRegistationActivity.class);
            intent2.putExtra ("suggestedname", intent.getStringExtra("suggestedname"));
            intent2.putExtra ("displayname", displayName);
            intent2.putExtra ("imei", imei);
            intent2.putExtra ("iconId", iconId);
            intent2.putExtra ("iconRes", iconResId);
            intent2.putExtra ("caller", SearchByImeiActivity.class.getName());
            startActivityForResult(intent2,1);
            return true;
        }
        
        // False tells the caller this action was not handled here.
        return false;
    }

}
