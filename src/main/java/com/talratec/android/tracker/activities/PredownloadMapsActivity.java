/*
 * Lets the user pick map scales for a map area and download its tiles ahead of time, showing
 * progress while the download runs. The scale ids and the area corners come from the launching
 * intent; the spinner's checked flags line up with the scales list by index, and the tile count
 * for the checked scales decides whether download may start. A click starts or cancels a
 * MapTilePreloader, whose progress and finish arrive as broadcast actions 6 and 7. loadInProgress,
 * the counters and the checked flags are saved across recreation so a running download's progress
 * view can be rebuilt, and leaving the screen is blocked while loadInProgress is set.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.map.MapController;
import com.talratec.android.tracker.map.MapTilePreloader;
import com.talratec.android.tracker.spinners.MultiSpinner;

import java.util.ArrayList;

public class PredownloadMapsActivity extends BaseFragmentActivity implements View.OnClickListener, MultiSpinner.SelectionCallback {
	private ProgressBar pb = null;
	private Button downloadButton = null;
	private TextView progressTextView = null;
	private TextView progressHeaderTextView = null;
	private TextView tilesAmountTextView = null;
	private MultiSpinner scalesSpinner = null;
	/**
	 * Checked flags restored from saved state; populateScales uses them instead of a fresh
	 * selection, and onDownloadComplete clears them.
	 */
	private boolean[] selected = null;
	private ArrayList<Integer> scales = null;
	private Bundle boundsBundle = null;
	private boolean loadInProgress = false;
	private MapTilePreloader mtp = null;

	private int loadedAmount = 0;
	private int errorsAmount = 0;
	private int totalAmount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_download_maps);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		toolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.general_pre_download_maps));

		// Each key is read only if present, so missing entries keep the field defaults (false, 0,
		// null).
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("loadInProgress")) {
				loadInProgress = savedInstanceState.getBoolean("loadInProgress");
			}
			if (savedInstanceState.containsKey("loadedAmount")) {
				loadedAmount = savedInstanceState.getInt("loadedAmount");
			}
			if (savedInstanceState.containsKey("errorAmount")) {
				errorsAmount = savedInstanceState.getInt("errorAmount");
			}
			if (savedInstanceState.containsKey("totalAmount")) {
				totalAmount = savedInstanceState.getInt("totalAmount");
			}
			if (savedInstanceState.containsKey("selected")) {
				selected = savedInstanceState.getBooleanArray("selected");
			}
		}
		// Find views
		pb = (ProgressBar) findViewById(R.id.firstBar);
		downloadButton = (Button) findViewById(R.id.myButton);
		downloadButton.setOnClickListener(this);
		downloadButton.setEnabled(false);

		progressTextView = (TextView) findViewById(R.id.progressTextView);
		progressHeaderTextView = (TextView) findViewById(R.id.progressHeaderTextView);
		tilesAmountTextView = (TextView) findViewById(R.id.TilesAmountTextView);
		scalesSpinner = (MultiSpinner) findViewById(R.id.multi_spinner);

		// Get intent data
		scales = getIntent().getIntegerArrayListExtra("scales");
		boundsBundle = getIntent().getBundleExtra("bb");
		// The restored totalAmount is passed in, so after recreation during a download it matches
		// the size of the running job.
		mtp = MapTilePreloader.getInstance(this, totalAmount);

		populateScales();

		// When a download was running before recreation, the progress views are rebuilt from the
		// saved counters and the button becomes a stop button; otherwise the tile count decides
		// whether the button is enabled.
		if (loadInProgress) {
			pb.setVisibility(View.VISIBLE);
			progressTextView.setVisibility(View.VISIBLE);
			progressHeaderTextView.setVisibility(View.VISIBLE);
			pb.setMax(totalAmount);
			pb.setProgress(loadedAmount);
			String text = percent(loadedAmount, pb.getMax()) + "% " + loadedAmount + " / " + pb.getMax() + "\n"
					+ getString(R.string.general_succesful_downloads, loadedAmount - errorsAmount) + "\n" + getString(R.string.general_unsuccesful_downloads, errorsAmount);
			progressTextView.setText(text);
			if (scalesSpinner != null)
				scalesSpinner.setEnabled(false);
			downloadButton.setEnabled(true);
			downloadButton.setText(getString(R.string.general_stop_download));
		} else {
			// Refresh the total tiles amount
			refreshTileCount();
		}

		intentFilter.addAction("com.talratec.android.map.preload.on.progress");
		intentFilter.addAction("com.talratec.android.map.preload.finished");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("loadInProgress", loadInProgress);
		outState.putInt("loadedAmount", loadedAmount);
		outState.putInt("errorAmount", errorsAmount);
		outState.putInt("totalAmount", totalAmount);
		// Stores the spinner's current checks under "selected", which onCreate reads back into the
		// selected field.
		outState.putBooleanArray("selected", scalesSpinner.getChecked());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.myButton)
			return;

		if (!loadInProgress) {
			loadInProgress = true;

			// Keeps only the scales whose spinner index is checked, e.g. scales [a, b, c] with
			// checks [true, false, true] gives [a, c].
			boolean[] selected = scalesSpinner.getChecked();
			ArrayList<Integer> newscales = new ArrayList<Integer>();
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					newscales.add(scales.get(i));
				}
			}

			Bundle b = new Bundle();
			b.putParcelable("leftTop", boundsBundle.getParcelable("leftTop"));
			b.putParcelable("rightBottom", boundsBundle.getParcelable("rightBottom"));
			b.putIntegerArrayList("scales", newscales);
			pb.setVisibility(View.VISIBLE);
			progressTextView.setVisibility(View.VISIBLE);
			progressHeaderTextView.setVisibility(View.VISIBLE);
			// The bar's maximum is the tile count for the chosen scales and area, and the same
			// value sizes the preloader, so percent and progress share one total.
			pb.setMax(MapController.countTiles(newscales, boundsBundle));
			pb.setProgress(0);
			String t = percent(0, pb.getMax()) + "% 0 / " + pb.getMax();
			progressTextView.setText(t);
			downloadButton.setText(getString(R.string.general_stop_download));
			if (scalesSpinner != null)
				scalesSpinner.setEnabled(false);
			mtp = MapTilePreloader.getInstance(this, pb.getMax());
			mtp.start(b);
		} else {
			// A second click disables the button and only asks the preloader to cancel;
			// loadInProgress stays set until onDownloadComplete runs.
			downloadButton.setEnabled(false);
			mtp.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Completes the screen if the preloader already reports finished while loadInProgress is
		// still set, so the result is shown even when no finish broadcast was handled.
		if (mtp.isFinished() && loadInProgress)
			onDownloadComplete();
	}

	@Override
	public void onBackPressed() {
		// While loading, a warning replaces the normal back action; otherwise the shared preloader
		// is reset and mtp dropped before leaving.
		if (loadInProgress) {
			MultiChoiceDialogFragment alert = MultiChoiceDialogFragment.newInstance(getString(R.string.general_warning), getString(R.string.general_info_predownload_back_pressed),
					getString(R.string.general_ok));

			showFragmentOrDefer(alert, "errorDialog");
		} else {
			MapTilePreloader.reset();
			mtp = null;
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			if (!loadInProgress) {
				Intent intent = new Intent(PredownloadMapsActivity.this, MapActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} else {
				MultiChoiceDialogFragment alert = MultiChoiceDialogFragment.newInstance(getString(R.string.general_warning), getString(R.string.general_info_predownload_back_pressed),
						getString(R.string.general_ok));

				showFragmentOrDefer(alert, "errorDialog");
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Truncates toward zero, e.g. 37 of 150 gives 24.66 and returns 24; with max 0 and number 0
	 * the division is NaN, which intValue turns into 0.
	 */
	private static int percent(final int number, final int max) {
		double prc = 100.0 * ((double) number / (double) max);
		return Double.valueOf(prc).intValue();
	}

	private void refreshTileCount() {
		if (!scalesSpinner.hasNoSelection()) {
			boolean[] selected = scalesSpinner.getChecked();

			ArrayList<Integer> newscales = new ArrayList<Integer>();
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					newscales.add(scales.get(i));
				}
			}

			int c = MapController.countTiles(newscales, boundsBundle);
			tilesAmountTextView.setVisibility(View.VISIBLE);
			// The limit is inclusive: 2000 tiles enables download, 2001 disables it and appends
			// the maximum and an error text.
			if (c <= 2000) {
				downloadButton.setEnabled(true);
				tilesAmountTextView.setText(getString(R.string.general_info_pre_download_maps_total, c));
			} else {
				downloadButton.setEnabled(false);
				tilesAmountTextView.setText(getString(R.string.general_info_pre_download_maps_total, c) + " " + getString(R.string.general_info_pre_download_maps_max, 2000)
						+ getString(R.string.general_info_pre_download_maps_max_error));
			}

		} else {
			// With nothing checked the count is hidden and download cannot start.
			tilesAmountTextView.setVisibility(View.GONE);
			downloadButton.setEnabled(false);
		}
	}

	// Control scales spinner
	@Override
	public final void onSelectionChanged() {
		refreshTileCount();

	}

	@Override
	public final boolean handleBroadcast(final int action, final Context context, final Intent intent) {
		if (super.handleBroadcast(action, context, intent))
			return true;

		switch (action) {
		case 6:
			// Counters are taken from the broadcast extras, defaulting to 0; the percent and
			// fraction still use the bar's maximum, not the received totalAmount.
			loadedAmount = intent.getIntExtra("loadedAmount", 0);
			errorsAmount = intent.getIntExtra("errorAmount", 0);
			totalAmount = intent.getIntExtra("totalAmount", 0);

			String t = percent(loadedAmount, pb.getMax()) + "% " + loadedAmount + " / " + pb.getMax() + "\n" + getString(R.string.general_succesful_downloads, loadedAmount - errorsAmount) + "\n"
					+ getString(R.string.general_unsuccesful_downloads, errorsAmount);
			progressTextView.setText(t);

			// The text always updates, but the bar only advances while the loaded count stays
			// within its maximum.
			if (loadedAmount <= pb.getMax()) {
				pb.setProgress(loadedAmount);
			}

			return true;
		case 7:
			onDownloadComplete();

			return true;
		default:
			return false;
		}
	}

	private void populateScales() {
		ArrayList<String> scales1 = new ArrayList<String>();
		// Each scale id is turned into a layer name for the spinner, in the same order as scales,
		// which keeps spinner indexes aligned with scale ids.
		for (int i = 0; i < scales.size(); i++) {
			scales1.add(MapController.findLayerById(scales.get(i)).getName());
		}
		if (scalesSpinner != null) {
			if (selected != null) {
				scalesSpinner.restoreSelection(scales1, selected, getString(R.string.general_select), this);
			} else {
				scalesSpinner.setItemsWithSelection(scales1, -1, getString(R.string.general_select), this);
			}
		}
	}

	private void onDownloadComplete() {
		pb.setVisibility(View.GONE);
		progressTextView.setVisibility(View.GONE);
		progressHeaderTextView.setVisibility(View.GONE);
		tilesAmountTextView.setVisibility(View.GONE);
		// Clearing the restored checks makes populateScales reset the spinner with no
		// preselection; refreshTileCount runs after it so the count and button match the reset
		// spinner.
		selected = null;
		populateScales();
		pb.setProgress(0);
		downloadButton.setText(getString(R.string.general_start_pre_download_maps));
		refreshTileCount();
		if (scalesSpinner != null)
			scalesSpinner.setEnabled(true);
		loadInProgress = false;
		// The summary counts successes as loaded minus errors, e.g. 120 loaded with 5 errors
		// reports 115 successful and 5 unsuccessful.
		String message = getString(R.string.general_succesful_downloads, loadedAmount - errorsAmount) + "\n" + getString(R.string.general_unsuccesful_downloads, errorsAmount);
		MultiChoiceDialogFragment alert = MultiChoiceDialogFragment.newInstance(getString(R.string.general_pre_download_maps_ok), message, getString(R.string.general_ok));
		showFragmentOrDefer(alert, "okDialog");
	}
}
