/*
 * Holds one tracker account's live-sharing record: device id, publish and display names, own and
 * observe passwords, registration and subscription status, a few flags and a tag list. The record
 * moves between Parcel, Bundle and other instances. Server replies arrive as Bundles through
 * loadFromBundle, which resets fields whose keys are absent, or through mergeFromBundle, which
 * overwrites only keys that are present and then clears the pending flag; toBundle writes most of
 * the same keys back. copyFrom merges another record but keeps current strings where the source
 * holds null. The alias getters and setters at the end read or write the same few fields under
 * other names, and save hands the matching tracker from TargetService to TargetDatabase.
 */
package com.talratec.android.tracker.target.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetDatabase;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.TrackerBase;

import java.io.Serializable;
import java.util.ArrayList;

public class LiveData implements Parcelable, Serializable
{
	/**
	 * -1 means no device id is known yet; isValid rejects it, and loadFromBundle falls back to it
	 * when the deviceid key is missing.
	 */
	private int deviceId = -1;
	private String publishName = null;
	private String displayName = null;
	private String ownPassword = null;
	private String observePassword = null;
	/**
	 * Only the value 1 counts as registered (markRegistered, isRegistered, isLiveRegistered); -1
	 * means unset.
	 */
	private int regStatus = -1;
	private boolean allowObserving = false;
	private boolean core = false;
	/**
	 * Subscription status code, with -1 meaning unset; reset and resetSubscription return it to
	 * -1, and markRejected sets 205.
	 */
	private int status = -1;
	/**
	 * The last status set by mergeFromBundle, setSubscriptionStatus or setLogoutStatus; reset and
	 * resetSubscription leave it alone.
	 */
	private int lastStatus = -1;
	private boolean hasError = false;
	private String operatorName = null;
	private String swVersion = null;
	private ArrayList<String> tags = new ArrayList<String>();
	private boolean pending = false;
	private int tele2 = 0; // 1=true, 0=false
	private boolean ignoreGpsTime = false;
	private boolean ready = false; // internal flag
	private long timestamp = -1;
	private boolean enabled = false;
	private boolean hiddenFromMap = false;

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
	 * mirrored in the other or every later field shifts. core, ready, timestamp, enabled and
	 * hiddenFromMap are not in the parcel, so here they keep their field defaults.
	 */
	LiveData(Parcel p)
	{
		super();

		deviceId = p.readInt();
		publishName = p.readString();
		displayName = p.readString();
		ownPassword = p.readString();
		observePassword = p.readString();
		regStatus = p.readInt();
		allowObserving = (p.readInt() == 1);
		status = p.readInt();
		hasError = (p.readInt() == 1);
		operatorName = p.readString();
		swVersion = p.readString();
		tags = p.createStringArrayList();
		pending = (p.readInt() == 1);
		lastStatus = p.readInt();
		tele2 = p.readInt();
		ignoreGpsTime = (p.readInt() == 1);
	}
	/**
	 * Leaves status, lastStatus and tele2 at their defaults of -1, -1 and 0.
	 */
	public LiveData(int deviceId, String publishName, String displayName, String ownPassword, String observePassword,
					int regStatus, boolean allowObserving, boolean ignoreGpsTime)
	{
		super();

		this.deviceId = deviceId;
		this.publishName = publishName;
		this.displayName = displayName;
		this.ownPassword = ownPassword;
		this.observePassword = observePassword;
		this.regStatus = regStatus;
		this.allowObserving = allowObserving;
		swVersion = null;
		this.ignoreGpsTime = ignoreGpsTime;
	}
	public LiveData(int deviceId, String publishName, String displayName, String ownPassword, String observePassword,
		int regStatus, int lastStatus, int tele2, boolean allowObserving, String swVersion, int status, boolean ignoreGpsTime)
	{
		super();

		this.deviceId = deviceId;
		this.publishName = publishName;
		this.displayName = displayName;
		this.ownPassword = ownPassword;
		this.observePassword = observePassword;
		this.regStatus = regStatus;
		this.allowObserving = allowObserving;
		this.swVersion = swVersion;
		this.lastStatus = lastStatus;
		this.tele2 = tele2;
		this.status = status;
		this.ignoreGpsTime = ignoreGpsTime;
	}
	public LiveData()
	{
		super();
	}

