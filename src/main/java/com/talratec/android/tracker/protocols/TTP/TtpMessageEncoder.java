package com.talratec.android.tracker.protocols.TTP;

import android.os.Bundle;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.protocols.ProtocolUtils;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;

import java.util.ArrayList;

/**
 * Builds the TTP command texts sent to devices, over the live relay ("trackingmessage") or by SMS.
 *
 * <p>Every command starts with the same 11-character header:
 * <pre>
 *   [0]     '$'
 *   [1]     '*'
 *   [2]     marker: '2' tracking and location, '3' alarms, '4' configuration
 *   [3]     'A' (reserved)
 *   [4]     command code, one base-64 digit
 *   [5,8)   argument, three base-64 digits (mode, type, value or count)
 *   [8]     sub-type, one base-64 digit
 *   [9]     flags, one base-64 digit (1 ack required, 2 extended timeouts, 4 live)
 *   [10]    state: 'B' on, 'A' off
 * </pre>
 * Numbers are base 64 (ProtocolUtils alphabet, most significant digit first), padded on the left
 * with 'A' to the width of their field. Times are device seconds, counted from 2006-01-01 UTC.
 *
 * <p>Fixed by decoders in the tree: MessageInfoActivity reads the outgoing tracking fields at
 * [13,18) and [18,21), the geofence fields at [11,16) and [45,49), and the bark and pointer fields
 * at [30,35) and [35,37). The alarm frame follows the layout that TtpMessageParser2 reads back from
 * an alarm group (marker '3', code 5 at [4], alarm type at [8]: 'A' geofence with latitude and
 * longitude at [35,40) and [40,45), 'B' alarms off, 'E' bark). Every other field, command code and
 * marker is a plain choice of this class; nothing in the tree shows those layouts. Codes 14, 15,
 * 16, 17 and 20 (microphone, microphone sensitivity, antenna, celluradio mode, bark recording)
 * were free and are picked here for the ConfigurationCommandsActivity settings.
 */
public final class TtpMessageEncoder {

  /** Device time counts seconds from 2006-01-01 UTC. */
  private static final int DEVICE_EPOCH = 1136073600;

  private static final char MARKER_TRACKING = '2';
  private static final char MARKER_ALARM = '3';
  private static final char MARKER_CONFIG = '4';

  // Command codes, one base-64 digit each. Only CODE_ALARM (5) is known from the reply parser.
  private static final int CODE_TRACKING = 1;
  private static final int CODE_LOCATION = 2;
  private static final int CODE_POWER = 3;
  private static final int CODE_SATELLITES = 4;
  private static final int CODE_ALARM = 5;
  private static final int CODE_AGPS = 6;
  private static final int CODE_STATUS = 7;
  private static final int CODE_RESET = 8;
  private static final int CODE_LED = 9;
  private static final int CODE_RECORD = 10;
  private static final int CODE_SAMPLES = 11;
  private static final int CODE_GAIN = 12;
  private static final int CODE_ALARM_CODES = 13;
  private static final int CODE_MIC = 14;
  private static final int CODE_MIC_SENSITIVITY = 15;
  private static final int CODE_ANTENNA = 16;
  private static final int CODE_CELLURADIO = 17;
  private static final int CODE_BARK_RECORDING = 20;
  private static final int CODE_NETWORK = 18;
  private static final int CODE_SW_UPDATE = 19;

  // Alarm types at [8], as read back by TtpMessageParser2 ('D' for the pointer is chosen here).
  private static final char ALARM_GEOFENCE = 'A';
  private static final char ALARM_OFF = 'B';
  private static final char ALARM_POINTER = 'D';
  private static final char ALARM_BARK = 'E';

  private static final int FLAG_ACK = 1;
  private static final int FLAG_EXTENDED = 2;
  private static final int FLAG_LIVE = 4;

  private TtpMessageEncoder() {
  }

  /** Base-64 field of the given width, padded with 'A'; negatives give 0, overflow the maximum. */
  private static String field(int value, int width) {
    if (value < 0) {
      value = 0;
    }
    String text = ProtocolUtils.encodeInt(value);
    if (text.length() > width) {
      StringBuilder max = new StringBuilder();
      for (int i = 0; i < width; i++) {
        max.append('/');
      }
      return max.toString();
    }
    StringBuilder padded = new StringBuilder();
    for (int i = text.length(); i < width; i++) {
      padded.append('A');
    }
    return padded.append(text).toString();
  }

  /** One base-64 digit. */
  private static char digit(int value) {
    return field(value, 1).charAt(0);
  }

  /** The 11-character header described in the class comment. */
  private static StringBuilder header(char marker, int code, int argument, char subType, int flags,
      boolean on) {
    StringBuilder text = new StringBuilder(64);
    text.append('$').append('*').append(marker).append('A').append(digit(code))
        .append(field(argument, 3)).append(subType).append(digit(flags)).append(on ? 'B' : 'A');
    return text;
  }

