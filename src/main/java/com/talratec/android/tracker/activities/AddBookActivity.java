/*
 * Builds an on-screen form from the Form passed in the launching intent and submits the entered
 * values through a service. onCreate creates one view per FormField and stores its view id on the
 * field. hasMissingRequiredField and onClick later look each view up by that id to check or read
 * its value. When a formList extra is present, a spinner switches between forms: the new form is
 * fetched by a service, and the activity restarts itself with the reply. Progress dialogs opened
 * before each service call are closed in handleBroadcast when the matching broadcast arrives.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.forms.FormField;
import com.talratec.android.tracker.forms.FormFieldItem;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.observation.intents.GetFormIntent;
import com.talratec.android.tracker.live.observation.intents.SubmitBookIntent;
import com.talratec.android.tracker.target.observation.SubmittalData;

import java.util.ArrayList;

public class AddBookActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Request code for the alert shown when a form fetch fails; onActivityResult reacts to any
	 * result with this code.
	 */
	private final int formRequestCode = 1;
	private final int submitRequestCode = 1;
	
	private ScrollView scrollView = null;
	private LinearLayout formLayout = null;
	private ArrayList<Bundle> formList = null;
	private Form form = null;
	/**
	 * Bundle of the selected form from formList; its formId is sent with each submission.
	 */
	private Bundle currentFormBundle = null;
	/**
	 * Fields of the shown form, each carrying the id of the view built for it in onCreate.
	 */
	private ArrayList<FormField> formFields = null;
	private int currentBookIndex = 0;
	/**
	 * Index to return to when a form fetch fails, so the restarted activity reselects the form
	 * that was shown before.
	 */
	private int previousBookIndex = 0;
	
	/**
	 * Next candidate id handed out by generateViewId.
	 */
	private int nextViewId = 1;
	
	private Spinner formSpinner = null;
	private int formSpinnerId = -1;
	private Button submitButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults to RESULT_OK so that finishing after a successful submit reports success;
		// onBackPressed replaces it with RESULT_CANCELED.
		this.setResult(RESULT_OK);
		
		formList = this.getIntent().getParcelableArrayListExtra("formList");
		currentBookIndex = this.getIntent().getIntExtra("currentBookIndex", currentBookIndex);
		form = (Form)this.getIntent().getParcelableExtra("form");
		if (formList != null) {
			// Throws if currentBookIndex is outside formList, so the caller must pass an index
			// within the list.
			currentFormBundle = formList.get(currentBookIndex);
		} else {
			currentFormBundle = this.getIntent().getParcelableExtra("formList");
		}
		
		// Without a form, no content view is set, so the later lookups of formFields and
		// submitButton assume a form was supplied.
		if (form !=  null) {
			formFields = form.getFields();
			
			scrollView = new ScrollView(this);
			formLayout = new LinearLayout(this);
			formLayout.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(formLayout);
			
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			labelParams.setMargins(5, 5, 5, 5);
			LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			inputParams.setMargins(15, 5, 5, 20);
			
			LayoutInflater inflater = LayoutInflater.from(this);
			// The toolbar is inflated on its own and never added to formLayout, but it is still
			// registered as the support action bar so the home button works.
			View view = inflater.inflate(R.layout.toolbar_top, null);
			Toolbar mToolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			mToolbar.showOverflowMenu();						
			
			//add required field description
			TextView requiredFieldTV = new TextView(this);
			requiredFieldTV.setText(getString(R.string.general_required_field));
			formLayout.addView(requiredFieldTV);
			
			if (formList != null) {
				TextView typeTV = new TextView(this);
		    	typeTV.setText(getString(R.string.general_type));
		    	typeTV.setTypeface(null, Typeface.BOLD);
		    	formLayout.addView(typeTV, labelParams);
		    	
		    	this.formSpinner = new Spinner(this);
		    	
		        this.formSpinnerId = this.generateViewId();
		        this.formSpinner.setId(this.formSpinnerId);
		        // Spinner labels come from each bundle's formName, in formList order, so spinner
		        // positions and formList indexes match.
		        String[] spinnerItems = new String[formList.size()];
		        for (int i = 0; i < spinnerItems.length; i++) {
		        	spinnerItems[i] = formList.get(i).getString("formName");
		        }
		        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
				categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    	this.formSpinner.setAdapter(categoryAdapter);
		    	// Set before the listener is attached; onItemSelected ignores the initial callback
		    	// for this position because it equals currentBookIndex.
		    	this.formSpinner.setSelection(currentBookIndex);
		    	
		    	formLayout.addView(this.formSpinner, inputParams);
			}
			
			this.submitButton = new Button(this);
	    	this.submitButton.setText(this.getString(R.string.general_send));
	    	// Id 1 is reserved for the submit button, which is why generateViewId never returns 1.
	    	this.submitButton.setId(1);
	    	
	    	// Each field gets a separator, a bold label (prefixed with "* " when required) and,
	    	// for the handled types, an input view. Any other input type gets only the label and
	    	// separator, and no view id is recorded on it.
	    	for (int i = 0; i < formFields.size(); i ++) {
	    		int newViewId = this.generateViewId();
	    		
	    		View sepLine = new View(this);
	    		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
	    		sepLine.setLayoutParams(params);
	    		sepLine.setBackgroundColor(Color.rgb(51, 51, 51));
	    		formLayout.addView(sepLine);
	    		
	    		
	    		FormField field = formFields.get(i);
	    		
	    		int fieldType = field.getInputType();
	    		
	    		TextView labelTV = new TextView(this);
	    		String labelText = field.getLabel();
	    		if (field.isRequired()) {
	    			labelText = "* " + labelText;
	    		}
	    		labelTV.setText(labelText);
	    		labelTV.setTypeface(null, Typeface.BOLD);
	        	formLayout.addView(labelTV, labelParams);
	        	
	        	switch(fieldType) {
		        	case 1:
		        	case 4:
		        	case 5:
		        	case 6:
		        	case 8:
		        		// Editable fields get an EditText whose watcher rechecks the required
		        		// fields on every edit; read-only fields get a plain TextView showing the
		        		// default value.
		        		if (field.isEditable()) {
		        			EditText editText = new EditText(this);
		        			editText.addTextChangedListener(fieldWatcher);
		        			editText.setId(newViewId);
		        			// Types 1 and 8 keep plain text, 4 uses the date-time keyboard, 5 the
		        			// email keyboard and 6 the numeric one.
		        			int inputType = InputType.TYPE_CLASS_TEXT; 
		        			switch(fieldType) {
		        				case 1:
		        				case 8:
		        					inputType = InputType.TYPE_CLASS_TEXT;
		        					break;
		        				case 4:
		        					inputType = InputType.TYPE_CLASS_DATETIME;
		        					break;
		        				case 5:
		        					// The email variation is combined with the text class bit,
		        					// like the other cases.
		        					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		        					break;
		        				case 6:
		        					inputType = InputType.TYPE_CLASS_NUMBER;
		        					break;
		        			}
		        			editText.setInputType(inputType);
		        			if (field.getDefaultValue() != null && field.getDefaultValue().length() > 0) {
		        				editText.setText(field.getDefaultValue());
		        			}
		        			formLayout.addView(editText, inputParams);
		        		} else {
		        			TextView textView = new TextView(this);
		        			textView.setId(newViewId);
		        			if (field.getDefaultValue() != null && field.getDefaultValue().length() > 0) {
		        				textView.setText(field.getDefaultValue());
		        			}
		        			formLayout.addView(textView, inputParams);
		        		}
		        		field.setViewId(newViewId);
		        		break;
		        	// Types 3 and 9 become a spinner of the item labels, with the first item
		        	// preselected. This means a required spinner with at least one item counts as
		        	// filled.
		        	case 3:
		        	case 9:
		        		Spinner categorySpinner = new Spinner(this);
		        		categorySpinner.setId(newViewId);
		        		field.setViewId(newViewId);
		        		ArrayList<FormFieldItem> allowedValues = field.getItems();
		        		String[] categoryArray = new String[allowedValues.size()];
		        		for (int j = 0; j < categoryArray.length; j++) {
		        			categoryArray[j] = allowedValues.get(j).getLabel();
		        		}
		        		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryArray);
		        		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        		categorySpinner.setAdapter(categoryAdapter);
		        		categorySpinner.setSelection(0);					

		        		formLayout.addView(categorySpinner, inputParams);
		            	break;
		        }
	        	
	        }
	        formLayout.addView(this.submitButton);

	    	// Setting the content view only after all views are added lets updateSubmitButton find
	    	// them by id.
	    	setContentView(scrollView);
	    	
	    	this.updateSubmitButton();
	    	submitButton.setOnClickListener(this);
	    	if (formSpinner != null) {
	    		formSpinner.setOnItemSelectedListener(this);
	    	}
	    	
	    }
		
		// These actions are registered even when no form was supplied, so fetch and submit replies
		// still reach handleBroadcast.
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORM");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SUBMIT_BOOK");		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    
	    // After the failed-fetch alert closes, the activity restarts with the old form and
	    // previousBookIndex, undoing the spinner change.
	    if (requestCode == formRequestCode) {
	    	Intent intent = this.getIntent();
	    	intent.putExtra("form", (Parcelable) form);
	    	intent.putExtra("currentBookIndex", previousBookIndex);
	    	this.finish();
	    	// getIntent returns the launching intent, so its formList extra is carried into the
	    	// restarted activity along with the updated extras.
	    	this.startActivity(intent);
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}
	
	@Override
	public final boolean handleBroadcast(int action, Context context, Intent intent) {
		if (super.handleBroadcast(action, context, intent)) {
			return true;
		}
		
		switch(action) {
			// Reply to a form fetch. A returned form restarts the activity showing it at the newly
			// chosen index. With no form, an error alert is shown and onActivityResult then
			// restores the previous choice.
			case 274:
		    	boolean success = intent.getBooleanExtra("success", false);
		    	int errorReason = intent.getIntExtra("errorReason", -1);
		    	
		    	this.dismissProgress();
		    	
		    	Form form = (Form)intent.getParcelableExtra("form");
		    	
		    	if (form != null) {
		    		Intent updateIntent = this.getIntent();
		    		updateIntent.putExtra("form", (Parcelable) form);
		    		updateIntent.putExtra("currentBookIndex", currentBookIndex);
		    		this.finish();
		    		this.startActivity(updateIntent);
		    	} else {
		    		Intent alertIntent = new AlertIntent(this, 1, LiveErrorMessages.getObservationErrorMessage(context, errorReason), null);
		    		this.startActivityForResult(alertIntent, formRequestCode);
		    	}
				return true;
			// Reply to a submission. On success, finishing returns RESULT_OK to the caller; on
			// failure, an alert is shown and the form stays open.
			case 280:
				success = intent.getBooleanExtra("success", false);
		    	errorReason = intent.getIntExtra("errorReason", -1);
		    	
		    	this.dismissProgress();

		    	if (success) {
		    		this.finish();
		    	} else {
		    		Intent alertIntent = new AlertIntent(this, 1, LiveErrorMessages.getObservationErrorMessage(context, errorReason), null);
	    			this.startActivity(alertIntent);
		    	}			
				return true;
			default:
				return false;
		}		
	}
	
	/**
	 * Starts at 2 because the submit button holds 1. It then skips any id already used by a view
	 * in the activity and returns the found id, advancing the counter past it. For example, the
	 * first two calls yield 2 and 3 when no view uses those ids.
	 */
	private int generateViewId() {
		if (nextViewId == 1) {
			nextViewId++;
		}
		View v = findViewById(nextViewId);
		while (v != null) {
			nextViewId++;
			v = findViewById(nextViewId);
		}
		return nextViewId++;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == this.submitButton.getId()) {
			SubmittalData submittalData = new SubmittalData();
			
			// The selected form's formId is stored through setQuantity, with -1 when the bundle
			// lacks it.
			submittalData.setQuantity(currentFormBundle.getInt("formId", -1));
			
			for (int i = 0; i < formFields.size(); i++) {
				FormField field = formFields.get(i);
				int fieldType = field.getInputType();				

				String label = field.getName();
				String value = null;
				
				switch(fieldType) {
	        	case 1:
	        	case 3:
	        	case 4:
	        	case 5:
	        	case 6:
	        	case 7:
	        	case 8:
	        	case 9:
	        		View v2 = findViewById(field.getViewId());
	        		if (v2 != null) {
	        			value = null;
	        			// EditText is tested first because it is a subclass of TextView. The
	        			// TextView branch then covers read-only fields.
	        			if (v2 instanceof EditText) {
	        				value = ((EditText)v2).getText().toString();
	        			} else if (v2 instanceof TextView) {
	        				value = ((TextView)v2).getText().toString();
	        			} else if (v2 instanceof Spinner) {
	        				// Stays null if the spinner has no selected item, for example when its
	        				// item list is empty.
	        				Object selectedItem = ((Spinner)v2).getSelectedItem();
	        				value = selectedItem != null ? selectedItem.toString() : null;
	        			}
	        		} 
	                break;
	            default:
	            	//don't add invalid entries into the bundle
	            	value = null;
				}
				//don't add unassigned values into the bundle
    			if (label != null && value != null) {
    				submittalData.setValue(label, value);
    			}
			}
			
			// Nothing is sent when no value was collected; the progress dialog opens only when the
			// service is actually started.
			if (!submittalData.getExtras().isEmpty()) {
				this.showProgressDialog(this.getString(R.string.progress_sending));
				this.startService(new SubmitBookIntent(this, submittalData));
			}
		}
	}
	
	private final TextWatcher fieldWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        public void afterTextChanged(Editable s) {
        	updateSubmitButton();
            
        }

    };
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only the form spinner triggers a fetch, and reselecting the current form does nothing.
		// The indexes are updated before the reply arrives so both the success and the failure
		// path know which form to show.
		if (parent.getId() == this.formSpinnerId && position != currentBookIndex) {
			this.showProgressDialog(this.getString(R.string.progress_loading));
			Bundle bundle = formList.get(position);
			this.previousBookIndex = currentBookIndex;
			this.currentBookIndex = position;
			startService(new GetFormIntent(this, bundle.getInt("formId", -1), bundle.getString("formName")));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Nothing selected
		
	}
    
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	Intent mapIntent = new Intent(this, MapActivity.class);
	    		// CLEAR_TOP with SINGLE_TOP brings back an existing MapActivity from the back
	    		// stack instead of creating a new one.
	    		mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            this.startActivity(mapIntent);
	            
	            this.finish();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Stops at the first required field whose view shows empty text or has no selection. Fields
	 * whose view cannot be found are not counted as missing.
	 */
	private boolean hasMissingRequiredField() {
		boolean fieldMissing = false;
		for (int i = 0; i < formFields.size(); i ++) {
			FormField field = formFields.get(i);
			
			View v = findViewById(field.getViewId());
    		if (v != null) {
    			String text = null;
    			if (v instanceof EditText) {
    				text = ((EditText)v).getText().toString();
    			} else if (v instanceof TextView) {
    				text = ((TextView)v).getText().toString();
    			} else if (v instanceof Spinner) {
    				Spinner spinner = (Spinner)v;
    				Object selectedItem = spinner.getSelectedItem();
    				text = selectedItem != null ? selectedItem.toString() : null;
    				// type 10 counts as unset while one of the first two entries is selected
    				if (field.getInputType() == 10
    						&& spinner.getSelectedItemPosition() < 2) {
    					text = null;
    				}
    			}
    			if (text == null || (text != null && text.length() == 0)) {
    				if (field.isRequired()) {
    					fieldMissing = true;
    					break;
    				}
    			}
    		} 
		}
		return fieldMissing;
	}
	
	private void updateSubmitButton() {
		if (hasMissingRequiredField()) {
			submitButton.setEnabled(false);
		} else {
			submitButton.setEnabled(true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Overrides the RESULT_OK set in onCreate so the caller can tell that the form was left
		// without submitting.
		setResult(RESULT_CANCELED);
		finish();
		return;
	}
}
