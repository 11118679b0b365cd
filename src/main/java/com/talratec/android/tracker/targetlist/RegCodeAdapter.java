/*
 * Lists MessageSearchParams entries in list_item_regcode rows. Direct-mode entries show their
 * address and a status label, and the status turns green only when the label equals "AVAILABLE".
 * Other entries show their query with an empty status. The status view's layout colours are
 * captured from the first inflated row, so a recycled row that was painted green can be set back.
 */
package com.talratec.android.tracker.targetlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.msg.MessageSearchParams;

import java.util.ArrayList;

public final class RegCodeAdapter extends BaseAdapter {
  private final ArrayList<MessageSearchParams> regCodes;
  private final LayoutInflater inflater;
  private final Context context;
  /**
   * Captured once, from a freshly inflated row, so it holds the layout's colours rather than the
   * green set later.
   */
  private ColorStateList defaultStatusColors;

  public RegCodeAdapter(Context context, ArrayList<MessageSearchParams> regCodes) {
    super();
    this.context = context;
    this.regCodes = regCodes;
    inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return regCodes.size();
  }

  @Override
  public Object getItem(int position) {
    return regCodes.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the row id.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    
    if (view == null) {
        // This a new view we inflate the new layout
        view = inflater.inflate(R.layout.list_item_regcode, parent, false);
        // Only the first inflation records the colours; later new rows carry the same layout
        // colours anyway.
        if (defaultStatusColors == null) {
          defaultStatusColors = ((TextView)view.findViewById(R.id.regExp)).getTextColors();
        }
    }
    
    // Looked up by position on every bind, so a recycled row always shows the entry at its new
    // position.
    MessageSearchParams regCode = getRegCode(position);
    
    if (regCode.isDirectMode()) {
      // Show the address
      ((TextView)view.findViewById(R.id.regCodeString)).setText(regCode.getAddress());
      // Show status
      ((TextView)view.findViewById(R.id.regExp)).setText(regCode.getLabel());
      // Throws if the label is null; only "AVAILABLE" turns the text green, other labels use
      // the layout's colour.
      if (regCode.getLabel().equals("AVAILABLE")) {
        ((TextView)view.findViewById(R.id.regExp)).setTextColor(Color.GREEN);
      } else {
        ((TextView)view.findViewById(R.id.regExp)).setTextColor(defaultStatusColors);
      }
    } else {
      ((TextView)view.findViewById(R.id.regCodeString)).setText(regCode.getQuery());
      ((TextView)view.findViewById(R.id.regExp)).setText("");
    }
    // Non-direct rows keep whatever colour the status view last had, but their status text is
    // empty.
    return view;
  }
  
  /**
   * Typed shortcut over getItem; a position outside the list throws IndexOutOfBoundsException, as
   * ArrayList does.
   */
  public MessageSearchParams getRegCode(int position) {
    return (MessageSearchParams) getItem(position);
  }
}
