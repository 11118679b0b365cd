package com.talratec.android.tracker.target.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.io.Serializable;

/**
 * Device values attached to a track point: battery, satellites, GSM signal, barking and movement,
 * the network name, the software version, the position of the message and a file path. The first
 * eight values are the point columns of a track table. Several getters answer the same value
 * under the names their screens use (getSubId, getRpm and getSpeedCodes are all the battery
 * level). Every int is -1 and every reference null until set.
 */
public class DeviceInfo implements Parcelable, Serializable {

  private int odometer = -1;
  private int battery = -1;
  private int satellites = -1;
  private int gsmSignal = -1;
  private int barksPerMin = -1;
  private int barksPerMin2 = -1;
  private int movementLevel = -1;
  private int movementAlert = -1;
  private int barkStatus = -1;
  private int barkDuration = -1;
  private int elapsedTime = -1;
  private int statusCode = -1;
  private int gpsSatellites = -1;
  private int glonassSatellites = -1;
  private int antennaType = -1;
  private int mcc = -1;
  private int mnc = -1;
  private String networkName = null;
  private String version = null;
  private String deviceId = null;
  private GeoPointGPS position = null;

  public DeviceInfo() {
  }

  /**
   * Values in the order of the track table columns gps_odometer, battery, used_satellites,
   * gsm_signal, barks_per_min, barks_per_min_2, movement_level and movement_alert.
   */
  public DeviceInfo(int odometer, int battery, int satellites, int gsmSignal, int barksPerMin,
      int barksPerMin2, int movementLevel, int movementAlert) {
    this.odometer = odometer;
    this.battery = battery;
    this.satellites = satellites;
    this.gsmSignal = gsmSignal;
    this.barksPerMin = barksPerMin;
    this.barksPerMin2 = barksPerMin2;
    this.movementLevel = movementLevel;
    this.movementAlert = movementAlert;
  }

  /**
   * Reads the values in the order writeToParcel writes them.
   */
  private DeviceInfo(Parcel parcel) {
    odometer = parcel.readInt();
    battery = parcel.readInt();
    satellites = parcel.readInt();
    gsmSignal = parcel.readInt();
    barksPerMin = parcel.readInt();
    barksPerMin2 = parcel.readInt();
    movementLevel = parcel.readInt();
    movementAlert = parcel.readInt();
    barkStatus = parcel.readInt();
    barkDuration = parcel.readInt();
    elapsedTime = parcel.readInt();
    statusCode = parcel.readInt();
    gpsSatellites = parcel.readInt();
    glonassSatellites = parcel.readInt();
    antennaType = parcel.readInt();
    mcc = parcel.readInt();
    mnc = parcel.readInt();
    networkName = parcel.readString();
    version = parcel.readString();
    deviceId = parcel.readString();
    position = parcel.readParcelable(GeoPointGPS.class.getClassLoader());
  }

  public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
    @Override
    public DeviceInfo createFromParcel(Parcel parcel) {
      return new DeviceInfo(parcel);
    }

