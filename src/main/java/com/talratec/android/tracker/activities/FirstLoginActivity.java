/*
 * Runs the phone-number login screen. The login button opens a phone-number prompt. A valid number
 * shows a progress dialog and starts the AskVerificationCodeIntent service, and a five-character
 * code typed into the verification dialog starts the PhonenumberVerificationIntent service.
 * Replies come back as local broadcasts. The receiver maps each action to a number through
 * TrackerConstants.actionCodes and, by that number, removes the progress dialog, reopens a prompt,
 * shows or fills the verification dialog, or launches SelectRegCodeActivity or
 * RegistrationActivity. Those child activities use request code 1, and a RESULT_OK from them
 * finishes this screen; alerts for invalid input use their error code as request code so
 * onActivityResult can reopen the matching prompt.
 */
package com.talratec.android.tracker.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.ProgressDialogFragment;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.licenses.intents.GetQuinzeCodesIntent;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.AskVerificationCodeIntent;
import com.talratec.android.tracker.live.intents.PhonenumberVerificationIntent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles its own button clicks through onClick. The receiver is registered in onCreate and
 * unregistered in onDestroy, so broadcasts also arrive while the activity is paused, which is why
 * resumed and pendingQueue exist.
 */
public class FirstLoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Null when logging is disabled, so each use below is guarded by
     * TrackerConstants.loggingEnabled.
     */
    private final Logger logger = (TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("FirstLoginActivity") : null);
    private boolean mVisible;
    /**
     * The most recently created verification dialog; case 423 writes into it, and the 32769 alert
     * result falls back to its name, the phone number, to rebuild it.
     */
    private EditDialog verificationDialog = null;
    private Button loginButton = null;
    private Button registerButton = null;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver receiver;
    private View fullscreenContent;
    private View controlsView;

    /**
     * Read from the launch intent's "firstLogin" extra and forwarded only when the register button
     * opens RegistrationActivity.
     */
    private Boolean firstLogin = false;

    /**
     * True between onResume and onPause; case 288 checks it to decide whether the verification
     * dialog may be shown now or must wait in pendingQueue.
     */
    private boolean resumed = false;

    /**
     * Items are added while the activity is not resumed and are handled in onPostResume.
     */
    Queue<Object> pendingQueue = new ArrayDeque<>();
    /**
     * Set whenever a progress dialog is shown under the tag "progressDialog"; the receiver removes
     * the dialog by looking up that tag, not through this field, and then clears the field.
     */
    private ProgressDialogFragment progressDialog;

    private final Handler hideHandler = new Handler();
    private final Runnable hidePart2Runnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // Hide the system UI for fullscreen mode
            fullscreenContent.setSystemUiVisibility(4871);
        }
    };
    private final Runnable showPart2Runnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login);


        mVisible = true;
        fullscreenContent = findViewById(R.id.fullscreen_content);

        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        // The register button has the id button3, which onClick compares against.
        registerButton = (Button) findViewById(R.id.button3);
        registerButton.setOnClickListener(this);

        Intent intent = getIntent();
        firstLogin = intent.getBooleanExtra("firstLogin", false);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Only the actions added here reach the receiver, and each must also be a key in
        // TrackerConstants.actionCodes to be handled.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_GET_REGISTRATION_CODES");
        intentFilter.addAction("com.talratec.android.live.GET_USERNAME_MC");
        intentFilter.addAction("SMS_SENT");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_ASK_VERIFICATION_CODE");
        intentFilter.addAction("com.talratec.ACTION_MSG_VERIFICATION_CODE");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION");
        intentFilter.addAction("com.talratec.android.license.ACTION_LICENSE_GET_REGCODES_QUINZE");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Actions missing from the map give null and are ignored; the cases below are
                // keyed by the mapped number, not by the action string.
                Integer msgType = TrackerConstants.actionCodes.get(intent.getAction());
                if (msgType != null) {
                    switch (msgType) {
                        case 207: {
                            // Removes the progress dialog by its tag if it is present.
                            // commitAllowingStateLoss lets the removal run even after the state
                            // was saved, and an IllegalStateException is only printed so handling
                            // goes on; the same block recurs in the other cases.
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            try {
                                ft.commitAllowingStateLoss();
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                            progressDialog = null;

                            // After the dialog is removed the screen closes directly, without a
                            // child activity result.
                            finish();
                        }
                        break;

                        case 263: {
                            // A non-empty code list goes to SelectRegCodeActivity for a choice,
                            // and an empty one goes straight to RegistrationActivity. A failure
                            // with errorReason -1000 also opens RegistrationActivity. Any other
                            // reason, including the default -1 when the extra is absent, shows the
                            // matching live error message. A success without a list only removes
                            // the progress dialog.
                            Boolean success = intent.getBooleanExtra("success", false);
                            ArrayList codes = intent.getParcelableArrayListExtra("regCodeList");
                            if (success && codes != null) {
                                if (codes.size() > 0) {
                                    Intent recIntent = new Intent(FirstLoginActivity.this, SelectRegCodeActivity.class);
                                    recIntent.setFlags(0);
                                    recIntent.putParcelableArrayListExtra("regList", codes);
                                    // Request code 1 ties this to onActivityResult, which finishes
                                    // this screen when the child returns RESULT_OK.
                                    startActivityForResult(recIntent, 1);
                                } else {
                                    Intent recIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
                                    recIntent.setFlags(0);
                                    startActivityForResult(recIntent, 1);
                                }
                            } else {
                                if (!success) {
                                    int reason = intent.getIntExtra("errorReason", -1);
                                    if (reason == -1000) {
                                        Intent recIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
                                        recIntent.setFlags(0);
                                        startActivityForResult(recIntent, 1);
                                    } else {
                                        String err_msg = LiveErrorMessages.getLiveErrorMessage(context, reason);
                                        // Started with startActivity, so this alert sends no
                                        // result back to onActivityResult.
                                        context.startActivity(new AlertIntent(context, err_msg, (byte) 0));
                                    }
                                }
                            }

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            try {
                                ft.commitAllowingStateLoss();
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                            progressDialog = null;
                        }
                        break;

                        case 288: {
                            // Both extras have defaults, so a reply without them counts as a
                            // success outside try-buy mode. Only that combination removes the
                            // progress dialog and moves on to the verification dialog; any other
                            // reply leaves the progress dialog shown.
                            Boolean success = intent.getBooleanExtra("success", true);
                            Boolean trybuy = intent.getBooleanExtra("trybuy", false);

                            if (success && !trybuy) {
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialog");
                                if (prev != null) {
                                    ft.remove(prev);
                                }
                                try {
                                    ft.commitAllowingStateLoss();
                                } catch (IllegalStateException ex) {
                                    ex.printStackTrace();
                                }
                                progressDialog = null;

                                String number = intent.getStringExtra("phonenumber");
                                // Showing a fragment dialog after the state is saved can throw, so
                                // while not resumed the number waits in pendingQueue until
                                // onPostResume.
                                if (resumed) {
                                    showVerificationDialog(number, null);
                                } else {
                                    // Wrapped in an array because the queue does not accept a null number.
                                    pendingQueue.add(new String[]{number});
                                }
                            }
                        }
                        break;

                        case 298: {
                            // The GetQuinzeCodesIntent service starts only outside try-buy mode
                            // and only with permission results present; this case never touches
                            // the progress dialog.
                            String permResults = intent.getStringExtra("permresults");
                            Boolean trybuy = intent.getBooleanExtra("trybuy", false);
                            if (!trybuy) {
                                if (permResults != null) {
                                    //go off to get the registration codes
                                    Intent getQuinzeIntent = new GetQuinzeCodesIntent(FirstLoginActivity.this, permResults);
                                    startService(getQuinzeIntent);
                                }
                            }
                        }
                        break;

                        case 315: {
                            // Routes the same way as case 263: code choice, registration, or error
                            // alert, and then the progress dialog is removed.
                            Boolean success = intent.getBooleanExtra("success", false);
                            ArrayList codes = intent.getParcelableArrayListExtra("regCodeList");
                            if (success && codes != null) {

                                //Do we have any codes?

                                if (codes.size() > 0) {
                                    Intent recIntent = new Intent(FirstLoginActivity.this, SelectRegCodeActivity.class);
                                    recIntent.setFlags(0);
                                    recIntent.putParcelableArrayListExtra("regList", codes);
                                    startActivityForResult(recIntent, 1);
                                } else {
                                    Intent recIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
                                    recIntent.setFlags(0);
                                    startActivityForResult(recIntent, 1);
                                }
                            } else {
                                if (!success) {
                                    int reason = intent.getIntExtra("errorReason", -1);
                                    if (reason == -1000) {
                                        Intent recIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
                                        recIntent.setFlags(0);
                                        startActivityForResult(recIntent, 1);
                                    } else {
                                        String err_msg = LiveErrorMessages.getLiveErrorMessage(context, reason);
                                        context.startActivity(new AlertIntent(context, err_msg, (byte) 0));
                                    }
                                }
                            }

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            try {
                                ft.commitAllowingStateLoss();
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                            progressDialog = null;
                        }
                        break;

                        case 403: {
                            // success defaults to true, so only an explicit failure removes the
                            // progress dialog and reopens the phone-number prompt for another try;
                            // a success leaves the progress dialog shown.
                            Boolean success = intent.getBooleanExtra("success", true);

                            if (!success) {
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialog");
                                if (prev != null) {
                                    ft.remove(prev);
                                }
                                try {
                                    ft.commitAllowingStateLoss();
                                } catch (IllegalStateException ex) {
                                    ex.printStackTrace();
                                }
                                progressDialog = null;
                                showPhoneNumberDialog();
                            }
                        }
                        break;

                        case 423: {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialog");
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            try {
                                ft.commitAllowingStateLoss();
                            } catch (IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                            progressDialog = null;

                            // Fill the received verification code into the open verification dialog
                            Fragment openDialog = getSupportFragmentManager().findFragmentByTag("openVerificationDialog");
                            // The code is filled in only while a verification dialog exists, a
                            // fragment with its tag is found and that fragment has a view;
                            // otherwise nothing changes beyond removing the progress dialog.
                            if (verificationDialog != null && openDialog != null && openDialog.getView() != null) {
                                EditText codeText = (EditText) openDialog.getView()
                                        .findViewById(R.id.editText_text1);
                                if (codeText != null) {
                                    codeText.setText(intent.getStringExtra("verificationcode"));
                                }
                                // The dialog's name becomes the phone number from the broadcast,
                                // and onTextConfirmed sends that name together with the code.
                                verificationDialog.setName(intent.getStringExtra("phonenumber"));
                            }
                        }
                        break;

                    }
                }

            }
        };

        localBroadcastManager.registerReceiver(receiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // activity.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This drains the queue after every resume and shows any deferred verification dialog.
        while (!pendingQueue.isEmpty()) {
            Object item = pendingQueue.remove();
            // Items of any other type are removed and dropped without action.
            if (item instanceof String[]) {
                showVerificationDialog(((String[]) item)[0], null);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showPhoneNumberDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.general_enter_phone_number));
        String msg = getString(R.string.general_enter_phone_number_help);
        LinearLayout.LayoutParams params;
        alert.setMessage(msg);
        LinearLayout layout = new LinearLayout(this);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the input keeps 50 pixels free on the left and right.
        params.setMargins(50, 0, 50, 0);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setRawInputType(InputType.TYPE_CLASS_PHONE);
        input.setLayoutParams(params);
        input.setGravity(Gravity.TOP | Gravity.LEFT);

        layout.addView(input, params);
        alert.setView(layout);

        alert.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String text = input.getText().toString();


                boolean handled = false;


                // Rejects input whose trimmed length is below 5 or above 25, or that starts with
                // neither '+' nor "00". && binds tighter than ||, so the prefix test is the last
                // alternative. For example, "+4912345" and "0049123" pass, "12345" fails on the
                // prefix and "+49" fails on length. The length check comes first, so substring(0,
                // 2) always has two characters, and the prefix is read from the untrimmed text.
                if (text == null || text.length() == 0 || text.trim().length() < 5 || (text.trim().length() > 25) ||
                        (text.charAt(0) != '+') && !(text.substring(0, 2).equals("00"))) {
                    handled = true;
                    // 32768 is both the error code for the message and the request code, so
                    // closing the alert reaches onActivityResult, which reopens this prompt. A
                    // null message shows nothing, and the prompt stays closed.
                    String errorMessage = LicenseManager.getErrorMessage(32768, FirstLoginActivity.this);
                    if (TrackerConstants.loggingEnabled) {
                        logger.error("RegistrationActivity.handleError() code=" + 32768 + " msg=" + errorMessage);
                    }
                    if (errorMessage != null) {
                        startActivityForResult(new AlertIntent(FirstLoginActivity.this, 1, errorMessage, null), 32768);
                    }
                }


                if (!handled) {
                    ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(getString(R.string.general_search));
                    progressDialog = dialogFragment;
                    progressDialog.show(getSupportFragmentManager(), "progressDialog");
                    // The number is read again from the field, untrimmed, and handed to the
                    // service; its reply returns to the receiver as a broadcast.
                    Intent askMCIntent = new AskVerificationCodeIntent(FirstLoginActivity.this, input.getText().toString());
                    startService(askMCIntent);
                }

            }
        });

        alert.setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    private void showVerificationDialog(String phonenumber, String username) {
        String note = getString(R.string.general_add_verification_note);

        // A new EditDialog is created on each call and replaces verificationDialog; it is shown
        // under the tag that case 423 looks up.
        verificationDialog = EditDialog.newDialog(
                getString(R.string.general_enter_verification_number),
                note,
                null,
                getString(R.string.general_ok),
                getString(R.string.general_cancel));

        // The phone number is stored as the dialog's name only if the dialog has none yet;
        // onTextConfirmed reads it back as the number to verify.
        if (verificationDialog.getName() == null) {
            verificationDialog.setName(phonenumber);
        }


        verificationDialog.setListener(new EditResultListener() {
            @Override
            public void onTextConfirmed(String text, String name) {

                // The number is taken from the dialog rather than from the phonenumber argument,
                // so a later setName from case 423 takes effect.
                String tempName = verificationDialog.getName();

                boolean handled = false;

                // Accepts only a code whose trimmed length is exactly 5: "12345" passes, while
                // "1234" and "123456" fail.
                if (text == null || text.length() == 0 || text.trim().length() != 5) {
                    handled = true;
                    // 32769 is also the request code. The number is put into the alert intent so
                    // onActivityResult can rebuild the dialog for the same number.
                    String errorMessage = LicenseManager.getErrorMessage(32769, FirstLoginActivity.this);
                    if (TrackerConstants.loggingEnabled) {
                        logger.error("RegistrationActivity.handleError() code=" + 32769 + " msg=" + errorMessage);
                    }
                    if (errorMessage != null) {
                        if (tempName != null) {
                            startActivityForResult(new AlertIntent(FirstLoginActivity.this, 1, errorMessage, tempName), 32769);
                        } else {
                            startActivityForResult(new AlertIntent(FirstLoginActivity.this, 1, errorMessage, null), 32769);
                        }
                    }
                }

                if (!handled) {

                    ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(getString(R.string.general_search));
                    progressDialog = dialogFragment;
                    progressDialog.show(getSupportFragmentManager(), "progressDialog");
                    // Sends the stored number with the typed code; the progress dialog shown above
                    // stays until a broadcast removes it.
                    Intent getCodeIntent = new PhonenumberVerificationIntent(FirstLoginActivity.this, tempName, text);
                    startService(getCodeIntent);
                }
            }

        });

        verificationDialog.show(getSupportFragmentManager(), "openVerificationDialog");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 1) {
            // Any other result, such as backing out of the child, leaves this screen open.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
        else if(requestCode == 32768) {
            // Returning from the invalid-number alert reopens the phone-number prompt.
            showPhoneNumberDialog();
        }
        else if(requestCode == 32769) {
            // An alert that returns no data gives no phone number back, so the last dialog's
            // number is used instead.
            String name = data != null ? data.getStringExtra("extraString") : null;
            if (name == null && verificationDialog != null) {
                name = verificationDialog.getName();
            }
            showVerificationDialog(name, null);
        }
    }

    @Override
    public void onClick(View view) {
        // The two ids are checked independently, and a view matches at most one of them.
        if (view.getId() == R.id.loginButton) {
            showPhoneNumberDialog();
        }

        if (view.getId() == R.id.button3) {
            Intent recIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
            // Only this path forwards the firstLogin flag; the code-list paths in the receiver
            // start RegistrationActivity without it.
            if(firstLogin) {
                recIntent.putExtra("firstLogin", true);
            }
            recIntent.setFlags(0);
            startActivityForResult(recIntent, 1);
        }
    }
}