  /** Flag bits taken from the profile; a null profile gives none. */
  private static int profileFlags(TargetProfile profile) {
    int flags = 0;
    if (profile != null) {
      if (profile.isAckRequired()) {
        flags |= FLAG_ACK;
      }
      if (profile.isExtendedTimeouts()) {
        flags |= FLAG_EXTENDED;
      }
    }
    return flags;
  }

  /** Current server time in device seconds. */
  private static int deviceTime(int unixSeconds) {
    return unixSeconds - DEVICE_EPOCH;
  }

  /**
   * Alarm frame, 30 characters before the type-specific part: header (marker '3', code 5, alarm
   * type at [8]), [11,16) interval in seconds, [16,19) reserved, [19,24) expiry time, [24]
   * reserved, [25,30) start time (0 = at once, "AAAAA").
   */
  private static StringBuilder alarmFrame(char type, boolean on, int intervalSeconds) {
    StringBuilder text = header(MARKER_ALARM, CODE_ALARM, 0, type, 0, on);
    text.append(field(intervalSeconds, 5)).append(field(0, 3)).append(field(0, 5))
        .append(field(0, 1)).append(field(0, 5));
    return text;
  }

  /**
   * Pointer alarm: alarm frame of type 'D'; [30,35) duration in seconds, [35,37) movement level
   * (the offsets MessageInfoActivity reads).
   */
  public static String encodePointerAlarm(int movementLevel, int durationSeconds) {
    return alarmFrame(ALARM_POINTER, true, 0).append(field(durationSeconds, 5))
        .append(field(movementLevel, 2)).toString();
  }

  /**
   * Bark alarm: alarm frame of type 'E'; [30,35) duration in seconds (the duration is given in
   * minutes), [35,37) bark interval in seconds.
   */
  public static String encodeBarkAlarm(int durationMinutes, int frequency, TargetProfile profile,
      String swVersion) {
    return alarmFrame(ALARM_BARK, true, 0).append(field(durationMinutes * 60, 5))
        .append(field(frequency, 2)).toString();
  }

  /**
   * Geofence alarm: alarm frame of type 'A' with [11,16) the renewal interval in seconds; [30,35)
   * reserved, [35,40) latitude and [40,45) longitude as the DDMMSSd and DDDMMSSd numbers of
   * CoordinateConverter.toCoordinateStrings (the reply decoder carries no sign, so only the
   * magnitude is written), [45,49) radius in metres.
   */
  public static String encodeGeofence(int radius, GeoPoint center, int intervalSeconds,
      String swVersion, TargetProfile profile) {
    int latitude = 0;
    int longitude = 0;
    if (center != null) {
      String[] coords = CoordinateConverter.toCoordinateStrings(center);
      latitude = coordinateNumber(coords[0]);
      longitude = coordinateNumber(coords[1]);
    }
    return alarmFrame(ALARM_GEOFENCE, true, intervalSeconds).append(field(0, 5))
        .append(field(latitude, 5)).append(field(longitude, 5)).append(field(radius, 4)).toString();
  }

  /** Magnitude of a DDMMSSd coordinate string; null gives 0. */
  private static int coordinateNumber(String text) {
    if (text == null) {
      return 0;
    }
    if (text.startsWith("-")) {
      text = text.substring(1);
    }
    return Integer.parseInt(text);
  }

  /**
   * Stops the alarms ("stop area alarm"): alarm frame of type 'B', state off; [30,32) and [32]
   * zero ("AAA").
   */
  public static String encodeSilentAlarm() {
    return alarmFrame(ALARM_OFF, false, 0).append(field(0, 2)).append(field(0, 1)).toString();
  }

  /** Cancels the pointer alarm: pointer frame with state off and zero fields. */
  public static String encodeCancelPointerAlarm() {
    return alarmFrame(ALARM_POINTER, false, 0).append(field(0, 5)).append(field(0, 2)).toString();
  }

  /** Cancels the bark alarm: bark frame with state off and zero fields. */
  public static String encodeCancelBarkAlarm() {
    return alarmFrame(ALARM_BARK, false, 0).append(field(0, 5)).append(field(0, 2)).toString();
  }

  /** Cancels the geofence: geofence frame with state off and zero fields. */
  public static String encodeCancelGeofence() {
    return alarmFrame(ALARM_GEOFENCE, false, 0).append(field(0, 5)).append(field(0, 5))
        .append(field(0, 5)).append(field(0, 4)).toString();
  }