    @Override
    public DeviceInfo[] newArray(int size) {
      return new DeviceInfo[size];
    }
  };

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(odometer);
    parcel.writeInt(battery);
    parcel.writeInt(satellites);
    parcel.writeInt(gsmSignal);
    parcel.writeInt(barksPerMin);
    parcel.writeInt(barksPerMin2);
    parcel.writeInt(movementLevel);
    parcel.writeInt(movementAlert);
    parcel.writeInt(barkStatus);
    parcel.writeInt(barkDuration);
    parcel.writeInt(elapsedTime);
    parcel.writeInt(statusCode);
    parcel.writeInt(gpsSatellites);
    parcel.writeInt(glonassSatellites);
    parcel.writeInt(antennaType);
    parcel.writeInt(mcc);
    parcel.writeInt(mnc);
    parcel.writeString(networkName);
    parcel.writeString(version);
    parcel.writeString(deviceId);
    parcel.writeParcelable(position, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Takes the device values of a parsed message; values the message does not carry are left as
   * they are.
   */
  public final void readFrom(IncomingMessage msg) {
    if (msg == null) {
      return;
    }
    DeviceInfoMSG device = msg;
    DeviceInfo values = new DeviceInfo();
    values.odometer = device.getOdometer();
    values.battery = msg.getBattery();
    values.satellites = msg.getSatellites();
    values.gsmSignal = msg.getGsmSignal();
    values.barksPerMin = msg.getBarkRate();
    values.barkStatus = msg.getBarkStatus();
    values.barkDuration = msg.getBarkPeriod();
    values.movementLevel = msg.getDogState();
    values.networkName = device.getNetworkName();
    values.version = msg.getSoftwareVersion();
    values.position = msg.getLocation();
    merge(values);
  }

  /**
   * Takes every value that is set (not -1 or null) in the other info.
   */
  public final void merge(DeviceInfo other) {
    if (other == null) {
      return;
    }
    if (other.odometer != -1) odometer = other.odometer;
    if (other.battery != -1) battery = other.battery;
    if (other.satellites != -1) satellites = other.satellites;
    if (other.gsmSignal != -1) gsmSignal = other.gsmSignal;
    if (other.barksPerMin != -1) barksPerMin = other.barksPerMin;
    if (other.barksPerMin2 != -1) barksPerMin2 = other.barksPerMin2;
    if (other.movementLevel != -1) movementLevel = other.movementLevel;
    if (other.movementAlert != -1) movementAlert = other.movementAlert;
    if (other.barkStatus != -1) barkStatus = other.barkStatus;
    if (other.barkDuration != -1) barkDuration = other.barkDuration;
    if (other.elapsedTime != -1) elapsedTime = other.elapsedTime;
    if (other.statusCode != -1) statusCode = other.statusCode;
    if (other.gpsSatellites != -1) gpsSatellites = other.gpsSatellites;
    if (other.glonassSatellites != -1) glonassSatellites = other.glonassSatellites;
    if (other.antennaType != -1) antennaType = other.antennaType;
    if (other.mcc != -1) mcc = other.mcc;
    if (other.mnc != -1) mnc = other.mnc;
    if (other.networkName != null) networkName = other.networkName;
    if (other.version != null) version = other.version;
    if (other.deviceId != null) deviceId = other.deviceId;
    if (other.position != null) position = other.position;
  }

  // ---------------------------------------------------------------------------------------------
  // odometer (gps_odometer)

  public final int getOdometer() {
    return odometer;
  }

  public final int getMainId() {
    return odometer;
  }

  public final void setMainId(int odometer) {
    this.odometer = odometer;
  }

  // ---------------------------------------------------------------------------------------------
  // battery level in percent (battery)

  public final int getBatteryLevel() {
    return battery;
  }

  public final int getSubId() {
    return battery;
  }

  public final int getRpm() {
    return battery;
  }

  public final int getSpeedCodes() {
    return battery;
  }

  public final void setSubId(int battery) {
    this.battery = battery;
  }

  // ---------------------------------------------------------------------------------------------
  // satellites in use (used_satellites)

  public final int getSatelliteCount() {
    return satellites;
  }

  public final int getCarrierCode() {
    return satellites;
  }

  public final int getFuelLevel() {
    return satellites;
  }

  public final void setCarrierCode(int satellites) {
    this.satellites = satellites;
  }

  public final int getGpsSatellites() {
    return gpsSatellites;
  }

  public final int getGlonassSatellites() {
    return glonassSatellites;
  }

  // ---------------------------------------------------------------------------------------------
  // GSM signal 0-31 (gsm_signal)

  public final int getGsmSignal() {
    return gsmSignal;
  }

  public final int getNetworkType() {
    return gsmSignal;
  }

  public final int getInputVoltage() {
    return gsmSignal;
  }

  public final void setNetworkType(int gsmSignal) {
    this.gsmSignal = gsmSignal;
  }

  public final String getNetworkName() {
    return networkName;
  }

  public final String getServiceLevel() {
    return networkName;
  }

  public final int getMcc() {
    return mcc;
  }

  public final int getMnc() {
    return mnc;
  }

  public final int getAntennaType() {
    return antennaType;
  }

  // ---------------------------------------------------------------------------------------------
  // barks per minute (barks_per_min, barks_per_min_2)

  public final int getBarkRate() {
    return barksPerMin;
  }

  public final int getBarkFrequency() {
    return barksPerMin;
  }

  public final int getSimSlot() {
    return barksPerMin;
  }

  public final int getPhoneCommand() {
    return barksPerMin;
  }

  public final int isWifiEnabled() {
    return barksPerMin;
  }

  /**
   * Barks per minute of the second sensor.
   */
  public final int getBarkRateSecondary() {
    return barksPerMin2;
  }

  public final int getBarkFrequencySecondary() {
    return barksPerMin2;
  }

  public final int getCellId() {
    return barksPerMin2;
  }

  public final int getGpsAge() {
    return barksPerMin2;
  }

  public final int isCellTracking() {
    return barksPerMin2;
  }

  /**
   * 1 barking, 0 not barking, 0x3F not monitored.
   */
  public final int getBarkStatus() {
    return barkStatus;
  }

  public final int getBarkFlag() {
    return barkStatus;
  }


  /**
   * Device status code; 20 and above mark a fault.
   */
  public final int getStatusCode() {
    return statusCode;
  }

  /**
   * Seconds of the current bark period.
   */
  public final int getBarkDuration() {
    return barkDuration;
  }

  public final int getElapsedTime() {
    return elapsedTime;
  }

  // ---------------------------------------------------------------------------------------------
  // movement (movement_level, movement_alert)

  public final int getMovementCode() {
    return movementLevel;
  }

  public final int getBsic() {
    return movementLevel;
  }

  public final int getMsid() {
    return movementAlert;
  }

  public final int getArfcn() {
    return movementAlert;
  }

  // ---------------------------------------------------------------------------------------------
  // other values

  public final String getVersion() {
    return version;
  }

  /**
   * File path of a recording attached to the point (column filepath).
   */
  public final String getDeviceId() {
    return deviceId;
  }

  public final void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  /**
   * Position of the message these values came with; null for values without a position.
   */
  public final GeoPointGPS getPosition() {
    return position;
  }
}
