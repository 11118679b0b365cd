/*
 * Holds the app-wide static settings and lookup tables: interval and distance choices, the app
 * name, version code and folder name, a fixed default point, a table from action strings to
 * integer codes, a phone-prefix lookup, and a one-time switch for file logging. There is no
 * instance state, so every caller reads and writes the same static fields. The actionCodes map
 * stays empty until initActionCodes fills it, so that call must come before any lookup in it.
 * initLogging sets the public loggingEnabled flag, and once that flag is true, later calls to
 * initLogging do nothing.
 */
package com.talratec.android.tracker;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import android.os.Build;
import android.os.Environment;

import com.talratec.android.tracker.utils.GeoPoint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Declared final and holds only static members, so each table, flag and default value exists once
 * and is shared by all code that reads it.
 */
public final class TrackerConstants {

	/**
	 * Acts as a latch that only initLogging writes: it starts false and becomes true once a log
	 * file has been set up, after which initLogging returns at once. It is a plain static field,
	 * not volatile, with no lock around its reads or writes.
	 */
	public static boolean loggingEnabled = false;

	/**
	 * Parallel to intervalValues by index: the code at position i belongs to the interval string
	 * at position i. Both arrays hold eight entries, so any change must keep their lengths and
	 * order in step. The first two codes are both 0, so the intervals "0" and "1000" map to the
	 * same code.
	 */
	private static final int[] intervalCodes = {0,0,
		5, 
		10, 
		20, 
		50,  
		100, 
		500};

	/**
	 * Interval choices are kept as strings and matched against String.valueOf of a long in
	 * intervalToCode. Each entry must therefore be written exactly as Long prints it, with no
	 * leading zeros, spaces or plus sign: "1000" matches, but "01000" never would.
	 */
	public static final String[] intervalValues = {
		"0", 
		"1000", 
		"2000", 
		"5000", 
		"10000", 
		"60000", 
		"120000", 
		"300000"};

	/**
	 * Three distance choices held as strings in ascending order, in the same string form as the
	 * interval values.
	 */
	public static final String[] distanceValues = {"10", "30", "60"};

	/**
	 * Finds the index whose interval string equals the decimal text of interval and returns the
	 * code at that index. Worked cases: 2000 matches index 2 and gives 5, 10000 matches index 4
	 * and gives 20, 300000 matches index 7 and gives 500, and 0 and 1000 both give 0. A value that
	 * is not listed, such as 3000 or any negative number, matches nothing and reaches the
	 * fallback.
	 */
	public static final int intervalToCode(long interval) {
		// The loop is bounded by intervalCodes.length but also indexes intervalValues. With eight
		// entries in each array it stays in range, but shortening intervalValues alone would throw
		// ArrayIndexOutOfBoundsException before an unmatched value reached the end.
		for (int i = 0; i < intervalCodes.length;i++) {
			if (intervalValues[i].equals(String.valueOf(interval))) {
				return intervalCodes[i];
			}
		}
		// The literal 5000 is not an entry of intervalCodes. Callers therefore get 5000 for every
		// unlisted interval, and they can tell it apart from a real code.
		return 5000;
	}

	/**
	 * Returns true on every call; the result depends on no field or argument.
	 */
	public static final boolean isEnabled() {
		return true;
	}

	/**
	 * The name is a literal, so it is the same string however the app is packaged or installed.
	 */
	public static final String getAppName() {
		return "TrackerForAndroid";
	}

	/**
	 * The version number is returned as a literal. It changes only when this line is edited, and
	 * it is not read from the installed package.
	 */
	public static final int getVersionCode() {
		return 14;
	}
	
	/**
	 * Gives the folder name as a bare segment with no slashes. initLogging writes the same segment
	 * inline in its paths instead of calling this method, so changing the value here does not move
	 * the log directory.
	 */
	public static final String getFolderName() {
		return "tracker";
	}

	/*
	 * Action Codes
	 */

	public static final Map<String, Integer> actionCodes = new HashMap<String, Integer>();