	public final void setDeviceId(int deviceId)
	{
		this.deviceId = deviceId;
	}
	public final void setPublishName(String publishName)
	{
		this.publishName = publishName;
	}
	public final void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	public final boolean isReady()
	{
		return ready;
	}
	public final void setReady(boolean ready)
	{
		this.ready = ready;
	}
	public final void markRegistered()
	{
		regStatus = 1;
	}

	public final long getTimestamp()
	{
		return this.timestamp;
	}
	public final void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
	public final void setAllowObserving(boolean allowObserving)
	{
		this.allowObserving = allowObserving;
	}
	public final void setIgnoreGpsTime(boolean ignoreGpsTime)
	{
		this.ignoreGpsTime = ignoreGpsTime;
	}
	public final void setPending(boolean pending)
	{
		this.pending = pending;
	}
	public final int getDeviceId()
	{
		return deviceId;
	}
	public final String getPublishName()
	{
		return publishName;
	}
	public final String getDisplayName()
	{
		return displayName;
	}
	public final String getOwnPassword()
	{
		return ownPassword;
	}
	public final String getObservePassword()
	{
		return observePassword;
	}
	public final int getLastStatus()
	{
		return lastStatus;
	}
	public final int getRegStatus()
	{
		return regStatus;
	}
	public final boolean isAllowObserving()
	{
		return allowObserving;
	}
	public final boolean isIgnoreGpsTime()
	{
		return ignoreGpsTime;
	}
	public final boolean isCore()
	{
		return core;
	}
	public final int getStatus()
	{
		return status;
	}
	public final boolean hasError()
	{
		return hasError;
	}
	public final String getSwVersion()
	{
		return swVersion;
	}
	/**
	 * Same as {@link #getSwVersion()}; the version string profiles check commands against.
	 */
	public final String getProtocolVersion()
	{
		return swVersion;
	}
	public final boolean isPending()
	{
		return pending;
	}
	/**
	 * Strings from newInfo replace the current ones only when they are non-null, while deviceId,
	 * regStatus, allowObserving and lastStatus are always taken; for example, a source with
	 * regStatus -1 resets registration. With immutableDN true the display name stays as it is.
	 * status, hasError, core, pending, tele2 and ignoreGpsTime are not touched.
	 */
	public final void copyFrom(LiveData newInfo, boolean immutableDN)
	{
		if (newInfo != null)
		{
			deviceId = newInfo.deviceId;
			if (newInfo.publishName != null)
				publishName = newInfo.publishName;
			if ((newInfo.displayName != null) && (!immutableDN))
				displayName = newInfo.displayName;
			if (newInfo.ownPassword != null)
				ownPassword = newInfo.ownPassword;
			if (newInfo.observePassword != null)
				observePassword = newInfo.observePassword;
			regStatus = newInfo.regStatus;
			allowObserving = newInfo.allowObserving;
			if (newInfo.operatorName != null)
				operatorName = newInfo.operatorName;
			if (newInfo.swVersion != null)
				swVersion = newInfo.swVersion;
			lastStatus = newInfo.lastStatus;

			// Copies the list, so a later addTag or removeTag on either object leaves the other's
			// tags unchanged.
			if (newInfo.tags != null)
				tags = new ArrayList<String>(newInfo.tags);
		}
	}
	/**
	 * Replaces the record from a Bundle: each absent key resets its field to -1, null or false,
	 * except operatorname and swversion, which keep their current value when absent. status, core
	 * and the other flags are left as they are. Calling it with null data throws
	 * NullPointerException.
	 */
	public final void loadFromBundle(Bundle data)
	{
		if (data.containsKey("deviceid"))
			deviceId = data.getInt("deviceid");
		else
			deviceId = -1;
		if (data.containsKey("publishname"))
			publishName = data.getString("publishname");
		else
			publishName = null;
		if (data.containsKey("displayname"))
			displayName = data.getString("displayname");
		else
			displayName = null;
		if (data.containsKey("ownpasswd"))
			ownPassword = data.getString("ownpasswd");
		else
			ownPassword = null;
		if (data.containsKey("obspasswd"))
			observePassword = data.getString("obspasswd");
		else
			observePassword = null;
		if (data.containsKey("regstatus"))
			regStatus = data.getInt("regstatus");
		else
			regStatus = -1;
		if (data.containsKey("allowobserving"))
			allowObserving = data.getBoolean("allowobserving");
		else
			allowObserving = false;
		if (data.containsKey("operatorname"))
			operatorName = data.getString("operatorname");
		if (data.containsKey("swversion"))
			swVersion = data.getString("swversion");
	}
	
