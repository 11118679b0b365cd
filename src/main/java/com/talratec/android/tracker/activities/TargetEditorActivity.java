/*
 * Shows the settings of one target, chosen by the "targetId" extra, as a two-line list of titles
 * and current values, and lets the user edit them. onCreate resolves the target and its profile
 * and, for a registered live target, asks the live server for fresh user data. refreshRows picks
 * the rows from the target's type, ownership and registration. onItemClick matches a tapped row by
 * its title and opens a dialog or activity, whose result is written to the target and sent to a
 * service as an intent. handleBroadcast reacts to the service replies by dismissing progress,
 * updating the password and login flags, reloading the target and rebuilding the rows.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.MultiChoiceListener;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.dialogs.SingleChoiceListener;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.GetServerOperatorsIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.SetUserDataIntent;
import com.talratec.android.tracker.live.intents.UnSubscribeIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;
import com.talratec.android.tracker.target.intents.isTele2Intent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.target.utils.TrackData;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for editing the selected target settings
 */
public class TargetEditorActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener  {

	/** View for the list of target settings */
	private ListView listView;

	/** List of the strings resource ids activated for the currently selected target */
	private final ArrayList<Integer> rowIds = new ArrayList<>();

	/** Currently edited target */
	BaseTarget target = null;
	/** Profile of the target's device type */
	private TargetProfile liveStatus = null;
	/** Set when the server reported that another device logged in */
	private boolean loginFailed = false;
	/** Set while a password change is pending */
	private boolean passwordChangePending = false;
	/** set to true when login request is send for this activity */
	private boolean loginRequested = false;

