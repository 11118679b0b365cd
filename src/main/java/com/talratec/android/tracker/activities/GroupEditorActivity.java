/*
 * Shows a group's share name, full name and, for group admins, its password as a two-line list,
 * and lets admins edit the full name or password while the live connection state is 1. An edit
 * first stores the new value in fullName or password and sends an EditGroupIntent behind a
 * progress dialog. The broadcast answer then either copies those values into the Group or resets
 * them from it, and the list is rebuilt.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.live.group.intents.EditGroupIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.group.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupEditorActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener

{

	/**
	 * String resource ids of the rows in display order; populateList refills it, and this order
	 * decides which row each list position shows.
	 */
	private final ArrayList<Integer> itemIds = new ArrayList<Integer>();

	private Group group = null;

	/**
	 * Set only in onCreate from the group manager; it adds the password row and gates every edit.
	 */
	private boolean isAdmin = false;

	/**
	 * Pending full name: set when an edit is sent, then committed to the group or reset from it by
	 * handleBroadcast.
	 */
	private String fullName = null;

	/**
	 * Pending password, kept the same way as fullName.
	 */
	private String password = null;

	private ListView listView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.list);

		listView = (ListView)this.findViewById(android.R.id.list);

		final Toolbar toolbar = (Toolbar)this.findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.general_settings);

		this.listView.setTextFilterEnabled(true);

		this.listView.setOnItemClickListener(this);
		// Subscribes to the edit result so handleBroadcast receives case 228.
		this.intentFilter.addAction("com.talratec.android.live.group.EDIT_GROUP");
		final TargetService targetService = TRSWApplication.getTargetService();
		// Without the target service the activity finishes; group stays null, so the admin and
		// value steps below are skipped.
		if (targetService != null) {
			this.group = targetService.getGroupByName(this.getIntent().getStringExtra("groupName"));
		} else {
			this.finish();
		}

		if ((this.group != null) && (targetService != null)) {
			if (targetService.getGroupManager().isGroupAdmin(group.getGroupId())) {
				this.isAdmin = true;
			}
		}
		if (this.group != null) {
			this.fullName = this.group.getLabel();
		}
		if (this.group != null) {
			this.password = this.group.getCode();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.populateList();
	}

	@Override
	public final boolean handleBroadcast(final int intentCode, final Context context, final Intent intent) {
		// The base class gets the first chance at each broadcast; when it handles one, this
		// returns true without looking at intentCode.
		if (!super.handleBroadcast(intentCode, context, intent)) {
			switch (intentCode) {

				// result of an EditGroupIntent request
				case 228:
					final boolean isSuccess = intent.getBooleanExtra("success", false);
					final int errorCode = intent.getIntExtra("errorReason", -1);

					// Progress is dismissed on both paths because the edit dialog opened it before
					// sending.
					if (isSuccess) {
						this.dismissProgress();
						// Success: the pending values become the group's own.
						this.group.setLabel(this.fullName);
						this.group.setCode(this.password);
						this.populateList();
					} else {
						this.dismissProgress();
						// Failure: the pending values are reset from the group so the list shows
						// the stored values again, and an alert explains errorCode.
						this.fullName = this.group.getLabel();
						this.password = this.group.getCode();
						this.populateList();
						this.startActivity(new AlertIntent(GroupEditorActivity.this, 1, com.talratec.android.tracker.live.LiveErrorMessages.getGroupInviteErrorMessage(
								this, errorCode), null));
					}
					return true;

				default:
					return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Rebuilds the rows from itemIds; each row is a map whose "title" goes to text1 and "desc" to
	 * text2. Example: an admin sees three rows, share name, full name and password; anyone else
	 * sees two. Called from onResume and after each edit result so values stay current.
	 */
	private void populateList() {
		final List<Map<String, String>> groupControlList = new ArrayList<Map<String, String>>();
		this.itemIds.clear();
		this.itemIds.add(R.string.general_share_name);
		this.itemIds.add(R.string.general_full_name);

		if (this.isAdmin) {
			this.itemIds.add(R.string.general_password);
		}

		for (int index = 0; index < this.itemIds.size(); index++) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("title", this.getString(this.itemIds.get(index)));
			map.put("desc", this.getItemValue(this.itemIds.get(index)));
			groupControlList.add(map);
		}

		final String[] from = {
			"title", "desc"
		};
		final SimpleAdapter adapter = new SimpleAdapter(this, groupControlList, android.R.layout.simple_list_item_2, from, new int[] {
			android.R.id.text1, android.R.id.text2
		});
		this.listView.setAdapter(adapter);
	}

	/**
	 * Returns the group field for a row id, or an empty string for an id not listed.
	 */
	private String getItemValue(final int id) {
		String currentValue = "";
		if ((id == R.string.general_share_name)) {
			currentValue = this.group.getName();
		} else if ((id == R.string.general_full_name)) {
			currentValue = this.group.getLabel();
		} else if ((id == R.string.general_password)) {
			currentValue = this.group.getCode();
		}
		return currentValue;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The adapter items are the HashMaps built in populateList.
		final HashMap<String, String> hashMap = (HashMap<String, String>)parent.getAdapter().getItem(position);

		final String title = hashMap.get("title");
		final String desc = hashMap.get("desc");
		// Edits are offered only in connection state 1, only to admins, and never for the
		// share-name row; the row is found by comparing its title with the resource strings,
		// ignoring case.
		if (TRSWApplication.getLiveService().getConnectionState() == 1) {
			if ((this.isAdmin) && (title.equalsIgnoreCase(this.getString(R.string.general_full_name)))) {
				this.showEditDialog(1, desc);
			} else if ((this.isAdmin) && (title.equalsIgnoreCase(this.getString(R.string.general_password)))) {
				this.showEditDialog(2, desc);
			}
		}
	}

	/**
	 * Type 1 edits the full name, type 2 the password; currentValue prefills the dialog and is
	 * compared with the confirmed text.
	 */
	private void showEditDialog(final int type, final String currentValue) {

		String title = null;
		switch (type) {
			case 1:
				title = this.getString(R.string.general_full_name);
				break;

			case 2:
				title = this.getString(R.string.general_password);
			default:
				break;
		}
		final EditDialog dialog =
				EditDialog.newDialog(this.getString(R.string.general_change), title, currentValue, this.getString(R.string.general_ok),
						this.getString(R.string.general_cancel));
		dialog.setListener(new EditResultListener() {

			@Override
			public void onTextConfirmed(final String text, final String title) {
				// Unchanged text sends nothing and opens no progress dialog.
				if (!text.equals(currentValue)) {
					GroupEditorActivity.this.showProgressDialog(GroupEditorActivity.this.getString(R.string.progress_changing));
					switch (type) {
						case 1:
							// The pending value is stored before the request so handleBroadcast
							// can commit or reset it; the full name goes as the last
							// EditGroupIntent argument with the third left null.
							GroupEditorActivity.this.fullName = text;
							GroupEditorActivity.this.startService(new EditGroupIntent(GroupEditorActivity.this, GroupEditorActivity.this.group.getName(), null, text));
							break;

						case 2:
							// For the password the roles swap: the text goes as the third argument
							// and the last is null.
							GroupEditorActivity.this.password = text;
							GroupEditorActivity.this.startService(new EditGroupIntent(GroupEditorActivity.this, GroupEditorActivity.this.group.getName(), text, null));
							break;

						default:
							break;
					}
				}
			}
		});
		this.showFragmentOrDefer(dialog, "dialogSetGroupData");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			case android.R.id.home:
				// Up returns to GroupsSubActivity with the same group name, clearing activities
				// above it in the task.
				final Intent startIntent = new Intent(this, GroupsSubActivity.class);
				startIntent.putExtra("groupName", this.group.getName());
				startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(startIntent);

				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
