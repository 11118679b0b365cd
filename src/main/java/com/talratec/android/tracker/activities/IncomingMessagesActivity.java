/*
 * Lists five incoming-message categories and opens MessagesListActivity for the tapped one,
 * passing its numeric type as the "msgtype" extra. List positions map to types 1, 2, 4, 5 and 6,
 * with no type 3, and the remove-all action starts one RemoveAllMessagesIntent service per type in
 * that same set. Up navigation returns to MapActivity instead of the previous screen.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.msg.intents.RemoveAllMessagesIntent;

import java.util.ArrayList;

public class IncomingMessagesActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

// --------------------------------------------------------------------------
//  UI Elements
// --------------------------------------------------------------------------

    private ListView listView = null;

// --------------------------------------------------------------------------
//  Class Members
// --------------------------------------------------------------------------

    private ArrayList<String> messageTypeNames = null;
    /**
     * Starts at -1 and keeps its last value between clicks; a position outside 0 to 4 leaves it
     * unchanged, so the previous type, or -1 on the first click, is sent.
     */
    private int selectedType = -1;

// --------------------------------------------------------------------------
//  Activity Lifecycle overrides
// --------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup layout
        setContentView(R.layout.list);

        listView = (ListView)findViewById(android.R.id.list);

        // Toolbar - this needs to be done here because it must be done after content view is set
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.general_messages_incoming);

        // Names are added in the order onItemClick relies on, from index 0 instant messages
        // through index 4 notifications, each mapped to a type code there.
        messageTypeNames = new ArrayList<String>();
        messageTypeNames.add(getString(R.string.general_messages_instant_messages));
        messageTypeNames.add(getString(R.string.general_messages_alarms));
        messageTypeNames.add(getString(R.string.general_messages_location_messages));
        messageTypeNames.add(getString(R.string.general_messages_setting_messages));
        messageTypeNames.add(getString(R.string.general_messages_notifications));

        // Each name is shown with the platform's single-line list item layout, and clicks come
        // back to this activity through onItemClick.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messageTypeNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

// --------------------------------------------------------------------------
//  UI event handlers
// --------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Map list position to message type
        switch (position) {
            // Position is the row index in messageTypeNames, e.g. tapping the third row, location
            // messages, gives position 2 and type 4.
            case 0:
                selectedType = 1;
                break;

            case 1:
                selectedType = 2;
                break;

            case 2:
                selectedType = 4;
                break;

            case 3:
                selectedType = 5;
                break;

            case 4:
                selectedType = 6;
                break;

            default:
                break;
        }

        // Go to messageslist activity
        Intent j = new Intent(this, MessagesListActivity.class);
        // The type goes under "msgtype", the same key IncomingInstantMessageActivity uses when it
        // navigates up to the list; this screen is not finished, so back returns here.
        j.putExtra("msgtype", selectedType);
        startActivity(j);
    }

// --------------------------------------------------------------------------
//  Menu overrides
// --------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Only the messages_list_menu resource is inflated here, with no tablet variant and no
        // app-ready check.
        menuInflater.inflate(R.menu.messages_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Start Map activity
            Intent j = new Intent(this, MapActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MapActivity in the stack to the top and
            // removes the activities above it, instead of stacking a new map; this screen is
            // finished as well.
            j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(j);
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.menuitem_remove_all) {
            // The confirmation text names what is removed by formatting in the
            // general_messages_incoming string.
            MultiChoiceDialogFragment f = MultiChoiceDialogFragment.newInstance(
                getString(R.string.general_remove_all),
                getString(R.string.confirm_remove_all_messages, getString(R.string.general_messages_incoming)),
                getString(R.string.general_yes),
                getString(R.string.general_no)
            );

            f.setListener(new TrackingCallback() {

                @Override
                public void onStart() {
                    // One removal service start per type code, matching the list mapping, so
                    // removal is requested for types 1, 2, 4, 5 and 6 and never for type 3; these
                    // run only from the dialog listener's onStart.
                    startService(new RemoveAllMessagesIntent(IncomingMessagesActivity.this, 1));
                    startService(new RemoveAllMessagesIntent(IncomingMessagesActivity.this, 2));
                    startService(new RemoveAllMessagesIntent(IncomingMessagesActivity.this, 4));
                    startService(new RemoveAllMessagesIntent(IncomingMessagesActivity.this, 5));
                    startService(new RemoveAllMessagesIntent(IncomingMessagesActivity.this, 6));
                }

                @Override
                public void onFinish() {
                    // Do nothing
                }
            });

            showFragmentOrDefer(f, "removeAllMessagesDialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
