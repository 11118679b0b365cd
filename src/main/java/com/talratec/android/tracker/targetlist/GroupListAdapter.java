/*
 * Shows each Group as a list row with its label, member count, a subscription status badge and a
 * subscription checkbox, and forwards remove-button clicks to the caller as a row position. Rows
 * are recycled, so click targets carry the row position in their view tag, and each bind rewrites
 * those tags before any click handler reads them. Ticking or clearing the checkbox saves the
 * group's subscription, updates its hidden flag, and then either starts a live-service intent or
 * rebinds the list. The shared options target decides, for every row at once, whether the share
 * text and checkbox are shown.
 */
package com.talratec.android.tracker.targetlist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.live.group.intents.SetSubscribeGroupIntent;
import com.talratec.android.tracker.live.group.intents.SubscribeGroupIntent;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.views.TargetIconButton;

import java.util.ArrayList;

public final class GroupListAdapter extends ArrayAdapter<Group> {

	/**
	 * Receives the adapter position of the row whose remove button was clicked.
	 */
	public interface OnGroupClickListener {
	    void onClick(int position);
	}
	
    private final Context context;
    private final LayoutInflater inflater;
    private final OnGroupClickListener clickCallback;
    private final ArrayList<Group> groups;
    /**
     * One listener shared by every row's remove button; it reads the position that getView stored
     * in the button's tag.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View buttonView) {
        	int position = (Integer) buttonView.getTag();
            clickCallback.onClick(position);
        }
    };
	/**
	 * Only its isHidden flag is read; when it is true, the share text and checkbox are hidden on
	 * every row.
	 */
	private final BaseTarget options;

