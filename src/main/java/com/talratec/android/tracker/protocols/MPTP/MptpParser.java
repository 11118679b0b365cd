/*
 * Turns raw MPTP text messages into IncomingMessage objects. getMessageType maps the
 * four-character prefix to a numeric type. dispatch then clears the shared static token vector,
 * splits the text into it on '_' and on '*' markers, and hands the message to one parse method
 * chosen by that type. Each parse method reads fields at fixed token positions through the
 * index-based helpers and fills the message; the message is deactivated when the layout does not
 * fit. Because every helper reads the one static vector, dispatch must build the tokens before any
 * parse method runs, and each dispatch replaces the tokens of the previous call.
 */
package com.talratec.android.tracker.protocols.MPTP;

import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.protocols.ProtocolUtils;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The Class MptpParser is responsible for parsing incoming MPTP message.
 * This class is implemented as singleton, you have to use getInstance()
 * to get instance
 * 
 */
public final class MptpParser {
	// -----------------------------------------------------------------------
	// Singleton:
	private static MptpParser instance;
	/**
	 * Shared token buffer for the message being dispatched. dispatch clears and refills it,
	 * isValidIndex and the parse helpers read it by position, and parseShortLocation shortens it
	 * in place.
	 */
	private static final Vector<String> tokens = new Vector<String>();

	/**
	 * Instantiates a new MPTP parser.
	 */
	private MptpParser() {
	}

	/**
	 * Gets the single instance of MptpParser.
	 * 
	 * @return single instance of MptpParser
	 */
	public static MptpParser getInstance() {
		// Created lazily on first call; the class has no instance fields, so all parsing state
		// lives in the static tokens vector.
		if (instance == null)
			instance = new MptpParser();
		return instance;
	}

	// -----------------------------------------------------------------------
	// Parser:

	/**
	 * Gets the message type.
	 * 
	 * @param content
	 *            the content
	 * @return the message type
	 */
	public static final int getMessageType(String content) {
		// Every known prefix is four characters, so null or shorter content is unknown (-1) before
		// any prefix test.
		if(content == null || content.length() < 4)
			return -1;
		// Only '!' and '?' can start a known prefix; anything else is rejected without checking
		// the rest.
		if((content.charAt(0) != '!') && (content.charAt(0) != '?'))
			return -1;
		if(content.startsWith("!LOC"))
			return 100;
		// !PSD gets 112, which dispatch hands to parseShortLocation; that method expects an
		// embedded !LOC message inside the tokens.
		if(content.startsWith("!PSD"))
			return 112;
		if(content.startsWith("!TRC"))
			return 101;
		if(content.startsWith("!TRG"))
			return 102;
		// !PSR and !CNF share type 103; dispatch later tells !CNF apart by its content prefix and
		// gives it 109.
		if(content.startsWith("!PSR"))
			return 103; 
		if(content.startsWith("!CNF"))
			return 103;
		if(content.startsWith("!EMG"))
			return 104;
		// Query prefixes map to the 200 range. dispatch leaves 200 and 202 active without parsing
		// any fields, while 201 falls into its default branch and is deactivated.
		if(content.startsWith("?LOC"))
			return 200;
		if(content.startsWith("?TRC"))
			return 201;
		if(content.startsWith("?STO"))
			return 202;
		return -1;
	}

	/**
	 * Parses the message.
	 * 
	 * @param id
	 *            the id
	 * @param content
	 *            the content
	 * @return the incoming message
	 */
	public static IncomingMessage parseMessage(String id, String content) {
		int type = getMessageType(content);
		// The message starts with the prefix type, which dispatch may replace with a finer type or
		// deactivate. Exceptions from dispatch propagate to the caller here, unlike in
		// parseMessageById.
		IncomingMessage message = new IncomingMessage(id, content, getMessageType(content));
		dispatch(type, content, message);
		return message;
	}

	/**
	 * Same flow as parseMessage but without an id; any exception during construction or dispatch
	 * yields null instead of a partly filled message.
	 */
	public static IncomingMessage parseMessageById(String content) {
		IncomingMessage message = null;
		try {
			int type = getMessageType(content);
			message = new IncomingMessage(content, type);
			dispatch(type, content, message);
		} catch (Exception e) {
			return null;
		}
		return message;
	}

