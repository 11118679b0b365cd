/*
 * Shows the GDPR agreements passed in the launch intent as a list and sends the user's answers to
 * a service. The adapter reports each change through onDataChanged, which recomputes whether every
 * mandatory item is agreed. showResult marks the agreed items confirmed and starts
 * SetGDPRagreementsIntent with the whole list. Replies come through the base class's
 * handleBroadcast, and once every item has a success reply the outcome is stored as the "gdprPref"
 * flag in "GeneralPreferences". The screen then either finishes or offers the exit dialog, whose
 * onStart stores gdprPref false and asks MapActivity to shut down.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.licenses.intents.SetGDPRagreementsIntent;
import com.talratec.android.tracker.msg.GDPRMessage;
import com.talratec.android.tracker.targetlist.GDPRMessageAdapter;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDPRActivity extends BaseFragmentActivity implements GDPRMessageAdapter.OnDataChangedListener {

    private final Logger logger = (TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("GDPRActivity") : null);
    private ArrayList<GDPRMessage> messages = new ArrayList<>();
    private String json;
    private GDPRMessageAdapter adapter;
    private Button confirmButton;
    /**
     * True when no mandatory item is unagreed, including when the list is empty or missing;
     * optional items never affect it.
     */
    private Boolean allAgreed = false;
    /**
     * Counts success replies since the last confirm; handleBroadcast compares it with the adapter
     * size.
     */
    private int successCount = 0;
    private String regCode;
    private SharedPreferences preferences2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.general_terms_and_conditions);


        this.preferences2 = this.getSharedPreferences("GeneralPreferences", MODE_PRIVATE);

        json = getIntent().getStringExtra("json");

        confirmButton = (Button) findViewById(R.id.confirmButton);
        ListView lVStaff = (ListView) findViewById(R.id.lvMain);

        regCode = getIntent().getStringExtra("regCode");
        // Replaces the field's initial empty list; a list saved by an earlier instance takes
        // precedence below.
        messages = getIntent().getParcelableArrayListExtra("gdprmessages");

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("gdprmessages")) {
                messages = savedInstanceState.getParcelableArrayList("gdprmessages");
            }
        }

        adapter = new GDPRMessageAdapter(this, this, messages);
        lVStaff.setAdapter(adapter);

        // Computed once at start, so a back press before any change uses the initial agreement
        // state.
        updateAllAgreed();

        // Adds the GDPR answer action to the base class's filter, so the replies to the answers
        // sent reach handleBroadcast.
        intentFilter.addAction("com.talratec.android.license.ACTION_LICENSE_SET_GDPR");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if(messages != null) {
            outState.putParcelableArrayList("gdprmessages", messages);
        }
        if(regCode != null) {
            outState.putString("regCode", regCode);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        messages = savedInstanceState.getParcelableArrayList("gdprmessages");
    }


    @Override
    public void onBackPressed() {
        // Leaving without all mandatory agreements goes through the exit dialog instead of
        // finishing directly.
        if(allAgreed) {
            finish();
        }
        else {
            showExitDialog();
        }
    }

    private void showExitDialog() {

        MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newInstance(getString(R.string.dialog_exit),
                null, getString(R.string.general_ok), getString(R.string.general_cancel));
        // Not cancelable, so the user must pick a button; onFinish re-enables the confirm button
        // that showResult disabled.
        dialog.setCancelable(false);

        dialog.setListener(new TrackingCallback() {

            @Override
            public void onStart() {

                SharedPreferences.Editor editor = preferences2.edit();
                editor.putBoolean("gdprPref", false);
                editor.apply();

                Intent byebyeIntent = new Intent(getApplicationContext(), MapActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MapActivity to the front with the
                // shutdown extra instead of stacking a new one, and this screen then finishes.
                byebyeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                byebyeIntent.putExtra("shutdown", true);
                startActivity(byebyeIntent);
                finish();

            }

            @Override public void onFinish() {
                confirmButton.setEnabled(true);
            }

        });
        showFragmentOrDefer(dialog, "alertDialog");

    }

    public void showResult(View v) {
        String result = "Selected Product are :";
        // Agreed items are marked confirmed before the whole list, agreed or not, is sent.
        for (GDPRMessage gdprMessage : adapter.getMessages()) {
            if (gdprMessage.isAgreed()) {
                result += "\n" + gdprMessage.getName() + " Id: "+ gdprMessage.getId();
                gdprMessage.setConfirmed(Boolean.TRUE);
            }
        }

        // Reset before sending so the count for this confirm starts at zero; the button stays
        // disabled until a failure reply or the exit dialog's onFinish.
        successCount = 0;
        Intent intent = new SetGDPRagreementsIntent(this, adapter.getMessages(), regCode);
        startService(intent);

        confirmButton.setEnabled(false);
    }


    @Override
    public final void onDataChanged() {
        // Re-check whether all mandatory agreements are accepted
        updateAllAgreed();
    }

    private void updateAllAgreed() {

        // With no adapter or list the loop is skipped and allAgreed becomes true. For example, a
        // mandatory agreed item plus an optional unagreed one gives true, while any mandatory
        // unagreed item returns false at once.
        if(adapter != null && adapter.getMessages() != null) {
            for (GDPRMessage message : adapter.getMessages()) {
                if (message.isMandatory() && !message.isAgreed()) {
                    allAgreed = false;
                    return;
                }
            }
        }
        allAgreed = true;
    }


    @Override
    public final boolean handleBroadcast(int msgType, Context context, Intent intent) {

        // The base class sees the broadcast first, and only numbers it does not handle reach the
        // switch. The return value tells the caller whether either one handled it.
        boolean result = super.handleBroadcast(msgType, context, intent);
        if(result == false) {
            switch (msgType) {
                case 311: {
                    Boolean success = intent.getBooleanExtra("success", false);
                    if(success) {
                        // One success reply is expected per list item. The outcome is decided only
                        // once the count equals the adapter size, so missing replies leave it
                        // undecided; a failure re-enables confirm, and each confirm counts anew.
                        successCount += 1;

                        if(successCount == adapter.getCount()) {
                            // If all mandatory items are agreed, gdprPref is set true and
                            // askSafety false before finishing. Otherwise gdprPref is set false,
                            // the exit dialog appears, and the count restarts for another confirm.
                            if(allAgreed) {
                                SharedPreferences.Editor editor = preferences2.edit();
                                editor.putBoolean("gdprPref", true);
                                editor.putBoolean("askSafety", false);
                                editor.apply();
                                finish();
                            }
                            else {
                                SharedPreferences.Editor editor = preferences2.edit();
                                editor.putBoolean("gdprPref", false);
                                editor.apply();
                                showExitDialog();
                                successCount = 0;
                            }
                        }
                    }
                    else {
                        confirmButton.setEnabled(true);
                    }
                }
                return true;
            }
            return false;
        }
        return true;
    }

}