	/**
	 * Built once when the class loads and shared by all callers. Being final, the reference cannot
	 * be replaced; whether the point's own values can change depends on GeoPoint.
	 */
	public static final GeoPoint defaultLocation = new GeoPoint(64.9333333, 25.3988888);

	// Maps the international prefix of a phone number to its mobile country code, -1 if unknown.
	public static final int countryCodeOf(String msisdn) {

		// Rejects null and anything shorter than four characters before any prefix test. A lone
		// "+7" therefore returns -1 even though +7 is a listed prefix, while "+712" passes and
		// returns 250. The length check runs on the raw input, so "0046" passes it and then
		// becomes "+46", giving 240.
		if (msisdn == null || msisdn.length() < 4) {
			return -1;
		}

		// Numbers in international form, "+" or "00": "+358401234567" and "00358401234567" return 244.
		if (msisdn.startsWith("00")) {
			// Only a leading "00" is rewritten to "+". A national number such as "0401234567"
			// keeps its single leading zero, matches none of the prefixes and returns -1.
			msisdn = "+" + msisdn.substring(2);
		}
		// No listed prefix is the beginning of another, so the order of these tests changes no
		// result. A new prefix that begins another one, for example "+3" next to "+358", would
		// have to be tested after the longer one, or it would capture the longer prefix's numbers.
		if (msisdn.startsWith("+358")) {
			return 244;
		} else if (msisdn.startsWith("+46")) {
			return 240;
		} else if (msisdn.startsWith("+47")) {
			return 242;
		} else if (msisdn.startsWith("+45")) {
			return 238;
		} else if (msisdn.startsWith("+49")) {
			return 262;
		} else if (msisdn.startsWith("+33")) {
			return 208;
		} else if (msisdn.startsWith("+39")) {
			return 222;
		} else if (msisdn.startsWith("+44")) {
			return 234;
		} else if (msisdn.startsWith("+421")) {
			// "+421" and "+420" share "+42" but differ in the last digit, so each test matches
			// only its own numbers, and "+4223" matches neither and returns -1.
			return 231;
		} else if (msisdn.startsWith("+420")) {
			return 230;
		} else if (msisdn.startsWith("+7")) {
			// This is a single-digit prefix, so every number starting with "+7", such as "+71234",
			// returns 250 whatever digits follow.
			return 250;
		}

		// Reached by any number in international form whose prefix is not listed; for example
		// "+15551234" returns -1, the same result as too-short input.
		return -1;

	}

