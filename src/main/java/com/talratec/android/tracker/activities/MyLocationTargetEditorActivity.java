/*
 * Lists the user's own live-profile settings and lets them be edited. The rows are the shared
 * name, location sharing, full name, viewer password, phone number, groups and GPS-timestamp
 * handling. onResume takes the target from the TargetService and fills the list; each row's title
 * is a string resource and its text comes from getFieldDescription. Tapping a row opens a dialog,
 * but only while the live service reports status 1, and confirming that dialog starts a service
 * intent such as SetUserDataIntent, UpdateMyLiveData or AskVerificationCodeIntent. The results
 * come back as broadcasts, which handleBroadcast dispatches by numeric id to dismiss progress,
 * refresh the list or continue the phone-number verification. The shared target field must be set
 * by onResume before any click or broadcast is handled.
 */
package com.talratec.android.tracker.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.licenses.intents.SendRegistrationIntent;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.AskVerificationCodeIntent;
import com.talratec.android.tracker.live.intents.PhonenumberVerificationIntent;
import com.talratec.android.tracker.live.intents.SetUserDataIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import com.talratec.android.tracker.target.model.BaseTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows you a list containing basic information about yourself (publishname, fullname etc).
 *
 */
public class MyLocationTargetEditorActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {
  /**
   * log is null whenever logging is disabled, so every use of it is guarded by
   * TrackerConstants.loggingEnabled.
   */
  final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("FirstLoginActivity") : null;
  /**
   * Holds the verification-code dialog; a new one is created each time broadcast id 288 reports
   * success.
   */
  private EditDialog verificationDialog = null;
  /**
   * Holds the string resource ids of the rows in display order. populateList rebuilds it, so entry
   * a corresponds to list position a.
   */
  private final ArrayList<Integer> settingIds = new ArrayList<>();
  private ListView listView;
  /**
   * Opened in onCreate on the private "GeneralPreferences" file; the GPS-timestamp choice writes
   * to it.
   */
  SharedPreferences prefs = null;

