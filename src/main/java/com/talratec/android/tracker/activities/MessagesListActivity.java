/*
 * Lists the stored messages of one type, given as the "msgtype" extra: 1 instant messages, 2
 * alarms, 4 location messages, 5 setting replies, 6 notifications, 7 outgoing messages. The list
 * is asked from MessagesService on every resume and reloaded when messages are added or removed.
 * A tap opens the message's own screen; the menu removes every message of the type.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.dialogs.ConfirmDialog;
import com.talratec.android.tracker.dialogs.ConfirmDialogListener;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.msg.a.ChatMessage;
import com.talratec.android.tracker.msg.a.Message2;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.msg.intents.RemoveAllMessagesIntent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MessagesListActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

  private final Logger logger = (TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("MessagesListActivity") : null);

  private ListView listView = null;
  private int msgType = -1;
  private final ArrayList<Message2> messages = new ArrayList<Message2>();
  private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
  private SimpleAdapter adapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!getAppReady()) {
      return;
    }
    msgType = getIntent().getIntExtra("msgtype", -1);

    setContentView(R.layout.list);
    Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    toolbar.showOverflowMenu();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(getTypeName(msgType));

    listView = (ListView) findViewById(android.R.id.list);
    adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
        new String[] { "title", "desc" }, new int[] { android.R.id.text1, android.R.id.text2 });
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    intentFilter.addAction("com.talratec.android.msg.LOAD_INCOMING_MESSAGES");
    intentFilter.addAction("com.talratec.android.msg.LOAD_OUTGOING_MESSAGES");
    intentFilter.addAction("com.talratec.android.msg.REMOVE_MESSAGE");
    intentFilter.addAction("com.talratec.android.msg.REMOVE_ALL_MESSAGES");
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!getAppReady()) {
      return;
    }
    loadMessages();
  }

  private void loadMessages() {
    startService(newLoadIntent(this, msgType));
  }

  /**
   * The request for the messages of one type: outgoing ones (7) are loaded with the sent chat
   * messages, the other types by their type code.
   */
  public static Intent newLoadIntent(Context context, int msgType) {
    Intent intent = new Intent(context, MessagesService.class);
    if (msgType == 7) {
      intent.setAction("com.talratec.android.msg.LOAD_OUTGOING_MESSAGES");
    } else {
      intent.setAction("com.talratec.android.msg.LOAD_INCOMING_MESSAGES");
      intent.putExtra("msgtype", msgType);
    }
    return intent;
  }

  @Override
  public boolean handleBroadcast(int action, Context context, Intent intent) {
    boolean handled = super.handleBroadcast(action, context, intent);
    switch (action) {
      case 407:
        if (msgType != 7 && intent.getIntExtra("msgtype", -1) == msgType) {
          showMessages((List<Message2>) intent.getSerializableExtra("messages"));
        }
        break;
      case 411:
        if (msgType == 7) {
          showMessages((List<Message2>) intent.getSerializableExtra("messages"));
        }
        break;
      case 408:
      case 409:
      case 416:
        loadMessages();
        break;
    }
    return handled;
  }

  private void showMessages(List<Message2> list) {
    if (logger != null) {
      logger.debug("showMessages() type " + msgType + " count " + (list != null ? list.size() : 0));
    }
    messages.clear();
    rows.clear();
    if (list != null) {
      messages.addAll(list);
      for (int i = 0; i < list.size(); i++) {
        rows.add(createRow(list.get(i)));
      }
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * One list row: "title" is the conversation, command or message name, "desc" the time and the
   * sender, recipient or text.
   */
  public static HashMap<String, String> createRow(Message2 message) {
    HashMap<String, String> row = new HashMap<String, String>();
    String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(message.getTimestamp()));
    if (message instanceof ChatMessage) {
      ChatMessage chat = (ChatMessage) message;
      row.put("title", chat.getGroup() != null ? chat.getGroup() : chat.getBody());
      row.put("desc", date + "  " + chat.getMessageText());
    } else if (message instanceof SmsMessage2) {
      SmsMessage2 sms = (SmsMessage2) message;
      row.put("title", sms.getTitle() != null ? sms.getTitle() : sms.getAddress());
      row.put("desc", date + "  " + sms.getAddress());
    } else {
      row.put("title", message.getSender());
      row.put("desc", date);
    }
    return row;
  }

  /**
   * Opens the screen of one message: received and sent instant messages, device messages; a
   * notice is only shown in a dialog.
   */
  public static void openMessage(BaseFragmentActivity activity, Message2 message) {
    Intent intent;
    if (message instanceof ChatMessage) {
      if (message.getType() == 8) {
        intent = new Intent(activity, OutgoingInstantMessageActivity.class);
      } else {
        intent = new Intent(activity, IncomingInstantMessageActivity.class);
      }
    } else if (message instanceof SmsMessage2) {
      intent = new Intent(activity, MessageInfoActivity.class);
    } else {
      activity.showFragmentOrDefer(MultiChoiceDialogFragment.newInstance(
          activity.getString(R.string.general_messages_notifications), message.getSender(),
          activity.getString(R.string.general_ok)), "alertDialog");
      return;
    }
    intent.putExtra("message", message);
    activity.startActivity(intent);
  }

  private String getTypeName(int type) {
    switch (type) {
      case 1:
        return getString(R.string.general_messages_instant_messages);
      case 2:
        return getString(R.string.general_messages_alarms);
      case 4:
        return getString(R.string.general_messages_location_messages);
      case 5:
        return getString(R.string.general_messages_setting_messages);
      case 6:
        return getString(R.string.general_messages_notifications);
      case 7:
        return getString(R.string.general_messages_outgoing);
    }
    return getString(R.string.general_messages);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (position < 0 || position >= messages.size()) {
      return;
    }
    openMessage(this, messages.get(position));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.messages_list_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Detail screens come back here with CLEAR_TOP, so the screen below is the one that opened
      // the list.
      finish();
      return true;
    } else if (id == R.id.menuitem_remove_all) {
      ConfirmDialog dialog = ConfirmDialog.newDialog(getString(R.string.general_remove_all),
          getString(R.string.confirm_remove_all_messages, getTypeName(msgType)),
          getString(R.string.general_yes), getString(R.string.general_no));
      dialog.setListener(new ConfirmDialogListener() {
        @Override
        public void onConfirmed() {
          startService(new RemoveAllMessagesIntent(MessagesListActivity.this, msgType));
        }
      });
      showFragmentOrDefer(dialog, "removeAllMessagesDialog");
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
