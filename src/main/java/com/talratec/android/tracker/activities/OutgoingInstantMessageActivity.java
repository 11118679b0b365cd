/*
 * Displays one sent chat message taken from the launching intent's Serializable "message" extra:
 * its body goes in the toolbar title, its send time in the subtitle and its sender in the text
 * field. From the menu the user can go up to the message list, which is told which message type to
 * show, or confirm removal, which starts a removal service for this message. The activity
 * registers for the remove-message broadcast action and finishes itself when its broadcast handler
 * receives action 408.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.msg.a.ChatMessage;
import com.talratec.android.tracker.msg.intents.RemoveMessageIntent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OutgoingInstantMessageActivity extends BaseFragmentActivity implements View.OnClickListener {
	private TextView messageView = null;
	private ChatMessage message = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sent_instant_message);

		// The extra must be present; every later method reads message without a null check.
		message = (ChatMessage) getIntent().getSerializableExtra("message");
		String date = "";
		// Only a positive timestamp is formatted, as epoch milliseconds through Date.setTime; zero
		// or negative shows the "unavailable" string in the subtitle.
		if (message.getTimestamp() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			Date resultdate = new Date();
			resultdate.setTime(message.getTimestamp());
			date = sdf.format(resultdate);
		} else {
			date = getString(R.string.general_unavailable);
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		toolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.general_me) + " > " + message.getBody());
		getSupportActionBar().setSubtitle(getString(R.string.general_instant_message_sent, date));
		messageView = (TextView) findViewById(R.id.instant_message_sent_field);
		// Adds the remove-message action to the base class's filter so that such broadcasts reach
		// handleBroadcast.
		intentFilter.addAction("com.talratec.android.msg.REMOVE_MESSAGE");
	}

	@Override
	public final boolean handleBroadcast(final int action, final Context context, final Intent intent) {
		// The base class gets the first chance at every action; only actions it leaves unhandled
		// are checked here.
		if (super.handleBroadcast(action, context, intent))
			return true;

		switch (action) {
		case 408:
			finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set on every resume rather than once in onCreate, so the field is filled again whenever
		// the screen returns to the foreground.
		messageView.setText(message.getSender());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent i = new Intent(this, MessagesListActivity.class);
			// CLEAR_TOP reuses an existing list activity in the back stack instead of stacking a
			// second one.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The list is opened with type 7 for a type-8 message; any other type is passed
			// through unchanged, e.g. type 3 opens the list with msgtype 3.
			if (message.getType() == 8) {
				i.putExtra("msgtype", 7);
			} else {
				i.putExtra("msgtype", message.getType());
			}
			startActivity(i);
			finish();
			return true;
		}

		else if (id == R.id.menuitem_remove) {
			final MultiChoiceDialogFragment alert1 = MultiChoiceDialogFragment.newInstance(getString(R.string.general_delete), getString(R.string.confirm_remove_message),
					getString(R.string.general_yes), getString(R.string.general_no));

			// The dialog calls onStart when the user confirms, which hands this message to the
			// removal service; onFinish does nothing.
			TrackingCallback l = new TrackingCallback() {

				@Override
				public final void onStart() {
					RemoveMessageIntent i = new RemoveMessageIntent(OutgoingInstantMessageActivity.this, message);
					OutgoingInstantMessageActivity.this.startService(i);
				}

				@Override
				public final void onFinish() {
				}
			};
			alert1.setListener(l);
			showFragmentOrDefer(alert1, "removeMessageDialog");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Tablets and phones inflate different menu resources; both must define menuitem_remove
		// for removal to be reachable.
		if (TRSWApplication.getUiHelper().isTablet())
			inflater.inflate(R.menu.tablet_messages_menu, menu);
		else
			inflater.inflate(R.menu.messages_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}
}
