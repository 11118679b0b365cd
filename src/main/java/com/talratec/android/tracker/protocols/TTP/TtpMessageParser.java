/*
 * Turns TTP text into IncomingMessage objects. TtpMessageParser2 parses the raw text into a
 * TtpMessage, a type is chosen from its kind and marker (parseMessage fixes it at 112), and
 * populateMessage copies group entries into the message by group code and entry id. Groups are
 * visited in enumeration order and later setters overwrite earlier ones, so a group that calls
 * setType replaces the type chosen from the marker. parseMessage catches any exception and returns
 * null, while parseTypedMessage lets exceptions reach its caller.
 */
package com.talratec.android.tracker.protocols.TTP;

import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.util.ArrayList;
import java.util.Enumeration;

public final class TtpMessageParser {

    int counter = 0;

    private TtpMessageParser() {
    }

    private static TtpMessageParser instance;

    /**
     * Lazily creates one shared instance. The parse methods are static and work without it.
     */
    public static TtpMessageParser getInstance() {
        if (instance == null)
            instance = new TtpMessageParser();
        return instance;
    }

    /**
     * Returns null when TtpMessageParser2 yields no message or when anything throws. That includes
     * a group in populateMessage whose required entries are absent. The extra code is set only
     * after populating finishes.
     */
    public static IncomingMessage parseMessage(String s) {
        IncomingMessage im;
        try {
            im = new IncomingMessage(s, 112);
            // This time is set again at the start of populateMessage, and a 1012 group with entry
            // 100021 replaces it.
            im.setTimestamp(System.currentTimeMillis());

            TtpMessage ttpMessage = TtpMessageParser2.parseMessage(s);

            if (ttpMessage != null) {
                populateMessage(ttpMessage, im);
                im.setExtraCode(ttpMessage.getCount());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return im;
    }

    /**
     * Returns null when the raw text does not parse or when its marker is not listed for its kind.
     * There is no try/catch, so exceptions from populateMessage propagate. Only rawText is parsed;
     * typedText is just stored.
     */
    public static IncomingMessage parseTypedMessage(String typedText, String rawText) {

        IncomingMessage resultMessage = null;

        // Parse message
        TtpMessage ttpMessage = TtpMessageParser2.parseMessage(rawText);

        if (ttpMessage != null) {

            // Determine message type
            int typed = -1;
            // Kind 1 and every other kind use separate marker tables. Markers 50, 52 and 62 appear
            // in both with different results.
            if (ttpMessage.kind == 1) {

                switch (ttpMessage.marker) {

                    case 50:
                        typed = 100;
                        break;

                    case 51: {
                        // typed stays -1 unless a terminal group has entry 100048 equal to 0
                        // (giving 105) or 4 (giving 106). Group 988 in populateMessage maps the
                        // same pair to the same types.
                        TtpGroup groupData = ttpMessage.findTerminalGroup();
                        if (groupData != null) {
                            TtpValue tv = groupData.getEntry(100048);
                            if (tv != null) {
                                if (tv.asInt() == 0) {
                                    typed = 105;
                                } else if (tv.asInt() == 4) {
                                    typed = 106;
                                }
                            }
                        }
                        break;
                    }

                    case 52:
                        typed = 101;
                        break;

                    case 54:
                        // Sequence 2 gives 104, and any other sequence gives 301.
                        if (ttpMessage.getSequence() == 2) {
                            typed = 104;
                        } else {
                            typed = 301;
                        }
                        break;

                    case 62:
                        typed = 109;
                        break;

                    default:
                        return null;
                }

            }
            else {

                switch (ttpMessage.marker) {
                    case 50:
                        typed = 200;
                        break;
                    case 52:
                        // Position 1 gives 201; any other position gives 202.
                        if (ttpMessage.position == 1) {
                            typed = 201;
                        } else {
                            typed = 202;
                        }
                        break;
                    // Marker 62 is accepted here but leaves typed at -1, whereas kind 1 maps it to
                    // 109. Group 1010 may still set 109 during populateMessage.
                    case 62:
                        // type stays unset
                        break;
                    default:
                        return null;
                }
            }

            //Convert to message
            resultMessage = new IncomingMessage(typedText, rawText, typed);
            resultMessage.setTimestamp(System.currentTimeMillis());

            resultMessage.setSubType(ttpMessage.getSequence());
            resultMessage.setExtraCode(ttpMessage.getCount());

            //Populate with type specific data
            populateMessage(ttpMessage, resultMessage);

        }

        // Return
        return resultMessage;
    }

    /**
     * Visits each group once in enumeration order and switches on its code; unknown codes are
     * skipped. Optional entries are null-checked, while required entries are read directly and
     * throw if absent. Signal strength, quality index, type and timestamp are written by more than
     * one group, so the last such group wins.
     */
    private static void populateMessage(TtpMessage msg, IncomingMessage im) {

        im.setTimestamp(System.currentTimeMillis());

        for (Enumeration e = msg.getGroups(); e.hasMoreElements(); ) {

            TtpGroup group = (TtpGroup) e.nextElement();

            int ids = group.getCode();
            switch (ids) {

                case 1000: {

                    // All three entries must be present. Lat and lon text go through
                    // CoordinateConverter.fromDmmStrings, and the fixed value 1136073600 is added
                    // to the device time before it becomes the fix timestamp.
                    TtpValue lat = group.getEntry(100000);
                    TtpValue lon = group.getEntry(100001);

                    GeoPoint point = CoordinateConverter.fromDmmStrings(lat.getText(), lon.getText());
                    int unixTime = group.getEntry(100002).asInt();

                    GeoPointGPS gps = new GeoPointGPS(point, unixTime + 1136073600);
                    im.setLocation(gps);
                    break;
                }
                case 1001: {
                    // Updates the location already on im, so a 1000 group must come earlier in the
                    // enumeration. Speed is divided by 10 as a double (125 becomes 12.5), while
                    // heading uses integer division (2755 becomes 275).
                    GeoPointGPS gps = im.getLocation();
                    gps.setSpeed(group.getEntry(100003).asDouble() / 10d);
                    gps.setHeading(group.getEntry(100004).asInt() / 10);
                    gps.setAltitude(group.getEntry(100005).asInt());
                    break;
                }
                case 1002: {
                    // Entry 100006 is required here.
                    int value = group.getEntry(100006).asInt();
                    // -1 marks an invalid heading
                    if (value != -1) {
                        // Integer division, so 905 becomes 90.
                        value = value / 10;
                    }
                    im.setHeading(value);
                    break;
                }
                case 1003: {
                    TtpValue tvNetworkName = group.getEntry(100039);
                    if (tvNetworkName != null) {
                        im.setNetworkName(tvNetworkName.getText());
                    }
                    TtpValue tvFixQuality = group.getEntry(100040);
                    if (tvFixQuality != null) {
                        im.setFixQuality(tvFixQuality.asInt());
                    }
                    TtpValue tvSatellite = group.getEntry(100041);
                    if (tvSatellite != null) {
                        im.setSatelliteCount(tvSatellite.asInt());
                    }
                    TtpValue tvBatteryLevel = group.getEntry(100076);
                    if (tvBatteryLevel != null) {
                        im.setBatteryPercent(tvBatteryLevel.asInt());
                    }
                    TtpValue tvGsmLevel = group.getEntry(100077);
                    if (tvGsmLevel != null) {
                        im.setSignalStrength(tvGsmLevel.asInt());
                    }
                    break;
                }
                case 1004: {
                    // Only creates an empty list, and only when entry 100034 exists and no list is
                    // set yet. An existing list is kept, and nothing is added to it here.
                    if (group.getEntry(100034) != null) {
                        if (im.getLocations() == null) {
                            im.setLocations(new ArrayList<GeoPointGPS>());
                        }
                    }
                    break;
                }
                case 1008: {
                    // Each entry is optional and leaves its field unchanged when absent. Ids are
                    // read per group code, so 100036 and 100037 feed other setters in group 1010.
                    TtpValue tvMileage1 = group.getEntry(100012);
                    if (tvMileage1 != null) {
                        im.setAccuracy(tvMileage1.asInt());
                    }
                    TtpValue tvMileage2 = group.getEntry(100013);
                    if (tvMileage2 != null) {
                        im.setHdop(tvMileage2.asInt());
                    }
                    TtpValue tvEcmCrash = group.getEntry(100014);
                    if (tvEcmCrash != null) {
                        im.setQualityIndex(tvEcmCrash.asInt());
                    }
                    TtpValue tvFuelLevel = group.getEntry(100037);
                    if (tvFuelLevel != null) {
                        im.setFuelLevel(tvFuelLevel.asInt());
                    }
                    TtpValue tvTemperature = group.getEntry(100036);
                    if (tvTemperature != null) {
                        im.setTemperature(tvTemperature.asInt());
                    }
                    TtpValue tvVoltage = group.getEntry(100038);
                    if (tvVoltage != null) {
                        im.setVoltage(tvVoltage.asInt());
                    }
                    break;
                }
                case 1009: {
                    // Optional entries. Here 100035 feeds setIgnition, while the same id in group
                    // 1010 feeds setEngineRpm.
                    TtpValue tvTrip = group.getEntry(100015);
                    if (tvTrip != null) {
                        im.setTripCount(tvTrip.asInt());
                    }
                    TtpValue tvMileage = group.getEntry(100016);
                    if (tvMileage != null) {
                        im.setOdometer(tvMileage.asInt());
                    }
                    TtpValue tvLimit = group.getEntry(100031);
                    if (tvLimit != null) {
                        im.setSpeedLimit(tvLimit.asInt());
                    }
                    TtpValue tvHeading = group.getEntry(100032);
                    if (tvHeading != null) {
                        im.setHeadingDeg(tvHeading.asInt());
                    }
                    TtpValue tvAltitude = group.getEntry(100033);
                    if (tvAltitude != null) {
                        im.setAltitude(tvAltitude.asInt());
                    }
                    TtpValue tvMotion = group.getEntry(100034);
                    if (tvMotion != null) {
                        im.setMotionState(tvMotion.asInt());
                    }
                    TtpValue tvIgnition = group.getEntry(100035);
                    if (tvIgnition != null) {
                        im.setIgnition(tvIgnition.asInt());
                    }
                    break;
                }
                case 1010: {
                    // Sets type 109 whenever this group is present, whatever the marker chose.
                    // Groups later in the order can still change it.
                    im.setType(109);
                    TtpValue tvRpm = group.getEntry(100035);
                    if (tvRpm != null) {
                        im.setEngineRpm(tvRpm.asInt());
                    }
                    TtpValue tvEng = group.getEntry(100036);
                    if (tvEng != null) {
                        im.setEngineTemp(tvEng.asInt());
                    }
                    TtpValue tvFuel = group.getEntry(100037);
                    if (tvFuel != null) {
                        im.setFuelRate(tvFuel.asInt());
                    }
                    TtpValue tvMileageTrip = group.getEntry(100063);
                    if (tvMileageTrip != null) {
                        im.setOdometerTotal(tvMileageTrip.asInt());
                    }
                    TtpValue tvMileage2Trip = group.getEntry(100064);
                    if (tvMileage2Trip != null) {
                        im.setTripDistance(tvMileage2Trip.asInt());
                    }
                    TtpValue tvMaxSpeed = group.getEntry(100065);
                    if (tvMaxSpeed != null) {
                        im.setTripTime(tvMaxSpeed.asInt());
                    }
                    TtpValue tvRunTime = group.getEntry(100066);
                    if (tvRunTime != null) {
                        im.setIdleTime(tvRunTime.asInt());
                    }
                    TtpValue tvIbutton = group.getEntry(100067);
                    if (tvIbutton != null) {
                        im.setDriverId(tvIbutton.asInt());
                    }
                    TtpValue tvCardId = group.getEntry(100068);
                    if (tvCardId != null) {
                        im.setCardId(tvCardId.asInt());
                    }
                    TtpValue tvAccX = group.getEntry(100072);
                    if (tvAccX != null) {
                        im.setAccelX(tvAccX.asInt());
                    }
                    TtpValue tvAccY = group.getEntry(100073);
                    if (tvAccY != null) {
                        im.setAccelY(tvAccY.asInt());
                    }
                    TtpValue tvAccZ = group.getEntry(100074);
                    if (tvAccZ != null) {
                        im.setAccelZ(tvAccZ.asInt());
                    }
                    TtpValue tvGyroZ = group.getEntry(100075);
                    if (tvGyroZ != null) {
                        im.setGyroX(tvGyroZ.asInt());
                    }
                    TtpValue tvGyroX = group.getEntry(100071);
                    if (tvGyroX != null) {
                        im.setGyroY(tvGyroX.asInt());
                    }
                    TtpValue tvGyroY = group.getEntry(100070);
                    if (tvGyroY != null) {
                        im.setGyroZ(tvGyroY.asInt());
                    }
                    TtpValue tvMagX = group.getEntry(100069);
                    if (tvMagX != null) {
                        im.setMagX(tvMagX.asInt());
                    }
                    // Group 1003 also sets signal strength; whichever group comes later in the
                    // enumeration is kept.
                    TtpValue tvGsmLevel = group.getEntry(100077);
                    if (tvGsmLevel != null) {
                        im.setSignalStrength(tvGsmLevel.asInt());
                    }
                    break;
                }
                case 1011: {
                    // Entries 100008 and 100007 are required. Command 19 takes priority over the
                    // sequence. Otherwise, sequences below 5 store 100031 as the sequence, and
                    // higher sequences pick the sender entry by sequence.
                    int sequence = group.getEntry(100008).asInt();
                    int command_id = group.getEntry(100007).asInt();
                    if (command_id == 19) {
                        im.setMsgId(group.getEntry(100031).asInt());
                    } else if (sequence < 5) {
                        im.setSequence(group.getEntry(100031).asInt());
                    } else {

                        // Sequences 6, 7, 8 and anything above 15 set no sender. The chosen sender
                        // entry is read without a null check.
                        switch (sequence) {
                            case 5:
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                                im.setSender(group.getEntry(100038).getText());
                                break;
                            case 9:
                            case 13:
                                im.setSender(group.getEntry(100033).getText());
                                break;
                            case 15:
                                im.setSender(group.getEntry(100032).getText());
                                break;
                            default:
                                break;
                        }

                    }
                    break;
                }
                case 1012: {
                    // Remaining count starts equal to the total, so a total of 7 gives 7
                    // remaining. The received count is stored separately and does not reduce it
                    // here.
                    TtpValue tvTotal = group.getEntry(100018);
                    if (tvTotal != null) {
                        im.setTotalCount(tvTotal.asInt());
                        im.setRemainingCount(im.getTotalCount());
                    }
                    TtpValue tvReceived = group.getEntry(100020);
                    if (tvReceived != null) {
                        im.setReceivedCount(tvReceived.asInt());
                    }
                    TtpValue tvTime = group.getEntry(100021);
                    if (tvTime != null) {
                        // Replaces the current time set at the start of populateMessage with the
                        // value from the message. It is stored as read, without the offset used in
                        // other groups.
                        im.setTimestamp(tvTime.asLong());
                    }
                    TtpValue tvStatus = group.getEntry(100019);
                    if (tvStatus != null) {
                        // Status 1 maps to 4 and 2 maps to 2; any other value leaves the status as
                        // it was.
                        int status = tvStatus.asInt();
                        if (status == 1) {
                            im.setStatus(4);
                        } else if (status == 2) {
                            im.setStatus(2);
                        }
                    }
                    break;
                }
                case 1013: {
                    TtpValue tvStart = group.getEntry(100043);
                    if (tvStart != null) {
                        // Stored as read, with no offset added, unlike the same entry ids in group
                        // 1019.
                        im.setIntervalStart(tvStart.asInt());
                    }
                    TtpValue tvEnd = group.getEntry(100044);
                    if (tvEnd != null) {
                        im.setIntervalEnd(tvEnd.asInt());
                    }
                    break;
                }
                case 1015: {
                    // Entry 100029 selects what 100030 means. Id 1 stores it times 100 (123
                    // becomes 12300), id 10 stores it as read, and other ids ignore it.
                    TtpValue t = group.getEntry(100029);
                    if (t != null) {
                        int id = t.asInt();
                        if (id == 1) {
                            t = group.getEntry(100030);
                            if (t != null) {
                                im.setVoltageMv(t.asInt() * 100);
                            }
                        }
                        if (id == 10) {
                            t = group.getEntry(100030);
                            if (t != null) {
                                im.setAdcValue(t.asInt());
                            }
                        }
                    }
                    break;
                }
                case 1019: {
                    // A frame entry sets type 111, but a 100078 entry later in this group sets
                    // 115. With both present, the type ends as 115.
                    TtpValue file = group.getEntry(100042);
                    if (file != null) {
                        im.setFrameNo(file.asInt());
                        im.setType(111);
                    }
                    TtpValue mode = group.getEntry(100062);
                    if (mode != null) {
                        // Mode 3 gives 2; mode 2 and every other value give 1.
                        switch (mode.asInt()) {
                            case 2:
                                im.setRouteMode(1);
                                break;
                            case 3:
                                im.setRouteMode(2);
                                break;
                            default:
                                im.setRouteMode(1);
                                break;
                        }
                    }
                    TtpValue rcode = group.getEntry(100045);
                    if (rcode != null) {
                        int code = rcode.asInt();
                        // Code 0 is kind 0, and 10–20 and 36 are kind 1. Anything else is kind 2
                        // and also stores the code and, when present, entry 100061 as the detail.
                        switch (code) {
                            case 0:
                                im.setResultKind(0);
                                break;
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 36:
                                im.setResultKind(1);
                                break;
                            default:
                                im.setResultKind(2);
                                im.setErrorCode(code);

                                TtpValue otherTv = group.getEntry(100061);
                                if (otherTv != null) {
                                    im.setErrorDetail(otherTv.asInt());
                                }
                                break;
                        }
                    }
                    TtpValue start_time = group.getEntry(100043);
                    if (start_time != null) {
                        // The offset is added in int arithmetic before the cast to long, as in the
                        // other time fields of this method.
                        im.setStartTime((long) (start_time.asInt() + 1136073600));
                    }
                    TtpValue end_time = group.getEntry(100044);
                    if (end_time != null) {
                        im.setEndTime((long) (end_time.asInt() + 1136073600));
                    }
                    TtpValue bytesTv = group.getEntry(100078);
                    if (bytesTv != null) {
                        int bytes = bytesTv.asInt();
                        im.setType(115);
                        im.setPayloadLen(bytes);
                    }
                    TtpValue countTv = group.getEntry(100079);
                    if (countTv != null) {
                        im.setSeqTotal(countTv.asInt());
                    }
                    break;
                }
                case 994: {
                    // Type 116 is set only when the raw latitude entry exists. The other raw
                    // entries are stored independently of it.
                    TtpValue tvLatRaw = group.getEntry(100080);
                    if (tvLatRaw != null) {
                        im.setType(116);
                        im.setLatRaw(tvLatRaw.asInt());
                    }
                    TtpValue tvLonRaw = group.getEntry(100081);
                    if (tvLonRaw != null) {
                        im.setLonRaw(tvLonRaw.asInt());
                    }
                    TtpValue tvAltRaw = group.getEntry(100082);
                    if (tvAltRaw != null) {
                        im.setAltRaw(tvAltRaw.asInt());
                    }
                    TtpValue tvAltText = group.getEntry(100083);
                    if (tvAltText != null) {
                        im.setAltRawText(tvAltText.getText());
                    }
                    break;
                }
                case 988: {
                    TtpValue baseTv = group.getEntry(100048);
                    TtpValue codeTv = group.getEntry(100046);
                    // The base entry is only acted on when the code entry is present and equals
                    // 5.
                    if (baseTv != null && codeTv != null && codeTv.asInt() == 5) {
                        // Bases 0, 1, 2 and 4 set types 105, 114, 206 and 106; other bases change
                        // nothing.
                        int base = baseTv.asInt();
                        switch (base) {
                            case 0: {
                                im.setType(105);
                                TtpValue tv = group.getEntry(100050);
                                if (tv != null) {
                                    int s = tv.asInt();
                                    // Value 0 sets retransmit to true and 1 sets it to false;
                                    // other values leave it unchanged.
                                    if (s == 0) {
                                        im.setRetransmit(true);
                                    } else if (s == 1) {
                                        im.setRetransmit(false);
                                    }
                                }
                                break;
                            }
                            case 1: {
                                im.setType(114);
                                TtpValue tv = group.getEntry(100047);
                                if (tv != null) {
                                    im.setCellIndex(tv.asInt());
                                }
                                // base is always 1 in this branch, so the operation is set to 1.
                                int type = baseTv.asInt();
                                im.setOperation(type);
                                TtpValue qtv = group.getEntry(100049);
                                if (qtv != null) {
                                    im.setLinkQuality(qtv.asInt());
                                }
                                TtpValue aid = group.getEntry(100054);
                                if (aid != null) {
                                    im.setRouteId(aid.asInt());
                                }
                                TtpValue sv = group.getEntry(100055);
                                if (sv != null) {
                                    // Begin and expire times get the fixed offset, while the
                                    // deadline from 100051 is stored as read.
                                    long unix = (long) (sv.asInt() + 1136073600);
                                    im.setBeginTime(unix);
                                }
                                TtpValue ev = group.getEntry(100053);
                                if (ev != null) {
                                    long unix = (long) (ev.asInt() + 1136073600);
                                    im.setExpireTime(unix);
                                }
                                TtpValue cv = group.getEntry(100051);
                                if (cv != null) {
                                    long elapsed = (long) cv.asInt();
                                    im.setDeadline(elapsed);
                                }
                                break;
                            }
                            case 2:
                                im.setType(206);
                                break;
                            case 4: {
                                im.setType(106);
                                TtpValue sv = group.getEntry(100050);
                                if (sv != null) {
                                    int start = sv.asInt();
                                    // Value 2 clears the flag and 3 sets it; other values leave it
                                    // unchanged.
                                    if (start == 2) {
                                        im.setFlagged(false);
                                    } else if (start == 3) {
                                        im.setFlagged(true);
                                    }
                                }
                                TtpValue cv = group.getEntry(100059);
                                if (cv != null) {
                                    int value = cv.asInt();
                                    // Group 1008 also writes the quality index; the later group in
                                    // the enumeration wins.
                                    im.setQualityIndex(value);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Runs whenever the code entry exists, even when it is not 5 and the branch
                    // above was skipped.
                    if (codeTv != null) {
                        im.setRetryCount2(codeTv.asInt());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
