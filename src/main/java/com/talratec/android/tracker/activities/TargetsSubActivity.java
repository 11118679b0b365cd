/*
 * Shows a list screen that holds either the targets of one type or the observation books, chosen
 * by the launching intent's extras, and keeps it current from broadcasts. onCreate picks the
 * adapter, may start a book download, and adds the actions it listens for to the inherited
 * intentFilter. handleBroadcast receives broadcasts the base class did not handle: some only
 * refresh, others dismiss progress, show errors or start follow-up services. Menu items open
 * dialogs whose confirmations start services, and alerts started for a result come back through
 * onActivityResult. refreshList rebuilds the shared targets or observationBooks list from
 * TRSWApplication's target service and notifies whichever adapter is in use.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.ConfirmDialog;
import com.talratec.android.tracker.dialogs.ConfirmDialogListener;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.observation.intents.GetBooksIntent;
import com.talratec.android.tracker.live.observation.intents.GetFormIntent;
import com.talratec.android.tracker.live.observation.intents.GetFormListIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddObservationBookIntent;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.SearchFromOmaRiistaIntent;
import com.talratec.android.tracker.target.intents.SearchfromReviiriIntent;
import com.talratec.android.tracker.target.intents.LogoutReviiriIntent;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.observation.ObservationBook;
import com.talratec.android.tracker.targetlist.ObservationBookAdapter;
import com.talratec.android.tracker.targetlist.TargetListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the targets of one type, or the observation books, as given by the
 * "mode" and "targetType" extras of the launching intent.
 */
public class TargetsSubActivity extends BaseFragmentActivity {

    /**
     * Read from the "mode" extra (0 when absent) and handed unchanged to TargetListAdapter;
     * nothing else here reads it.
     */
    private int mode;
    private ListView listView;
    /**
     * Request codes for startActivityForResult. They are final and set from constants, so they
     * count as constant expressions, which lets onActivityResult use them as case labels; they
     * must stay distinct.
     */
    private final int requestLogin = 1;
    private final int requestShareName = 2;
    private final int requestAddBook = 3;
    /**
     * Filled by the join-group and Reviiri credential dialog listeners. showJoinGroupConfirmDialog
     * reads them later, when its own dialog is confirmed, so they must be set before that dialog
     * is shown.
     */
    String pendingName = null;
    String pendingValue = null;

    /**
     * Only one of the two adapters is created, depending on targetType; the other stays null, and
     * refreshList only touches the one matching the same targetType test.
     */
    private TargetListAdapter targetAdapter = null;
    private ObservationBookAdapter observationAdapter = null;
    /**
     * Backing lists owned by this activity. refreshList clears and refills them in place, so the
     * adapters keep the same list references for the life of the activity.
     */
    private final ArrayList<BaseTarget> targets = new ArrayList<>();
    private final ArrayList<ObservationBook> observationBooks = new ArrayList<>();
    /**
     * Set when a login is started from onActivityResult; a later successful login broadcast then
     * reopens the share-name dialog once and clears the flag.
     */
    private boolean waitingForLogin = false;

    /**
     * Stays -1 until onCreate reads the "targetType" extra, which defaults to 1 when missing.
     */
    private int targetType = -1;
    /**
     * Read only for target type 23; it is used as that screen's title and as the lookup key for
     * the name, tag and group searches in refreshList.
     */
    private String reviiriClubId = null;