	/**
	 * Overwrites only the fields whose keys are present, then always clears pending, so any merged
	 * reply ends a pending request.
	 */
	public final void mergeFromBundle(Bundle data)
	{
		if (data.containsKey("deviceid"))
			deviceId = data.getInt("deviceid");
		if (data.containsKey("publishname"))
			publishName = data.getString("publishname");
		if (data.containsKey("displayname"))
			displayName = data.getString("displayname");
		if (data.containsKey("ownpasswd"))
			ownPassword = data.getString("ownpasswd");
		if (data.containsKey("obspasswd"))
			observePassword = data.getString("obspasswd");
		if (data.containsKey("regstatus"))
			regStatus = data.getInt("regstatus");
		if (data.containsKey("allowobserving"))
			allowObserving = data.getBoolean("allowobserving");
		if (data.containsKey("core"))
			core = data.getBoolean("core");
		// The status block runs only for bundles without allowobserving, because the block sets
		// allowObserving itself. A Bundle made by toBundle always carries allowobserving, so
		// merging one leaves status, lastStatus and hasError unchanged.
		if (data.containsKey("status") && !data.containsKey("allowobserving"))
		{
			int iStatus = data.getInt("status", -1);
			int iErrorCode = data.getInt("errorcode", -1);
			// A status value of -1 changes nothing. Any other value goes into both status and
			// lastStatus; errorcode 8 sets the error flag and withdraws observing, while any other
			// code, or no code, clears the error and allows observing. For example, status 200
			// with errorcode 8 gives status 200, hasError true and allowObserving false.
			if (iStatus != -1)
			{
				status = iStatus;
				lastStatus = status;
				if (iErrorCode != -1)
				{
					if (iErrorCode == 8)
					{
						hasError = true;
						allowObserving = false;
					}
					else
					{
						hasError = false;
						allowObserving = true;
					}
				}
				else
				{
					hasError = false;
					allowObserving = true;
				}
			}
		}
		// newOwnPasswd is read after ownpasswd, so when both keys are present the new password
		// wins.
		if (data.containsKey("newOwnPasswd"))
			ownPassword = data.getString("newOwnPasswd");
		if (data.containsKey("operatorname"))
		{
			String strOperatorname = data.getString("operatorname");
			// A null or empty operator name leaves the current one in place, unlike swversion,
			// which is taken even when its value is null.
			if ((strOperatorname != null) && (strOperatorname.length() > 0))
				operatorName = strOperatorname;
		}
		if (data.containsKey("swversion"))
			swVersion = data.getString("swversion");
		pending = false;
	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// This field order is the contract with the Parcel constructor; booleans are written as 1
		// or 0.
		dest.writeInt(deviceId);
		dest.writeString(publishName);
		dest.writeString(displayName);
		dest.writeString(ownPassword);
		dest.writeString(observePassword);
		dest.writeInt(regStatus);
		dest.writeInt(allowObserving ? 1 : 0);
		dest.writeInt(status);
		dest.writeInt(hasError ? 1 : 0);
		dest.writeString(operatorName);
		dest.writeString(swVersion);
		dest.writeStringList(tags);
		dest.writeInt(pending ? 1 : 0);
		dest.writeInt(lastStatus);
		dest.writeInt(tele2);
		dest.writeInt(ignoreGpsTime ? 1 : 0);
	}