	/**
	 * Dispatch.
	 * 
	 * @param type
	 *            the message type
	 * @param content
	 *            the content
	 * @param msg
	 *            the msg
	 */
	private static void dispatch(int type, String content, IncomingMessage msg) {
		// Tokens from the previous message are dropped first, so even an unknown type leaves the
		// vector empty.
		tokens.removeAllElements();
		// The receive time is set before the type check, so an unknown (-1) message still carries
		// a timestamp. It is also returned active, since the early return below skips deactivate.
		msg.setTimestamp(System.currentTimeMillis());
		if(type == -1)
			return;
		
		// lastIndexOf finds the underscore that starts the suffix, so the suffix never becomes a
		// token; for example "!LOC_a_b_350TS" becomes "!LOC_a_b".
		if(content.endsWith("_350TS"))
			content = content.substring(0, content.lastIndexOf('_'));
		// The -1 limit keeps trailing empty fields, so every field keeps its fixed position; for
		// example "a__b_" gives four entries: "a", "", "b", "".
		String targs[] = content.split("_", -1);
		
		for(int i = 0; i < targs.length; ++i){
			String a = targs[i];
			// A field holding '*' is split further. Text before the first star becomes its own
			// token, and each starred part keeps a leading '*'. Example: "12*E5*LR3" gives "12",
			// "*E5", "*LR3", while "*JA2" gives just "*JA2".
			int idx = a.indexOf('*');
			if(idx == -1){
				tokens.addElement(a);
			}else{
				if(idx > 0){
					// first token
					String firstToke = a.substring(0, idx);
					tokens.addElement(firstToke);
					a = a.substring(idx);
				}
				// StringTokenizer skips empty pieces, so "**" or a trailing star adds no tokens.
				StringTokenizer stringtokenizer = new StringTokenizer(a, "*");
				while(stringtokenizer.hasMoreTokens()){
					String jsc = stringtokenizer.nextToken();
					tokens.addElement("*".concat(String.valueOf((String)jsc)));	
				}
			}
		}
		
		// Each case returns on success, and a case that breaks reaches the deactivate after the
		// switch. Types without a case, including 201, go to default and are deactivated.
		switch(type) {
		default:
			msg.deactivate();
			return;

		case 100:
			if(parseFullLocation(msg) == true)
				return;
			break;

		case 101:
			if(parseTrackReport(msg) == true)
				return;
			break;

		// Type 102 tries the three status layouts in order, each keyed by token 2 ("0", "50",
		// "7"), and the first one that accepts sets the final type. For status 50, an empty part
		// label gives 106 and any other label gives 105.
		case 102:
			if(parseStatusZero(msg) == true) {
				msg.setType(105);
				return;
			}
			if(parseStatusFifty(msg) == true) {
				msg.setType(msg.getPartLabel().length() == 0 ? 106 : 105);
				return;
			}
			if(parseStatusSeven(msg) == true) {
				msg.setType(110);
				return;
			}
			msg.deactivate();
			return;

		case 103:
			// A failed parseConfig deactivates the message but does not return; the type chain
			// below still runs.
			if(parseConfig(msg) == false)
				msg.deactivate();
			// The first of these fields found set chooses the type, checked in this order. A type
			// set inside parseConfig, such as 204, is replaced whenever one of these branches
			// matches.
			if(msg.getMsgId() != -1) {
				msg.setType(108);
				return;
			} else if(msg.getGpsFix() != -1) {
				msg.setType(111);
				return;
			} else if(msg.getMsgText() != null) {
				msg.setType(203);
				return;
			} else if(msg.getContent().startsWith("!CNF")) { 
				msg.setType(109);
				return;
			} else if(msg.getRetryLimit() != -1) {
				msg.setType(205);
				return;
			} else {
				msg.deactivate();
			}
			return;

		case 104:
			if(parseTriggerReport(msg) == true)
				return;
			break;

		case 112:
			if(parseShortLocation(msg) == true)
				return;
			break;

		case 200:
		case 202:
			return;
		}
		// Reached only when a case breaks, meaning its parse method rejected the tokens.
		msg.deactivate();
	}

	/**
	 * Parses the short location.
	 * 
	 * @param msg
	 *            the msg
	 * @return true, if successful
	 */
	private static final boolean parseShortLocation(IncomingMessage msg) {
		// The short form wraps a full location: six leading tokens, then "!LOC" at index 6, then
		// the location fields.
		if(tokens.size() < 11 || !tokens.elementAt(6).equals("!LOC"))
			return false;
		String transport = (String)tokens.elementAt(4);
		// substring(4) drops the first four characters of the token, so the length check keeps the
		// call in range.
		if(transport.startsWith("*LR") && transport.length() >= 4)
			msg.setTransport(ProtocolUtils.decodeLocationRecord(transport.substring(4)));
		// A "%" at index 10 is removed before the front tokens, while its index still refers to
		// the original layout; after the shift it would sit at index 4.
		if(tokens.elementAt(10).equals("%"))
			tokens.removeElementAt(10);
		// Removing from index 5 down to 0 means no removal shifts a position still to be removed.
		// Afterwards "!LOC" is at index 0 and the layout matches parseFullLocation.
		tokens.removeElementAt(5);
		tokens.removeElementAt(4);
		tokens.removeElementAt(3);
		tokens.removeElementAt(2);
		tokens.removeElementAt(1);
		tokens.removeElementAt(0);
		// parseFullLocation checks the shifted size again, so a wrapper with fewer than 18 tokens
		// (19 with the "%") still fails.
		return parseFullLocation(msg);
	}

