/*
 * Shows MessageRecord entries as chat rows. Flagged records become date section headers, outgoing
 * records use a right-aligned layout with a delivery-status icon, and the rest use a left-aligned
 * layout. getView inflates a fresh row on every call and does not reuse convertView. The add,
 * replace, clear and update methods call notifyDataSetChanged after changing the list, and every
 * row reports itself as disabled.
 */
package com.talratec.android.tracker.targetlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.msg.a.MessageRecord;

import java.util.List;

public final class MessageAdapter extends BaseAdapter {
  
  /**
   * Held by reference and not final. addMessage and clearMessages change the caller's list, while
   * setMessages swaps in another one.
   */
  private List<MessageRecord> messages;
  private final Context context;
  
  public MessageAdapter(Context context, List<MessageRecord> messages) {
    this.context = context;
    this.messages = messages;
  }

  @Override
  public int getCount() {
    return messages.size();
  }

  public void addMessage(MessageRecord message) {
    messages.add(message);
    notifyDataSetChanged(); // update adapter
  }

  public void setMessages(List<MessageRecord> messages) {
    this.messages = messages;
    notifyDataSetChanged();
  }

  /**
   * Returns the phone number of the last record, or null for a null or empty list.
   */
  public String getLastMessageKey() {
    if ((messages != null) && (messages.size() > 0)) {
      return messages.get(messages.size()-1).getPhoneNumber();
    } else {
      return null;
    }
  }

  /**
   * Sets the state of the first record whose retry count equals retryCount and stops there, so
   * later matches stay unchanged. Nothing is redrawn when no record matches.
   */
  public void updateDeliveryStatus(int retryCount, int deliveryStatus) {
    for (int i = 0; i < messages.size(); i++) {
      if (messages.get(i).getRetryCount() == retryCount) {
        messages.get(i).setState(deliveryStatus);
        notifyDataSetChanged(); // update adapter
        break;
      }
    }
  }

  public void clearMessages() {
    messages.clear();
    notifyDataSetChanged();
  }

  @Override
  @SuppressLint("InflateParams")
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView;
    // get message item for selected item
    MessageRecord message = messages.get(position);
    // get layout inflator to be able to inflate layout
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // A flagged record uses its display name as the section's date text and gets no sender or body
    // lines.
    if (messages.get(position).isFlagged()) {
      // this is the new date section
      rowView = inflater.inflate(R.layout.message_section_layout, null);
      // show date
      TextView txtDateView = (TextView) rowView.findViewById(R.id.list_item_section_text);
      txtDateView.setVisibility(View.VISIBLE);
      txtDateView.setOnClickListener(null);
      txtDateView.setOnLongClickListener(null);
      txtDateView.setLongClickable(false);
      // set date string
      txtDateView.setText(messages.get(position).getDisplayName());
    } else if (messages.get(position).isOutgoing()) {
      rowView = inflater.inflate(R.layout.list_item_message_right, null);

      ImageView deliveryStatusView = (ImageView)rowView.findViewById(R.id.delivery_status_imageview);

      // A state of -1 hides the delivery icon; any other state shows it.
      if (messages.get(position).getState() == -1) {
        deliveryStatusView.setVisibility(View.GONE);    	  
      } else {
        deliveryStatusView.setVisibility(View.VISIBLE);      
      }
    } else {
      // incoming message
      rowView = inflater.inflate(R.layout.list_item_message_left, null);
    }

    // Sender and body are filled only for message rows, since the section layout has no such
    // views.
    if (!messages.get(position).isFlagged()) {
      TextView mFromView = (TextView) rowView.findViewById(R.id.lblMsgFrom);
      TextView mTextView = (TextView) rowView.findViewById(R.id.txtMsg);

      // With a display name the sender line reads header, a space, then the name; without one it
      // is the header alone.
      if (message.getDisplayName() != null) {
        mFromView.setText(message.getHeader() + " " + message.getDisplayName());
      } else {
        mFromView.setText(message.getHeader());
      }
      mTextView.setText(message.getText());

      Linkify.addLinks(mTextView, Linkify.ALL);
    }
    return rowView;
  }

  @Override
  public Object getItem(int position) {
    return (MessageRecord) messages.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  // custom disabling of long click on list view
  @Override
  public boolean isEnabled(int position) {
    // Returning false for every position makes all rows non-selectable and non-clickable in the
    // list.
    return false;
  }
}
