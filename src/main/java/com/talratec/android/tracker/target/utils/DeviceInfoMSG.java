package com.talratec.android.tracker.target.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.R;

/**
 * Device values carried by a parsed device message (base of IncomingMessage). The TTP and MPTP
 * parsers fill them through setters named after their own wire fields, several of which land in
 * the same value: for example the MPTP battery token (setData) and the TTP battery entry
 * (setBatteryPercent) are both read back by getBattery. Every int is -1 and every string null
 * until set; the values are parcelled in a fixed order ahead of the IncomingMessage fields.
 */
public abstract class DeviceInfoMSG implements Parcelable {

  /**
   * AGPS mode of an AGPS reply: 1 AGPS, 2 AGPS online.
   */
  protected int msgType = -1;

  // status values
  private int battery = -1;
  private int satellites = -1;
  private int gsmSignal = -1;
  private int fixQuality = -1;
  private int heading = -1;
  private String networkName = null;

  // bark and dog values
  private int barkStatus = -1;
  private int barkPeriod = -1;
  private int barkRate = -1;
  private int barkVolume = -1;
  private int dogState = -1;
  private int barkGainScale1 = -1;
  private int barkGainScale2 = -1;
  private int barkGainScale3 = -1;
  private int barkGainScale4 = -1;

  // AGPS reply (type 111)
  private int agpsState = -1;
  private int agpsUpdateState = -1;
  private int agpsErrorCode = -1;
  private int agpsSubErrorCode = -1;
  private int agpsResponseTime = -1;
  private int agpsValidityTime = -1;

  // voice record reply (type 115)
  private int voiceRecordState = -1;
  private int voiceRecordCode = -1;

  // tracking request reply (type 114)
  private int trackingType = -1;
  private int trackingTrigger = -1;
  private int trackingOrder = -1;
  private int trackingLimit = -1;
  private int trackingStartTime = -1;
  private int trackingEndTime = -1;
  private int trackingInterval = -1;

  // software version and update (types 203 and 109)
  private String softwareVersion = null;
  private boolean versionAcked = false;
  private int swUpdateState = -1;
  private int swUpdateError = -1;
  private int swUpdateExtra = -1;

  // configuration values reported by the device (type 109)
  private int confValue1 = -1;
  private int confValue2 = -1;
  private int confValue3 = -1;
  private int confValue4 = -1;
  private int confValue5 = -1;
  private int confValue6 = -1;
  private int confValue7 = -1;
  private int confValue8 = -1;
  private int accelY = -1;
  private int accelZ = -1;
  private int gyroX = -1;
  private int gyroY = -1;
  private int gyroZ = -1;

  // area alert (type 116)
  private int alertType = -1;
  private int alertTime = -1;
  private int alertState = -1;
  private String areaId = null;

  // vehicle values
  private int odometer = -1;
  private int tripCount = -1;
  private int speedLimit = -1;
  private int headingDeg = -1;
  private int altitude = -1;
  private int ignition = -1;
  private int fuelLevel = -1;
  private int temperature = -1;
  private int voltage = -1;
  private int voltageMv = -1;
  private int adcValue = -1;

  // batch and interval values
  private int totalCount = -1;
  private int remainingCount = -1;
  private int receivedCount = -1;
  private int status = -1;
  private int intervalStart = -1;
  private int intervalEnd = -1;
  private boolean retransmit = false;

  protected DeviceInfoMSG() {
  }

