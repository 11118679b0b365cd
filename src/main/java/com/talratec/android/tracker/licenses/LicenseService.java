/*
 * Handles licence actions delivered as intents: each action string maps through
 * TrackerConstants.actionCodes to a number that selects one handler. Licence handlers build a JSON
 * body and post it with postLicenseRequest. They turn the server's status into ReplyInfo codes
 * through parseLicenseReply or parseExtendLicenseReply, persist changed expiries with
 * saveLicenseInfo, and report the outcome with a local broadcast. The GDPR, update and
 * product-list handlers use Apache HttpClient requests instead and report back the same way. Every
 * URL passes through toServer, and the cached deviceUid field is shared by the handlers that send
 * it. checkRegistrationStatus and searchLicense can call each other, and a reserved licence sends
 * checkRegistrationStatus on to activateLicense.
 */
package com.talratec.android.tracker.licenses;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.talratec.android.tracker.BaseIntentService;
import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.UpdateAppActivity;
import com.talratec.android.tracker.msg.GDPRMessage;
import com.talratec.android.tracker.utils.AesCipher;
import com.talratec.android.tracker.utils.Base64Encoder;
import com.talratec.android.tracker.utils.CodecUtil;
import com.talratec.android.tracker.utils.DeviceIdProvider;
import com.talratec.android.tracker.utils.HashUtil;
import com.talratec.android.tracker.utils.HttpRequestFactory;
import com.talratec.android.tracker.utils.ReplyInfo;
import com.talratec.android.tracker.utils.StreamUtils;
import com.talratec.android.tracker.utils.UrlEncoder;
import com.talratec.android.tracker.utils.ValidatingSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.HttpUrl;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LicenseService extends BaseIntentService {

	/**
	 * logger2 is null whenever TrackerConstants.loggingEnabled is false, so each use sits behind
	 * that same flag; a call outside such a check would throw NullPointerException when logging is
	 * off.
	 */
	private final org.slf4j.Logger logger2 = TrackerConstants.loggingEnabled ? org.slf4j.LoggerFactory
			.getLogger(LicenseService.class.getSimpleName()) : null;
	/**
	 * Encoded device id sent as "deviceId" by the check, search, activate and release requests. It
	 * is read from preferences in onCreate or, when still null, built by the first handler that
	 * needs it with CodecUtil.encode of a raw id, and then kept for the life of this service
	 * object.
	 */
	private String deviceUid;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	public LicenseService() {
		super(LicenseService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any intent is handled, so a uid stored under "deviduid" takes precedence
		// over the ids the handlers would otherwise encode; the null check keeps a value already
		// set.
		SharedPreferences preferences = getSharedPreferences(
				"GeneralPreferences", Context.MODE_PRIVATE);
		if (deviceUid == null && preferences != null) {
			deviceUid = preferences.getString("deviduid", null);
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent, or an action string missing from TrackerConstants.actionCodes, is dropped
		// without any broadcast, so no receiver hears back.
		if (intent == null) {
			return;
		}
		final Integer actionCode = TrackerConstants.actionCodes.get(intent
				.getAction());
		if (actionCode == null) {
			return;
		}
		// The default label comes first, but Java matches labels regardless of their order, so
		// codes without a case still reach it. Cases wrapped in braces scope their locals, which
		// lets 310 and 311 both declare productCode and lets 300 and 304 both declare regcode.
		switch (actionCode) {
		default:
			break;
		case 301:
			// The activation array is read by index: 0 licence key, 1 name, 2 phone, 3 email. Only
			// when it has exactly six entries is index 5 sent as transferFrom.
			final String[] regInfo = intent.getStringArrayExtra("reginfo");
			final boolean transferRegistation = intent.getBooleanExtra(
					"transferRegistation", false);
			activateLicense(regInfo, transferRegistation);
			break;
		case 303:
			// The evaluation request reads its "reginfo" with a different layout: 0 name, 1 phone,
			// 2 email.
			final String[] eregInfo = intent.getStringArrayExtra("reginfo");
			sendEvaluationLicense(eregInfo);
			break;
		case 305:
			// Below API level 16 the update query is skipped entirely and nothing is broadcast.
			if (Build.VERSION.SDK_INT >= 16)
				queryAppVersionInfo();
			break;
		case 302:
			// The alert flag defaults to true and is only copied into the CHECK_REGISTRATION
			// broadcast of a parsed reply; it does not change the request.
			final boolean showAppLicExpAlert = intent.getBooleanExtra(
					"showAppLicExpAlert", true);
			checkRegistrationStatus(showAppLicExpAlert);
			break;
		case 316:
			// Rebirth zeroes both synchronisation timestamps, sets "rebirth" and drops
			// "lastRegCheck" and "livetoken". Each edit() call returns its own editor, so the two
			// removals are committed immediately and the puts only with the final commit. ok turns
			// false only when an exception is thrown, because the boolean results of commit are
			// not checked.
			final Intent bret = new Intent(
					"com.talratec.android.license.ACTION_LICENSE_ACTIVATE_REBIRTH");
			boolean ok = true;
			try {
				final SharedPreferences preferences = getSharedPreferences(
						"GeneralPreferences",
						Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("lastSynchronizationTimestamp", 0);
				editor.putLong("groupssynctimestamp", 0);
				editor.putBoolean("rebirth", true);
				preferences.edit().remove("lastRegCheck").commit();
				preferences.edit().remove("livetoken").commit();
				editor.commit();
			} catch (final Exception e) {
				ok = false;
			}
			bret.putExtra("success", ok);
			localBroadcastManager.sendBroadcast(bret);
			break;
		case 311: {
			// The cast assumes the extra holds GDPRMessage parcelables; a null list makes
			// sendGdprPermissions return without broadcasting.
			@SuppressWarnings("unchecked")
			final ArrayList<GDPRMessage> ms = intent
					.getParcelableArrayListExtra("gdprmessages");
			final String productCode = intent.getStringExtra("productcode");
			sendGdprPermissions(ms, productCode);
		}
			break;
		case 315: {
			// A non-null phone makes searchLicense send it instead of the device id and answer
			// with the list broadcast; a null phone runs the device search.
			final String phone = intent.getStringExtra("phone");
			searchLicense(phone);
			break;
		}
		case 310: {
			// "Open" set to true makes the CHECKGDPR broadcast report success true whenever it is
			// sent, even when no item needs attention.
			final Boolean open = intent.getBooleanExtra("Open", false);
			final String productCode = intent.getStringExtra("productcode");
			fetchGdprMessages(productCode, open);
		}
			break;
		case 300: {
			// The fresh key to extend with; the key being extended comes from the licence manager.
			final String regcode = intent.getStringExtra("regcode");
			sendQuinzeExtendLicense(regcode);
		}
		break;		
		case 304: {
			// deviceid is encoded and used only when deviceUid is still null; otherwise the cached
			// uid is the one released.
			final String regcode = intent.getStringExtra("regcode");
			final String deviceid = intent.getStringExtra("deviceid");
			sendQuinzeUnRegister(regcode, deviceid);
		}
			break;	
		case 307: {
			// jSon holds the purchase JSON with productId, packageName and purchaseToken;
			// queryInventory is echoed unchanged in the result broadcast.
			final String aJson = intent.getStringExtra("jSon");
			final boolean aQueryInventory = intent.getBooleanExtra("queryInventory", false);
			reserveAndActivateLicense(aJson, aQueryInventory);
		}
		break;
		case 306:
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("getGooglePlayProductIds >>");
			}
			// The product-list query string carries device id, reg code, device info and versions.
			// It is passed through AesCipher under a key derived from the data folder name, then
			// Base64-encoded into "data". When the device id or reg code is missing, or any step
			// throws, sendObj stays empty and "{}" is still posted.
			final JSONObject sendObj = new JSONObject();
			String devId = null;
			String regKey = null;
			boolean success = true;
			regKey = TRSWApplication.getLicenseManager().getRegCode();
			try {
				// Any exception from getAppDeviceId is swallowed and leaves devId null, which
				// skips the payload below.
				devId = TRSWApplication.getAppDeviceId();
			} catch (final Exception e) {
			}
			if (devId != null && regKey != null) {
				try {
					final StringBuffer buffer = new StringBuffer();
					// devid and regkey are appended as they are, while the four values after them
					// go through UrlEncoder.
					buffer.append("devid=");
					buffer.append(devId);
					buffer.append("&regkey=");
					buffer.append(TRSWApplication.getLicenseManager().getRegCode());

					buffer.append("&platform=" + UrlEncoder.encode(TRSWApplication.getDeviceInfo()));
					buffer.append("&app=" + UrlEncoder.encode("Hunter3"));
					buffer.append("&ver=" + UrlEncoder.encode(TRSWApplication.getVersionName()));
					buffer.append("&appReal=" + UrlEncoder.encode(TrackerConstants.getAppName()));
					final byte[] b = buffer.toString().getBytes();
					// The cipher key is the bytes of the first 16 characters of HashUtil.hash over
					// the folder name joined with the salt text. A hash string shorter than 16
					// characters would make substring throw, and the catch below then leaves the
					// payload out.
					final String pass = HashUtil.hash(TrackerConstants.getFolderName()
							+ "YOUR_KEY_SALT");
					final AesCipher cipher = new AesCipher(pass.substring(0, 16).getBytes());
					final byte[] sb = cipher.encrypt(b);
					final String data = Base64Encoder.encode(sb);
					// Fields are added only when encoding produced data, so an encoding failure
					// leaves the posted object empty rather than half filled.
					if (data != null) {
						sendObj.put("action", "getProducts");
						sendObj.put("data", data);
						final SharedPreferences preferences = getSharedPreferences(
								"GeneralPreferences",
								Context.MODE_PRIVATE);
						final String locale = preferences.getString("countryCode", null);
						// Without a stored countryCode the request asks for the "fi" locale.
						sendObj.put("locale", locale == null ? "fi" : locale);
						sendObj.put("dataFolder", TrackerConstants.getFolderName());
						sendObj.put("packageName", getPackageName());
					}
				} catch (final Exception e) {
				}
			}
			URI uri = null;
			try {
				// A URISyntaxException or NumberFormatException is only logged and leaves uri
				// null.
				uri = new URI(toServer("https://store.example/googleplay/"));
			} catch (final NumberFormatException e) {
				if (TrackerConstants.loggingEnabled) {
					logger2.debug("getGooglePlayProductIds()", e);
				}
			} catch (final URISyntaxException e) {
				if (TrackerConstants.loggingEnabled) {
					logger2.debug("getGooglePlayProductIds()", e);
				}
			}
			final HttpPost httpRequest = HttpRequestFactory.createPostRequest2(null, null,
					sendObj.toString(), uri);

			final Intent intentBoot = new Intent(
					"com.talratec.android.license.GET_GOOGLE_PLAY_PRODUCT_IDS");
			// When a request was built, the result broadcast is sent from finally, so receivers
			// hear back after success and after any failure of execute or reading; content is
			// added only for a non-empty body.
			if (httpRequest != null) {
				final HttpClient client = createHttpClient();
				try {
					// The body is read whatever the HTTP status is, so an error page also arrives
					// as content with success true.
					final HttpResponse response = client.execute(httpRequest);
					final InputStream is = response.getEntity().getContent();

					final String resp = StreamUtils.readString(is);
					if (resp != null && resp.length() > 0) {
						intentBoot.putExtra("content", resp);
					}
					success = true;
				} catch (final Exception e) {
					success = false;
					if (TrackerConstants.loggingEnabled) {
						logger2.debug("getGooglePlayProductIds()", e);
					}
				} catch (final Throwable e) {
					success = false;
					if (TrackerConstants.loggingEnabled) {
						logger2.debug("getGooglePlayProductIds()", e);
					}
				} finally {
					// A new client is built for each request, so its connection manager is shut
					// down here to release its connections.
					client.getConnectionManager().shutdown();
					intentBoot.putExtra("success", success);
					localBroadcastManager.sendBroadcast(intentBoot);
				}

			}
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("getGooglePlayProductIds <<");
			}
			break;

		}

	}	
	/**
	 * Borrows the params and scheme registry of a default client and builds a second client on a
	 * ThreadSafeClientConnManager over them. Callers own the returned client and shut its
	 * connection manager down in their finally blocks.
	 */
	private static DefaultHttpClient createHttpClient() {
	    DefaultHttpClient httpClient1 = new DefaultHttpClient();

	    ClientConnectionManager httpsConnectionManager =
	        httpClient1.getConnectionManager();

	    HttpParams params = httpClient1.getParams();

	    httpClient1 = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
	            httpsConnectionManager.getSchemeRegistry()), params);
	    
	    return httpClient1;
	}	
	
	/**
	 * Maps an extend-license reply onto aReply. ACTIVE sets replyField and errorCode to 0. SUCCESS
	 * sets errorCode 0 and returns at once, so function expiries and error "10" are not read.
	 * UNKNOWN and NOT_FOUND set errorCode 64. CANNOT_EXTEND sets 64, or 128 when reason is
	 * NOT_FRESH. Any other status sets replyField, not errorCode, to 64.
	 */
	private void parseExtendLicenseReply(String aReplyJson, ReplyInfo aReply){
		JSONObject o;
		try {
			o = (JSONObject) new JSONTokener(aReplyJson).nextValue();
			// getString throws JSONException for a missing key, so a reply without status goes
			// straight to the catch and leaves aReply as the caller preset it.
			final String status = o.getString("status");
			if (status != null) {
				switch (status) {
				case "ACTIVE":
					aReply.replyField = 0;
					aReply.errorCode = 0;
					break;
				case "UNKNOWN":
					aReply.errorCode = 64;
					break;
				case "SUCCESS":
					aReply.errorCode = 0;
					return;
				case "NOT_FOUND":
					aReply.errorCode = 64;
					break;
				case "CANNOT_EXTEND":
					aReply.errorCode = 64;
					// CANNOT_EXTEND needs a reason key; without it the JSONException ends parsing
					// with errorCode already 64.
					final String reason = o.getString("reason");
					switch (reason) {
					case "NOT_FRESH":
						aReply.errorCode = 128;
						break;
					case "FRESH":
						break;
					case "EXPIRED":
						break;
					case "TYPE_MISMATCH":
						break;
					case "ACTIVATION_MISMATCH":
						break;
					case "RESTRICTED":
						break;
					default:
						break;
					}
					break;
				default:
					aReply.replyField = 64;
					break;
				}
			}
			
			
			
			// functions must be present. Each entry's id picks which expiry to fill, and only an
			// available entry has its expiry parsed, so an unavailable function keeps the value
			// the caller started with.
			final JSONArray functions = o.getJSONArray("functions");			
			for (int i = 0; i < functions.length(); i++) {
				final JSONObject functionInfo = functions.getJSONObject(i);
				switch (functionInfo.getString("id")) {
				case "func-tr-app":
					
					if (functionInfo.getBoolean("available")) {
						final String expiry = functionInfo.getString("expiry");
						aReply.timestamp = parseServerDate2(expiry);									
					}
					
					break;
				case "func-tr-mappro":
					
					if (functionInfo.getBoolean("available")) {
						final String expiry = functionInfo.getString("expiry");
						aReply.mapProExpireDate = parseServerDate2(expiry);
					}				

					break;
				case "func-tr-ultrapoint":
					if (functionInfo.getBoolean("available")) {
						final String expiry = functionInfo
								.getString("expiry");
						aReply.ultrapointExpireDate = parseServerDate2(expiry);
					}
					break;
				default:
					break;
				}
			}
		// error becomes "10" only when every step above succeeded; a JSONException anywhere
		// earlier leaves it as it was.
		aReply.error = "10";
		
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Extends the stored license key with the fresh key regcode. The result is broadcast as
	 * ACTIVATE_LICENSE even when the request failed; only an accepted one (errorCode 0) is saved.
	 */
	private void sendQuinzeExtendLicense(String regcode){
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("sendQuinzeExtendLicense() >>");
			}
			final ReplyInfo info = new ReplyInfo();
			final Intent ist = new Intent(
					"com.talratec.android.license.ACTIVATE_LICENSE");
								
			// 8192 is the preset the licence handlers broadcast when no reply is parsed, and
			// errorCode 3 with errorCause -200 marks a failed call. A reply that is neither 200
			// nor -1 is broadcast with only this preset.
			info.replyField = 8192;
			info.tiles = 0;
			
			final String regCode = regcode;
			final String[] functions = { "func-tr-app",
					"func-tr-mappro",
					"func-tr-ultrapoint" };
			final JSONObject srvRecCheckReq = new JSONObject();
			final JSONArray functions_check = new JSONArray();
			for (int i = 0; i < functions.length; i++) {
				functions_check.put(functions[i]);
			}
			try {
				srvRecCheckReq.put("functions", functions_check);
				// licenseKey is the key already held by the licence manager and freshLicense is
				// the one passed in with the intent.
				srvRecCheckReq.put("licenseKey", TRSWApplication.getLicenseManager().getRegCode());
				srvRecCheckReq.put("freshLicense", regCode);
				srvRecCheckReq.put("tentative", false);
			} catch (final JSONException e) {
				e.printStackTrace();
			}

			final String urlStr = "https://licenses.example/api/v1/app/extend-license";
			// HttpUrl.parse returns null for text it can't parse, so a malformed license_server_ip
			// would throw NullPointerException here; otherwise the URL comes back in OkHttp's
			// normalized form.
			final String url = HttpUrl.parse(toServer(urlStr)).url().toString();

			final StatusMessage status = postLicenseRequest(url,
					srvRecCheckReq.toString());
			// -1 is what postLicenseRequest returns for any IOException, not only for an unknown
			// host.
			if (status.getCode() == 200) {
				parseExtendLicenseReply(status.getMessage(), info);
				System.out.println(status);
			} else if (status.getCode() == -1) { // UnknownHostException
				info.errorCode = 3;
				info.errorCause = -200;
				info.replyField = 8192;
			}

			// ACTIVE and SUCCESS are the only statuses that set errorCode to 0. SUCCESS returns
			// before expiries are read, so saveLicenseInfo then sees only the values the ReplyInfo
			// started with.
			if (info.errorCode == 0)
				saveLicenseInfo(info);
			ist.putExtra("licensereplyinfo", info);
			localBroadcastManager.sendBroadcast(ist);
	}
	
	private void sendQuinzeUnRegister(String aRegCode, String aDeviceId) {
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("sendQuinzeUnRegister(String regCode, String deviceId) >>");
		}
		final ReplyInfo info = new ReplyInfo();
		final Intent ist = new Intent(
				"com.talratec.android.license.SEND_UN_REGISTRATION");

		final JSONObject srvUnRegistrationReq = new JSONObject();
		// The passed device id is encoded only when no uid is cached; with one cached, aDeviceId
		// is not used.
		if (deviceUid == null) {
			deviceUid = (String) CodecUtil.encode(CodecUtil.DEFAULT_KEY, aDeviceId).toString();			
		}
		try {
			srvUnRegistrationReq.put("licenseKey", aRegCode);
			srvUnRegistrationReq.put("deviceId", deviceUid);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		final String urlStr = "https://licenses.example/api/v1/app/release-license";
		final String url = HttpUrl.parse(toServer(urlStr)).url().toString();

		final StatusMessage qstatus = postLicenseRequest(url,
				srvUnRegistrationReq.toString());
		// For a 200 reply the broadcast carries the ReplyInfo unchanged, whatever the status says;
		// only the -1 branch alters it. A reply without status is logged by the inner catch.
		if (qstatus.getCode() == 200) {
			JSONObject obj;
			try {
				try {
					obj = (JSONObject) new JSONTokener(qstatus.getMessage())
							.nextValue();
					final String status = obj.getString("status");
					switch (status) {
					case "SUCCESS":
						break;
					case "NOT_REGISTERED":
						break;
					case "UNKNOWN":
						break;						
					default:
						break;
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			} catch (final Throwable e){
				throw e;
			}
				
				
				

		} else if (qstatus.getCode() == -1) { // UnknownHostException
			info.errorCode = 3;
			info.errorCause = -200;
			info.replyField = 8192;
		}

		ist.putExtra("licensereplyinfo", info);
		localBroadcastManager.sendBroadcast(ist);
			
	}	
	
	/**
	 * Asks the server for the state of the stored licence. Without a stored reg code it hands over
	 * to a device search, which may store a code and call back here. A RESERVED reply with a
	 * device id moves on to a transferring activation. Every other parsed reply is saved and
	 * broadcast as CHECK_REGISTRATION.
	 */
	private void checkRegistrationStatus(final boolean showAppLicExpAlert) {
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("checkQuinzeRegStatus() >>");
		}
		
		String devId = null;
		String regCode = null;
		regCode = TRSWApplication.getLicenseManager().getRegCode();
		if (regCode == null) {
			searchLicense(null);
			return;
		}
		final ReplyInfo info = new ReplyInfo();
		final Intent ist = new Intent("com.talratec.android.license.CHECK_REGISTRATION");

		info.replyField = 8192;
		info.tiles = 0;

		final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		// The Bluetooth adapter name is sent as the device description; "NO_NAME" is used only
		// when the device has no adapter.
		String device_name_ql = "NO_NAME";
		if (bta != null)
			device_name_ql = bta.getName();

		// When no uid is cached, the app's device id is encoded, falling back to DeviceIdProvider;
		// unlike searchLicense this chain does not go on to ANDROID_ID.
		if (deviceUid == null) {
			devId = TRSWApplication.getAppDeviceId();
			if (devId == null) {
				devId = DeviceIdProvider.getDeviceId2(this);
			}
			deviceUid = (String) CodecUtil.encode(CodecUtil.DEFAULT_KEY, devId).toString();
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("checkQuinzeRegStatus >>devId: " + devId);
			}
			;
		}
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("checkQuinzeRegStatus >>UID " + deviceUid);
		}
		;

		final String[] functions = {
				"func-tr-app",
				"func-tr-mappro",
				"func-tr-ultrapoint" };

		final JSONObject srvRecCheckReq = new JSONObject();
		final JSONArray functions_check = new JSONArray();
		for (int i = 0; i < functions.length; i++) {
			functions_check.put(functions[i]);
		}
		try {
			srvRecCheckReq.put("functions", functions_check);
			srvRecCheckReq.put("licenseKey", TRSWApplication.getLicenseManager().getRegCode());
			if (deviceUid != null)
				srvRecCheckReq.put("deviceId", deviceUid);
			srvRecCheckReq.put("description", device_name_ql);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		final String urlStr = "https://licenses.example/api/v1/app/check-license";
		final String url = HttpUrl.parse(toServer(urlStr)).url().toString();
		final StatusMessage qstatus = postLicenseRequest(url,
				srvRecCheckReq.toString());
		if (qstatus.getCode() == 200) {
			parseLicenseReply(qstatus.getMessage(), info);
			// 1024 comes from a RESERVED reply, where session holds the id of the first activated
			// device. The six-entry array makes activateLicense send it as transferFrom with no
			// phone, name or email, and passing true skips the customer-info update. The method
			// then returns, so only SEND_REGISTRATION is broadcast; with an empty session nothing
			// is broadcast at all.
			if (info.replyField == 1024) {
				if (info.session != null && !info.session.equals("")) {
					final String[] rinfo = new String[6];
					rinfo[0] = TRSWApplication.getLicenseManager().getRegCode();
					rinfo[1] = null;
					rinfo[2] = null;
					rinfo[3] = null;
					rinfo[4] = null;
					rinfo[5] = info.session;
					activateLicense(rinfo, true);
					return;
				} else {
					return;
				}
			} else {
				// Every other parsed reply is saved, including FRESH (32) and unknown statuses
				// (64). error is "10" only when parsing finished, and is then passed on as the
				// licence manager's error code.
				saveLicenseInfo(info);
				if (info.error != null) {
					TRSWApplication.getLicenseManager().setErrorCode(
							Integer.parseInt(info.error));
				}
				ist.putExtra("showAppLicExpAlert", showAppLicExpAlert);
			}
		} else if (qstatus.getCode() == -1) { // UnknownHostException
			info.errorCode = 3;
			info.errorCause = -200;
			info.replyField = 8192;
		}

		ist.putExtra("licensereplyinfo", info);
		localBroadcastManager.sendBroadcast(ist);
	}

	/**
	 * Searches licences either by phone (list mode) or by encoded device id (device mode). Device
	 * mode resolves the reg code and goes on to checkRegistrationStatus, or reports
	 * CHECK_REGISTRATION with replyField 0. List mode broadcasts the matching keys with their
	 * status. A reply other than 200 produces no broadcast in either mode.
	 */
	private void searchLicense(String phone) {
		final String[] functions = {
				"func-tr-app",
				"func-tr-mappro",
				"func-tr-ultrapoint" };
		// searhPhone is true when phone is null, so it selects the device-mode branch below.
		boolean searhPhone = phone != null ? false : true;

		final String urlStr = "https://licenses.example/api/v1/app/search-license";

		final JSONObject sendObject = new JSONObject();
		final JSONArray functionList = new JSONArray();

		// The uid chain here ends with Settings.Secure.ANDROID_ID when neither the app nor
		// DeviceIdProvider gives an id.
		if (deviceUid == null) {
			String devId = TRSWApplication.getAppDeviceId();
			if (devId == null) { // Try DeviceIdProvider
				devId = DeviceIdProvider.getDeviceId2(this);
			}
			if (devId == null) {
				devId = Settings.Secure.getString(this.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			deviceUid = (String) CodecUtil.encode(CodecUtil.DEFAULT_KEY, devId).toString();

			if (TrackerConstants.loggingEnabled) {
				logger2.debug("searchQuinzeLicense >>devId: " + devId);
			}
		}

		if (TrackerConstants.loggingEnabled) {
			logger2.debug("searchQuinzeLicense >>UUID: " + deviceUid);
		}

		for (int i = 0; i < functions.length; i++) {
			functionList.put(functions[i]);
		}
		try {
			sendObject.put("functions", functionList);

			if (phone != null) {
				sendObject.put("phone", phone);
			}

			// phone and deviceId are exclusive: a phone search sends only the phone, a device
			// search only the uid.
			if (deviceUid != null && phone==null) {
				sendObject.put("deviceId", deviceUid);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		final String url = HttpUrl.parse(toServer(urlStr)).url().toString();

		final StatusMessage status = postLicenseRequest(url,
				sendObject.toString());
		if (status.getCode() == 200) {
			if (searhPhone) {
				final NamedParams measage = parseSearchResult(status
						.getMessage());
				if (measage.getName() == null) {
					final ReplyInfo amsg = new ReplyInfo();
					final Intent alarmIntent = new Intent(
							"com.talratec.android.license.CHECK_REGISTRATION");
					amsg.replyField = 0;
					alarmIntent.putExtra("licensereplyinfo", amsg);
					alarmIntent.putExtra("showAppLicExpAlert", true);
					localBroadcastManager.sendBroadcast(alarmIntent);
				} else if (measage.getName()
						.equals("SUCCESS")) {
					// Only a single match is taken as this device's key, and its status leads to
					// the same path whatever it is. With two or more matches no code is stored,
					// and checkRegistrationStatus runs with whatever code the licence manager
					// already held.
					if (measage.getValues().size() == 1) {
						final Set<Map.Entry<String, String>> set = measage
								.getValues().entrySet();
						final Iterator<Map.Entry<String, String>> it = set
								.iterator();
						final Map.Entry<String, String> entry = it.next();
						final String regCode = entry.getKey();
						switch (entry.getValue()) {
						case "FREASH":
							break;
						case "AVAILABLE":
							break;
						case "RESERVED":
							break;
						default:
							break;
						}
						TRSWApplication.getLicenseManager().setRegCode(regCode);
					}
					// Runs for every SUCCESS, so the check reply, not this search, produces the
					// broadcast.
					checkRegistrationStatus(true);
				} else if (measage.getName().equals(
						"NOT_FOUND")) {
					// NOT_FOUND is reported like a null name: CHECK_REGISTRATION with replyField 0
					// and the alert flag set.
					final ReplyInfo amsg = new ReplyInfo();
					final Intent alarmIntent = new Intent(
							"com.talratec.android.license.CHECK_REGISTRATION");
					amsg.replyField = 0;
					alarmIntent.putExtra("licensereplyinfo", amsg);
					alarmIntent.putExtra("showAppLicExpAlert", true);
					localBroadcastManager.sendBroadcast(alarmIntent);

				}
			} else {
				Boolean success = true;
				// List mode keeps only keys whose status is AVAILABLE, RESERVED, FRESH or EXPIRED,
				// one Bundle each with "code" and "status". NOT_FOUND sends an empty list with
				// success true. A name other than SUCCESS or NOT_FOUND sets success false and
				// attaches no list.
				final NamedParams measage = parseSearchResult(status.getMessage());
					final Intent i = new Intent("com.talratec.android.license.ACTION_LICENSE_GET_REGCODES_QUINZE");
					final ArrayList<Bundle> regCodeAarray = new ArrayList<Bundle>();
					if (measage.getName().equals("SUCCESS")) {						
						final Iterator<Map.Entry<String, String>> iterator = measage.getValues().entrySet().iterator();						
						while (iterator.hasNext()) {
							final Bundle regCodeBundle = new Bundle();							
							final Map.Entry<String, String> entry = iterator.next();
							switch (String.valueOf(entry.getValue())) {
								case "AVAILABLE":
									regCodeBundle.putString("code", String.valueOf(entry.getKey()));
									regCodeBundle.putString("status", String.valueOf(entry.getValue()));
									regCodeAarray.add(regCodeBundle);
								break;
								case "RESERVED":
									regCodeBundle.putString("code", String.valueOf(entry.getKey()));
									regCodeBundle.putString("status", String.valueOf(entry.getValue()));
									regCodeAarray.add(regCodeBundle);
								break;
								case "FRESH":		
									regCodeBundle.putString("code", String.valueOf(entry.getKey()));
									regCodeBundle.putString("status", String.valueOf(entry.getValue()));
									regCodeAarray.add(regCodeBundle);
								break;
								case "EXPIRED":
									regCodeBundle.putString("code", String.valueOf(entry.getKey()));
									regCodeBundle.putString("status", String.valueOf(entry.getValue()));
									regCodeAarray.add(regCodeBundle);
								break;
								default:
								break;
							}						
						}
						i.putParcelableArrayListExtra("regCodeList", regCodeAarray);

						success = true;
					} else if (measage.getName().equals("NOT_FOUND")) {						
						i.putParcelableArrayListExtra("regCodeList", regCodeAarray);
						success = true;
					} else {
						success = false;
					}
					i.putExtra("success", success);
					localBroadcastManager.sendBroadcast(i);				}
		}
	}
		
	/**
	 * Builds the search result: its name is the reply's status, and its values map each licence
	 * key to that licence's status, so a key listed twice keeps its last status. licenses is read
	 * for every status except NOT_FOUND. A JSONException is logged and the result built so far is
	 * returned, which is null if status could not be read.
	 */
	private NamedParams parseSearchResult(String phoneSearchResult) {
		NamedParams search_res = null;
		JSONObject o;
		try {
			o = (JSONObject) new JSONTokener(phoneSearchResult).nextValue();
			final String status = o.getString("status");
			if (status != null) {
				switch (status) {
				case "SUCCESS":
					search_res = new NamedParams(status);
					break;
				case "NOT_FOUND":
					search_res = new NamedParams(status);
					break;					
				default:
					break;
				}
			}
			if (!search_res.getName().equals("NOT_FOUND")) {
				JSONArray list = o.getJSONArray("licenses");
				for (int i = 0; i < list.length(); i++) {
					JSONObject licenseObj = list	.getJSONObject(i);
					search_res.getValues().put(licenseObj.getString("licenseKey"), licenseObj.getString("status"));
				}
			}

		} catch (final JSONException e) {
			e.printStackTrace();
			if (TrackerConstants.loggingEnabled) {
				logger2.error("QuinzeSearchResult" + e.getMessage());
			}
		}
		return search_res;
	}

	/**
	 * Posts sendObj as JSON and returns the outcome as a code plus text: 200 with the body,
	 * another HTTP code with its reason phrase, or -1 with the exception message when the call
	 * throws IOException. status starts at 200, so only those two other paths change it.
	 */
	private StatusMessage postLicenseRequest(final String url, final String sendObj) {
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("QuinzeResults post() >>");
		}

		OkHttpClient client = createHttpsClient();
		if (client == null)
			client = new OkHttpClient();

		if (TrackerConstants.loggingEnabled) {
			logger2.debug("QuinzeResults post() >>" + sendObj);
		}

		final RequestBody body = RequestBody.create(jsonMediaType, sendObj);
		final Request request = new Request.Builder().url(url).post(body).build();
		int status = 200;
		String content = null;
		try {
			final Response response = client.newCall(request).execute();

			if (response.code() == 200) {
				content = response.body().string();
			} else {
				status = response.code();
				content = response.message();
			}
		} catch (final IOException e) {
			e.printStackTrace();
			status = -1;
			content = e.getMessage();
		}
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("QuinzeResults post() <<" + status + " " + content);
		}
		return new StatusMessage(status, content);
	}

	/**
	 * Content type of every licence POST: JSON in UTF-8.
	 */
	public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Builds a new client on every call, so requests share no connection pool; it never returns
	 * null.
	 */
	private static OkHttpClient createHttpsClient() {
		// Uses the platform's default certificate and host name checks
		return new OkHttpClient();
	}

	/**
	 * With the key license_server_ip in the test configuration (tracker_test_cnf.txt), every
	 * licence, GDPR, product and update request goes over plain HTTP to that address (host or
	 * host:port) instead of its own host; the path and query stay. Without the key the URL is
	 * returned unchanged.
	 */
	private static String toServer(final String url) {
		final KeyValueStore testConfig = TRSWApplication.getTestConfig();
		if (testConfig == null || !testConfig.containsKey("license_server_ip")) {
			return url;
		}
		final int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		if (pathStart < 0) {
			pathStart = url.length();
		}
		return "http://" + testConfig.get("license_server_ip") + url.substring(pathStart);
	}

	/**
	 * Registers an evaluation licence under the pack "pack-tr-kokeilu" for the stored reg code.
	 * Its deviceId is encoded from the app device id directly, bypassing the cached deviceUid.
	 */
	private void sendEvaluationLicense(final String[] regInfo) {
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("sendQuinzeEvaluationLicense() >>");
		}
		final ReplyInfo info = new ReplyInfo();
		final Intent ist = new Intent(
				"com.talratec.android.license.SEND_TRYBUY_REGISTRATION");
		info.replyField = 8192;
		info.tiles = 0;
		final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		final String device_name_ql = bta.getName();

		final String[] functions = {
				"func-tr-app",
				"func-tr-mappro",
				"func-tr-ultrapoint" };

		final JSONObject srvRegistrationReq = new JSONObject();
		final JSONArray functions_register = new JSONArray();
		for (int i = 0; i < functions.length; i++) {
			functions_register.put(functions[i]);
		}
		try {
			srvRegistrationReq.put("functions", functions_register);
			srvRegistrationReq.put("pack", "pack-tr-kokeilu");
			srvRegistrationReq.put("licenseKey",
					TRSWApplication.getLicenseManager().getRegCode());
			srvRegistrationReq.put("deviceId",
					CodecUtil.encode(CodecUtil.DEFAULT_KEY, TRSWApplication.getAppDeviceId()));
			srvRegistrationReq.put("description", device_name_ql);
			srvRegistrationReq.put("phone", regInfo[1]);
			srvRegistrationReq.put("name", regInfo[0]);
			srvRegistrationReq.put("email", regInfo[2]);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		final String urlStr = "https://licenses.example/api/v1/app/evaluation-license";
		final String url = HttpUrl.parse(toServer(urlStr)).url().toString();
		final StatusMessage qstatus = postLicenseRequest(url,
				srvRegistrationReq.toString());
		if (qstatus.getCode() == 200) {
			parseLicenseReply(qstatus.getMessage(), info);
			// An ACTIVE or EXPIRED reply becomes 0, and title takes subject, the licence key read
			// from the reply. saveLicenseInfo runs after any parsed reply, and a second time when
			// replyField ends at 0. An error of "10" from a complete parse becomes the licence
			// manager's error code.
			if (info.replyField == 1) {
				info.replyField = 0;
				info.title = info.subject;
			}
			saveLicenseInfo(info);
			if (info.error != null) {
				TRSWApplication.getLicenseManager().setErrorCode(
						Integer.parseInt(info.error));
			}
		} else if (qstatus.getCode() == -1) { // UnknownHostException
			info.errorCode = 3;
			info.errorCause = -200;
			info.replyField = 8192;
			if (TrackerConstants.loggingEnabled) {
				logger2.debug(
						"sendQuinzeActivateLicense(String[] regInfo)",
						qstatus.getMessage());
			}
		}
		if (info.replyField == 0) {
			saveLicenseInfo(info);
		}
		ist.putExtra("licensereplyinfo", info);
		localBroadcastManager.sendBroadcast(ist);
	}
	
	/**
	 * Activates regInfo[0] on this device. An ACTIVE or EXPIRED reply without an extension is
	 * saved and, for a first registration, followed by a customer-info update. Any other parsed
	 * status keeps its code from parseLicenseReply, such as 32 for FRESH or 65537 for
	 * ALREADY_EVALUATED, and is broadcast unsaved.
	 */
	private void activateLicense(String[] regInfo, boolean transferRegistation){
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("sendQuinzeActivateLicense(String[] regInfo) >>");
		}

		final ReplyInfo info = new ReplyInfo();
		info.replyField = 8192;
		final Intent ist = new Intent("com.talratec.android.license.SEND_REGISTRATION");
		// Here the uid falls back to the app device id alone, with no DeviceIdProvider or
		// ANDROID_ID step.
		if (deviceUid == null) {
			String devId = TRSWApplication.getAppDeviceId();
			deviceUid = (String) CodecUtil.encode(CodecUtil.DEFAULT_KEY, devId).toString();
		}
		final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		final String device_name_ql = bta.getName();

		final String[] functions = {
				"func-tr-app",
				"func-tr-mappro",
				"func-tr-ultrapoint" };
		final JSONObject srvRegistrationReq = new JSONObject();
		final JSONArray functions_check = new JSONArray();
		for (int i = 0; i < functions.length; i++) {
			functions_check.put(functions[i]);
		}
		try {
			srvRegistrationReq.put("functions", functions_check);
			srvRegistrationReq.put("licenseKey", regInfo[0]);
			srvRegistrationReq.put("deviceId", deviceUid);
			srvRegistrationReq.put("description", device_name_ql);
			// Only an array of exactly six entries carries transferFrom, as
			// checkRegistrationStatus builds it; the phone at index 2 is sent only when present.
			if (regInfo.length == 6)
				srvRegistrationReq.put("transferFrom", regInfo[5]);
			if (regInfo[2] != null)
				srvRegistrationReq.put("phone", regInfo[2]);
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		final String urlStr = "https://licenses.example/api/v1/app/activate-license";
		final String url = HttpUrl.parse(toServer(urlStr)).url().toString();
		final StatusMessage qstatus = postLicenseRequest(url,
				srvRegistrationReq.toString());
		if (qstatus.getCode() == 200) {
			parseLicenseReply(qstatus.getMessage(), info);
			// An ACTIVE or EXPIRED reply that carries an extensionFor (kept in mapProExpireText)
			// longer than one character is reported as 76545 and is not saved. Otherwise it becomes 0 and is saved below.
			if (info.replyField == 1) {
				if (info.mapProExpireText != null && info.mapProExpireText.length() > 1) {
					info.replyField = 76545;
				} else {
					info.replyField = 0;
					if (!transferRegistation) {
						// The labeled block lets a missing licence key skip the update with break.
						// The update sends the key, the uid and whichever of phone, name and email
						// are non-null. Its outcome is only logged and changes neither info nor
						// the broadcast.
						updateCustomerInfo: {
							if (TrackerConstants.loggingEnabled) {
								logger2.debug("udpateQuinzeCustomerInfo() >>");
							}
							
							final JSONObject srvUpdateReq = new JSONObject();
							if (deviceUid == null) {
								String devId = TRSWApplication.getAppDeviceId();
								deviceUid = (String) CodecUtil.encode(CodecUtil.DEFAULT_KEY, devId).toString();
							}
							try {
								if (regInfo[0] == null) {
									break updateCustomerInfo;
								}
								srvUpdateReq.put("licenseKey", regInfo[0]);
								srvUpdateReq.put("deviceId", deviceUid);
								if (regInfo[2] != null)
									srvUpdateReq.put("phone", regInfo[2]);
								if (regInfo[1] != null)
									srvUpdateReq.put("name", regInfo[1]);
								if (regInfo[3] != null)
									srvUpdateReq.put("email", regInfo[3]);
							} catch (final JSONException e) {
								e.printStackTrace();
							}
							final String urlUpdateStr = "https://licenses.example/api/v1/app/customer-info";
							final String urlUpdate = HttpUrl.parse(toServer(urlUpdateStr)).url().toString();
							final StatusMessage qstatusUpdate = postLicenseRequest(
									urlUpdate, srvUpdateReq.toString());
							if (qstatusUpdate.getCode() == 200) {						
								if (TrackerConstants.loggingEnabled) {
								logger2.debug("udpateQuinzeCustomerInfo(): "
											+ qstatusUpdate.getMessage());
								}
							} else {
								if (TrackerConstants.loggingEnabled) {
								logger2.error("udpateQuinzeCustomerInfo(): "
											+ qstatusUpdate.getMessage());
								}
							}
							if (TrackerConstants.loggingEnabled) {
								logger2.debug("udpateQuinzeCustomerInfo() <<");
							}
						}
					}
				}
			}

		} else if (qstatus.getCode() == -1) { // UnknownHostException
			info.errorCode = 3;
			info.errorCause = -200;
			info.replyField = 8192;
			if (TrackerConstants.loggingEnabled) {
				logger2.debug(
						"sendQuinzeActivateLicense(String[] regInfo)",
						qstatus.getMessage());
			}
		}
		// replyField can be 0 only through the mapping above, since the preset is 8192 and
		// parseLicenseReply never sets 0.
		if (info.replyField == 0) {
			saveLicenseInfo(info);
		}
		ist.putExtra("licensereplyinfo", info);
		localBroadcastManager.sendBroadcast(ist);
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("sendQuinzeActivateLicense(String[] regInfo) <<");
		}
	}

	/**
	 * Queries two update endpoints in turn with the app name, the device id, the current version
	 * and gpEnabled "1". The first can open UpdateAppActivity, and the second records or clears
	 * update info in the application instead. Both can pass the first separated part of their body
	 * to setMapPresets. A failure in the first request is logged and does not stop the second.
	 */
	private void queryAppVersionInfo() {
		final String gpl = "1";
		final ReplyInfo info = new ReplyInfo();
		final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		info.replyField = 8192;
		final String appName = TrackerConstants.getAppName();
		// This local shadows the field: the query carries the unencoded app device id, not
		// deviceUid.
		final String deviceUid = TRSWApplication.getAppDeviceId();
		final String versionString = TRSWApplication.getVersionName();
		URI uri = null;
		try {
			// The values are formatted in without encoding, so, for example, a space in the
			// version name makes the URI constructor throw URISyntaxException and leaves uri null.
			uri = new URI(toServer(String.format("https://downloads.example/update/info.php?appname=%s&deviceId=%s&curVer=%s&gpEnabled=%s",
				            appName, deviceUid, versionString, gpl)));
		} catch (final NumberFormatException e) {
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("queryAppVersionInfo()", e);
			}
		} catch (final URISyntaxException e) {
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("queryAppVersionInfo()", e);
			}
		}

		final DefaultHttpClient httpClient = createHttpClient();
		final HttpGet httpRequest = HttpRequestFactory.createGetRequest(nameValuePairs, uri);
		try {
			final HttpResponse httpResponse = httpClient.execute(httpRequest);
			Header justLatestVersion = httpResponse.getFirstHeader("latestVersion");
			Header downloadUrlHeader = httpResponse.getFirstHeader("downloadUrl");
			String aJustLatestVersion = justLatestVersion !=null ? justLatestVersion.getValue() : null;
			String aJustCurrentVersion = versionString;
			// Both versions must be present; without a latestVersion header no comparison runs and
			// no update is offered.
			boolean updatedMessage=(aJustLatestVersion != null) && (aJustCurrentVersion != null);
			boolean shouldAlertAppUpdate = false;
			if (updatedMessage) {
				// Versions are compared segment by segment as numbers
				try {
					// Each dot-separated segment is compared as an int, a missing segment counting
					// as zero. A segment that does not parse as an int throws and is treated as
					// "no update".
					shouldAlertAppUpdate = compareVersions(aJustCurrentVersion, aJustLatestVersion) < 0;
				} catch (final Exception e) {
					shouldAlertAppUpdate = false;
				}
			}

			if (shouldAlertAppUpdate) {
				String downloadUrl= downloadUrlHeader.getValue();
				Intent intent =  new Intent(this, UpdateAppActivity.class);
				// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. The
				// extras hand over the latest version, the download URL and
				// TrackerConstants.isEnabled() as "gpl".
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("latestVersion", aJustLatestVersion);
		        intent.putExtra("downloadUrl",downloadUrl);
		        intent.putExtra("gpl", TrackerConstants.isEnabled());
		        startActivity(intent);
			}
			
			
			// The body is read only for status 200 and used only when longer than 8 characters.
			// The text before the first separator, or the whole body if it has none, becomes the
			// map presets.
			final int status = httpResponse.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {

				final String resp = StreamUtils.readString(httpResponse
						.getEntity().getContent());
				if (resp != null && resp.length() > 8) {
					String s[] = resp.split(":-_><_-:");
					if (s != null) {
						final Application app = getApplication();
						final TRSWApplication tp = (TRSWApplication) app;
						if (tp != null) {
							if (TrackerConstants.loggingEnabled) {
								logger2.warn("queryAppVersionInfo() setMapPresets "
										+ s[0]);
							}
							tp.setMapPresets(s[0]);
						}
					}
				}
			}
		} catch (final Exception fe) {
			if (TrackerConstants.loggingEnabled) {
				logger2.error("queryAppVersionInfo()", fe);
			}
		} catch (final Throwable t) {
			if (TrackerConstants.loggingEnabled) {
				logger2.error("queryAppVersionInfo()", t);
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
	    final ArrayList<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
	    final String appName2 = TrackerConstants.getAppName();
	    final String deviceUid2 = TRSWApplication.getAppDeviceId();
	    final String versionString2 = TRSWApplication.getVersionName();
	    URI uri2 = null;
	    try {
	    	uri2 = new URI(toServer(String.format("https://downloads.example/update/info2.php?appname=%s&deviceId=%s&curVer=%s&gpEnabled=%s",
	                appName2, deviceUid2, versionString2, gpl)));
	    } catch (final NumberFormatException e) {
	      if (TrackerConstants.loggingEnabled) {
	    	  logger2.debug("queryAppVersionInfo()", e);
	      }
	    } catch (final URISyntaxException e) {
	      if (TrackerConstants.loggingEnabled) {
	    	  logger2.debug("queryAppVersionInfo()", e);
	      }
	    }

	    final DefaultHttpClient httpClient2 = createHttpClient();
	    final HttpGet httpRequest2 = HttpRequestFactory.createGetRequest(nameValuePairs2, uri2);
		try {
	        final HttpResponse httpResponse2 = httpClient2.execute(httpRequest2);
			Header justLatestVersion2 = httpResponse2.getFirstHeader("latestVersion");
			Header downloadUrlHeader2 = httpResponse2.getFirstHeader("downloadUrl");
            String latestVersion2 = justLatestVersion2 !=null ? justLatestVersion2.getValue() : null;
			String aJustCurrentVersion2 = versionString2;
			boolean updatedMessage2=(latestVersion2 != null) && (aJustCurrentVersion2 != null);
			boolean  shouldAlertAppUpdate2 = false;
            // Unlike the first request, this one leaves earlier update info in place when the
            // header is missing, since clearUpdateInfo runs only after a comparison.
            if (updatedMessage2) {
            	try {
            		// The second endpoint uses the same segment comparison as the first, so
            		// "2.0.1" counts as newer than "2.0.0".
            		shouldAlertAppUpdate2 = compareVersions(aJustCurrentVersion2, latestVersion2) < 0;
            	} catch (final Exception e) {
            		shouldAlertAppUpdate2 = false;
            	}
            
	            if (shouldAlertAppUpdate2) {
	            	final Application app = getApplication();
					final TRSWApplication tp = (TRSWApplication) app;
					if (tp != null) {
						tp.setUpdateInfo(latestVersion2, downloadUrlHeader2.getValue());
					}
	            } else {
	            	final Application app = getApplication();
					final TRSWApplication tp = (TRSWApplication) app;
					if (tp != null) {
						tp.clearUpdateInfo();
					}
	            }
            }
            
			 // A 200 body repeats the preset step of the first request, so a second qualifying
			 // body overrides the presets set from the first.
			 final int status = httpResponse2.getStatusLine().getStatusCode();
	            if (status == 200) {

	                final String resp = StreamUtils.readString(httpResponse2
	                    .getEntity().getContent());
	                	if (resp != null && resp.length() > 8) {
	                		String s[] = resp.split(":-_><_-:");
	                		if (s != null) {
	                			final Application app = getApplication();
								final TRSWApplication tp = (TRSWApplication) app;
	                			if (tp != null) {
	                				if (TrackerConstants.loggingEnabled) {
	                					logger2.warn("queryAppVersionInfo() setMapPresets "+s[0]);
	                				}
	                				tp.setMapPresets(s[0]);
	                			}
	                		}
	                	}
	            }
		} catch(final Exception e) {
			if (TrackerConstants.loggingEnabled) {
				logger2.error("queryAppVersionInfo()", e);
			}
		} catch (final Throwable t) {
			if (TrackerConstants.loggingEnabled) {
				logger2.error("queryAppVersionInfo()", t);
			}
		} finally {
			httpClient2.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns -1, 0 or 1 when a is older than, equal to or newer than b. For example, "2.10"
	 * against "2.9" gives 1 because 10 > 9, "1.2" against "1.2.0" gives 0, and "1.2-beta" throws
	 * NumberFormatException.
	 */
	private static int compareVersions(final String a, final String b) {
		final String[] pa = a.split("\\.");
		final String[] pb = b.split("\\.");
		for (int k = 0; k < Math.max(pa.length, pb.length); k++) {
			final int va = k < pa.length ? Integer.parseInt(pa[k]) : 0;
			final int vb = k < pb.length ? Integer.parseInt(pb[k]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Builds an HTTP/1.1 client with ISO-8859-1 as its content charset, plain sockets on port 80,
	 * and a ValidatingSocketFactory with the browser-compatible host name check on 443. The
	 * factory works over a KeyStore of the default type that load(null, null) initialises empty.
	 * Any exception during setup falls back to a plain DefaultHttpClient, so the callers' cast to
	 * DefaultHttpClient holds on both paths.
	 */
	private static HttpClient createSslHttpClient() {
	    try {
	        final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
	        trusted.load(null, null);
	        final ValidatingSocketFactory sf = new ValidatingSocketFactory(trusted);
	        sf.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	        final HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
	        final SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        return new DefaultHttpClient(ccm, params);
	    } catch (final Exception e) {
	        return new DefaultHttpClient();
	    }
	}

	/**
	 * Item 100 is never sent to the server. Its permission goes only to the trackerSecureMode
	 * preference. Every other item is posted one by one, with a broadcast for each under its own
	 * action, apart from the agreements' list.
	 */
	private void sendGdprPermissions(
			final ArrayList<GDPRMessage> ms, String productCode) {
		// A null list returns at once, with no broadcast.
		if (ms == null) {
			return;
		}
		for (final GDPRMessage tr : ms) {
			if (tr.getId() == 100) { //AID 100 handled as tracker safety feature
				boolean success = true;
				SharedPreferences preferences = getSharedPreferences(
						"GeneralPreferences",
						Context.MODE_PRIVATE);
				// The preference is written only when the permission differs from the stored
				// value, and item 100 always reports success true.
				Boolean navi_ok = preferences.getBoolean("trackerSecureMode", false);
				Boolean permission = tr.getPermission();
				if (navi_ok != permission) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("trackerSecureMode", permission);
					editor.apply();
				}
				Intent i = new Intent(
						"com.talratec.android.license.ACTION_LICENSE_SET_GDPR");
				i.putExtra("success", success);
				localBroadcastManager.sendBroadcast(i);
				continue;
			}
			
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("checkGDPR() >>");
			}
			final Intent i = new Intent(
					"com.talratec.android.license.ACTION_LICENSE_SET_GDPR");
			final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			URI uri = null;
			try {
				// The product code, item id and permission are concatenated unencoded; text that
				// URI rejects is only logged and leaves uri null.
				uri = new URI(toServer(
						"https://auth.example/authorizationserver/api.aspx?action=setperm&regcode="
								+ productCode + "&aid=" + tr.getId() + "&permission="
								+ tr.getPermission()));
			} catch (final NumberFormatException e2) {
				if (TrackerConstants.loggingEnabled) {
					logger2.debug("checkGDPR()", e2);
				}
			} catch (final URISyntaxException e2) {
				if (TrackerConstants.loggingEnabled) {
					logger2.debug("checkGDPR()", e2);
				}
			}
			final DefaultHttpClient httpClient = (DefaultHttpClient) createSslHttpClient();
			final HttpGet httpRequest = HttpRequestFactory
					.createGetRequest(nameValuePairs, uri);
			try {
				final HttpResponse httpResponse = httpClient
						.execute(httpRequest);
				final int status = httpResponse.getStatusLine()
						.getStatusCode();
				// Only a 200 adds success true, and its body is read and discarded; any other
				// status or error sends the broadcast with no success extra at all.
				if (status == 200) {
					StreamUtils.readString(httpResponse
							.getEntity().getContent());
					i.putExtra("success", true);
				}
			} catch (final Exception ee2) {
				if (TrackerConstants.loggingEnabled) {
					logger2.error("checkGDPR()", ee2);
				}
			} catch (final Throwable t2) {
				if (TrackerConstants.loggingEnabled) {
					logger2.error("checkGDPR()", t2);
				}
			} finally {
				httpClient.getConnectionManager().shutdown();
				localBroadcastManager.sendBroadcast(i);
			}

		}

	}	
	
	/**
	 * Accepts text that parses as either a JSON object or a JSON array; anything else is logged
	 * and gives false.
	 */
	private boolean isValidJson(String jsonString){
		try {
			new JSONObject(jsonString);
		} catch (final JSONException ee) {
			try {
				new JSONArray(jsonString);
			} catch (final JSONException ee2) {
				if (TrackerConstants.loggingEnabled) {
					logger2.error("NOT valid JSON" + String.valueOf(jsonString));
				}
				return false;
			}
		}
		return true;
	}	

	private void parseLicenseReply(String aReplyJson, ReplyInfo aReply) {
		JSONObject o;
		// Text that is not JSON leaves aReply exactly as the caller preset it, for example with
		// replyField 8192.
		if (!isValidJson(aReplyJson)) return;
		try {
			o = (JSONObject) new JSONTokener(aReplyJson).nextValue();
			final String status = o.getString("status");
			if (status != null) {
				// Status codes: ACTIVE and EXPIRED give 1, FRESH 32, RESERVED 1024,
				// ALREADY_EVALUATED 65537, INVALID_RECEIPT 7, USED_RECEIPT 8, and anything else
				// 64.
				switch (status) {
				case "ACTIVE":
					aReply.replyField = 1;
					break;
				case "FRESH":
					aReply.replyField = 32;
					break;
				case "EXPIRED": {
					aReply.replyField = 1;
					aReply.token = status;
					// The app's licence has ended: an expiry stored before counts no longer, unless
					// the functions below give one.
					aReply.timestamp = 0;
					// EXPIRED requires extensionFor. getString throws when it is absent, ending
					// the parse with replyField 1, token and timestamp 0 already set and error
					// left unset. An extension of one character or less counts as none in
					// activateLicense.
					final String extensionFor = o.getString("extensionFor");
					// Kept in mapProExpireText, which the SEND_REGISTRATION readers show for 76545.
					if (extensionFor != null) {
						aReply.mapProExpireText = extensionFor;
					}
					break;
				}
				case "RESERVED": {
					aReply.replyField = 1024;
					// RESERVED needs activations.devices.list with at least one entry. The first
					// device's id goes to session and its description to ultrapointExpireText;
					// later entries are ignored.
					final JSONObject activations = o
							.getJSONObject("activations");
					final JSONObject devices = activations
							.getJSONObject("devices");
					final JSONArray devicesList = devices
							.getJSONArray("list");
					final JSONObject firstDevice = devicesList
							.getJSONObject(0);
					final String id = firstDevice.getString("id");
					final String description = firstDevice
							.getString("description");
					aReply.session = id;
					aReply.ultrapointExpireText = description;
					break;
				}
				case "ALREADY_EVALUATED":
					aReply.replyField = 65537;
					break;
				case "INVALID_RECEIPT":
					aReply.replyField = 7;
					break;
				case "USED_RECEIPT":
					aReply.replyField = 8;
					// The receipt token is kept in ultrapointExpireText, which
					// reserveAndActivateLicense returns as "token".
					aReply.ultrapointExpireText = o.getString("token");
					break;
				default:
					aReply.replyField = 64;
					break;
				}
			}
			// licenseKey is required for every status. subject keeps it, and message gets the
			// result of createConfKey, which saveLicenseInfo stores as confKeyPref.
			final String licenseKey = o.getString("licenseKey");
			if (licenseKey != null) {
				aReply.subject = licenseKey;
				aReply.message = TRSWApplication.getLicenseManager()
						.createConfKey(licenseKey);
			}

			final JSONArray functions = o.getJSONArray("functions");
			for (int i = 0; i < functions.length(); i++) {
				final JSONObject functionInfo = functions.getJSONObject(i);
				switch (functionInfo.getString("id")) {
				case "func-tr-app":
					if (functionInfo.getBoolean("available")) {
						final String expiry = functionInfo.getString("expiry");
						aReply.timestamp = parseServerDate2(expiry);
					}
					break;
				case "func-tr-mappro":
					if (functionInfo.getBoolean("available")) {
						final String expiry = functionInfo.getString("expiry");
						aReply.mapProExpireDate = parseServerDate2(expiry);
					}
					break;
				case "func-tr-ultrapoint":
					if (functionInfo.getBoolean("available")) {
						final String expiry = functionInfo
								.getString("expiry");
						aReply.ultrapointExpireDate = parseServerDate2(expiry);
					}
					break;
				default:
					break;
				}
			}
		// error becomes "10" only after every function entry was read; callers that see it convert
		// it with Integer.parseInt.
		aReply.error = "10";
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the pattern from the text length: 8 for yyyyMMdd, 10 for yyyy-MM-dd, 20 for the
	 * yyyy-MM-dd'T'HH:mm:ss'Z' form, each with a new SimpleDateFormat. Any other length, or a
	 * ParseException, returns -1, which saveLicenseInfo treats as no date.
	 */
	private final long parseServerDate2(final String aDate) {
		long timestamp = -1;
		try {
			if (aDate.length() == 8) {
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				timestamp = sdf.parse(aDate).getTime();
			} else if (aDate.length() == 10) {
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				timestamp = sdf.parse(aDate).getTime();
			} else if (aDate.length() == 20) {
				final SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss'Z'");				
				timestamp = sdf.parse(aDate).getTime();
			}
		} catch (final ParseException e) {
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("parseServerDate(String date)", e);
			}
		}
		return timestamp;
	}

	/**
	 * Applies a parsed reply to the licence manager and preferences. The app expiry and token are
	 * applied only when they differ from what the manager holds; the two function expiries are
	 * applied whenever they are not -1. For example, an EXPIRED reply with no available
	 * func-tr-app has timestamp 0, not -1, so 0 is stored under progExpDatePref unless 0 was
	 * already held.
	 */
	private final void saveLicenseInfo(final ReplyInfo info) {
		boolean updated = false;
		boolean programPeriodUpdate = false;
		boolean ultraPointPeriodUpdate = false;
		boolean mapProPeriodUpdate = false;
		boolean tokenUpdated = false;

		if (info.timestamp != -1
				&& info.timestamp != TRSWApplication.getLicenseManager()
						.getExpiryDate()) {
			updated = true;
			programPeriodUpdate = true;
			TRSWApplication.getLicenseManager().setExpiryDate(info.timestamp);
		}
		if (info.token != null
				&& !info.token.equals(TRSWApplication.getLicenseManager()
						.getLicenseStatus())) {
			updated = true;
			tokenUpdated = true;
			TRSWApplication.getLicenseManager().setLicenseStatus(info.token);
		}
		if (info.ultrapointExpireDate != -1) {
			updated = true;
			ultraPointPeriodUpdate = true;
			TRSWApplication.getLicenseManager().setProgExpiry(info.ultrapointExpireDate);
		}
		if (info.mapProExpireDate != -1) {
			updated = true;
			mapProPeriodUpdate = true;
			TRSWApplication.getLicenseManager().setUltraPointExpiry(info.mapProExpireDate);
		}

		// Nothing is written when no part changed, so a message on its own does not update
		// confKeyPref.
		if (updated) {
			try {
				
				final SharedPreferences.Editor editor = getSharedPreferences(
						"GeneralPreferences",
						Context.MODE_PRIVATE).edit();
				if (info.message != null) {
					editor.putString("confKeyPref", info.message);
				}
				if (programPeriodUpdate) {
					editor.putLong("progExpDatePref", info.timestamp);
				}
				if (ultraPointPeriodUpdate) {
					editor.putLong("ultraPointExpDate", info.ultrapointExpireDate);
				}
				if (mapProPeriodUpdate) {
					editor.putLong("mapProExpDate", info.mapProExpireDate);
				}
				if (tokenUpdated) {
					editor.putString("quinzelicStatus", info.token);
				}
				editor.apply();
				if (TrackerConstants.loggingEnabled) {
					logger2.debug("License updated");
				}
			} catch (final Exception ef) {
				if (TrackerConstants.loggingEnabled) {
					logger2.debug("License update failed"
							+ String.valueOf(ef));
				}
			}
		} else {
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("License already ok");
			}
		}

	}

	/**
	 * Fetches the GDPR items for productCode in the stored language and broadcasts them with a
	 * trailing safety item 100. The broadcast's success is true when the user should be asked:
	 * open was set, an item has no answer, a mandatory item was refused, or the safety prompt
	 * applies. Nothing is broadcast unless the reply was 200 with at least one item.
	 */
	private void fetchGdprMessages(final String productCode, final Boolean open) {
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("checkGDPR() >>");
		}
		final Intent i = new Intent(
				"com.talratec.android.license.ACTION_LICENSE_CHECKGDPR");
		final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		SharedPreferences preferences = getSharedPreferences(
				"GeneralPreferences", Context.MODE_PRIVATE);

		String language = preferences.getString("countryCode", null);
		Boolean secure_active = preferences.getBoolean("trackerSecureMode", false);
		Boolean askSafety = preferences.getBoolean("askSafety", true);
		// String.valueOf turns a missing language or product code into the text "null" in the
		// query.
		String langString = "&lang=" + String.valueOf(language);
		String productCode2 = "&regcode=" + String.valueOf(productCode);
		URI uri = null;
		Boolean result = false; 
		Boolean alarmIssued = false;
		if (open) alarmIssued = true;
		try {

			uri = new URI(toServer(
					"https://auth.example/authorizationserver/api.aspx?action=getperm"
							+ productCode2 + langString));
		} catch (final NumberFormatException e2) {
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("checkGDPR()", e2);
			}
		} catch (final URISyntaxException e2) {
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("checkGDPR()", e2);
			}
		}
		final HttpGet httpRequest = HttpRequestFactory
				.createGetRequest(nameValuePairs, uri);
		final DefaultHttpClient httpClient = (DefaultHttpClient) createSslHttpClient();
		try {
			final HttpResponse httpResponse = httpClient
					.execute(httpRequest);
			final int status = httpResponse.getStatusLine()
					.getStatusCode();
			if (status == 200) {
				result = true;
				final String resp = StreamUtils
						.readString(httpResponse.getEntity().getContent());

				ArrayList<GDPRMessage> gdprMessageActiveList = new ArrayList<GDPRMessage>();		
				final JSONArray jArray = new JSONArray(resp);
				for (int j = 0; j < jArray.length(); j++) {
					final String gdprTitle = jArray.getJSONObject(j).getString(
							"Subject");
					final String gdprMessage = jArray.getJSONObject(j).getString(
							"Description");
					final int gdprId = jArray.getJSONObject(j).getInt("ID");
					final boolean gdprMandatory = jArray.getJSONObject(j).getBoolean(
							"Mandatory");
					final String gdprPermission = jArray.getJSONObject(j).getString(
							"Permission");

					final GDPRMessage g 
						= new GDPRMessage(gdprTitle, gdprMessage,
							gdprId, gdprMandatory);

					// An empty permission counts as granted for the item shown, yet it still
					// raises the alarm below.
					if (gdprPermission.equalsIgnoreCase("true") || gdprPermission.isEmpty()) {
						g.setPermission(true);
					}

					gdprMessageActiveList.add(g);

					// Every item overwrites gdprPref, so the stored value comes from the last item
					// alone.
					if (gdprPermission.length()==0) {
						alarmIssued = true;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("gdprPref", false);
						editor.apply();
					} else if (gdprPermission.equalsIgnoreCase("false") && gdprMandatory) {
						alarmIssued = true;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("gdprPref", false);
						editor.apply();
					} else {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("gdprPref", true);
						editor.apply();
					}
				}
				if (gdprMessageActiveList.isEmpty()) {
					result = false;
				}
				GDPRMessage tr = new GDPRMessage(getString(R.string.general_tracker_safety), getString(R.string.general_tracker_safety_info), 100, false);
				// The safety item is preset to granted and raises the alarm only when askSafety is
				// on, secure mode is off and nothing else raised it; otherwise it mirrors
				// trackerSecureMode.
				if (askSafety && !secure_active && !alarmIssued){ //show alarm if tracker safety not enabled
					alarmIssued = true;
					tr.setPermission(true);
				} else {
					tr.setPermission(secure_active);
				}
				gdprMessageActiveList.add(tr);
				i.putParcelableArrayListExtra("gdprmessages", gdprMessageActiveList);
			}
		} catch (final Exception ee2) {
			result = false;
			if (TrackerConstants.loggingEnabled) {
				logger2.error("checkGDPR()", ee2);
			}
		} catch (final Throwable t2) {
			result = false;
			if (TrackerConstants.loggingEnabled) {
				logger2.error("checkGDPR()", t2);
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
			// success carries alarmIssued, not the request outcome; a failed or empty fetch sends
			// no broadcast at all.
			if (result) {
				i.putExtra("success", alarmIssued);
				i.putExtra("productcode", productCode);
				localBroadcastManager.sendBroadcast(i);
			}

		}
	}
	
	/**
	 * Sends a store purchase to the play-purchase endpoint for the stored reg code and reports the
	 * outcome as RESERVE_CODE_AND_ACTIVATE. Its deviceId is encoded from the app device id,
	 * bypassing deviceUid.
	 */
	private void reserveAndActivateLicense(final String aPurchaseJson, final boolean aQueryInventory){		
		if (TrackerConstants.loggingEnabled) {
			logger2.debug("reserveLisenceAndActivateQuinze(String aPurchaseJson) >> " + aPurchaseJson);
		}
		String devId = TRSWApplication.getAppDeviceId();
		final ReplyInfo info = new ReplyInfo();
		final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		final String device_name_ql = bta.getName();
		final String regCode = TRSWApplication.getLicenseManager().getRegCode();		
		final String[] functions = {
			"func-tr-app",
			"func-tr-mappro",
			"func-tr-ultrapoint" };
		String productId = null;
		final JSONObject srvRegistrationReq = new JSONObject();
		final JSONArray functionArray = new JSONArray();
		final JSONObject aPurchaseObj;
		boolean success = false;
		for (int i = 0; i < functions.length; i++) {
			functionArray.put(functions[i]);
		}
		// A JSONException, such as a purchase JSON without productId, stops filling the request at
		// that point, and the partial request is still posted.
		try {
			aPurchaseObj = new JSONObject(aPurchaseJson);
			productId = (String) aPurchaseObj.get("productId");
			srvRegistrationReq.put("functions", functionArray);
			srvRegistrationReq.put("licenseKey", regCode);
			srvRegistrationReq.put("deviceId", CodecUtil.encode(CodecUtil.DEFAULT_KEY,	devId));
			srvRegistrationReq.put("description", device_name_ql);
			srvRegistrationReq.put("packageName", aPurchaseObj.get("packageName"));
			srvRegistrationReq.put("productId", productId);
			srvRegistrationReq.put("token", aPurchaseObj.get("purchaseToken"));
		}catch (final JSONException e) {
			e.printStackTrace();
		}
		final String urlStr = "https://licenses.example/api/v1/app/play-purchase";
		final String url = HttpUrl.parse(toServer(urlStr)).url().toString();
		String jsonStr = srvRegistrationReq.toString();
		final Intent broadcastIntent = new Intent("com.talratec.android.license.RESERVE_CODE_AND_ACTIVATE");
		final JSONObject jsonResult = new JSONObject();		
		broadcastIntent.putExtra("googlePlayProductId", productId);
		broadcastIntent.putExtra("queryInventory", aQueryInventory);
		
		final StatusMessage qstatus = postLicenseRequest(url, jsonStr);
		if (qstatus.getCode() == 200) {
			parseLicenseReply(qstatus.getMessage(), info);
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("reserveLisenceAndActivateQuinze(String aPurchaseJson) >> " + qstatus.getMessage());
			}
			success = true;
			try {
			// ACTIVE, EXPIRED and USED_RECEIPT all report errorCode "0", and USED_RECEIPT also
			// adds its token. Every other parsed code, or the preset value when the reply was not
			// valid JSON, is returned as text. success is true for any 200 reply, whatever
			// errorCode says.
			if (info.replyField == 1) {
				jsonResult.put("errorCode", "0");
			} else if (info.replyField == 8) {
				jsonResult.put("errorCode", "0");
				jsonResult.put("token", info.ultrapointExpireText);
			} else {
				jsonResult.put("errorCode", String.valueOf(info.replyField));
			}
			} catch (JSONException e) {
				if (TrackerConstants.loggingEnabled) {
					logger2.debug("reserveLisenceAndActivateQuinze(String aPurchaseJson) >> " + String.valueOf(e));
				}
				e.printStackTrace();
			}
			// The reply is saved for every 200 result, not only for errorCode "0".
			saveLicenseInfo(info);
			if (info.error != null) {
				TRSWApplication.getLicenseManager().setErrorCode(Integer.parseInt(info.error));
			}

		} else if (qstatus.getCode() == -1) { // UnknownHostException
			// An IOException (-1) and any other HTTP code both report errorCode "1" with success
			// false. Only -1 also sets the failure fields of info, and info is not part of this
			// broadcast.
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("reserveLisenceAndActivateQuinze(String aPurchaseJson) >> " + qstatus.getMessage());
			}
			try {
				jsonResult.put("errorCode", "1");
			} catch (JSONException jsonError) {
				jsonError.printStackTrace();				
			}
			info.errorCode = 3;
			info.errorCause = -200;
			info.replyField = 8192;
		} else {
			if (TrackerConstants.loggingEnabled) {
				logger2.debug("reserveLisenceAndActivateQuinze(String aPurchaseJson) >> " + qstatus.getMessage());
			}
			try {
				jsonResult.put("errorCode", "1");
			} catch (JSONException jsonError) {
				jsonError.printStackTrace();
			}
		}
		// content is missing only when putting errorCode threw.
		if (jsonResult.length()>0)
			broadcastIntent.putExtra("content", jsonResult.toString());
		broadcastIntent.putExtra("success", success);		
		localBroadcastManager.sendBroadcast(broadcastIntent);		
	}

}
