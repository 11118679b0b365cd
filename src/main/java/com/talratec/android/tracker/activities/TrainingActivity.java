/*
 * Shows a read-only summary of one training session from the "trainingData" bundle extra. onCreate
 * picks an ordered list of field codes, a longer one when the bundle flags a locator, and turns
 * each known code into a label and value view in its own table row. Along the way it formats
 * times, distances, speeds and durations. It then hides the layout's OK, cancel and text-entry
 * controls and shows the area description under a description label, while broadcast handling
 * defers to the base class and always reports the message as handled.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.utils.MeasureUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrainingActivity extends BaseFragmentActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.training_info);

		// Every read below goes through this bundle without a null check, so an intent lacking the
		// "trainingData" extra ends onCreate with a NullPointerException.
		Bundle bundle = this.getIntent()
			.getBundleExtra("trainingData");
		int[] fields;
		if (bundle
			.getBoolean("isLocator", false))
		{
			// The order of codes is the order of rows on screen; locator sessions add max distance
			// (3), bark rate (4), bark status (9) and bark duration (10). Code 6 has no case in
			// the switch, so it falls to default and adds no row.
			fields = new int[] { 7, 8, 1, 2, 3, 4, 5, 9, 10, 6 };
		} else
		{
			fields = new int[] { 7, 8, 1, 2, 5, 6 };
		}

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Convert the dps to pixels, based on density scale
		float scale = this.getResources()
			.getDisplayMetrics().density;
		// Converts 5 dp to pixels with rounding: density 1.5 gives 7.5 + 0.5 = 8 px, density 2.0
		// gives 10.5, truncated to 10 px.
		int px = (int) (5 * scale + 0.5f);
		View view;
		TableLayout layout = (TableLayout) this
			.findViewById(R.id.trainingInfo_tableLayout);

		// Width 0 with weight 0.5 lets the row size each cell from its weight instead of its
		// content; the px margins pad left and right.
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
		rowParams.setMargins(px, 0, px, 0);

		// This first row is added empty, before any field row.
		TableRow row = new TableRow(this);
		TableRow.LayoutParams layouParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
			TableRow.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(layouParams);
		layout.addView(row);
		
		// SimpleDateFormat uses the device's default time zone, so the same stored times can show
		// differently in different zones.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$
		Date d = new Date();
		// The bundle stores seconds as an int; multiplying by 1000L promotes to long first, so
		// 2,000,000,000 s becomes 2,000,000,000,000 ms instead of overflowing an int.
		d.setTime(bundle
			.getInt("startTime") * 1000L);

		// Format time like HH:mm:ss ISO-8601
		String startTime = formatter.format(d);
		// The same Date is reused; startTime is already a string, so changing the time here does
		// not affect it.
		d.setTime(bundle
			.getInt("endTime") * 1000L);
		String endTime = formatter.format(d);
		
		for (int i : fields)
		{
			switch (i)
			{
				case 1:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.training_label)).setText(getString(R.string.general_training_duration,
						""));
					TRSWApplication.getUnitSettings();
					((TextView) view
						.findViewById(R.id.training_value)).setText(MeasureUtils.formatHms(bundle
						.getInt("duration")));
					break;
				// The distance is divided by 1000 before formatting to two decimals, e.g. 1234.0
				// becomes "1.23", then the distance unit name from the unit settings is appended;
				// String.format uses the default locale, so the decimal separator may be a comma.
				case 2:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.training_label)).setText(getString(R.string.general_info_distance_moved));
					((TextView) view
						.findViewById(R.id.training_value)).setText(String.format(
						"%.2f", bundle
							.getDouble("distance") / 1000) + " " + TRSWApplication //$NON-NLS-1$ //$NON-NLS-2$
						.getUnitSettings()
						.distanceUnit());
					break;
				// Same conversion and unit as code 2, applied to the "maxDistance" value.
				case 3:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.training_label)).setText(getString(R.string.general_training_max_distance));
					((TextView) view
						.findViewById(R.id.training_value)).setText(String.format(
						"%.2f", bundle
							.getDouble("maxDistance") / 1000) + " " + TRSWApplication //$NON-NLS-1$ //$NON-NLS-2$
						.getUnitSettings()
						.distanceUnit());
					break;
				// Shows the "avgBark" integer followed by the barks-per-minute unit string.
				case 4:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.targetInfo_label)).setText(getString(R.string.general_info_bark_rate) + " " //$NON-NLS-1$
						+ "(" + this.getString(R.string.general_info_average) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
					((TextView) view
						.findViewById(R.id.training_value)).setText(String.valueOf(bundle
						.getInt("avgBark")) + " " //$NON-NLS-1$ //$NON-NLS-2$
						+ this.getString(R.string.general_info_unit_barkspermin));
					break;
				// Average speed is shown with one decimal and the configured speed unit, with no
				// scaling applied.
				case 5:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.training_label)).setText(getString(R.string.general_info_average_speed) +
						")"); //$NON-NLS-1$
					((TextView) view
						.findViewById(R.id.training_value)).setText(String.format(
						"%.1f", bundle
							.getDouble("avgSpeed")) + " " + TRSWApplication //$NON-NLS-1$ //$NON-NLS-2$
						.getUnitSettings()
						.speedUnit());
					break;
				case 7:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.training_label)).setText(getString(R.string.general_training_start_time));
					((TextView) view
						.findViewById(R.id.training_value)).setText(startTime);
					break;
				case 8:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.training_label)).setText(getString(R.string.general_training_end_time));
					((TextView) view
						.findViewById(R.id.training_value)).setText(endTime);
					break;
				case 9:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.training_label)).setText(getString(R.string.general_info_bark_status) + ")");
					((TextView) view
						.findViewById(R.id.training_value)).setText(String.format(
						"%.1f", bundle
							.getDouble("avgSpeed")) + " " + TRSWApplication //$NON-NLS-1$ //$NON-NLS-2$
						.getUnitSettings()
						.speedUnit());
					break;
				// "barkDuration" goes through the same formatHms helper as the session duration in
				// code 1.
				case 10:
					view = inflater.inflate(R.layout.training_info_field_text, null);
					((TextView) view
						.findViewById(R.id.training_label)).setText(getString(R.string.general_info_bark_duration) +
						")");
					((TextView) view
						.findViewById(R.id.training_value)).setText(MeasureUtils.formatHms(bundle
						.getInt("barkDuration")));
					break;
				// A code with no case leaves view null, which the check below uses to skip adding
				// a row.
				default:
					view = null;
					break;
			}

			if (view != null)
			{
				// Each field gets its own new row; every cell shares the same rowParams, so all
				// get identical weight and margins.
				row = new TableRow(this);
				row.setLayoutParams(layouParams);
				layout.addView(row);
				row.addView(view, rowParams);
			}
		}

		// GONE rather than INVISIBLE, so the hidden controls take no space in the layout.
		view = this
			.findViewById(R.id.button_ok);
		view.setVisibility(View.GONE);

		view = this
			.findViewById(R.id.button_cancel);
		view.setVisibility(View.GONE);

		view = this
			.findViewById(R.id.editText_text1);
		view.setVisibility(View.GONE);

		TextView tv = (TextView) this
			.findViewById(R.id.textView_description);

		tv.setText(bundle
			.getString("areaDescription"));
		tv.setVisibility(View.VISIBLE);

		tv = (TextView) this
			.findViewById(R.id.textView_label1);
		tv.setVisibility(View.VISIBLE);
		tv.setText(this.getString(R.string.general_description));

	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Handles broadcast messages.
	 * 
	 * @param pCode The message code.
	 * @param pContext The context.
	 * @param pIntent The intent which includes the message arguments.
	 */
	@Override
	public final boolean handleBroadcast(int pCode, Context pContext, Intent pIntent)
	{
		// The base class sees the broadcast first; whatever it returns, this method returns true.
		if (!super.handleBroadcast(pCode, pContext, pIntent))
			return true;

		return true;
	}

}