  /**
   * Stays null until onResume loads it from TargetService.getTargetRepository();
   * getFieldDescription and every click handler dereference it.
   */
  BaseTarget target = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.list);

    listView = (ListView) findViewById(android.R.id.list);
    Toolbar toolbar = findViewById(R.id.my_toolbar);

    setSupportActionBar(toolbar);
    toolbar.showOverflowMenu();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.general_user_info));

    prefs = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);

    listView.setTextFilterEnabled(true);
    listView.setOnItemClickListener(this);

    // Adds to the inherited intentFilter the four actions whose broadcasts this screen reacts to.
    intentFilter.addAction("com.talratec.android.live.SET_USERDATA");
    intentFilter.addAction("com.talratec.android.target.UPDATE_MY_LOCATION_LIVEDATA");
    intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_ASK_VERIFICATION_CODE");
    intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_PHONENUMBER_VERFIFICATION");
  }

  @Override
  public final boolean handleBroadcast(final int id, final Context context, Intent intent) {
    // The base class gets the first chance at every broadcast; if it consumes one, the cases below
    // never run.
    if (super.handleBroadcast(id, context, intent)) {
      return true;
    }

    switch (id) {
      // Closes the progress dialog and rebuilds the list, so the descriptions show the stored data
      // as it now stands.
      case 102:
        dismissProgress();
        populateList();
        return true;
      case 288: {
        // A missing "success" extra defaults to true, so only an explicit false skips the
        // code-entry dialog and shows the error instead.
        final boolean success = intent.getBooleanExtra("success", true);
        dismissProgress();
        if (success) {
          // The phone number is captured for the listener, which sends it along with the entered
          // code and also passes it to the error alert.
          final String stringExtra = intent.getStringExtra("phonenumber");
          verificationDialog =
                  EditDialog.newDialog(getString(R.string.general_enter_verification_number),
                          "", "", getString(R.string.general_ok), getString(R.string.general_cancel));
          verificationDialog.setListener(new EditResultListener() {
            @Override
            public void onTextConfirmed(String text, String tag) {
              String error = null;
              final String s = stringExtra;

              // the verification code has exactly five characters
              boolean valid = !(text == null || text.length() == 0 || text.trim().length() != 5);

              if (!valid) {
                // The error code 32769 is also used as the request code of the alert activity.
                error = LicenseManager.getErrorMessage(32769, MyLocationTargetEditorActivity.this);
                if (TrackerConstants.loggingEnabled) {
                  log.error("RegistrationActivity.handleError() code=" + 32769 + " msg=" + error);
                }

                if (error != null) {
                  if (s != null) {
                    startActivityForResult(new AlertIntent(MyLocationTargetEditorActivity.this, 1, error, s), 32769);
                  } else {
                    startActivityForResult(new AlertIntent(MyLocationTargetEditorActivity.this, 1, error, null), 32769);
                  }
                }
              } else {
                // The progress dialog stays up until a later broadcast dismisses it.
                showProgressDialog(getString(R.string.general_search));
                startService(new PhonenumberVerificationIntent(MyLocationTargetEditorActivity.this, s, text));
              }
            }
          });
          verificationDialog.show(getSupportFragmentManager(), "openVerificationDialog");
        } else {
          startActivity(new AlertIntent(MyLocationTargetEditorActivity.this, 1,
                  LiveErrorMessages.getLiveErrorMessage(MyLocationTargetEditorActivity.this, intent.getIntExtra("errorReason", -1)), null));
        }
      }
      // The broadcast counts as handled whether or not the request succeeded.
      return true;
      case 215: {
        // A missing errorReason reads as -1 and is treated like any other error, so only 0 counts
        // as success.
        final int errorReason = intent.getIntExtra("errorReason", -1);
        if (errorReason == 0) {
          Bundle bundle = intent.getBundleExtra("userData");
          // The returned user data is applied only when the bundle is non-empty and its
          // publishname equals the stored publish name, ignoring case.
          if (bundle != null && bundle.size() > 0) {
            final String publishname = bundle.getString("publishname");
            if (publishname.equalsIgnoreCase(target.getLiveData().getPublishName())) {
              TRSWApplication.getTargetService().startService(new UpdateMyLiveData(MyLocationTargetEditorActivity.this, bundle));
            }
          }
        } else {
          dismissProgress();

          // The alert text is chosen from errorReason, and the alert also receives the broadcast's
          // publishname; its request code is -1.
          final String error2 = LiveErrorMessages.getGroupErrorMessage(MyLocationTargetEditorActivity.this, errorReason);

          startActivityForResult(new AlertIntent(MyLocationTargetEditorActivity.this, 1, error2, intent.getStringExtra("publishname")), -1);
        }
      }
      return true;
      case 298: {
        // A null "permresults" means no number came back, and then nothing is sent.
        final String number = intent.getStringExtra("permresults");
        if (number != null) {
          // The verified number is written into the existing user-data bundle and resent. An empty
          // bundle skips this resend, but the registration below is still sent.
          Bundle bundle = target.getLiveData().getUserData();
          if (bundle != null && bundle.size() > 0) {
            bundle.putString("phonenumber", number);
            startService(new SetUserDataIntent(MyLocationTargetEditorActivity.this, bundle));
          }

          // The registration data is passed by position: slot 0 carries the registration code and
          // slot 2 the verified number, while the other slots stay null.
          final String[] item = new String[5];
          item[0] = TRSWApplication.getLicenseManager().getRegCode();
          item[1] = null;
          item[2] = number; // phonenumber
          item[3] = null;
          item[4] = null;
          Intent regIntent = new SendRegistrationIntent(MyLocationTargetEditorActivity.this, item);
          regIntent.putExtra("transferRegistation", false);
          startService(regIntent);
        }
      }
      return true;
      default:
        return false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Without the target service there is no target to describe, so the screen closes instead of
    // showing an empty list.
    TargetService targetSvc = TRSWApplication.getTargetService();
    if (targetSvc != null) {
      target = targetSvc.getTargetRepository();
      populateList();
    } else {
      finish();
    }
  }

  /**
   * Rebuilds the rows from scratch on every call; it runs from onResume and after broadcast id
   * 102.
   */
  private void populateList() {
    List<Map<String, String>> data = new ArrayList<>();
    settingIds.clear();

    // This order is the display order. A new row needs its id added here, plus a branch in
    // getFieldDescription and one in onItemClick.
    settingIds.add(R.string.general_share_name);
    settingIds.add(R.string.general_share_my_location);
    settingIds.add(R.string.general_full_name);
    settingIds.add(R.string.general_viewer_password);
    settingIds.add(R.string.general_phone_number);
    settingIds.add(R.string.general_groups);
    settingIds.add(R.string.general_target_ignore_gps_tmestamp);

    for (int a = 0; a < settingIds.size(); a++) {
      Map<String, String> datum = new HashMap<>();
      // Each row map holds "title" and "desc". The from and to arrays below bind these, in that
      // order, to text1 and text2 of simple_list_item_2.
      datum.put("title", getString(settingIds.get(a)));
      String text = getFieldDescription(settingIds.get(a));
      datum.put("desc", text);
      data.add(datum);
    }

    String [] from = {"title", "desc"};
    int [] to = {android.R.id.text1, android.R.id.text2};

    // Now create a simple adapter and add it to the ListView
    SimpleAdapter listAdapter = new SimpleAdapter(MyLocationTargetEditorActivity.this, data, android.R.layout.simple_list_item_2, from, to);

    listView.setAdapter(listAdapter);
  }

  /**
   * The parameter is a string resource id, not a list index; an id matched by no branch yields an
   * empty description.
   */
  private String getFieldDescription(int position) {
    String desc = "";
    if (position == R.string.general_share_name) {
      desc = target.getLiveData().getPublishName();
    } else if (position == R.string.general_full_name) {
      desc = target.getLiveData().getFullName();
    } else if (position == R.string.general_viewer_password) {
      desc = target.getLiveData().getViewerPassword();
    } else if (position == R.string.general_phone_number) {
      // The phone-number row shows target.getTitle() rather than a live-data field.
      desc = target.getTitle();
    } else if (position == R.string.general_share_my_location) {
      desc = target.getLiveData().isShareLocation() ? getString(R.string.general_share_on) : getString(R.string.general_share_off);
    } else if (position == R.string.general_target_ignore_gps_tmestamp) {
      desc = target.getLiveData().isIgnoreGpsTime() ? getString(R.string.general_on) : getString(R.string.general_off);
    } else if (position == R.string.general_groups) {
      ArrayList<Integer> ids = target.getGroupIds();
      // buf is null only when there are no group ids, and then the loop doesn't run, so buf is
      // never dereferenced while null.
      StringBuffer buf = ids.size() > 0 ? new StringBuffer() : null;
      Group grp = null;
      TargetService service = TRSWApplication.getTargetService();

      for (int a = 0; a < ids.size(); a++) {
        // A group is skipped when the service is missing, its id is unknown or its name is null.
        if (service != null) {
          grp = service.getGroupById(ids.get(a));
        } else {
          grp = null;
        }

        if (grp != null && grp.getName() != null) {
          buf.append(grp.getName());
          buf.append(",");
        }
      }

      if (buf != null && buf.length() > 0) {
        // The trailing comma is dropped: the groups "A" and "B" build "A,B," and end as "A,B". If
        // no group resolves, the row shows "-".
        buf.deleteCharAt(buf.length() - 1);
        desc = buf.toString();
      } else {
        desc = "-";
      }
    }
    return desc;
  }

  @Override
  public void onItemClick(AdapterView<?> l, View v, int position, long id) {
    // The handler is chosen by comparing the row's displayed title with the current strings,
    // ignoring case, not by looking up settingIds.
    HashMap<String, String> item = (HashMap<String, String>) l.getAdapter().getItem(position);
    String title = item.get("title");
    String desc = item.get("desc");

    // Edits are only possible while the live service status is 1; at any other status a click does
    // nothing.
    if (item != null && TRSWApplication.getLiveService().getStatus() == 1) {
      if (title.equalsIgnoreCase(getString(R.string.general_full_name))) {
        // The first argument selects the field in showEditDialog: 1 is the full name, 2 the viewer
        // password.
        showEditDialog(1, desc);
      } else if (title.equalsIgnoreCase(getString(R.string.general_viewer_password))) {
        showEditDialog(2, desc);
      } else if (title.equalsIgnoreCase(getString(R.string.general_phone_number))) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MyLocationTargetEditorActivity.this);

        alert.setTitle(MyLocationTargetEditorActivity.this.getString(R.string.general_enter_phone_number));
        alert.setMessage(MyLocationTargetEditorActivity.this.getString(R.string.general_enter_phone_number_help));

        LinearLayout lLayout = new LinearLayout(MyLocationTargetEditorActivity.this);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are given in pixels, not density-independent units.
        lParams.setMargins(50, 0, 50, 0);
        final EditText text = new EditText(MyLocationTargetEditorActivity.this);

        text.setInputType(InputType.TYPE_CLASS_PHONE);
        text.setRawInputType(InputType.TYPE_CLASS_PHONE|InputType.TYPE_CLASS_PHONE);
        text.setLayoutParams(lParams);
        text.setGravity(Gravity.TOP | Gravity.LEFT);

        text.setText(desc);

        lLayout.addView(text, lParams);
        alert.setView(lLayout);

        alert.setPositiveButton(MyLocationTargetEditorActivity.this.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            String error = null;
            boolean valid = true;
            // the number must be in international format,
            // starting with '+' or '00'
            String enteredText = text.getText().toString();

            // Trimmed text of length 5 through 25 passes this step. Because the raw text is at
            // least as long as the trimmed text, the substring(0, 2) call below can't go out of
            // range. For example, "+4912345" and "0049123" are accepted, while "4912345" is
            // rejected.
            if (enteredText == null || enteredText.length() == 0 || enteredText.trim().length() < 5 || enteredText.trim().length() > 25) {
              valid = false;
            } else if (enteredText.charAt(0) != '+' && !enteredText.substring(0, 2).equals("00")) {
              valid = false;
            }

            if (!valid) {
              // The error code 32768 is also used as the request code of the alert activity.
              error = LicenseManager.getErrorMessage(32768, MyLocationTargetEditorActivity.this);
              if (TrackerConstants.loggingEnabled) {
                log.error("RegistrationActivity.handleError() code=" + 32768 + " msg=" + error);
              }

              if (error != null) {
                startActivityForResult(new AlertIntent(MyLocationTargetEditorActivity.this, 1, error, null), 32768);
              }
            } else {
              showProgressDialog(getString(R.string.general_search));
              // The untrimmed text is sent. The result arrives later as a broadcast, which opens
              // the code-entry dialog.
              startService(new AskVerificationCodeIntent(MyLocationTargetEditorActivity.this, text.getText().toString()));
            }
          }
        });

        alert.setNegativeButton(MyLocationTargetEditorActivity.this.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // nothing
          }
        });

        alert.show();

      } else if (title.equalsIgnoreCase(getString(R.string.general_share_my_location))) {
        final String[] data = {getString(R.string.general_share_on), getString(R.string.general_share_off)};
        // The default index follows the order of data: 0 selects "on" when sharing, 1 selects
        // "off" when not.
        final int defaultIndex = !target.getLiveData().isShareLocation()?1:0;

        SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_share_my_location), data, defaultIndex, getString(R.string.general_cancel));

        dialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {

          @Override
          public void onChoiceSelected(int id) {
            Bundle bundle = target.getLiveData().getUserData();
            if (bundle != null && bundle.size() > 0) {
              showProgressDialog(getString(R.string.progress_changing));
              // Choice 0 ("on") sets "allowobserving" to true; any other choice sets it to false.
              bundle.putBoolean("allowobserving", id == 0);
              startService(new SetUserDataIntent(MyLocationTargetEditorActivity.this, bundle));
            }
          }
        });
        showFragmentOrDefer(dialog, "dialogShareLocation");
      } else if (title.equalsIgnoreCase(getString(R.string.general_groups))) {
        // The groups screen receives the current group ids, the target label and the live id as
        // extras.
        final Intent intent = new Intent(getApplicationContext(),TargetInGroupsActivity.class);
        ArrayList<Integer> groupIds = target.getGroupIds();
        intent.putIntegerArrayListExtra("groups", groupIds);
        intent.putExtra("name", target.getLabel());
        intent.putExtra("liveId", target.getLiveData().getLiveId());

        startActivity(intent);
      } else if (title.equalsIgnoreCase(getString(R.string.general_target_ignore_gps_tmestamp))) {
        // This is a two-step flow: the first dialog shows the explanation, and its onStart
        // callback then opens the on/off choice.
        final MultiChoiceDialogFragment mcDialog =
            MultiChoiceDialogFragment.newInstance(getString(R.string.general_target_ignore_gps_tmestamp),
                getString(R.string.general_target_ignore_gps_tmestamp_summary),
                getString(R.string.general_continue), getString(R.string.general_no));

        mcDialog.setListener(new TrackingCallback() {
          @Override
          public void onStart() {
            final String[] data = {MyLocationTargetEditorActivity.this.getString(R.string.general_on), MyLocationTargetEditorActivity.this.getString(R.string.general_off)};
            final int defaultIndex = !target.getLiveData().isIgnoreGpsTime()?1:0;

            SingleChoiceDialog dialog = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_target_ignore_gps_tmestamp), data, defaultIndex, getString(R.string.general_cancel));
            dialog.setChoiceListener(new SingleChoiceDialog.OnChoiceListener() {

              @Override
              public void onChoiceSelected(int id) {
                // A choice updates three places: the "ignoregpstime" bundle entry sent through
                // UpdateMyLiveData, the in-memory live data, and the "ignoregpstimestamp"
                // preference. apply() writes the preference asynchronously.
                Bundle bundle = target.getLiveData().getUserData();
                if (bundle != null && bundle.size() > 0) {
                  showProgressDialog(getString(R.string.progress_changing));
                  bundle.putBoolean("ignoregpstime", id == 0);
                  target.getLiveData().setIgnoreGpsTime(id == 0);

                  startService(new UpdateMyLiveData(MyLocationTargetEditorActivity.this, bundle));

                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putBoolean("ignoregpstimestamp", id == 0);
                  editor.apply();
                }
              }
            });
            // This choice dialog uses the same tag as the location-sharing choice dialog.
            showFragmentOrDefer(dialog, "dialogShareLocation");
          }

          @Override
          public void onFinish() {
            // unused
          }
        });
        showFragmentOrDefer(mcDialog, "alertDialog");
      }
    }
  }

  /**
   * The id chooses both the dialog title and, on confirm, the user-data key that is written:
   * "displayname" for 1 and "obspasswd" for 2.
   */
  private void showEditDialog(final int id, final String val) {

    String title = null;
    switch (id) {
      case 1:
        title = getString(R.string.general_full_name);
        break;
      case 2:
        title = getString(R.string.general_viewer_password);
        break;
      case 3:
        title = getString(R.string.general_phone_number);
        break;
    }

    EditDialog dialog = EditDialog.newDialog(getString(R.string.general_change), title, val, getString(R.string.general_ok), getString(R.string.general_cancel));

    dialog.setListener(new EditResultListener() {
      @Override
      public void onTextConfirmed(String text, String tag) {
        // The comparison is case-sensitive, so changing "abc" to "ABC" counts as a change and is
        // sent.
        if (!text.equals(val)) {
          switch (id) {
            case 1: {
              Bundle bundle = target.getLiveData().getUserData();
              if (bundle != null && bundle.size() > 0) {
                showProgressDialog(getString(R.string.progress_changing));
                bundle.putString("displayname", text);
                startService(new SetUserDataIntent(MyLocationTargetEditorActivity.this, bundle));
              }
              break;
            }
            case 2: {
              Bundle bundle = target.getLiveData().getUserData();
              if (bundle != null && bundle.size() > 0) {
                showProgressDialog(getString(R.string.progress_changing));
                bundle.putString("obspasswd", text);
                startService(new SetUserDataIntent(MyLocationTargetEditorActivity.this, bundle));
              }
              break;
            }
            case 3: {
              break;
            }
          }
        }
      }
    });
    showFragmentOrDefer(dialog, "editTextDialog");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      Intent intent = new Intent(this, TargetOptionsActivity.class);
      // CLEAR_TOP returns to an existing TargetOptionsActivity, and finish() drops this screen.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }
}
