/*
 * Binds Group objects to list_item_group rows that show a name, a member count, a coloured
 * subscription status and a checkbox. Clicking the icon or the row body opens GroupsSubActivity
 * for that group's name. Both click handlers find the group through the position written into the
 * view tags on every bind. The checkbox saves the subscription choice and flips the group's hidden
 * flag. When the live service reports state 1 it starts a service intent; otherwise it only
 * redraws the list. Child views are cached in a GroupViewHolder stored in the row's tag.
 */
package com.talratec.android.tracker.targetlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.GroupsSubActivity;
import com.talratec.android.tracker.live.group.intents.SetSubscribeGroupIntent;
import com.talratec.android.tracker.live.group.intents.SubscribeGroupIntent;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.views.TargetIconButton;

import java.util.ArrayList;

public final class GroupAdapter extends ArrayAdapter<Group> {
  private final LayoutInflater inflater;
  private final Context context;
  private final ArrayList<Group> groups;
  
  public GroupAdapter(Context context, ArrayList<Group> groups) {
    super(context, R.layout.list_item_group, groups);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    this.groups = groups;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final because the checkbox listener created below captures this row's group
        // directly, unlike the click handlers, which resolve it by tag.
        final Group group = getItem(position);

    if (convertView == null) {
      // Handlers and the holder are attached only when a row is first inflated. Recycled rows keep
      // them and only get new tags and data in the binding steps below.
      convertView = inflater.inflate(R.layout.list_item_group, null);
      // Configure view holder
      final GroupViewHolder viewHolder = new GroupViewHolder(convertView);
      // Attach a click listener to the icon button
      viewHolder.getIconButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	Group group = null;

          if (groups != null) {
            // The tag holds the Integer position set during binding, so a recycled row opens the
            // group it currently shows, not the one it was created for.
            group = groups.get(((Integer) view.getTag()).intValue());
          }

          if (group != null) {
            // Call on item click handler
          	Intent intent = new Intent(context, GroupsSubActivity.class);
            // The receiving activity is given the group's name, not its label or id.
            intent.putExtra("groupName", group.getName());
          	context.startActivity(intent);
          }
        }
      });
      // Attach a click listener to the layout
      final RelativeLayout groupListItemRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.groupListItemRelativeLayout);
      viewHolder.setLayout(groupListItemRelativeLayout);
      // Performs the same lookup and launch as the icon handler, so tapping anywhere on the row
      // body behaves like tapping the icon.
      groupListItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	Group group = null;

          if (groups != null) {
            group = groups.get(((Integer) view.getTag()).intValue());
          }

          if (group != null) {
            // Call on item click handler
          	Intent intent = new Intent(context, GroupsSubActivity.class);
            intent.putExtra("groupName", group.getName());
          	context.startActivity(intent);
          }
        }
      });
      // Storing the holder in the row tag lets the lookup below work for new and recycled rows
      // alike.
      convertView.setTag(viewHolder);
    }
        
    // Lookup the views to populate the data into
    final GroupViewHolder viewHolder = 
	   (GroupViewHolder)convertView.getTag();

    // Configure the view to populate with data
    viewHolder.getLayout().setTag(position);
    viewHolder.getIconButton().setTag(position);
    // The icon bitmap is decoded from resources again on every bind.
    viewHolder.getIconButton().configure(0, 0, 100, BitmapFactory.decodeResource(convertView.getResources(), R.drawable.action_social_group), true);
    
    TextView nameTextView = viewHolder.getNameView();
    nameTextView.setText(group.getLabel());

    TextView memberCountTextView = viewHolder.getMemberCountView();
    // For a group with 12 members this shows "12", a space, then the general_members string.
    memberCountTextView.setText(String.valueOf(group.getMemberCount()) + " " + this.context.getString(R.string.general_members));

    TextView statusTextView = viewHolder.getStatusView();
    // The status label and its colour follow the hidden flag: hidden shows the subscribed text on
    // green, otherwise the unsubscribed text on dark red.
    if (group.isHidden()) {
    	statusTextView.setText(this.context.getString(R.string.general_subscribed));
    	statusTextView.setBackgroundColor(Color.rgb(102, 153, 0));
    } else {
    	statusTextView.setText(this.context.getString(R.string.general_un_subscribed));
      	statusTextView.setBackgroundColor(Color.rgb(153, 22, 0));
    }

    CheckBox checkBox = viewHolder.getCheckBox();

    checkBox.setVisibility(View.VISIBLE);
    // A fresh listener is attached on every bind, before the setChecked calls below. If a recycled
    // checkbox changes state during binding, this listener runs for the group now shown.
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Subscribing acts only when the group is not yet hidden, so checking an already hidden
        // group does nothing. With service state 1 the subscribe intent is started and the list is
        // not redrawn here; otherwise notifyDataSetChanged redraws the status from the new flag.
        if (isChecked) {
          // Subscribe to the group
          if (!group.isHidden()) {
              group.saveSubscribe(true, context);
              group.setHidden(true);
              if (TRSWApplication.getLiveService().getServiceState() == 1) {
                  context.startService(new SubscribeGroupIntent(context, group.getName(), true, true));
              } else {
                notifyDataSetChanged();           
              }
            }
        } else {
          // Unchecking mirrors the subscribe path. It acts only on a hidden group, and the intent
          // carries the group id as well as the name.
          if (group.isHidden()) {
            group.saveSubscribe(false, context);
            group.setHidden(false);
            // Start service to update the group subscription on the server
            if (TRSWApplication.getLiveService().getServiceState() == 1) {
              context.startService(new SetSubscribeGroupIntent(context, group.getName(), group.getGroupId(), false));
            } else {
              notifyDataSetChanged();
            }
          }
        }
      }
    });

    // The checkbox state comes from the saved subscription read through the context, while the
    // status label above uses the hidden flag. Text is white on subscribed rows and dark grey on
    // the others.
    if (group.isSubscribed(context)) {
    	 checkBox.setChecked(true);
      memberCountTextView.setTextColor(Color.WHITE);
      statusTextView.setTextColor(Color.BLACK);
      nameTextView.setTextColor(Color.WHITE);
    } else {
      checkBox.setChecked(false);
      memberCountTextView.setTextColor(Color.DKGRAY);
      statusTextView.setTextColor(Color.DKGRAY);
      nameTextView.setTextColor(Color.DKGRAY);
    }

    return convertView;
  }

  /**
   * Holding view handlers
   **/
  private final class GroupViewHolder
  {
    private TargetIconButton iconButton;
    private TextView nameView;
    private TextView memberCountView;
    private TextView statusView;
    private RelativeLayout layout;
    private CheckBox checkBox;
    /**
     * Each getter looks up its child under this root on first call and caches it, so a recycled
     * row searches its views once.
     */
    private final View rootView;

    GroupViewHolder(View rootView) 
    {
      iconButton = null;
      nameView = null;
      memberCountView = null;
      statusView = null;
      layout = null;
      checkBox = null;
      this.rootView = rootView;
    }
    
    final TextView getNameView() 
    {
      if (nameView == null) {
        nameView = (TextView)this.rootView.findViewById(R.id.groupListItemDisplayName);
      }
      return nameView;
    }

    final TextView getMemberCountView() 
    {
      if (memberCountView == null) {
        memberCountView = (TextView)this.rootView.findViewById(R.id.groupListItemMemberCount);
      }
      return memberCountView;
    }

    final TextView getStatusView() 
    {
      if (statusView == null) {
        statusView = (TextView)this.rootView.findViewById(R.id.groupListItemSubscriptionStatus);
      }
      return statusView;
    }

    final TargetIconButton getIconButton() 
    {
      if (iconButton == null) {
        iconButton = (TargetIconButton)this.rootView.findViewById(R.id.groupListItemIcon);
      }
      return iconButton;
    }

    final void setLayout(RelativeLayout layout)
    {
      this.layout = layout;
    }

    /**
     * Returns null until setLayout is called; getView calls it right after creating each holder.
     */
    final RelativeLayout getLayout()
    {
      return layout;
    }

    final CheckBox getCheckBox() 
    {
      if (checkBox == null) {
        checkBox = (CheckBox)this.rootView.findViewById(R.id.groupListItemCheckBox);
      }
      return checkBox;
    }
  }
}