	/*
	(non-Javadoc)
	@see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must contain android.R.id.list and R.id.my_toolbar, because both views are
		// used below without null checks.
		setContentView(R.layout.list);

		listView = (ListView) findViewById(android.R.id.list);


		// The toolbar has to be installed with setSupportActionBar before getSupportActionBar is
		// read below, so that call returns a bar built from this toolbar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.general_settings_live_and_screen));
		listView.setTextFilterEnabled(true);
		// listen item selection
		listView.setOnItemClickListener(this);

		// If either service is unavailable, the activity finishes before any filter action or
		// request is set up. target then stays null, so onResume skips refreshRows.
		final TargetService ts = TRSWApplication.getTargetService();
		final LiveService ls = TRSWApplication.getLiveService();
		if (ts == null || ls == null) {
			finish();
			return;
		}


		// When the extra is absent, -1 is looked up. If getTarget returns null for the id, the
		// activity finishes by the same route as a missing service.
		target = ts.getTarget(getIntent().getIntExtra("targetId", -1));
		if (target != null) {
			// get the profile of the viewed target
			this.liveStatus = ts.getProfile(target.getProfileId());
		} else {
			// finish activity if the viewed target is missing
			finish();
			return;
		}

		// set class specific intent actions
		intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
		// These actions extend the intentFilter inherited from the base activity, so that replies
		// to the requests made from this screen reach handleBroadcast.
		intentFilter.addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
		intentFilter.addAction("com.talratec.android.live.SET_USERDATA");
		intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA");
		intentFilter.addAction("com.talratec.android.live.GET_OPERATOR");
		intentFilter.addAction("com.talratec.android.live.LOGIN");
		intentFilter.addAction("com.talratec.android.live.RELOGIN");

		// update defaults to true, so a fresh start always asks for user data. onSaveInstanceState
		// stores false under "askUserData", so a recreated activity skips the request and builds
		// its rows from the cached target.
		boolean update = true;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("askUserData")) {
				update = savedInstanceState.getBoolean("askUserData", true);

			}
		}

		// update current live data for the target
		if (ls.isActive() && target.getLiveInfo() != null &&
				target.getLiveInfo().isRegistered() && update) {
			// log into the server to get the targets data
			showProgressDialog(getString(R.string.progress_updating));
			// The request is sent only when the live service is active and the target is
			// registered. The progress dialog stays open until a reply case in handleBroadcast
			// dismisses it.
			startService(new AskUserDataIntent(this, target.getLiveInfo().getPublishName(),
					target.getLiveInfo().getOwnerPassword(),
					target.getLiveInfo().getViewerPassword(), false));
		}
	}

	@Override
	protected void onResume() {
		// Rows are rebuilt on every resume, so the list reflects the target after returning from
		// any activity started here. target is null only when onCreate finished early.
		super.onResume();
		// refresh data
		if (target != null) {
			refreshRows();
		}
	}


	@Override
	public final boolean handleBroadcast(final int actionId, final Context context,
			final Intent intent) {
		// intent was consumed
		if (super.handleBroadcast(actionId, context, intent)) {
			return true;
		}

		// Every case below returns true, so an action id listed here counts as consumed even when
		// nothing changes. Ids not listed fall through to false.
		switch (actionId) {
		// login and relogin replies
		case 200:
		case 212: {
			boolean success = intent.getBooleanExtra("success", false);
			int reason = intent.getIntExtra("errorReason", -1);

			// The progress dialog is dismissed for every login reply, whether it succeeded or not.
			dismissProgress();

			// A new user data request follows only when the login succeeded and was started by
			// onActivityResult after the offline alert. Clearing loginRequested stops a later
			// login reply from repeating the request.
			if (success && loginRequested) {
				loginRequested = false;
				// request updated user data
				if (target != null && target.getLiveInfo() != null && target.getLiveInfo().isRegistered()) {
					// log into the server to get the targets data
					showProgressDialog(getString(R.string.progress_updating));
					startService(new AskUserDataIntent(this, target.getLiveInfo().getPublishName(),
							target.getLiveInfo().getOwnerPassword(),
							target.getLiveInfo().getViewerPassword(), false));
				}
			}
		}
		return true;
		case 211: {
			int reason = intent.getIntExtra("errorReason", -1);

			// A reason of 0 counts as success. Any other value shows an alert whose text
			// LiveErrorMessages builds from that reason.
			if (reason == 0) {
				Bundle userData = intent.getBundleExtra("userData");
				// The reply is applied only if its "publishname" equals the target's publish name,
				// ignoring case, so user data for some other name leaves this target unchanged. On
				// success the progress dialog stays open; the target-update or user-data-set case
				// dismisses it later.
				if (userData != null && userData.size() > 0 && target != null &&
						userData.getString("publishname").equalsIgnoreCase(target.getLiveInfo().getPublishName())) {
					// check the operator of the device
					if (target.isType(1) && !target.isOperatorChecked() &&
							target.isOwnDevice() && target.getLiveInfo().getLiveId() != -1) {
						// The operator check is requested only for own type 1 devices that have a
						// live id and are not yet marked as operator-checked.
						startService(new isTele2Intent(this, target.getLiveInfo().getLiveId()));
					}
					target.getOwnerInfo().setUpToDate(false);
					startService(new UpdateTargetLiveData(this, userData));
				}
			} else {
				dismissProgress();
				// Reason -6 also clears the target's phone number, sets its logout status to 403
				// and cancels its live subscription. The rows are then rebuilt at once, so the
				// phone row shows the cleared number.
				if (intent.getIntExtra("errorReason", -1) == -6) {
					loginFailed = true;
					// the old SIM is no longer registered
					target.setPhoneNumber(null);
					target.getLiveInfo().setLogoutStatus(403);
					startService(new UnSubscribeIntent(this, target.getLiveInfo().getLiveId(),
							target.getLiveInfo().getSubscriptionId()));
					refreshRows();
				}
				// A failed reply always ends a pending password change, so a later user-data-set
				// reply will not save the targets for it.
				passwordChangePending = false;
				String publishName = intent.getStringExtra("publishname");
				// The alert carries the publish name from the reply, not the target's own name.
				startActivity(new AlertIntent(this, 1,
						LiveErrorMessages.getLiveErrorMessage(TargetEditorActivity.this, reason),
						publishName));

			}

		}
		return true;
		// live data update
		case 215:
			int reasonId = intent.getIntExtra("errorReason", -1);
			// This live data reply is handled like the user data reply above, except that on
			// failure only loginFailed is set and the phone number and subscription are left as
			// they are.
			if (reasonId == 0) {
				Bundle userData = intent.getBundleExtra("userData");
				// On success, a 403 logout status left by an earlier -6 reply is reset to -1 and
				// saved at once, but only when location sharing is on.
				if (target.getLiveInfo().isLocationShared() &&
						target.getLiveInfo().getLogoutStatus() == 403) {
					target.getLiveInfo().setLogoutStatus(-1);
					target.getLiveInfo().save();
				}
				// get user data reply does come as userData no error
				if (userData != null && userData.size() > 0 &&
						userData.getString("publishname").equalsIgnoreCase(target.getLiveInfo().getPublishName())) {
					// check the operator of the device
					if (target.isType(1) && !target.isOperatorChecked() &&
							target.isOwnDevice() && target.getLiveInfo().getLiveId() != -1) {
						startService(new isTele2Intent(this, target.getLiveInfo().getLiveId()));
					}
					target.getOwnerInfo().setUpToDate(false);
					startService(new UpdateTargetLiveData(this, userData));
				}
			} else {
				String publishName = null;
				dismissProgress();
				if (intent.getIntExtra("errorReason", -1) == -6) {
					loginFailed = true;
				}
				passwordChangePending = false;
				publishName = intent.getStringExtra("publishname");
				startActivity(new AlertIntent(this, 1,
						LiveErrorMessages.getLiveErrorMessage(TargetEditorActivity.this, reasonId),
						publishName));
			}
			return true;
		// operator list reply
		case 221:
			boolean success = intent.getBooleanExtra("success", false);
			int reason = intent.getIntExtra("errorReason", -1);
			dismissProgress();
			// A failed request adds the reason text from LiveErrorMessages in front of the generic
			// message. A successful reply with an empty or absent list shows only the generic
			// message.
			if (success) {
				// list operators in the country for the SIM
				// operator
				ArrayList<Bundle> operators = (ArrayList<Bundle>) intent.getSerializableExtra("iapList");
				// if list does exists with operators
				if (operators != null &&
						operators.size() > 0) {
					Intent startIntent = new Intent(getApplicationContext(),
							TargetLiveRegistrationActivity.class);
					// Umlauts are replaced in the suggested name; for example a target named "Bär"
					// is suggested as "Bar".
					String devicename = replaceUmlauts(target.getName());
					// set information that this is operator change and not an
					// SIM registration
					startIntent.putExtra("mode", 2);
					// set the selected device ID
					startIntent.putExtra("targetId", target.getId());
					// Mode 2 and the target id tell the registration activity to change the
					// operator of an existing target, as the comments above state.
					startIntent.putExtra("suggestedname", devicename);

					startIntent.putExtra("iapList", operators);
					startActivity(startIntent);
				} else {
					String errorStr = getString(R.string.error_operator_change_cannot_be_done);
					startActivity(new AlertIntent(context, 1,
							errorStr, null));
				}
			} else {
				String errorStr = LiveErrorMessages.getLiveErrorMessage(context, reason);
				errorStr = errorStr + " " + getString(R.string.error_operator_change_cannot_be_done);
				startActivity(new AlertIntent(context, 1,
						errorStr, null));
			}
			return true;
		// targets were updated
		case 112:
			// The target and its profile are looked up again by id, so the rows are built from the
			// service's current objects. Without a service the old references are kept and the
			// rows are still rebuilt; a target that is gone closes the screen, as at its start.
			TargetService tsNew = TRSWApplication.getTargetService();
			dismissProgress();
			if (tsNew != null) {
				target = TRSWApplication.getTargetService().getTarget(target.getId());
				if (target == null) {
					finish();
					return true;
				}
				liveStatus = tsNew.getProfile(target.getProfileId());
			}
		refreshRows();
		return true;
		// user data was set
		case 107:
			dismissProgress();
			// passwordChangePending is set only by the password edits in showEditDialog. The
			// targets are saved only in that case, and clearing the flag means one reply saves
			// them once.
			if (this.passwordChangePending) {
				this.passwordChangePending = false;
				TargetService ts = TRSWApplication.getTargetService();
				if (ts != null) {
					ts.saveTargets();
				}
			}
			refreshRows();
			return true;
		}

		return false;
	}

	/*
	(non-Javadoc)
	@see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always stored as false, so onCreate does not repeat the user data request when the
		// activity is recreated.
		outState.putBoolean("askUserData", false);
	}

	/**
	 * Rebuild the rows shown for the current target.
	 */
	void refreshRows() {
		// create a list to refresh rows
		List<HashMap<String, String>> stringList = new ArrayList<HashMap<String, String>>();
		// Each call rebuilds the whole list, so rowIds must be cleared first; otherwise rows from
		// earlier calls would repeat.
		rowIds.clear();

		// Rows are added in display order. The first branch covers registered live devices, the
		// second other devices, the third types 4 and 1024, and any other target gets only its
		// name row.
		if (target.isDevice() &&
				target.getLiveInfo().isRegistered()) {

			rowIds.add(R.string.general_share_name);
			rowIds.add(R.string.general_full_name);

			// The operator row needs a known profile whose device type is not 45 and that supports
			// operator change, on an own type 1 device. onItemClick checks the same profile
			// support before it requests the operator list.
			if (liveStatus != null && liveStatus.getDeviceType() != 45 &&
					target.isType(1) &&
					target.isOwnDevice() &&
					liveStatus.supportsOperatorChange()) {
				rowIds.add(R.string.general_operator);
			}

			rowIds.add(R.string.general_target_icon);
			if (target.isType(1) || target.isType(2)) {
				rowIds.add(R.string.general_track_color);
			}
			// The share location row appears only for own devices that do not have limited access.
			if (target.isOwnDevice() && !target.hasLimitedAccess()) {
				rowIds.add(R.string.general_share_location);
			}
			if (target.isType(1)) {
				rowIds.add(R.string.general_owner_password);
			}
			rowIds.add(R.string.general_viewer_password);
			if (target.isType(1) && target.isOwnDevice()) {
				rowIds.add(R.string.general_phone_number);
			}
			rowIds.add(R.string.general_device_model);
			rowIds.add(R.string.general_current_version);
			if (target.isType(2)) {
				rowIds.add(R.string.general_positioning_permission_sms);
			}
			rowIds.add(R.string.general_target_ignore_gps_tmestamp);
		} else if (target.isDevice()) {
			rowIds.add(R.string.general_full_name);
			rowIds.add(R.string.general_target_icon);
			if (target.isType(1) || target.isType(2)) {
				rowIds.add(R.string.general_track_color);
			}
			// For devices without live registration, the phone row is left out whenever the number
			// is marked hidden.
			if (!target.isPhoneNumberHidden()) {
				rowIds.add(R.string.general_phone_number);
			}
			// The password row appears only for these four profile ids. They are also the only ids
			// for which the password edit in showEditDialog builds a local user data bundle when
			// the target has none.
			if (target.getProfileId() == 16 || target.getProfileId() == 36 ||
					target.getProfileId() == 46 || target.getProfileId() == 19) {
				rowIds.add(R.string.general_password);
			}
			rowIds.add(R.string.general_device_model);
		} else if (target.isType(4) ||
				target.isType(1024)) {
			rowIds.add(R.string.general_full_name);
			rowIds.add(R.string.general_target_icon);

		} else {
			rowIds.add(R.string.general_full_name);
		}
		// Every target gets the groups row except those of type 1024 or 2056.
		if (!target.isType(1024) && !target.isType(2056)) {
			rowIds.add(R.string.general_groups);
		}
		if (target.isType(4) || target.isType(6)
				|| target.isType(5) || target.isType(7)) {
			// if this is not our device the display shared by
			int ownerId = (target.getOwnerInfo() != null)?target.getOwnerInfo().getOwnerId():-1;
			TargetService ts = TRSWApplication.getTargetService();
			if (ts != null) {
				// The shared-by row is added only when the target's owner id differs from the
				// logged-in user's id. Without a target service the row is left out.
				if (ownerId != ts.getLiveData().getUserId()) {
					rowIds.add(R.string.general_target_shared_by);
				}
			}
		}

		if (target.isType(4)) {
			// add description
			rowIds.add(R.string.general_description);
		}
		if (target.isType(7)) {
			// Type 7 targets get either the drawn-polygon rows or, in the else branch, rows whose
			// values getRowDescription reads from the target's area JSON.
			if (!target.isOmaRiistaArea()) {
				rowIds.add(R.string.general_linetype);
				rowIds.add(R.string.general_description);
				rowIds.add(R.string.general_polygon_area);
				rowIds.add(R.string.general_polygon_perimeter);
			} else { // oma riista area
				rowIds.add(R.string.general_area_oma_riista_linetype);
				rowIds.add(R.string.general_area_oma_riista_id);
				rowIds.add(R.string.general_area_oma_riista_club_name);
				rowIds.add(R.string.general_area_oma_riista_polygon_area);
				rowIds.add(R.string.general_area_oma_riista_polygon_ground_area);
				rowIds.add(R.string.general_area_oma_riista_polygon_water_area);

			}
		}
		if (target.isType(6) || target.isType(5)) {
			// linetype here
			rowIds.add(R.string.general_linetype);
		}
		if (target.isType(2056)) {
			// area and perimeter data
			rowIds.add(R.string.general_polygon_area);
			rowIds.add(R.string.general_polygon_perimeter);
		}
		// Each row is a map holding "title" from the resource and "desc" from getRowDescription.
		// onItemClick reads "title" back to choose its action, so the title text, not the
		// position, identifies a row.
		for (int i = 0; i < rowIds.size(); ++i) {
			HashMap<String, String> rowObject = new HashMap<String, String>();
			rowObject.put("title", getString(rowIds.get(i)));
			rowObject.put("desc", getRowDescription(rowIds.get(i)));
			stringList.add(rowObject);
		}
		// set the adapter
		String[] from = { "title", "desc" };
		// "title" goes to text1 and "desc" to text2 of the platform's two-line list item.
		int[] to = {android.R.id.text1 , android.R.id.text2 };

		SimpleAdapter adapter = new SimpleAdapter(this, stringList,
				android.R.layout.simple_list_item_2,  from,  to);

		// A new adapter replaces the old one on every refresh, so the list always shows exactly
		// the rows built in this call.
		listView.setAdapter(adapter);
	}

