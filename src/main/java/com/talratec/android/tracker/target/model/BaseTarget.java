package com.talratec.android.tracker.target.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.database.FirebaseDatabase;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.TargetStatusCodes;
import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.target.utils.SyncData;
import com.talratec.android.tracker.target.utils.TargetColors;
import com.talratec.android.tracker.target.utils.TrackData;
import com.talratec.android.tracker.utils.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all tracked targets: identity, display attributes, icon, sync
 * state, group memberships and the subscription preference.
 */
public abstract class BaseTarget implements TargetStatusCodes {

    private int targetId = -1;
    int kind = -1;
	String label = null;
	private String name;
	private String description;
	private int fillColor = -1;
	private int strokeColor = -1;

	private SyncData sync = new SyncData();

    JSONObject data = new JSONObject();
    private String shortLabel;
    private String labelPrefix;
    private int iconIndex = -1;
    private Bitmap icon;
    private int iconState;
    String note = null;
    boolean enabled = true;

    boolean listening = false;
    private com.google.firebase.database.DatabaseReference statusRef;
    private com.google.firebase.database.ValueEventListener statusListener;
    private boolean finished = false;
    private Handler handler = null;
    int order = -1;
    private int priority = -1;
    String address = null;
    int rank = -1;

    private SharedPreferences prefs;
    private int ownerId = -1;
    private ArrayList<Bundle> groups = new ArrayList<>();

    private boolean smsPositioningAllowed = false;
    private boolean simBalanceAlertShown = false;
    private String subscriptionKey = null;
    private int trackingState = -1;
    private boolean updating = false;
    private String dataUrl = null;
    private boolean demo = false;
    private boolean favorite = false;
    private boolean imported = false;
    private boolean phoneNumberHidden = false;

    BaseTarget() {
    }

    BaseTarget(int targetId, int kind, String label, int fillColor, int strokeColor, int iconIndex) {
        this.targetId = targetId;
        this.kind = kind;
        this.label = label;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.iconIndex = iconIndex;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getCode() {
		// getCode caches its value in shortLabel until copyFrom clears it; a label "Harbour" gives
		// "HAR" here.
		if (shortLabel == null) {
			// A null label throws here; labels shorter than three characters are upper-cased
			// whole.
			if (label.length() >= 3) {
				shortLabel = label.substring(0, 3).toUpperCase();
			} else {
				shortLabel = label.toUpperCase();
			}
		}
		return shortLabel;
	}

    public final String getLabelPrefix() {
        if (labelPrefix == null) {
            // Seven characters at most and case kept.
            if (label.length() >= 7) {
                labelPrefix = label.substring(0, 7);
            } else {
                labelPrefix = label;
            }
        }
        return labelPrefix;
    }

    /**
     * Register a status listener for the given token once. Repeated calls do
     * not register further listeners.
     */
    public final void watchStatus(String token) {

        // The listening flag makes this a one-time registration, so a later call with a different
        // token still listens on the first token only.
        if (!listening) {

            statusRef = FirebaseDatabase.getInstance().getReference("status/" + token);
            statusListener = statusRef.addValueEventListener(new com.google.firebase.database.ValueEventListener() {

                @Override
                public final void onDataChange(com.google.firebase.database.DataSnapshot datasnapshot) {

                    // Snapshots are ignored unless the live data reports status 200, so the core
                    // flag keeps its last value while the status is anything else.
                    if (getLiveData().getStatus() != 200) {
                        return;
                    }

                    // a value present under the token marks the target as core
                    if (datasnapshot.getValue() != null) {

                        // Only flip the core flag on a real change, so repeated snapshots with the
                        // same presence do not call setCore again.
                        if (!getLiveData().isCore()) {
                            getLiveData().setCore(true);
                        }

                    } else if (getLiveData().isCore()) {

                        getLiveData().setCore(false);

                    }
                }

                @Override
                public final void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                }
            });

            listening = true;

        }

    }

	public final int getTargetId() {
		return targetId;
	}

	public final boolean matchesKind(int targetKind) {
		// An unset kind of -1 never matches, even when -1 is passed in.
		return kind != -1 && targetKind == kind;
	}

	public final void setIconIndex(int iconIndex) {
	    this.iconIndex = iconIndex;
	    // Clearing the cached bitmap and its state makes the next getIcon reload from the new
	    // index.
	    icon = null;
	    iconState = 0;
	}

