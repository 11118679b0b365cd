/*
 * Shows the user's messages on two swipeable tabs and offers menu actions to clear them. onCreate
 * builds a MessagesFragment and a MessageListFragment and hands them, in that order, to the inner
 * TabsAdapter. The ViewPager and the TabLayout share that adapter. The tab titles come from
 * getPageTitle, which fixes position 0 as incoming and position 1 as outgoing, so the list order
 * and the titles must stay aligned. Each "remove" menu item shows a yes/no
 * MultiChoiceDialogFragment, and that dialog's onStart callback starts one or more
 * RemoveAllMessagesIntent services.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.msg.intents.RemoveAllMessagesIntent;
import com.talratec.android.tracker.targetinfo.MessageListFragment;
import com.talratec.android.tracker.targetinfo.MessagesFragment;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Shows incoming and outgoing messages in two tabs.
 *
 */
public class MessagesPagerFragmentActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
  /**
   * Both fields are assigned only in onCreate; the adapter owns the fragment list built there.
   */
  private TabsAdapter pagerAdapter;
  private ViewPager viewPager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.targets_viewpager);

    Toolbar toolbar = findViewById(R.id.my_toolbar);

    setSupportActionBar(toolbar);
    toolbar.showOverflowMenu();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.general_messages));

    // The insertion order below decides the tab each fragment lands on, because getPageTitle
    // titles positions by index, not by fragment type.
    List<Fragment> fragments = new Vector();

    Fragment frg = Fragment.instantiate(this, MessagesFragment.class.getName());
    fragments.add(frg);
    frg = Fragment.instantiate(this, MessageListFragment.class.getName());
    fragments.add(frg);

    // The adapter is given the activity's own support FragmentManager, which then manages the page
    // fragments.
    pagerAdapter = new TabsAdapter(super.getSupportFragmentManager(), fragments);
    viewPager = super.findViewById(R.id.targets_all_viewpager);
    viewPager.setAdapter(pagerAdapter);

    TabLayout tlTitle = (TabLayout) findViewById(R.id.sliding_tabs);
    // The tabs take their labels from the adapter's getPageTitle, so a third fragment added above
    // would get a null title unless a matching case is added there.
    tlTitle.setupWithViewPager(viewPager);
    // MessageInfoActivity comes back up to the outgoing tab with "tab" = "outgoing".
    if ("outgoing".equals(getIntent().getStringExtra("tab"))) {
      viewPager.setCurrentItem(1);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.messages_list_menu2, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId == android.R.id.home) {

      Intent intent = new Intent(this, MapActivity.class);
      // CLEAR_TOP together with SINGLE_TOP brings back an existing MapActivity from the back stack
      // instead of stacking a new one, and finish() then drops this screen.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
      return true;
    } else if (itemId == R.id.menuitem_remove_incoming) {
      final MultiChoiceDialogFragment mcDialog =
          MultiChoiceDialogFragment.newInstance(getString(R.string.general_remove_all),
              getString(R.string.confirm_remove_all_messages, getString(R.string.general_messages_incoming)),
              getString(R.string.general_yes), getString(R.string.general_no));

      // Clearing incoming messages starts five separate service intents, one for each of the
      // numeric values 1, 2, 4, 5 and 6. The outgoing branch below uses only the value 7.
      mcDialog.setListener(new TrackingCallback() {
        @Override
        public void onStart() {
          startService(new RemoveAllMessagesIntent(MessagesPagerFragmentActivity.this, 1));
          startService(new RemoveAllMessagesIntent(MessagesPagerFragmentActivity.this, 2));
          startService(new RemoveAllMessagesIntent(MessagesPagerFragmentActivity.this, 4));
          startService(new RemoveAllMessagesIntent(MessagesPagerFragmentActivity.this, 5));
          startService(new RemoveAllMessagesIntent(MessagesPagerFragmentActivity.this, 6));
        }

        @Override
        public void onFinish() {
          // unused
        }
      });
      // Both remove dialogs use the same fragment tag, so the two menu items can't keep separate
      // dialog instances under distinct tags.
      showFragmentOrDefer(mcDialog, "removeAllMessagesDialog");
      return true;
    } else if (itemId == R.id.menuitem_remove_outgoing) {
      final MultiChoiceDialogFragment mcDialog =
          MultiChoiceDialogFragment.newInstance(getString(R.string.general_remove_all),
              getString(R.string.confirm_remove_all_messages, getString(R.string.general_messages_outgoing)),
              getString(R.string.general_yes), getString(R.string.general_no));

      mcDialog.setListener(new TrackingCallback() {
        @Override
        public void onStart() {
          startService(new RemoveAllMessagesIntent(MessagesPagerFragmentActivity.this, 7));
        }

        @Override
        public void onFinish() {
          // unused
        }
      });
      showFragmentOrDefer(mcDialog, "removeAllMessagesDialog");
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public final void onPageSelected(final int position) {
    // unused
  }

  @Override
  public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    // unused
  }

  @Override
  public final void onPageScrollStateChanged(final int state) {
    // unused
  }

  /**
   * Serves pages straight from the list it was given, so the page count always equals the list
   * size.
   */
  private final class TabsAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    //create contructor to receive respective data
    TabsAdapter(final FragmentManager fm, final List<Fragment> fragments) {
      super(fm);
      this.fragments = fragments;
    }

    @Override
    public final Fragment getItem(final int position) {
      // The position must lie in 0..size-1; List.get throws for any other index.
      return fragments.get(position);
    }

    @Override
    public final int getCount() {
      return fragments.size();
    }

    @Override
    public final CharSequence getPageTitle(final int position) {
      // Uppercasing uses the device's default locale, so the case mapping follows the current
      // language settings.
      Locale l = Locale.getDefault();
      switch (position) {
        case 0:
          return getString(R.string.general_messages_incoming).toUpperCase(l);
        case 1:
          return getString(R.string.general_messages_outgoing).toUpperCase(l);
      }
      // Any position other than 0 or 1 gets a null title.
      return null;
    }
  }
}
