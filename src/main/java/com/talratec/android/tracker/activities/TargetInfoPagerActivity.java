/*
 * Shows information about one target as swipeable TargetInfoFragment pages. onCreate looks the
 * target up by the "targetId" extra. It builds the page list from the "mode" extra: mode 3 gives
 * pages 3 and 4, and any other mode gives page 1, plus page 2 for a target of kind 16. The inner
 * adapter serves that fixed list and picks tab titles by position and mode. Up navigation returns
 * to the activity class named in the "caller" extra, or to TargetOptionsActivity, and passes the
 * mode back.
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
import android.view.MenuItem;
import android.view.View;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.targetinfo.TargetInfoFragment;

import java.util.ArrayList;
import java.util.Locale;

public class TargetInfoPagerActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener{
    private ViewPager viewPager;
    private TargetInfoPagerActivity.TargetInfoPagerAdapter pagerAdapter;
    /**
     * Serves a fixed fragment list built once in onCreate; position i returns the i-th fragment,
     * so the list must not change after the adapter is set.
     */
    private final class TargetInfoPagerAdapter extends FragmentPagerAdapter {
        final ArrayList<Fragment> fragments;

        TargetInfoPagerAdapter(final FragmentManager fm, final ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            // Position 0 and 1 titles depend on mode 3; any other position has no title. Titles
            // are upper-cased with the default locale.
            final Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    if (mode == 3) {
                        return getString(R.string.general_track_info).toUpperCase(l);
                    }
                    return getString(R.string.general_general).toUpperCase(l);
                case 1:
                    if(mode == 3) {
                        return getString(R.string.general_track_info_current).toUpperCase(l);
                    }
                    return getString(R.string.general_info_tab_odometer).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Read from the intent in onCreate, used by the adapter for tab titles and sent back on Up
     * navigation.
     */
    private int mode;
    /**
     * Holds a class name from the "caller" extra; Up passes it to Class.forName, so it must be a
     * fully qualified activity class name.
     */
    private String caller = null;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.target_info_pager_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.showOverflowMenu();
        final int targetId = getIntent().getIntExtra("targetId", -1);
        BaseTarget target = null;
        final TargetService service = TRSWApplication.getTargetService();
        if(service != null) {
            target = service.findTargetById(targetId);
            if(target != null) {
                getSupportActionBar().setTitle(target.getLabel());
            } else {
                // finish() does not leave onCreate; the rest still runs with target null, which
                // builds only page 1.
                finish();
            }
        } else {
            finish();
        }

        final String from = getIntent().getStringExtra("caller");
        if(from != null) {
            caller = from;
        }

        final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        mode = getIntent().getIntExtra("mode", 0);
        // Each page gets its own Bundle with the same targetId and a page number that
        // TargetInfoFragment receives as arguments.
        if(mode == 3) {
            Bundle bundle = new Bundle();
            bundle.putInt("targetId", targetId);
            bundle.putInt("page", 3);
            fragments.add(Fragment.instantiate(this, TargetInfoFragment.class.getName(),bundle));

            bundle = new Bundle();
            bundle.putInt("targetId", targetId);
            bundle.putInt("page", 4);
            fragments.add(Fragment.instantiate(this, TargetInfoFragment.class.getName(),bundle));
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("targetId", targetId);
            bundle.putInt("page", 1);
            fragments.add(Fragment.instantiate(this, TargetInfoFragment.class.getName(),bundle));
            // Example: in mode 0, a kind 16 target gets pages 1 and 2 with tabs; any other kind
            // gets page 1 alone.
            if(target != null && target.getKind() == 16) {
                bundle = new Bundle();
                bundle.putInt("targetId", targetId);
                bundle.putInt("page", 2);
                fragments.add(Fragment.instantiate(this, TargetInfoFragment.class.getName(),bundle));
            }
        }
        pagerAdapter = new TargetInfoPagerActivity.TargetInfoPagerAdapter(super.getSupportFragmentManager(), fragments);
        viewPager = ((ViewPager) super.findViewById(R.id.pager));
        viewPager.setAdapter(pagerAdapter);
        // Tabs appear only with two or more pages; a single page hides the tab strip.
        if (fragments.size() > 1) {
            ((TabLayout) this.findViewById(R.id.sliding_tabs)).setupWithViewPager(viewPager);
        } else {
            ((TabLayout) this.findViewById(R.id.sliding_tabs)).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            Intent intent;
            try {
                // An unknown caller class name falls back to TargetOptionsActivity. The activity
                // finishes after starting the target so it is not left on the stack.
                intent = new Intent(this, caller != null ? Class.forName(caller) : TargetOptionsActivity.class);
            } catch (ClassNotFoundException e) {
                intent = new Intent(this, TargetOptionsActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("mode", mode);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPageSelected(int position) {

    }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(final int state) {

    }
}
