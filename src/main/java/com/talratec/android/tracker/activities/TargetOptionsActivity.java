/*
 * Shows the actions available for one tracked target as a list, followed by the values of its
 * observation form when it has one, and turns each tap into an activity, a background service
 * request or a dialog. onCreate reads extras and saved state, may ask a service for a missing form
 * or for live user data, and registers the broadcast actions answered in handleBroadcast. onResume
 * resolves mTarget from the intent or from the id onPause stored in preferences, then calls
 * populateOptions. populateOptions puts a drawable id in each action row's "img" key, and
 * onItemClick dispatches on that id. Service results come back through handleBroadcast, which
 * updates mForm and updatingArea, rebuilds the list or shows alerts. The static dialog helpers
 * build dialogs whose listeners are separate callback classes that receive this activity.
 */
package com.talratec.android.tracker.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.MultiSpinnerDialogFragment;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.forms.FormField;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.GetServerOperatorsIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.observation.intents.GetFormIntent;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.ObservationTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.intents.RemoveTargetIntent;
import com.talratec.android.tracker.target.intents.SearchFromOmaRiistaIntent;
import com.talratec.android.tracker.target.intents.ShowOnMapIntent;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;
import com.talratec.android.tracker.target.observation.ObservationBook;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/** Activity listing the available actions and observation details of a single target. **/
public class TargetOptionsActivity extends
   BaseFragmentActivity implements AdapterView.OnItemClickListener {
   /**
    * Null when logging is disabled; each use in this class first checks
    * TrackerConstants.loggingEnabled, so the null is never dereferenced.
    */
   private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory
      .getLogger("TargetOptionsActivity") : null;
   /**
    * Bound in onCreate; each populateOptions call replaces its adapter instead of updating the
    * existing one.
    */
   private ListView listView = null;
   /**
    * String resource ids of the action rows, in display order. populateOptions clears and refills
    * it on every rebuild, so no row is carried over from an earlier target state.
    */
   private final ArrayList<Integer> optionIds = new ArrayList<>();

   /** Selected target. **/
   BaseTarget mTarget = null;
   private final int ACTION_SET_OBSERVATION_LOCATION_FROM_MAP = 1;
   /**
    * Request code for alerts that should lead back to the share dialog: onActivityResult reopens
    * showShareDialog whenever an activity started with this code returns, whatever its result
    * code.
    */
   private final int ACTION_SHARE_DEVICE = 2;
   /**
    * The "GeneralPreferences" file. It supplies restrictedMode and the coordinate system, and
    * stores the last target id that onResume falls back to.
    */
   private SharedPreferences prefs;

   /** Selected target detail level. **/
   private int mode;
   /**
    * Describes the observation fields. onCreate takes it from saved state first, then from the
    * intent; case 274 of handleBroadcast can replace it. populateOptions uses it to turn raw value
    * keys into labels and input types.
    */
   private Form mForm = null;
   /**
    * -1 means no book. Kept in saved state and passed back to the caller on up navigation for
    * observation targets.
    */
   private int bookId = -1;
   private String groupName = null;
   private String callerName;
   private boolean restrictedMode = false;
   /**
    * True while an area search is running. Case 105 of handleBroadcast does not finish the
    * activity while it is set, and case 142 clears it. It is saved in onSaveInstanceState so a
    * recreated activity still knows about the pending search.
    */
   private boolean updatingArea = false;

   /**
    * Pairs of a two-character sequence and its replacement, applied by replaceUmlauts in table
    * order. One replacement is two characters long, so string length can change.
    */
   private static String[][] UmlautMap = { { new String("\u00c3\u0084"), "A" }, // Ä
      { new String("\u00c3\u009c"), "U" }, // Ü
      { new String("\u00c3\u0096"), "O" }, // Ö
      { new String("\u00c3\u00a4"), "a" }, // ä
      { new String("\u00c3\u00bc"), "u" }, // ü
      { new String("\u00c3\u00b6"), "o" }, // ö
      { new String("\u00c3\u009f"), "ss" } // ß

   };

   /**
    * SimpleAdapter bound to the keys "title", "desc" and "img" of each row map (see
    * populateOptions). getView also hides empty descriptions and, in restricted mode, greys out
    * the titles of the two blocked actions.
    */
   final class OptionAdapter extends SimpleAdapter {

      OptionAdapter(Context context,
         List<HashMap<String, Object>> data,
         String[] from, int[] to) {
         super(context, data,
            R.layout.target_options_row_2, from, to);
      }

      @Override
      public View getView(int position, View convertView,
         ViewGroup parent) {
         // The base class binds title, description and icon from the row map before the extra
         // visibility and enable rules are applied.
         View item = super.getView(position, convertView,
            parent);

         if (item != null) {
            LayoutInflater inflater = (LayoutInflater)
               getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
               if (inflater != null)
                  item = inflater.inflate(
                     R.id.row_text_description_2,
                     null);
            }
            catch (Exception e) {
               if (TrackerConstants.loggingEnabled)
                  log.error("getView() " + e);
            }
            // Action rows always carry an empty description, so only their title shows.
            // Observation rows carry a value, so their description line stays visible.
            final TextView desc = (TextView) item.findViewById(R.id.row_text_description_2);
            if (desc.getText().toString().length() == 0)
               desc.setVisibility(TextView.GONE);
            else
               desc.setVisibility(TextView.VISIBLE);

            // The holder is stored as the row's tag, so a recycled row reuses its cached title
            // view instead of looking it up again.
            ViewHolder holder = (ViewHolder) item.getTag();
            if (holder == null) {
               // No holder yet: look up the title view
               // and tag the holder to the row.
               holder = new ViewHolder();
               holder.titleView = (TextView) item
                  .findViewById(R.id.row_text_2);

               item.setTag(holder);
            }

            // Matches the two blocked actions by their localized title text. Disabling only
            // changes how the title looks; onItemClick checks restrictedMode itself for the
            // configuration and settings icons and shows an info dialog instead.
            if (restrictedMode) {
               final String title = holder.titleView
                  .getText().toString();
               if (title
                  .equals(
                     getString(R.string.general_configuration_commands))
                     || title
                     .equals(getString(R.string.general_settings_live_and_screen)))
                  holder.titleView.setEnabled(false);
               else
                  holder.titleView.setEnabled(true);
            }
         }
         return item;
      }

      /**
       * Caches the title view of one row; attached as the row's tag.
       */
      private final class ViewHolder {
         TextView titleView;
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout must contain the toolbar and the android.R.id.list view that are looked up
      // below.
      setContentView(R.layout.list);

      final Toolbar tb = (Toolbar) findViewById(R.id.my_toolbar);
      setSupportActionBar(tb);
      tb.showOverflowMenu();

      // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which returns to the
      // caller activity.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      prefs = getSharedPreferences(
         "GeneralPreferences",
               MODE_PRIVATE);

      // Detail level from the caller, 0 when absent. Mode 3 with a track target gives the short
      // two-row list in populateOptions.
      mode = getIntent().getIntExtra("mode",
         0);

      // Read once per activity instance, so a preference change takes effect only when the
      // activity is created again.
      restrictedMode = prefs.getBoolean("restrictedMode", false);

      // Saved state takes priority over intent extras. Each field below falls back to the intent
      // only while it still holds its unset value (null or -1), so a restored form or book id is
      // not overwritten by the original extras.
      if (savedInstanceState != null) {
         if (savedInstanceState.containsKey("form"))
            mForm = savedInstanceState.getParcelable("form");

         if (savedInstanceState.containsKey("bookId"))
            bookId = savedInstanceState.getInt("bookId", -1);

         if (savedInstanceState.containsKey("groupName"))
            groupName = savedInstanceState.getString("groupName");

         if (savedInstanceState.containsKey("updateArea"))
            updatingArea = savedInstanceState.getBoolean("updateArea", false);
      }

      if (mForm == null)
         mForm = getIntent().getParcelableExtra("form");

      if (bookId == -1)
         bookId = getIntent().getIntExtra("bookId", -1);

      if (groupName == null)
         groupName = getIntent().getStringExtra("groupName");

      // -1 when the caller passed no target id.
      final int targetId = getIntent().getIntExtra("targetId", -1);
      final TargetService targetService = TRSWApplication
         .getTargetService();

      if (targetService != null) {
         final BaseTarget target = targetService
            .getTarget(targetId);
         // For observation types 1024 or 2056 with an observation but no form yet, the form is
         // requested from the server only if the book exists and still has no description. A
         // progress dialog stays up until handleBroadcast dismisses it; case 274 there reads a
         // "form" extra, stores it and rebuilds the list.
         if (target != null
            && (target.isType(1024) || target.isType(2056))
            && mForm == null && target.getObservation() != null) {
            // fetch the form from the server when the book has none yet
            final ObservationBook book = targetService.getBookManager().getBook(
               bookId);
            if (book != null && book.getDescription() == null) {
               showProgressDialog(getString(R.string.progress_loading));
               startService(new GetFormIntent(this, target
                  .getObservation().getFormId(), null));
            }
         }
         else if (target != null && target.isLiveTarget()
            && !target.isUserDataAsked()
            && target.hasLiveProfile()) {
            if (target.getDeviceProfile().getSoftwareVersion() == null) {
               startService(new AskUserDataIntent(this,
                     target.getDeviceProfile().getPublishName(),
                     target.getDeviceProfile().getLiveUser(),
                     target.getDeviceProfile().getLiveKey(),
                     false));
            }
         }

      }
      // Clicks go to onItemClick of this activity.
      listView = (ListView) findViewById(android.R.id.list);
      listView.setTextFilterEnabled(true);
      listView.setOnItemClickListener(this);

      // intentFilter comes from BaseFragmentActivity; every action added here is delivered to
      // handleBroadcast with the request code that the base class assigns.
      intentFilter.addAction("com.talratec.android.target.REMOVE");
      intentFilter.addAction("com.talratec.android.live.LOGIN");
      intentFilter
         .addAction("com.talratec.android.live.RELOGIN");
      intentFilter
         .addAction("com.talratec.android.live.DEREGISTER");
      intentFilter
         .addAction("com.talratec.android.live.GET_OPERATOR");
      intentFilter
         .addAction("com.talratec.android_live.SEND_DEVICE");
      intentFilter
         .addAction("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
      intentFilter
         .addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_DELETE_SUBMITTAL");

      intentFilter
         .addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORM");
      intentFilter
         .addAction("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");
      intentFilter
         .addAction("com.talratec.android.live.ASK_USERDATA");
      intentFilter
         .addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");

      // Fully qualified class name of the calling activity; onOptionsItemSelected loads it by
      // reflection for up navigation.
      final String outName = getIntent().getStringExtra(
         "caller");
      if (outName != null)
         callerName = outName;
   }

   /** Handles the broadcasts registered in onCreate. **/
   @Override
   public final boolean handleBroadcast(int requestCode,
      Context context, Intent intent) {
      // The base class handles a broadcast first. When it does, this method returns true without
      // running any case below; otherwise the result is whether one of the cases matched, and
      // unknown codes give false.
      if (!super.handleBroadcast(requestCode, context, intent)) {
         boolean handled = false;
         switch (requestCode) {
            // Finishes the activity unless an area search started from the refresh row is still
            // running.
            case 105:
               if (!updatingArea)
                  finish();
               handled = true;
               break;
            // Closes any progress dialog and rebuilds the rows from the current target state.
            case 107:
               dismissProgress();
               populateOptions();
               handled = true;
               break;
            // Area search result. A missing responseCode (-1) becomes a connection-failed alert;
            // 200 shows a success toast with the target label; 400 and 404 show the area-not-found
            // alert; any other code shows nothing.
            case 142: {
               updatingArea = false;
               int responseCode = intent.getIntExtra(
                  "responseCode", -1);
               String info = null;
               if (responseCode != -1) {
                  switch (responseCode) {
                     case 200:
                        Toast.makeText(getApplicationContext(), getString(
                           R.string.note_target_update_ok,
                           mTarget.getLabel()),
                           Toast.LENGTH_LONG).show();
                        break;
                     case 400:
                     case 404:
                        info = getString(R.string.general_area_oma_riista_not_found);
                        break;
                     default:
                        break;
                  }
               }
               else {
                  info = getString(R.string.error_connection_failed);
               }
               dismissProgress();
               if (info != null)
                  startActivity(new AlertIntent(this,
                     1, info, null));
               handled = true;
            }
               break;
            // User-data answer. With errorReason 0 and a non-empty "userData" bundle, the data is
            // applied only when its publishname equals, ignoring case, the publish name of this
            // target's device profile; other targets' answers are ignored. Any other reason just
            // closes the progress dialog and rebuilds the list.
            case 211: {
               final int reason = intent.getIntExtra(
                  "errorReason", -1);
               if (reason == 0) {
                  final Bundle bundle = intent
                     .getBundleExtra("userData");
                  if (bundle != null
                     && bundle.size() > 0) {
                     if (mTarget != null
                        && mTarget.getDeviceProfile() != null) {
                        final String name = bundle
                           .getString("publishname");
                        if (name.equalsIgnoreCase(
                           mTarget.getDeviceProfile().getPublishName())) {
                           startService(new UpdateTargetLiveData(
                              this, bundle));
                           populateOptions();
                        }
                     }
                  }
               }
               else {
                  dismissProgress();
                  populateOptions();
               }
               handled = true;
            }
               break;
            // Send result. On success, a "failed" extra lists receivers that were not found, and
            // that alert uses ACTION_SHARE_DEVICE so closing it reopens the share dialog. On
            // failure, error -5 also reopens the dialog; any other error uses request code -1, for
            // which Android returns no result.
            case 242: {
               dismissProgress();
               boolean success = intent.getBooleanExtra(
                  "success", false);
               int errorId = intent.getIntExtra(
                  "errorReason", -1);

               if (success) {
                  String failed = intent
                     .getStringExtra("failed");
                  if (failed != null) {
                     String errMsg = getString(R.string.error_live_share_name_not_found)
                        + " "
                        + getString(R.string.general_targets)
                        + " : " + failed;
                     startActivityForResult(
                        new AlertIntent(this,
                           1,
                           errMsg, null),
                        ACTION_SHARE_DEVICE);
                  }
                  else
                     Toast.makeText(getApplicationContext(),
                        getString(R.string.note_send_target_ok),
                        Toast.LENGTH_LONG).show();
               }
               else {
                  int action = -1;
                  int errMessage;
                  switch (errorId) {
                     case -5:
                        action = ACTION_SHARE_DEVICE;
                        errMessage = R.string.error_live_share_name_not_found;
                        break;
                     default:
                        errMessage = R.string.note_send_target_fail;
                        break;
                  }
                  String errMsg = getString(errMessage);
                  startActivityForResult(
                     new AlertIntent(this,
                        1,
                        errMsg, null),
                     action);
               }
               handled = true;
            }
               break;
            // Deregistration result: on success the target is removed locally through
            // RemoveTargetIntent; on failure a toast names the target.
            case 206: {
               dismissProgress();
               boolean success = intent.getBooleanExtra(
                  "success", false);
               if (success) {
                  if (mTarget != null)
                     startService(new RemoveTargetIntent(
                        this, mTarget));
               }
               else {
                  Toast.makeText(getApplicationContext(),
                     getString(
                        R.string.note_deregistering_target_failed,
                        mTarget.getLabel()),
                     Toast.LENGTH_LONG).show();
               }
               handled = true;
            }
               break;
            // Share result, handled like the send result above, but with the receiver's
            // "displayname" in the messages and a separate text for error 50.
            case 247: {
               boolean success = intent.getBooleanExtra(
                  "success", false);
               int errorId = intent.getIntExtra(
                  "errorReason", -1);
               String displayName = intent
                  .getStringExtra("displayname");

               if (success) {
                  String failed = intent
                     .getStringExtra("failed");
                  if (failed != null) {
                     String errMsg = getString(R.string.error_live_share_name_not_found)
                        + " "
                        + getString(R.string.general_targets)
                        + " : " + failed;
                     startActivityForResult(
                        new AlertIntent(this,
                           1,
                           errMsg, null),
                        ACTION_SHARE_DEVICE);
                  }
                  else
                     Toast.makeText(
                        getApplicationContext(),
                        getString(
                           R.string.note_share_target_ok,
                           displayName),
                        Toast.LENGTH_LONG).show();
               }
               else {
                  int action = -1;
                  String errMessage;
                  switch (errorId) {
                     case 50:
                        errMessage = getString(
                           R.string.note_target_already_shared,
                           displayName);
                        break;
                     case -5:
                        action = ACTION_SHARE_DEVICE;
                        errMessage = getString(R.string.error_live_share_name_not_found);
                        break;
                     default:
                        errMessage = getString(
                           R.string.note_share_target_fail,
                           displayName);
                        break;
                  }
                  startActivityForResult(
                     new AlertIntent(this,
                        1,
                        errMessage, null),
                     action);
               }
               handled = true;
            }
               break;
            // Operator list result for live registration. A non-empty "iapList" opens
            // TargetLiveRegistrationActivity with the target id, the label with the UmlautMap
            // sequences replaced, and the list. An empty list or a failure shows an alert; on
            // failure the live error text for the reason comes first.
            case 221: {
               boolean success = intent.getBooleanExtra(
                  "success", false);
               int reason = intent.getIntExtra("errorReason",
                  -1);
               dismissProgress();
               if (success) {
                  ArrayList<Bundle> bundles = (ArrayList<Bundle>) intent
                     .getSerializableExtra("iapList");
                  if (bundles != null
                     && bundles.size() > 0) {
                     final Intent intent2 = new Intent(
                        getApplicationContext(),
                        TargetLiveRegistrationActivity.class);
                     String suggestedName = replaceUmlauts(mTarget
                           .getLabel());
                     suggestedName = replaceUmlauts(suggestedName);
                     intent2.putExtra("targetId",
                        mTarget.getTargetId());
                     intent2.putExtra("suggestedname",
                        suggestedName);
                     intent2.putExtra("iapList", bundles);
                     startActivity(intent2);
                  }
                  else {
                     final String errMsg = getString(R.string.error_live_registration_cannot_be_done);
                     startActivity(
                        new AlertIntent(
                           context,
                           1,
                           errMsg, null));
                  }
               }
               else {
                  String errMsg = LiveErrorMessages
                     .getLiveErrorMessage(context,
                        reason);
                  errMsg += " "
                     + getString(R.string.error_live_registration_cannot_be_done);
                  startActivity(new AlertIntent(context,
                     1, errMsg,
                     null));
               }
               handled = true;
            }
               break;
            // On success the target is removed locally; on failure the observation error message
            // for the reason is shown.
            case 270: {
               boolean success = intent.getBooleanExtra(
                  "success", false);
               int reason = intent
                  .getIntExtra("errorReason", -1);
               dismissProgress();
               if (success)
                  startService(new RemoveTargetIntent(
                     this, mTarget));
               else
                  showErrorDialog(LiveErrorMessages
                     .getObservationErrorMessage(
                        context, reason));
               handled = true;
            }
               break;
            // Two codes share this handler; only failures produce an alert, and request code -1
            // means no result comes back.
            case 200:
            case 212: {
               boolean success = intent.getBooleanExtra(
                  "success",
                  false);
               int reason = intent
                  .getIntExtra("errorReason", -1);
               dismissProgress();
               if (!success) {
                  String errMsg = LiveErrorMessages
                     .getLiveErrorMessage(this,
                        reason);
                  startActivityForResult(new AlertIntent(this,
                     1, errMsg,
                     null), -1);
               }
               handled = true;
            }
               break;
            // mForm is replaced by the "form" extra even when it is missing. When it is null an
            // error dialog is shown and the list is not rebuilt.
            case 274: {
               intent.getBooleanExtra(
                  "success",
                  false);
               int reason = intent
                  .getIntExtra("errorReason", -1);
               dismissProgress();
               mForm = intent.getParcelableExtra("form");
               if (mForm != null)
                  populateOptions();
               else {
                  showErrorDialog(LiveErrorMessages
                     .getObservationErrorMessage(
                        context, reason));
               }
               handled = true;
            }
               break;
            default:
               break;
         }
         return handled;
      }
      // Reached only when the base class already handled the broadcast.
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Save current state
      if (mTarget != null) {
         // Remembers the target id so onResume can find the target again when a later intent
         // carries no "targetId".
         final SharedPreferences.Editor editor = prefs.edit();
         editor.putInt(
            "targetOptionsActivity_state_target",
            mTarget.getTargetId());
         editor.apply();
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Values are written only when set; onCreate checks containsKey and otherwise falls back to
      // the intent extras.
      if (bookId != -1)
         outState.putInt("bookId", bookId);

      if (mForm != null)
         outState.putParcelable("form", mForm);

      if (groupName != null)
         outState.putString("groupName", groupName);

      // Always written, so a recreated activity keeps knowing whether an area search is pending.
      outState.putBoolean("updateArea", updatingArea);
   }

   @Override
   protected void onResume() {
      super.onResume();

      // resolve the target from the intent, or from the last saved state
      final TargetService targetService = TRSWApplication
         .getTargetService();
      if (targetService != null) {
         final Intent intent = getIntent();
         if (intent != null) {
            final int targetId = intent.getIntExtra(
               "targetId", -1);
            // The intent's id takes priority; the id stored in onPause is used only when the
            // intent has none. If neither yields a target, an mTarget found on an earlier resume
            // is kept.
            if (targetId != -1)
               mTarget = targetService.getTarget(targetId);
            else {
               final int oldTargetId = prefs.getInt(
                  "targetOptionsActivity_state_target",
                  -1);
               if (oldTargetId != -1)
                  mTarget = targetService
                     .getTarget(oldTargetId);
            }

            if (mTarget != null) {
               final ActionBar actionBar = getSupportActionBar();
               if (actionBar != null)
                  actionBar.setTitle(mTarget.getLabel());
            }
         }
      }

      // populateOptions dereferences mTarget without checks, so the list is built only once a
      // target is known.
      if (mTarget != null)
         populateOptions();
   }

   @Override
   protected void onActivityResult(int requestCode,
      int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request code ACTION_SHARE_DEVICE (2) reopens the share dialog whatever the result. Request
      // code 1 comes from the "logging in" alerts of the share and locate actions and starts a
      // live login.
      switch (requestCode) {

         case ACTION_SHARE_DEVICE:
            showShareDialog();
            break;
         case 1:
            // Without a valid license the login is not attempted and the alert of type 12 is shown
            // instead.
            if (TRSWApplication.getLicenseManager().isValid()) {
               showProgressDialog(getString(R.string.progress_live_logging_in));
               final TargetService targetService = TRSWApplication.getTargetService();
               final Bundle bundle = targetService.getTargetExtras();
               // Without stored target extras, login starts by asking for the device user name
               // with the license's device id; otherwise LoginIntent uses the stored extras and
               // livePref is set to true.
               if (bundle == null
                  || bundle.size() <= 0) {
                  startService(
                     new GetDeviceUserNameIntent(
                        this,
                        null,
                        TRSWApplication.getLicenseManager().getDeviceId(),
                        "MC"));
               }
               else {
                  // Same preference file as the prefs field.
                  final SharedPreferences prefs = getSharedPreferences(
                     "GeneralPreferences",
                     MODE_PRIVATE);
                  startService(new LoginIntent(
                     this, bundle));
                  final SharedPreferences.Editor editor = prefs
                     .edit();
                  editor.putBoolean(
                     "livePref", true);
                  editor.apply();
               }
            }
            else {
               final Intent intent = new AlertIntent(
                  this,
                  12);
               startActivity(intent);
            }
            break;
      }
   }

   /** Populate items to list view. **/
   private void populateOptions() {
      // Builds one map per row with the keys "title", "desc" and "img". Action rows come first, in
      // the order of optionIds; observation values follow. There are three branches: the short
      // track view (mode 3 with a track target), the feature-gated list for every type except 16,
      // and a fixed list for type 16.
      final List<HashMap<String, Object>> items = new ArrayList<>();

      optionIds.clear();
      if (mode == 3
         && mTarget.isTrackTarget()) {
         optionIds.add(R.string.general_show_on_map);
         optionIds.add(R.string.general_track_info);
      }
      else if (mTarget.getType() != 16) {
         optionIds.add(R.string.general_show_on_map);
         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            13))
            optionIds.add(R.string.general_tracking_and_alarms);

         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            17))
            optionIds.add(R.string.general_register);

         // Device type 45 gets a sound clip row instead of the call row, and only when its profile
         // supports capability 16 for the device's software version. Type 45 also never gets the
         // beeper or locate rows.
         if (mTarget.getDeviceType() != 45) {
            if (TRSWApplication.getTargetService().isFeatureSupported(
               mTarget,
               9))
               optionIds.add(R.string.general_call);
         }
         else {
            final TargetProfile tp = TRSWApplication
               .getTargetService()
               .getTargetProfile(
                  mTarget
                     .getDeviceType());
            if (tp != null
               && mTarget.hasLiveProfile()
               && tp.supportsCapability(
                  16,
                  mTarget.getDeviceProfile()
                     .getSoftwareVersion()))
               optionIds.add(R.string.general_sound_clip);
         }
         optionIds.add(R.string.general_route_info);
         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            28))
            optionIds.add(R.string.general_instant_message);

         if (mTarget.getDeviceType() != 45) {
            if (TRSWApplication.getTargetService().isFeatureSupported(
               mTarget,
               23))
               optionIds.add(R.string.general_dog_beeber);
         }

         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            1)
            && mTarget.getDeviceType() != 45)
            optionIds.add(R.string.general_locate);
         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            12))
            optionIds.add(R.string.general_info);

         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            18))
            optionIds.add(R.string.general_send);

         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            22))
            optionIds.add(R.string.general_tracker_sim);
         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            33))
            optionIds.add(R.string.general_tele2_sim);

         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            10))
            optionIds.add(R.string.general_configuration_commands);

         if (TRSWApplication.getTargetService().isFeatureSupported(mTarget,
            16))
            optionIds.add(R.string.general_settings_live_and_screen);

         if (TRSWApplication.getTargetService().isFeatureSupported(mTarget,
            20))
            optionIds.add(R.string.general_share);

         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            30))
            optionIds.add(R.string.general_refresh);
      }
      else {
         optionIds.add(R.string.general_show_on_map);
         optionIds.add(R.string.general_info);
         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            19))
            optionIds.add(R.string.general_send);

         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            22))
            optionIds.add(R.string.general_tracker_sim);

         if (TRSWApplication.getTargetService().isFeatureSupported(
            mTarget,
            33))
            optionIds.add(R.string.general_tele2_sim);

         optionIds.add(R.string.general_settings_live_and_screen);
      }

      // Every action row has an empty description and the drawable id from iconForTitle in "img".
      // onItemClick dispatches on that id, so rows sharing an icon share an action. For example,
      // both general_send and general_share map to action_social_share and open showShareDialog.
      for (int i = 0; i < optionIds.size(); i++) {
         HashMap<String, Object> map = new HashMap<>();
         map.put("title", getString(optionIds.get(i)));

         optionIds.get(i);
         map.put("desc", "");
         map.put("img",
            iconForTitle(optionIds.get(i)));
         items.add(map);
      }

      // Observation rows are appended after the actions. Their "img" is an empty string, so
      // onItemClick finds no Integer, uses -1, and tapping them does nothing.
      if ((mTarget.getType() == 1024
         || mTarget.getType() == 2056)
         && mTarget.getObservation() != null) {
         Hashtable<String, String> result = mTarget.getObservation()
            .getValues();
         // Shown as "-" when the observation has no id (-1).
         final String obsId = mTarget.getObservation().getObservationId() != -1 ? String
            .valueOf(mTarget.getObservation()
               .getObservationId()) : "-";

         HashMap<String, Object> map = new HashMap<>();
         // The observation id row is added only for targets that are not ObservationTarget
         // instances.
         if (!(mTarget instanceof ObservationTarget)) {
            map.put("title",
               getString(R.string.general_observation_id));
            map.put("desc", obsId);
            map.put("img", "");
            items.add(map);
         }


         if (result != null) {
            // Rows appear in the Hashtable's key order, which is not the order of the form fields.
            final Enumeration<String> e = result.keys();
            while (e.hasMoreElements()) {
               final String key = e.nextElement();
               if (key == null)
                  continue;
               String value = result.get(key);
               if (value == null)
                  continue;

               // A form field whose name equals the key supplies the label; without a match the
               // raw key is the title and the type is -1, which takes the default case.
               final String name = findFieldValue(key);
               final int fieldType = findFieldType(key);
               final String title = name != null ? name
                  : key;

               // Input type 2 shows the target's current location in the coordinate system chosen
               // in preferences (default "1"), or "-" when there is no location or it is invalid.
               // Type 10 sets the value to null, which drops the row below.
               switch (fieldType) {
                  case 2:
                     // coordinate field: show the target location
                     final GeoPoint loc = mTarget.getLocation();
                     if (loc != null) {
                        final int coordSystem = Integer
                           .parseInt(prefs
                              .getString(
                                 "coordinateSystemPref",
                                 "1"));
                        if (loc.isValid())
                           value = CoordinateConverter
                              .formatCoordinate(
                                 loc,
                                 coordSystem);
                        else
                           value = "-";
                     }
                     else {
                        value = "-";
                     }
                     break;
                  case 10:
                     value = null;
                     break;
                  default:
                     break;
               }

               if (title != null && value != null) {
                  map = new HashMap<>();

                  String str = title;
                  // Titles "Name" and "Description" are replaced by localized text. The check for
                  // "ID" runs after that mapping, so only a field titled exactly "ID" is left out.
                  if (str.equals("Name"))
                     str = getString(R.string.general_full_name);

                  if (str.equals("Description"))
                     str = getString(R.string.general_description);
                  map.put("title", str);

                  map.put("desc", value);
                  map.put("img", "");

                  if (!str.equals("ID"))
                     items.add(map);
               }
            }
         }
      }

      // Key-to-view order: "title" to row_text_2, "desc" to row_text_description_2, "img" to icon.
      final OptionAdapter adapter = new OptionAdapter(
         this,
         items,
         new String[] { "title", "desc", "img" },
         new int[] { R.id.row_text_2,
            R.id.row_text_description_2,
            R.id.icon });

      listView.setAdapter(adapter);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view,
      int position, long id) {
      final Adapter adapter = parent.getAdapter();
      // Rows are the maps built in populateOptions; the drawable id in "img" selects the action.
      final HashMap<String, Object> item = (HashMap<String, Object>) adapter
         .getItem(position);

      if (item != null) {
         // Observation rows hold "" in "img", so they get -1, which matches no case and does
         // nothing.
         final int icon = item.get("img") instanceof Integer ? (int) item
            .get("img")
            : -1;
         Intent intent;
         switch (icon) {
            // Info or track info: opens the info pager with the current mode and target id.
            case R.drawable.action_about:
               if (mTarget != null) {
                  intent = new Intent(
                     getApplicationContext(),
                     TargetInfoPagerActivity.class);
                  intent.putExtra("mode", mode);
                  intent.putExtra("targetId",
                     mTarget.getTargetId());
                  startActivity(intent);
                  return;
               }
               break;
            // Opens the map at once, then may refresh data. For types 1 and 2 whose last message
            // type is not 200, an unshared target is refreshed when the live connection status is
            // 1. Types 1, 2, 4, 6 and 7 start UpdateTargetData only when the target is not already
            // updating.
            case R.drawable.action_location_map:
               if (mTarget != null) {
                  // show map
                  intent = new ShowOnMapIntent(this,
                     mTarget.getTargetId(), false);
                  startActivity(intent);

                  if (mTarget.isType(1)
                     || mTarget
                     .isType(2)) {
                     if (mTarget.getDeviceProfile().getLastMessageType() != 200) {
                        if (!mTarget.isShared()
                           && TRSWApplication
                           .getLiveService()
                           .getConnectionStatus() == 1) {
                           final TargetService tser = TRSWApplication
                              .getTargetService();
                           if (tser != null)
                              tser.refreshTarget(
                                 mTarget,
                                 false);
                        }

                        // fetch the latest device settings...
                        if (!mTarget.isUpdating()) {
                           // The updating flag is set before the service starts, so repeated taps
                           // on the map row do not start a second update.
                           mTarget.setUpdating(true);
                           startService(new UpdateTargetData(
                              this,
                              mTarget
                                 .getTargetId()));
                        }
                     }
                  }
                  else if ((mTarget
                     .isType(4)
                     || mTarget
                     .isType(6)
                     || mTarget
                     .isType(7))
                     && !mTarget.isUpdating()) {
                     // fetch the latest device settings...
                     mTarget.setUpdating(true);
                     startService(new UpdateTargetData(
                        this,
                        mTarget
                           .getTargetId()));
                  }
               }
               else {
                  if (TrackerConstants.loggingEnabled)
                     log.error(
                        "onItemClick() mTarget is null");
               }
               break;
            // Tracking and alarms need a valid license; without one, the alert of type 12 is
            // shown.
            case R.drawable.action_device_access_time:
               if (TRSWApplication.getLicenseManager().isValid()) {
                  if (mTarget != null) {
                     intent = new Intent(
                        getApplicationContext(),
                        TrackingsAndAlarmsActivity.class);
                     intent.putExtra("targetId",
                        mTarget.getTargetId());
                     startActivity(intent);
                     return;
                  }
               }
               else
                  startActivity(new AlertIntent(this,
                     12));
               break;
            // The target title is used as the phone number. ACTION_DIAL only opens the dialer with
            // the number filled in and does not place the call. If no dialer is installed, the
            // ActivityNotFoundException is logged.
            case R.drawable.action_device_access_call:
               try {
                  if (mTarget == null) {
                     if (TrackerConstants.loggingEnabled)
                        log.error(
                           "onItemClick() mTarget is null");
                     return;
                  }

                  final String phoneNumber = mTarget
                     .getTitle();
                  if (phoneNumber != null) {
                     intent = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:"
                           + phoneNumber
                           .trim()));
                     startActivity(intent);
                  }
                  else {
                     if (TrackerConstants.loggingEnabled)
                        log.error(
                           "onItemClick() phoneNumber is null");
                     return;
                  }
               }
               catch (final ActivityNotFoundException exception) {
                  if (TrackerConstants.loggingEnabled)
                     log.error("onItemClick() ActivityNotFoundException"
                        + exception);
               }
               return;
            // Both SIM screens receive the target title as "phone" together with the target id.
            case R.drawable.device_access_accounts:
               intent = new Intent(
                  getApplicationContext(),
                  TrackerSimActivity.class);
               intent.putExtra("phone",
                  mTarget.getTitle());
               intent.putExtra("targetId",
                  mTarget.getTargetId());
               startActivity(intent);
               return;
            case R.drawable.device_access_accounts2:
               intent = new Intent(
                  getApplicationContext(),
                  Tele2SimActivity.class);
               intent.putExtra("phone",
                  mTarget.getTitle());
               intent.putExtra("targetId",
                  mTarget.getTargetId());
               startActivity(intent);
               return;
            // Passes this class name as "caller", so the chat screen knows where it was opened
            // from.
            case R.drawable.action_content_new_email:
               intent = new Intent(getApplicationContext(), ChatActivity.class);
               intent.putExtra("publishname", mTarget.getDeviceProfile().getPublishName());
               intent.putExtra("displayname", mTarget.getLabel());
               intent.putExtra("caller", TargetOptionsActivity.class.getName());
               startActivity(intent);
               break;
            // Asks for confirmation first; TargetOptionsActivityStartRecordCallback handles the
            // answer.
            case R.drawable.ic_voicemail_black_24dp:
               final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment
                  .newInstance(
                     getString(R.string.general_start_record),
                     getString(R.string.general_start_record_info),
                     getString(R.string.general_yes),
                     getString(R.string.general_no));
               dialog.setListener(new TargetOptionsActivityStartRecordCallback(this));
               showFragmentOrDefer(dialog, "alertDialog");
               return;
            case R.drawable.ic_audio_vol:
               showBeeberDialog();
               return;
            // Route info. Locale.ENGLISH keeps a dot as the decimal separator in the coordinates.
            // The explicit Google Maps activity is tried first, then any ACTION_VIEW handler for
            // the URL, then an alert with a fixed message. A target without a location gets an
            // alert titled with the route-info text.
            case R.drawable.action_location_directions:
               if (mTarget != null) {
                  final GeoPoint p = mTarget.getLocation();
                  if (p != null) {
                     final String url = String
                        .format(Locale.ENGLISH,
                           "http://maps.google.com/maps?daddr=%f,%f (%s)",
                           p.getLatitude(),
                           p.getLongitude(),
                           mTarget.getLabel());
                     intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url));
                     intent.setClassName(
                        "com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                     try {
                        startActivity(intent);
                     }
                     catch (final ActivityNotFoundException e) {
                        try {
                           // show navigation in
                           // maps
                           startActivity(new Intent(
                              Intent.ACTION_VIEW,
                              Uri.parse(url)));
                        }
                        catch (final ActivityNotFoundException e2) {
                           // show error message
                           final String errMsg = "Please install Google maps application";
                           startActivity(new AlertIntent(
                              this,
                              1,
                              errMsg,
                              null));
                        }
                     }
                  }
                  else {
                     // show error message
                     final String errMsg = getString(
                        R.string.general_location_unknown);
                     startActivity(new AlertIntent(
                        this,
                        1,
                        getString(
                           R.string.general_route_info),
                        errMsg,
                        null));
                  }
               }
               break;
            // Needs a valid license. Live locate (feature 6) and SMS locate (feature 5) are
            // offered as choices. When neither is supported, no dialog opens and the tap just
            // returns.
            case R.drawable.action_device_access_location_found:
               if (TRSWApplication.getLicenseManager().isValid()) {
                  if (mTarget != null) {
                     final TargetService aTargetService = TRSWApplication.getTargetService();
                     if (aTargetService != null) {
                        final ArrayList<String> list = new ArrayList<>();

                        final boolean useLiveLocate = aTargetService.isFeatureSupported(mTarget,
                           6);
                        final boolean useSmsLocate = aTargetService.isFeatureSupported(mTarget,
                           5);

                        if (useLiveLocate) {
                           list.add(getString(
                              R.string.general_locate_live,
                              getString(R.string.general_live_service_name)));
                        }
                        if (useSmsLocate)
                           list.add(getString(R.string.general_locate_sms));

                        if (list.size() > 0)
                           showLocateDialog(list);
                     }
                     else {
                        if (TrackerConstants.loggingEnabled)
                           log.error(
                              "onItemClick() TargetService is null");
                     }

                     return;
                  }
               }
               else
                  startActivity(new AlertIntent(this,
                     12));
               break;
            // Configuration commands are blocked in restricted mode; an info dialog is shown
            // instead.
            case R.drawable.action_device_access_battery:
               if (!restrictedMode) {
                  if (mTarget != null) {
                     intent = new Intent(
                        getApplicationContext(),
                        ConfigurationCommandsActivity.class);
                     intent.putExtra("targetId",
                        mTarget.getTargetId());
                     startActivity(intent);
                     return;
                  }
               }
               else {
                  final MultiChoiceDialogFragment dialog2 = MultiChoiceDialogFragment
                     .newInstance(
                        getString(R.string.general_restricted_mode),
                        getString(R.string.general_restricted_mode_info),
                        getString(R.string.general_ok));
                  showFragmentOrDefer(dialog2, "errorDialog");
               }
               break;
            // Live registration. A title starting with "+3725" or "+3728" opens registration at
            // once with two fixed operator entries and travelSim true, and only when the target
            // has a label. Any other number goes through the country-code lookup below.
            case R.drawable.action_device_access_new_account:
               if (mTarget != null
                  && mTarget.getTitle() != null) {
                  if (mTarget.getTitle().startsWith(
                     "+3725")
                     || mTarget
                     .getTitle()
                     .startsWith(
                        "+3728")) {
                     // in Estonia
                     final ArrayList<Bundle> bundles = new ArrayList<>();
                     intent = new Intent(
                        getApplicationContext(),
                        TargetLiveRegistrationActivity.class);
                     final Bundle b = new Bundle();
                     String registrationName = mTarget
                        .getLabel();
                     if (registrationName != null) {
                        registrationName = replaceUmlauts(registrationName);

                        b.putString("country",
                           "All: International roaming SIMs");
                        b.putString("name",
                           "Travel SIM");
                        b.putString("APN",
                           "send.ee");
                        b.putString("oid",
                           "520");
                        bundles.add(b);

                        final Bundle b2 = new Bundle();
                        b2.putString("country",
                           "All: International roaming SIMs");
                        b2.putString("name",
                           "Travel SIM Elisa");
                        b2.putString("APN",
                           "internet");
                        b2.putString("oid",
                           "541");
                        bundles.add(b2);

                        intent.putExtra(
                           "targetId",
                           mTarget
                              .getTargetId());
                        intent.putExtra(
                           "suggestedname",
                           registrationName);
                        intent.putExtra(
                           "iapList",
                           bundles);
                        intent.putExtra(
                           "travelSim",
                           true);

                        startActivity(intent);
                     }
                  }
                  else {
                     final TargetService aTargetService = TRSWApplication
                        .getTargetService();
                     if (aTargetService != null) {
                        // The country code comes from the target's number first, then from the
                        // first three digits of the phone's network operator. For example, the
                        // operator string "12345" gives 123. A short or unparsable operator string
                        // throws, and the catch keeps -1.
                        int mcc = TrackerConstants
                           .countryCodeOf(mTarget
                              .getTitle());

                        if (mcc == -1) {
                           final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                           if (manager != null) {
                              final String operator = manager
                                 .getNetworkOperator();
                              if (operator != null) {
                                 try {
                                    mcc = Integer
                                       .parseInt(operator
                                          .substring(
                                             0,
                                             3));
                                 }
                                 catch (final Exception e) {
                                    mcc = -1;
                                 }
                              }
                           }
                        }

                        // fall back to country code 244
                        if (mcc == -1
                           || mcc == 310)
                           mcc = 244;

                        // custom device types fetch the operator
                        // list from the server
                        final boolean isCustomDevice = aTargetService
                           .getTargetProfile(
                              mTarget
                                 .getDeviceType())
                           .isCustomDevice();
                        // Custom devices fetch the operator list from the server, and case 221 of
                        // handleBroadcast opens registration when an "iapList" arrives. Other
                        // devices open registration directly without an operator list.
                        if (isCustomDevice) {
                           showProgressDialog(getString(R.string.progress_loading));
                           startService(new GetServerOperatorsIntent(
                              this, String
                              .valueOf(mcc)));
                        }
                        else {
                           intent = new Intent(
                              getApplicationContext(),
                              TargetLiveRegistrationActivity.class);
                           String registrationName = mTarget
                              .getLabel();
                           registrationName = replaceUmlauts(registrationName);

                           intent.putExtra("targetId", mTarget.getTargetId());
                           intent.putExtra("suggestedname", registrationName);

                           startActivity(intent);
                        }
                     }
                     else {
                        if (TrackerConstants.loggingEnabled)
                           log.error(
                              "onItemClick() TargetService is null");
                     }
                  }
               }
               break;
            // Settings are blocked in restricted mode. Type 16 opens
            // MyLocationTargetEditorActivity without a target id; every other type opens the
            // editor for this target.
            case R.drawable.action_settings:
               if (mTarget != null) {
                  if (!restrictedMode) {
                     if (mTarget.getType() != 16) {
                        intent = new Intent(
                           getApplicationContext(),
                           TargetEditorActivity.class);
                        intent.putExtra(
                           "targetId",
                           mTarget
                              .getTargetId());
                        startActivity(intent);
                     }
                     else
                        startActivity(new Intent(
                           this,
                           MyLocationTargetEditorActivity.class));
                  }
                  else {
                     final MultiChoiceDialogFragment dialog3 = MultiChoiceDialogFragment
                        .newInstance(
                           getString(R.string.general_restricted_mode),
                           getString(R.string.general_restricted_mode_info),
                           getString(R.string.general_ok));
                     showFragmentOrDefer(dialog3, "errorDialog");
                  }

                  return;
               }
               break;
            // Needs a valid license. When live is offline, the alert uses request code 1, so
            // closing it starts a login in onActivityResult.
            case R.drawable.action_social_share:
               final LiveService liveService = TRSWApplication.getLiveService();
               if (TRSWApplication.getLicenseManager().isValid()) {
                  if (liveService.isLoggedIn()) {
                     showShareDialog();
                  }
                  else {
                     startActivityForResult(new AlertIntent(this, 1,
                        getString(R.string.note_live_offline_logging_in), null),
                        1);
                  }
               }
               else
                  startActivity(new AlertIntent(this,
                     12));
               break;
            // The area id comes from the target's JSON data. When "areaId" is missing, getString
            // throws, the not-found alert is shown and areaId stays null, so no search starts.
            // Otherwise updatingArea is set before the search so case 105 of handleBroadcast does
            // not finish the activity meanwhile.
            case R.drawable.ic_action_refresh:
               if (mTarget != null) {
                  final JSONObject data = mTarget
                     .getData();
                  if (data != null) {
                     String areaId = null;
                     try {
                        areaId = data.getString("areaId");
                     }
                     catch (final JSONException e) {
                        startActivity(new AlertIntent(this,
                           1, getString(R.string.general_area_oma_riista_not_found), null));
                     }
                     if (areaId != null) {
                        updatingArea = true;
                        showProgressDialog(getString(R.string.progress_searching));
                        startService(new SearchFromOmaRiistaIntent(this, areaId));
                     }

                  }

               }
               break;
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:

            Intent intent;
            // Returns to the activity named by "caller", or to TargetsPagerFragmentActivity when
            // no caller was given or its class cannot be loaded.
            try {
               intent = new Intent(this,
                  callerName != null ? Class
                     .forName(callerName)
                     : TargetsPagerFragmentActivity.class);
            }
            catch (final ClassNotFoundException e) {
               intent = new Intent(
                  this,
                  TargetsPagerFragmentActivity.class);
            }

            intent.putExtra("mode", mode);
            if (mTarget != null)
               intent.putExtra("targetType",
                  mTarget.getType());

            // Only observation targets (types 1024 and 2056) pass the book id and form back, each
            // only when set.
            if (mTarget != null
               && (mTarget.isType(1024) || mTarget
               .isType(2056))) {
               if (bookId != -1)
                  intent.putExtra("bookId", bookId);
               if (mForm != null)
                  intent.putExtra("form", (Parcelable) mForm);
            }

            if (groupName != null)
               intent.putExtra("groupName",
                  groupName);

            // CLEAR_TOP brings an existing instance of the target activity forward and closes the
            // activities above it instead of stacking a new copy; finish then closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
            return true;
         case R.id.menuitem_remove:
            // Removal is offered only for targets with a label; TargetOptionsActivityClosure4
            // handles the yes or no answer.
            if (mTarget != null && mTarget.getLabel() != null) {
               String question = getString(R.string.confirm_remove_target,
                  mTarget.getLabel());
               
               if (mTarget.isType(1024) || mTarget.isType(2056)){
                  boolean hasBeenDownloaded = false;
                  if(mTarget.getObservation() != null){
                     final Hashtable<String, String> values = mTarget.getObservation().getValues();
                     if (values != null && values.containsKey("geom"))
                        hasBeenDownloaded = true;
                  }
                  
                  // The note about removal from the server is added for an observation target that
                  // has an observation without a "geom" value and whose status is not 10000.
                  if (!hasBeenDownloaded && mTarget.getObservation() != null && mTarget.getObservation().getStatus() != 10000)
                     question += "\n\n"+getString(R.string.general_info_target_removed_from_server);
               }

               final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment
                  .newInstance(
                     getString(R.string.general_delete),
                     question,
                     getString(R.string.general_yes),
                     getString(R.string.general_no));
               dialog.setListener(new TargetOptionsActivityClosure4(this));
               showFragmentOrDefer(dialog, "removeDialog");
            }

            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   private void showLocateDialog(final ArrayList<String> options) {
      // The dialog needs an array; index order matches the options list, so "which" indexes the
      // list directly.
      final String items[] = new String[options.size()];
      for (int i = 0; i < items.length; i++)
         items[i] = options.get(i);

      final SingleChoiceDialog dialog = SingleChoiceDialog
         .newAutoDismissChoice(
            getString(R.string.general_locate),
            items,
            -1,
            getString(R.string.general_cancel));
      dialog.setChoiceListener(
         new SingleChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoiceSelected(
               int which) {
               // The choice is identified by comparing its text, ignoring case, with the same
               // strings that the locate case of onItemClick built, so both places must format
               // them the same way.
               final String selectedOption = options.get(which);
               if (selectedOption
                  .equalsIgnoreCase(getString(
                     R.string.general_locate_live,
                     getString(R.string.general_live_service_name)))) {
                  // Live locate goes through the live handler, which needs the target as a
                  // TrackerBase. When live is offline, an alert with request code 1 leads to a
                  // login in onActivityResult.
                  if (TRSWApplication
                     .getLiveService()
                     .isLoggedIn()) {
                     TRSWApplication.getTargetService().getLiveHandler()
                        .locate((TrackerBase) mTarget);
                  } else {
                     startActivityForResult(new AlertIntent(
                        TargetOptionsActivity.this,
                        1,
                        getString(R.string.note_live_offline_logging_in), null), 1);
                  }
               }
               else if (selectedOption
                  .equalsIgnoreCase(getString(R.string.general_locate_sms))) {
                  // SMS locate opens the alert of type 26 with the phone number (target title),
                  // device type, publish name and software version.
                  final Bundle bundle = new Bundle();
                  bundle.putString(
                     "phonenumber",
                     mTarget
                        .getTitle());
                  bundle.putInt(
                     "devicetype",
                     mTarget
                        .getDeviceType());
                  bundle.putString(
                     "publishname",
                     mTarget.getName());
                  final AlertIntent intent = new AlertIntent(
                     TargetOptionsActivity.this,
                     26,
                     bundle);
                  intent.putExtra(
                     "swVersion",
                     mTarget.getDeviceProfile()
                        .getSoftwareVersion());
                  startActivity(intent);
               }
            }

         });
      showFragmentOrDefer(dialog, "selectLocationTypeDialog");
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The target menu, which holds the remove item, is inflated only for targets other than type
      // 16 that are either not shared or owned by this user.
      if (mTarget != null
         && !mTarget.isType(16)) {
         if (!mTarget.isShared() || mTarget.isOwner()){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.target_menu, menu);
         }
      }
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Linear search for the first form field whose name equals the key; returns its label, or null
    * without a form, fields or match.
    */
   private String findFieldValue(String elementId) {
      if (mForm != null) {
         final ArrayList<FormField> fields = mForm.getFields();
         if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
               final FormField f = fields.get(i);
               if (f != null && f.getName().equals(elementId)) {
                  return f.getLabel();
               }
            }
         }
      }

      return null;
   }

   /**
    * Same search as findFieldValue, returning the field's input type, or -1 when nothing matches.
    */
   private int findFieldType(String elementId) {
      if (mForm != null) {
         final ArrayList<FormField> fields = mForm.getFields();
         if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
               final FormField f = fields.get(i);
               if (f != null && f.getName().equals(elementId)) {
                  return f.getInputType();
               }
            }
         }
      }

      return -1;
   }

   private void showShareDialog() {
      String title = null;
      String[] options = null;
      // Types 1 and 16 get a "send" dialog with a single choice; types 4, 5, 6 and 7 get a "share"
      // dialog that can also pick groups.
      if (mTarget.isType(1)
      || mTarget
         .isType(16)) {
         title = getString(R.string.general_send);
         options = new String[] { getString(R.string.general_select_from_targets) };
      }
      else if (mTarget.isType(4)
      || mTarget.isType(6)
      || mTarget.isType(5)
      || mTarget
         .isType(7)) {
         title = getString(R.string.general_share);
         options = new String[] {
            getString(R.string.general_select_from_targets),
            getString(R.string.general_select_from_groups) };
      }

      final SingleChoiceDialog dialog = SingleChoiceDialog
         .newAutoDismissChoice(
            title,
            options,
            -1,
            getString(R.string.general_cancel));
      dialog.setChoiceListener(
         new SingleChoiceDialog.OnChoiceListener() {

            @Override
            public void onChoiceSelected(
               int which) {
               // Choice 0 repeats the type test to pick the send or share-target dialog. Choice 1
               // exists only in the two-option share dialog and opens group sharing.
               switch (which) {
                  case 0:
                     if (mTarget
                        .isType(1)
                        || mTarget
                        .isType(16)) {
                        showSendDeviceDialog();
                     }
                     else if (mTarget
                        .isType(4)
                        || mTarget
                        .isType(6)
                        || mTarget
                        .isType(5)
                        || mTarget
                        .isType(7)) {
                        showShareTargetDialog();
                     }
                     break;
                  case 1:
                     showShareToGroupDialog();
                     break;
               }
            }

         });
      showFragmentOrDefer(dialog, "selectDialog");
   }

   private void showBeeberDialog() {
      final TargetService targetService = TRSWApplication.getTargetService();
      if (targetService != null) {
         // Dialog entries are the "beeberTitleFi" strings of the service's bundles, in the same
         // order, so "which" selects the matching bundle.
         final ArrayList<Bundle> beeberBundles = targetService
            .getBundles();
         final String[] bundleNames = new String[beeberBundles
            .size()];
         for (int i = 0; i < beeberBundles.size(); i++) {
            bundleNames[i] = beeberBundles.get(i)
               .getString("beeberTitleFi");
         }

         final SingleChoiceDialog dialog = SingleChoiceDialog
            .newAutoDismissChoice(
               getString(R.string.general_dog_beeber),
               bundleNames,
               -1,
               getString(R.string.general_cancel));
         dialog.setChoiceListener(
            new SingleChoiceDialog.OnChoiceListener() {

               @Override
               public void onChoiceSelected(
                  int which) {
                  final Bundle beeberBundle = beeberBundles.get(which);
                  ArrayList<Bundle> beeberSounds = beeberBundle
                     .getParcelableArrayList("beeberSounds");
                  // The sample batch built from the chosen bundle's "beeberSounds" is stamped 10
                  // units after the current server time. It goes through the live handler when
                  // live is logged in, otherwise by SMS to the target's number.
                  String batch = TtpMessageEncoder
                     .buildSampleBatch(
                        TRSWApplication
                           .getServerTime() + 10,
                        beeberSounds);

                  final LiveService ls = TRSWApplication
                     .getLiveService();
                  if (ls != null && ls.isLoggedIn())
                     TRSWApplication.getTargetService()
                        .getLiveHandler()
                        .sendSampleBatch(
                           (TrackerBase) mTarget,
                           batch);
                  else {
                     final Intent intent = new SendSMSIntent(
                        TargetOptionsActivity.this,
                        mTarget.getTitle(),
                        batch,
                        mTarget.getDeviceType(),
                        mTarget.getName(),
                        21);
                     startService(intent);
                  }
               }

            });
         showFragmentOrDefer(dialog, "selectDialog");
      }
   }

   private static String replaceUmlauts(String text) {
      // Null stays null. Each table pair replaces every occurrence of its sequence, in table
      // order; text without any of the sequences is returned unchanged.
      if (text == null)
         return null;
      String result = text;
      for (int i = 0; i < UmlautMap.length; i++)
         result = result.replace(UmlautMap[i][0],
            UmlautMap[i][1]);
      return result;
   }

   /** Asks whether the target should be deregistered from the live service. **/
   static void showDeregisterChoiceDialog(TargetOptionsActivity activity) {
      // Option index 0 keeps the target registered and index 1 deregisters it;
      // TargetOptionsActivityClosure6 receives the chosen index.
      final String[] options = {
         activity.getString(R.string.general_dont_deregister_target),
         activity.getString(R.string.general_deregister_target) };
      final SingleChoiceDialog dialog = SingleChoiceDialog
         .newPositiveNegativeChoice(
            activity.getString(R.string.confirm_deregister_live,
               activity.getString(R.string.general_live_service_name)),
            options,
            activity.getString(R.string.general_ok),
            activity.getString(R.string.general_cancel));
      dialog.setChoiceListener(new TargetOptionsActivityClosure6(activity));
      activity.showFragmentOrDefer(dialog, "deregisterTargetFromLiveDialog");
   }

   /** Confirms deregistering the device from the live service. **/
   static void showConfirmDeregisterDialog(TargetOptionsActivity activity) {
      // Yes or no confirmation with a warning text; TargetOptionsActivityClosure3 acts on the
      // answer.
      final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment
         .newInstance(
            activity.getString(R.string.confirm_deregister_live,
               activity.getString(R.string.general_live_service_name)),
            activity.getString(R.string.confirm_deregister_live_warning,
               activity.getString(R.string.general_live_service_name)),
            activity.getString(R.string.general_yes),
            activity.getString(R.string.general_no));
      dialog.setListener(new TargetOptionsActivityClosure3(activity));
      activity.showFragmentOrDefer(dialog, "alertDialogConfirmDeregisterDevice");
   }

   /** Asks whether owner rights are given along with the sent target. **/
   static void showOwnerRightsDialog(TargetOptionsActivity activity, String value) {
      // The value is passed unchanged to TargetOptionsActivityOwnerRightsCallback together with
      // the user's answer.
      final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment
         .newInstance(
            activity.getString(R.string.general_send),
            activity.getString(R.string.confirm_give_owner_rights),
            activity.getString(R.string.general_yes),
            activity.getString(R.string.general_no));
      dialog.setListener(new TargetOptionsActivityOwnerRightsCallback(activity, value));
      activity.showFragmentOrDefer(dialog, "selectPasswdTypeDialog");
   }

   private void showSendDeviceDialog() {
      final ArrayList<String> names = new ArrayList<>();
      // Receivers are the type-2 targets with a live-registered device profile. names and
      // receiverTargets are filled together, so a dialog index matches the same index in the list
      // given to the listener.
      final List<BaseTarget> phoneTargets = TRSWApplication
         .getTargetService()
         .getTargets(2);
      final List<BaseTarget> receiverTargets = new ArrayList<>();
      for (final BaseTarget t : phoneTargets)
         if (t.getDeviceProfile() != null
            && t.getDeviceProfile().isLiveRegistered()) {
            names.add(t.getLabel());
            receiverTargets.add(t);
         }

      final MultiSpinnerDialogFragment dialog = MultiSpinnerDialogFragment
         .newInstance(
            getString(R.string.general_send),
            names,
            getString(R.string.general_add_receiver),
            getString(R.string.general_ok),
            getString(R.string.general_cancel));
      dialog.setListener(new TargetOptionsActivitySendDeviceListener(this, receiverTargets));
      showFragmentOrDefer(dialog, "sendDeviceDialog");
   }

   private void showShareTargetDialog() {
      final ArrayList<String> names = new ArrayList<>();
      // Same receiver selection as showSendDeviceDialog, with the share title and
      // TargetOptionsActivityShareTargetListener.
      final List<BaseTarget> phoneTargets = TRSWApplication
         .getTargetService()
         .getTargets(2);
      final List<BaseTarget> receiverTargets = new ArrayList<>();
      for (final BaseTarget t : phoneTargets)
         if (t.getDeviceProfile() != null
            && t.getDeviceProfile().isLiveRegistered()) {
            names.add(t.getLabel());
            receiverTargets.add(t);
         }

      final MultiSpinnerDialogFragment dialog = MultiSpinnerDialogFragment
         .newInstance(
            getString(R.string.general_share),
            names,
            getString(R.string.general_add_receiver),
            getString(R.string.general_ok),
            getString(R.string.general_cancel));
      dialog.setListener(new TargetOptionsActivityShareTargetListener(this, receiverTargets));
      showFragmentOrDefer(dialog, "shareTargetDialog");
   }

   private void showShareToGroupDialog() {
      final ArrayList<String> names = new ArrayList<>();
      final List<Group> targetGroups = TRSWApplication
         .getTargetService()
         .getGroups();
      final List<Group> receiverGroups = new ArrayList<>();
      // Groups already listed in the target's group data are left out. names and receiverGroups
      // are filled together, so a dialog index matches the same index in the list given to the
      // listener.
      final ArrayList<Integer> deviceGroups = mTarget
         .getGroupData()
         .getGroupIds();
      for (final Group t : targetGroups)
         if (!deviceGroups.contains(Integer
            .valueOf(t
               .getId()))) {
            names.add(t.getName());
            receiverGroups.add(t);
         }
      final MultiSpinnerDialogFragment dialog = MultiSpinnerDialogFragment
         .newInstance(
            getString(R.string.general_share),
            names,
            getString(R.string.general_add_receiver),
            getString(R.string.general_ok),
            getString(R.string.general_cancel));
      dialog.setListener(new TargetOptionsActivityShareToGroupListener(this, receiverGroups));
      showFragmentOrDefer(dialog, "shareTargetTpGroupDialog");
   }

   /**
    * Maps an option's string id to the drawable id stored in "img". onItemClick's switch depends
    * on this mapping, so a new option needs both a case here and a case there. Unknown ids give
    * -1, which does nothing when tapped.
    */
   private static int iconForTitle(int i) {
      switch (i) {
         case R.string.general_show_on_map:
            return R.drawable.action_location_map;
         case R.string.general_tracking_and_alarms:
            return R.drawable.action_device_access_time;
         case R.string.general_call:
            return R.drawable.action_device_access_call;
         case R.string.general_instant_message:
            return R.drawable.action_content_new_email;
         case R.string.general_register:
            return R.drawable.action_device_access_new_account;
         case R.string.general_route_info:
            return R.drawable.action_location_directions;
         case R.string.general_tracker_sim:
            return R.drawable.device_access_accounts;
         case R.string.general_tele2_sim:
            return R.drawable.device_access_accounts2;
         case R.string.general_dog_beeber:
            return R.drawable.ic_audio_vol;
         case R.string.general_sound_clip:
            return R.drawable.ic_voicemail_black_24dp;
         case R.string.general_configuration_commands:
            return R.drawable.action_device_access_battery;
         case R.string.general_settings_live_and_screen:
            return R.drawable.action_settings;
         case R.string.general_info:
         case R.string.general_track_info:
            return R.drawable.action_about;
         case R.string.general_locate:
            return R.drawable.action_device_access_location_found;
         case R.string.general_share:
         case R.string.general_send:
            return R.drawable.action_social_share;
         case R.string.general_delete:
            return R.drawable.action_content_discard;
         case R.string.general_refresh:
            return R.drawable.ic_action_refresh;
      }
      return -1;
   }
}
