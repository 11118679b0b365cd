/*
 * Shows the tracked targets in a tabbed ViewPager and offers an options menu for adding devices
 * and groups and for searching remote services. Most menu actions first check the license and open
 * an alert when it is missing. The others open activities, or show EditDialog prompts whose
 * listeners start a progress dialog and a service intent. Joining a group while the live
 * connection is offline starts a login alert for result and records the wish in a pending flag.
 * Replies arrive through onActivityResult and handleBroadcast, which dismiss progress, show
 * errors, add found targets, refresh the menu or rebuild the pager.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.EditDialog;
import com.talratec.android.tracker.dialogs.EditResultListener;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.group.intents.JoinToGroupIntent;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddGroupsAndMembersIntent;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.LogoutReviiriIntent;
import com.talratec.android.tracker.target.intents.SearchFromOmaRiistaIntent;
import com.talratec.android.tracker.target.intents.SearchfromReviiriIntent;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.targetinfo.GroupListFragment;
import com.talratec.android.tracker.targetinfo.TargetListFragment;
import com.talratec.android.tracker.targetinfo.TargetTypeFragment;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class TargetsPagerFragmentActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private FragmentsPagerAdapter fragmentsPagerAdapter;
    private View rootView;
    private final int firstMode = 1;
    private final int secondMode = 2;
    /**
     * Checked and cleared on a successful login broadcast (action 200 or 212), which then reopens
     * the live search dialog.
     */
    private boolean pendingSearch = false;
    /**
     * Set when the user asks to join a group while the live service is not connected; the
     * successful login broadcast clears it and shows the join dialog that was postponed.
     */
    private boolean pendingJoinGroup = false;
    /**
     * Handle on the "GeneralPreferences" file, assigned in onCreate; onResume skips the
     * keep-screen-on step while it is still null.
     */
    private SharedPreferences preferences3 = null;
    /**
     * These two fields hold the join-to-group entries between the first dialog and the
     * confirmation dialog, whose callbacks read them when they build the join intent.
     */
    String groupName = null;
    String groupPassword = null;
    /**
     * Read once from the launching intent's "mode" extra, default 0; it is passed to both list
     * fragments, and value 3 removes the groups tab and its title.
     */
    private int mode = 0;

    /**
     * The page-change callbacks are required by the interface and are left empty.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept in a field so onResume can toggle keep-screen-on on it.
        rootView = getLayoutInflater().inflate(R.layout.targets_viewpager, null);
        setContentView(rootView);
        //Setup toolbar
        final Toolbar toolbar     = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        preferences3 = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
        // Fills defaults from the preferences XML into the same "GeneralPreferences" file that
        // this class reads. With readAgain false, this happens only the first time.
        PreferenceManager.setDefaultValues(this,"GeneralPreferences",MODE_PRIVATE, R.xml.preferences, false);

        toolbar.showOverflowMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.general_targets));
        // Must be read before setupViewPager, which uses mode for the fragment arguments and the
        // tab count.
        mode = getIntent().getIntExtra("mode", 0);
        setupViewPager();

        // Adds the broadcast actions this screen reacts to, on the filter inherited from the base
        // activity.
        intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
        intentFilter.addAction("com.talratec.android.target.ADD");
        intentFilter.addAction("com.talratec.android.target.REMOVE");
        intentFilter.addAction("com.talratec.android.live.LOGIN");
        intentFilter.addAction("com.talratec.android.live.RELOGIN");
        intentFilter.addAction("com.talratec.android.live.group.JOIN_GROUP");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_SEARCH_FROM_OMA_RIISTA");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGE_SEARCH_REVIIRI");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGE_LOGOUT_REVIIRI");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (preferences3 != null) {
            // Re-read on every resume so a change to the "display" preference made on another
            // screen takes effect when the user returns.
            boolean keepScreenOn = preferences3.getBoolean("display", false);
            rootView.setKeepScreenOn(keepScreenOn);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch that handles an item returns true. Unknown ids fall through to the
        // superclass.
        int id = item.getItemId();
        Intent intent;
        // Handle item selection
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // CLEAR_TOP with SINGLE_TOP brings an existing map activity to the front and removes
            // the activities above it, instead of stacking a new copy. This screen then finishes.
            intent = new Intent(this, MapActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        } else if (id == R.id.submenuitem_search_from_live) {
            // License-gated items follow one pattern: run the action when licensed, otherwise open
            // AlertIntent with code 12.
            if (TRSWApplication.getLicenseManager().isLicensed()) {
                showSearchFromLiveDialog(null);
            }
            else {
                startActivity(new AlertIntent(TargetsPagerFragmentActivity.this, 12));
            }
            return true;
        } else if (id == R.id.submenuitem_add_device) {
            if (TRSWApplication.getLicenseManager().isLicensed()) {
                intent = new Intent(getApplicationContext(), AddTargetSelectTypeActivity.class);
                // The "caller" extra carries this class name, so the opened screen receives its
                // launcher's class name.
                intent.putExtra("caller", TargetsPagerFragmentActivity.class.getName());
                startActivity(intent);
            }
            else {
                startActivity(new AlertIntent(TargetsPagerFragmentActivity.this, 12));
            }
            return true;
        } else if (id == R.id.submenuitem_tracker_easy) {
            if (TRSWApplication.getLicenseManager().isLicensed()) {
                intent = new Intent(getApplicationContext(), TrackerEasyActivity.class);
                intent.putExtra("caller", TargetsPagerFragmentActivity.class.getName());
                startActivity(intent);
            }
            else {
                startActivity(new AlertIntent(TargetsPagerFragmentActivity.this, 12));
            }
            return true;
        } else if (id == R.id.submenuitem_add_demo_device) {
            TargetService targetService =
                    TRSWApplication.getTargetService();
            // The demo device is added only when the target service exists and is not ready. This
            // matches onCreateOptionsMenu, which hides the item once the service is ready.
            if (targetService != null && !targetService.isReady()) {
                startService(new AddTargetIntent(this));
            }
            return true;
        } else if (id == R.id.submenuitem_add_group) {
            if (TRSWApplication.getLicenseManager().isLicensed()) {
                startActivity(new Intent(getApplicationContext(), AddGroupActivity.class));
            }
            else {
                startActivity(new AlertIntent(TargetsPagerFragmentActivity.this, 12));
            }
            return true;
        } else if (id == R.id.submenuitem_join_to_group) {
            if (TRSWApplication.getLicenseManager().isLicensed()) {
                LiveService liveService = TRSWApplication.getLiveService();
                if (liveService != null) {
                    // When connected, the join dialog opens at once. Otherwise the flag is set and
                    // a login alert starts with request code 1; onActivityResult then logs in, and
                    // the login success broadcast reopens the dialog. A null live service does
                    // nothing, but the item still counts as handled.
                    if (liveService.isConnected())
                        showJoinToGroupDialog();
                    else {
                        pendingJoinGroup = true;
                        startActivityForResult(
                                new AlertIntent(TargetsPagerFragmentActivity.this, 1,
                                        getString(R.string.note_live_offline_logging_in), null), 1);
                    }
                }
            }
            else {
                startActivity(new AlertIntent(TargetsPagerFragmentActivity.this, 12));
            }
            return true;
        } else if (id == R.id.submenuitem_search_from_ultrapoint_service) {
            // These two service searches open their activities without a license check.
            intent = new Intent(getApplicationContext(), AddUltrapointDeviceActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.submenuitem_search_from_bbark_service) {
            intent = new Intent(getApplicationContext(), AddBbarkDeviceActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.submenuitem_search_from_oma_riista) {
            if (TRSWApplication.getLicenseManager().isLicensed()) {
                // Single-field prompt for an area id. The listener starts the search only for
                // non-empty text, so confirming an empty field does nothing.
                EditDialog dialog =
                        EditDialog.newDialog(getString(R.string.general_search_from_oma_riista),
                                getString(R.string.general_area_oma_riista_id), null, getString(R.string.general_search),getString(R.string.general_cancel));
                dialog.setListener(new EditResultListener() {
                    @Override
                    public void onTextConfirmed(String text, String second_text) {
                        String areaId = text;
                        if (areaId != null && areaId.length() > 0){
                            showProgressDialog(getString(R.string.progress_searching));
                            startService(new SearchFromOmaRiistaIntent(TargetsPagerFragmentActivity.this,areaId));
                        }
                    }
                });
                showFragmentOrDefer(dialog, "searchFromOmaRiista");
            } else {
                startActivity(new AlertIntent(TargetsPagerFragmentActivity.this, 12));
            }
            return true;
        } else if (id == R.id.submenuitem_search_from_reviiri) {
            // The stored "REVIIRI_USERNAME" decides which dialog appears. If a user name is saved,
            // a logout prompt is shown, prefilled with that name. If it is null, a two-field
            // prompt asks for email and password, prefilled from the stored values.
            SharedPreferences preferences = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
            String userName = preferences.getString("REVIIRI_USERNAME", null);
            String password = preferences.getString("REVIIRI_PASSWORD", null);

            EditDialog dialog;
            if (userName != null) {
                dialog =
                    EditDialog.newDialog(getString(R.string.general_search_from_reviiri),
                            getString(R.string.general_logged_reviiri), userName, getString(R.string.general_log_out),getString(R.string.general_cancel));
                dialog.setListener(new EditResultListener() {
                    @Override
                    public void onTextConfirmed(String text, String second_text) {
                        String reviiriUser = text;
                        // Logout starts only when the prefilled field is still non-empty, so
                        // clearing the field and confirming acts like cancel.
                        if (reviiriUser != null && reviiriUser.length() > 0) {
                            showProgressDialog(getString(R.string.progress_updating));
                            startService(new LogoutReviiriIntent(getApplicationContext()));
                        }
                    }
                });
            }
            else {
                dialog =
                        EditDialog.newPairDialog(getString(R.string.general_search_from_reviiri),
                                getString(R.string.general_email), getString(R.string.general_password), userName, password, getString(R.string.general_search), getString(R.string.general_cancel));
                dialog.setListener(new EditResultListener() {
                    @Override
                    public void onTextConfirmed(String text, String second_text) {
                        String reviiriUser = text;
                        String reviiriPassword = second_text;
                        // Only the user name is checked for emptiness. The password is passed on
                        // as entered.
                        if (reviiriUser != null && reviiriUser.length() > 0) {
                            showProgressDialog(getString(R.string.progress_searching));
                            startService(new SearchfromReviiriIntent(TargetsPagerFragmentActivity.this, reviiriUser, reviiriPassword));
                        }
                    }
                });
            }
            // Both dialog variants are shown under the same fragment tag that the area-id search
            // uses.
            showFragmentOrDefer(dialog, "searchFromOmaRiista");
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Create the menu from the specified XML resource.
        final MenuInflater menuInflater = getMenuInflater();

        // Tablets and phones use different menu resources. Later lookups of single items therefore
        // guard against null.
        if (TRSWApplication.getUiHelper().isTablet())
            menuInflater.inflate(R.menu.tablet_targets_menu, menu);
        else
            menuInflater.inflate(R.menu.targets_menu, menu);
        TargetService targetService = TRSWApplication.getTargetService();
        // Hides the demo-device item once the target service reports ready, so the demo can only
        // be added before that.
        if (targetService != null && targetService.isReady())
            menu.findItem(R.id.submenuitem_add_demo_device).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The live search title is overwritten on each prepare, replacing the title from the menu
        // XML.
        MenuItem liveTarget = menu.findItem(R.id.submenuitem_search_from_live);
        liveTarget.setTitle(getString(R.string.general_search_device_friend));

        MenuItem ultrapoint = menu.findItem(R.id.submenuitem_search_from_ultrapoint_service);

        // The ultrapoint search item is visible only while isProgActive returns true.
        if (TRSWApplication.getLicenseManager().isProgActive()) {
            ultrapoint.setVisible(true);
        }
        else {
            ultrapoint.setVisible(false);
        }

        SharedPreferences preferences = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
        String countryCode  = preferences.getString("countryCode",null);

        // The area-id search is hidden and disabled only when a country code is stored and it is
        // not "fi" (case ignored). A null country code leaves the item as inflated.
        if (countryCode != null) {
            if (!countryCode.equalsIgnoreCase("fi")) {
                MenuItem radio = menu.findItem(R.id.submenuitem_search_from_oma_riista);
                if (radio != null) {
                    radio.setEnabled(false);
                    radio.setVisible(false);
                }
            }
        }


        // Returns true without calling the superclass, so the menu is always shown.
        return true;
    }

    /**
     * Page titles are tied to list order: 0 recent, 1 all, 2 groups. getCount() returns the list size, so
     * position 2 only exists when mode is not 3.
     */
    private final class FragmentsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The list is held as given. setupViewPager builds a fresh list and adapter on each call.
         */
        private final List<Fragment> fragments;

        FragmentsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.general_recent).toUpperCase(l);
                case 1:
                    return getString(R.string.general_all).toUpperCase(l);
                case 2:
                    if (mode != 3)
                        return getString(R.string.general_groups).toUpperCase(l);
                default:
                    return null;
            }
        }
    }


    private void setupViewPager() {

        // Both list fragments receive the same "mode" argument; the group fragment gets no
        // arguments. For example, mode 3 yields two fragments and the tabs RECENT and ALL.
        List<Fragment> fragments = new Vector<Fragment>();
        Bundle arguments = new Bundle();
        arguments.putInt("mode", mode);
        fragments.add(Fragment.instantiate(this, TargetListFragment.class.getName(), arguments));
        fragments.add(Fragment.instantiate(this, TargetTypeFragment.class.getName(),
                arguments));
        if (mode != 3)
            fragments.add(Fragment.instantiate(this, GroupListFragment.class.getName()));

        // Called again after broadcasts 155 and 156. Each call replaces the adapter and re-links
        // the TabLayout, so the tabs show the rebuilt fragments.
        fragmentsPagerAdapter = new FragmentsPagerAdapter(super.getSupportFragmentManager(), fragments);
        viewPager = (ViewPager) super.findViewById(R.id.targets_all_viewpager);
        viewPager.setAdapter(fragmentsPagerAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // TargetsSubActivity and GroupsSubActivity come back up with "tab" = "all" / "groups".
        String tab = getIntent().getStringExtra("tab");
        // "all" selects index 1, and "groups" selects index 2 only when the groups fragment
        // exists. Any other value, a missing extra or "groups" in mode 3 leaves the pager on index
        // 0.
        if ("all".equals(tab) || ("groups".equals(tab) && fragments.size() > 2)) {
            viewPager.setCurrentItem("all".equals(tab) ? 1 : 2);
        }
    }
    /**
     * Two-step flow: a name and password prompt, then a yes/no question about sharing the phone
     * number. Only the second step starts the join.
     */
    private void showJoinToGroupDialog() {
        EditDialog dialog =
                EditDialog.newPairDialog(getString(R.string.general_join_to_group),
                        getString(R.string.general_share_name), getString(R.string.general_password), null, null, getString(R.string.general_search), getString(R.string.general_cancel));
        dialog.setListener(new EditResultListener() {
            @Override
            public void onTextConfirmed(String text, String second_text) {
                // Stored in fields rather than captured locals, because the nested confirmation
                // callbacks run later and read them from there.
                groupName = text;
                groupPassword = second_text;
                MultiChoiceDialogFragment confirmDialog =
                        MultiChoiceDialogFragment.newInstance(getString(R.string.general_join_to_group),
                                getString(R.string.confirm_show_phone_number_to_group_members), getString(R.string.general_yes), getString(R.string.general_no));
                // "1" when the user agrees to show the phone number to group members, "0" otherwise
                confirmDialog.setListener(new TrackingCallback() {
                    @Override
                    public void onStart() {
                        showProgressDialog(getString(R.string.progress_searching));
                        // Both callbacks show progress and start the same join intent, with false
                        // as the last argument. They differ only in the phone-number flag.
                        startService(new JoinToGroupIntent(TargetsPagerFragmentActivity.this, groupName, groupPassword, "1", false));
                    }

                    @Override
                    public void onFinish() {
                        showProgressDialog(getString(R.string.progress_searching));
                        startService(new JoinToGroupIntent(TargetsPagerFragmentActivity.this, groupName, groupPassword, "0", false));
                    }
                });
                showFragmentOrDefer(confirmDialog, "alertDialog");
            }
        });
        showFragmentOrDefer(dialog, "searchGroupDialog");
    }

    /**
     * shareName prefills the first field: it is null from the menu, and it is the alert's
     * "extraString" when retrying after a failed search.
     */
    private void showSearchFromLiveDialog(String shareName) {
        EditDialog dialog =
                EditDialog.newPairDialog(String.format(getString(R.string.general_search_from),getString(R.string.general_live_service_name)),
                        getString(R.string.general_share_name), getString(R.string.general_owner_or_viewer_password), shareName, null, getString(R.string.general_search), getString(R.string.general_cancel));
        dialog.setListener(new EditResultListener() {
            @Override
            public void onTextConfirmed(String text, String second_text) {
                String shareName = text;
                String sharePassword = second_text;
                showProgressDialog(getString(R.string.progress_searching));
                // Unlike the other prompts, both texts are sent as entered, without an empty
                // check.
                startService(new AskUserDataIntent(TargetsPagerFragmentActivity.this, shareName, sharePassword, null, false));
            }
        });
        showFragmentOrDefer(dialog, "shareNamePasswordDialog");
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the join-group login alert. If the target service holds
        // non-empty login data, LoginIntent is started and "livePref" is set to true. Otherwise
        // the device user name is requested with the license device id.
        switch (requestCode) {
            case 1:
                if (TRSWApplication.getLicenseManager().isLicensed()) {
                    showProgressDialog(getString(R.string.progress_live_logging_in));
                    Bundle extras = TRSWApplication.getTargetService().getLoginData();
                    if (extras != null && extras.size() > 0) {
                        SharedPreferences preferences=
                                getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
                        startService(new LoginIntent(this,extras));
                        SharedPreferences.Editor prefEditor = preferences.edit();
                        prefEditor.putBoolean("livePref", true);
                        prefEditor.apply();
                    }
                    else {
                        startService(new GetDeviceUserNameIntent(this,null,
                                TRSWApplication.getLicenseManager().getDeviceId(), "MC"));
                    }
                }
                else {
                    startActivity(new AlertIntent(TargetsPagerFragmentActivity.this, 12));
                }
                break;
            // Request code 2 comes from the error alert started in the 211 branch. The live search
            // dialog reopens, prefilled from the result's "extraString", so the user can retry.
            case 2:
                dismissProgress();
                showSearchFromLiveDialog(data.getStringExtra("extraString"));
                break;
        }
    }

    @Override
    public boolean handleBroadcast(int action, final Context context, final Intent intent)
    {
        // The superclass gets the first chance. Only actions it leaves unhandled reach the switch,
        // and unmatched codes report false.
        boolean handled = true;
        if (!super.handleBroadcast(action,context,intent)) {
            switch (action) {
                // Actions 100 and 105 rebuild the menu, so the demo-device, ultrapoint and country
                // rules run again.
                case 100: {
                    invalidateOptionsMenu();
                    break;
                }
                case 105: {
                    invalidateOptionsMenu();
                    break;
                }

                // Replies marked joinByInvitation are ignored here. On success, a non-empty group
                // data string goes to AddGroupsAndMembersIntent. On failure, the error reason
                // becomes an alert message.
                case 232: {
                    boolean success = intent.getBooleanExtra("success", false);
                    int errorReason = intent.getIntExtra("errorReason", -1);
                    boolean joinByInvitation = intent.getBooleanExtra("joinByInvitation", false);
                    if (!joinByInvitation) {
                        if (success) {
                            String groups = intent.getStringExtra("data");
                            // Progress is dismissed only inside this branch, after the add service
                            // has been started.
                            if (groups != null && groups.length() > 0) {
                                startService(new AddGroupsAndMembersIntent(this, groups, true, false));
                                dismissProgress();
                            }
                        } else {
                            dismissProgress();
                            startActivity(new AlertIntent(TargetsPagerFragmentActivity.this,
                                    1,
                                    LiveErrorMessages.getGroupInviteErrorMessage(this, errorReason), null));
                        }
                    }
                    break;
                }

                // Replies flagged "updateTd" are skipped. errorReason 0 takes the found-user path;
                // any other value opens an error alert for result code 2, carrying the publish
                // name.
                case 211:{
                    int errorReason = intent.getIntExtra("errorReason", -1);
                    boolean updateTD = intent.getBooleanExtra("updateTd", false);

                    if (!updateTD) {
                        if (errorReason == 0) {
                            dismissProgress();
                            Bundle userProfile = intent.getBundleExtra("userData");
                            if (userProfile != null) {
                                // Bundle.getInt returns 0 when "deviceid" is missing, so the
                                // lookup then runs with id 0.
                                int imei = userProfile.getInt("deviceid");

                                BaseTarget tmpTarget =
                                        TRSWApplication.getTargetService().getTargetStateById(imei);
                                // The target is looked up first by device id and then by phone
                                // number. A new target is added only when neither lookup finds a
                                // target that is not removed.
                                if (tmpTarget == null || tmpTarget.isRemoved()) {

                                    tmpTarget =
                                            TRSWApplication.getTargetService().getTargetManager().findTargetByPhone(userProfile.getString("phonenumber"));
                                    if (tmpTarget == null || tmpTarget.isRemoved()) {
                                        // Adds the target from the profile, then starts a separate
                                        // intent that applies the same profile's live data.
                                        startService(new AddTargetIntent(context, userProfile));
                                        startService(new UpdateTargetLiveData(context, userProfile));
                                    } else {
                                        // Found by phone number: an alert reports the existing
                                        // local target's display name and the phone number.
                                        startActivity(
                                                new AlertIntent(TargetsPagerFragmentActivity.this, 1,
                                                        getString(R.string.error_local_target_already_exists, tmpTarget.getDisplayName(), userProfile.getString("phonenumber")), null));
                                    }
                                } else if (!tmpTarget.isPending()) {
                                    // Found by device id and not pending: an alert reports the
                                    // existing live share name. A pending match gets no alert.
                                    startActivity(
                                            new AlertIntent(TargetsPagerFragmentActivity.this, 1,
                                                    getString(R.string.error_live_target_already_exists, tmpTarget.getLiveData().getShareName()), null));
                                }
                            }
                        } else {
                            String publishName = intent.getStringExtra("publishname");
                            startActivityForResult(new AlertIntent(TargetsPagerFragmentActivity.this,
                                    1,
                                    LiveErrorMessages.getGroupErrorMessage(TargetsPagerFragmentActivity.this, errorReason), publishName), 2);
                        }
                    }
                    break;
                }

                // Actions 200 and 212 are treated the same. Progress is always dismissed. On
                // success, at most one pending action is resumed, the live search taking
                // precedence over joining a group.
                case 200:
                case 212: {
                    boolean success = intent.getBooleanExtra("success", false);
                    intent.getIntExtra("errorReason", -1);

                    dismissProgress();
                    if (success) {
                        if (pendingSearch) {
                            pendingSearch = false;
                            showSearchFromLiveDialog(null);
                        } else if (pendingJoinGroup) {
                            pendingJoinGroup = false;
                            showJoinToGroupDialog();
                        }
                    }
                    break;
                }

                // On success, a toast appears and the pager is rebuilt so the tabs reload. On
                // failure, the live error message for the reason code is shown.
                case 155: {
                    boolean success = intent.getBooleanExtra("success", false);
                    int errorReason = intent.getIntExtra("errorReason", -1);

                    dismissProgress();
                    if (success){
                        Toast.makeText(getApplicationContext(), getString(R.string.progress_updating),
                                Toast.LENGTH_LONG).show();
                        setupViewPager();
                    }
                    else
                        showErrorDialog(LiveErrorMessages.getLiveErrorMessage(context, errorReason));

                    break;
                }
                // Action 156 always rebuilds the pager after dismissing progress, whatever the
                // reply contains.
                case 156: {
                    dismissProgress();
                    setupViewPager();
                    break;
                }
                // responseCode -1, which is also the result when the extra is missing, maps to a
                // connection error. Codes 400 and 404 map to area not found. Any other code, for
                // example 500, leaves errorMessage null, so only the progress dialog is dismissed.
                case 142: {
                    int responseCode = intent.getIntExtra("responseCode",-1);
                    String errorMessage = null;
                    switch (responseCode) {
                        case -1:
                            errorMessage = getString(R.string.error_connection_failed);
                            break;
                        case 400:
                        case 404:
                            errorMessage = getString(R.string.general_area_oma_riista_not_found);
                    }
                    dismissProgress();
                    if (errorMessage != null)
                        startActivity(new AlertIntent(TargetsPagerFragmentActivity.this,
                                1,
                                errorMessage, null));
                    break;
                }
                default:
                    handled = false;
            }
        }
        return handled;
    }
}
