/*
 * Shows one incoming chat message taken from the launching intent, lets the user type a reply, and
 * offers removal of the message. onCreate reads the message, builds the toolbar title from sender
 * and group, and wires the buttons, the reply field and a text watcher that keeps Send disabled
 * while the reply is empty. The message field is shared by every later step: onResume shows its
 * text, onClick reads its group, and the menu uses its type and the message itself. In
 * handleBroadcast, a send result shows a toast and closes the screen, and id 408 closes it
 * directly.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.intents.SendInstantMessageIntent;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.msg.intents.RemoveMessageIntent;
import com.talratec.android.tracker.msg.a.ChatMessage;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.group.Group;

/**
 * The activity is its own click listener, so Send and Exit both reach onClick and are told apart
 * by view id.
 */
public class IncomingInstantMessageActivity extends BaseFragmentActivity implements View.OnClickListener {

// --------------------------------------------------------------------------
//  UI Elements
// --------------------------------------------------------------------------

    private Button sendButton  = null;
    private Button exitButton  = null;
    
    private TextView incomingField = null;
    private EditText outgoingField = null;

    private CheckBox replyOnlyToSenderBox = null;

// --------------------------------------------------------------------------
//  Class Members
// --------------------------------------------------------------------------

    private ChatMessage message = null;

// --------------------------------------------------------------------------
//  Methods
// --------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app reports it is not ready, this returns before any layout or message is set
        // up, so every view field and message stay null.
        if (!getAppReady()) {
            return;
        }

        // Get the message from the intent
        Intent i = getIntent();
        // The message arrives as a Serializable extra under the key "message" and must be a
        // ChatMessage, or the cast throws.
        message = (ChatMessage) i.getSerializableExtra("message");

        // Layout the content
        String groupString = getString(R.string.general_me);
        // The title suffix falls back to the general_me string when the message has no group;
        // otherwise the raw group string is used, e.g. sender S with group "g1,g2" gives the title
        // "S > g1,g2".
        if (message.getGroup() != null) {
            groupString = message.getGroup();
        }

        // The content view must be set before the findViewById calls below, since the toolbar and
        // all widgets come from this layout.
        setContentView(R.layout.incoming_instant_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(message.getSenderName() + " > " + groupString);
        getSupportActionBar().setSubtitle(getString(R.string.general_instant_message_sent, message.getLabel()));

        incomingField = (TextView) findViewById(R.id.instant_message_incoming_field);
        
        sendButton  = (Button) findViewById(R.id.instant_message_send);
        sendButton.setOnClickListener(this);
        // Send starts disabled and only the text watcher below enables it, so it cannot be tapped
        // until text is typed.
        sendButton.setEnabled(false);

        exitButton  = (Button) findViewById(R.id.instant_message_exit);
        exitButton.setOnClickListener(this);

        replyOnlyToSenderBox = (CheckBox) findViewById(R.id.instant_message_reply_only_to_sender);
        
        outgoingField = (EditText)findViewById(R.id.instant_message_outgoing_field);
        outgoingField.setHint(getString(R.string.general_write_message));
        outgoingField.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void afterTextChanged(Editable s) {
                // Typing one character gives length 1 and enables Send; deleting back to length 0
                // disables it, so the button always tracks whether the reply field has text.
                int length = outgoingField.getText().length();

                if (length > 0) {
                    sendButton.setEnabled(true);
                }
                else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }
        });

        // Set up interface based on message
        if (message.getGroup() == null) {
            // onClick reads the reply-only checkbox only when the message has a group, so the box
            // is hidden for messages without one.
            replyOnlyToSenderBox.setVisibility(View.GONE);
        }

        if (message.getSenderDeviceType() > 0) {
            // When the sender device type is above 0 the reply field is hidden; no text can then
            // be typed, so Send stays disabled.
            outgoingField.setVisibility(View.GONE);
        }

        // Set up broadcast receiver
        intentFilter.addAction("com.talratec.android.live.SEND_INSTANT_MESSAGE");
        // Adds the send and remove actions to the inherited intentFilter; handleBroadcast below
        // acts on ids 239 and 408 and leaves the rest to the base class.
        intentFilter.addAction("com.talratec.android.msg.REMOVE_MESSAGE");
    }

