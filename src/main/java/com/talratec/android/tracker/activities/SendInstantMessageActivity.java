/*
 * Lets the user pick receivers from a multi-select spinner, type a text and send it as an instant
 * message through a MessagesService intent. onResume rebuilds the receiver list with friends first
 * and groups after, and records the last friend position in lastFriendIndex. onClick uses that
 * boundary to map the checked spinner positions back to friend targets or groups, building
 * comma-separated name strings. The send button is re-evaluated after every text edit and every
 * spinner selection change. When Live is not logged in, an alert is started with requestCode, and
 * onActivityResult then starts a login or a device user name request.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.SendInstantMessageIntent;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.spinners.MultiSpinner;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.group.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen where an instant message is sent.
 * 
 */
public class SendInstantMessageActivity extends BaseFragmentActivity implements View.OnClickListener, MultiSpinner.SelectionCallback {
    /**
     * Request code given to the login prompt alert in onClick; onActivityResult acts only on
     * results that carry this value.
     */
    private final int requestCode = 1;

    private ImageButton sendButton = null;

    private EditText chatText = null;

    private MultiSpinner receiverSpinner = null;

    /**
     * Labels shown in the spinner. Positions 0 to lastFriendIndex are friends, and the positions
     * after them are groups in the same order as the groups list.
     */
    private final ArrayList<String> receiverNames = new ArrayList<String>();

    /**
     * Friend targets in the same order as the first part of receiverNames, so spinner position i
     * is friendTargets.get(i) for every friend position.
     */
    private final List<BaseTarget> friendTargets = new ArrayList<BaseTarget>();

    /**
     * Groups as returned by the target service; a group's spinner position minus
     * friendTargets.size() gives its index here.
     */
    private List<Group> groups;

    /**
     * Id of the target this screen was opened for, or -1 when the extra is absent; a friend with a
     * matching id is preselected in the spinner.
     */
    private int targetId;

    /**
     * Boundary between friend and group positions, -1 when there are no friends. Example: 3
     * friends and 2 groups give 2, so positions 3 and 4 map to groups 0 and 1.
     */
    private int lastFriendIndex = 0;

