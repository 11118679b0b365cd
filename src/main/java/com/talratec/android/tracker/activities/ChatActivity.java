/*
 * Shows one chat conversation, with either a single target or a group, and lets the user send and
 * delete its messages. Loading, sending and removal are handed to services as intents, and their
 * results come back as broadcasts that handleBroadcast turns into adapter updates, so the list
 * changes only when such a broadcast arrives. While the screen is started, chatKey is registered
 * with the application as an active key, and a static counter records whether any chat screen is
 * started. For a single chat with a known target, the toolbar also shows that target's online
 * status, which login, logout, reset and live-data broadcasts keep current.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.intents.SendInstantMessageIntent;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.msg.a.ChatMessage;
import com.talratec.android.tracker.msg.a.FlaggedMessageRecord;
import com.talratec.android.tracker.msg.a.Message2;
import com.talratec.android.tracker.msg.a.MessageRecord;
import com.talratec.android.tracker.msg.intents.LoadChatMessagesIntent;
import com.talratec.android.tracker.msg.intents.RemoveChatMessagesIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.targetlist.MessageAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatActivity extends BaseFragmentActivity  {

	private String publishName = null;
	
	private String displayName = null;
	
	private String groupName = null;
	
	private String caller = null;
	
	private String chatKey = null;
	
	/**
	 * Comes from the "type" extra and defaults to 0; only type 0 gets the friend suffix in the
	 * title and online-status handling.
	 */
	private int chatType = 0;

	private ListView messageList;
	
	private MessageAdapter adapter;
	
	private EditText messageInput;
	
	private ImageButton sendButton;
	
	/**
	 * Set to true only in onResume, when the target service finds a target with this publish name,
	 * and never cleared; updateOnlineStatus does nothing while it is false.
	 */
	private boolean hasTarget = false;
	
	/**
	 * Shared by every instance: onStart adds one and onStop removes one, so it counts the chat
	 * screens that are currently started, not only this one.
	 */
	private static int startedCount = 0; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_messages_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.chat_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		String caller = getIntent().getStringExtra("caller");
		if (caller != null) {
			this.caller = caller;
		}
		
		publishName = getIntent().getStringExtra("publishname");
		displayName = getIntent().getStringExtra("displayname");
		groupName = getIntent().getStringExtra("groupNames");
		chatType = getIntent().getIntExtra("type", 0);
		
		if (groupName != null) {
			getSupportActionBar().setTitle(groupName + " (" + getString(R.string.general_group).toLowerCase() + ")");
		} else {
			if (chatType == 0) {
				getSupportActionBar().setTitle(displayName + " (" + getString(R.string.general_friend).toLowerCase() + ")");	
			} else {
				getSupportActionBar().setTitle(displayName);
			}
		}
		
		// A group chat is keyed by its group name and a single chat by the publish name, so the
		// same key is added in onStart and removed in onStop.
		chatKey = publishName;
		if (groupName != null) {
			chatKey = groupName;
		}
		
		List<MessageRecord> entries = new ArrayList<MessageRecord>();

		sendButton = (ImageButton) findViewById(R.id.buttonSend);
		messageInput = (EditText) findViewById(R.id.chatText);
		messageList = (ListView) findViewById(R.id.listView1);
		messageList.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		messageList.setDividerHeight(0);
		// Together with stacking from the bottom, this keeps the newest messages in view as items
		// are appended.
		messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageList.setStackFromBottom(true);

		adapter = new MessageAdapter(this, entries);
		messageList.setAdapter(adapter);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is ignored, but the text is not trimmed, so input made only of
				// spaces is still sent.
				if (messageInput.getText().toString().length() > 0) {
					sendMessage();
				}
			}
		});

		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Runs on every adapter change, including day separators and full reloads, so the
				// last item is always selected.
				messageList.setSelection(adapter.getCount() - 1);
			}
		});
		
		// These are the actions this screen listens for, added to the inherited filter;
		// handleBroadcast receives them as integer codes.
		intentFilter.addAction("com.talratec.android.sms.CHAT_INCOMING");
		intentFilter.addAction("com.talratec.android.msg.NEW_MESSAGE");
		intentFilter.addAction("com.talratec.android.msg.ACTION_MSG_LOAD_CHAT_MESSAGES");
		intentFilter.addAction("com.talratec.android.msg.REMOVE_MESSAGES");
		intentFilter.addAction("com.talratec.android.msg.SAVE_OUTGOING_ISTANT_MESSAGE");
		intentFilter.addAction("com.talratec.android.live.SEND_INSTANT_MESSAGE");
		intentFilter.addAction("com.talratec.android.live_DEVICE_LOGIN");
		intentFilter.addAction("com.talratec.android.live_DEVICE_LOGOUT");
		intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_TARGETS_AND_GROUPS_ONLINE_STATUS_RESETTED");
		intentFilter.addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
	}
	
	public static boolean isChatVisible() {
		return startedCount > 0;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		startedCount ++;
		TRSWApplication.addActiveKey(chatKey);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		startedCount --;
		TRSWApplication.removeActiveKey(chatKey);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Messages are reloaded on every resume; the list comes back as the "chat messages loaded"
		// broadcast and replaces the adapter contents.
		Intent intent = new LoadChatMessagesIntent(ChatActivity.this, publishName, groupName);
		startService(intent);
		
		if (chatType == 0) {
			TargetService targetService = TRSWApplication.getTargetService();
			if (targetService != null) {
				
				BaseTarget target = targetService.findTargetByName(publishName);
				if (target != null) {
					hasTarget = true;
					getSupportActionBar().setDisplayOptions(10, 8);
					
					// This shows the initial online state. Later changes arrive through broadcasts
					// and go through the same method.
					updateOnlineStatus(publishName, target.getLiveData().isOnline());
				}
			}
		}
	}

	@Override
	public final boolean handleBroadcast(int action, Context context, Intent intent) {
		// The base class gets each broadcast first; if it handles it, this returns true without
		// any handling here.
		if (!super.handleBroadcast(action, context, intent)) {
			switch (action) {
				case 409: // new message
					Message2 msg = (Message2) intent.getSerializableExtra("message");
					if (msg != null && msg.getType() == 1) {
						boolean newChatMessage = false;

						// Because && binds tighter than ||, a message matches either a group chat
						// whose group equals groupName, or a single chat whose header equals
						// publishName and which carries no group; a message with a group never
						// shows in a single chat.
						if (groupName != null && ((ChatMessage) msg).getGroup() != null &&
								((ChatMessage) msg).getGroup().equals(groupName) ||
								groupName == null && msg.getHeader().equals(publishName) &&
								((ChatMessage) msg).getGroup() == null) {
							newChatMessage = true;
						}

						if (newChatMessage) {
							// The label is parsed as "dd.MM.yyyy HH:mm:ss" and then shown as
							// "HH.mm" plus a "dd.MM.yyyy" day, so a label ending in 14:05:30 is
							// shown as "14.05". parseTimestamp returns -1 when the label can't be
							// parsed.
							long createdAt = parseTimestamp(msg.getLabel());
							SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm");
							Date date = new Date();
							date.setTime(createdAt);
							String timestamp = timeFormat.format(date);

							SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
							Date createdDate = new Date();
							createdDate.setTime(createdAt);
							String messageDay = dateFormat.format(createdDate);

							MessageRecord message;
							// Group records pass the message body as the first argument, while
							// single-chat records pass null. Both are marked incoming (false) and
							// carry no message id (-1).
							if (groupName != null) {
								message = new MessageRecord(msg.getBody(), msg.getSender(), false, messageDay, timestamp, -1);
							} else {
								message = new MessageRecord(null, msg.getSender(), false, messageDay, timestamp, -1);
							}

							message.setCreatedAt(createdAt);

							// A day separator is added before the message when the list has no
							// last day key yet or the last key is a different day, so each day
							// shows one header.
							if (adapter.getLastMessageKey() == null ||
									(adapter.getLastMessageKey() != null && !adapter.getLastMessageKey().equals(messageDay))) {
								adapter.addMessage(new FlaggedMessageRecord(messageDay));
							}
							adapter.addMessage(message);
						}
					}
					break;
				case 417: // chat messages loaded
					// Replaces the whole list rather than appending, so messages added earlier by
					// broadcasts are dropped in favour of the loaded set.
					List<MessageRecord> messages = (List<MessageRecord>) intent.getSerializableExtra("messages");
					adapter.setMessages(messages);
					break;
				case 421: // chat messages removed
					adapter.clearMessages();
					break;
				case 239: // delivery status of a sent message
					int msgId = intent.getIntExtra("msgId", -1);
					int deliveryStatus = intent.getIntExtra("deliveryStatus", -1);

					// A missing status (-1) is ignored; a missing msgId is passed on as -1.
					if (deliveryStatus != -1) {
						adapter.updateDeliveryStatus(msgId, deliveryStatus);   
					}
 					break;
				case 240: // device logged in
					updateOnlineStatus(intent.getStringExtra("publishname"), true);
					break;
				case 241: // device logged out
					updateOnlineStatus(intent.getStringExtra("publishname"), false);
					break;
				case 412: // outgoing message saved
					// Outgoing messages are stamped with the current device time, not a parsed
					// label.
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm");
					Date date = new Date();
					date.setTime(System.currentTimeMillis());
					String timestamp = timeFormat.format(date);

					SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
					Date createdDate = new Date();
					createdDate.setTime(System.currentTimeMillis());
					String messageDay = dateFormat.format(createdDate);

					// The msgId is kept on the record so that a later delivery-status broadcast
					// can update this entry; true marks it as outgoing.
					MessageRecord message = new MessageRecord(null, intent.getStringExtra("message"),
							true, messageDay, timestamp, intent.getIntExtra("msgId", -1));

					if (adapter.getLastMessageKey() == null ||
							(adapter.getLastMessageKey() != null && !adapter.getLastMessageKey().equals(messageDay))) {
						adapter.addMessage(new FlaggedMessageRecord(messageDay));
					}
					adapter.addMessage(message);
					// The input is cleared only once the service reports the message as saved, so
					// the text stays in the box if sending never gets that far.
					messageInput.setText("");
					break;
				case 107: // target live data updated
					TargetService targetService = TRSWApplication.getTargetService();
					if (targetService != null) {
						// Any target's update arrives here, so the target's own publish name is
						// passed on and updateOnlineStatus drops it unless it matches this chat.
						BaseTarget updatedTarget = targetService.findTargetById(intent.getIntExtra("targetId", -1));
						if (updatedTarget != null) {
							updateOnlineStatus(updatedTarget.getLiveData().getPublishName(),
									updatedTarget.getLiveData().isOnline());
						}
					}
					break;
				case 140: // online status of targets and groups reset
					// A reset shows this chat's target as offline without checking its live data.
					updateOnlineStatus(publishName, false);
					break;
				default:
					return false;
			}
			return true;
		}
		return true;
	}
	
	private void updateOnlineStatus(String publishName, boolean isOnline) {
		// Status is shown only in a single friend chat with a known target, and only for events
		// about this chat's own publish name; group chats and other devices' events leave the
		// toolbar unchanged.
		if (chatType == 0 && hasTarget && groupName == null && publishName != null && this.publishName != null) {
			if (publishName.equals(this.publishName)) {
				
				if (isOnline) {
					getSupportActionBar().setIcon(R.drawable.status_online_friend);
					getSupportActionBar().setSubtitle(R.string.general_online);
				} else {
					getSupportActionBar().setIcon(R.drawable.status_offline_friend);
					getSupportActionBar().setSubtitle(R.string.general_offline);
				}
			}
		}
	}
	
	/**
	 * A group message is addressed by group name, passed twice, with no recipient; a single
	 * message is addressed by publish name with no group. The result always returns true.
	 */
	private boolean sendMessage() {
		SendInstantMessageIntent intent = null;
		try {
			if (groupName != null) {
				intent = new SendInstantMessageIntent(MessagesService.class.getName(), ChatActivity.this,
						null, groupName, messageInput.getText().toString(), groupName);
			} else {
				intent = new SendInstantMessageIntent(MessagesService.class.getName(), ChatActivity.this,
						publishName, null, messageInput.getText().toString(), null);	
			}
		} catch (ClassNotFoundException e) {}
		
		// The intent stays null when its constructor throws ClassNotFoundException, and then
		// nothing is sent and no error is shown.
		if (intent != null) {
			startService(intent);	
		}
		return true;
	}
	
	/**
	 * Returns milliseconds since the epoch for a "dd.MM.yyyy HH:mm:ss" string, in the device's
	 * default time zone, or -1 when parsing throws ParseException.
	 */
	private static long parseTimestamp(String timestamp) {
		long result = -1;
		
		try {
			result = (long) new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(timestamp)
				.getTime();
		} catch (ParseException e) {}
		
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.target_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent;
				try {
					// Navigates back to the activity named by the "caller" extra, or to
					// MapActivity when there is none or the class can't be found.
					intent = new Intent(this, caller != null ? Class.forName(caller) : MapActivity.class);
				} catch (ClassNotFoundException e) {
					intent = new Intent(this, MapActivity.class);
				}
				// With CLEAR_TOP and SINGLE_TOP, an instance of the target activity already on the
				// back stack is brought forward and the activities above it are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			case R.id.menuitem_remove:
				final MultiChoiceDialogFragment dialogFragment = MultiChoiceDialogFragment.newInstance(getString(R.string.general_remove),
						getString(R.string.general_remove_chat), getString(R.string.general_yes), getString(R.string.general_no));
				dialogFragment.setListener(new TrackingCallback() {
					@Override
					public void onStart() {
						// Removal starts only when the dialog confirms. The adapter is cleared
						// when the "chat messages removed" broadcast comes back, not here.
						Intent removeChatMessagesIntent = new RemoveChatMessagesIntent(ChatActivity.this, publishName, groupName);
						startService(removeChatMessagesIntent);
					}

					@Override
					public void onFinish() {
					}
				});
				showFragmentOrDefer(dialogFragment, "removeChatMessagesDialog");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