	/**
	 * Parses the full location.
	 * 
	 * @param msg
	 *            the msg
	 * @return true, if successful
	 */
	private static final boolean parseFullLocation(IncomingMessage msg) {
		// Layout: battery at 3, latitude at 6, longitude at 7, date at 8, time at 9, speed at 10,
		// heading at 11, and optional marker tokens from 12 on.
		if(tokens.size() < 12)
			return false;
		GeoPointGPS gp = new GeoPointGPS(
				parseLatitude(6), 
				parseLongitude(7));
		gp.timestamp = parseTimestamp(8, 9);
		// parseTimestamp returns 0, not a negative value, when the date or time cannot be read.
		// This test therefore rejects only dates whose second count is negative after the int
		// cast.
		if(!gp.isValid() || gp.timestamp < 0) 
			return false;
		// The location is stored before the optional tokens are read, because the list parsers
		// below take msg.getLocation() as their reference point.
		msg.setLocation(gp);
		msg.setData(parseBatteryPercent(3));
		gp.setSpeed(parseSpeedKmh(10));
		gp.setHeading(parseHeading(11));
		// Each optional token is matched by substring on its upper-cased form, and only the first
		// matching test applies. A later token with the same marker overwrites the earlier value.
		for(int i = 12; i < tokens.size(); i++){
			String token = (String)tokens.elementAt(i);
			String token_upper = token.toUpperCase();
			if(token_upper.contains("CSQ:")){
				msg.setSignalQuality(parseGsmSignal(i));
			}else if(token_upper.contains("SAT:")) {
				msg.setSatellites(parseSatelliteCount(i));
			}else if(token_upper.contains("*JE")){
				// firstInt gives -1 when the list cannot be parsed, so a bad *JE token resets the
				// satellite count to -1.
				msg.setSatellites(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(token_upper.contains("*JA")){
				msg.setSignalQuality(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(token_upper.contains("*E")){
				msg.setLocations(parseGpsPointList(i, msg.getLocation()));
			}else if(token_upper.contains("*I")){
				int data[] = firstEntry(parseLenientIntList(i, msg.getLocation()), 3);
				if(data != null){
					msg.setInfoA(data[0]);
					msg.setInfoB(data[1]);
					msg.setInfoC(data[2]);
				}
			}else if(token_upper.contains("*LR") && token.length() >= 4) {
				// The record is cut from the original token, not the upper-cased copy, so its case
				// is kept.
				msg.setTransport(ProtocolUtils.decodeLocationRecord(tokens.elementAt(i).substring(4)));
			}
			else if(token_upper.contains("*MGV")) {
				// *MGV only flags that an acknowledgement is required; no value is read from it.
				msg.setAckRequired(true);
			}
		}
		return true;
	}

	/**
	 * Parses the track report.
	 * 
	 * @param msg
	 *            the msg
	 * @return true, if successful
	 */
	private static final boolean parseTrackReport(IncomingMessage msg) {
		// Same fields as parseFullLocation, shifted by two: battery 5, latitude 8, longitude 9,
		// date 10, time 11, speed 12, heading 13, and optional tokens from 14.
		if(tokens.size() < 14) return false;
		GeoPointGPS gp = new GeoPointGPS();
		gp.setLatitude(parseLatitude(8));
		gp.setLongitude(parseLongitude(9));
		gp.timestamp = parseTimestamp(10, 11);
		if(!gp.isValid() || gp.timestamp < 0) return false;
		msg.setLocation(gp);
		msg.setData(parseBatteryPercent(5));
		msg.getLocation().setSpeed(parseSpeedKmh(12));
		msg.getLocation().setHeading(parseHeading(13));
		for(int i = 14; i < tokens.size(); i++){
			String token = ((String)tokens.elementAt(i)).toUpperCase();
			if(token.contains("*E")){
				msg.setLocations(parseGpsPointList(i, msg.getLocation()));
			}else if(token.contains("*JE")){
				msg.setSatellites(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(token.contains("*JA")){
				// Unlike the firstInt form used elsewhere, an unreadable *JA list leaves the
				// signal quality unchanged instead of setting it to -1.
				int data[] = firstEntry(parseIntArrayList(i, msg.getLocation()), 1);
				if(data != null){
					msg.setSignalQuality(data[0]);
				}
			}else if(token.contains("*I")){
				int data[] = firstEntry(parseLenientIntList(i, msg.getLocation()), 3);
				if(data != null){
					msg.setInfoA(data[0]);
					msg.setInfoB(data[1]);
					msg.setInfoC(data[2]);
				}
			}else if(token.contains("CSQ:")){
				msg.setSignalQuality(parseGsmSignal(i));
			}else if(token.contains("SAT:")){
				msg.setSatellites(parseSatelliteCount(i));
			}else if(token.contains("*LR") && token.length() >= 4) {
				msg.setTransport(ProtocolUtils.decodeLocationRecord(tokens.elementAt(i).substring(4)));
			}
			else if(token.contains("*MGV")) {
				msg.setAckRequired(true);
			}
			else if(token.contains("/")){
				int ia[] = parseFraction(i);
				if(ia != null){
					msg.setPartNumber(ia[0]);
					msg.setPartCount(ia[1]);
				}
			}
		}
		return true;
	}

	/**
	 * Parses the status zero.
	 * 
	 * @param msg
	 *            the msg
	 * @return true, if successful
	 */
	private static final boolean parseStatusZero(IncomingMessage msg) {
		// Same positions as parseTrackReport, accepted only when token 2 is exactly "0"; there is
		// no negative-timestamp check here.
		if(tokens.size() < 14) return false;
		if(!tokens.elementAt(2).equals("0")) return false;
		GeoPointGPS gp = new GeoPointGPS();
		gp.setLatitude(parseLatitude(8));
		gp.setLongitude(parseLongitude(9));
		gp.timestamp = parseTimestamp(10, 11);
		if(!gp.isValid()) return false;
		msg.setLocation(gp);
		msg.setData(parseBatteryPercent(5));
		msg.getLocation().setSpeed(parseSpeedKmh(12));
		msg.getLocation().setHeading(parseHeading(13));
		// Token 15 is read as the part fraction up front; a fraction token found in the loop below
		// overwrites it.
		int ia[] = parseFraction(15);
		if(ia != null && ia.length == 2){
			msg.setPartNumber(ia[0]);
			msg.setPartCount(ia[1]);
		}
		for(int i = 14; i < tokens.size(); i++){
			String token = ((String)tokens.elementAt(i)).toUpperCase();
			if(token.contains("*E")){
				msg.setLocations(parseGpsPointList(i, msg.getLocation()));
			}else if(token.contains("*JE")){
				msg.setSatellites(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(token.contains("*JA")){
				msg.setSignalQuality(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(token.contains("*I")){
				int data[] = firstEntry(parseLenientIntList(i, msg.getLocation()), 3);
				if(data != null){
					msg.setInfoA(data[0]);
					msg.setInfoB(data[1]);
					msg.setInfoC(data[2]);
				}
			}else if(token.contains("CSQ:")){
				msg.setSignalQuality(parseGsmSignal(i));
			}else if(token.contains("SAT:")){
				msg.setSatellites(parseSatelliteCount(i));
			}else if(token.contains("/")){
				ia = parseFraction(i);
				if(ia != null){
					msg.setPartNumber(ia[0]);
					msg.setPartCount(ia[1]);
				}
			}
		}
		return true;
	}

	/**
	 * Parses the status seven.
	 * 
	 * @param msg
	 *            the msg
	 * @return true, if successful
	 */
	private static final boolean parseStatusSeven(IncomingMessage msg) {
		// Accepted only when token 2 is "7". Otherwise the layout follows parseTrackReport,
		// without *LR or *MGV handling.
		if(tokens.size() < 14) return false;
		if(!tokens.elementAt(2).equals("7")) return false;
		GeoPointGPS gp = new GeoPointGPS();
		gp.setLatitude(parseLatitude(8));
		gp.setLongitude(parseLongitude(9));
		gp.timestamp = parseTimestamp(10, 11);
		if(!gp.isValid()) return false;
		msg.setLocation(gp);
		msg.setData(parseBatteryPercent(5));
		msg.getLocation().setSpeed(parseSpeedKmh(12));
		msg.getLocation().setHeading(parseHeading(13));
		for(int i = 14; i < tokens.size(); i++){
			String s = ((String)tokens.elementAt(i)).toUpperCase();
			if(s.contains("*E")){
				msg.setLocations(parseGpsPointList(i, msg.getLocation()));
			}else if(s.contains("*JE")){
				msg.setSatellites(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(s.contains("*JA")){
				msg.setSignalQuality(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(s.contains("*I")){
				int a[] = firstEntry(parseLenientIntList(i, msg.getLocation()), 3);
				if(a != null){
					msg.setInfoA(a[0]);
					msg.setInfoB(a[1]);
					msg.setInfoC(a[2]);
				}
			}else if(s.contains("CSQ:")){
				msg.setSignalQuality(parseGsmSignal(i));
			}else if(s.contains("SAT:")){
				msg.setSatellites(parseSatelliteCount(i));
			}else if(s.contains("/")){
				int ia[] = parseFraction(i);
				if(ia != null)
					msg.setPartCount(ia[0]);
			}
		}
		return true;
	}

	/**
	 * Parses the status fifty.
	 * 
	 * @param msg
	 *            the msg
	 * @return true, if successful
	 */
	private static final boolean parseStatusFifty(IncomingMessage msg) {
		// Accepted only when token 2 is "50". The marker tests here come in a different order than
		// in the other status parsers, which matters only for a token holding more than one
		// marker.
		if(tokens.size() < 14) return false;
		if(!tokens.elementAt(2).equals("50")) return false;
		GeoPointGPS gp = new GeoPointGPS();
		gp.setLatitude(parseLatitude(8));
		gp.setLongitude(parseLongitude(9));
		gp.timestamp = parseTimestamp(10, 11);
		if(!gp.isValid()) return false;
		msg.setLocation(gp);
		msg.setData(parseBatteryPercent(5));
		msg.getLocation().setSpeed(parseSpeedKmh(12));
		msg.getLocation().setHeading(parseHeading(13));
		for(int i = 14; i < tokens.size(); i++){
			String s = ((String)tokens.elementAt(i)).toUpperCase();
			if(s.contains("CSQ:")){
				msg.setSignalQuality(parseGsmSignal(i));
			}else if(s.contains("SAT:")){
				msg.setSatellites(parseSatelliteCount(i));
			}else if(s.contains("*I")){
				int a[] = firstEntry(parseLenientIntList(i, msg.getLocation()), 3);
				if(a != null){
					msg.setInfoA(a[0]);
					msg.setInfoB(a[1]);
					msg.setInfoC(a[2]);
				}
			}else if(s.contains("*JE")){
				msg.setSatellites(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(s.contains("*JA")){
				msg.setSignalQuality(firstInt(parseIntArrayList(i, msg.getLocation())));
			}else if(s.contains("*E")){
				msg.setLocations(parseGpsPointList(i, msg.getLocation()));
			}else if(s.contains("/")){
				int ia[] = parseFraction(i);
				if(ia != null){
					msg.setPartNumber(ia[0]);
					msg.setPartCount(ia[1]);
				}
			}
		}
		return true;
	}

	/**
	 * Parses the config.
	 * 
	 * @param msg
	 *            the msg
	 * @return true, if successful
	 */
	private static final boolean parseConfig(IncomingMessage msg) {
		// Token 2 holds a numeric subcode that selects which later tokens are read. A non-numeric
		// subcode, or the value -1 itself, makes the config fail.
		if(tokens.size() < 4) return false;
		int type = -1;
		try {
			type = Integer.parseInt((String)tokens.elementAt(2));
		} catch(Exception exception) {
		}
		if(type == -1)
			return false;
		// Unlisted numeric subcodes, and 60 and 310 to 312, read nothing more but still count as
		// success.
		switch(type) {
		default:
			break;

		case 60:
		case 310:
		case 311:
		case 312:
			break;

		case 320:
			try {
				// size() >= 4 guarantees that token 3 exists; any parse failure falls back to -1
				// through the catch.
				msg.setBattery(Integer.parseInt((String)tokens.elementAt(3)));
			} catch(Exception exception1) {
				msg.setBattery(-1);
			}
			break;

		case 340:
		case 348:
			// Reads duration from 3, start time from 4 and 5, end time from 6 and 7, and a code
			// from 8. Tokens beyond the size check make elementAt throw, and the catch turns each
			// missing field into -1 on its own.
			try { msg.setDuration(Integer.parseInt((String)tokens.elementAt(3)));
			} catch (Exception e) {
				msg.setDuration(-1);
			}
			msg.setStartTime(parseTimestamp(4, 5));
			msg.setEndTime(parseTimestamp(6, 7));
			try {
				msg.setMsgCode(Integer.parseInt((String)tokens.elementAt(8)));
			} catch (Exception e) {
				msg.setMsgCode(-1);
			}
			try {
				// Status and flags at 9 and 10 are read only when the batch size is not 1; a batch
				// size of 1 stores -1 without looking at the tokens.
				msg.setMsgStatus(msg.getBatchSize() != 1 ? Integer.parseInt((String)tokens.elementAt(9)) : -1);
			} catch (Exception e) {
				msg.setMsgStatus(-1);
			}
			try {
				msg.setMsgFlags(msg.getBatchSize() != 1 ? Integer.parseInt((String)tokens.elementAt(10)) : -1);
			} catch (Exception e) {
				msg.setMsgFlags(-1);
			}
			break;

		case 303:
			String s_cycle = (String)tokens.elementAt(1);
			// Token 1 holds a cycle value. "02/02" reads the expiry from token 11, "01/02" only
			// sets type 204, and any other value reads nothing.
			if(s_cycle.equals("02/02")) {
				try {
					String expiry = (String)tokens.elementAt(11);
					msg.setExpiry(expiry);
					String as[] = expiry.split("-");
					// The expiry must split on '-' into exactly three parts. The last part loses
					// its final character, and if the remaining number is below 28 the message is
					// marked acked. Example: a third part "27x" gives 27 and is acked; "28x" is
					// not.
					if(as.length == 3 && Integer.parseInt(as[2].substring(0, as[2].length() - 1)) < 28)
						msg.markAcked();
				} catch (Exception exception) {
					// Any failure, including a missing token 11 or a non-numeric part, resets the
					// expiry to null, even if it was already stored above.
					msg.setExpiry(null);
				}
			} else if(s_cycle.equals("01/02"))
				msg.setType(204);
			break;

		case 321:
			try {
				// Tokens 3 to 6 fill retry limit, priority, channel and result code. Each is
				// caught separately, so one bad or missing token sets only its own field to -1.
				msg.setRetryLimit(Integer.parseInt((String)tokens.elementAt(3)));
			} catch (Exception e) {
				msg.setRetryLimit(-1);
			}
			try {
				msg.setPriority(Integer.parseInt((String)tokens.elementAt(4)));
			} catch (Exception e) {
				msg.setPriority(-1);
			}
			try {
				msg.setChannel(Integer.parseInt((String)tokens.elementAt(5)));
			} catch (Exception e) {
				msg.setChannel(-1);
			}
			try {
				msg.setResultCode(Integer.parseInt((String)tokens.elementAt(6)));
			} catch (Exception e) {
				msg.setResultCode(-1);
			}
			break;
		}
		return true;
	}

	/**
	 * Parses the trigger report.
	 * 
	 * @param msg
	 *            the msg
	 * @return true, if successful
	 */
	private static final boolean parseTriggerReport(IncomingMessage msg) {
		// Trigger reports use the parseFullLocation layout: battery 3, coordinates 6 and 7, date
		// and time 8 and 9, speed 10, heading 11. They skip the negative-timestamp check and any
		// *MGV token.
		if(tokens.size() < 12) return false;
		GeoPointGPS gpgps = new GeoPointGPS();
		gpgps.setLatitude(parseLatitude(6));
		gpgps.setLongitude(parseLongitude(7));
		gpgps.timestamp = parseTimestamp(8, 9);
		if(!gpgps.isValid()) return false;
		msg.setLocation(gpgps);
		msg.setData(parseBatteryPercent(3));
		msg.getLocation().setSpeed(parseSpeedKmh(10));
		msg.getLocation().setHeading(parseHeading(11));
		for(int x = 12; x < tokens.size(); x++){
			String s = ((String)tokens.elementAt(x)).toUpperCase();
			if(s.contains("CSQ:")){
				msg.setSignalQuality(parseGsmSignal(x));
			}else if(s.contains("SAT:")){
				msg.setSatellites(parseSatelliteCount(x));
			}else if(s.contains("*JE")){
				msg.setSatellites(firstInt(parseIntArrayList(x, msg.getLocation())));
			}else if(s.contains("*JA")){
				msg.setSignalQuality(firstInt(parseIntArrayList(x, msg.getLocation())));
			}else if(s.contains("*E")){
				msg.setLocations(parseGpsPointList(x, msg.getLocation()));
			}else if(s.contains("*I")){
				int a[] = firstEntry(parseLenientIntList(x, msg.getLocation()), 3);
				if(a != null){
					msg.setInfoA(a[0]);
					msg.setInfoB(a[1]);
					msg.setInfoC(a[2]);
				}
			} else if(s.contains("*LR") && s.length() >= 4)
				msg.setTransport(ProtocolUtils.decodeLocationRecord(((String)tokens.elementAt(x)).substring(4)));
		}
		return true;
	}

	/**
	 * Parses the longitude.
	 * 
	 * @param index
	 *            the index
	 * @return the double
	 */
	private static final double parseLongitude(int index) {
		// -1000 is the failure value for both coordinate parsers; it lies outside every valid
		// degree range.
		if(isValidIndex(index) == false) {
			return -1000D;
		}
		String data = ((String)tokens.elementAt(index)).toUpperCase();
		// Expects exactly 12 characters: a hemisphere letter, three degree digits at 1-3, any
		// separator at 4, two minute digits at 5-6, any separator at 7, and seconds from 8 with
		// ',' or '.' as decimal mark. Example: "E012x30x15,5" gives 12 + 30/60 + 15.5/3600 =
		// 12.50431.
		if(data.length() != 12) {
			return -1000D;
		}
		boolean west = false;
		if(data.charAt(0) == 'E')
			west = false;
		else if(data.charAt(0) == 'W')
			west = true;
		else {
			return -1000D;
		}
		int degree = 0;
		int minute = 0;
		double second = 0.0D;
		try {
			degree = Integer.parseInt(data.substring(1, 4));
			minute = Integer.parseInt(data.substring(5, 7));
			second = Double.parseDouble(data.substring(8).replace(',', '.'));
		} catch(Exception _ex) {
			return -1000D;
		}
		if(degree < 0 || degree > 180) {
			return -1000D;
		}
		// Minutes and seconds accept 60 itself, so a value of exactly 60 passes these checks.
		if(minute < 0 || minute > 60) {
			return -1000D;
		}
		if(second < 0.0D || second > 60D) {
			return -1000D;
		} else {
			double longitude = degree + (double)minute / 60D + second / 3600D;
			// West is negative; for example "W012x30x15,5" gives -12.50431.
			if(west) longitude *= -1.0D;
			return longitude;
		}
	}

	/**
	 * Parses the latitude.
	 * 
	 * @param index
	 *            the index
	 * @return the double
	 */
	private static final double parseLatitude(int index) {
		if(isValidIndex(index) == false) {
			return -1000D;
		}
		String data = ((String)tokens.elementAt(index)).toUpperCase();
		// Expects exactly 11 characters: N or S, two degree digits at 1-2, a separator at 3,
		// minutes at 4-5, a separator at 6, and seconds from 7. Example: "N48x08x30.0" gives 48 +
		// 8/60 + 30/3600 = 48.14167, and 'S' makes the result negative.
		if(data.length() != 11) {
			return -1000D;
		}
		boolean south = false;
		if(data.charAt(0) == 'N')
			south = false;
		else if(data.charAt(0) == 'S')
			south = true;
		else {
			return -1000D;
		}
		
		int degree = 0;
		int minute = 0;
		double second = 0.0D;
		try {
			degree = Integer.parseInt(data.substring(1, 3));
			minute = Integer.parseInt(data.substring(4, 6));
			second = Double.parseDouble(data.substring(7).replace(',', '.'));
		} catch(Exception _ex) {
			return -1000D;
		}
		if(degree < 0 || degree > 90) {
			return -1000D;
		}
		if(minute < 0 || minute > 60) {
			return -1000D;
		}
		if(second < 0.0D || second > 60D) {
			return -1000D;
		} else {
			double latitude = degree + (double)minute / 60D + second / 3600D;
			if(south) latitude *= -1.0D;
			return latitude;
		}
	}

	/**
	 * Parses the battery percent.
	 * 
	 * @param index
	 *            the index
	 * @return the int
	 */
	private static final int parseBatteryPercent(int index) {
		if(isValidIndex(index) == false)
			return -1;
		String data = (String)tokens.elementAt(index);
		// The token is at most four characters and only its leading digits count. So "85%" gives
		// 85, "%" gives -1, and "101%" fails the 0-100 range check.
		if(data.length() > 4)
			return -1;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < data.length(); i++)
			if(Character.isDigit(data.charAt(i)))
				sb.append(data.charAt(i));
			else
				break;
		if(sb.length() == 0)
			return -1;
		int p = 0;
		try {
			p = Integer.parseInt(sb.toString());
		} catch(Exception _ex) {
			return -1;
		}
		if(p < 0 || p > 100)
			return -1;
		else
			return p;
	}

	/**
	 * Parses the speed kmh.
	 * 
	 * @param index
	 *            the index
	 * @return the double
	 */
	private static final double parseSpeedKmh(int index) {
		if(isValidIndex(index) == false)
			return -1.0D;
		String data = ((String)tokens.elementAt(index)).toUpperCase();
		// With at most seven characters and "KM/H" required, the number can have at most three
		// characters. Leading digits, '.' and ',' are kept, so "12KM/H" gives 12.0 and "1,5KM/H"
		// gives 1.5.
		if(data.length() > 7)
			return -1.0D;
		if(!data.contains("KM/H"))
			return -1.0D;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < data.length(); i++)
			if(Character.isDigit(data.charAt(i)) || data.charAt(i) == '.' || data.charAt(i) == ',')
				sb.append(data.charAt(i));
			else
				break;

		if(sb.length() == 0)
			return -1.0D;
		// A ',' in the prefix is read as the decimal mark.
		double s = 0.0D;
		try {
			s = Double.parseDouble(sb.toString().replace(',', '.'));
		} catch(Exception _ex) {
			return -1.0D;
		}
		// Values above 900, or prefixes that do not parse such as "..", give -1.
		if(s < 0.0D || s > 900D)
			return -1.0D;
		else
			return s;
	}

	/**
	 * Parses the heading.
	 * 
	 * @param index
	 *            the index
	 * @return the int
	 */
	private static final int parseHeading(int index) {
		if(isValidIndex(index) == false)
			return -1;
		String data = ((String)tokens.elementAt(index)).toUpperCase();
		// A limit of six characters with "DEC" or "DEG" required leaves up to three leading
		// digits, so "270DEG" gives 270; values 0 to 360 are accepted.
		if(data.length() > 6)
			return -1;
		if(!data.contains("DEC") && !data.contains("DEG"))
			return -1;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < data.length(); i++)
			if(Character.isDigit(data.charAt(i)))
				sb.append(data.charAt(i));
			else
				break;
		if(sb.length() == 0)
			return -1;
		int h = 0;
		try {
			h = Integer.parseInt(sb.toString());
		} catch(Exception _ex) {
			return -1;
		}
		if(h < 0 || h > 360)
			return -1;
		else
			return h;
	}

	/**
	 * Parses the timestamp.
	 * 
	 * @param dateIndex
	 *            the index of the date token
	 * @param timeIndex
	 *            the index of the time token
	 * @return the int
	 */
	private static final int parseTimestamp(int dateIndex, int timeIndex) {
		// A missing date or time token gives 0, the same value as a parse failure.
		if(isValidIndex(dateIndex) == false || isValidIndex(timeIndex) == false)
			return 0;
		String date = (String)tokens.elementAt(dateIndex);
		String time = (String)tokens.elementAt(timeIndex);
		int timestamp = 0;
		try {
			// The pattern reads "dd.MM.yyyy HH:mm:ss" in UTC, and the result is whole seconds
			// since 1970, cut to int. SimpleDateFormat is lenient by default, so out-of-range
			// parts such as day 32 roll over rather than fail. Example: "01.01.1970" and
			// "00:01:00" give 60.
			SimpleDateFormat simpledateformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
			timestamp = (int)(simpledateformat.parse((new StringBuilder()).append(date).append(" ").append(time).toString()).getTime() / 1000L);
		} catch(Exception _ex) {
			return 0;
		}
		return timestamp;
	}

	/**
	 * Parses the gsm signal.
	 * 
	 * @param index
	 *            the index
	 * @return the int
	 */
	private static final int parseGsmSignal(int index) {
		if(isValidIndex(index) == false)
			return -1;
		String data = ((String)tokens.elementAt(index)).toUpperCase();
		if(data.length() > 6)
			return -1;
		if(!data.contains("CSQ:"))
			return -1;
		StringBuffer sb = new StringBuffer();
		// Unlike the battery and heading parsers, digits are collected from anywhere in the token,
		// so "CSQ:17" gives 17. The six-character limit leaves room for at most two digits.
		for(int i = 0; i < data.length(); i++)
			if(Character.isDigit(data.charAt(i)))
				sb.append(data.charAt(i));

		if(sb.length() == 0)
			return -1;
		int s = 0;
		try {
			s = Integer.parseInt(sb.toString());
		} catch(Exception _ex) {
			return -1;
		}
		if(s < 0 || s > 360)
			return -1;
		else
			return s;
	}

	/**
	 * Parses the satellite count.
	 * 
	 * @param index
	 *            the index
	 * @return the int
	 */
	private static final int parseSatelliteCount(int index) {
		if(isValidIndex(index) == false)
			return -1;
		String data = ((String)tokens.elementAt(index)).toUpperCase();
		if(data.length() > 6)
			return -1;
		if(!data.contains("SAT:"))
			return -1;
		StringBuffer sb = new StringBuffer();
		// Digits are taken from anywhere in the token, so "SAT:9" gives 9. Counts above 12, such
		// as "SAT:15", give -1.
		for(int i = 0; i < data.length(); i++)
			if(Character.isDigit(data.charAt(i)))
				sb.append(data.charAt(i));

		if(sb.length() == 0)
			return -1;
		int s = 0;
		try {
			s = Integer.parseInt(sb.toString());
		} catch(Exception _ex) {
			return -1;
		}
		if(s < 0 || s > 12)
			return -1;
		else
			return s;
	}

	/**
	 * Parses the fraction.
	 * 
	 * @param index
	 *            the index
	 * @return the int[]
	 */
	private static final int[] parseFraction(int index) {
		if(isValidIndex(index) == false)
			return null;
		String data = (String)tokens.elementAt(index);
		if(data == null)
			return null;
		data = data.toUpperCase();
		int fracMark = data.indexOf("/");
		// The slash must be neither first nor last, and the token at least three characters long.
		// So "2/3" gives {2, 3}, while "/3" and "2/" give null.
		if(data.length() < 3 || fracMark <= 0)
			return null;
		if(fracMark >= data.length() - 1)
			return null;
		// The split is at the first slash, so "1/2/3" leaves "2/3" as the second part, which fails
		// to parse and gives null.
		String den = data.substring(0, fracMark);
		String div = data.substring(fracMark + 1);
		int ia[] = null;
		try {
			ia = (new int[] { Integer.valueOf(den).intValue(), Integer.valueOf(div).intValue() });
		} catch(NumberFormatException _ex) {
			ia = null;
		}
		return ia;
	}

	/**
	 * Parses the int array list.
	 * 
	 * @param index
	 *            the index
	 * @param ref
	 *            the ref
	 * @return the array list
	 */
	private static final ArrayList<int[]> parseIntArrayList(int index, GeoPointGPS ref) {
		if(isValidIndex(index) == false)
			return null;
		String data = (String)tokens.elementAt(index);
		if(data.length() < 3)
			return null;
		ArrayList<int[]> ret = new ArrayList<int[]>();
		// MptpMessageParser does the decoding and fills ret relative to the reference point. A
		// false result gives null, which firstEntry and firstInt treat as missing.
		if(MptpMessageParser.parseMessage(data, ref, ret))
			return ret;
		else
			return null;
	}

	/**
	 * Parses the gps point list.
	 * 
	 * @param index
	 *            the index
	 * @param ref
	 *            the ref
	 * @return the array list
	 */
	private static final ArrayList<GeoPointGPS> parseGpsPointList(int index, GeoPointGPS ref) {
		if(isValidIndex(index) == false)
			return null;
		String data = (String)tokens.elementAt(index);
		// Same flow as parseIntArrayList, but with a 10-character minimum and GeoPointGPS results.
		if(data.length() < 10)
			return null;
		ArrayList<GeoPointGPS> ret = new ArrayList<GeoPointGPS>();
		if(MptpMessageParser.parseMessage(data, ref, ret))
			return ret;
		else
			return null;
	}

	/**
	 * Parses the lenient int list.
	 * 
	 * @param index
	 *            the index
	 * @param ref
	 *            the ref
	 * @return the array list
	 */
	private static final ArrayList<int[]> parseLenientIntList(int index, GeoPointGPS ref) {
		if(isValidIndex(index) == false)
			return null;
		String data = (String)tokens.elementAt(index);
		// Identical to parseIntArrayList except for the 10-character minimum.
		if(data.length() < 10)
			return null;
		ArrayList<int[]> ret = new ArrayList<int[]>();
		if(MptpMessageParser.parseMessage(data, ref, ret))
			return ret;
		else
			return null;
	}

	/**
	 * Gets the first entry of a parsed list if it holds at least the given
	 * number of values.
	 * 
	 * @param list
	 *            the list
	 * @param minLength
	 *            the minimal number of values
	 * @return the first entry, or null
	 */
	private static final int[] firstEntry(ArrayList<int[]> list, int minLength) {
		if(list == null || list.isEmpty())
			return null;
		int entry[] = list.get(0);
		if(entry == null || entry.length < minLength)
			return null;
		return entry;
	}

	/**
	 * Gets the first value of a parsed list.
	 * 
	 * @param list
	 *            the list
	 * @return the first value, or -1
	 */
	private static final int firstInt(ArrayList<int[]> list) {
		int entry[] = firstEntry(list, 1);
		// -1 is the shared no-value result, matching the other field parsers.
		return entry == null ? -1 : entry[0];
	}

	/**
	 * Checks if is valid index.
	 * 
	 * @param index
	 *            the index
	 * @return true, if is valid index
	 */
	private static final boolean isValidIndex(int index) {
		if(index < 0)
			return false;
		// Checked against the current token count, so the result reflects any removals made by
		// parseShortLocation.
		return index < tokens.size();
	}
}