// --------------------------------------------------------------------------
//  Callback handlers
// --------------------------------------------------------------------------

    @Override
    public final boolean handleBroadcast(int msgId, Context context, final Intent i) {
        // Handle in super first
        if (super.handleBroadcast(msgId, context, i)) {
            // The base class gets the first chance; if it consumed the broadcast, this class does
            // nothing more.
            return true;
        }

        // Check message id
        switch (msgId) {
            case 239:
                // A missing success extra defaults to false, so an intent without it shows the
                // failure toast.
                boolean retval = i.getBooleanExtra("success", false);

                // The progress dialog is dismissed before the toast either way, and the screen
                // then closes whether the send worked or not.
                dismissProgress();

                if (retval) {
                    Toast.makeText(getApplicationContext(), getString(R.string.note_instant_message_sent_succesfully), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.note_instant_message_sent_failed), Toast.LENGTH_LONG).show();
                }

                // Finishes this activity and shows parent
                finish();

                break;

            case 408:
                finish();
                break;

            default:
                // Unknown ids return false so the caller knows the broadcast was not handled here.
                return false;
        }

        // Return true if we handled the message
        return true;
    }

// --------------------------------------------------------------------------
//  Activity Lifecycle overrides
// --------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The incoming text is set on every resume rather than once in onCreate, so the field is
        // refilled each time the screen returns to the foreground.
        super.onResume();

        // Show the incoming message text
        incomingField.setText(message.getMessageText());
    }
    
// --------------------------------------------------------------------------
//  UI event handlers
// --------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.instant_message_send:
                // This class calls dismissProgress only for broadcast id 239, so the dialog shown
                // here stays up until that arrives.
                showProgressDialog(getString(R.string.progress_sending));

                // Collect the group labels unless the reply goes only to the sender
                String groupLabels = null;
                if (message.getGroup() != null && (message.getGroup() == null || !replyOnlyToSenderBox.isChecked())) {
                    // The group is a comma-separated list of codes; each code TargetService finds
                    // adds its label and a comma, while unknown codes or a null service add
                    // nothing, e.g. codes "g1,g2" both found give "L1,L2," before the trailing
                    // comma is cut.
                    String[] groupCodeList = message.getGroup().split(",");

                    // Find the names of the group
                    TargetService ts = TRSWApplication.getTargetService();
                    
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < groupCodeList.length; i++) {
                        Group g = null;
                        
                        if (ts != null) {
                            g = ts.findGroupByCode(groupCodeList[i]);
                        }
                        
                        if (g != null) {
                            buf.append(g.getLabel());
                            buf.append(",");
                        }
                    }
                    
                    if (buf.length() > 0) {
                        // Drops the trailing comma; the length check keeps an empty buffer from
                        // being indexed at -1, which would throw.
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    groupLabels = buf.toString();
                }
                // A group reply goes to the group codes, any other to the sender's publish name.
                try {
                    startService(new SendInstantMessageIntent(MessagesService.class.getName(), this,
                        groupLabels == null ? message.getHeader() : null, groupLabels == null ? null : message.getGroup(),
                        outgoingField.getText().toString(), groupLabels));
                } catch (ClassNotFoundException e) {
                }
                break;

            case R.id.instant_message_exit:
                finish();
                break;

            default:
                break;
        }
    }

// --------------------------------------------------------------------------
//  Menu overrides
// --------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up navigation opens the messages list for this message's type; CLEAR_TOP removes
            // activities above an existing list instance, and finish then closes this screen.
            Intent intent = new Intent(this, MessagesListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("msgtype", message.getMessageType());
            startActivity(intent);
            finish();

            return true;
        }
        else if (id == R.id.menuitem_remove) {
            // The menu item only shows a confirmation dialog; the removal service is started from
            // the listener's onStart, so the tap alone removes nothing.
            MultiChoiceDialogFragment f = MultiChoiceDialogFragment.newInstance(
                getString(R.string.general_delete),
                getString(R.string.confirm_remove_message),
                getString(R.string.general_yes),
                getString(R.string.general_no)
            );

            f.setListener(new TrackingCallback() {

                @Override
                public void onStart() {
                    startService(new RemoveMessageIntent(IncomingInstantMessageActivity.this, message));
                }

                @Override
                public void onFinish() {
                    // Do nothing
                }
            });

            showFragmentOrDefer(f, "removeMessageDialog");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!getAppReady()) {
            // Without a ready app no menu is inflated, so the remove item is absent.
            return super.onCreateOptionsMenu(menu);
        }

        MenuInflater menuInflater = getMenuInflater();

        // If in tablet mode, use 'tablet' menu
        if (TRSWApplication.getUiHelper().isTablet()) {
            // Tablet mode picks a separate menu resource; both branches still pass through the
            // base onCreateOptionsMenu.
            menuInflater.inflate(R.menu.tablet_messages_menu, menu);
        }
        else {
            menuInflater.inflate(R.menu.messages_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }
}
