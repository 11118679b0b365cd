/*
 * Lets the user pick a target icon from a grid and returns the choice to the calling activity. The
 * iconType intent extra selects one of three ordered tables of {icon id, drawable} rows.
 * IconAdapter draws one cell per row and highlights the selected position. Tapping a cell records
 * its position in the adapter and enables OK. OK returns that row's id and drawable as iconId and
 * iconRes with RESULT_OK, and Cancel returns RESULT_CANCELED. The table must be assigned in
 * onCreate before the adapter is attached, because every adapter method reads it.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.talratec.android.tracker.R;

public class TargetIconSelectorActivity extends BaseFragmentActivity {
	/**
	 * Rows of {icon id, drawable resource}. A grid position is an index into this array, so the
	 * row order is the order of cells on screen. The click listener and IconAdapter share it.
	 */
	private int[][] iconEntries;

	private GridView gridView;
	private IconAdapter iconAdapter;
	private Button okButton;

	/**
	 * OK and Cancel share one listener and are told apart by view id.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			final int buttonId = view.getId();
			if (buttonId == R.id.button_ok) {
				// Both extras read the row at the adapter's selected position, so the returned id
				// and drawable come from the same row.
				final Intent result = new Intent();
				result.putExtra("iconId", iconEntries[iconAdapter.getSelectedPosition()][0]);
				result.putExtra("iconRes", iconEntries[iconAdapter.getSelectedPosition()][1]);
				setResult(Activity.RESULT_OK, result);
				finish();
			} else if (buttonId == R.id.button_cancel) {
				// Cancel returns no data intent.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	};

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.target_icon_selector_activity);

		// Defaults to 1 when the caller passes no iconType.
		int type = getIntent().getIntExtra("iconType", 1);
		// Only 1, 2, 4 and 1024 assign a table. The tables hold overlapping icon sets in different
		// orders.
		switch (type) {
			case 1:
				// Seventy rows: ids 9 to 110 first, then 2, 3, 31 and 32, then ids 4 onward to
				// 904.
				iconEntries = new int[][]{
					{9, R.drawable.target_icon_009},
					{10, R.drawable.target_icon_010},
					{11, R.drawable.target_icon_011},
					{12, R.drawable.target_icon_012},
					{33, R.drawable.target_icon_033},
					{34, R.drawable.target_icon_034},
					{103, R.drawable.target_icon_103},
					{104, R.drawable.target_icon_104},
					{106, R.drawable.target_icon_106},
					{107, R.drawable.target_icon_107},
					{108, R.drawable.target_icon_108},
					{109, R.drawable.target_icon_109},
					{110, R.drawable.target_icon_110},
					{2, R.drawable.target_icon_002},
					{3, R.drawable.target_icon_003},
					{31, R.drawable.target_icon_031},
					{32, R.drawable.target_icon_032},
					{4, R.drawable.target_icon_004},
					{5, R.drawable.target_icon_005},
					{6, R.drawable.target_icon_006},
					{7, R.drawable.target_icon_007},
					{8, R.drawable.target_icon_008},
					{13, R.drawable.target_icon_013},
					{14, R.drawable.target_icon_014},
					{15, R.drawable.target_icon_015},
					{16, R.drawable.target_icon_016},
					{17, R.drawable.target_icon_017},
					{18, R.drawable.target_icon_018},
					{19, R.drawable.target_icon_019},
					{20, R.drawable.target_icon_020},
					{21, R.drawable.target_icon_021},
					{22, R.drawable.target_icon_022},
					{23, R.drawable.target_icon_023},
					{24, R.drawable.target_icon_024},
					{25, R.drawable.target_icon_025},
					{26, R.drawable.target_icon_026},
					{27, R.drawable.target_icon_027},
					{28, R.drawable.target_icon_028},
					{29, R.drawable.target_icon_029},
					{30, R.drawable.target_icon_030},
					{100, R.drawable.target_icon_100},
					{102, R.drawable.target_icon_102},
					{105, R.drawable.target_icon_105},
					{111, R.drawable.target_icon_111},
					{112, R.drawable.target_icon_112},
					{113, R.drawable.target_icon_113},
					{200, R.drawable.target_icon_200},
					{201, R.drawable.target_icon_201},
					{202, R.drawable.target_icon_202},
					{700, R.drawable.target_icon_700},
					{701, R.drawable.target_icon_701},
					{702, R.drawable.target_icon_702},
					{703, R.drawable.target_icon_703},
					{800, R.drawable.target_icon_800},
					{801, R.drawable.target_icon_801},
					{802, R.drawable.target_icon_802},
					{803, R.drawable.target_icon_803},
					{804, R.drawable.target_icon_804},
					{805, R.drawable.target_icon_805},
					{806, R.drawable.target_icon_806},
					{807, R.drawable.target_icon_807},
					{808, R.drawable.target_icon_808},
					{809, R.drawable.target_icon_809},
					{810, R.drawable.target_icon_810},
					{811, R.drawable.target_icon_811},
					{900, R.drawable.target_icon_900},
					{901, R.drawable.target_icon_901},
					{902, R.drawable.target_icon_902},
					{903, R.drawable.target_icon_903},
					{904, R.drawable.target_icon_904}
				};
				break;
			case 2:
				// The same seventy rows as type 1, with 2, 3, 31 and 32 moved to the front.
				iconEntries = new int[][]{
					{2, R.drawable.target_icon_002},
					{3, R.drawable.target_icon_003},
					{31, R.drawable.target_icon_031},
					{32, R.drawable.target_icon_032},
					{9, R.drawable.target_icon_009},
					{10, R.drawable.target_icon_010},
					{11, R.drawable.target_icon_011},
					{12, R.drawable.target_icon_012},
					{33, R.drawable.target_icon_033},
					{34, R.drawable.target_icon_034},
					{103, R.drawable.target_icon_103},
					{104, R.drawable.target_icon_104},
					{106, R.drawable.target_icon_106},
					{107, R.drawable.target_icon_107},
					{108, R.drawable.target_icon_108},
					{109, R.drawable.target_icon_109},
					{110, R.drawable.target_icon_110},
					{4, R.drawable.target_icon_004},
					{5, R.drawable.target_icon_005},
					{6, R.drawable.target_icon_006},
					{7, R.drawable.target_icon_007},
					{8, R.drawable.target_icon_008},
					{13, R.drawable.target_icon_013},
					{14, R.drawable.target_icon_014},
					{15, R.drawable.target_icon_015},
					{16, R.drawable.target_icon_016},
					{17, R.drawable.target_icon_017},
					{18, R.drawable.target_icon_018},
					{19, R.drawable.target_icon_019},
					{20, R.drawable.target_icon_020},
					{21, R.drawable.target_icon_021},
					{22, R.drawable.target_icon_022},
					{23, R.drawable.target_icon_023},
					{24, R.drawable.target_icon_024},
					{25, R.drawable.target_icon_025},
					{26, R.drawable.target_icon_026},
					{27, R.drawable.target_icon_027},
					{28, R.drawable.target_icon_028},
					{29, R.drawable.target_icon_029},
					{30, R.drawable.target_icon_030},
					{100, R.drawable.target_icon_100},
					{102, R.drawable.target_icon_102},
					{105, R.drawable.target_icon_105},
					{111, R.drawable.target_icon_111},
					{112, R.drawable.target_icon_112},
					{113, R.drawable.target_icon_113},
					{200, R.drawable.target_icon_200},
					{201, R.drawable.target_icon_201},
					{202, R.drawable.target_icon_202},
					{700, R.drawable.target_icon_700},
					{701, R.drawable.target_icon_701},
					{702, R.drawable.target_icon_702},
					{703, R.drawable.target_icon_703},
					{800, R.drawable.target_icon_800},
					{801, R.drawable.target_icon_801},
					{802, R.drawable.target_icon_802},
					{803, R.drawable.target_icon_803},
					{804, R.drawable.target_icon_804},
					{805, R.drawable.target_icon_805},
					{806, R.drawable.target_icon_806},
					{807, R.drawable.target_icon_807},
					{808, R.drawable.target_icon_808},
					{809, R.drawable.target_icon_809},
					{810, R.drawable.target_icon_810},
					{811, R.drawable.target_icon_811},
					{900, R.drawable.target_icon_900},
					{901, R.drawable.target_icon_901},
					{902, R.drawable.target_icon_902},
					{903, R.drawable.target_icon_903},
					{904, R.drawable.target_icon_904}
				};
				break;
			// Types 4 and 1024 share one table.
			case 4:
			case 1024:
				// Seventy-two rows: 970 and 971 first, then ids 4 to 904, then the group from 9 to
				// 110, with 2, 3, 31 and 32 last.
				iconEntries = new int[][]{
					{970, R.drawable.target_icon_970},
					{971, R.drawable.target_icon_971},
					{4, R.drawable.target_icon_004},
					{5, R.drawable.target_icon_005},
					{6, R.drawable.target_icon_006},
					{7, R.drawable.target_icon_007},
					{8, R.drawable.target_icon_008},
					{13, R.drawable.target_icon_013},
					{14, R.drawable.target_icon_014},
					{15, R.drawable.target_icon_015},
					{16, R.drawable.target_icon_016},
					{17, R.drawable.target_icon_017},
					{18, R.drawable.target_icon_018},
					{19, R.drawable.target_icon_019},
					{20, R.drawable.target_icon_020},
					{21, R.drawable.target_icon_021},
					{22, R.drawable.target_icon_022},
					{23, R.drawable.target_icon_023},
					{24, R.drawable.target_icon_024},
					{25, R.drawable.target_icon_025},
					{26, R.drawable.target_icon_026},
					{27, R.drawable.target_icon_027},
					{28, R.drawable.target_icon_028},
					{29, R.drawable.target_icon_029},
					{30, R.drawable.target_icon_030},
					{100, R.drawable.target_icon_100},
					{102, R.drawable.target_icon_102},
					{105, R.drawable.target_icon_105},
					{111, R.drawable.target_icon_111},
					{112, R.drawable.target_icon_112},
					{113, R.drawable.target_icon_113},
					{200, R.drawable.target_icon_200},
					{201, R.drawable.target_icon_201},
					{202, R.drawable.target_icon_202},
					{700, R.drawable.target_icon_700},
					{701, R.drawable.target_icon_701},
					{702, R.drawable.target_icon_702},
					{703, R.drawable.target_icon_703},
					{800, R.drawable.target_icon_800},
					{801, R.drawable.target_icon_801},
					{802, R.drawable.target_icon_802},
					{803, R.drawable.target_icon_803},
					{804, R.drawable.target_icon_804},
					{805, R.drawable.target_icon_805},
					{806, R.drawable.target_icon_806},
					{807, R.drawable.target_icon_807},
					{808, R.drawable.target_icon_808},
					{809, R.drawable.target_icon_809},
					{810, R.drawable.target_icon_810},
					{811, R.drawable.target_icon_811},
					{900, R.drawable.target_icon_900},
					{901, R.drawable.target_icon_901},
					{902, R.drawable.target_icon_902},
					{903, R.drawable.target_icon_903},
					{904, R.drawable.target_icon_904},
					{9, R.drawable.target_icon_009},
					{10, R.drawable.target_icon_010},
					{11, R.drawable.target_icon_011},
					{12, R.drawable.target_icon_012},
					{33, R.drawable.target_icon_033},
					{34, R.drawable.target_icon_034},
					{103, R.drawable.target_icon_103},
					{104, R.drawable.target_icon_104},
					{106, R.drawable.target_icon_106},
					{107, R.drawable.target_icon_107},
					{108, R.drawable.target_icon_108},
					{109, R.drawable.target_icon_109},
					{110, R.drawable.target_icon_110},
					{2, R.drawable.target_icon_002},
					{3, R.drawable.target_icon_003},
					{31, R.drawable.target_icon_031},
					{32, R.drawable.target_icon_032}
				};
				break;
		}

		gridView = (GridView) findViewById(R.id.targetIconSelector_grid);
		// The adapter reads iconEntries on every call, so it is created only after the switch has
		// assigned the table.
		iconAdapter = new IconAdapter(this);
		gridView.setAdapter(iconAdapter);

		okButton = (Button) findViewById(R.id.button_ok);
		// okButton is kept as a field so the item click listener can enable it later.
		okButton.setOnClickListener(buttonClickListener);
		okButton.setText(R.string.general_ok);

		final Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(buttonClickListener);
		cancelButton.setText(R.string.general_cancel);

		// A tap only highlights a cell; the choice is returned when OK is pressed.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the position and redraws the grid, which clears the previous highlight.
				iconAdapter.setSelectedPosition(position);
				okButton.setEnabled(true);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button closes the screen without setting a result, so the caller receives
		// Android's default RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return(true);
		} else {
			return(super.onOptionsItemSelected(item));
		}
	}

// IconAdapter ////////////////////////////////////////////////////////////////////////////
	final class IconAdapter extends BaseAdapter {
		/**
		 * Used only to create new ImageView cells.
		 */
		private final Context context;
		/**
		 * -1 means nothing is selected yet. No grid position equals it, so no cell is highlighted
		 * until the first tap.
		 */
		private int selectedPosition = -1;

		IconAdapter(Context context) {
			this.context = context;
		}

		@Override
		public final int getCount() {
			// One cell per table row, for example 70 for iconType 1.
			return iconEntries.length;
		}

		@Override
		public final Object getItem(int position) {
			// Rows are read straight from iconEntries by position, so no item object or stable id
			// is provided.
			return(null);
		}

		@Override
		public final long getItemId(int position) {
			return(0L);
		}

		final void setSelectedPosition(int position) {
			selectedPosition = position;
			// Makes every visible cell rebind through getView, which is what moves the highlight.
			notifyDataSetChanged();
		}

		final int getSelectedPosition() {
			return(selectedPosition);
		}

		/**
		 * Binds one grid cell to the drawable in column 1 of its row.
		 */
		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			final ImageView imageButton = view == null ? new ImageView(context) : (ImageView) view;
			// Layout params and scale type are set only on new views, because a recycled cell
			// already has them.
			if (view == null) {
				imageButton.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageButton.setScaleType(ImageView.ScaleType.CENTER);
			}
			imageButton.setImageResource(iconEntries[position][1]);
			// The background is set in both branches because a recycled cell may still carry the
			// highlight from another position.
			if (position == selectedPosition)
				imageButton.setBackgroundResource(R.drawable.gridview_selected);
			else
				imageButton.setBackgroundResource(R.drawable.gridview_unselected);
			return(imageButton);
		}
	}
}