	public static final Parcelable.Creator<LiveData> CREATOR = new Parcelable.Creator<LiveData>()
	{
		@Override
		public final LiveData createFromParcel(Parcel source)
		{
			LiveData result = new LiveData(source);
			return result;
		}

		@Override
		public final LiveData[] newArray(int size)
		{
			return new LiveData[size];
		}
	};
	/**
	 * @return LiveData as Bundle object, or null without a publish name
	 */
	public final Bundle toBundle()
	{
		if (this.publishName != null)
		{
			// swVersion, core, pending, ready, timestamp and tags are not written to the Bundle.
			Bundle result = new Bundle();
			result.putInt("deviceid", deviceId);
			result.putString("publishname", publishName);
			result.putString("displayname", displayName);
			result.putString("ownpasswd", ownPassword);
			result.putString("obspasswd", observePassword);
			result.putInt("regstatus", regStatus);
			result.putBoolean("allowobserving", allowObserving);
			result.putInt("status", status);
			// hasError is written as errorcode 8, the value mergeFromBundle maps back to an error;
			// otherwise -1, which it treats as no code.
			result.putInt("errorcode", hasError ? 8 : -1);
			result.putString("operatorname", operatorName);
			result.putInt("laststatus", lastStatus);
			result.putInt("istele2", tele2);
			result.putBoolean("ignoregpstime", ignoreGpsTime);
			return result;
		}
		return null;
	}
	/**
	 * Prefers the own password when it is non-empty; otherwise it returns the observe password
	 * even if that is empty, so callers that need a usable key check the length, as isValid does.
	 */
	public final String getPassword()
	{
		if ((ownPassword != null) && (ownPassword.length() > 0))
			return ownPassword;
		else if (observePassword != null)
			return observePassword;
		return null;
	}
	/**
	 * True only with a device id other than -1, a non-empty publish name and a non-empty password
	 * from getPassword. An empty own password with a non-empty observe password still passes
	 * through the second branch of getPassword.
	 */
	public final boolean isValid()
	{
		return ((deviceId != -1) && (publishName != null)
				&& (publishName.length() > 0) && (getPassword() != null) && (getPassword().length() > 0));
	}
	public final void setCore(boolean core)
	{
		this.core = core;
	}
	public final void setHasError(boolean hasError)
	{
		this.hasError = hasError;
	}
	public final void setStatus(int status)
	{
		this.status = status;
	}
	/**
	 * Clears only the live state; lastStatus, pending and the identity fields are kept.
	 */
	public final void reset()
	{
		core = false;
		status = -1;
		hasError = false;
	}
	/**
	 * Sets status 205, which getSubscriptionStatus documents as stopped, and drops the core and
	 * error flags.
	 */
	public final void markRejected()
	{
		core = false;
		status = 205;
		hasError = false;
	}
	public final int getTele2()
	{
		return tele2;
	}
	public final void setTele2(int tele2)
	{
		this.tele2 = tele2;
	}
	public final boolean isTele2()
	{
		return tele2 == 1;
	}
	public final String getOperatorName()
	{
		return operatorName;
	}

	public final void addTag(String tag)
	{
		// Tags added here stay unique, so the single removal in removeTag takes such a tag out
		// entirely.
		if (!this.tags.contains(tag))
			this.tags.add(tag);
	}
	public final void removeTag(String tag)
	{
		this.tags.remove(tag);
	}
	public final boolean hasTag(String tag)
	{
		return tags.contains(tag);
	}
	public final int getTagCount()
	{
		return tags.size();
	}

	// ---------------------------------------------------------------------------------------------
	// other names of the values above