	private static Bitmap createIcon(Context context, int iconIndex) {

        Drawable drawable = null;

        try {
            // A failed lookup leaves the drawable null, which the null check below turns into a
            // null result.
            drawable = android.support.v4.content.ContextCompat.getDrawable(context, iconIndex);
        } catch (Exception ignored) {
        }

        // Before Lollipop the drawable is wrapped and mutated so drawing it does not change the
        // shared instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable).mutate();
            } catch (Exception ignored) {
            }
        }

	    if (drawable == null) {
	        return null;
        }

        final Bitmap input = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        // The bitmap is shrunk to 60 percent before drawing, so a 100 by 50 drawable yields a 60
        // by 30 icon with the drawable fitted to those bounds.
        final int targetWidth = (int) (input.getWidth() * 0.6);
        final int targetHeight = (int) (input.getHeight() * 0.6);
        Bitmap scaledInput = Bitmap.createScaledBitmap(input, targetWidth,
                targetHeight, false);

        final Canvas canvas = new Canvas(scaledInput);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        
        drawable.draw(canvas);

        return scaledInput;

    }

    public final int getIconIndex() {
        return iconIndex;
    }

    /**
     * Get the icon associated with this target, loading it on first use.
     *
     * @return the icon associated with this target should one be
     * available, otherwise null.
     */
    public final Bitmap getIcon(Context context) {

        if (icon == null && iconIndex != -1) {

            // The index is zero padded to three digits, so index 7 looks up the resource
            // "target_icon_007".
            final String iconName = String.format("target_icon_%03d", iconIndex);

            final int id = context.getResources().getIdentifier(iconName, "drawable",
                    context.getPackageName());

            // An unknown name gives id 0, for which decoding returns null and the fallback below
            // runs.
            icon = BitmapFactory.decodeResource(context.getResources(), id);

            // This scales before the null check, so index 998 with no matching resource fails here
            // instead of reaching the fallback.
            if (iconIndex == 998) {

                // icon 998 is shown at 90% of its size
                icon = Bitmap.createScaledBitmap(icon,
                        (int) ((double) icon.getWidth() * 0.9d),
                        (int) ((double) icon.getHeight() * 0.9d),
                        false);

            }

	        // Only a failed resource decode falls back to building the icon from the index as a
	        // drawable id; a null from both stays uncached and is retried on the next call.
	        if (icon == null) {

                icon = createIcon(context, iconIndex);

            }

        }

        return icon;
    }

	public final void setSync(SyncData data) {
		sync = data;
	}

	public final SyncData getSync() {
		return sync;
	}

	public final void setTargetId(int id) {
		this.targetId = id;
	}

    public final int getOwnerId() {
        return ownerId;
    }

    public final void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public final int getKind() {
		return kind;
	}

	public final int getFillColor() {
		return fillColor;
	}

	public final int getStrokeColor() {
		return strokeColor;
	}

	public final String getLabel() {
		return label;
	}

	public final void setOrder(int order) {
		this.order = order;
	}

	public final boolean hasSyncId(int id) {
		// An unsynced target has server id -1 and never matches, even when -1 is passed in.
		return sync.getServerId() != -1 && id == sync.getServerId();
	}

	public final boolean matchesTargetId(int id) {
		return targetId != -1 && id == targetId;
	}

	public void setNote(String note) {
        this.note = note;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Answer the draw flags of this target.
	 *
	 * @return 33 should this target be special, otherwise 0.
	 */
	public int getDrawFlags() {
		if (isSpecial()) {
			// The value 33 is returned whenever a subclass reports itself as special through
			// isSpecial.
			return 33;
		} else {
			return 0;
		}
	}

	/**
	 * Set the specific fill and stroke color for this target.
	 *
	 * @param fillColor
	 *            draw color for the track fill.
	 * @param strokeColor
	 *            draw color for the track stroke.
	 *
	 * @see #getStrokeColor()
	 * @see #getFillColor()
	 */
	public final void setColors(int fillColor, int strokeColor) {
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
	}

	/**
	 * Copy the core attributes from the specified target to this target. This
	 * is an invasive method and affects the state of this target.
	 * 
	 * @param target
	 *            the target from which to copy the other specified members.
     * @param retainLabel
     * indicate if the label should not be copied from the specified target.
	 * 
	 * @see #kind
	 * @see #note
	 * @see #sync
     * @see #iconIndex
	 */
    public void copyFrom(BaseTarget target, boolean retainLabel) {

		if (target != null) {

			kind = target.kind;

			if (!retainLabel)
				label = target.label;

			// The cached short label and prefix are cleared even when the label is kept, so getCode
			// and getLabelPrefix rebuild them from the current label.
			shortLabel = null;
			labelPrefix = null;

			note = target.note;

            // Sync state is copied into the existing object rather than sharing the source
            // instance.
            if (target.sync != null)
				sync.copyFrom(target.sync);

            setIconIndex(target.iconIndex);

            this.address = target.address;

            // The JSON data is shared by reference, not copied, so later changes through either
            // target show in both.
            this.data = target.data;

        }
	}

	public void onKindChanged(int kind) {

	}

	public final void markFinished() {
		finished = true;
		if (statusRef != null && statusListener != null) {
			statusRef.removeEventListener(statusListener);
		}
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void setPriority(int priority) {
        this.priority = priority;
	}

	public final int getPriority() {
		return priority;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Get the address of the specified target, otherwise null.
	 * 
	 * @return the address of this target, otherwise return null if no address
	 *         defined.
	 */
	public abstract String getAddress();

	public abstract boolean isActive();

	/**
	 * Get some track information from the active track ...
	 * 
	 * @return a reference to the track information.
	 */
	public TrackData getTrack() {
		return null;
	}

    /**
     * Get the point where the track for this target started.
     *
     * @return reference to the track point (null if missing). Should the
     * located target not support tracking then null is returned.
     */
	public abstract TrackPoint getStartPoint();

	/**
	 * Get the location of the target.
	 */
	public abstract GeoPoint getLocation();

	public abstract String getDisplayLabel();

    public final boolean hasAreaId() {

	    try {

	        // A present key with a null JSON value makes getString throw, which is caught and
	        // reported as no area id.
	        if (data != null && data.has("areaId")
                    && data.getString("areaId") != null) {
                return true;
            }

        } catch (JSONException ignored) {

        }

        return false;

    }

	public final void setData(JSONObject data) {
		this.data = data;
	}

	public final JSONObject getData() {
		return data;
	}

    /**
     * Add a group if it does not exist and update the existing group with the new
     * values.
     *
     * @param groupId id of the group.
     * @param flag membership flag (1 marks an admin, 4 a banned member).
     */
    public final void updateGroup(int groupId, int flag) {

        Bundle newBundle = new Bundle();
        newBundle.putInt("groupId", groupId);

        boolean isNewGroup = true;

        // Only flag 1 sets admin and only flag 4 sets banned, so no flag value sets both.
        if (flag == 1)
            newBundle.putBoolean("isAdmin", true);
        else
            newBundle.putBoolean("isAdmin", false);

        if (flag == 4)
            newBundle.putBoolean("isBanned", true);
        else
            newBundle.putBoolean("isBanned", false);

        newBundle.putInt("flag", flag);

        // Every bundle with this group id is updated, so duplicates loaded from JSON all stay in
        // step.
        for (int i = 0; i < groups.size(); i++) {
            Bundle bundle = groups.get(i);
            if (bundle.getInt("groupId") == groupId) {
                bundle.putBoolean("isAdmin", newBundle.getBoolean("isAdmin"));
                bundle.putBoolean("isBanned", newBundle.getBoolean("isBanned"));
                bundle.putInt("flag", newBundle.getInt("flag"));
                isNewGroup = false;
            }
        }

        if (isNewGroup) {
            groups.add(newBundle);
        }

    }

    public final void loadGroups(String json) {
        // Null or empty input keeps the current groups rather than clearing them.
        if (json == null || json.isEmpty())
            return;
        ArrayList<Bundle> bundles = new ArrayList<>();
        try {
            JSONArray bundleArray = new JSONArray(json);
            for (int i = 0; i < bundleArray.length(); i++) {
                JSONObject bundleObject = bundleArray.getJSONObject(i);
                bundles.add(TargetColors.toBundle(bundleObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a parse error the groups read before the failure replace the list, so a bad entry
        // drops it and all later ones.
        groups = bundles;
    }

    public final String groupsToJson() {
        JSONArray bundleArray = new JSONArray();
        for (Bundle groupBundle : groups) {
            Set<String> keys = groupBundle.keySet();
            JSONObject bundleObject = new JSONObject();
            for (String key : keys) {
                try {
                    bundleObject.put(key, TargetColors.toJsonValue(groupBundle.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            bundleArray.put(bundleObject);
        }
        return bundleArray.toString();
    }

    public final void removeGroup(int groupId) {
        for (int i = 0; i < groups.size(); i++) {
            Bundle groupBundle = groups.get(i);
            // Removing by index shifts the next element into slot i, so i is stepped back to check
            // that element too.
            if (groupBundle.getInt("groupId") == groupId)
                groups.remove(i--);
        }
    }

    /**
     * An unknown group gives false, and only the first matching bundle is read.
     */
    public final boolean isAdminOf(int groupId) {
        boolean isAdmin = false;
        for (int i = 0; i < groups.size(); i++) {
            Bundle groupBundle = groups.get(i);
            if (groupBundle.getInt("groupId") == groupId) {
                isAdmin = groupBundle.getBoolean("isAdmin");
                break;
            }
        }
        return isAdmin;
    }

    public final int getGroupFlag(int groupId) {
        // -1 is returned when no group with this id is held.
        int flag = -1;
        for (int i = 0; i < groups.size(); i++) {
            Bundle groupBundle = groups.get(i);
            if (groupBundle.getInt("groupId") == groupId) {
                flag = groupBundle.getInt("flag");
                break;
            }
        }
        return flag;
    }

    public final boolean hasGroups() {
        return groups.size() > 0;
    }

    public final ArrayList<Integer> getGroupIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            ids.add(groups.get(i).getInt("groupId"));
        }
        return ids;
    }

    public final void saveSubscribed(boolean isSubscribed, Context context){

        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    "GeneralPreferences", Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The key includes the target id, so a target with id -1 shares one setting with every
        // other unsaved target.
        editor.putBoolean("doSubscribe_" + targetId, isSubscribed);
        editor.apply();

    }

    public final boolean isSubscribed(Context context){

        if (prefs == null) {
            prefs = context.getSharedPreferences(
                    "GeneralPreferences",
                    Context.MODE_PRIVATE);
        }

        // Targets count as subscribed until false has been saved for them.
        return prefs.getBoolean("doSubscribe_" + targetId, true);
    }

    public boolean isPinned() {
        return false;
    }

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enabled);

    /**
     * Indicate if this target is special.
     *
     * @return true should this target be special.
     */
    public boolean isSpecial() {
        return false;
    }

    public final boolean isPin() {
        // Kind 112 is the kind PinTarget passes to its constructor.
        return kind == 112;
    }

    public final boolean isZone() {
        switch (kind) {
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    public final boolean isBeacon() {
        return kind == 24;
    }
    public boolean isTrackable() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isMovable() {
        return false;
    }

    public boolean isShareable() {
        return false;
    }

    public boolean isSelected() {
        return false;
    }

    public boolean isDraggable() {
        return false;
    }

    public boolean isVisibleOnMap() {
        return false;
    }

    public boolean isClickable() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isRemovable() {
        return false;
    }

    public boolean isHighlighted() {
        return false;
    }

    public boolean matchesName(String name) {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean matchesLabel(String label) {
        return false;
    }

    public boolean isDirty() {
        return false;
    }

    public boolean needsSync() {
        return false;
    }

    public String getNote() {
        return null;
    }

    public boolean isOwnedBy(int ownerId) {
        return false;
    }

    public abstract String getTitle();

    public boolean isReady() {
        return false;
    }

    public boolean hasError() {
        return false;
    }

    public abstract LiveData getLiveData();

    public SubmittalData getSubmittal() {
        return null;
    }

    public int getRank() {
        return -1;
    }

    public List<TrackData> getTracks() {
        return null;
    }

    public boolean hasExtraInfo() {
        return false;
    }

    public boolean isInfoVisible() {
        return false;
    }

    public int getStatusCode() {
        return -1;
    }

    public int getSortKey() {
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // other names of the values above

    public final int getId() {
        return targetId;
    }

    public final int getTargetData() {
        return targetId;
    }

    public final int getType() {
        return kind;
    }

    public final boolean isType(int targetKind) {
        return matchesKind(targetKind);
    }

    /**
     * Profile id of the device (DeviceRegistry), the sort key of trackers; -1 for other targets.
     */
    public final int getDeviceType() {
        return getSortKey();
    }

    public final int getProfileId() {
        return getSortKey();
    }

    public final int getPacketType() {
        return getSortKey();
    }

    public final String getDisplayName() {
        return label;
    }

    /**
     * The title, which is the phone number of trackers.
     */
    public final String getPhoneNumber() {
        return getTitle();
    }

    /**
     * Only trackers keep a phone number; other targets ignore it.
     */
    public void setPhoneNumber(String phoneNumber) {
    }

    public final String getEmgMessage() {
        return description;
    }

    public final int getIconType() {
        return iconIndex;
    }

    public final void setIconId(int iconIndex) {
        setIconIndex(iconIndex);
    }

    public final Bitmap getMarkerBitmap(Context context) {
        return getIcon(context);
    }

    public final int getLineType() {
        return getDrawFlags();
    }

    public final void setLineType(int type) {
        onKindChanged(type);
    }

    public final void setType(int type) {
        onKindChanged(type);
    }

    /**
     * Area style of an Oma riista area.
     */
    public final void setOmr(int style) {
        onKindChanged(style);
    }

    public final boolean hasFlag(int flag) {
        return (getDrawFlags() & flag) != 0;
    }

    public final JSONObject getAreaData() {
        return data;
    }

    public final JSONObject getOmrJson() {
        return data;
    }

    public final boolean isOmaRiistaArea() {
        return hasAreaId();
    }

    public final BaseTarget getGroupData() {
        return this;
    }

    public final boolean isGroupMember() {
        return hasGroups();
    }

    public final void setGroupRole(int groupId, int flag) {
        updateGroup(groupId, flag);
    }

    /**
     * Membership of a group task row: the group number and its shared-data flag.
     */
    public final void setDataSharedNumber(int groupNumber, int flag) {
        updateGroup(groupNumber, flag);
    }

    public final void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public final SyncData getSyncState() {
        return sync;
    }

    public final SubmittalData getObservation() {
        return getSubmittal();
    }

    public final SubmittalData getSubmittals() {
        return getSubmittal();
    }

    public final void setSubscribed(boolean isSubscribed, Context context) {
        saveSubscribed(isSubscribed, context);
    }

    // ---------------------------------------------------------------------------------------------
    // live data

    public final LiveData getLiveInfo() {
        return getLiveData();
    }

    public final LiveData getDeviceProfile() {
        return getLiveData();
    }

    /**
     * The owner's user data. A target with no live data of its own (waypoint, line, route, area)
     * is the own user's when made on the phone or synced with the own user as its owner, else the
     * user data of the friend the sync names as its owner (null for one not stored).
     */
    public final LiveData getOwnerInfo() {
        TargetService service = TRSWApplication.getTargetService();
        LiveData own = service != null ? service.getTargetLiveData() : null;
        if (getLiveData() == null && own != null && (sync.getInterval() == -1 || sync.getInterval() == own.getUserId())) {
            return own;
        }
        if (getLiveData() == null && service != null && service.getTargetStateById(sync.getInterval()) != null) {
            return service.getTargetStateById(sync.getInterval()).getLiveData();
        }
        return getLiveData();
    }

    public final LiveData getInfo() {
        return getLiveData();
    }

    public final LiveData getPublisher() {
        return getLiveData();
    }

    public final LiveData getTaskInfo() {
        return getLiveData();
    }

    public final LiveData getTargetInfo() {
        return getLiveData();
    }

    /**
     * The name its callers show for the target (the SIM balance alert, an SMS command's
     * recipient); the live password is getLiveData().getPassword().
     */
    public final String getPassword() {
        return getDisplayLabel();
    }

    /**
     * Publish name of the live device, used to match partner data; empty for a target without
     * one (the own position, a pin), which matches none.
     */
    public final String getSerial() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.getPublishName() != null ? liveData.getPublishName() : "";
    }

    /**
     * A tracker (kinds 1, 2 and 16) with a live device id.
     */
    public final boolean isLiveTarget() {
        LiveData liveData = getLiveData();
        return (kind == 1 || kind == 2 || kind == 16) && liveData != null
                && liveData.getDeviceId() != -1;
    }

    public final boolean isLive() {
        return isLiveTarget();
    }

    public final boolean isOnline() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.isCore();
    }

    public final boolean isLiveEnabled() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.isLiveEnabled();
    }

    public final boolean hasLiveProfile() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.isValid();
    }

    public final boolean hasUserData() {
        return hasLiveProfile();
    }

    /**
     * User data counts as asked while the live data is marked ready.
     */
    public final boolean isUserDataAsked() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.isReady();
    }

    public final boolean isPending() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.isPending();
    }

    /**
     * The subscription was stopped (status 205).
     */
    public final boolean isRemoved() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.getStatus() == 205;
    }

    /**
     * The own password is known.
     */
    public final boolean hasFullAccess() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.isOwned();
    }

    /**
     * Only the observe password is known.
     */
    public final boolean hasLimitedAccess() {
        LiveData liveData = getLiveData();
        return liveData != null && !liveData.isOwned() && liveData.getObservePassword() != null
                && liveData.getObservePassword().length() > 0;
    }

    public final boolean isObserved() {
        return hasLimitedAccess();
    }

    public final boolean isOwnDevice() {
        return hasFullAccess();
    }

    public final boolean hasTrackerSim() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.isTele2();
    }

    /**
     * The operator of the device is known.
     */
    public final boolean isOperatorChecked() {
        LiveData liveData = getLiveData();
        return liveData != null && liveData.getOperatorName() != null;
    }

    // ---------------------------------------------------------------------------------------------
    // kind

    public final boolean isDevice() {
        return kind == 1;
    }

    public final boolean isFriend() {
        return kind == 2;
    }

    public final boolean isOwnTarget() {
        return kind == 16;
    }

    public final boolean isTrackTarget() {
        return kind == 2056;
    }

    /**
     * Trackers that can be replaced by a live target with the same device.
     */
    public final boolean isReplaceable() {
        return kind == 1 || kind == 2;
    }

    public final boolean isPollable() {
        return isDevice();
    }

    public final boolean hasAlternateIcon() {
        return isDevice();
    }

    /**
     * 1 for live trackers, which offer the live tracking and beeper actions; otherwise 0.
     */
    public final int getEdition() {
        return isLiveTarget() ? 1 : 0;
    }

    public final boolean isCallable() {
        String phoneNumber = getPhoneNumber();
        return phoneNumber != null && phoneNumber.length() > 0;
    }

    public final boolean isVisible() {
        return isVisibleOnMap();
    }

    public final boolean isSafetyVisible() {
        return isEnabled();
    }

    /**
     * Shared with groups or friends.
     */
    public final boolean isShared() {
        return !sync.parseIdList().isEmpty() || !sync.parsePairIdList().isEmpty();
    }

    /**
     * No other owner is recorded for the shared target.
     */
    public final boolean isOwner() {
        return sync.getInterval() == -1 || sync.getInterval() == ownerId;
    }

    public final boolean isDemo() {
        return demo;
    }

    public final void setDemo(boolean demo) {
        this.demo = demo;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final boolean isImported() {
        return imported;
    }

    public final boolean isPhoneNumberHidden() {
        return phoneNumberHidden;
    }

    // ---------------------------------------------------------------------------------------------
    // track and location

    public final TrackData getTrackData() {
        return getTrack();
    }

    public final boolean hasTrack() {
        TrackData track = getTrack();
        return track != null && track.hasPoints();
    }

    /**
     * The newest point of the track, or the start point of targets without a track.
     */
    public final TrackPoint getLastPoint() {
        TrackData track = getTrack();
        return track != null ? track.getFirstPoint() : getStartPoint();
    }

    public final TrackPoint getTrackPoint() {
        return getLastPoint();
    }

    public final DeviceInfo getDeviceInfo() {
        TrackPoint point = getLastPoint();
        return point != null ? point.getDeviceInfo() : new DeviceInfo();
    }

    public final GeoPoint getGeoPoint() {
        return getLocation();
    }

    public final GeoPoint getPosition() {
        return getLocation();
    }

    // ---------------------------------------------------------------------------------------------
    // state kept per target

    public final boolean isSmsPositioningAllowed() {
        return smsPositioningAllowed;
    }

    public final void setSmsPositioningAllowed(boolean allowed) {
        smsPositioningAllowed = allowed;
    }

    public final boolean isSimBalanceAlertShown() {
        return simBalanceAlertShown;
    }

    public final void markSimBalanceAlertShown() {
        simBalanceAlertShown = true;
    }

    public final boolean hasSubscriptionKey() {
        return subscriptionKey != null;
    }

    public final void setSubscriptionKey(String subscriptionKey) {
        this.subscriptionKey = subscriptionKey;
    }

    /**
     * Tracking state; -1 when not tracking.
     */
    public final void setTrackingState(int trackingState) {
        this.trackingState = trackingState;
    }

    public final boolean isTracked() {
        return trackingState != -1;
    }

    public final boolean isUpdating() {
        return updating;
    }

    public final void setUpdating(boolean updating) {
        this.updating = updating;
    }

}