    /**
     * The same groups list backs both the ArrayAdapter, read through getItem, and getGroup, so
     * both see the same items.
     */
    public GroupListAdapter(Context context, OnGroupClickListener clickCallback, ArrayList<Group> groups, BaseTarget options) {
        super(context, R.layout.list_item_group, groups);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = options;
        this.clickCallback = clickCallback;
        this.context = context;
        this.groups = groups;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	Group group = getItem(position);
        
        // Listeners are attached only when a row is first inflated; recycled rows keep them and
        // rely on the position tags rewritten below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_target_viewers, null);
            GroupViewHolder viewHolder = new GroupViewHolder(convertView);
            viewHolder.getIcon().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            getGroup((Integer) v.getTag());
				}
			});
            RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.groupListItemRelativeLayout);
            viewHolder.setLayout(layout);
            layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getGroup((Integer) v.getTag());
					
				}
			});
            convertView.setTag(viewHolder);
        }

        GroupViewHolder viewHolder = (GroupViewHolder) convertView.getTag();
        
        // These tags must be refreshed on every bind, because a recycled row may still hold the
        // position of the item it showed before.
        viewHolder.getLayout().setTag(position);
        viewHolder.getIcon().setTag(position);
        
        // The icon is reconfigured on every bind, and the group drawable is decoded from resources
        // each time.
        viewHolder.getIcon().configure(0, 0, 100, BitmapFactory.decodeResource(convertView.getResources(),R.drawable.action_social_group),true);
        
        TextView groupListItemDisplayName = viewHolder.getDisplayName();
        groupListItemDisplayName.setText(group.getLabel());
        
        TextView shareText = viewHolder.getShareText();
        shareText.setText(context.getString(R.string.general_share_on));
        
        TextView groupListItemMemberCount = viewHolder.getMemberCount();
        // For example, a group with 5 members shows "5 " followed by the localized members string.
        groupListItemMemberCount
                .setText(String.valueOf(group.getMemberCount()) + " " + context.getString(R.string.general_members));
        
        TextView groupListItemSubscriptionStatus = viewHolder.getSubscriptionStatus();
        // The status badge follows the group's hidden flag, which the checkbox handler sets
        // together with the saved subscription.
        if (group.isHidden()) {
        	groupListItemSubscriptionStatus.setText(context.getString(R.string.general_subscribed));
        	groupListItemSubscriptionStatus.setBackgroundColor(Color.rgb(102, 153, 0));
        } else {
        	groupListItemSubscriptionStatus.setText(context.getString(R.string.general_un_subscribed));
        	groupListItemSubscriptionStatus.setBackgroundColor(Color.rgb(153, 22, 0));
        }
        
        ImageButton removeButton = viewHolder.getRemoveButton();
        removeButton.setTag(position);
        removeButton.setOnClickListener(clickListener);
        
        CheckBox cb = viewHolder.getCheckBox();
        cb.setTag(position);
        
        // Visible and gone states are both set explicitly so a recycled row never keeps the
        // previous setting.
        if (options.isHidden()) {
        	shareText.setVisibility(View.GONE);
        	cb.setVisibility(View.GONE);
        } else {
        	shareText.setVisibility(View.VISIBLE);
            cb.setVisibility(View.VISIBLE);
        }
        
        // A new listener is created on each bind and captures this row's group; it replaces the
        // one set by the previous bind of this view.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked) {
					if(checked) {
						// Acts only when the stored subscription differs from the new box state,
						// so an event that matches the saved state changes nothing.
						if (!group.isSubscribed(context)) {
							group.saveSubscribe(true, context);
							group.setHidden(true);
							// When the live service reports state 1 the change is sent through a
							// service intent; otherwise the list is rebound right away so the
							// badge and colours refresh.
							if (TRSWApplication.getLiveService().getState() == 1) {
								context.startService(new SubscribeGroupIntent(context, group.getName(), true, true));
							} else {
								notifyDataSetChanged();
							}
						}
					} else {
						// Unsubscribing mirrors the subscribe path but sends the group id as well
						// as the name.
						if(group.isSubscribed(context)) {
							group.saveSubscribe(false, context);
							group.setHidden(false);
							if (TRSWApplication.getLiveService().getState() == 1) {
								context.startService(new SetSubscribeGroupIntent(context, group.getName(), group.getGroupId(), false));	
							} else {
								notifyDataSetChanged();
							}
						}
					}
			}
		});
        // The checkbox and text colours follow the saved subscription, white text when subscribed
        // and dark gray when not.
        if (group.isSubscribed(context)) {
        	cb.setChecked(true);
        	groupListItemMemberCount.setTextColor(Color.WHITE);
        	groupListItemSubscriptionStatus.setTextColor(Color.BLACK);
        	groupListItemDisplayName.setTextColor(Color.WHITE);
        } else {
        	cb.setChecked(false);
        	groupListItemMemberCount.setTextColor(Color.DKGRAY);
        	groupListItemSubscriptionStatus.setTextColor(Color.DKGRAY);
        	groupListItemDisplayName.setTextColor(Color.DKGRAY);
        }
       
        return convertView;
    }
    
    /**
     * Returns the group at the position, or null when the list is null or the position is out of
     * range, since the lookup exception is caught.
     */
    private final Group getGroup(int position) {
        Group group = null;
        try {
            group = (groups != null) ? groups.get(position) : null;
        } catch (Exception e) {
            group = null;
        }

        return group;
    }
    
    /**
     * Looks up each child view on its first request and caches it, so findViewById runs once per
     * inflated row; the layout is handed in by getView.
     */
    private final class GroupViewHolder {

        private final View itemView;
        private TargetIconButton icon           = null;
        private TextView displayName            = null;
        private TextView memberCount            = null;
        private TextView subscriptionStatus     = null;
        private TextView shareText 				= null;
        private RelativeLayout layout 			= null;
        private ImageButton removeButton 		= null;
		private CheckBox checkBox				= null;

        GroupViewHolder(View view) {
            this.itemView = view;
        }

        final TextView getDisplayName() {
            if (this.displayName == null) {
                this.displayName = (TextView) itemView.findViewById(R.id.groupListItemDisplayName);
            }

            return this.displayName;
        }

        final TextView getMemberCount() {
            if (this.memberCount == null) {
                this.memberCount = (TextView) itemView.findViewById(R.id.groupListItemMemberCount);
            }

            return this.memberCount;
        }

        final TextView getSubscriptionStatus() {
            if (this.subscriptionStatus == null) {
                this.subscriptionStatus = (TextView) itemView.findViewById(R.id.groupListItemSubscriptionStatus);
            }

            return this.subscriptionStatus;
        }
        
        final TextView getShareText() {
            if (this.shareText == null) {
                this.shareText = (TextView) itemView.findViewById(R.id.shareText);
            }

            return this.shareText;
        }

        final TargetIconButton getIcon() {
        	if (this.icon == null) { 

        		this.icon = (TargetIconButton) itemView.findViewById(R.id.groupListItemIcon);
            }

            return this.icon;
        }
        
        final void setLayout(RelativeLayout layout) {
        	this.layout = layout;
        }
        
        final RelativeLayout getLayout() {
        	return this.layout;
        }
        
        final ImageButton getRemoveButton() {
        	if (removeButton == null) {
				this.removeButton = (ImageButton) itemView.findViewById(R.id.removeButton);
			}
			
			return this.removeButton;
        }
        
        final CheckBox getCheckBox() {
        	if (checkBox == null) {
				this.checkBox = (CheckBox) itemView.findViewById(R.id.groupListItemCheckBox);
			}
			
			return this.checkBox;
        }
    }
}
