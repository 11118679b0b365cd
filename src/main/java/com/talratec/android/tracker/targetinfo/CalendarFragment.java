/*
 * Shows a month grid with Monday as the first column and lets the user pick one day, refusing days
 * after today while today's month is shown. The fragment holds the displayed month and today as
 * Calendar objects and shares the displayed-month object with CalendarAdapter. The previous and
 * next buttons therefore change the month in place and then ask the adapter to rebuild its day
 * strings. The adapter owns the selected date: it highlights it and greys out future days. The
 * same date is returned by getSelectedDate and saved across recreation.
 */
package com.talratec.android.tracker.targetinfo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class CalendarFragment extends Fragment {
	private TextView monthTitle;
	private Calendar currentMonth;
	private Calendar today;
	private CalendarAdapter calendarAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentMonth = Calendar.getInstance();
		// getCurrentTime is treated as seconds and scaled to milliseconds. The long literal keeps
		// the product from overflowing int; for example, 1,700,000,000 s becomes 1,700,000,000,000
		// ms.
		currentMonth.setTimeInMillis(TRSWApplication.getTargetService().getTrackManager().getCurrentTime()*1000L);
		// today comes from the device clock, not from the track manager, and drives both the
		// future-day checks and the next-button state.
		today = Calendar.getInstance();
        currentMonth.set(Calendar.SECOND, 0);
        // The adapter keeps this same Calendar object and moves it to day 1. It clones it first as
        // the initial selection, so the selection starts on the current day.
        calendarAdapter = new CalendarAdapter(getActivity(), currentMonth, today);
        
        if(savedInstanceState!=null){
        	// Calendar is Serializable, so the selected date round-trips through the bundle and
        	// replaces the adapter's initial clone.
        	Calendar selectedDate = (Calendar)savedInstanceState.getSerializable("selectedDate");
        	calendarAdapter.setSelectedDate(selectedDate);
        }
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("selectedDate", calendarAdapter.getSelectedDate());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.calendar_fragment, container, false);
        
        GridView calendarView = (GridView) root.findViewById(R.id.calendar_gridView);
        
        

		calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View cell,
					int position, long id) {
				TextView gridValueTV = (TextView) cell.findViewById(R.id.calendar_day_text);
                
                // Skip null (blank) items
                if (gridValueTV == null
						|| gridValueTV.getText().equals(""))
                {
                    return;
                }
                
                // Parse the day from the cell text
                int clickedDay = Integer.parseInt(gridValueTV.getText().toString());
                calendarAdapter.selectDay(clickedDay);
			}
		});
		
		calendarView.setAdapter(calendarAdapter);
		
		monthTitle = (TextView) root.findViewById(R.id.calendar_month);
		monthTitle.setText(DateFormat.format("MMMM yyyy", currentMonth));
		
		// getShortWeekdays is indexed by the Calendar day constants, SUNDAY 1 through SATURDAY 7
		// with index 0 unused. Monday is therefore index 2, and Sunday's index 1 goes into the
		// last header column.
		String[] nameArray = new DateFormatSymbols().getShortWeekdays();
		(((TextView) root.findViewById(R.id.calendar_header_monday))).setText(nameArray[2]);
		(((TextView) root.findViewById(R.id.calendar_header_tuesday))).setText(nameArray[3]);
		(((TextView) root.findViewById(R.id.calendar_header_wednesday))).setText(nameArray[4]);
		(((TextView) root.findViewById(R.id.calendar_header_thursday))).setText(nameArray[5]);
		(((TextView) root.findViewById(R.id.calendar_header_friday))).setText(nameArray[6]);
		(((TextView) root.findViewById(R.id.calendar_header_saturday))).setText(nameArray[7]);
		(((TextView) root.findViewById(R.id.calendar_header_sunday))).setText(nameArray[1]);
		
		Button previousButton = (Button) root.findViewById(R.id.calendar_button_previous);
		Button nextButton = (Button) root.findViewById(R.id.calendar_button_nexts);
		// The grid opens on the current month, so moving forward starts disabled and is re-enabled
		// only after going back.
		nextButton.setEnabled(false);

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// January wraps to December of the previous year. The day is already 1 from the
				// adapter constructor, so stepping the month cannot spill into the following month
				// the way a 31st would.
				if(currentMonth.get(Calendar.MONTH) == currentMonth.getActualMinimum(Calendar.MONTH)) {
					currentMonth.set((currentMonth.get(Calendar.YEAR) - 1),
							currentMonth.getActualMaximum(Calendar.MONTH), 1);
				} else {
					currentMonth.set(Calendar.MONTH, currentMonth.get(Calendar.MONTH)-1);
				}
				
				calendarAdapter.buildDays();
				calendarAdapter.notifyDataSetChanged();
				monthTitle.setText(DateFormat.format("MMMM yyyy", currentMonth));
				
				// Re-enables next once the shown month lies before today's month, either an
				// earlier month of the same year or any month of an earlier year; previous is
				// never disabled.
				if((today.get(Calendar.MONTH) > currentMonth.get(Calendar.MONTH)
						&& today.get(Calendar.YEAR) == currentMonth.get(Calendar.YEAR))
						|| today.get(Calendar.YEAR) > currentMonth.get(Calendar.YEAR) ){
					nextButton.setEnabled(true);
				}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// December wraps to January of the next year, again on day 1.
				if(currentMonth.get(Calendar.MONTH) == currentMonth.getActualMaximum(Calendar.MONTH)) {
					currentMonth.set((currentMonth.get(Calendar.YEAR) + 1),
							currentMonth.getActualMinimum(Calendar.MONTH), 1);
				} else {
					currentMonth.set(Calendar.MONTH, currentMonth.get(Calendar.MONTH)+1);
				}
				
				calendarAdapter.buildDays();
				calendarAdapter.notifyDataSetChanged();
				monthTitle.setText(DateFormat.format("MMMM yyyy", currentMonth));
				
				// Once the shown month reaches today's month in today's year, forward moves stop.
				if(today.get(Calendar.MONTH) <= currentMonth.get(Calendar.MONTH)
						&& today.get(Calendar.YEAR) == currentMonth.get(Calendar.YEAR) ){
					nextButton.setEnabled(false);
				}
			}
		});
		
		return root;
	}

	/**
	 * Turns the shared displayed month into an array of cell strings, empty strings for leading
	 * padding followed by day numbers, and renders one grid cell per entry.
	 */
	final class CalendarAdapter extends BaseAdapter {
		private final Context context;
		private final Calendar todayCalendar;
		private final Calendar displayedMonth;
		private Calendar selectedDate;
		private String[] days;
		
		CalendarAdapter(final Context context, final Calendar displayedMonth, final Calendar todayCalendar) {
			this.displayedMonth = displayedMonth;
			this.selectedDate = (Calendar)displayedMonth.clone();
			this.todayCalendar = todayCalendar;
			this.context = context;
			this.displayedMonth.set(Calendar.DAY_OF_MONTH, 1);
			this.buildDays();
		}

		@Override
		public int getCount() {
			return days.length;
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		void setSelectedDate(final Calendar date) {
			selectedDate = date;
			notifyDataSetChanged();
		}
		
		void selectDay(int clickedDay){
			// disable future selections
               if (todayCalendar.get(Calendar.MONTH) == displayedMonth.get(Calendar.MONTH)) {
                   if (clickedDay > todayCalendar.get(Calendar.DAY_OF_MONTH) && (displayedMonth.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR))) {
                   	return;
                   }
               }
                
               // Rewrites the fields of the existing selected Calendar rather than replacing it,
               // so a reference obtained from getSelectedDate sees the change.
               selectedDate.set(displayedMonth.get(Calendar.YEAR), displayedMonth.get(Calendar.MONTH), clickedDay);
               notifyDataSetChanged();
		}
		
		Calendar getSelectedDate() {
			return selectedDate;
		}
		
		@Override
		public View getView(final int position, View row, final ViewGroup parent) {
			// Reuses the recycled row the grid passes in and inflates only when there is none.
			if(row == null) {
				LayoutInflater inflater = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.calendar_item, null);
			}

			final TextView dayText = (TextView)row.findViewById(R.id.calendar_day_text);

			// Padding cells always get the unselected background.
			if(days[position].equals(""))
			{
				row.setBackgroundResource(R.drawable.gridview_unselected);
			}
			else
			{
					// A cell is highlighted only when the year, the month and the day string all
					// match the selection, e.g. days[position] "14" against DAY_OF_MONTH 14.
					if(displayedMonth.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
							&& displayedMonth.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)
							&& days[position].equals(""+selectedDate.get(Calendar.DAY_OF_MONTH))) {
						row.setBackgroundResource(R.drawable.gridview_selected);
					} else {
						row.setBackgroundResource(R.drawable.gridview_unselected);
					}

				// Days after today in today's month are drawn dark grey, the same days that
				// selectDay refuses.
				if(todayCalendar.get(Calendar.MONTH) == displayedMonth.get(Calendar.MONTH)
						&& todayCalendar.get(Calendar.YEAR) == displayedMonth.get(Calendar.YEAR)
						&& Integer.parseInt(days[position]) > todayCalendar.get(Calendar.DAY_OF_MONTH)){
					dayText.setTextColor(Color.DKGRAY);
				}
				else{
					dayText.setTextColor(Color.WHITE);
				}
			}
			dayText.setText(days[position]);

			return row;
		}

		void buildDays() {
			// After a month step the selection moves to the 1st of the newly shown month; only the
			// month field is compared, not the year.
			if(selectedDate.get(Calendar.MONTH) != displayedMonth.get(Calendar.MONTH))
			{
				selectedDate.set(Calendar.YEAR, displayedMonth.get(Calendar.YEAR));
				selectedDate.set(Calendar.MONTH, displayedMonth.get(Calendar.MONTH));
				selectedDate.set(Calendar.DAY_OF_MONTH, 1);
			}

			final int monthMaxDays = displayedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and displayedMonth is on day
			// 1, so this is the weekday the month starts on; a Monday-first grid needs firstDay -
			// 2 leading blanks, or 6 for Sunday.
			int firstDay = displayedMonth.get(Calendar.DAY_OF_WEEK);

			// Example: a 31-day month starting on Sunday gives 37 cells, blanks at 0 to 5 and day
			// 1 at index 6. A 30-day month starting on Wednesday (4) gives 32 cells, with day 1 at
			// index 2 and day 30 at index 31.
			if(firstDay == 1) {
				days = new String[monthMaxDays + 6];
			} else {
				days = new String[monthMaxDays + (firstDay - 2)];
			}

			// For Monday through Saturday this loop blanks one slot past the offset; the numbering
			// loop below starts at the offset and overwrites it.
			if(firstDay > 1) {
				for(int i = 0; i < firstDay-1; i++) {
					days[i] = "";
				}
			} else {
				for(int i = 0; i < 6; i++) {
					days[i] = "";
				}
			}

			// the grid starts on Monday, so Sunday is the last column
			int firstIndex = (firstDay == 1) ? 6 : firstDay - 2;
			int day = 1;
			for(int i = firstIndex; i < days.length; i++) {
				days[i] = String.valueOf(day);
				day++;
			}
		}
	}
	
	/**
	 * Returns the adapter's own Calendar instance, which later clicks and month changes keep
	 * modifying.
	 */
	public Calendar getSelectedDate(){
		return this.calendarAdapter.getSelectedDate();
	}
}
