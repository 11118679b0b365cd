/*
 * Shows the details of one observation book as title/description rows. The book comes from
 * TargetService by the "bookId" extra, and the screen finishes if the service is missing. If no
 * form was restored, the book has no description and its id is not 12000, it shows progress and
 * requests the form. The form reply (code 274) stores loadedForm and requests the book; the book
 * reply (code 272) dismisses progress and, on success, hands the books to
 * AddObservationBookIntent, whose reply (code 127) rebuilds the list. loadedForm supplies the row
 * labels and is kept across recreation.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.forms.FormField;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.observation.intents.GetBookIntent;
import com.talratec.android.tracker.live.observation.intents.GetFormIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddObservationBookIntent;
import com.talratec.android.tracker.target.observation.ObservationBook;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class BookInfoActivity extends BaseFragmentActivity {
    
	private ListView listView;
	private ObservationBook book = null;
	private Form intentForm = null;
	private Form loadedForm = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
	    this.listView = (ListView)findViewById(android.R.id.list);
		Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.general_information);
		listView.setTextFilterEnabled(true);
        // A form saved before recreation is restored here, which skips the form request below.
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("form"))
        		loadedForm = ((Form)savedInstanceState.getParcelable("form"));
        }
        TargetService tService = TRSWApplication.getTargetService();
        if (tService != null)
        	book = tService.getObservationBook(getIntent().getIntExtra("bookId", -1));
		else {
			finish();
			return;
		}
		intentForm = (Form)getIntent().getParcelableExtra("form");
		// Otherwise the list is filled directly from the book's extras.
		if (loadedForm == null && book.getDescription() == null && book.getBookId() != 12000) {
			showProgressDialog(getString(R.string.progress_loading));
			Intent getFormIntent = new GetFormIntent(this, book.getStatus(), book.getLocation());
			startService(getFormIntent);
		}
		else
			populateList();
		// Added after super.onCreate and before onResume registers the receiver, so these replies
		// reach handleBroadcast.
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_BOOK");
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORM");
		intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_ALL_ADDED");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Keeps the downloaded form so a recreated screen does not request it again.
	    if (loadedForm != null)
	    	outState.putParcelable("form", loadedForm);
	}
	
	@Override
	public final boolean handleBroadcast(int code, Context context, Intent intent) {
		if (super.handleBroadcast(code, context, intent))
			return true;
		// Recomputes the same code the receiver derived from the action.
		int action = TrackerConstants.actionCodes.get(intent.getAction()).intValue();
    	switch (action) {
    	
	    	case 274: {
				boolean success = intent.getBooleanExtra("success", false);
				int errorReason = intent.getIntExtra("errorReason", -1);
				// The form is stored before the book request, so the list built after the book
				// arrives can use its labels.
				loadedForm = ((Form)intent.getParcelableExtra("form"));
				Intent getBookIntent = new GetBookIntent(this, book.getBookId(), book.getLocation(), book.isNavTarget());
				startService(getBookIntent);
	    		return true;
	    	}

		    case 272: {
				boolean success = intent.getBooleanExtra("success", false);
				int errorReason = intent.getIntExtra("errorReason", -1);
				dismissProgress();
				if (success) {
					ArrayList<ObservationBook> bookArray = intent.getParcelableArrayListExtra("books");
					Intent intent2 = new AddObservationBookIntent(context, bookArray, intent.getBooleanExtra("spatialData", false));
					startService(intent2);
				}
				else if (!success) {
					errorReason = intent.getIntExtra("errorReason", -1);
					// Error reason 16 gets its own message; other errors are shown only while the
					// target service exists, and the list is rebuilt from the current book.
					if (errorReason == 16)
						showErrorDialog(getString(R.string.error_observation_user_id_missing));
					else if (TRSWApplication.getTargetService() != null) {
						showErrorDialog(LiveErrorMessages.getObservationErrorMessage(context, errorReason));
						populateList();
					}
				}
				return true;
		    }
	    	
	    	case 127: {
	     		populateList();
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
		// Runs on every resume, so the list also shows the current extras while a request is still
		// pending.
		populateList();
	}
	
	/**
	 * The first row shows the book location; each extras entry with a non-null key and value
	 * follows. A label comes from lookupFieldLabel or falls back to the raw key, and
	 * "display_name" is left out. Hashtable enumeration order is unspecified, so the order of the
	 * rows after the first is not fixed.
	 */
	private void populateList() {
		String[] from;
		List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map = new HashMap<String,String>();
		Hashtable<String, String> extras = book.getExtras();
		map = new HashMap<String,String>();
		map.put("title", getString(R.string.general_observation_book));
		map.put("desc", book.getLocation());
		fillMaps.add(map);
		if (extras != null) {
			Enumeration<String> enumeration = extras.keys();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				if (key == null)
					continue;
				String value = extras.get(key);
				if (value == null)
					continue;
				String lookupString = lookupFieldLabel(key);
				if (lookupString == null)
					lookupString = key;
				// "state" values map true to opened and false to closed, with "-" for anything
				// else, ignoring case.
				if (key.equalsIgnoreCase("state")) {
					if (value.equalsIgnoreCase("true"))
						value = getString(R.string.general_opened);
					else if (value.equalsIgnoreCase("false"))
						value = getString(R.string.general_closed);
					else
						value = "-";
				}
				else if (key.equalsIgnoreCase("display_name")) {
					value = null;
					lookupString = null;
				}
				if (lookupString != null && value != null) {
					map = new HashMap<String,String>();
					map.put("title", lookupString);
					map.put("desc", value);
					fillMaps.add(map);
				}
		  
			}
		}
		from = new String[] {"title", "desc"};
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		SimpleAdapter simpleadapter = new SimpleAdapter(
				BookInfoActivity.this,
				fillMaps,
				android.R.layout.simple_list_item_2,
				from,
				to);
		listView.setAdapter(simpleadapter);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home:
			// Up goes back to BooksSubActivity with the book id and the form this screen was
			// started with, clearing the activities above it.
			Intent subActivityIntent = new Intent(this, BooksSubActivity.class);
			if (book != null)
				subActivityIntent.putExtra("bookId", book.getBookId());
			if (intentForm != null)
				subActivityIntent.putExtra("form", (Parcelable) intentForm);
			subActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(subActivityIntent);
			finish();
			return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }
    
	/**
	 * Returns the value of the first form field whose label equals the key exactly; this value
	 * serves as the row label. It returns null when no form is loaded or nothing matches.
	 */
	private String lookupFieldLabel(String lookup) {
		if (loadedForm != null) {
			ArrayList<FormField> fields = loadedForm.getFields();
			for (int i = 0; i < fields.size(); i++) {
				FormField field = fields.get(i);
				if (field == null)
					continue;
				if (field.getLabel().equals(lookup))
					return field.getValue();
			}
		}
		return null;
	}

}
