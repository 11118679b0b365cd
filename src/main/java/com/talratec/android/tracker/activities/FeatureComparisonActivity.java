/*
 * Shows the feature comparison screen, with a toolbar whose up arrow returns to the map and two
 * buttons for how to continue. The activity is the click listener for both buttons: buying opens
 * the license screen, and free usage just closes this screen.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.talratec.android.tracker.R;

public class FeatureComparisonActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private Button continueBuyLicenseButton = null;
	private Button continueFreeUsageButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feature_comparison);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.general_feature_comparison);

		// Assign buttons click events handlers
		continueBuyLicenseButton = (Button) findViewById(R.id.continue_buy_license);
		continueBuyLicenseButton.setOnClickListener(this);
		continueFreeUsageButton = (Button) findViewById(R.id.continue_free_usage);
		continueFreeUsageButton.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MapActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a MapActivity already in the task and removes the
			// activities above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}

		// Any other menu item goes to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View clickedView) {
		int id = clickedView.getId();
		switch (id) {
		case R.id.continue_buy_license:
			startActivity(new Intent(this, LicenseActivity.class));
			// Finishing after the start means back from the license screen skips this one.
			finish();
			break;
		case R.id.continue_free_usage:
			// Closing returns to the previous activity on the back stack.
			finish();
			break;
		default:
			break;
		}

	}
}