  /**
   * Tracking: header (marker '2', code 1, argument = type, profile flags, state on), [11,13)
   * reserved, [13,18) interval in seconds, [18,21) number of reports (duration / interval), the
   * offsets MessageInfoActivity reads.
   */
  public static String encodeTracking(TargetProfile profile, int type, int intervalSeconds,
      int durationSeconds, String swVersion) {
    int count = intervalSeconds > 0 ? durationSeconds / intervalSeconds : 0;
    StringBuilder text = header(MARKER_TRACKING, CODE_TRACKING, type, 'A', profileFlags(profile),
        true);
    return text.append(field(0, 2)).append(field(intervalSeconds, 5)).append(field(count, 3))
        .toString();
  }

  /** Stops tracking: the tracking layout with state off, interval and count zero. */
  public static String encodeStopTracking(int type) {
    StringBuilder text = header(MARKER_TRACKING, CODE_TRACKING, type, 'A', 0, false);
    return text.append(field(0, 2)).append(field(0, 5)).append(field(0, 3)).toString();
  }

  /** Location request: header only (marker '2', code 2), flags from the profile plus live. */
  public static String encodeLocationRequest(TargetProfile profile, boolean live,
      String swVersion) {
    int flags = profileFlags(profile) | (live ? FLAG_LIVE : 0);
    return header(MARKER_TRACKING, CODE_LOCATION, 0, 'A', flags, true).toString();
  }

  /** Relayed alarm command: header only (marker '3', code 5, argument = type, sub-type 'B'). */
  public static String encodeAlarmCommand(int type) {
    return header(MARKER_ALARM, CODE_ALARM, type, ALARM_OFF, 0, true).toString();
  }

  /** Relayed tracking command: header only (marker '2', code 1, argument = type). */
  public static String encodeTrackingCommand(int type) {
    return header(MARKER_TRACKING, CODE_TRACKING, type, 'A', 0, true).toString();
  }

  /** Relayed geofence command: header only (marker '3', code 5, argument = type, sub-type 'A'). */
  public static String encodeGeofenceCommand(int type) {
    return header(MARKER_ALARM, CODE_ALARM, type, ALARM_GEOFENCE, 0, true).toString();
  }

  /** Relayed movement command: header only (marker '3', code 5, argument = type, sub-type 'D'). */
  public static String encodeMovementCommand(int type) {
    return header(MARKER_ALARM, CODE_ALARM, type, ALARM_POINTER, 0, true).toString();
  }

  /**
   * Relayed status command: header only (marker '4', code 7, argument = type); argument 0 is the
   * configuration query, 1-4 set the bark volume (SMS type 13).
   */
  public static String encodeStatusCommand(int type) {
    return header(MARKER_CONFIG, CODE_STATUS, type, 'A', 0, true).toString();
  }

  /**
   * A-GPS request: header (marker '4', code 6, argument = timeout in seconds, sub-type = A-GPS
   * type, live flag).
   */
  public static String encodeAgpsRequest(int timeout, int type, boolean live) {
    return header(MARKER_CONFIG, CODE_AGPS, timeout, digit(type), live ? FLAG_LIVE : 0, true)
        .toString();
  }

  /**
   * Alarm codes of the profile: header (marker '4', code 13, argument = number of codes), then
   * each code in two digits.
   */
  public static String buildAlarmCode(TargetProfile profile, String swVersion) {
    int[] codes = profile != null ? profile.getAlarmCodes() : null;
    int count = codes != null ? codes.length : 0;
    StringBuilder text = header(MARKER_CONFIG, CODE_ALARM_CODES, count, 'A', profileFlags(profile),
        true);
    for (int i = 0; i < count; i++) {
      text.append(field(codes[i], 2));
    }
    return text.toString();
  }

  /** Configuration query: header only (marker '4', code 7). */
  public static String buildStatusQuery() {
    return header(MARKER_CONFIG, CODE_STATUS, 0, 'A', 0, true).toString();
  }

  /**
   * Bark gain: header (marker '4', code 12, argument = new gain), [11,14) current primary value,
   * [14,17) secondary value (unknown values, -1, are written as 0).
   */
  public static String buildCustomMessage(int code, int primaryValue, int secondaryValue) {
    return header(MARKER_CONFIG, CODE_GAIN, code, 'A', 0, true).append(field(primaryValue, 3))
        .append(field(secondaryValue, 3)).toString();
  }

  /**
   * LED control: header (marker '4', code 9, argument = value, sub-type = kind as one digit,
   * e.g. 62 = '+'), state off when kind is 0.
   */
  public static String buildShortRecord(int value, int kind) {
    return header(MARKER_CONFIG, CODE_LED, value, digit(kind), 0, kind != 0).toString();
  }

  /** Voice record start: header (marker '4', code 10), [11,16) current server time. */
  public static String buildTimestampHeader() {
    return header(MARKER_CONFIG, CODE_RECORD, 0, 'A', 0, true)
        .append(field(deviceTime(TRSWApplication.getServerTime()), 5)).toString();
  }