    /**
     * Filled by the form-list broadcast and forwarded to AddBookActivity with the fetched form. It
     * is stored in the saved state so a recreated activity still has it.
     */
    private ArrayList<Bundle> formList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.targets_list);

        //Setting up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();
        //Setting up the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing "mode" extra gives 0, and a missing "targetType" extra gives 1, so a bare
        // intent opens the type-1 target list.
        mode = getIntent().getIntExtra("mode", 0);
        targetType = getIntent().getIntExtra("targetType", 1);

        listView = (ListView) findViewById(android.R.id.list);

        // The club id extra is read only for type 23. For any other type reviiriClubId stays null.
        if (targetType == 23) {
            reviiriClubId = getIntent().getStringExtra("reviiriClub");
        }

        // Type 1024 is the only value that selects the observation book adapter; every other type
        // uses TargetListAdapter.
        if (targetType != 1024) {

            targetAdapter = new TargetListAdapter(this, targets, mode, TargetsSubActivity.class.getName());
            listView.setAdapter(targetAdapter);
        } else {

            observationAdapter = new ObservationBookAdapter(this, observationBooks,
                    getIntent().getIntExtra("observation_return_type", 2));
            listView.setAdapter(observationAdapter);

            // Books are fetched on a fresh launch. onSaveInstanceState stores false under
            // "getBooks", so an activity recreated from saved state shows the books already held
            // instead of downloading them again.
            boolean getBooks = true;

            // savedInstanceState is null on the first launch, which keeps the default of true.
            if (savedInstanceState != null ) {
                if ( savedInstanceState.containsKey("getBooks")) {
                    getBooks = savedInstanceState.getBoolean("getBooks",true);
                }
                if ( savedInstanceState.containsKey("formList")) {
                    formList = savedInstanceState.getParcelableArrayList("formList");
                }
            }

            if ( getBooks) {
                //Doing some sanity checking
                //1. Checking if we have been provided with a service
                TargetService target_service = TRSWApplication.getTargetService();
                //2. Checking that the live account is set
                if ( target_service == null || target_service.getTargetRepository().getLiveData().getUserName() == null) {
                    showErrorDialog(getString(R.string.error_live_account_missing));
                } else {
                    String language = getResources().getConfiguration().locale.getLanguage();
                    // Books are fetched only for the Finnish UI language and only when the list
                    // was not opened for rescue points; opened for them, the list holds the
                    // rescue-point book (12000, a navigation target), whose download asks for the
                    // points near the own position. In every other case the list shows
                    // whatever the observation manager already holds.
                    if (!getIntent().getBooleanExtra("rescuePoints", false) && language != null && language.equalsIgnoreCase("fi")) {
                        // The progress dialog is not shown here; the books result broadcast
                        // dismisses any progress and hands the books to AddObservationBookIntent.
                        startService(new GetBooksIntent(this, getIntent().getIntExtra("observation_return_type", 1)));
                    } else if (getIntent().getBooleanExtra("rescuePoints", false)) {
                        ObservationBook rescue = new ObservationBook();
                        rescue.setBookId(12000);
                        rescue.setLocation(getString(R.string.general_rescue_points));
                        rescue.setNavTarget(true);
                        ArrayList<ObservationBook> books = new ArrayList<ObservationBook>();
                        books.add(rescue);
                        // The true third argument fills the same slot that the books broadcast
                        // fills from its "spatialData" extra.
                        startService(new AddObservationBookIntent(this, books, true));
                    }
                }
            }
        }

        // These action strings only decide which broadcasts reach the activity. handleBroadcast
        // switches on an int type supplied by the base class, not on these strings.
        intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
        intentFilter.addAction("com.talratec.android.target.ADD");
        intentFilter.addAction("com.talratec.android.target.REMOVE");
        intentFilter.addAction("com.talratec.android.live.LOGIN");
        intentFilter.addAction("com.talratec.android.live.RELOGIN");
        intentFilter.addAction("com.talratec.android.live.LOGOUT");
        intentFilter.addAction("com.talratec.android.live_DEVICE_LOGIN");
        intentFilter.addAction("com.talratec.android.live_DEVICE_LOGOUT");
        intentFilter.addAction("com.talratec.android.target.UPDATE_TARGET_LIVE_DATA");
        intentFilter.addAction("com.talratec.android.live.SUBSCRIBE");
        intentFilter.addAction("com.talratec.android.live.UNSUBSCRIBE");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_BOOKS");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_ALL_ADDED");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORMLIST");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORM");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_EXTERNAL_DEVICE");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_LATEST_MESSAGES");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_TARGETS_AND_GROUPS_ONLINE_STATUS_RESETTED");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_UPDATE_TARGET_DATA");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGE_SEARCH_REVIIRI");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGE_LOGOUT_REVIIRI");
    }

    @Override
    public final boolean handleBroadcast(int type, Context context, Intent intent) {
        // The base class gets the first chance. When it reports the broadcast as handled, nothing
        // here runs, the list included.
        boolean handled = super.handleBroadcast(type, context,  intent);
        if ( handled) return true;

        // Each matched case returns true. Unmatched types fall through to false, which tells the
        // caller the broadcast was not handled.
        switch (type) {
            case 127: {
                refreshList();
                return true;
            }
            case 142: {
                String message = null;
                // A missing code reads as -1 and gives the connection-failed text. 404 or 400
                // gives the not-found text. Any other code, for example 500, leaves message null,
                // so only the progress dialog is dismissed and no alert is shown.
                int errorCode = intent.getIntExtra("responseCode", -1);
                if (errorCode != -1) {
                    if ( errorCode == 404 || errorCode == 400) {
                        message = getString(R.string.general_area_oma_riista_not_found);
                    }
                } else {
                    message = getString(R.string.error_connection_failed);
                }

                dismissProgress();

                if ( message != null) {
                    startActivity(new AlertIntent(this, 1, message, null));
                }
                return true;
            }
            case 155: {
                // On success a toast reports that updating is under way. On failure errorReason,
                // defaulting to -1, is turned into a text by LiveErrorMessages.
                boolean success = intent.getBooleanExtra("success", false);
                int errorReason = intent.getIntExtra("errorReason", -1);

                dismissProgress();
                if (success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.progress_updating), Toast.LENGTH_LONG).show();
                } else {
                    showErrorDialog(LiveErrorMessages.getLiveErrorMessage(context, errorReason));
                }
                return true;
            }
            case 156: {
                dismissProgress();
                return true;
            }
            // Both types are handled alike. When the login was started from the menu
            // (waitingForLogin), success reopens the empty share-name dialog. The list is
            // refreshed whether or not the login succeeded.
            case 212:
            case 200: {
                boolean success = intent.getBooleanExtra("success", false);
                intent.getIntExtra("errorReason", -1);

                dismissProgress();

                if (success) {
                    if (waitingForLogin) {
                        showShareNameDialog(null);
                        waitingForLogin = false;
                    }
                }

                refreshList();
                return  true;
            }
            case 211: {
                int errorReason = intent.getIntExtra("errorReason", -1);
                // With "updateTd" set, the broadcast is consumed without dismissing progress or
                // refreshing the list.
                boolean updateTd = intent.getBooleanExtra("updateTd", false);

                if (!updateTd) {
                    // errorReason 0 is the success path. The found device is checked by id first
                    // and then by phone number, and only when neither match is a non-removable
                    // target are the add and live-data updates started, in that order.
                    if (errorReason == 0) {
                        dismissProgress();

                        Bundle extras = intent.getBundleExtra("userData");
                        if (extras != null) {
                            BaseTarget target = TRSWApplication.getTargetService().getTargetStateById(extras.getInt("deviceid"));

                            // A non-removable target that already exists blocks the add. It shows
                            // an alert only while visible, so a hidden duplicate is skipped
                            // silently.
                            if (target != null && !target.isRemovable()) {
                                if (!target.isHidden()) {
                                    startActivity(new AlertIntent(this, 1,
                                            getString(R.string.error_live_target_already_exists, target.getLiveData().getUserName()), null));
                                }
                            } else {
                                BaseTarget localTarget = TRSWApplication.getTargetService().getTargetManager().findByPhoneNumber(extras.getString("phonenumber"));

                                if (localTarget != null && !localTarget.isRemovable()) {
                                    String msg = getString(R.string.error_local_target_already_exists, localTarget.getLabel(), extras.getString("phonenumber"));
                                    startActivity(new AlertIntent(this, 1, msg, null));
                                } else {
                                    startService(new AddTargetIntent(context, extras));
                                    startService(new UpdateTargetLiveData(context, extras));
                                }
                            }
                        }
                    } else {
                        // The error alert is started for a result and carries the entered share
                        // name. onActivityResult then dismisses the progress and reopens the
                        // share-name dialog, prefilled from the alert's "extraString".
                        startActivityForResult(new AlertIntent(this, 1, LiveErrorMessages.getLiveErrorMessage(this, errorReason), intent.getStringExtra("publishname")), requestShareName);
                    }
                    refreshList();
                }

                return true;
            }
            case 273: {
                boolean success = intent.getBooleanExtra("success", false);
                intent.getIntExtra("errorReason", -1);

                dismissProgress();

                // On success the downloaded books go to AddObservationBookIntent with the
                // broadcast's "spatialData" flag; this case does not refresh the list itself.
                if (success) {
                    ArrayList<ObservationBook> books = intent.getParcelableArrayListExtra("books");
                    startService(new AddObservationBookIntent(context, books, intent.getBooleanExtra("spatialData", false)));
                } else {
                    int errorReason = intent.getIntExtra("errorReason", -1);
                    // errorReason 16 gets its own missing-user-id text. Any other failure shows
                    // the observation error and, if the observation manager still holds books for
                    // this return type, redraws them.
                    if (errorReason == 16) {
                        showErrorDialog(this.getString(R.string.error_observation_user_id_missing));
                    } else {
                        TargetService targetService = TRSWApplication.getTargetService();
                        if (targetService != null) {
                            showErrorDialog(LiveErrorMessages.getObservationErrorMessage(context, errorReason));
                            // Previously stored books can still be shown
                            ArrayList<ObservationBook> books = (ArrayList<ObservationBook>) targetService.getObservationManager().getBooks(getIntent().getIntExtra("observation_return_type", 2));
                            if (books != null && books.size() > 0) {
                                refreshList();
                            }
                        }
                    }
                }

                return true;
            }
            // This broadcast ends the add-book chain: menu item, form list request, form request.
            // The progress shown by the menu is dismissed here. With a form present,
            // AddBookActivity gets it together with the stored formList; otherwise the error text
            // comes from errorReason.
            case 274: {
                intent.getBooleanExtra("success", false);
                int errorReason = intent.getIntExtra("errorReason", -1);

                dismissProgress();

                    Intent addBookIntent = new Intent(this, AddBookActivity.class);
                    addBookIntent.putParcelableArrayListExtra("formList",formList);
                    Form form = intent.getParcelableExtra("form");
                    if (form != null) {
                        addBookIntent.putExtra("form", (Parcelable) form);
                        startActivityForResult(addBookIntent, requestAddBook);
                    } else {
                        showErrorDialog(LiveErrorMessages.getObservationErrorMessage(context, errorReason));
                    }

                    return true;
            }
            case 279: {
                boolean success = intent.getBooleanExtra("success",false);
                int errorReason = intent.getIntExtra("errorReason", -1);

                if (success ) {
                    // Only the first form of the list is requested, by its "formId" (-1 if absent)
                    // and "formName". The progress dialog stays up until the form broadcast
                    // dismisses it.
                    formList = intent.getParcelableArrayListExtra("formList");
                    Bundle bundle = formList.get(0);
                    startService(new GetFormIntent(this,bundle.getInt("formId",-1),bundle.getString("formName")));
                } else {
                    dismissProgress();
                    errorReason = intent.getIntExtra("errorReason", -1);
                    // As with books, errorReason 16 maps to the missing-user-id text. Other errors
                    // are shown only while a target service exists.
                    if (errorReason == 16) {
                        showErrorDialog(this.getString(R.string.error_observation_user_id_missing));
                    } else {
                        TargetService targetService = TRSWApplication.getTargetService();
                        if (targetService != null) {
                            showErrorDialog(LiveErrorMessages.getObservationErrorMessage(context, errorReason));
                        }
                    }
                }
                return true;
            }
            // These types only change what the service holds, so rebuilding the list is all they
            // need.
            case 105:
            case 107:
            case 112:
            case 137:
            case 140:
            case 202:
            case 203:
            case 240:
            case 241:
            case 250:
            case 257: {
                refreshList();
                return true;
            }
            case 100: {
                // Invalidating the menu reruns onPrepareOptionsMenu, which reapplies the license
                // and country visibility rules before the list is rebuilt.
                invalidateOptionsMenu();
                refreshList();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is set on every resume. Types without a case, for example 8, keep whatever
        // title the action bar already has.
        switch (targetType) {
            case 2:
                getSupportActionBar().setTitle(getString(R.string.general_friends));
                break;
            case 1:
                getSupportActionBar().setTitle(getString(R.string.general_gps_locators));
                break;
            case 4:
                getSupportActionBar().setTitle(getString(R.string.general_waypoints));
                break;
            case 5:
                getSupportActionBar().setTitle(getString(R.string.general_routes));
                break;
            case 6:
                getSupportActionBar().setTitle(getString(R.string.general_lines));
                break;
            case 7:
                getSupportActionBar().setTitle(getString(R.string.general_areas));
                break;
            case 23:
                // For type 23 the title is the raw club id extra, null if it was missing.
                getSupportActionBar().setTitle(reviiriClubId);
                break;
            case 1024:
                // With return type 2, the default, the title is the observations text; any other
                // return type gets the spatial data title.
                if (getIntent().getIntExtra("observation_return_type", 2) == 2) {
                    getSupportActionBar().setTitle(getString(R.string.general_observations));
                } else {
                    getSupportActionBar().setTitle(getString(R.string.general_spatial_data));
                }
                break;
        }

        // Rebuilding on resume makes the list match the service state whenever the screen comes
        // back to the front.
        refreshList();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the book screen stores state. "getBooks" false stops onCreate from downloading
        // again after recreation, and formList survives so the add-book step can still use it.
        if (targetType == 1024) {
            outState.putBoolean("getBooks", false);
            outState.putParcelableArrayList("formList",formList);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The targets menu always hides the group items. The demo-device item is hidden once the
        // service reports ready, which mirrors the check made when that item is selected.
        if (targetType != 1024) {
            final MenuInflater inflater = getMenuInflater();

            inflater.inflate(R.menu.targets_menu, menu);

            menu.findItem(R.id.submenuitem_add_group).setVisible(false);
            menu.findItem(R.id.submenuitem_join_to_group).setVisible(false);

            TargetService service = TRSWApplication.getTargetService();
            if (service != null && service.isReady()) {
                menu.findItem(R.id.submenuitem_add_demo_device).setVisible(false);
            }
        } else {
            // Books get a menu only for return type 2. For any other return type this adds no
            // items.
            if (getIntent().getIntExtra("observation_return_type", 2) == 2) {
                final MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.books_menu, menu);
            }
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items looked up here belong to targets_menu, so the book screen skips the whole
        // block and keeps its menu as inflated.
        if (targetType != 1024) {
            menu.findItem(R.id.submenuitem_search_from_live).setTitle(getString(R.string.general_search_device_friend));

            MenuItem ultrapointItem = menu.findItem(R.id.submenuitem_search_from_ultrapoint_service);

            LicenseManager licenseManager = TRSWApplication.getLicenseManager();

            // The Ultrapoint search item is shown only while the license manager reports
            // isProgActive.
            if (licenseManager.isProgActive()) {
                ultrapointItem.setVisible(true);
            } else {
                ultrapointItem.setVisible(false);
            }

            SharedPreferences preferences = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
            String coutryCode = preferences.getString("countryCode", null);
            // A stored country code other than "fi", for example "se", hides and disables the Oma
            // Riista item. With no stored code (null) the item stays as inflated.
            if (coutryCode != null && !coutryCode.equalsIgnoreCase("fi")) {
                MenuItem omariistaItem = menu.findItem(R.id.submenuitem_search_from_oma_riista);
                if (omariistaItem != null) {
                    omariistaItem.setEnabled(false);
                    omariistaItem.setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();

        // Up goes back to TargetsPagerFragmentActivity on its "all" tab. CLEAR_TOP drops
        // activities above an existing instance, and finish removes this screen.
        if ( item_id == android.R.id.home ) {

            // This is called when the Home (Up) button is pressed
            // in the Action Bar.
            Intent parentActivityIntent = new Intent(this, TargetsPagerFragmentActivity.class);
            parentActivityIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            parentActivityIntent.putExtra("tab", "all");
            startActivity(parentActivityIntent);
            finish();
            return true;
        } else if (item_id == R.id.submenuitem_search_from_live) {

            // With a valid license an online service opens the search dialog at once. Offline, an
            // alert is started for requestLogin, and onActivityResult then logs in and sets
            // waitingForLogin so the dialog appears after the login broadcast. An expired license
            // shows alert type 12.
            if (TRSWApplication.getLicenseManager().isNotExpired()) {
                boolean isOnline = TRSWApplication.getLiveService().isOnline();
                if ( isOnline) {
                    showShareNameDialog(null);
                } else {
                    startActivityForResult(new AlertIntent(this, 1, getString(R.string.note_live_offline_logging_in), null), requestLogin);
                }
            } else {
                startActivity(new AlertIntent(this, 12));
            }

            return true;
        } else if (item_id == R.id.submenuitem_add_device) {
            if (TRSWApplication.getLicenseManager().isNotExpired()) {
                Intent intent = new Intent(getApplicationContext(), AddTargetSelectTypeActivity.class);
                intent.putExtra("caller", TargetsSubActivity.class.getName());
                startActivity(intent);
            } else {
                startActivity(new AlertIntent(this, 12));
            }
            return true;
        } else if (item_id ==  R.id.submenuitem_tracker_easy) {
            if (TRSWApplication.getLicenseManager().isNotExpired()) {
                Intent intent = new Intent(getApplicationContext(), TrackerEasyActivity.class);
                intent.putExtra("caller", TargetsSubActivity.class.getName());
                startActivity(intent);
            } else {
                startActivity(new AlertIntent(this, 12));
            }
            return  true;
        } else if (item_id == R.id.submenuitem_add_demo_device) {
            TargetService service = TRSWApplication.getTargetService();
            // The demo device is added only while the service exists and is not ready, the same
            // state in which the menu leaves the item visible.
            if (service != null && !service.isReady()) {
                startService(new AddTargetIntent(this));
            }
            return true;
        } else if (item_id == R.id.submenuitem_add_group) {
            if (TRSWApplication.getLicenseManager().isNotExpired()) {
                startActivity(new Intent(getApplicationContext(), AddGroupActivity.class));
            } else {
                startActivity(new AlertIntent(this, 12));
            }

            return true;
        } else if (item_id == R.id.submenuitem_join_to_group) {
            if (TRSWApplication.getLicenseManager().isNotExpired()) {
                boolean isOnline = TRSWApplication.getLiveService().isOnline();
                if ( isOnline) {
                    // The dialog stores the share name and password in the pending fields and then
                    // asks for the phone-number confirmation before any request is sent.
                    EditDialog dialog = EditDialog.newPairDialog(getString(R.string.general_join_to_group), getString(R.string.general_share_name), getString(R.string.general_owner_or_viewer_password), null, null, getString(R.string.general_search), getString(R.string.general_cancel));
                    dialog.setListener(new EditResultListener() {
                        @Override
                        public void onTextConfirmed(String tag, String value) {
                            pendingName = tag;
                            pendingValue = value;
                            showJoinGroupConfirmDialog();
                        }
                    });
                    showFragmentOrDefer(dialog, "searchGroupDialog");
                } else {
                    startActivityForResult(new AlertIntent(this, 1, getString(R.string.note_live_offline_logging_in), null), requestLogin);
                }
            } else {
                startActivity(new AlertIntent(this, 12));
            }
            return true;
        } else if (item_id == R.id.submenuitem_add_book) {
            TargetService targetService = TRSWApplication.getTargetService();
            BaseTarget target = null;
            // The same live-account test as in onCreate: a missing service, or a repository target
            // without a live user name, stops the chain before any request.
            if (targetService != null) target = targetService.getTargetRepository();

            if (target == null || target.getLiveData().getUserName() == null) {
                showErrorDialog(getString(R.string.error_live_account_missing));
            } else {
                showProgressDialog(getString(R.string.progress_loading));
                // Starts the form list request; its broadcast requests the first form, whose
                // broadcast opens AddBookActivity.
                startService(new GetFormListIntent((this)));
            }
            return true;
        } else if (item_id == R.id.submenuitem_search_from_ultrapoint_service) {
            startActivity(new Intent(getApplicationContext(), AddUltrapointDeviceActivity.class));

            return true;
        } else if ( item_id == R.id.submenuitem_search_from_bbark_service) {
            startActivity(new Intent(getApplicationContext(), AddBbarkDeviceActivity.class));
            return true;
        } else if (item_id == R.id.submenuitem_search_from_reviiri) {
            SharedPreferences preferences = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
            // Credentials come from the "GeneralPreferences" file. A stored user name turns the
            // dialog into a logout prompt showing that name.
            String email = preferences.getString("REVIIRI_USERNAME", null);
            String password = preferences.getString("REVIIRI_PASSWORD", null);

            EditDialog dialog;
            if (email != null) {
                dialog = EditDialog.newDialog(getString(R.string.general_search_from_reviiri), getString(R.string.general_logged_reviiri), email, getString(R.string.general_log_out), getString(R.string.general_cancel));
                dialog.setListener(new EditResultListener() {
                    @Override
                    public void onTextConfirmed(String tag, String value) {
                        startService( new LogoutReviiriIntent(TargetsSubActivity.this));
                    }
                });
            } else {
                // Here email is always null, so only a stored password can prefill the dialog.
                // Confirming keeps the entered values in the pending fields and starts the search
                // behind a progress dialog.
                dialog = EditDialog.newPairDialog(getString(R.string.general_search_from_reviiri), getString(R.string.general_email), getString(R.string.general_password), email, password, getString(R.string.general_search), getString(R.string.general_cancel));
                dialog.setListener(new EditResultListener() {
                    @Override
                    public void onTextConfirmed(String tag, String value) {
                        pendingName = tag;
                        pendingValue = value;
                        showProgressDialog(getString(R.string.progress_searching));
                        startService(new SearchfromReviiriIntent(TargetsSubActivity.this, tag, value));
                    }
                });
            }

            showFragmentOrDefer(dialog, "searchFromOmaRiista");

            return true;
        } else if (item_id == R.id.submenuitem_search_from_oma_riista ) {
            if (TRSWApplication.getLicenseManager().isNotExpired()) {
                // The entered area id is the only input. Confirming shows progress; the search
                // broadcast dismisses it and reports not-found or connection errors.
                EditDialog dialog = EditDialog.newDialog(getString(R.string.general_search_from_oma_riista), getString(R.string.general_area_oma_riista_id), null, getString(R.string.general_search), getString(R.string.general_cancel));
                dialog.setListener(new EditResultListener() {
                    @Override
                    public void onTextConfirmed(String tag, String value) {
                        showProgressDialog(getString(R.string.progress_searching));
                        startService(new SearchFromOmaRiistaIntent(TargetsSubActivity.this, value));
                    }
                });
                showFragmentOrDefer(dialog, "searchFromOmaRiista");
            } else {
                startActivity(new AlertIntent(this, 12));
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is checked only for requestAddBook. The login and share-name branches run
        // however the alert was closed.
        switch(requestCode){
            case requestLogin:

                if (TRSWApplication.getLicenseManager().isNotExpired()) {
                    showProgressDialog(getString(R.string.progress_live_logging_in));
                        // Stored target extras lead to a full login, which also sets "livePref" to
                        // true. Without them the device user name is requested with the license
                        // registration code instead.
                        Bundle extras = TRSWApplication.getTargetService().getTargetExtras();

                        // Set before the service starts so the login broadcast reopens the
                        // share-name dialog, even when it arrives quickly.
                        waitingForLogin = true;

                        if (extras != null && extras.size() > 0) {
                            SharedPreferences preferences = this.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
                            startService(new LoginIntent(this, extras));
                            SharedPreferences.Editor prefEditor = preferences.edit();
                            prefEditor.putBoolean("livePref", true);
                            prefEditor.apply();
                        } else {
                            startService(new GetDeviceUserNameIntent(this, null, TRSWApplication.getLicenseManager().getRegCode(), "MC"));
                        }

                    } else {
                        startActivity(new AlertIntent(this, 12));
                }
                break;
            case requestShareName:
                // This ends the failed-search path: the progress from the search is dismissed and
                // the dialog reopens with the rejected share name as its default.
                dismissProgress();
                showShareNameDialog(data.getStringExtra("extraString"));
                break;
            case requestAddBook:
                // After a book was added, the books are downloaded again behind a progress dialog;
                // the books broadcast dismisses it and stores the result.
                if (resultCode == Activity.RESULT_OK) {
                    TargetService service = TRSWApplication.getTargetService();

                    if (service != null && service.getTargetRepository().getLiveData().getUserName() != null) {
                        showProgressDialog(getString(R.string.progress_loading));
                        startService(new GetBooksIntent(this, getIntent().getIntExtra("observation_return_type", 1)));
                    } else {
                        showErrorDialog(getString(R.string.error_live_account_missing));
                    }
                }
                break;
        }

    }


    /*
     * Refreshes the list from the target service
     */
    private final void refreshList() {
        TargetService targetService = TRSWApplication.getTargetService();

        // Without a target service the list and adapter are left as they were.
        if (targetService != null) {
            if (targetType != 1024) {

                // The list is emptied before the switch, so a type without a case here ends with
                // an empty list, for example type 3.
                targets.clear();

                switch (targetType) {
                    case 2:
                    case 1:

                        for (BaseTarget target : targetService.getTargetsByIndex(targetType)) {
                            // Removable targets are listed only while active
                            if (!target.isRemovable() || target.isActive()) {
                                targets.add(target);
                            }
                        }

                        break;

                    case 4:
                    case 6:
                    case 5:
                    case 7:
                    case 8:
                        // Own targets come first, each only once it no longer needs sync. All
                        // shared targets follow.
                        List<BaseTarget> ownTargets = targetService.getOwnTargets(targetType);
                        List<BaseTarget> otherTargets = targetService.getSharedTargets(targetType);

                        for (BaseTarget target : ownTargets) {
                            if (!target.needsSync()) {
                                targets.add(target);
                            }
                        }

                        for (BaseTarget target : otherTargets) {
                            targets.add(target);
                        }

                        break;
                    case 23:
                        // Name matches, then tag matches, then group matches are appended in that
                        // order. Duplicates are not removed, so a target found by two lookups is
                        // listed twice.
                        List<BaseTarget> clubs = targetService.getTargetsByName(reviiriClubId);
                        List<BaseTarget> hunts = targetService.findTargetsByTag(reviiriClubId);

                        List<BaseTarget> obs = targetService.findTargetsByGroup(reviiriClubId);
                        for (BaseTarget t : clubs) {
                            targets.add(t);
                        }
                        for (BaseTarget h : hunts) {
                            targets.add(h);
                        }

                        for (BaseTarget o: obs) {
                            targets.add(o);
                        }

                        break;
                }

                // The adapter is notified once, after the whole list has been rebuilt.
                targetAdapter.notifyDataSetChanged();
            } else {
                observationBooks.clear();

                // Books come from the observation manager for the launching return type, 2 when
                // the extra is missing.
                for (ObservationBook book : targetService.getObservationManager().getBooks(getIntent().getIntExtra("observation_return_type", 2))) {
                    observationBooks.add(book);
                }

                observationAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showShareNameDialog(String defaultShareName) {
        String shareText;

        // Type 2 asks only for the viewer password; every other type accepts an owner or viewer
        // password.
        if (targetType == 2) {
            shareText = getString(R.string.general_viewer_password);
        } else {
            shareText = getString(R.string.general_owner_or_viewer_password);
        }

        // defaultShareName prefills only the name field. The menu and login paths pass null, and
        // the retry after a failed search passes the rejected name.
        EditDialog dialog = EditDialog.newPairDialog(String.format(getString(R.string.general_search_from), getString(R.string.general_live_service_name)), getString(R.string.general_share_name), shareText, defaultShareName, null, getString(R.string.general_search), getString(R.string.general_cancel));
        dialog.setListener(new EditResultListener() {
            @Override
            public void onTextConfirmed(String tag, String value) {
                // The progress dialog stays up until a broadcast handler dismisses it.
                showProgressDialog(getString(R.string.progress_searching));
                startService(new AskUserDataIntent(TargetsSubActivity.this, tag, value, null, false));
            }
        });
        showFragmentOrDefer(dialog, "shareNamePasswordDialog");
    }

    // Asks whether the phone number may be shown to the group members before joining
    void showJoinGroupConfirmDialog() {
        ConfirmDialog dialog = ConfirmDialog.newDialog(getString(R.string.general_join_to_group),
                getString(R.string.confirm_show_phone_number_to_group_members),
                getString(R.string.general_yes), getString(R.string.general_no));
        dialog.setListener(new ConfirmDialogListener() {
            @Override
            public void onConfirmed() {
                showProgressDialog(getString(R.string.progress_searching));
                // Sends the share name and password kept by the join-group dialog. Answering no
                // leaves them stored until the next dialog overwrites them.
                startService(new AskUserDataIntent(TargetsSubActivity.this, pendingName, pendingValue, null, false));
            }
        });
        showFragmentOrDefer(dialog, "alertDialog");
    }
}