	/**
	 * The description of the rows content.
	 * @param stringFormat The string resource id of the row.
	 * @return The description shown for the row
	 */
	private String getRowDescription(final int stringFormat) {
		// Starts as the empty string, which is what a row shows when it has no matching case or
		// its data is absent.
		String retStr = "";
		switch (stringFormat) {
		// The version and model rows show a value only when the target's profile was found.
		// Otherwise they stay empty.
		case R.string.general_current_version:
			if (liveStatus != null) {
				retStr = target.getLiveInfo().getVersion();
			}
		break;
		case R.string.general_device_model:
			if (liveStatus != null) {
				retStr = liveStatus.getModelName();
			}
		break;
		case R.string.general_full_name:
			retStr = target.getDisplayLabel();
		break;
		case R.string.general_owner_password:
			retStr = target.getLiveInfo().getOwnerPassword();
			break;
		case R.string.general_viewer_password:
			retStr = target.getLiveInfo().getViewerPassword();
			break;
		case R.string.general_password:
			// The device password row shows the same stored owner password as the owner password
			// row.
			retStr = target.getLiveInfo().getOwnerPassword();
			break;
		case R.string.general_share_name:
			retStr = target.getLiveInfo().getPublishName();
		break;
		case R.string.general_share_location:
			if (target.getLiveInfo().isLocationShared()) {
				retStr = getString(R.string.general_on);
			} else {
				retStr = getString(R.string.general_off);
			}
			break;
		case R.string.general_phone_number:
			retStr = target.getPhoneNumber();
		break;
		case R.string.general_operator:
			retStr = target.getLiveInfo().getOperatorName();
			// If no operator name is stored, the row shows the change-operator prompt instead.
			if (retStr == null) {
				retStr = getString(R.string.general_change_operator);
			}
		break;
		case R.string.general_target_icon:
			retStr = getString(R.string.general_change_target_icon);
		break;
		case R.string.general_track_color:
			retStr = getString(R.string.general_change_track_color);
		break;
		case R.string.general_groups:
			// A value is shown only for type 2 targets and own type 1 devices. Other targets show
			// the groups row with an empty value.
			if (target.isType(2) ||
					(target.isType(1) &&
							target.isOwnDevice())) {
				retStr = getString(R.string.general_show_groups);
			} else {
				retStr = "";
			}
			break;
			case R.string.general_linetype:
				int linetype = target.getLineType();
				// Values 0 to 3 are line styles and 10 to 21 are area and background types. Any
				// other value, such as the 22, 24 or 25 used by the area-data rows, leaves the
				// description empty.
				switch (linetype) {
				case 0:
					retStr = getString(R.string.general_linetype_normal);
					break;
				case 1:
					retStr = getString(R.string.general_linetype_left);
					break;
				case 2:
					retStr = getString(R.string.general_linetype_right);
					break;
				case 3:
					retStr = getString(R.string.general_linetype_both);
					break;
				case 10:
					retStr = getString(R.string.general_linetype_forbidden_area);
					break;
				case 11:
					retStr = getString(R.string.general_linetype_permitted_area);
					break;
				case 12:
					retStr = getString(R.string.general_color_blue_background);
					break;
				case 13:
					retStr = getString(R.string.general_color_yellow_background);
					break;
				case 14:
					retStr = getString(R.string.general_color_orange_background);
					break;
				case 15:
					retStr = getString(R.string.general_color_violet_background);
					break;
				case 16:
					retStr = getString(R.string.general_color_brown_background);
					break;
				case 17:
					retStr = getString(R.string.general_color_cyan_background);
					break;
				case 18:
					retStr = getString(R.string.general_color_magenta_background);
					break;
				case 19:
					retStr = getString(R.string.general_color_black_background);
					break;
				case 20:
					retStr = getString(R.string.general_color_white_background);
					break;
				case 21:
					retStr = getString(R.string.general_color_gray_background);
					break;
				default:
					break;
				}
				break;
		case R.string.general_description:
			// A description that was never set shows as "-" rather than an empty line.
			if (target.getDescription() != null) {
				retStr = target.getDescription();
			} else {
				retStr = "-";
			}
		break;
		case R.string.general_polygon_area:
			TrackData targetTrackData = target.getTrackData();
			if (targetTrackData != null) {
				// A polygon needs at least three points for an area, so fewer points show "-".
				// With no track data at all, the row stays empty.
				if (targetTrackData.getPointCount() > 2) {
					retStr = MeasureUtils.formatArea(targetTrackData.getArea());
				} else {
					retStr = "-";
				}
			}
		break;
		case R.string.general_polygon_perimeter:
			TrackData data = target.getTrackData();
			if (data != null) {
				// The perimeter length is taken in whole metres over the track's points, with no
				// extra point passed.
				int metersOfDistance = data.getLength((GeoPoint) null);
				StringBuffer retTxt = new StringBuffer();
				// The unit settings write the distance into retTxt, and appendUnit receives the
				// formatter's result together with the same buffer, so the unit follows the number
				// in one string.
				MeasureUtils.appendUnit(TRSWApplication.getUnitSettings().formatDistance(metersOfDistance, retTxt), retTxt);
				retStr = retTxt.toString();
			}
		break;
		case R.string.general_positioning_permission_sms:
			if (target.isSmsPositioningAllowed()) {
				retStr = getString(R.string.general_enabled);
			} else {
				retStr = getString(R.string.general_disabled);
			}
		break;
		case R.string.general_target_ignore_gps_tmestamp:
			if (target.getLiveInfo().isGpsTimestampIgnored()) {
				retStr = getString(R.string.general_on);
			} else {
				retStr = getString(R.string.general_off);
			}
		break;
		case R.string.general_area_oma_riista_linetype:
			int oRLineType = target.getLineType();
			// Only line types 1, 22, 24 and 25 have a label here; any other value leaves the row
			// empty.
			if (oRLineType == 1) {
				retStr = getString(R.string.general_color_normal);
			} else if (oRLineType == 22) {
				retStr = getString(R.string.general_linetype_permitted_area);
			} else if (oRLineType == 24) {
				retStr = getString(R.string.general_color_blue_background);
			} else if (oRLineType == 25) {
				retStr = getString(R.string.general_color_orange_background);
			}
		break;
		case R.string.general_area_oma_riista_id:
			// has() is checked first. If getString still throws, the description stays at its
			// empty start value.
			if (target.getAreaData().has("areaId")) {
				JSONObject areaObject = target.getAreaData();
				try {
					retStr = areaObject.getString("areaId");
				} catch (JSONException e) {
					// leave the description empty
				}
			} else {
				retStr = "";
			}
		break;
		case R.string.general_area_oma_riista_club_name:
			if (target.getAreaData().has("clubName")) {
				JSONObject areaObject = target.getAreaData();
				try {
					retStr = areaObject.getString("clubName");
				} catch (JSONException e) {
					// leave the description empty
				}
			} else {
				retStr = "";
			}
		break;
		case R.string.general_area_oma_riista_polygon_area:
			if (target.getAreaData().has("areaSize")) {
				JSONObject areaObject = target.getAreaData();
				try {
					// areaSize is read as a string and treated as square metres, since multiplying
					// by 0.0001 and labelling the result "ha" converts it to hectares. For example
					// "25000" gives 2.5, shown as "2.50 ha" in the default locale's number format.
					double area = Double.parseDouble(areaObject.getString("areaSize"));
					retStr = String.format("%.2f", area * 0.0001) + " ha";
				} catch (JSONException e) {
					// leave the description empty
				}
			} else {
				retStr = "";
			}
		break;
		case R.string.general_area_oma_riista_polygon_ground_area:
			if (target.getAreaData().has("areaSize") &&
					target.getAreaData().has("waterAreaSize")) {
				JSONObject areaObject = target.getAreaData();
				try {
					double area = Double.parseDouble(areaObject.getString("areaSize"));
					double waterArea = Double.parseDouble(areaObject.getString("waterAreaSize"));
					area = area - waterArea;
					retStr = String.format("%.2f", area * 0.0001) + " ha";
				} catch (JSONException e) {
					// leave the description empty
				}
			} else {
				retStr = "";
			}
		break;
		case R.string.general_area_oma_riista_polygon_water_area:
			if (target.getAreaData().has("waterAreaSize")) {
				JSONObject areaObject = target.getAreaData();
				try {
					// Same conversion as the total area: "5000" gives "0.50 ha".
					double area = Double.parseDouble(areaObject.getString("waterAreaSize"));
					retStr = String.format("%.2f", area * 0.0001) + " ha";
				} catch (JSONException e) {
					// leave the description empty
				}
			} else {
				retStr = "";
			}
		break;
		case R.string.general_target_shared_by:
			int ownerId = (target.getOwnerInfo() != null)?target.getOwnerInfo().getOwnerId():-1;
			TargetService ts = TRSWApplication.getTargetService();
			if (ts != null) {
				// The owner is looked up among the user targets by owner id. A missing owner or
				// owner name shows the unavailable text, and with no target service the row stays
				// empty.
				BaseTarget owner = ts.getUserTarget(ownerId);
				if (owner == null || owner.getName() == null) {
					retStr = getString(R.string.general_unavailable);
				} else {
					retStr = owner.getName();
				}
			}
			break;
		}
		return retStr;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// The item is the map that refreshRows put into the SimpleAdapter, so "title" and "desc"
		// are always present for a shown row.
		@SuppressWarnings("unchecked")
		HashMap<String, String> row = (HashMap<String, String>) parent.getAdapter().getItem(position);
		String title = (String) row.get("title");
		// desc is the value currently shown. The edit dialog starts with it, and its listener
		// compares the new text against it to detect a change.
		final String desc = (String) row.get("desc");
		LiveService ls = TRSWApplication.getLiveService();
		final TargetService ts = TRSWApplication.getTargetService();
		LiveData user = ((ts != null)?ts.getLiveData():null);
		int myId = (user != null)?user.getUserId():-1;
		final int ownerId =
				(target != null && target.getOwnerInfo() != null)?target.getOwnerInfo().getOwnerId():-1;
		// isLiveOwner is 1 when the logged-in user's id equals the target's owner id. The name,
		// GPS timestamp, icon, description and line type rows react only in that case.
		final int isLiveOwner = ((myId == ownerId)?1:0);
		if (title.equalsIgnoreCase(getString(R.string.general_full_name)) && isLiveOwner == 1) {
			// Rows that may change data through the live server first ask isLiveAvailableFor with
			// their edit type. If live applies and the live service is not in login state 1, the
			// offline alert opens with request code 1, and onActivityResult starts a login instead
			// of the editor.
			if (isLiveAvailableFor(1) && ls != null &&
					ls.getLoginState() != 1) {
				startActivityForResult(new AlertIntent(this, 1,
						getString(R.string.note_live_offline_logging_in), null), 1);
				return;
			}
			showEditDialog(1, desc);
		} else if (title.equalsIgnoreCase(getString(R.string.general_viewer_password))) {
			if (isLiveAvailableFor(2) && ls != null &&
					ls.getLoginState() != 1) {
				startActivityForResult(new AlertIntent(this, 1,
						getString(R.string.note_live_offline_logging_in), null), 1);
				return;
			}
			showEditDialog(2, desc);
		} else if (title.equalsIgnoreCase(getString(R.string.general_owner_password))) {
			if (isLiveAvailableFor(4) && ls != null &&
					ls.getLoginState() != 1) {
				startActivityForResult(new AlertIntent(this, 1,
						getString(R.string.note_live_offline_logging_in), null), 1);
				return;
			}
			showEditDialog(4, desc);
		} else if (title.equalsIgnoreCase(getString(R.string.general_phone_number))) {
			if (isLiveAvailableFor(3) && ls != null &&
					ls.getLoginState() != 1) {
				startActivityForResult(new AlertIntent(this, 1,
						getString(R.string.note_live_offline_logging_in), null), 1);
				return;
			}
			// The phone editor opens only for a known profile whose device type is not 45. Any
			// other target passes the login check and then does nothing.
			if (liveStatus != null && liveStatus.getDeviceType() != 45) {
				showEditDialog(3, desc);
			}
		} else if (title.equalsIgnoreCase(getString(R.string.general_share_location))) {
			if (isLiveAvailableFor(-1) && ls != null &&
					ls.getLoginState() != 1) {
				startActivityForResult(new AlertIntent(this, 1,
						getString(R.string.note_live_offline_logging_in), null), 1);
				return;
			}
			final String ON_TEXT = getString(R.string.general_on);
			final String OFF_TEXT = getString(R.string.general_off);
			String choices[] = new String[] {
					ON_TEXT,
					OFF_TEXT
			};
			// Choice 0 is on and choice 1 is off, so the checked index is 1 when sharing is off.
			// The listener maps the chosen index back with id == 0.
			int checkedId = (!target.getLiveInfo().isLocationShared())?1:0;
			SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(
					getString(R.string.general_share_location), choices, checkedId,
					getString(R.string.general_cancel));
			dialog.setChoiceListener(new SingleChoiceListener() {
				@Override
				public void onChoiceSelected(final int id) {
					showProgressDialog(getString(R.string.progress_changing));
					// the first choice turns sharing on
					target.getLiveInfo().setLocationShared(id == 0);
					// UpdateTargetData carries only the target id, so the new flag has to be
					// written into the target object before the intent is started.
					startService(new UpdateTargetData(TargetEditorActivity.this,
							target.getId(), true));
				}
			});
			showFragmentOrDefer(dialog, "dialogShareLocation");
		} else if (title.equalsIgnoreCase(getString(R.string.general_target_ignore_gps_tmestamp))
				&& isLiveOwner == 1) {
			// The change takes two steps: this confirmation dialog first, then
			// showIgnoreGpsTimestampDialog, but only if the positive button was pressed.
			MultiChoiceDialogFragment checkedDialog =
					MultiChoiceDialogFragment
					.newInstance(
							getString(R.string.general_target_ignore_gps_tmestamp),
							getString(R.string.general_target_ignore_gps_tmestamp_summary),
							getString(R.string.general_continue), getString(R.string.general_no));
			checkedDialog.setListener(new MultiChoiceListener() {
				@Override
				public void onClick(final int id) {
					if (id == DialogInterface.BUTTON_POSITIVE) {
						showIgnoreGpsTimestampDialog();
					}
				}

			});
			showFragmentOrDefer(checkedDialog, "alertDialog");
		} else if (title.equalsIgnoreCase(getString(R.string.general_target_icon))
				&& isLiveOwner == 1) {
			Intent startIntent = new Intent(this, TargetIconSelectorActivity.class);
			// the selector's icon sets go by the kind of target (1 devices, 2 friends, 4 waypoints)
			startIntent.putExtra("iconType",
					target.getType());
			// Request code 2 routes the selected icon to onActivityResult, which applies it only
			// for RESULT_OK and a non-zero "iconId".
			startActivityForResult(startIntent, 2);
		} else if (title.equalsIgnoreCase(getString(R.string.general_operator))) {
			if (isLiveAvailableFor(-1) && ls != null &&
					ls.getLoginState() != 1) {
				startActivityForResult(new AlertIntent(this, 1,
						getString(R.string.note_live_offline_logging_in), null), 1);
				return;
			}
			if (target != null) {
				// For these two number prefixes no server request is made. A fixed list of two
				// operator bundles is built, and registration opens in mode 2 with "travelSim"
				// set.
				if (target.getPhoneNumber() != null && (target.getPhoneNumber().startsWith("+3725") ||
						target.getPhoneNumber().startsWith("+3728"))) {
					// there is no Estonian operators at all
					// show Elisa / Send.ee travel sim package
					ArrayList<Bundle> operators = new ArrayList<Bundle>();
					Intent startIntent = new Intent(getApplicationContext(), TargetLiveRegistrationActivity.class);
					// travel SIM cards
					Bundle sendBundle = new Bundle();
					String suggestedDeviceName = target.getName();
					// With no target name nothing is started, but the method still returns without
					// asking the server.
					if (suggestedDeviceName != null) {
						// remove umlauts from the device name
						suggestedDeviceName = replaceUmlauts(suggestedDeviceName);
						sendBundle.putString("country", "All: International roaming SIMs");
						// Travel SIM card send.ee
						sendBundle.putString("name", "Travel SIM");
						sendBundle.putString("APN", "send.ee");
						sendBundle.putString("oid", "520");
						operators.add(sendBundle);
						// Travel SIM card ELISA
						sendBundle = new Bundle();
						sendBundle.putString("country", "All: International roaming SIMs");
						sendBundle.putString("name", "Travel SIM Elisa");
						sendBundle.putString("APN", "internet");
						sendBundle.putString("oid", "541");
						operators.add(sendBundle);
						startIntent.putExtra("mode", 2);
						// set the selected device ID
						startIntent.putExtra("targetId", target.getId());
						startIntent.putExtra("suggestedname", suggestedDeviceName);
						startIntent.putExtra("iapList", operators);
						startIntent.putExtra("travelSim", true);
						startActivity(startIntent);
					}
					return;
				}
				final TargetService tsCurrent = TRSWApplication.getTargetService();
				if (tsCurrent != null) {
					int countryCode = -1;
					// The country code comes from the target's phone number first. When that gives
					// -1, the first three characters of the network operator string, which the
					// Android API defines as the mobile country code, are parsed instead.
					countryCode = TrackerConstants.countryCodeOf(target.getPhoneNumber());
					if (countryCode == -1) {
						TelephonyManager telMgr =
								(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (telMgr != null) {
							String networkCode = telMgr.getNetworkOperator();
							if (networkCode != null) {
								try {
									// A network operator string shorter than three characters, or
									// not numeric, throws here; the exception is swallowed and the
									// code stays -1.
									countryCode = Integer.parseInt(networkCode.substring(0, 3));
								} catch (Exception e) {
								}
							}
						}
					}
					// Both -1 and 310 are replaced by 244 before the request is made.
					if (countryCode == -1 || countryCode == 310) {
						// replace invalid country codes
						countryCode = 244;
					}
					// The operator list is requested only when the profile supports operator
					// change. The reply is handled in the operator list case of handleBroadcast.
					if (tsCurrent.getProfile(target.getProfileId()).supportsOperatorChange()) {
						showProgressDialog(getString(R.string.progress_loading));
						startService(new GetServerOperatorsIntent(this, String.valueOf(countryCode)));
					}
				}
			}
		} else if (title.equalsIgnoreCase(getString(R.string.general_positioning_permission_sms))) {
			final String ON_TEXT = getString(R.string.general_enabled);
			final String OFF_TEXT = getString(R.string.general_disabled);
			String choices[] = new String[] {
					ON_TEXT,
					OFF_TEXT
			};
			// Uses the same index convention as share location: 0 is enabled and 1 is disabled.
			int checkedId = (!target.isSmsPositioningAllowed())?1:0;
			SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(
					getString(R.string.general_share_location), choices, checkedId,
					getString(R.string.general_cancel));
			dialog.setChoiceListener(new SingleChoiceListener() {
				@Override
				public void onChoiceSelected(final int id) {
					// Unlike the share location choice, this change shows no progress dialog.
					target.setSmsPositioningAllowed(id == 0);
					startService(new UpdateTargetData(TargetEditorActivity.this,
							target.getId(), true));
				}
			});
			showFragmentOrDefer(dialog, "dialogSmsLocationAuth");
		} else if (title.equalsIgnoreCase(getString(R.string.general_password))) {
			if (isLiveAvailableFor(4) && ls != null &&
					ls.getLoginState() != 1) {
				startActivityForResult(new AlertIntent(this, 1,
						getString(R.string.note_live_offline_logging_in), null), 1);
				return;
			}
			// The device password row is checked against edit type 4, like the owner password, but
			// opens the editor as type 5 so the dialog gets its own title.
			showEditDialog(5, desc);
		} else if (title.equalsIgnoreCase(getString(R.string.general_description)) &&
				isLiveOwner == 1) {
			if (isLiveAvailableFor(6) && ls != null &&
					ls.getLoginState() != 1) {
				startActivityForResult(new AlertIntent(this, 1,
						getString(R.string.note_live_offline_logging_in), null), 1);
				return;
			}
			showEditDialog(6, desc);
		} else if (title.equalsIgnoreCase(getString(R.string.general_linetype))
				&& isLiveOwner == 1) {
			if (target.isType(6) || target.isType(5)) {
				if (target != null) {
					final String TOTAL_LINE = getString(R.string.general_linetype_normal);
					final String LEFT_LINE = getString(R.string.general_linetype_left);
					final String RIGHT_LINE = getString(R.string.general_linetype_right);
					final String BOTH_LINES = getString(R.string.general_linetype_both);
					String choices[] = new String[] {
							TOTAL_LINE,
							LEFT_LINE,
							RIGHT_LINE,
							BOTH_LINES
					};
					// For types 5 and 6 only the four line styles are offered, so line types 0 to
					// 3 are used directly as the checked index.
					int checkedId = target.getLineType();
					SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(
							getString(R.string.general_select_linetype), choices, checkedId,
							getString(R.string.general_cancel));
					dialog.setChoiceListener(new SingleChoiceListener() {
						@Override
						public void onChoiceSelected(final int id) {
							target.setLineType(id);
							startService(new UpdateTargetData(TargetEditorActivity.this,
									target.getId(), true));
						}
					});
					showFragmentOrDefer(dialog, "singleChoiceDialog");
				}
			} else if (target.isType(7)) {
				if (target != null) {
					final String TOTAL_LINE = getString(R.string.general_linetype_normal);
					final String LEFT_LINE = getString(R.string.general_linetype_left);
					final String RIGHT_LINE = getString(R.string.general_linetype_right);
					final String BOTH_LINES = getString(R.string.general_linetype_both);
					final String FORBIDDEN_AREA = getString(R.string.general_linetype_forbidden_area);
					final String PERMITTED_AREA = getString(R.string.general_linetype_permitted_area);
					final String BLUE = getString(R.string.general_color_blue_background);
					final String YELLOW = getString(R.string.general_color_yellow_background);
					final String ORANGE = getString(R.string.general_color_orange_background);
					final String VIOLET = getString(R.string.general_color_violet_background);
					final String BROWN = getString(R.string.general_color_brown_background);
					final String CYAN = getString(R.string.general_color_cyan_background);
					final String MAGENTA = getString(R.string.general_color_magenta_background);
					final String BLACK = getString(R.string.general_color_black_background);
					final String WHITE = getString(R.string.general_color_white_background);
					final String GREY = getString(R.string.general_color_gray_background);
					String choices[] = new String[] {
							TOTAL_LINE,
							LEFT_LINE,
							RIGHT_LINE,
							BOTH_LINES,
							FORBIDDEN_AREA,
							PERMITTED_AREA,
							BLUE,
							YELLOW,
							ORANGE,
							VIOLET,
							BROWN,
							CYAN,
							MAGENTA,
							BLACK,
							WHITE,
							GREY
					};
					// Line types 10 to 21 map back to indexes 4 to 15 by subtracting 6; for
					// example 14 gives index 8, the orange background. Types 0 to 3 are used as
					// the index unchanged.
					int checkedId = -1;
					int linetypeKey = target.getLineType();
					if (linetypeKey == 10) {
						checkedId = 4;
					} else if (linetypeKey == 11) {
						checkedId = 5;
					} else if (linetypeKey == 12) {
						checkedId = 6;
					} else if (linetypeKey == 13) {
						checkedId = 7;
					} else if (linetypeKey == 14) {
						checkedId = 8;
					} else if (linetypeKey == 15) {
						checkedId = 9;
					} else if (linetypeKey == 16) {
						checkedId = 10;
					} else if (linetypeKey == 17) {
						checkedId = 11;
					} else if (linetypeKey == 18) {
						checkedId = 12;
					} else if (linetypeKey == 19) {
						checkedId = 13;
					} else if (linetypeKey == 20) {
						checkedId = 14;
					} else if (linetypeKey == 21) {
						checkedId = 15;
					} else {
						checkedId = target.getLineType();
					}
					SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_select_linetype),
							choices, checkedId, getString(R.string.general_cancel));
					dialog.setChoiceListener(new SingleChoiceListener() {
						@Override
						public void onChoiceSelected(final int id) {
							// choices from the fifth on map to the line types 10 - 21
							int lineType = (id >= 4) ? id + 6 : id;
							target.setLineType(lineType);
							startService(new UpdateTargetData(TargetEditorActivity.this,
									target.getId(), true));
						}
					});
					showFragmentOrDefer(dialog, "singleChoiceDialog");
				}
			}
		} else if (title.equalsIgnoreCase(getString(R.string.general_track_color))) {
			Intent startIntent = new Intent(getApplicationContext(),
					ChangeTrackColorsActivity.class);
			// The colour activity receives only the target id and reads the target itself.
			startIntent.putExtra("targetId", target.getId());
			startActivity(startIntent);
		} else if (title.equalsIgnoreCase(getString(R.string.general_area_oma_riista_linetype))) {
			if (target != null) {
				final String TOTAL_LINE = getString(R.string.general_color_normal);
				final String PERMITTED_AREA = getString(R.string.general_linetype_permitted_area);
				final String BLUE = getString(R.string.general_color_blue_background);
				final String ORANGE = getString(R.string.general_color_orange_background);
				String choices[] = new String[] {
						TOTAL_LINE,
						PERMITTED_AREA,
						BLUE,
						ORANGE,
				};
				// Index 0 stands for line type 1 and also for -1. Index 1 stands for 22 and also
				// for 0. Indexes 2 and 3 stand for 24 and 25.
				int checkedId = 0;
				int linetypeKey = target.getLineType();
				if (linetypeKey == 1 ||
						linetypeKey == -1) {
					checkedId = 0;
				} else if (linetypeKey == 22 || linetypeKey == 0) {
					checkedId = 1;
				} else if (linetypeKey == 24) {
					checkedId = 2;
				} else if (linetypeKey == 25) {
					checkedId = 3;
				} else {
					checkedId = target.getLineType();
				}
				SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_select_areatype),
						choices, checkedId, getString(R.string.general_cancel));
				dialog.setChoiceListener(new SingleChoiceListener() {
					@Override
					public void onChoiceSelected(final int id) {
						int lineType;
						// The chosen index is written back as 1, 22, 24 or 25, so a target that
						// had -1 or 0 is stored as 1 or 22 once a choice is made.
						if (id == 0) {
							lineType = 1;
						} else if (id == 1) {
							lineType = 22;
						} else if (id == 2) {
							lineType = 24;
						} else if (id == 3) {
							lineType = 25;
						} else {
							lineType = id;
						}
						target.setLineType(lineType);
						startService(new UpdateTargetData(TargetEditorActivity.this,
								target.getId(), true));
					}
				});
				showFragmentOrDefer(dialog, "singleChoiceDialog");
			}
		} else if (title.equalsIgnoreCase(getString(R.string.general_groups))
				&& target.isOwnDevice() &&
				target.getLiveInfo().getLiveId() != -1) {
			// The groups activity opens only for own devices that have a live id. It gets the
			// current group ids, the name and the live id.
			Intent startIntent = new Intent(getApplicationContext(), TargetInGroupsActivity.class);
			startIntent.putIntegerArrayListExtra("groups",
					target.getGroupIds());
			startIntent.putExtra("name", target.getName());
			startIntent.putExtra("liveId", target.getLiveInfo()
					.getLiveId());
			startActivity(startIntent);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 2) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// change icon id
				int newIconId = data.getIntExtra("iconId", 0);
				// "iconId" defaults to 0, so a result without an icon changes nothing and starts
				// no request.
				if (newIconId != 0) {
					showProgressDialog(getString(R.string.progress_changing));
					target.setIconId(newIconId);
					startService(new UpdateTargetData(this, target.getId(), true));
				}
			}
		} else if (requestCode == 1) {
			// Request code 1 comes only from the offline alert. loginRequested is set for any
			// result code, so a successful login reply then asks for fresh user data.
			loginRequested = true;
			if (TRSWApplication.getLicenseManager().hasLiveLicense()) {
				// live functionality module active, log into live
				showProgressDialog(getString(R.string.progress_live_logging_in));
				// set the live login values for the user
				TargetService targetService = TRSWApplication.getTargetService();
				// If stored login data exists, a login is started and "livePref" is set to true in
				// the private "GeneralPreferences" file (mode 0). Otherwise the device's user name
				// is requested by device id with "MC".
				Bundle userData = targetService.getLoginData();
				if (userData != null &&
						userData.size() > 0) {
					SharedPreferences settings = getSharedPreferences("GeneralPreferences",
							0);
					startService(new LoginIntent(this, userData));
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("livePref", true);
					editor.apply();
				} else {
					startService(new GetDeviceUserNameIntent(this, null,
							TRSWApplication.getLicenseManager().getDeviceId(), "MC"));
				}
			} else {
				// Without live support, no login is started and only alert 12 is shown.
				startActivity(new AlertIntent(this, 12));
			}
		}
	}

	/**
	 * Create a EditDialog of the specified type
	 * @param editType Type of edit dialog.
	 * @param changes Current string to check change from.
	 */
	private void showEditDialog(final int editType, final String changes) {
		String dialogTitle = null;
		// The edit types are 1 name, 2 viewer password, 3 phone, 4 owner password, 5 device
		// password and 6 description. Any other type leaves the title null.
		switch (editType) {
		case 3:
			dialogTitle = getString(R.string.general_phone_number);
			break;
		case 1:
			dialogTitle = getString(R.string.general_full_name);
			break;
		case 5:
			dialogTitle = getString(R.string.general_password);
		break;
		case 4:
			dialogTitle = getString(R.string.general_owner_password);
			break;
		case 2:
			dialogTitle = getString(R.string.general_viewer_password);
			break;
		case 6:
			dialogTitle = getString(R.string.general_description);
		}

		String positiveStr = getString(R.string.general_ok);
		String negativeStr = getString(R.string.general_cancel);
		EditDialog dialog = EditDialog.newDialog(getString(R.string.general_change), dialogTitle,
				changes, positiveStr, negativeStr);
		dialog.setListener(new EditResultListener() {
			@Override
			public void onTextConfirmed(final String newText, final String additionalInfo) {
				// if text has changed
				if (!newText.equals(changes)) {
					// start progressfor uploading
					showProgressDialog(getString(R.string.progress_changing));
					switch (editType) {
					case 1: // full name
						// For an own device with cached live user data, the name is sent to the
						// server as "displayname" and the local name is not set here. Without user
						// data, or for another user's target, the name is set locally and pushed
						// with UpdateTargetData.
						if (target.isOwnDevice()) {
							Bundle userData =
									target.getLiveInfo().getUserData();
							if (userData != null && userData.size() > 0) {
								userData.putString("displayname", newText);
								if (target.isOwnDevice()) {
									startService(new SetUserDataIntent(TargetEditorActivity
											.this, userData));
								}
							} else {
								target.setName(newText);
								startService(new UpdateTargetData(TargetEditorActivity.this,
										target.getId(), true));
							}
						} else {
							target.setName(newText);
							startService(new UpdateTargetData(TargetEditorActivity.this,
									target.getId(), true));
						}

					break;
					case 2: // viewer password
						Bundle userData = target.getLiveInfo().getUserData();
						if (userData != null && userData.size() > 0) {
							// An invalid password dismisses the progress dialog and reopens the
							// editor with the old value. break then leaves the switch without
							// sending anything.
							if (!isValidPassword(newText)) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.error_live_invalid_passwd),
										Toast.LENGTH_LONG).show();
								dismissProgress();
								showEditDialog(2, changes);
								break;
							}
							userData.putString("obspasswd", newText);
							if (target.isOwnDevice()) {
								startService(new SetUserDataIntent(TargetEditorActivity
										.this, userData));
							}else {
								// For another user's target, the new viewer password is used to
								// ask for user data. passwordChangePending stays set until a
								// user-data-set reply saves the targets or a failed user data
								// reply clears it.
								passwordChangePending = true;
								startService(new AskUserDataIntent(TargetEditorActivity.
										this,
										target.getLiveInfo().getPublishName(),
										null,
										newText,
										true));
							}
						} else {
							dismissProgress();
						}
					break;
					case 5: // device password
					case 4: // owner password
						userData = target.getLiveInfo().getUserData();
						if (userData != null && userData.size() > 0) {
							// The flag is set before the branches, so every owner or device
							// password path marks a pending change.
							passwordChangePending = true;
							if (target.isOwnDevice()) {
								// After a -6 reply set loginFailed, the new password is not
								// written to the server. loginFailed is reset, and user data is
								// requested with the new password as the owner password.
								if (!loginFailed) {
										userData.putString("newOwnPasswd", newText);
									if (!isValidPassword(newText)) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.error_live_invalid_passwd),
												Toast.LENGTH_LONG).show();
										dismissProgress();
										showEditDialog(4,
												changes);
										break;
									}
									startService(new SetUserDataIntent(TargetEditorActivity
											.this, userData));
								} else {
									loginFailed = false;
									startService(new AskUserDataIntent(TargetEditorActivity.this,
										target.getLiveInfo()
										.getPublishName(),
										newText,
										null,
										false));
								}
							} else {
								startService(new AskUserDataIntent(TargetEditorActivity.this,
										target.getLiveInfo().getPublishName(),
										newText,
										null,
										false));
							}
						} else {
							passwordChangePending = true;
							// Without cached user data, only these four profile ids are handled. A
							// local bundle is built with device type "MC" for profiles 19 and 16
							// and "TD" otherwise, registration status 1 and device id -1.
							if (target.getProfileId() == 46 ||
									target.getProfileId() == 19
									) {
								Bundle userDataBundle = new Bundle();
									String deviceType = "TD";
									if (target.getProfileId() == 19) {
										deviceType = "MC";
									}
								userDataBundle.putString("devicetype", deviceType);
								userDataBundle.putString("productname", "Bbark " + deviceType);
								userDataBundle.putString("displayname", target.getName());
								userDataBundle.putString("phonenumber", target.getPhoneNumber());
								userDataBundle.putString("ownpasswd", newText);
								userDataBundle.putInt("regstatus", 1);
								userDataBundle.putInt("deviceid", -1);
								// The logout status is reset to -1 so the target is no longer
								// marked as logged out. The bundle then goes to
								// UpdateTargetLiveData, the same intent handleBroadcast uses for
								// server replies.
								target.getLiveInfo().setLogoutStatus(-1);
								target.getOwnerInfo().setUpToDate(false);
								startService(new UpdateTargetLiveData(TargetEditorActivity.this,
										userDataBundle));
							} else if (target.getProfileId() == 36
									|| target.getProfileId() == 16) {
								Bundle userDataBundle = new Bundle();
								String deviceType = "TD";
								if (target.getProfileId() == 16) {
									deviceType = "MC";
								}
								userDataBundle.putString("devicetype", deviceType);
								userDataBundle.putString("productname", "Ultrapoint "  + deviceType);
								userDataBundle.putString("displayname", target.getName());
								userDataBundle.putString("phonenumber", target.getPhoneNumber());
								userDataBundle.putString("ownpasswd", newText);
								userDataBundle.putInt("regstatus", 1);
								userDataBundle.putInt("deviceid", -1);
								target.getOwnerInfo().setUpToDate(false);
								target.getLiveInfo().setLogoutStatus(-1);
								startService(new UpdateTargetLiveData(TargetEditorActivity.this,
										userDataBundle));
							}
						}
					break;
					case 6: // description
						target.setDescription(newText);
						startService(new UpdateTargetData(TargetEditorActivity.this,
								target.getId(), true));
					break;
					case 3: // phone number
						// The phone number follows the same rule as the name: an own device with
						// cached user data goes through the server, and anything else is set
						// locally.
						if (target.isOwnDevice()) {
							userData = target.getLiveInfo().getUserData();
							if (userData != null && userData.size() > 0) {
								userData.putString("phonenumber", newText);
								startService(new SetUserDataIntent(TargetEditorActivity
										.this, userData));
							} else {
								target.setPhoneNumber(newText);
								startService(new UpdateTargetData(TargetEditorActivity.this,
										target.getId(), true));
							}
						} else {
							target.setPhoneNumber(newText);
							startService(new UpdateTargetData(TargetEditorActivity.this,
									target.getId(), true));
						}
					break;
					default:
						break;
					}
				}
			}
		});
		// The dialog shows the current value as its initial text under a fixed "change" heading.
		showFragmentOrDefer(dialog, "dialogSetUserData");

	}	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				Intent intent = new Intent(this, TargetOptionsActivity.class);
				// CLEAR_TOP returns to an existing options activity instead of stacking a new one,
				// and finish removes this editor from the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks if editing the element needs the live connection of the target.
	 * @param editType The type of editable element for which the check is made for.
	 * @return If the element is updated through live.
	 */
	private boolean isLiveAvailableFor(final int editType) {
		// check that the target is live enabled
		if (target != null && target.isDevice() &&
				target.isLiveEnabled() &&
				target.getLiveInfo() != null &&
				target.getLiveInfo().isRegistered()) {
			// This runs only for a registered, live-enabled device. Full access, or any access
			// that is not limited, means every edit type goes through live.
			if (target.hasFullAccess()) {
				return true;
			}
			// With limited access only the name (1) and phone number (3) are edited locally. Every
			// other type, including the -1 that share location and operator pass, goes through
			// live.
			if (target.hasLimitedAccess()) {
				// full name and phone number are not edited through live
				if (editType != 1
						&& editType != 3) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
		// Targets that are not registered live devices never trigger the offline alert.
		return false;
	}

	/** Umlaut characters and their replacements */
	private static String[][] umlautReplacements = {
			{ new String("\u00c4"), "A" },
			{ new String("\u00dc"), "U" },
			{ new String("\u00d6"), "O" },
			{ new String("\u00e4"), "a" },
			{ new String("\u00fc"), "u" },
			{ new String("\u00f6"), "o" },
			{ new String("\u00df"), "ss" } };

	/** Replace umlaut characters with plain letters.
	 * @param origDeviceName The name with or without special characters.
	 * @return The name without umlaut characters.
	 */
	private static String replaceUmlauts(final String origDeviceName) {
		String retName = origDeviceName;
		for (int i = 0; i < umlautReplacements.length; ++i) {
			// Each pair is applied in table order and replace changes every occurrence, so "Größe"
			// becomes "Grosse".
			retName = retName.replace(umlautReplacements[i][0], umlautReplacements[i][1]);
		}
		return retName;
	}

	/**
	 * Password validation. Only letters a-z in any case and numbers as well as
	 * hyphen and underscore allowed
	 *
	 * @param passwd
	 *            Password to be validated
	 * @return True if password is valid, false otherwise.
	 */
	static boolean isValidPassword(final String passwd) {
    // A null or empty password is invalid.
    if (passwd == null || passwd.length() <= 0) {
        return false;
    }
    // Only the characters in this list are allowed: underscore, hyphen, digits and lowercase ASCII
    // letters.
    char validPasswdChars[] = {
    		'_',
    		'-',
    		'1',
    		'2',
    		'3',
    		'4',
    		'5',
    		'6',
    		'7',
    		'8',
    		'9',
    		'0',
    		'a',
    		'b',
    		'c',
    		'd',
    		'e',
    		'f',
    		'g',
    		'h',
    		'i',
    		'j',
    		'k',
    		'l',
    		'm',
    		'n',
    		'o',
    		'p',
    		'q',
    		'r',
    		's',
    		't',
    		'u',
    		'v',
    		'w',
    		'x',
    		'y',
    		'z'
            };
    // to lowercase
    char[] lowcase = passwd.toLowerCase().toCharArray();
    // The password is lowercased first, so uppercase letters pass; "Abc_1" is accepted, while "ab
    // c" fails at the space.
    for (int i = 0; i < lowcase.length; i++) {
        boolean validMatch = false;
        // from valid chars
        for (int j = 0; j < validPasswdChars.length; j++) {
            if (lowcase[i] == validPasswdChars[j]) {
                validMatch = true;
                break;
            }
        }
        // if no matches;
        if (!validMatch) {
            return false;
        }
    }
    return true;
}

	/**
	 * Show the choice for ignoring the GPS timestamps of the target.
	 */
	private void showIgnoreGpsTimestampDialog() {
		String choices[] = new String[] {
				getString(R.string.general_on),
				getString(R.string.general_off)
		};
		// Choice 0 is on and choice 1 is off, so the checked index is 1 when timestamps are not
		// ignored.
		int checkedId = (!target.getLiveInfo().isGpsTimestampIgnored())?1:0;
		SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(
				getString(R.string.general_target_ignore_gps_tmestamp), choices, checkedId,
				getString(R.string.general_cancel));
		dialog.setChoiceListener(new SingleChoiceListener() {
			@Override
			public void onChoiceSelected(final int id) {
				showProgressDialog(getString(R.string.progress_changing));
				// The flag is written to the live info first, because UpdateTargetData carries
				// only the target id.
				target.getLiveInfo().setGpsTimestampIgnored(id == 0);
				startService(new UpdateTargetData(TargetEditorActivity.this,
						target.getId(), true));
			}
		});
		showFragmentOrDefer(dialog, "dialogShareLocation");
	}

}