  /** Factory-settings timeout record: the same text as encodeTracking with these values. */
  public static String buildCommandRecord(TargetProfile profile, int type, int intervalSeconds,
      int durationSeconds, String protocolVersion) {
    return encodeTracking(profile, type, intervalSeconds, durationSeconds, protocolVersion);
  }

  /**
   * Beeper sound batch: header (marker '4', code 11, argument = number of notes), [11,16) start
   * time, then per note three digits of frequency in Hz and three of duration in milliseconds
   * (from the "beeberFrequency" and "beeberDuration" doubles).
   */
  public static String buildSampleBatch(int startTime, ArrayList<Bundle> sounds) {
    int count = sounds != null ? sounds.size() : 0;
    StringBuilder text = header(MARKER_CONFIG, CODE_SAMPLES, count, 'A', 0, true)
        .append(field(deviceTime(startTime), 5));
    for (int i = 0; i < count; i++) {
      Bundle sound = sounds.get(i);
      text.append(field((int) Math.round(sound.getDouble("beeberFrequency")), 3))
          .append(field((int) Math.round(sound.getDouble("beeberDuration") * 1000d), 3));
    }
    return text.toString();
  }

  /** Power mode command: header (marker '4', code 3, argument = mode). */
  private static String powerMessage(int mode) {
    return header(MARKER_CONFIG, CODE_POWER, mode, 'A', 0, true).toString();
  }

  /** GPS and GSM off (power mode 0). */
  public static String getPowerOffMessage() {
    return powerMessage(0);
  }

  /** GPS and GSM at full power (power mode 1). */
  public static String getFullPowerMessage() {
    return powerMessage(1);
  }

  /** Half power (power mode 3). */
  public static String getHalfPowerMessage() {
    return powerMessage(3);
  }

  /** GSM off (power mode 4). */
  public static String getGsmOffMessage() {
    return powerMessage(4);
  }

  /** Automatic power (power mode 5). */
  public static String getAutoPowerMessage() {
    return powerMessage(5);
  }

  /** Satellite systems: header (marker '4', code 4, argument = row 0 both, 1 GPS, 2 GLONASS). */
  public static String getSatellitesStateMessage(int index) {
    return header(MARKER_CONFIG, CODE_SATELLITES, index, 'A', 0, true).toString();
  }

  /**
   * GSM network mode command, despite the name: header (marker '4', code 18, argument = row
   * index), flag 1 when the profile supports command 4.
   */
  public static String getLabelForMode(int index, boolean state) {
    return header(MARKER_CONFIG, CODE_NETWORK, index, 'A', state ? 1 : 0, true).toString();
  }

  /** Device software update request (SMS type 23): header only (marker '4', code 19). */
  public static String getTrackingMessage() {
    return header(MARKER_CONFIG, CODE_SW_UPDATE, 0, 'A', 0, true).toString();
  }

  /** Resets the bark counter: header (marker '4', code 8, argument 1). */
  public static String getResetBarkCounterMessage() {
    return header(MARKER_CONFIG, CODE_RESET, 1, 'A', 0, true).toString();
  }

  /** Resets the GPS odometer: header (marker '4', code 8, argument 2). */
  public static String getResetOdometerMessage() {
    return header(MARKER_CONFIG, CODE_RESET, 2, 'A', 0, true).toString();
  }

  /** Microphone choice: header (marker '4', code 14, argument = 1 auto, 2 both, 3 outside, 4 inside). */
  public static String buildMicChoice(int mic) {
    return header(MARKER_CONFIG, CODE_MIC, mic, 'A', 0, true).toString();
  }

  /** Microphone sensitivity: header (marker '4', code 15, argument = sensitivity 0-256). */
  public static String buildMicSensitivity(int sensitivity) {
    return header(MARKER_CONFIG, CODE_MIC_SENSITIVITY, sensitivity, 'A', 0, true).toString();
  }

  /** Antenna: header (marker '4', code 16, argument = 3 without, 4 with antenna). */
  public static String buildAntennaMode(int antenna) {
    return header(MARKER_CONFIG, CODE_ANTENNA, antenna, 'A', 0, true).toString();
  }

  /** Celluradio mode: header (marker '4', code 17, argument = 1 LTE NB-IoT, 2 GSM, 3 LTE M1). */
  public static String buildCelluradioMode(int mode) {
    return header(MARKER_CONFIG, CODE_CELLURADIO, mode, 'A', 0, true).toString();
  }

  /** Bark recording: header (marker '4', code 20, argument = 1 enable, 2 disable). */
  public static String buildBarkRecording(int state) {
    return header(MARKER_CONFIG, CODE_BARK_RECORDING, state, 'A', 0, true).toString();
  }
}
