/*
 * Base activity for the tracker screens. It turns local broadcasts into numeric codes for
 * handleBroadcast, and it holds back dialog changes while the instance state is saved. On resume
 * it checks runtime permissions, applies the display and interval preferences, and shows pending
 * chat messages as grouped dialogs. A dialog requested while stateSaved is set waits in
 * pendingCallback/pendingTag, and a progress dismissal waits in dismissPending; onAttached replays
 * both when the ListenerFragment reports. Subclasses add actions to intentFilter in onCreate after
 * super.onCreate, and the receiver is registered with that filter in onResume and unregistered in
 * onPause. Without a device id, onCreate shows an error layout and returns before adding the
 * listener fragment or the base actions.
 */
package com.talratec.android.tracker.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.dialogs.AudioPlayerDialog;
import com.talratec.android.tracker.dialogs.MessagesDialogFragment;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.ProgressDialogFragment;
import com.talratec.android.tracker.targetinfo.ListenerFragment;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.location.intents.ChanceIntervalIntent;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.msg.model.BaseMessage;
import com.talratec.android.tracker.msg.a.ChatMessage;
import com.talratec.android.tracker.msg.a.MessageRecord;
import com.talratec.android.tracker.target.TargetService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BaseFragmentActivity extends AppCompatActivity implements ListenerFragment.OnFragmentAttachedListener {
	
    /**
     * Last fragment created by showProgressDialog or showProgressBarDialog; updateProgress reaches
     * its ProgressDialog through it, and dismissProgress sets it back to null.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Set when dismissProgress runs after state was saved, so that onAttached can carry out the
     * removal once transactions are allowed again.
     */
    private boolean dismissPending = false;
    /**
     * Holds one deferred dialog at a time; a later deferral overwrites it, so onAttached shows
     * only the most recent request.
     */
    private DialogFragment pendingCallback;
    private String pendingTag;
    /**
     * True from onSaveInstanceState until onAttached; while it is set, showFragmentOrDefer and
     * dismissProgress store their work instead of committing it.
     */
    private boolean stateSaved = false;
    private boolean appReady = false;
	private LocalBroadcastManager localBroadcastManager = null;
	/**
	 * Left package-visible so subclasses can add their own actions before onResume registers the
	 * receiver with it.
	 */
	IntentFilter intentFilter = null;
    private BaseBroadcastReceiver receiver = null;
	private SharedPreferences preferences = null;
	private TRSWApplication app;
	
	/**
	 * Maps the broadcast action to a numeric code through TrackerConstants.actionCodes; actions
	 * with no code, and any once the screen is finishing, are dropped, so subclasses only ever see
	 * codes that are in that table.
	 */
	public class BaseBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			Integer code = TrackerConstants.actionCodes.get(intent.getAction());
			// a closing screen answers no more replies
			if (code == null || isFinishing())
				return;
			handleBroadcast(code.intValue(), context, intent);
	    }
	}
	
	/**
	 * Orders chat messages by header, ignoring case; messages with null headers sort after all
	 * others.
	 */
	final class PublishNameComparator implements Comparator {
		@Override
		public final int compare(Object lhs, Object rhs) {
			ChatMessage m1 = (ChatMessage)lhs;
			ChatMessage m2 = (ChatMessage)rhs;
			if (m1.getHeader() == null || m2.getHeader() == null)
				return m1.getHeader() == m2.getHeader() ? 0 : (m1.getHeader() == null ? 1 : -1);
			return m1.getHeader().compareToIgnoreCase(m2.getHeader());
		}
	}
	/**
	 * Same ordering as PublishNameComparator, but on the group name; for example "b", "A" sort as
	 * "A", "b".
	 */
	final class GroupNameComparator implements Comparator {
		@Override
		public final int compare(Object lhs, Object rhs) {
			ChatMessage m1 = (ChatMessage)lhs;
			ChatMessage m2 = (ChatMessage)rhs;
			if (m1.getGroup() == null || m2.getGroup() == null)
				return m1.getGroup() == m2.getGroup() ? 0 : (m1.getGroup() == null ? 1 : -1);
			return m1.getGroup().compareToIgnoreCase(m2.getGroup());
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the application object is a TRSWApplication.
        app = (TRSWApplication)getApplicationContext();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	intentFilter = new IntentFilter();
        receiver = new BaseBroadcastReceiver();
		preferences = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        // Without a device id, the screen shows the error layout and hides the action bar; the
        // early return also skips the listener fragment and the base actions.
        appReady = TRSWApplication.hasDeviceId();
        if (!appReady) {
    		setContentView(R.layout.error);
        	ActionBar actionBar = getSupportActionBar();
        	if (actionBar != null)
        		actionBar.hide();
    		return;
    	}
        // Add the listener fragment to the hierarchy if it hasn't been already.
        Fragment _fm = getSupportFragmentManager().findFragmentByTag("empty");
        if (_fm == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        	_fm = new ListenerFragment();
            fragmentTransaction.add(_fm, "empty");
            fragmentTransaction.commit();	
        }
        // Base actions; the receiver maps them to codes and handleBroadcast acts on them.
        intentFilter.addAction("com.talratec.android.msg.NEW_MESSAGE");
        intentFilter.addAction("com.talratec.android.ACTION_MSG_SHOW_AUDIO_DIALOG");
	}
	
	protected void onStart() {
		super.onStart();
		// Mirrors the onCreate error path: with no device id, no services are connected.
		if (!TRSWApplication.hasDeviceId())
			return;
		app.connectServices();
	}

	protected void onPause() {
		// Unregistering here means no broadcast reaches handleBroadcast while the screen is
		// paused. The location timer started here is stopped again by the next onResume.
		TRSWApplication.setMapModeEnabled(false);
		localBroadcastManager.unregisterReceiver(receiver);
		TRSWApplication app = (TRSWApplication)getApplication();
		if (app != null)
			app.startLocationTimer();
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // On API 23 and above, if any of the five permissions is missing, services are
        // disconnected and StartupActivity is opened with CLEAR_TOP; the rest of onResume still
        // runs.
        if (Build.VERSION.SDK_INT >= 23) {
        	int phoneStatePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
        	int locationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        	int readContactsPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
        	int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        	int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        	List<String> permissionsNeeded = new ArrayList<String>();
    		if (phoneStatePermission != android.content.pm.PackageManager.PERMISSION_GRANTED)
    			permissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
    		if (locationPermission != android.content.pm.PackageManager.PERMISSION_GRANTED)
    			permissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
    		if (readContactsPermission != android.content.pm.PackageManager.PERMISSION_GRANTED)
    			permissionsNeeded.add(android.Manifest.permission.READ_CONTACTS);
    		if (cameraPermission != android.content.pm.PackageManager.PERMISSION_GRANTED)
    			permissionsNeeded.add(android.Manifest.permission.CAMERA);
    		if (writeExternalStoragePermission != android.content.pm.PackageManager.PERMISSION_GRANTED)
    			permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    		if (!permissionsNeeded.isEmpty()) {
    			TRSWApplication app = (TRSWApplication)getApplication();
    	    	if (app != null)
    	    		app.disconnectServices();
    				Intent i = new Intent(BaseFragmentActivity.this, StartupActivity.class);
    				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(i);
    		}
        }
		// "display" defaults to false; when it is true the window is kept on.
		if (preferences != null) {
			if (preferences.getBoolean("display", false))
				getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		TRSWApplication app = (TRSWApplication)getApplication();
		if (app != null) {
			// A live login is started only while the location timer is still running, the live
			// service is bound, the target has extras and live is not logged in. The "livePref"
			// preference can turn it off and defaults to on.
			if (app.locationTimerActive) {
				TargetService targetService = TRSWApplication.getTargetService();
				LiveService liveService = TRSWApplication.getLiveService();
				if (targetService != null && liveService != null) {
					Bundle targetExtras = targetService.getTargetExtras();
					if (targetExtras != null && targetExtras.size() > 0) {
						if (!liveService.isLoggedIn()) {
							if (preferences.getBoolean("livePref", true)) {
								Intent loginIntent = new LoginIntent(BaseFragmentActivity.this, targetExtras);
								startService(loginIntent);
							}
						}
					}
				}
			}
			if (preferences != null) {
				// The interval is stored as a string with default "5000"; parseInt throws
				// NumberFormatException on a non-numeric value. It is sent with a byte argument of
				// 0.
				int publishInterval = Integer.parseInt(preferences.getString("gpsIntervalPref", "5000"));
				Intent changeIntervalIntent = new ChanceIntervalIntent(BaseFragmentActivity.this, publishInterval, (byte) 0);
				startService(changeIntervalIntent);
			}
		}
		
		// The timer is stopped only after the locationTimerActive check above, so that check sees
		// the state left by the last onPause.
		if (app != null)
			app.stopLocationTimer();
		// Registered here rather than in onCreate so it pairs with the unregister in onPause; the
		// filter already holds any actions added by a subclass.
		localBroadcastManager.registerReceiver(receiver, intentFilter);
		TRSWApplication.setMapModeEnabled(true);
		// Posting the task defers the message dialogs until after onResume has returned on this
		// thread.
		final Handler h = new Handler();
	    Runnable task = new Runnable() {	
			public void run() {
				MessagesService messagesService = TRSWApplication.getMessagesService();
				if (messagesService == null)
					return;
				ArrayList<ChatMessage> messages = messagesService.takePendingChatMessages();
				// Nothing is shown when there are no messages or the chat screen is visible.
				if (messages == null || messages.size() <= 0 || ChatActivity.isChatVisible())
					return;
				ArrayList<BaseMessage> publishMessages = new ArrayList<BaseMessage>();
				ArrayList<BaseMessage> groupMessages = new ArrayList<BaseMessage>();
				for (int i = 0; i < messages.size(); i++) {
					ChatMessage msg = messages.get(i);
					if (msg == null)
						continue;
					// Messages with a group go to group dialogs; the rest are grouped by header.
					if (msg.getGroup() != null) {
						groupMessages.add(msg);
					} else {
						publishMessages.add(msg);
					}
				}
				// Sorting puts equal headers (and equal groups) next to each other, so each run of
				// equal values becomes one dialog.
				Collections.sort(publishMessages, new PublishNameComparator());
				Collections.sort(groupMessages, new GroupNameComparator());
				String lastHeader = null;
				String lastGroup = null;
				ChatMessage msg = null;
				ArrayList<MessageRecord> sortedMessages = new ArrayList<MessageRecord>();
				// When the header changes, a dialog is shown for the run just ended. For headers
				// A, A, B: at i=2 the two A snippets are shown, titled from the body at i=1; B is
				// shown after the loop.
				for (int i = 0; i < publishMessages.size(); i++) {
					msg = (ChatMessage)publishMessages.get(i);
					long timestamp = msg.getTimestamp();	    		
					// Time is formatted as "HH.mm" and date as "dd.MM.yyyy" in the default locale
					// and time zone.
					SimpleDateFormat tsdf = new SimpleDateFormat("HH.mm");
		            Date thisTime = new Date();
		            thisTime.setTime(timestamp);
		            String timeStr = tsdf.format(thisTime);
		            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		            Date thisDate = new Date();
		            thisDate.setTime(timestamp);
		            String dateStr = dateFormat.format(thisDate);
					// Snippets for messages without a group carry no text, only the sender; group
					// snippets at 293 carry the body.
					MessageRecord snippet = new MessageRecord(null, msg.getSender(), false, dateStr, timeStr, -1);
					if (lastHeader != null && !lastHeader.equals(msg.getHeader())) {
						// The list is cloned because sortedMessages is cleared right after and
						// reused for the next run.
						ArrayList<MessageRecord> msgProperties = (ArrayList<MessageRecord>) sortedMessages.clone();
						// the run shown ends with the message before this one
						ChatMessage last = (ChatMessage) publishMessages.get(i - 1);
						String title = last.getBody();
						// A sender device type of 0 adds the lowercase "friend" label to the
						// title.
						if (last.getSenderDeviceType() == 0)
							title += " (" + getString(R.string.general_friend).toLowerCase() + ")";
			    		// The dialog data travels through this activity's own intent extras; each
			    		// dialog overwrites them, and showNotificationDialog reads them at once.
			    		getIntent().putExtra("instantMsgType", 0);
			    		getIntent().putExtra("messages", msgProperties);
		    			getIntent().putExtra("message", last);
		    			getIntent().putExtra("title", title);
				        showNotificationDialog(DIALOG_MESSAGE_RCV_INSTANT_ALL);
		    			sortedMessages.clear();
					}
					sortedMessages.add(snippet);
					lastHeader = msg.getHeader();
				}
				// Flushes the last header run; here msg is the last message without a group.
				if (sortedMessages.size() > 0) {
					ArrayList<MessageRecord> msgProperties = (ArrayList<MessageRecord>) sortedMessages.clone();
					String title = msg.getBody();
					if (msg.getSenderDeviceType() == 0)
						title += " (" + getString(R.string.general_friend).toLowerCase() + ")";
		    		getIntent().putExtra("instantMsgType", 0);
		    		getIntent().putExtra("messages", msgProperties);
	    			getIntent().putExtra("message", (ChatMessage)publishMessages.get(publishMessages.size() - 1));
	    			getIntent().putExtra("title", title);
			        showNotificationDialog(DIALOG_MESSAGE_RCV_INSTANT_ALL);
	    			sortedMessages.clear();
				}
				// sortedMessages is empty again here, so the group runs start fresh; lastGroup
				// starts at null, so the first message never triggers a flush.
				for (int i = 0; i < groupMessages.size(); i++) {
					msg = (ChatMessage)groupMessages.get(i);
					long timestamp = msg.getTimestamp();	    		
					SimpleDateFormat tsdf = new SimpleDateFormat("HH.mm");
		            Date thisTime = new Date();
		            thisTime.setTime(timestamp);
		            String timeStr = tsdf.format(thisTime);
		            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		            Date thisDate = new Date();
		            thisDate.setTime(timestamp);
		            String dateStr = dateFormat.format(thisDate);
					MessageRecord snippet = new MessageRecord(msg.getBody(), msg.getSender(), false, dateStr, timeStr, -1);
					if (lastGroup != null && !lastGroup.equals(msg.getGroup())) {
						ArrayList<MessageRecord> msgProperties = (ArrayList<MessageRecord>)sortedMessages.clone();
						// Group dialogs are titled with the group name plus the lowercase "group"
						// label, not with a message body.
						String title = (lastGroup + " (" + getString(R.string.general_group).toLowerCase() + ")");
			    		getIntent().putExtra("instantMsgType", 0);
			    		getIntent().putExtra("messages", msgProperties);
		    			getIntent().putExtra("message", groupMessages.get(i - 1));
		    			getIntent().putExtra("title", title);
				        showNotificationDialog(DIALOG_MESSAGE_RCV_INSTANT_ALL);
		    			sortedMessages.clear();
					}
					sortedMessages.add(snippet);
					lastGroup = msg.getGroup();
				}
				// This flush only fires when there were group messages; msg is then the last of
				// them.
				if (sortedMessages.size() > 0) {
					ArrayList<MessageRecord> msgProperties = (ArrayList<MessageRecord>)sortedMessages.clone();
					String title = (msg.getGroup() + " (" + getString(R.string.general_group).toLowerCase() + ")");
		    		getIntent().putExtra("instantMsgType", 0);
		    		getIntent().putExtra("messages", msgProperties);
	    			getIntent().putExtra("message", msg);
	    			getIntent().putExtra("title", title);
			        showNotificationDialog(DIALOG_MESSAGE_RCV_INSTANT_ALL);
	    			sortedMessages.clear();
				}
			}
		};
		h.post(task);
	}

	/**
	 * Called through ListenerFragment.OnFragmentAttachedListener; clears stateSaved first so the
	 * replayed dismissal and dialog commit directly instead of being deferred again.
	 */
	@Override
	public final void onAttached() {
    	stateSaved = false;
		if (dismissPending) {
			dismissProgress();
			dismissPending = false;
		}
		if (pendingCallback != null) {
			pendingCallback.show(getSupportFragmentManager(), pendingTag);
			pendingCallback = null;
		}
	}
	
	/**
	 * While state is saved, only a flag is set; a deferred progress dialog is also dropped so it
	 * does not appear after its own dismissal.
	 */
	final void dismissProgress() {
		if (stateSaved) {
			dismissPending = true;
			if ("progressDialog".equals(pendingTag))
				pendingCallback = null;
			return;
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment _fm = getSupportFragmentManager().findFragmentByTag("progressDialog");
		if (_fm != null)
			fragmentTransaction.remove(_fm);
		try {
			// Allowing state loss lets the removal go through even if the state was saved in
			// between; an IllegalStateException is only printed.
			fragmentTransaction.commitAllowingStateLoss();
		} catch (IllegalStateException e)   {
		    e.printStackTrace();
		}
		this.progressDialog = null;
	}
	
	final boolean getAppReady() {
		return appReady;
	}
	
	/**
	 * One-button dialog tagged "errorDialog", shown at once or deferred like every other dialog
	 * here.
	 */
	final void showErrorDialog(String message) {
		MultiChoiceDialogFragment _fm = MultiChoiceDialogFragment.newInstance(
				getString(R.string.error),
				message,
				getString(R.string.general_ok));
		showFragmentOrDefer(_fm, "errorDialog");
	}

	/**
	 * Both progress variants use the tag "progressDialog", so dismissProgress finds whichever one
	 * is shown.
	 */
	void showProgressDialog(String text) {
		progressDialog = ProgressDialogFragment.newInstance(text);
		showFragmentOrDefer(progressDialog, "progressDialog");
	}
	final void showProgressBarDialog(String text) {
		progressDialog = ProgressDialogFragment.newPercentInstance(text);
		showFragmentOrDefer(progressDialog, "progressDialog");
	}
	/**
	 * Does nothing until a progress fragment exists and has created its ProgressDialog.
	 */
	final void updateProgress(int progress) {
		if (progressDialog != null) {
			ProgressDialog pd = progressDialog.getProgressDialog();
			if (pd != null)
				pd.setProgress(progress);
		}
	}
	final void showFragmentOrDefer(DialogFragment _fm, String tag) {
		if (stateSaved) {
			pendingCallback = _fm;
			pendingTag = tag;
		}
		else
			_fm.show(getSupportFragmentManager(), tag);
	}
	/**
	 * The flag is set before super runs, so anything shown during the save is deferred as well.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		stateSaved = true;
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The base version returns false on every path, so overriding subclasses go on to their own
	 * cases. Code 409 acts only on a BaseMessage of type 1; code 427 shows the audio dialog.
	 */
	public boolean handleBroadcast(int action,  Context context, Intent intent) {
    	BaseMessage messageObject;
		boolean toCloseAfterProcessing = false;
    	switch (action) {
    	
	    	case 409: {
	    		messageObject = (BaseMessage)intent.getSerializableExtra("message");
	    		if (messageObject == null)
	    			break;
	    		if (messageObject.getType() != 1)
	    			break;
	    		// With the chat screen visible, a dialog is still shown unless the message's
	    		// conversation (its group if set, else its header) is the active key.
	    		if (!ChatActivity.isChatVisible()) {
		    		getIntent().putExtra("title", intent.getStringExtra("title"));
		    		getIntent().putExtra("message", messageObject);
		    		getIntent().putExtra("messages", intent.getSerializableExtra("messages"));
		    		getIntent().putExtra("instantMsgType", intent.getIntExtra("instantMsgType", 0));
			        showNotificationDialog(DIALOG_MESSAGE_RCV_INSTANT_ALL);
	    		}
	    		else {
	    			String publishName = messageObject.getHeader();
	    			// The cast assumes that type 1 messages are ChatMessage instances.
	    			String group = ((ChatMessage)messageObject).getGroup();
	    			String conversationName = "";
	    			if (group != null)
	    				conversationName = group;
	    			else
	    				conversationName = publishName;
	    			if (!TRSWApplication.isActiveKey(conversationName)) {
			    		getIntent().putExtra("title", intent.getStringExtra("title"));
			    		getIntent().putExtra("message", messageObject);
			    		getIntent().putExtra("messages", intent.getSerializableExtra("messages"));
			    		getIntent().putExtra("instantMsgType", intent.getIntExtra("instantMsgType", 0));
				        showNotificationDialog(DIALOG_MESSAGE_RCV_INSTANT_ALL);
	    			}
	    		}
	    		break;
	    	}	    	
	    	case 427: {
	    		String title = intent.getStringExtra("title");
	    		String message = intent.getStringExtra("message");
	    		String filePath = intent.getStringExtra("filepath");
	    		getIntent().putExtra("title", title);
	    		getIntent().putExtra("message", message);
	    		getIntent().putExtra("filepath", filePath);
		        showNotificationDialog(DIALOG_MESSAGE_RCV_INSTANT_AUDIO);
	    		break;
	    	}
    	}
    	return toCloseAfterProcessing;

	}
	
	/**
	 * Reads its inputs from getIntent extras set by the caller just before the call.
	 */
	private void showNotificationDialog(int id) {
		switch(id) {
		case DIALOG_MESSAGE_RCV_INSTANT_ALL:
			final ChatMessage message = ((ChatMessage)getIntent().getSerializableExtra("message"));
			// Type 0 (also the default) adds the instant-message subtitle; two fixed titles get no
			// subtitle.
			boolean isFriend = (getIntent().getIntExtra("instantMsgType", 0) == 0);
			String unread = (isFriend ? getString(R.string.general_instant_message) : null);
			String title = getIntent().getStringExtra("title");
			MessagesDialogFragment notificationsDialog = MessagesDialogFragment.newInstance(
					title,
					(title.equals("Tracker Licensemanager") || title.equals("Tracker Live Admin") ? null : unread),
					getString(R.string.general_close),
					(ArrayList<MessageRecord>)getIntent().getSerializableExtra("messages"));
			// Choosing the dialog's action opens ChatActivity for the message's header, body and
			// group.
			notificationsDialog.setListener(new TrackingCallback() {
				@Override
				public void onStart() {
					Intent messageIntent = new Intent(BaseFragmentActivity.this.getApplicationContext(), ChatActivity.class);
					String header = message.getHeader();
					messageIntent.putExtra("publishname", header);
					String displayName = message.getBody();
					messageIntent.putExtra("displayname", displayName);
					messageIntent.putExtra("groupNames", message.getGroup());
					startActivity(messageIntent);
				}
			    @Override
			    public void onFinish() {}
			});
			showFragmentOrDefer(notificationsDialog, "alertDialog");
			break;
		// An exception from creating or showing the audio dialog is printed, and no dialog
		// appears.
		case DIALOG_MESSAGE_RCV_INSTANT_AUDIO:
				String audioTitle = getIntent().getStringExtra("title");
				String audioSender = getIntent().getStringExtra("message");
				String filepath = getIntent().getStringExtra("filepath");
				AudioPlayerDialog audioFrag;
				try {
					audioFrag = AudioPlayerDialog.newInstance(this, audioTitle, audioSender, filepath);
					showFragmentOrDefer(audioFrag, "alertDialog");
				} catch (Exception e) {
					e.printStackTrace();
				}
			break;
		}
	}

	private static final int DIALOG_MESSAGE_RCV_INSTANT_ALL = 1;
	private static final int DIALOG_MESSAGE_RCV_INSTANT_AUDIO = 2;
	
}