	public final Bundle getBundle()
	{
		return toBundle();
	}
	public final Bundle getUserData()
	{
		return toBundle();
	}
	public final String getName()
	{
		return displayName;
	}
	public final String getFullName()
	{
		return displayName;
	}
	public final String getObserverName()
	{
		return displayName;
	}
	public final void setName(String name)
	{
		displayName = name;
	}
	public final int getId()
	{
		return deviceId;
	}
	public final int getLiveId()
	{
		return deviceId;
	}
	public final int getServerId()
	{
		return deviceId;
	}
	public final int getTrackerId()
	{
		return deviceId;
	}
	/**
	 * The user's id: the device id of its user data (for the own user data, the own user's id).
	 */
	public final int getUserId()
	{
		return deviceId;
	}
	/**
	 * The id of the user who owns the device: the own user's id when this is the own user data or
	 * carries the device's own password (the device is the user's), else this user data's user id.
	 */
	public final int getOwnerId()
	{
		// When no TargetService is running, the result falls back to this record's own device id.
		TargetService service = TRSWApplication.getTargetService();
		return service != null && (isOwned() || this == service.getTargetLiveData()) ? service.getTargetLiveData().getUserId() : getUserId();
	}
	/**
	 * Device id of a group task row.
	 */
	public final void setSharedNumber(int sharedNumber)
	{
		deviceId = sharedNumber;
	}
	public final String getUserName()
	{
		return publishName;
	}
	public final String getShareName()
	{
		return publishName;
	}
	public final String getLiveUser()
	{
		return publishName;
	}
	/**
	 * Publish name of a group task row.
	 */
	public final void setTaskId(String taskId)
	{
		publishName = taskId;
	}
	public final String getLiveKey()
	{
		return getPassword();
	}
	public final String getOwnerPassword()
	{
		return ownPassword;
	}
	public final String getObserverPassword()
	{
		return observePassword;
	}
	public final String getViewerPassword()
	{
		return observePassword;
	}
	public final String getUserKey()
	{
		return observePassword;
	}
	public final String getProfileId()
	{
		return observePassword;
	}
	/**
	 * The observe password the subscription was made with.
	 */
	public final String getSubscriptionName()
	{
		return observePassword;
	}
	public final String getSubscriptionId()
	{
		return observePassword;
	}
	public final String getSoftwareVersion()
	{
		return swVersion;
	}
	public final String getVersion()
	{
		return swVersion;
	}
	public final int getLoginState()
	{
		return regStatus;
	}
	public final boolean isRegistered()
	{
		return regStatus == 1;
	}
	public final boolean isLiveRegistered()
	{
		return regStatus == 1;
	}
	public final int getLastMessageType()
	{
		return lastStatus;
	}
	public final int getLogoutStatus()
	{
		return lastStatus;
	}
	public final void setLogoutStatus(int status)
	{
		lastStatus = status;
	}
	/**
	 * Subscription status: 200 subscribed, 201 hidden, 205 stopped, 403 denied.
	 */
	public final int getSubscriptionStatus()
	{
		return status;
	}
	/**
	 * The status the permission check finds, kept as the last status too, as mergeFromBundle keeps a status the server answers.
	 */
	public final void setSubscriptionStatus(int status)
	{
		this.status = status;
		lastStatus = status;
	}
	public final boolean isSubscribed()
	{
		return status == 200;
	}
	public final boolean isSubscriptionPending()
	{
		return pending;
	}
	/**
	 * lastStatus is kept, so the last answer stays readable through getLogoutStatus.
	 */
	public final void resetSubscription()
	{
		status = -1;
		pending = false;
	}
	public final boolean isActive()
	{
		return core;
	}
	public final boolean isOnline()
	{
		return core;
	}
	public final boolean isGpsTimestampIgnored()
	{
		return ignoreGpsTime;
	}
	public final void setGpsTimestampIgnored(boolean ignoreGpsTime)
	{
		this.ignoreGpsTime = ignoreGpsTime;
	}
	public final boolean isLocationShared()
	{
		return allowObserving;
	}
	public final boolean isShareLocation()
	{
		return allowObserving;
	}
	public final boolean isObservationAllowed()
	{
		return allowObserving;
	}
	public final void setLocationShared(boolean shared)
	{
		allowObserving = shared;
	}
	/**
	 * setModified and setUpToDate both write the single ready flag, so a later call of either
	 * overrides the other.
	 */
	public final void setModified(boolean modified)
	{
		ready = modified;
	}
	public final void setUpToDate(boolean upToDate)
	{
		ready = upToDate;
	}
	public final void setMsisdnState(int state)
	{
		// Only the value 1 makes isTele2 true.
		tele2 = state;
	}
	/**
	 * Live requests can be sent: device id, publish name and a password are known.
	 */
	public final boolean isLiveEnabled()
	{
		return isValid();
	}
	public final boolean isRefreshable()
	{
		return isValid();
	}
	/**
	 * The own password is known, so the device belongs to this user.
	 */
	public final boolean isOwned()
	{
		return ownPassword != null && ownPassword.length() > 0;
	}
	/**
	 * setShowInMap(false) and setHiddenFromMap(true) give the same state. hiddenFromMap is not
	 * parceled, bundled or copied by copyFrom, so it is held only by this instance.
	 */
	public final void setShowInMap(boolean show)
	{
		hiddenFromMap = !show;
	}
	public final void setHiddenFromMap(boolean hidden)
	{
		hiddenFromMap = hidden;
	}
	/**
	 * False once the permission check found that the account stopped sharing its location.
	 */
	public final boolean isShownInMap()
	{
		return !hiddenFromMap;
	}
	/**
	 * Tags the device as hidden by the named group.
	 */
	public final void setHiddenByGroup(String groupName)
	{
		addTag(groupName);
	}
	/**
	 * Stores the tracker with this device id.
	 */
	public final void save()
	{
		// Does nothing when the service is not running or holds no tracker for deviceId. It passes
		// the service's tracker to updateLiveUserData, not this object.
		TargetService service = TRSWApplication.getTargetService();
		if (service != null)
		{
			TrackerBase owner = service.getTargetStateById(deviceId);
			if (owner != null)
				TargetDatabase.getInstance().updateLiveUserData(owner);
		}
	}
}
