/*
 * Feeds a caller-owned list of GDPRMessage items to a list view, one gdpr_item row each with a
 * title, a linkified description and an acceptance checkbox. The list is held by reference, so the
 * caller's later changes appear on the next redraw. Toggling a checkbox writes the new state into
 * the message at the position stored in that checkbox's tag, then calls the OnDataChangedListener.
 * getSelectedMessages later reads those flags to collect the accepted messages.
 */
package com.talratec.android.tracker.targetlist;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.msg.GDPRMessage;

import java.util.ArrayList;

public final class GDPRMessageAdapter extends BaseAdapter {
  private final ArrayList<GDPRMessage> messages;
  private final OnDataChangedListener changeListener;
  private final LayoutInflater inflater;
  private final Context context;
  /**
   * A single listener is shared by all rows. It finds its message only through the Integer
   * position that getView stores in the checkbox tag, so a checkbox that was never bound would
   * have no tag to read.
   */
  private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      GDPRMessage gdprMessage = getMessage(((Integer) buttonView.getTag()).intValue());
      gdprMessage.setAccepted(isChecked);
      changeListener.onDataChanged();
    }
    
  };

  public interface OnDataChangedListener {
    public void onDataChanged(); 
  }

  public GDPRMessageAdapter(Context context, OnDataChangedListener changeListener, ArrayList<GDPRMessage> messages) {
    super();
    this.context = context;
    this.changeListener = changeListener;
    this.messages = messages;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public ArrayList<GDPRMessage> getMessages() {
    return messages;
  }

  private GDPRMessage getMessage(int position) {
    return (GDPRMessage) getItem(position);
  }

  @Override
  public int getCount() {
    // A null list counts as empty, so the list view asks for no rows.
    return (messages != null) ? messages.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return messages.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    
    // A recycled row is reused as is. A new row is inflated against the parent with attachToRoot
    // false, so it gets list layout params but is not added twice.
    if (view == null) {
        // This a new view we inflate the new layout
        view = inflater.inflate(R.layout.gdpr_item, parent, false);
    }
    
    GDPRMessage gdprMessage = getMessage(position);
    TextView mTextView = (TextView)view.findViewById(R.id.gdprDesc);
    TextView mTitle = (TextView)view.findViewById(R.id.gdprTitle);
    mTitle.setText(gdprMessage.getTitle());
    CheckBox cb = (CheckBox)view.findViewById(R.id.cbBox);
    cb.setOnCheckedChangeListener(checkChangeListener);
    // The tag is set before setChecked. When a recycled checkbox changes state here, the listener
    // then fires for this row's own message, writing back its current value and calling
    // onDataChanged, instead of changing the message the row showed before.
    cb.setTag(position);
    cb.setChecked(gdprMessage.isAccepted());
    mTextView.setText(gdprMessage.getDescription());
    
    try {
      // Link detection failures are ignored; the description text was already set, so it still
      // shows without links.
      Linkify.addLinks(mTextView, Linkify.ALL);
    } catch (Exception exception) {
      // Ignore exceptions in View
    }
        
    return view;
  }

  /**
   * Builds a new list, in list order, of messages whose accepted flag is set. It is empty when the
   * list is null or nothing is accepted.
   */
  public ArrayList<GDPRMessage> getSelectedMessages() {
    ArrayList<GDPRMessage> acceptedMessages = new ArrayList<GDPRMessage>();

    if (messages != null) {
      for (GDPRMessage gdprMessage : messages) {
        if (gdprMessage.isAccepted()) {
          acceptedMessages .add(gdprMessage);
        }
      }
    }

    return acceptedMessages; 
  }
}
