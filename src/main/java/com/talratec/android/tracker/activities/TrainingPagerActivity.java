/*
 * Hosts a two-page tabbed pager for one target: a target-info page and a training-list page. A
 * toolbar menu offers export or removal of all trainings, and the up button returns to the calling
 * activity. onCreate looks the target up through the application's target service to get its
 * display label, then passes the target id, name and that label as arguments to the first page;
 * the adapter later reads those arguments for the first tab's title. Each menu action opens a
 * yes/no dialog whose listener does the work, and the page-change callbacks are empty.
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
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.intents.RemoveAllTrainingsIntent;
import com.talratec.android.tracker.targetinfo.TargetInfoFragment2;
import com.talratec.android.tracker.targetinfo.TrainingListFragment;
import com.talratec.android.tracker.utils.ExcelExporter;

import java.util.ArrayList;
import java.util.Locale;

public class TrainingPagerActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener
{
	private TrainingPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * Nothing in this class assigns mode, so it keeps its default of 0, and that value is what the
	 * up action sends.
	 */
	private int mode;
	/**
	 * Fully qualified class name of the activity to return to on up; null means
	 * TargetOptionsActivity.
	 */
	private String caller = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.target_info_pager_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.showOverflowMenu();

		// Get the target ID and find the target
		int targetId = this.getIntent()
			.getIntExtra("targetId", -1);
		TargetService service = TRSWApplication.getTargetService();

		String targetName = this.getIntent()
			.getStringExtra("name");
		String targetDeviceName = null;

		if (service != null)
		{
			BaseTarget target = service.findTargetById(targetId);

			if (target != null)
			{
				// Both branches set the same title, the name from the intent extra rather than one
				// taken from the target.
				if (!target.isHidden() && !target.isDirty())
				{
					getSupportActionBar().setTitle(targetName);
				} else
				{
					getSupportActionBar().setTitle(targetName);
				}
				// This label becomes the first tab's title through the page arguments.
				targetDeviceName = target.getDisplayLabel();
			} else
			{
				// finish() only schedules closing; onCreate carries on and still builds the pager
				// with deviceName null, so the first tab falls back to the add-training-data
				// title.
				finish();
			}
		} else
		{
			finish();
		}

		// Remember the calling activity, if given
		String className = this.getIntent()
			.getStringExtra("caller");
		if(className != null)
			caller = className;

		// Initialize the ViewPager and set an adapter
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		Bundle bundle = new Bundle();
		bundle.putInt("targetId", targetId);
		bundle.putString("name", targetName);
		bundle.putString("deviceName", targetDeviceName);

		// Only the first page gets arguments, and getPageTitle relies on this bundle being
		// attached to the page at index 0.
		fragments.add(Fragment.instantiate(this, TargetInfoFragment2.class.getName(), bundle));
		fragments.add(Fragment.instantiate(this, TrainingListFragment.class.getName()));

		// Page positions are the list indices: 0 for target info, 1 for the training list.
		this.pagerAdapter = new TrainingPagerAdapter(super.getSupportFragmentManager(), fragments);
		this.viewPager = (ViewPager) super.findViewById(R.id.pager);
		this.viewPager.setAdapter(this.pagerAdapter);

		final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		// setupWithViewPager makes one tab per adapter page and takes each tab label from
		// getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.training_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		MultiChoiceDialogFragment dialog;

		switch (item.getItemId())
		{
			case R.id.submenuitem_save:
				dialog = MultiChoiceDialogFragment.newInstance(this.getString(
					R.string.general_save)
					, this.getString(R.string.general_training_save_to_file)
					, this.getString(R.string.general_yes)
					, this.getString(R.string.general_no));

				dialog.setListener(new TrackingCallback()
				{

					@Override
					public final void onStart()
					{
						// Exports every bundle the service returns, not only this target's;
						// nothing happens when the service is missing or the list is empty, and
						// the exporter instance is not kept.
						TargetService service = TRSWApplication.getTargetService();

						if (service != null)
						{
							ArrayList<Bundle> bundles = service.getTargetBundles();
							if (bundles.size() > 0)
								new ExcelExporter(
									bundles,
									getBaseContext(),
									getString(R.string.general_training),
									getString(R.string.general_time),
									getString(R.string.general_info_distance_moved),
									getString(R.string.general_training_max_distance),
									getString(R.string.general_info_total_bark_duration));
						}
					}

					@Override
					public final void onFinish()
					{
					}
				});

				showFragmentOrDefer(dialog, "saveAllTrainingsDialog");
				return true;
			case R.id.submenuitem_remove:
				dialog = MultiChoiceDialogFragment.newInstance(this.getString(
					R.string.general_remove_all)
					, this.getString(R.string.general_training_remove_all)
					, this.getString(R.string.general_yes)
					, this.getString(R.string.general_no));

				dialog.setListener(new TrackingCallback()
				{

					@Override
					public final void onStart()
					{
						// Delete all trainings
						startService(new RemoveAllTrainingsIntent(TrainingPagerActivity.this));
					}

					@Override
					public final void onFinish()
					{
					}
				});

				showFragmentOrDefer(dialog, "removeAllTrainingsDialog");
				return true;
			case android.R.id.home:
				Intent intent;
				try
				{
					// Class.forName resolves the stored caller name; a missing caller, or a name
					// that fails to resolve and is caught below, leads to TargetOptionsActivity.
					if (caller != null)
						intent = new Intent(this, Class.forName(
							caller));
					else
						intent = new Intent(this, TargetOptionsActivity.class);
				} catch (ClassNotFoundException e)
				{
					intent = new Intent(this, TargetOptionsActivity.class);
				}
				// CLEAR_TOP closes any activities above an existing instance of the destination
				// instead of stacking a new copy on top of this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("mode", this.mode);
				startActivity(intent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private final class TrainingPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Pages are fixed at construction; getItem returns these same instances by position.
		 */
		final ArrayList<Fragment> fragments;

		TrainingPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments)
		{
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public final int getCount()
		{
			return fragments.size();
		}

		@Override
		public final Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		@Override
		public final CharSequence getPageTitle(int position)
		{
			// Titles are upper-cased with the default locale, so language-specific case rules
			// apply.
			Locale l = Locale.getDefault();
			// The label is read from page 0's arguments for every position; page 0 was created
			// with a bundle, so getArguments is not null here.
			String title = fragments
				.get(0)
				.getArguments()
				.getString("deviceName");

			switch (position)
			{
				case 0:
					// A non-null device label is returned as given, without upper-casing; only the
					// fallback string is upper-cased.
					return title != null ? title :
						TrainingPagerActivity.this.getString(R.string.general_add_training_data)
							.toUpperCase(l);
				case 1:
					return TrainingPagerActivity.this.getString(R.string.general_training_conclusion)
						.toUpperCase(l);
			}
			// Positions other than 0 and 1 have no title.
			return null;
		}
	}

	/**
	 * Page changes need no handling here.
	 */
	@Override
	public final void onPageSelected(int position)
	{
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public final void onPageScrollStateChanged(int position)
	{
	}

}