    /**
     * Fully qualified class name of the calling screen, used for Up navigation; it stays null when
     * the "caller" extra is missing.
     */
    private String callerClass = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outgoing_instant_message);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.general_instant_message));

        /* get the caller (if available) in order to properly process 'up' */
        final String className = getIntent().getStringExtra("caller");
        if (className != null) {
            callerClass = className;
        }

        sendButton = (ImageButton)findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(this);
        // Disabled at first; it is enabled only by updateSendButton, once a receiver is chosen and
        // there is text.
        sendButton.setEnabled(false);

        chatText = (EditText)findViewById(R.id.chatText);
        chatText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable arg0) {
                // Re-checked after every edit, so clearing the text disables sending again.
                updateSendButton();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

        });

        targetId = getIntent().getIntExtra("targetId", -1);

        receiverSpinner = (MultiSpinner)findViewById(R.id.multi_spinner);

        // Adds these actions to the inherited filter so that their broadcasts reach
        // handleBroadcast.
        intentFilter.addAction("com.talratec.android.live.LOGIN");
        intentFilter.addAction("com.talratec.android.live.RELOGIN");
        intentFilter.addAction("com.talratec.android.msg.SAVE_OUTGOING_ISTANT_MESSAGE");
    }

    @Override
    public final boolean handleBroadcast(final int what, final Context context, final Intent intent) {
        // The base class handles the broadcast first, and the codes below are checked only when it
        // declines it.
        if (!super.handleBroadcast(what, context, intent)) {
            switch (what) {
            case 412:
                finish();
                return true;

            // Codes 200 and 212 share handling: the progress dialog is always dismissed, and an
            // error alert for errorReason is shown only when "success" is false. A missing
            // "success" extra counts as a failure.
            case 200:
            case 212:
                final boolean sent = intent.getBooleanExtra("success", false);
                final int errorReason = intent.getIntExtra("errorReason", -1);

                dismissProgress();

                if (!sent) {
                    startActivityForResult(new AlertIntent(this, 1,
                            LiveErrorMessages.getLiveErrorMessage(this, errorReason), null), -1);
                }
                return true;
            default:
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both lists are rebuilt from scratch on every resume, so the spinner positions and the
        // friendTargets and groups indexes stay aligned even when targets changed in between.
        receiverNames.clear();
        friendTargets.clear();
        BaseTarget target = null;
        int selectedIndex = -1;
        final TargetService targetService = TRSWApplication.getTargetService();

        List<BaseTarget> targetList = null;
        if (targetService != null) {
            targetList = targetService.getTargetsByIndex(2);
            groups = targetService.getGroups();
        }

        if (targetList != null) {
            for (int i = 0; i < targetList.size(); i++) {
                target = targetList.get(i);

                // Only targets that pass the capability 28 check become receivers; skipped targets
                // take no spinner position.
                if (targetService != null && targetService.supportsCapability(target, 28)) {
                    friendTargets.add(target);

                    receiverNames.add(target.getLabel() + " (" + getString(R.string.general_friend).toLowerCase() + ")");

                    // remember the index of the target this screen was
                    // started for so that we can preselect it in list
                    if (target.getTargetId() == targetId) {
                        // selectedIndex stays -1 when no friend has targetId, and then nothing is
                        // preselected.
                        selectedIndex = friendTargets.indexOf(target);
                    }
                }
            }
        }

        // Computed before the groups are appended, so it marks exactly the last friend position.
        lastFriendIndex = friendTargets.size() - 1;

        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                final Group group = groups.get(i);

                receiverNames.add(group.getLabel() + " (" + getString(R.string.general_group).toLowerCase() + ")");
            }
        }

        if (receiverSpinner != null) {
            // Passes this activity as the callback, so onSelectionChanged runs whenever the
            // checked receivers change.
            receiverSpinner.setItemsWithSelection(receiverNames, selectedIndex,
                    getString(R.string.general_add_receiver), this);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode) {
            // When registered, a login is started with the target extras if any exist, and
            // livePref is saved as true. Without extras, a device user name request is started
            // with the account name. When not registered, alert 12 is shown.
            if (TRSWApplication.getLicenseManager().isRegistered()) {
                showProgressDialog(getString(R.string.progress_live_logging_in));

                final Bundle bundle = TRSWApplication.getTargetService().getTargetExtras();

                if ((bundle != null) && (bundle.size() > 0)) {
                    final SharedPreferences prefs = getSharedPreferences("GeneralPreferences", 0);

                    startService(new LoginIntent(SendInstantMessageActivity.this, bundle));
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("livePref", true);
                    editor.apply();
                } else {
                    startService(new GetDeviceUserNameIntent(SendInstantMessageActivity.this, null, TRSWApplication
                            .getLicenseManager().getAccountName(), "MC"));
                }
            } else {
                startActivity(new AlertIntent(this, 12));
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

        case R.id.buttonSend:
            // first check if user has logged in to Live service
            if (TRSWApplication.getLiveService().isLoggedIn()) {
                // The checked flags follow receiverNames positions, so lastFriendIndex decides
                // whether each checked position is a friend or a group.
                final boolean[] selected = receiverSpinner.getChecked();
                final StringBuffer userNames = new StringBuffer();
                final StringBuffer devNames = new StringBuffer();
                final StringBuffer groupNames = new StringBuffer();

                // create a list of selected users
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        if (i <= lastFriendIndex) {
                            // A friend contributes the publish name from its live data, followed
                            // by a separator comma.
                            userNames.append(friendTargets.get(i).getLiveData().getPublishName());
                            userNames.append(",");
                        } else if (i > lastFriendIndex) {
                            /* groups */
                            final Group group = groups.get(i - friendTargets.size());
                            devNames.append(group.getName());
                            devNames.append(",");
                            groupNames.append(group.getLabel());
                            groupNames.append(",");
                        }
                    }
                }

                /* delete last comma */
                if (userNames.length() > 0) {
                    userNames.deleteCharAt(userNames.length() - 1);
                }
                if (devNames.length() > 0) {
                    devNames.deleteCharAt(devNames.length() - 1);
                }
                if (groupNames.length() > 0) {
                    groupNames.deleteCharAt(groupNames.length() - 1);
                }
                // The intent stays null if its construction throws ClassNotFoundException, and
                // then nothing is started.
                Intent instantMessageIntent = null;
                try {
                    instantMessageIntent = new SendInstantMessageIntent(MessagesService.class.getName(), this,
                            userNames.toString(), devNames.toString(), chatText.getText().toString(),
                            groupNames.toString());
                } catch (final ClassNotFoundException e) {
                }
                if (instantMessageIntent != null) {
                    startService(instantMessageIntent);
                }
            } else {
                // ask to login to Live
                startActivityForResult(new AlertIntent(SendInstantMessageActivity.this,
                        1, getString(R.string.note_live_offline_logging_in), null),
                        requestCode);
            }
            break;
        default:
            break;

        }

    }

    /**
     * Whitespace-only text counts as empty because of trim(), so "   " keeps the button disabled.
     */
    private void updateSendButton() {
        // check if there is an input
        if (!receiverSpinner.hasNoSelection() && chatText.getText().toString().trim().length() > 0) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            Intent intent;
            try {
                // Up returns to the calling class, loaded by name when one was passed, and falls
                // back to MapActivity when none was given or the class cannot be loaded. CLEAR_TOP
                // with SINGLE_TOP reuses an existing instance of that screen instead of stacking a
                // new one.
                intent = new Intent(this, callerClass != null ? Class.forName(callerClass) : MapActivity.class);
            } catch (final ClassNotFoundException e) {
                intent = new Intent(this, MapActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Invoked when multi spinners selection is changed */
    @Override
    public final void onSelectionChanged() {
        // Keeps the send button in step with receiver changes as well as text changes.
        updateSendButton();
    }
}
