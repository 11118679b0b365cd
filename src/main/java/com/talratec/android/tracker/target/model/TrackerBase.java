package com.talratec.android.tracker.target.model;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import com.talratec.android.tracker.target.DeviceRegistry;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.target.utils.TrackData;
import com.talratec.android.tracker.target.utils.TrainingData;
import com.talratec.android.tracker.utils.GeoPoint;

/**
 * Base of the device and person targets (kind 1 tracking devices, kind 2 phone clients, kind 16
 * the own device): a device type (the profile id of the DeviceRegistry), a phone number (the
 * title), live data, the track of received points and a training session. The device settings
 * read by the configuration screens are -1 while unknown.
 */
public abstract class TrackerBase extends BaseTarget {

  /**
   * Points of this tracker, newest first.
   */
  TrackData trackData = new TrackData();

  private int deviceType;
  private String phoneNumber;
  private LiveData liveData = new LiveData();
  private TrainingData trainingData = new TrainingData();

  // device settings
  private int sampleInterval = -1;
  private int sendInterval = -1;
  private int storeInterval = -1;
  private int weakGain = -1;
  private int normalGain = -1;
  private int loudGain = -1;
  private int veryLoudGain = -1;
  private int primaryGain = -1;
  private int secondaryGain = -1;
  private int barkVolumeLevel = -1;
  private int agpsMode = -1;
  private int agpsOnlineMode = -1;
  private int antennaState = -1;
  private boolean relayAlarmCode = false;

  TrackerBase(int targetId, int kind, int deviceType, String label, int fillColor,
      int strokeColor, String phoneNumber, int iconIndex) {
    super(targetId, kind, label, fillColor, strokeColor, iconIndex);
    this.deviceType = deviceType;
    this.phoneNumber = phoneNumber;
  }

  /**
   * Adds a received point to the track and, while a training runs, to the training.
   *
   * @return true if the point was added.
   */
  public boolean addPoint(TrackPoint point) {
    boolean added = trackData.addPoint(point);
    if (added) {
      trainingData.update(point);
    }
    return added;
  }

  /**
   * Takes the live values of a user data bundle (the keys of LiveData.mergeFromBundle) and a
   * "deviceType" the registry knows.
   */
  public void writeToBundle(Bundle bundle, DeviceRegistry registry) {
    if (bundle == null) {
      return;
    }
    if (liveData == null) {
      liveData = new LiveData();
    }
    liveData.mergeFromBundle(bundle);
    int type = bundle.getInt("deviceType", -1);
    if (type != -1 && registry != null && registry.deviceById(type) != null) {
      deviceType = type;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // identity

  /**
   * Artemis devices.
   */
  public final boolean isDeviceType45() {
    return deviceType == 45;
  }

  @Override
  public int getSortKey() {
    return deviceType;
  }

  public final String getTrackerName() {
    return getLabel();
  }

  public final String getTargetName() {
    return getLabel();
  }

  /** The name given in TargetEditorActivity (setName) once there is one, else the label. */
  @Override
  public String getDisplayLabel() {
    return getName() != null ? getName() : label;
  }

  /**
   * The phone number of the tracker.
   */
  @Override
  public String getTitle() {
    return phoneNumber;
  }

  @Override
  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public final int getIconNumber() {
    return getIconIndex();
  }

  /** A tracker is addressed by its phone number (the screens send and look up by it). */
  @Override
  public String getAddress() {
    return phoneNumber;
  }

  @Override
  public boolean matchesName(String publishName) {
    return publishName != null && liveData != null
        && publishName.equals(liveData.getPublishName());
  }

  @Override
  public boolean matchesLabel(String phone) {
    return phone != null && PhoneNumberUtils.compare(phone, phoneNumber);
  }

  /**
   * True when the given live device id is this tracker's; -1 never matches.
   */
  @Override
  public boolean isOwnedBy(int deviceId) {
    return deviceId != -1 && liveData != null && liveData.getDeviceId() == deviceId;
  }

  public final boolean isGroupAdmin(int groupId) {
    return isAdminOf(groupId);
  }

  /**
   * The own device (kind 16); its points carry the phone's GPS time.
   */
  @Override
  public boolean isSpecial() {
    return kind == 16;
  }

  /**
   * True when point ages are measured against the GPS-corrected clock instead of server time.
   */
  public final boolean isBookShown() {
    return isSpecial();
  }

  @Override
  public boolean isVisibleOnMap() {
    return liveData == null || liveData.isShownInMap();
  }

  @Override
  public boolean isTrackable() {
    return true;
  }

  public boolean isRecordable() {
    return false;
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isDisabled() {
    return !enabled;
  }

  // ---------------------------------------------------------------------------------------------
  // live data

  @Override
  public LiveData getLiveData() {
    return liveData;
  }

  public final void setLiveData(LiveData liveData) {
    this.liveData = liveData;
  }

  /**
   * A live device the user owns (its own password and device id are known): the owner's choices
   * (deregister from live, group membership, the Tele2 check) are offered for it.
   */
  @Override
  public boolean isClickable() {
    return liveData != null && liveData.isOwned() && liveData.getDeviceId() != -1;
  }

  public final String getOwnerCode() {
    return liveData != null ? liveData.getOwnPassword() : null;
  }

  // ---------------------------------------------------------------------------------------------
  // track

  @Override
  public TrackData getTrack() {
    return trackData;
  }

  /**
   * The newest point, or null without points.
   */
  @Override
  public TrackPoint getStartPoint() {
    return trackData != null ? trackData.getFirstPoint() : null;
  }

  @Override
  public GeoPoint getLocation() {
    return getStartPoint();
  }

  public final TrackPoint getCurrentPoint() {
    return getStartPoint();
  }

  public final TrackPoint getCurrentTrackPoint() {
    return getStartPoint();
  }

  public final TrackPoint getLastTrackPoint() {
    return getStartPoint();
  }

  // ---------------------------------------------------------------------------------------------
  // training

  public final TrainingData getTrainingData() {
    return trainingData;
  }

  public final void resetTrainingData() {
    trainingData = new TrainingData();
  }

  // ---------------------------------------------------------------------------------------------
  // device settings

  public final int getSampleInterval() {
    return sampleInterval;
  }

  public final int getSendInterval() {
    return sendInterval;
  }

  public final int getStoreInterval() {
    return storeInterval;
  }

  public final int getWeakGain() {
    return weakGain;
  }

  public final int getNormalGain() {
    return normalGain;
  }

  public final int getLoudGain() {
    return loudGain;
  }

  public final int getVeryLoudGain() {
    return veryLoudGain;
  }

  public final int getPrimaryGain() {
    return primaryGain;
  }

  public final int getSecondaryGain() {
    return secondaryGain;
  }

  /**
   * 1 weak, 2 normal, 3 loud, 4 very loud.
   */
  public final int getBarkVolumeLevel() {
    return barkVolumeLevel;
  }

  public final int getAgpsMode() {
    return agpsMode;
  }

  public final int getAgpsOnlineMode() {
    return agpsOnlineMode;
  }

  public final int getAntennaState() {
    return antennaState;
  }

  /**
   * True when the alarm code is to be sent through the live relay.
   */
  public final boolean usesRelayAlarmCode() {
    return relayAlarmCode;
  }
}