  /**
   * Reads the values in the order writeToParcel writes them.
   */
  protected DeviceInfoMSG(Parcel parcel) {
    int[] v = parcel.createIntArray();
    int i = 0;
    msgType = v[i++];
    battery = v[i++];
    satellites = v[i++];
    gsmSignal = v[i++];
    fixQuality = v[i++];
    heading = v[i++];
    barkStatus = v[i++];
    barkPeriod = v[i++];
    barkRate = v[i++];
    barkVolume = v[i++];
    dogState = v[i++];
    barkGainScale1 = v[i++];
    barkGainScale2 = v[i++];
    barkGainScale3 = v[i++];
    barkGainScale4 = v[i++];
    agpsState = v[i++];
    agpsUpdateState = v[i++];
    agpsErrorCode = v[i++];
    agpsSubErrorCode = v[i++];
    agpsResponseTime = v[i++];
    agpsValidityTime = v[i++];
    voiceRecordState = v[i++];
    voiceRecordCode = v[i++];
    trackingType = v[i++];
    trackingTrigger = v[i++];
    trackingOrder = v[i++];
    trackingLimit = v[i++];
    trackingStartTime = v[i++];
    trackingEndTime = v[i++];
    trackingInterval = v[i++];
    swUpdateState = v[i++];
    swUpdateError = v[i++];
    swUpdateExtra = v[i++];
    confValue1 = v[i++];
    confValue2 = v[i++];
    confValue3 = v[i++];
    confValue4 = v[i++];
    confValue5 = v[i++];
    confValue6 = v[i++];
    confValue7 = v[i++];
    confValue8 = v[i++];
    accelY = v[i++];
    accelZ = v[i++];
    gyroX = v[i++];
    gyroY = v[i++];
    gyroZ = v[i++];
    alertType = v[i++];
    alertTime = v[i++];
    alertState = v[i++];
    odometer = v[i++];
    tripCount = v[i++];
    speedLimit = v[i++];
    headingDeg = v[i++];
    altitude = v[i++];
    ignition = v[i++];
    fuelLevel = v[i++];
    temperature = v[i++];
    voltage = v[i++];
    voltageMv = v[i++];
    adcValue = v[i++];
    totalCount = v[i++];
    remainingCount = v[i++];
    receivedCount = v[i++];
    status = v[i++];
    intervalStart = v[i++];
    intervalEnd = v[i];
    networkName = parcel.readString();
    softwareVersion = parcel.readString();
    areaId = parcel.readString();
    versionAcked = parcel.readInt() == 1;
    retransmit = parcel.readInt() == 1;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeIntArray(new int[] {
        msgType, battery, satellites, gsmSignal, fixQuality, heading,
        barkStatus, barkPeriod, barkRate, barkVolume, dogState,
        barkGainScale1, barkGainScale2, barkGainScale3, barkGainScale4,
        agpsState, agpsUpdateState, agpsErrorCode, agpsSubErrorCode, agpsResponseTime,
        agpsValidityTime,
        voiceRecordState, voiceRecordCode,
        trackingType, trackingTrigger, trackingOrder, trackingLimit, trackingStartTime,
        trackingEndTime, trackingInterval,
        swUpdateState, swUpdateError, swUpdateExtra,
        confValue1, confValue2, confValue3, confValue4, confValue5, confValue6, confValue7,
        confValue8, accelY, accelZ, gyroX, gyroY, gyroZ,
        alertType, alertTime, alertState,
        odometer, tripCount, speedLimit, headingDeg, altitude, ignition, fuelLevel, temperature,
        voltage, voltageMv, adcValue,
        totalCount, remainingCount, receivedCount, status, intervalStart, intervalEnd});
    parcel.writeString(networkName);
    parcel.writeString(softwareVersion);
    parcel.writeString(areaId);
    parcel.writeInt(versionAcked ? 1 : 0);
    parcel.writeInt(retransmit ? 1 : 0);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  private static int pick(int value, int current) {
    return value != -1 ? value : current;
  }

  private static String pick(String value, String current) {
    return value != null ? value : current;
  }

  /**
   * Takes over every value that is set in the other message; unset values keep their current
   * value, and the flags are set when set in either.
   */
  public final void mergeMsg(DeviceInfoMSG other) {
    if (other == null) {
      return;
    }
    msgType = pick(other.msgType, msgType);
    battery = pick(other.battery, battery);
    satellites = pick(other.satellites, satellites);
    gsmSignal = pick(other.gsmSignal, gsmSignal);
    fixQuality = pick(other.fixQuality, fixQuality);
    heading = pick(other.heading, heading);
    networkName = pick(other.networkName, networkName);
    barkStatus = pick(other.barkStatus, barkStatus);
    barkPeriod = pick(other.barkPeriod, barkPeriod);
    barkRate = pick(other.barkRate, barkRate);
    barkVolume = pick(other.barkVolume, barkVolume);
    dogState = pick(other.dogState, dogState);
    barkGainScale1 = pick(other.barkGainScale1, barkGainScale1);
    barkGainScale2 = pick(other.barkGainScale2, barkGainScale2);
    barkGainScale3 = pick(other.barkGainScale3, barkGainScale3);
    barkGainScale4 = pick(other.barkGainScale4, barkGainScale4);
    agpsState = pick(other.agpsState, agpsState);
    agpsUpdateState = pick(other.agpsUpdateState, agpsUpdateState);
    agpsErrorCode = pick(other.agpsErrorCode, agpsErrorCode);
    agpsSubErrorCode = pick(other.agpsSubErrorCode, agpsSubErrorCode);
    agpsResponseTime = pick(other.agpsResponseTime, agpsResponseTime);
    agpsValidityTime = pick(other.agpsValidityTime, agpsValidityTime);
    voiceRecordState = pick(other.voiceRecordState, voiceRecordState);
    voiceRecordCode = pick(other.voiceRecordCode, voiceRecordCode);
    trackingType = pick(other.trackingType, trackingType);
    trackingTrigger = pick(other.trackingTrigger, trackingTrigger);
    trackingOrder = pick(other.trackingOrder, trackingOrder);
    trackingLimit = pick(other.trackingLimit, trackingLimit);
    trackingStartTime = pick(other.trackingStartTime, trackingStartTime);
    trackingEndTime = pick(other.trackingEndTime, trackingEndTime);
    trackingInterval = pick(other.trackingInterval, trackingInterval);
    softwareVersion = pick(other.softwareVersion, softwareVersion);
    versionAcked = versionAcked || other.versionAcked;
    swUpdateState = pick(other.swUpdateState, swUpdateState);
    swUpdateError = pick(other.swUpdateError, swUpdateError);
    swUpdateExtra = pick(other.swUpdateExtra, swUpdateExtra);
    confValue1 = pick(other.confValue1, confValue1);
    confValue2 = pick(other.confValue2, confValue2);
    confValue3 = pick(other.confValue3, confValue3);
    confValue4 = pick(other.confValue4, confValue4);
    confValue5 = pick(other.confValue5, confValue5);
    confValue6 = pick(other.confValue6, confValue6);
    confValue7 = pick(other.confValue7, confValue7);
    confValue8 = pick(other.confValue8, confValue8);
    accelY = pick(other.accelY, accelY);
    accelZ = pick(other.accelZ, accelZ);
    gyroX = pick(other.gyroX, gyroX);
    gyroY = pick(other.gyroY, gyroY);
    gyroZ = pick(other.gyroZ, gyroZ);
    alertType = pick(other.alertType, alertType);
    alertTime = pick(other.alertTime, alertTime);
    alertState = pick(other.alertState, alertState);
    areaId = pick(other.areaId, areaId);
    odometer = pick(other.odometer, odometer);
    tripCount = pick(other.tripCount, tripCount);
    speedLimit = pick(other.speedLimit, speedLimit);
    headingDeg = pick(other.headingDeg, headingDeg);
    altitude = pick(other.altitude, altitude);
    ignition = pick(other.ignition, ignition);
    fuelLevel = pick(other.fuelLevel, fuelLevel);
    temperature = pick(other.temperature, temperature);
    voltage = pick(other.voltage, voltage);
    voltageMv = pick(other.voltageMv, voltageMv);
    adcValue = pick(other.adcValue, adcValue);
    totalCount = pick(other.totalCount, totalCount);
    remainingCount = pick(other.remainingCount, remainingCount);
    receivedCount = pick(other.receivedCount, receivedCount);
    status = pick(other.status, status);
    intervalStart = pick(other.intervalStart, intervalStart);
    intervalEnd = pick(other.intervalEnd, intervalEnd);
    retransmit = retransmit || other.retransmit;
  }

  /**
   * Text of a software update report, or null when the message has no update state.
   */
  public final String getLocalizedText(Context context) {
    switch (swUpdateState) {
      case 0:
        return context.getString(R.string.general_device_sw_update_ok);
      case 1:
        return context.getString(R.string.progress_downloading);
      case 2: {
        int reason;
        switch (swUpdateError) {
          case 101:
            reason = R.string.note_device_sw_update_error_code_101;
            break;
          case 102:
            reason = R.string.note_device_sw_update_error_code_102;
            break;
          case 104:
            reason = R.string.note_device_sw_update_error_code_104;
            break;
          case 105:
            reason = R.string.note_device_sw_update_error_code_105;
            break;
          case 106:
            reason = R.string.note_device_sw_update_error_code_106;
            break;
          case 108:
            reason = R.string.note_device_sw_update_error_code_108;
            break;
          case 120:
            reason = R.string.note_device_sw_update_error_code_120;
            break;
          default:
            reason = R.string.note_device_sw_update_error_code_100;
            break;
        }
        return context.getString(R.string.general_device_sw_update_failed) + " "
            + context.getString(reason);
      }
      default:
        return null;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // status values

  /**
   * Battery level in percent.
   */
  public final int getBattery() {
    return battery;
  }

  /**
   * MPTP battery token.
   */
  public final void setData(int battery) {
    this.battery = battery;
  }

  /**
   * TTP battery entry.
   */
  public final void setBatteryPercent(int battery) {
    this.battery = battery;
  }

  public final int getSatellites() {
    return satellites;
  }

  /**
   * MPTP satellite token.
   */
  public final void setSatellites(int satellites) {
    this.satellites = satellites;
  }

  /**
   * TTP satellite entry.
   */
  public final void setSatelliteCount(int satellites) {
    this.satellites = satellites;
  }

  /**
   * GSM signal as 0-31 (99 unknown).
   */
  public final int getGsmSignal() {
    return gsmSignal;
  }

  /**
   * MPTP signal token.
   */
  public final void setSignalQuality(int gsmSignal) {
    this.gsmSignal = gsmSignal;
  }

  /**
   * TTP signal entry.
   */
  public final void setSignalStrength(int gsmSignal) {
    this.gsmSignal = gsmSignal;
  }

  public final void setFixQuality(int fixQuality) {
    this.fixQuality = fixQuality;
  }

  public final void setHeading(int heading) {
    this.heading = heading;
  }

  /**
   * TTP network type text of the status group.
   */
  public final void setNetworkName(String networkName) {
    this.networkName = networkName;
  }

  final String getNetworkName() {
    return networkName;
  }

  // ---------------------------------------------------------------------------------------------
  // bark and dog values

  /**
   * 1 barking, 0 not barking, other values not monitoring.
   */
  public final int getBarkStatus() {
    return barkStatus;
  }

  /**
   * MPTP info token A.
   */
  public final void setInfoA(int barkStatus) {
    this.barkStatus = barkStatus;
  }

  /**
   * TTP bark group status entry.
   */
  public final void setHdop(int barkStatus) {
    this.barkStatus = barkStatus;
  }

  /**
   * TTP bark alarm reply: true while barking.
   */
  public final void setFlagged(boolean barking) {
    barkStatus = barking ? 1 : 0;
  }

  /**
   * Bark monitoring period in seconds.
   */
  public final int getBarkPeriod() {
    return barkPeriod;
  }

  /**
   * MPTP info token B.
   */
  public final void setInfoB(int barkPeriod) {
    this.barkPeriod = barkPeriod;
  }

  /**
   * TTP bark period entry.
   */
  public final void setQualityIndex(int barkPeriod) {
    this.barkPeriod = barkPeriod;
  }

  /**
   * Barks per minute.
   */
  public final int getBarkRate() {
    return barkRate;
  }

  /**
   * MPTP info token C.
   */
  public final void setInfoC(int barkRate) {
    this.barkRate = barkRate;
  }

  /**
   * TTP bark rate entry.
   */
  public final void setAccuracy(int barkRate) {
    this.barkRate = barkRate;
  }

  /**
   * Bark volume 1-4 (weak, normal, loud, very loud).
   */
  public final int getBarkVolume() {
    return barkVolume;
  }

  /**
   * Same as getBarkVolume; a set value makes an MPTP configuration reply a bark volume reply.
   */
  public final int getMsgId() {
    return barkVolume;
  }

  /**
   * MPTP bark volume configuration token.
   */
  public final void setBattery(int barkVolume) {
    this.barkVolume = barkVolume;
  }

  /**
   * 1 pointing, other values moving.
   */
  public final int getDogState() {
    return dogState;
  }

  public final void setMotionState(int dogState) {
    this.dogState = dogState;
  }

  public final int getBarkGainScale1() {
    return barkGainScale1;
  }

  public final int getBarkGainScale2() {
    return barkGainScale2;
  }

  public final int getBarkGainScale3() {
    return barkGainScale3;
  }

  public final int getBarkGainScale4() {
    return barkGainScale4;
  }

  /**
   * Same as getBarkGainScale1; a set value makes an MPTP configuration reply a bark gain reply.
   */
  public final int getRetryLimit() {
    return barkGainScale1;
  }

  public final int getBarkGainLow() {
    return barkGainScale1;
  }

  public final int getBarkGainHigh() {
    return barkGainScale2;
  }

  public final int getBarkScaleLow() {
    return barkGainScale3;
  }

  public final int getBarkScaleHigh() {
    return barkGainScale4;
  }

  /**
   * MPTP bark gain tokens 1 to 4.
   */
  public final void setRetryLimit(int value) {
    barkGainScale1 = value;
  }

  public final void setPriority(int value) {
    barkGainScale2 = value;
  }

  public final void setChannel(int value) {
    barkGainScale3 = value;
  }

  public final void setResultCode(int value) {
    barkGainScale4 = value;
  }

  // ---------------------------------------------------------------------------------------------
  // AGPS reply

  /**
   * AGPS state 0-4 (off, manual, start, old, GPS lost).
   */
  public final int getAgpsState() {
    return agpsState;
  }

  /**
   * Same as getAgpsState; a set value makes an MPTP configuration reply an AGPS reply.
   */
  public final int getGpsFix() {
    return agpsState;
  }

  /**
   * TTP AGPS state entry.
   */
  public final void setFrameNo(int agpsState) {
    this.agpsState = agpsState;
  }

  /**
   * MPTP AGPS state token.
   */
  public final void setDuration(int agpsState) {
    this.agpsState = agpsState;
  }

  public final int getAgpsModeType() {
    return msgType;
  }

  public final void setRouteMode(int mode) {
    msgType = mode;
  }

  /**
   * Update state: 0 done, 1 downloading, 2 failed.
   */
  public final int getAgpsUpdateState() {
    return agpsUpdateState;
  }

  /**
   * Same as getAgpsUpdateState; the MPTP parser reads the error codes unless it is 1.
   */
  public final int getBatchSize() {
    return agpsUpdateState;
  }

  public final void setResultKind(int agpsUpdateState) {
    this.agpsUpdateState = agpsUpdateState;
  }

  public final void setMsgCode(int agpsUpdateState) {
    this.agpsUpdateState = agpsUpdateState;
  }

  public final int getAgpsErrorCode() {
    return agpsErrorCode;
  }

  public final void setErrorCode(int agpsErrorCode) {
    this.agpsErrorCode = agpsErrorCode;
  }

  public final void setMsgStatus(int agpsErrorCode) {
    this.agpsErrorCode = agpsErrorCode;
  }

  public final int getAgpsSubErrorCode() {
    return agpsSubErrorCode;
  }

  public final void setErrorDetail(int agpsSubErrorCode) {
    this.agpsSubErrorCode = agpsSubErrorCode;
  }

  public final void setMsgFlags(int agpsSubErrorCode) {
    this.agpsSubErrorCode = agpsSubErrorCode;
  }

  /**
   * Unix seconds of the AGPS server response; 0 when unavailable.
   */
  public final int getAgpsResponseTime() {
    return agpsResponseTime;
  }

  public final void setStartTime(int agpsResponseTime) {
    this.agpsResponseTime = agpsResponseTime;
  }

  public final void setStartTime(long agpsResponseTime) {
    this.agpsResponseTime = (int) agpsResponseTime;
  }

  /**
   * Unix seconds until which the AGPS data is valid; 0 when unavailable.
   */
  public final int getAgpsValidityTime() {
    return agpsValidityTime;
  }

  public final void setEndTime(int agpsValidityTime) {
    this.agpsValidityTime = agpsValidityTime;
  }

  public final void setEndTime(long agpsValidityTime) {
    this.agpsValidityTime = (int) agpsValidityTime;
  }

  // ---------------------------------------------------------------------------------------------
  // voice record reply

  /**
   * 1 started, 2 finished, 3 sent to server.
   */
  public final int getVoiceRecordState() {
    return voiceRecordState;
  }

  public final void setPayloadLen(int voiceRecordState) {
    this.voiceRecordState = voiceRecordState;
  }

  public final int getVoiceRecordCode() {
    return voiceRecordCode;
  }

  public final void setSeqTotal(int voiceRecordCode) {
    this.voiceRecordCode = voiceRecordCode;
  }

  // ---------------------------------------------------------------------------------------------
  // tracking request reply

  public final int getTrackingType() {
    return trackingType;
  }

  public final void setOperation(int trackingType) {
    this.trackingType = trackingType;
  }

  public final int getTrackingTrigger() {
    return trackingTrigger;
  }

  public final void setCellIndex(int trackingTrigger) {
    this.trackingTrigger = trackingTrigger;
  }

  public final int getTrackingOrder() {
    return trackingOrder;
  }

  public final void setLinkQuality(int trackingOrder) {
    this.trackingOrder = trackingOrder;
  }

  /**
   * Greater than 0 when the tracking has an end time.
   */
  public final int getTrackingLimit() {
    return trackingLimit;
  }

  public final void setRouteId(int trackingLimit) {
    this.trackingLimit = trackingLimit;
  }

  /**
   * Unix seconds.
   */
  public final int getTrackingStartTime() {
    return trackingStartTime;
  }

  public final void setBeginTime(long trackingStartTime) {
    this.trackingStartTime = (int) trackingStartTime;
  }

  /**
   * Unix seconds.
   */
  public final int getTrackingEndTime() {
    return trackingEndTime;
  }

  public final void setExpireTime(long trackingEndTime) {
    this.trackingEndTime = (int) trackingEndTime;
  }

  /**
   * Seconds between reports.
   */
  public final int getTrackingInterval() {
    return trackingInterval;
  }

  public final void setDeadline(long trackingInterval) {
    this.trackingInterval = (int) trackingInterval;
  }

  // ---------------------------------------------------------------------------------------------
  // software version and update

  public final String getSoftwareVersion() {
    return softwareVersion;
  }

  /**
   * Same as getSoftwareVersion; a set value makes an MPTP configuration reply a version reply.
   */
  public final String getMsgText() {
    return softwareVersion;
  }

  /**
   * MPTP version token; null clears it.
   */
  public final void setExpiry(String softwareVersion) {
    this.softwareVersion = softwareVersion;
  }

  /**
   * Marks the reported version as accepted by the MPTP parser.
   */
  public final void markAcked() {
    versionAcked = true;
  }

  /**
   * Update state: 0 updated, 1 downloading, 2 failed.
   */
  public final int getSwUpdateState() {
    return swUpdateState;
  }

  /**
   * Same as getSwUpdateState; set only in device update reports.
   */
  public final int getDeviceUpdateId() {
    return swUpdateState;
  }

  public final void setEngineRpm(int swUpdateState) {
    this.swUpdateState = swUpdateState;
  }

  /**
   * Error code of a failed update.
   */
  public final int getSwUpdateError() {
    return swUpdateError;
  }

  public final int getDeviceUpdateValue() {
    return swUpdateError;
  }

  public final void setEngineTemp(int swUpdateError) {
    this.swUpdateError = swUpdateError;
  }

  public final int getDeviceUpdateExtra() {
    return swUpdateExtra;
  }

  public final void setFuelRate(int swUpdateExtra) {
    this.swUpdateExtra = swUpdateExtra;
  }

  // ---------------------------------------------------------------------------------------------
  // configuration values

  public final int getConfValue1() {
    return confValue1;
  }

  public final void setOdometerTotal(int value) {
    confValue1 = value;
  }

  public final int getConfValue2() {
    return confValue2;
  }

  public final void setTripDistance(int value) {
    confValue2 = value;
  }

  public final int getConfValue3() {
    return confValue3;
  }

  public final void setTripTime(int value) {
    confValue3 = value;
  }

  public final int getConfValue4() {
    return confValue4;
  }

  public final void setIdleTime(int value) {
    confValue4 = value;
  }

  public final int getConfValue5() {
    return confValue5;
  }

  public final void setDriverId(int value) {
    confValue5 = value;
  }

  public final int getConfValue6() {
    return confValue6;
  }

  public final void setCardId(int value) {
    confValue6 = value;
  }

  /**
   * First value of a four-value gain report.
   */
  public final int getConfValue7() {
    return confValue7;
  }

  public final void setAccelX(int value) {
    confValue7 = value;
  }

  /**
   * First value of a three-value gain report.
   */
  public final int getConfValue8() {
    return confValue8;
  }

  public final void setMagX(int value) {
    confValue8 = value;
  }

  public final void setAccelY(int accelY) {
    this.accelY = accelY;
  }

  public final void setAccelZ(int accelZ) {
    this.accelZ = accelZ;
  }

  public final void setGyroX(int gyroX) {
    this.gyroX = gyroX;
  }

  public final void setGyroY(int gyroY) {
    this.gyroY = gyroY;
  }

  public final void setGyroZ(int gyroZ) {
    this.gyroZ = gyroZ;
  }

  // ---------------------------------------------------------------------------------------------
  // area alert

  public final int getAlertType() {
    return alertType;
  }

  public final void setLatRaw(int alertType) {
    this.alertType = alertType;
  }

  public final int getAlertTime() {
    return alertTime;
  }

  public final void setLonRaw(int alertTime) {
    this.alertTime = alertTime;
  }

  public final int getAlertState() {
    return alertState;
  }

  public final void setAltRaw(int alertState) {
    this.alertState = alertState;
  }

  /**
   * Id of the alert area; the part before the first dot names the area.
   */
  public final String getAreaId() {
    return areaId;
  }

  public final void setAltRawText(String areaId) {
    this.areaId = areaId;
  }

  // ---------------------------------------------------------------------------------------------
  // vehicle values

  final int getOdometer() {
    return odometer;
  }

  public final void setOdometer(int odometer) {
    this.odometer = odometer;
  }

  public final void setTripCount(int tripCount) {
    this.tripCount = tripCount;
  }

  public final void setSpeedLimit(int speedLimit) {
    this.speedLimit = speedLimit;
  }

  public final void setHeadingDeg(int headingDeg) {
    this.headingDeg = headingDeg;
  }

  public final void setAltitude(int altitude) {
    this.altitude = altitude;
  }

  public final void setIgnition(int ignition) {
    this.ignition = ignition;
  }

  public final void setFuelLevel(int fuelLevel) {
    this.fuelLevel = fuelLevel;
  }

  public final void setTemperature(int temperature) {
    this.temperature = temperature;
  }

  public final void setVoltage(int voltage) {
    this.voltage = voltage;
  }

  public final void setVoltageMv(int voltageMv) {
    this.voltageMv = voltageMv;
  }

  public final void setAdcValue(int adcValue) {
    this.adcValue = adcValue;
  }

  // ---------------------------------------------------------------------------------------------
  // batch and interval values

  public final int getTotalCount() {
    return totalCount;
  }

  public final void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  public final void setRemainingCount(int remainingCount) {
    this.remainingCount = remainingCount;
  }

  public final void setReceivedCount(int receivedCount) {
    this.receivedCount = receivedCount;
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  public final void setIntervalStart(int intervalStart) {
    this.intervalStart = intervalStart;
  }

  public final void setIntervalEnd(int intervalEnd) {
    this.intervalEnd = intervalEnd;
  }

  public final void setRetransmit(boolean retransmit) {
    this.retransmit = retransmit;
  }
}
