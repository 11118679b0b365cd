/*
 * Shows the balance of a tracker's Tele2 SIM in a one-row list and lets the user enter an
 * activation code to top it up. onCreate reads the phone number and target id from the launching
 * intent and adds two broadcast actions to the inherited intentFilter. Unless the saved state says
 * a fetch was already requested, it then starts GetTele2SIMBalanceIntent behind a progress dialog.
 * Replies arrive in handleBroadcast, which either stores the balance text in simBalance and
 * redraws the list, or shows an alert.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.GetTele2SIMBalanceIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tele2SimActivity
extends BaseFragmentActivity
implements View.OnClickListener {
    private ListView resultList = null;
    /**
     * Holds the string resource ids of the rows on screen; it is rebuilt on every redraw, so it
     * currently has one entry.
     */
    private final ArrayList<Integer> displayedItems = new ArrayList<>();
    private Button activateButton = null;
    /**
     * Package-private so that Tele2SimActivity$1 can pass the number with the activation request.
     */
    String phoneNumber = null;
    /**
     * Shown as the balance until a reply supplies a value, and restored from saved state after
     * recreation.
     */
    private String simBalance = "-";
    /**
     * Becomes true once a balance fetch is started, so a recreated activity does not fetch again.
     */
    private boolean balanceChecked = false;
    /**
     * Taken from the "targetId" extra, defaulting to -1. Balance replies for any other id are
     * ignored.
     */
    private int targetId = -1;

    /**
     * Builds one map per row, with the key "title" set to the resource text and the key "desc" set
     * to getItemValue. SimpleAdapter copies those two keys into text1 and text2 of the two-line
     * list item. resultList must already be set in onCreate, or this fails.
     */
    private void updateBalanceList() {
        List<HashMap<String, String>> list = new ArrayList<>();
        this.displayedItems.clear();
        this.displayedItems.add(R.string.general_tracker_sim_balance);
        for (int i = 0; i < this.displayedItems.size(); ++i) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("title", this.getString(this.displayedItems.get(i).intValue()));
            hashMap.put("desc", this.getItemValue(this.displayedItems.get(i).intValue()));
            list.add(hashMap);
        }
        String[] from = new String[]{"title", "desc"};
        int[] to = new int[]{android.R.id.text1, android.R.id.text2};
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, from, to);
        this.resultList.setAdapter(simpleAdapter);
    }

    /**
     * Only the SIM balance row has a value; any other title id gives an empty string.
     */
    private String getItemValue(int titleId) {
        if (titleId == R.string.general_tracker_sim_balance) {
            return this.simBalance;
        }
        return "";
    }

    @Override
    public void onClick(View view) {
        // Opens the activation-code dialog with no preset text. showFragmentOrDefer is given the
        // tag "activateSimBalanceDialog", and the entered code is handled by Tele2SimActivity$1.
        if (view.getId() == R.id.activate_tracker_sim_balance) {
            EditDialog editDialog = EditDialog.newDialog(this.getString(R.string.general_activate_balance), this.getString(R.string.general_activation_code), null, this.getString(R.string.general_ok), this.getString(R.string.general_cancel));
            editDialog.setListener(new Tele2SimActivity$1(this));
            this.showFragmentOrDefer(editDialog, "activateSimBalanceDialog");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tracker_sim);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(this.getString(R.string.general_tele2_sim));
        this.resultList = (ListView)this.findViewById(android.R.id.list);
        this.resultList.setTextFilterEnabled(true);
        this.phoneNumber = this.getIntent().getStringExtra("phone");
        this.targetId = this.getIntent().getIntExtra("targetId", -1);
        this.activateButton = (Button)this.findViewById(R.id.activate_tracker_sim_balance);
        this.activateButton.setOnClickListener(this);
        // Without these actions on the filter, the balance and activation replies would not reach
        // handleBroadcast.
        this.intentFilter.addAction("com.talratec.android.license.GET_TELE2_SIM_BALANCE");
        this.intentFilter.addAction("com.talratec.android.license.ACTIVATE_TELE2_SIM_BALANCE");
        // Both keys are written by onSaveInstanceState. On a first launch there is no bundle, so
        // the defaults "-" and false stay.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("simBalanceChecked")) {
                this.balanceChecked = savedInstanceState.getBoolean("simBalanceChecked", false);
            }
            if (savedInstanceState.containsKey("simBalance")) {
                this.simBalance = savedInstanceState.getString("simBalance");
            }
        }
        // On the first creation the method returns here without drawing the list. The list stays
        // empty until a reply with a balance calls updateBalanceList. After recreation, the stored
        // balance is drawn right away instead.
        if (!this.balanceChecked) {
            this.balanceChecked = true;
            this.showProgressDialog(this.getString(R.string.progress_loading));
            this.startService(new GetTele2SIMBalanceIntent(this, this.phoneNumber, this.targetId));
            return;
        }
        this.updateBalanceList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putBoolean("simBalanceChecked", this.balanceChecked);
        outState.putString("simBalance", this.simBalance);
    }

    @Override
    public final boolean handleBroadcast(int action, Context context, Intent intent) {
        // Actions handled by the base class take priority and are not seen by the cases below.
        if (super.handleBroadcast(action, context, intent)) {
            return true;
        }
        switch (action) {
            // Unlike 313, this case does not compare a target id. A balance is stored as sent,
            // with no currency added. An error text of "Invalid pin" or "Requested card not found"
            // is replaced by a localized string; any other error text is shown as received.
            case 314: {
                boolean success = intent.getBooleanExtra("success", false);
                int errorReason = intent.getIntExtra("errorReason", -1);
                if (success) {
                    Bundle simData = intent.getBundleExtra("simData");
                    if (simData != null && simData.containsKey("balance")) {
                        this.dismissProgress();
                        this.simBalance = simData.getString("balance");
                        this.updateBalanceList();
                    } else if (simData != null && simData.containsKey("type") && simData.containsKey("text")) {
                        this.dismissProgress();
                        if (simData.getString("type").equalsIgnoreCase("error")) {
                            String errorText = simData.getString("text");
                            if (errorText.equalsIgnoreCase("Invalid pin")) {
                                errorText = this.getString(R.string.error_invalid_activation_code);
                            } else if (errorText.equalsIgnoreCase("Requested card not found")) {
                                errorText = this.getString(R.string.general_tracker_sim_not_found);
                            }
                            this.startActivity(new AlertIntent(this, 1, errorText, null));
                        }
                    }
                } else {
                    this.dismissProgress();
                    // A failed reply turns the error reason into a message, with -1 used when the
                    // extra is missing.
                    this.startActivity(new AlertIntent(this, 1, LiveErrorMessages.getLiveErrorMessage(context, errorReason), null));
                }
                return true;
            }
            // A reply for a different target is consumed but changes nothing. For example, balance
            // "12.50" with curr "EUR" is stored as "12.50 EUR". Here only "Requested card not
            // found" gets a localized text.
            case 313: {
                boolean success = intent.getBooleanExtra("success", false);
                int errorReason = intent.getIntExtra("errorReason", -1);
                int id = intent.getIntExtra("id", -1);
                if (this.targetId == id) {
                    this.dismissProgress();
                    if (success) {
                        Bundle simData = intent.getBundleExtra("simData");
                        if (simData != null && simData.containsKey("balance")) {
                            this.simBalance = simData.getString("balance");
                            if (simData.containsKey("curr")) {
                                this.simBalance = this.simBalance + " " + simData.getString("curr");
                            }
                            this.updateBalanceList();
                        } else if (simData != null && simData.containsKey("type") && simData.containsKey("text") && simData.getString("type").equalsIgnoreCase("error")) {
                            String errorText = simData.getString("text");
                            if (errorText.equalsIgnoreCase("Requested card not found")) {
                                errorText = this.getString(R.string.general_tracker_sim_not_found);
                            }
                            this.startActivity(new AlertIntent(this, 1, errorText, null));
                        }
                    } else {
                        this.startActivity(new AlertIntent(this, 1, LiveErrorMessages.getLiveErrorMessage(context, errorReason), null));
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item other than Up is passed to the base class.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Up returns to MapActivity. CLEAR_TOP with SINGLE_TOP reuses a running instance above
        // which this screen sits, and this activity finishes.
        Intent intent = new Intent(this, MapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
        this.finish();
        return true;
    }

}