	/**
	 * Fills the shared actionCodes map from action strings to integer codes. The map is cleared
	 * first, so calling this again rebuilds the same contents and drops any entries other code
	 * added in between. Until it runs, get on the map returns null for every action. Keys are
	 * compared as exact strings, so an incoming action must match the key text character for
	 * character, spelling included. Codes are not unique: 300 and 301 each belong to two keys, so
	 * a code alone does not identify one action.
	 */
	public static final void initActionCodes() {
		actionCodes.clear();

		// Platform action strings such as the battery change and the two SMS-received actions sit
		// in the same map as the app's own actions, so one lookup covers both kinds. Codes mostly
		// follow the family: target 100 to 159, live 200 to 299, license 300 to 316, SMS and
		// message 400 to 427, map progress 500, location 600 to 604, with exceptions such as 1 to
		// 7 and the reuse of 300 and 301.
		actionCodes.put("android.intent.action.BATTERY_CHANGED", 1000);
		actionCodes.put("com.talratec.android.target.connected", 1);
		actionCodes.put("com.talratec.android.target.disconnected", 2);
		actionCodes.put("com.talratec.android.location.connected", 3);
		actionCodes.put("com.talratec.android.license.CHECK_REGISTRATION", 302);
		actionCodes.put("com.talratec.android.license.SEND_REGISTRATION", 301);
		actionCodes.put("com.talratec.android.license.SEND_TRYBUY_REGISTRATION", 303);
		actionCodes.put("com.talratec.android.license.ACTIVATE_LICENSE", 300);
		actionCodes.put("com.talratec.android.license.ACTION_LICENSE_SET_GDPR", 311);
		actionCodes.put("com.talratec.android.license.ACTION_LICENSE_ACTIVATE_REBIRTH", 316);
		actionCodes.put("com.talratec.android.license.ACTION_LICENSE_UPDATE_GDPR", 312);
		actionCodes.put("com.talratec.android.live.LOGIN", 200);
		actionCodes.put("com.talratec.android.live.OPEN", 201);
		actionCodes.put("com.talratec.android.live.SUBSCRIBE", 202);
		actionCodes.put("com.talratec.android.live.SUBSCRIBETARGETS", 289);
		actionCodes.put("com.talratec.android.live.LOGOUT", 203);
		actionCodes.put("com.talratec.android.live.LOCUPDATE", 204);
		actionCodes.put("com.talratec.android.live.GET_USERNAME_MC", 207);
		actionCodes.put("com.talratec.android.live.GET_USERNAME_TD", 208);
		actionCodes.put("com.talratec.android.live.GET_USERNAME_LOGIN", 286);
		actionCodes.put("com.talratec.android.live.REGCHECK_MC", 209);
		actionCodes.put("com.talratec.android.live.REGCHECK_TD", 210);
		actionCodes.put("com.talratec.android.live.REGISTER", 205);
		actionCodes.put("com.talratec.android.live.ASK_USERDATA", 211);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_ASK_VERIFICATION_CODE", 288);
		actionCodes.put("com.talratec.android.live.ASK_USERDATA_LOGIN", 287);
		actionCodes.put("com.talratec.android.live.RELOGIN", 212);
		actionCodes.put("com.talratec.android.live.RESET_SUBSCRIPTIONS", 213);
		actionCodes.put("com.talratec.android.live.DEMO", 214);
		actionCodes.put("com.talratec.android.live.SET_USERDATA", 215);
		actionCodes.put("com.talratec.android.live.START_TRACKING", 216);
		actionCodes.put("com.talratec.android.live.STOP_TRACKING", 217);
		actionCodes.put("com.talratec.android.live.START_TRACKER_SAFETY", 284);
		actionCodes.put("com.talratec.android.live.STOP_TRACKER_SAFETY", 285);
		actionCodes.put("com.talratec.android.live.SEND_MY_LOCATION", 218);
		actionCodes.put("com.talratec.android.live.SYNCHRONIZE_TRACK", 219);
		actionCodes.put("com.talratec.android.live.SYNCHRINOZE_TRACK_PROGRESS", 249);
		actionCodes.put("android.provider.Telephony.SMS_RECEIVED", 400);
		actionCodes.put("com.talratec.android.sms.SENDSMS", 401);
		actionCodes.put("com.talratec.android.sms.SMSINCOMING", 402);
		// Some keys are bare words such as "SMS_SENT" and, further down, "SMS_DELIVERED" rather
		// than dotted action names. They are looked up exactly as written.
		actionCodes.put("SMS_SENT", 403);
		actionCodes.put("com.talratec.android.target.ACTION_TARGE_SEARCH_REVIIRI", 155);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_GET_PERMISSIONS", 297);
		// Code 300 is also given to ACTIVATE_LICENSE above. Both entries survive, because a
		// HashMap overwrites only on equal keys, not on equal values.
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_GET_GROUP_PERMISSIONS", 300);
		// Code 301 repeats the value of SEND_REGISTRATION, so a switch on the code alone would
		// handle these two actions the same way.
		actionCodes.put("com.talratec.android.ACTION_LIVE_PLAY_MEDIA_FILE", 301);
		actionCodes.put("com.talratec.android.target.UPDATE_MY_LOCATION_LIVEDATA", 102);
		actionCodes.put("com.talratec.android.target.ADD", 100);
		actionCodes.put("com.talratec.android.target.REMOVE", 105);
		actionCodes.put("com.talratec.android.target.LOC_UPDATE", 101);
		actionCodes.put("com.talratec.android.target.ADD_MY_TRACK_POINT", 104);
		actionCodes.put("com.talratec.android.target.LAST_KNOWN_LOCATION", 106);
		actionCodes.put("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA", 107);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_IS_MSISDN", 150);
		actionCodes.put("com.talratec.android.target.UPDATE_TARGET_SUBSCRIPTIONS", 151);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_SEND_SMS_TO_LIVE_DEVICE", 299);
		actionCodes.put("com.talratec.android.target.IMPORT_MESSAGES", 109);
		actionCodes.put("com.talratec.android.live.SUBCSCRIBE_GROUP_CHAT", 293);
		actionCodes.put("com.talratec.android.live.UNSUBCSCRIBE_GROUP_CHAT", 294);
		actionCodes.put("com.talratec.android.target.SET_MY_LOCATION", 110);
		actionCodes.put("com.talratec.android.target.LOAD_TRACK", 117);
		actionCodes.put("com.talratec.android.target.GPS_STATUS", 121);
		actionCodes.put("com.talratec.android.target.ONLINE_STATUS", 122);
		actionCodes.put("SMS_DELIVERED", 404);
		actionCodes.put("com.talratec.ACTION_MSG_VERIFICATION_CODE", 423);
		actionCodes.put("com.talratec.android.live.RELAY_MESSAGE", 220);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_LOAD_IAP_LIST", 111);
		actionCodes.put("com.talratec.android.live.GET_OPERATOR", 221);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA", 112);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_UPDATE_OBSERVATION", 152);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_UPDATE_PSWD", 153);
		actionCodes.put("com.talratec.android.live.DEREGISTER", 206);
		actionCodes.put("com.talratec.android.sms.RELAY_UN_RELAYED_SMS", 405);
		actionCodes.put("com.talratec.android.live.group.ADD_DEVICE", 222);
		actionCodes.put("com.talratec.android.live.group.ADD_ADMIN", 223);
		actionCodes.put("com.talratec.android.live.group.ADD_BAN", 224);
		actionCodes.put("com.talratec.android.live.group.CHANGE_MEMBERSHIP", 225);
		actionCodes.put("com.talratec.android.live.group.CREATE_GROUP", 226);
		actionCodes.put("com.talratec.android.live.group.DELETE_GROUP", 227);
		actionCodes.put("com.talratec.android.live.group.GROUP_SYNCHRONIZE", 295);
		actionCodes.put("com.talratec.android.live.group.EDIT_GROUP", 228);
		actionCodes.put("com.talratec.android.live.group.ACTION_LIVE_GROUP_GET_GROUP_DATA_NORMAL", 229);
		actionCodes.put("com.talratec.android.live.group.GET_GROUP_MEMBERSHIPS", 230);
		actionCodes.put("com.talratec.android.live.group.INVITE_TO_GROUP", 231);
		actionCodes.put("com.talratec.android.live.group.JOIN_GROUP", 232);
		actionCodes.put("com.talratec.android.live.group.REMOVE_GROUP_ADMIN;", 233);
		actionCodes.put("com.talratec.android.live.group.REMOVE_BAN", 234);
		actionCodes.put("com.talratec.android.live.group.REMOVE_DEVICE", 235);
		actionCodes.put("com.talratec.android.live.group.REMOVE_INVITATION", 236);
		actionCodes.put("com.talratec.android.live.group.SUBSCRIBE", 237);
		actionCodes.put("com.talratec.android.live.group.SET_SUBSCRIBE", 238);
		actionCodes.put("com.talratec.android.target.ACTION_GROUP_ADD", 113);
		actionCodes.put("com.talratec.android.target.ACTION_GROUP_MEMBER_ADD", 114);
		actionCodes.put("com.talratec.android.target.ACTION_GROUP_REMOVE", 115);
		actionCodes.put("com.talratec.android.target.ACTION_GROUP_MEMBER_REMOVE", 116);
		actionCodes.put("com.talratec.android.live.SEND_INSTANT_MESSAGE", 239);
		actionCodes.put("com.talratec.android.sms.CHAT_INCOMING", 406);
		actionCodes.put("com.talratec.android.msg.LOAD_INCOMING_MESSAGES", 407);
		actionCodes.put("com.talratec.android.msg.REMOVE_MESSAGE", 408);
		actionCodes.put("com.talratec.android.msg.REMOVE_ALL_MESSAGES", 416);
		actionCodes.put("com.talratec.android.msg.NEW_MESSAGE", 409);
		actionCodes.put("com.trackesw.android.msg.PARSE_SMS", 410);
		actionCodes.put("com.talratec.android.msg.LOAD_OUTGOING_MESSAGES", 411);
		actionCodes.put("com.talratec.android.msg.SAVE_OUTGOING_ISTANT_MESSAGE", 412);
		actionCodes.put("com.talratec.android.msg.ACTION_MSG_SAVE_MESSAGE", 424);
		actionCodes.put("com.talratec.android.live_DEVICE_LOGIN", 240);
		actionCodes.put("com.talratec.android.live_DEVICE_LOGOUT", 241);
		actionCodes.put("com.talratec.android.license.QUERY_APP_VERSION_INFO", 305);
		actionCodes.put("com.talratec.android_live.SEND_DEVICE", 242);
		actionCodes.put("com.talratec.andoid.msg.INCOMING_DEVICE_INFO", 413);
		actionCodes.put("com.talratec.android.live.ASK_USER_DATA_SENT_DEVICE", 243);
		actionCodes.put("com.talratec.android.live.REMOVE_DEVICE_FROM", 244);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_GROUP_ALL_ADDED", 118);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_GROUP_AND_MEMBERS_ADD", 119);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_DELETE_UNEXISTING_TARGETS", 120);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_INCOMING_GROUP_NOTIFICATION", 123);
		actionCodes.put("com.talratec.android.live.group.ACTION_LIVE_GROUP_GET_GROUP_DATA_BY_INVITATION", 245);
		actionCodes.put("com.talratec.andoid.msg.ACTION_MSG_INCOMING_GROUP_INVITATION", 414);
		actionCodes.put("com.talratec.android.license.SEND_UN_REGISTRATION", 304);
		actionCodes.put("com.talratec.android.map.PROGRESS", 500);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_GROUP_UPDATED", 124);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_TRSIM_SALDO", 154);
		actionCodes.put("com.talratec.android.location.SINGLE_LOCATION", 600);
		actionCodes.put("com.talratec.android.location.LOCATION_SOURCE_SETTINGS_GPS", 601);
		actionCodes.put("com.talratec.android.location.LOCATION_SOURCE_SETTINGS_NETWORK", 602);
		actionCodes.put("com.talratec.android.location.CHANGE_DISTANCE_AND_INTERVAL", 603);
		actionCodes.put("com.talratec.android.location.ASK_GPS", 604);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS", 246);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_HANDLE_TARGET_SYNC", 125);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET", 247);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_UN_SHARE_TARGET", 248);
		actionCodes.put("android.intent.action.DATA_SMS_RECEIVED", 415);
		actionCodes.put("com.talratec.android.live.UNSUBSCRIBE", 250);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_DELETE_SUBMITTAL", 270);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_EDIT_SUBMITTAL", 271);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_BOOK", 272);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_BOOKS", 273);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORM", 274);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_SUBMITTAL", 275);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_SUBMITTAL_LIST", 276);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_SUBMITTALS", 277);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SUBMIT_FORM", 278);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_ADD", 126);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_ALL_ADDED", 127);
		actionCodes.put("com.talratec.android.target.ACTION_ADD_SUBMITTALS", 128);
		actionCodes.put("com.talratec.android.target.ACTION_SEND_SUBMITTALS_INTENT", 129);
		actionCodes.put("com.talratec.android.live.TRCK_ERROR_COULD_NOT_CONNECT", 251);
		actionCodes.put("com.talratec.android.map.new.presets", 4);
		actionCodes.put("com.talratec.android.license.GET_GOOGLE_PLAY_PRODUCT_IDS", 306);
		actionCodes.put("com.talratec.android.license.RESERVE_CODE_AND_ACTIVATE", 307);
		actionCodes.put("com.talratec.android.license.GET_TRACKER_SIM_BALANCE", 308);
		actionCodes.put("com.talratec.android.license.GET_TELE2_SIM_BALANCE", 313);
		actionCodes.put("com.talratec.android.license.ACTIVATE_TRACKER_SIM_BALANCE", 309);
		actionCodes.put("com.talratec.android.license.ACTIVATE_TELE2_SIM_BALANCE", 314);
		actionCodes.put("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR", 310);
		actionCodes.put("com.talratec.android.target.ACTION_UPDATE_TRACKER_SIM_BALANCES", 130);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_REMOVE_SHARED_GROUP_TARGETS", 131);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_REMOVE_ALL_OBSERVATIONS_FROM_BOOK", 132);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORMLIST", 279);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SUBMIT_BOOK", 280);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SHARE_BOOK", 281);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_OBSERVATION_DELETE_BOOK", 282);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_REMOVE", 133);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_CHECK_DEVICE_SW_UPDATE", 252);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_DEVICE_SW_UPDATED", 253);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_DEVICE_SW_UPDATE_NEED_SERVICE", 254);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_REG_CHECK_BY_IMEI_OR_PHONE", 255);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_REGISTER_BY_IMEI", 256);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_EXTERNAL_DEVICE", 257);
		actionCodes.put("com.talratec.android.live.ASK_USER_DATA_IMPORT_LIST_DEVICE", 258);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_ASK_USER_DATA_FROM_IMPORTED_DEVICES", 134);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_SYNC_DONE", 135);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_UPDATE_LATEST_LOCATION", 259);
		actionCodes.put("com.talratec.android.target.IMPORT_LATEST_MESSAGES", 136);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_LATEST_MESSAGES", 137);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_GROUP_TARGETS_ONLINE_STATUS_RESETTED", 138);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_LIVEDATA_ALL", 139);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_TARGETS_AND_GROUPS_ONLINE_STATUS_RESETTED", 140);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_LOAD_EXTERNAL_OBSERVATIONS", 141);
		// The small codes 1 to 7 are spread across the target, location, map and live families
		// rather than grouped by prefix, so the prefix does not predict the range for these.
		actionCodes.put("com.talratec.android.live.connected", 5);
		actionCodes.put("com.talratec.android.msg.ACTION_MSG_LOAD_CHAT_MESSAGES", 417);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_SEND_TRANSACTION_REPORT", 260);
		actionCodes.put("com.talratec.android.msg.ACTION_MSG_LOAD_LATEST_CHAT_MESSAGES", 418);
		actionCodes.put("com.talratec.android.ACTION_MSG_AGPS_PROCESS_STATE_UPDATE", 419);
		actionCodes.put("com.talratec.android.ACTION_MSG_VOICEREC_PROCESS_STATE_UPDATE", 425);
		actionCodes.put("com.talratec.android.ACTION_MSG_INCOMING_MEDIA_AVAILABLE", 426);
		actionCodes.put("com.talratec.android.ACTION_MSG_SHOW_AUDIO_DIALOG", 427);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_DEV_SUBSCRIPTION_CHANGED", 261);
		actionCodes.put("com.talratec.android.ACTION_MSG_TRIGGER_MSG_UPDATE", 420);
		actionCodes.put("com.talratec.android.msg.REMOVE_MESSAGES", 421);
		actionCodes.put("com.talratec.ACTION_MSG_UPDATE_DELIVERY_STATUS", 422);
		actionCodes.put("com.talratec.android.map.preload.on.progress", 6);
		actionCodes.put("com.talratec.android.map.preload.finished", 7);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA", 142);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_LOAD_OMA_RIISTA_AREA_FILE_NAMES", 143);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_ADD_TRAINING", 144);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_LOAD_TRAININGS", 145);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_REMOVE_TRAINING", 146);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_REMOVE_ALL_TRAINING", 147);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_SEND_MOOSE_ON_ROAD_NOTIFICATION_ALERT", 262);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_BLUETOOTH_CONNECTION", 148);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_GET_REGISTRATION_CODES", 263);
		actionCodes.put("com.talratec.android.license.ACTION_LICENSE_GET_REGCODES_QUINZE", 315);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION", 298);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_REG_FCM_TOKEN", 264);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_HUB_REG_OK", 265);
		actionCodes.put("com.talratec.android.live.KK", 292);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_UPDATE_TARGET_CNF", 296);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_DEVICES_ONLINE", 266);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_DEVICES_OFFLINE", 267);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_ADD_RESCUEPOINTS", 268);
		actionCodes.put("com.talratec.android.target.UPDATE_OMR_DATA", 149);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_GET_LATEST_LOCATIONS", 269);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_CHECK_SW_VERSION", 290);
		actionCodes.put("com.talratec.android.live.ACTION_LIVE_TRACKER_EASY_BY_IMEI", 283);
		actionCodes.put("com.talratec.android.live.fcm.TOKEN", 291);
		actionCodes.put("com.talratec.android.target.ACTION_TARGE_LOGOUT_REVIIRI", 156);
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_MY_GROUPS", 157);
		actionCodes.put("com.talratec.android.target.ACTION_CHECK_GETPERMISSIONS", 158);
		// New entries can go anywhere in this list. put does not reject a value that is already in
		// use, so a new code has to be checked against the existing ones by hand.
		actionCodes.put("com.talratec.android.target.ACTION_TARGET_SHOW_REVIIRI_MARKERS", 159);
	}

	/*
	 * Logging
	 */

	// Turns on file logging on emulators or when the log folder exists on external storage.
	public static final void initLogging() {
		// Returns once logging has been set up, so repeated calls neither open a second
		// timestamped file nor configure log4j again.
		if (loggingEnabled) return;
		// On a real device, the existence of this directory on external storage is what turns
		// logging on. This method does not create the directory itself, so logging stays off until
		// the directory exists.
		File path = new File(Environment.getExternalStorageDirectory()+"/tracker/logs");
		// The fingerprint is lowercased, so "generic" matches in any letter case. Emulator images
		// commonly carry that word, which turns logging on there even when the folder is absent.
		if (Build.FINGERPRINT.toLowerCase().contains("generic") || 
				path.exists()) {

			// The flag is set before configuration, so it already reads true, and blocks later
			// calls, even if configure() below throws.
			loggingEnabled = true;
			
			LogConfigurator logConfigurator = new LogConfigurator();
			// Names the file after the current time in the default time zone, as eight date
			// digits, an underscore and six time digits, with the underscore quoted so it is taken
			// as a literal. The early return above stops a second call from producing another name
			// once logging is on.
			String fileName = new SimpleDateFormat("yyyyMMdd'_'HHmmss").format(new Date(System.currentTimeMillis()));
			logConfigurator.setFileName(Environment.getExternalStorageDirectory() + "/tracker/logs/"+fileName+".log");

			// With the root logger at DEBUG, TRACE messages are dropped from every logger that has
			// no level of its own.
			logConfigurator.setRootLevel(Level.DEBUG);
			// Each line carries the timestamp, the level, the logger name and the message,
			// followed by the platform line separator.
			logConfigurator.setFilePattern("%d - [%p::%c] - %m%n");            
			Level level = Level.ALL;
			// Loggers under org.apache are set to ALL, below the root's DEBUG, so they also emit
			// TRACE output. This runs before configure(), which applies the configurator's
			// settings.
			Logger.getLogger("org.apache" ).setLevel(level);
			// Applies the file name, root level and pattern set above; the setter calls alone
			// change nothing until this runs.
			logConfigurator.configure();

		} else {
			// Leaves the flag false, so a later call checks the fingerprint and the folder again
			// and can turn logging on once the folder appears.
			loggingEnabled = false;
		}
	}

}
