/*
 * Shows a scrolling observation form built at run time from a Form's fields, lets the user fill it
 * in, and sends the values as a SubmittalData through SubmitFormIntent. onCreate reads the books,
 * form, last map point and any drawn line from the launching intent and preferences, and pre-fills
 * date, time, user and observer fields. buildLayout then creates one control per field and stores
 * each control's id on its FormField. Text edits and line picks re-run the required-field check
 * that enables the send button, and onClick reads the controls back by those ids. Replies arrive
 * in handleBroadcast: a loaded form restarts this screen with its own intent, a successful submit
 * starts AddTargetIntent and finishes, and failures open an alert whose result returns through
 * onActivityResult.
 */
package com.talratec.android.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.forms.FormField;
import com.talratec.android.tracker.forms.FormFieldItem;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.observation.intents.GetFormIntent;
import com.talratec.android.tracker.live.observation.intents.SubmitFormIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.ObservationBook2;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.observation.ObservationBook;
import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddObservationActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private final int ICON_TYPE_TARGET = 1;
    private final int ICON_TYPE_ALT = 2;


    /**
     * ********************************************************************
     * Constants
     **********************************************************************/
    private final int REQUEST_FORM_LOAD_ALERT = 1;
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them, so each
     * must stay distinct.
     */
    private final int REQUEST_SUBMIT_RESULT = 2;
    private final int REQUEST_LINE_RESULT = 3;
    private final int REQUEST_ICON_PICKER = 4;
    /**********************************************************************
     * Class Variables
     **********************************************************************/
    private ScrollView scrollView = null;
    /**
     * Vertical container for the toolbar, labels, controls and separators, with the send button
     * last; it is the only child of scrollView.
     */
    private LinearLayout formLayout = null;
    private RelativeLayout iconRow = null;
    /**
     * Books offered in the book spinner; when null, no spinner is built and book comes from the
     * book extra instead.
     */
    private ArrayList<ObservationBook> books = null;
    private Form form = null;
    private ObservationBook book = null;
    private SubmittalData submittal = null;
    /**
     * Fields of the form in display order; buildLayout, onClick, hasMissingRequiredField and
     * findFieldByName all walk this same list.
     */
    private ArrayList<FormField> fields = null;
    /**
     * Position of book in books and in the book spinner; it is set to the new position before a
     * form reload so the reply can pass it on.
     */
    private int bookIndex = 0;
    /**
     * Book position before the last spinner change, used to restore the old selection when the new
     * book's form cannot be loaded.
     */
    private int previousBookIndex = 0;
    /**
     * Counter for generated view ids; because it starts at 1, the first id handed out by
     * nextViewId is 4.
     */
    private int nextViewId = 1;
    private Spinner bookSpinner = null;
    /**
     * Ids of the book and line spinners, compared in onItemSelected to tell which spinner fired;
     * -1 while that spinner does not exist.
     */
    private int bookSpinnerId = -1;
    private int lineSpinnerId = -1;
    /**
     * Last requested map point after conversion, or null when the preferences hold no complete
     * point.
     */
    private GeoPoint location = null;
    /**
     * Time the screen was created; empty date and time fields are filled from it, not from the
     * time of sending.
     */
    private long startTime = -1;
    private SharedPreferences prefs = null;
    private Button sendButton = null;
    /**
     * Name given to the target added after a submit; seeded for stage 1 forms, then replaced by a
     * species-based name or a line_name value.
     */
    private String lineName = null;
    private TargetService targetService = null;
    private ImageView iconView = null;
    /**
     * Chosen target icon and its drawable; -1 means unset, which onCreate turns into 901 and its
     * matching drawable.
     */
    private int iconId = -1;
    private int iconResourceId = -1;
    /**
     * Target ids of the stored line targets, in the order they follow the fixed entries of the
     * line spinner.
     */
    private ArrayList<Integer> lineIds = null;
    /**
     * Track points and draw flags of the line chosen on the last send, handed to AddTargetIntent
     * when a line target is added.
     */
    private ArrayList<TrackPoint> lineTargetId;
    private int lineTargetIdValue = -1;
    /**
     * Line just drawn on the map and passed back in the intent; when present it is listed at line
     * spinner position 2.
     */
    private ObservationBook2 drawnLine = null;
    /**
     * Attached to every editable text control so each edit re-checks the required fields and
     * toggles the send button.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public final void afterTextChanged(Editable editable) {
            AddObservationActivity.this.updateSendButtonState();
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are the same extras that onActivityResult and handleBroadcast write back before
        // restarting with getIntent(), which is how a reload keeps the book and form.
        this.books = getIntent().getParcelableArrayListExtra("books");
        this.targetService = TRSWApplication.getTargetService();
        // When books came with the intent and the service exists, the list is reloaded from the
        // observation manager, so the intent list only decides whether a book spinner is shown.
        if ((this.targetService != null) && (this.books != null))
            this.books = (ArrayList) this.targetService.getObservationManager().getBooks(2);
        this.bookIndex = getIntent().getIntExtra("currentBookIndex", this.bookIndex);
        this.form = ((Form) getIntent().getParcelableExtra("form"));
        // bookIndex must lie inside books here; its default is 0, the first book.
        if (this.books != null) {
            this.book = ((ObservationBook) this.books.get(this.bookIndex));
        } else {
            this.book = ((ObservationBook) getIntent().getParcelableExtra("book"));
        }
        this.startTime = System.currentTimeMillis();
        this.prefs = getApplicationContext().getSharedPreferences("GeneralPreferences", 0);
        int coordSys = this.prefs.getInt("mapLastReqPointCoordSys", -1);
        // 0.0F / 0.0F is NaN, so a missing latitude or longitude key reads as NaN and the check
        // below skips the location.
        float fLat = this.prefs.getFloat("mapLastReqPointLat", (0.0F / 0.0F));
        float fLon = this.prefs.getFloat("mapLastReqPointLon", (0.0F / 0.0F));
        // The point is converted and kept only when both floats are real numbers and a coordinate
        // system was saved; otherwise location stays null and coordinate fields show nothing.
        if ((!Float.isNaN(fLat)) && (!Float.isNaN(fLon)) && (coordSys != -1)) {
            GeoPoint tPoint = CoordinateConverter.convert(new GeoPoint(coordSys, fLat, fLon));
            this.location = tPoint;
        }
        // Icon choice and line ids survive recreation; lineIds is rebuilt anyway by buildLayout
        // when the form has a line field.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("iconId")) {
                this.iconId = savedInstanceState.getInt("iconId");
            }

            if (savedInstanceState.containsKey("iconResourceId")) {
                this.iconResourceId = savedInstanceState.getInt("iconResourceId");
            }

            if (savedInstanceState.containsKey("lineIds")) {
                this.lineIds = savedInstanceState.getIntegerArrayList("lineIds");
            }
        }

        if (this.iconId == -1) {
            this.iconId = 901;
        }

        if (this.iconResourceId == -1) {
            this.iconResourceId = R.drawable.target_icon_901;
        }

        // A drawn line is built only when all three extras are present; its two colours come from
        // the track inline and outline resources.
        if ((getIntent().hasExtra("linePoints")) && (getIntent().hasExtra("lineType")) && (getIntent().hasExtra("lineName"))) {
            int j = getResources().getColor(R.color.drawTrackInline);
            int k = getResources().getColor(R.color.drawTrackOutline);
            ArrayList tpoints = getIntent().getParcelableArrayListExtra("linePoints");
            this.drawnLine = new ObservationBook2(6, tpoints, getIntent().getStringExtra("lineName"), getIntent().getIntExtra("lineType", 0), j, k);
            // The line spinner and the line_name field read the drawn line by getName().
            this.drawnLine.setName(getIntent().getStringExtra("lineName"));
        }
        // Without a form no layout is built, so the send button, spinners and field controls all
        // exist only inside this branch.
        if (this.form != null) {
            this.fields = this.form.getFields();
            int stage = this.form.getStage();
            if (this.fields != null) {
                // Pre-filling only touches fields whose display value is an empty string; a null
                // value or any existing text is left as is.
                for (int i = 0; i < this.fields.size(); i++) {
                    FormField field = (FormField) this.fields.get(i);
                    int type = field.getInputType();
                    switch (type) {
                        default:
                            break;
                        // Type 4 gets the start date as two-digit day, two-digit month and
                        // four-digit year separated by dots.
                        case 4:
                            if ((field.getDisplayValue() != null) && (field.getDisplayValue().length() == 0)) {
                                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                                Date date = new Date();
                                date.setTime(this.startTime);
                                String dateStr = format.format(date);
                                field.setDisplayValue(dateStr);
                                break;
                            }
                            break;
                        // Type 5 gets the start time in 24-hour form; a screen opened at 14:07
                        // fills the field with 14:07.
                        case 5:
                            if ((field.getDisplayValue() != null) && (field.getDisplayValue().length() == 0)) {
                                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                                Date date = new Date();
                                date.setTime(this.startTime);
                                String timeStr = format.format(date);
                                field.setDisplayValue(timeStr);
                                break;
                            }
                            break;
                        case 1:
                        case 6:
                        case 8:
                            // Text and number fields labelled user or observer get the live user
                            // or observer name from the service; without a service they stay
                            // empty.
                            if ((field.getLabel() != null) && (field.getLabel().equals("user"))) {
                                if ((field.getDisplayValue() == null) || (field.getDisplayValue().length() != 0) || (this.targetService == null))
                                    break;
                                field.setDisplayValue(this.targetService.getTargetLiveData().getUserName());
                                break;
                            }
                            // continue goes straight to the next field, the same as leaving the
                            // switch, since nothing follows it in the loop body.
                            if ((field.getLabel() == null) || (!field.getLabel().equals("observer")) || (field.getDisplayValue() == null) || (field.getDisplayValue().length() != 0) || (this.targetService == null))
                                continue;
                            field.setDisplayValue(this.targetService.getTargetLiveData().getObserverName());
                    }

                }
            }

            // Stage 1 forms reserve the next target name of type 1024 as the default name for the
            // target added after sending; the icon picker is opened with the same type.
            if ((stage == 1) && (this.targetService != null)) {
                this.lineName = this.targetService.getNextTargetName(1024);
            }

            // buildLayout creates sendButton, so the state update and the click listener must come
            // after it.
            buildLayout();
            setContentView(this.scrollView);
            updateSendButtonState();
            this.sendButton.setOnClickListener(this);


            // The listener is attached after the initial selection was set, and onItemSelected
            // ignores a selection equal to bookIndex, so building the screen does not start a form
            // reload.
            if (this.bookSpinner != null) {
                this.bookSpinner.setOnItemSelectedListener(this);
            }
        }

        // These actions carry the form-load and submit replies that handleBroadcast sorts by
        // action type.
        this.intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORM");
        this.intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SUBMIT_FORM");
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
        Intent intent;
        switch (requestCode) {
            default:
                return;
            case REQUEST_FORM_LOAD_ALERT:
                // Restarts with the previous book index and the current form, undoing the book
                // change whose form could not be loaded; getIntent() is the launching intent
                // itself, so these extras replace the old ones before it is reused.
                intent = getIntent();
                intent.putExtra("form", (Parcelable) this.form);
                intent.putExtra("currentBookIndex", this.previousBookIndex);
                finish();
                startActivity(intent);
                return;
            // Code 2 is the alert shown after a failed submit. Once it is closed, the target is
            // still added locally from the submittal, if there is one, before finishing. The point
            // path here always uses icon 901, not the chosen iconId.
            case REQUEST_SUBMIT_RESULT:
                if (this.submittal == null) {
                    finish();
                    return;
                }
                if (this.targetService != null)
                    this.submittal.setUserId(this.targetService.getTargetLiveData().getUserId());
                Intent intent2;
                // A coordinates value means a point target at location, and a line value means a
                // line target built from the track data kept by the last send; with neither,
                // nothing is added.
                if (this.submittal.getValue("coordinates") != null) {
                    intent2 = new AddTargetIntent(this, this.lineName, this.location, 901, this.submittal);
                    startService(intent2);

                } else if (this.submittal.getValue("line") != null) {
                    if (this.submittal.getValue("line_name") != null) {
                        // A filled line_name field overrides the default or species-based name for
                        // a line target.
                        this.lineName = this.submittal.getValue("line_name");
                    }
                    intent2 = new AddTargetIntent(this, this.lineName, this.lineTargetIdValue, this.lineTargetId, this.submittal);
                    startService(intent2);
                }

                finish();
                return;
            case REQUEST_ICON_PICKER:
                // Code 4 is the icon picker. Only with RESULT_OK are the chosen icon
                // and its drawable taken.
                if (resultCode == Activity.RESULT_OK) {
                    this.iconResourceId = data.getIntExtra("iconRes", 0);
                    this.iconId = data.getIntExtra("iconId", 0);
                    this.iconView.setImageResource(this.iconResourceId);
                }
                return;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps the chosen icon across recreation; onCreate reads these keys back before applying
        // the 901 defaults.
        bundle.putInt("iconId", this.iconId);
        bundle.putInt("iconResourceId", this.iconResourceId);
        bundle.putIntegerArrayList("lineIds", this.lineIds);
    }


    @Override
    public final boolean handleBroadcast(int actionType, Context context, Intent intent) {
        // The base class gets the first chance, and only broadcasts it does not handle are checked
        // here; any other action type returns false.
        if (super.handleBroadcast(actionType, context, intent)) {
            return true;
        }

        switch (actionType) {
            default:
                return false;

            case 274: // ACTION_LIVE_OBSERVATION_GET_FORM
                boolean success = intent.getBooleanExtra("success", false);
                int errorReason;
                errorReason = intent.getIntExtra("errorReason", -1);
                dismissProgress();
                // A loaded form restarts this screen with the new form and the bookIndex already
                // set when the spinner changed, so the new book stays selected.
                Form form = intent.getParcelableExtra("form");
                if (form != null) {
                    Intent newIntent = getIntent();
                    newIntent.putExtra("form", (Parcelable) form);
                    newIntent.putExtra("currentBookIndex", this.bookIndex);
                    finish();
                    startActivity(newIntent);
                } else {
                    // REQUEST_FORM_LOAD_ALERT sends the dismissed alert to the form-load failure
                    // branch of onActivityResult.
                    startActivityForResult(new AlertIntent(this, 1,
                            LiveErrorMessages.getObservationErrorMessage(context, errorReason), null), REQUEST_FORM_LOAD_ALERT);
                }

                return true;
            case 278: // ACTION_LIVE_OBSERVATION_SUBMIT_FORM
                success = intent.getBooleanExtra("success", false);
                errorReason = intent.getIntExtra("errorReason", -1);
                // The progress dialog opened on send is closed for both outcomes.
                dismissProgress();
                if (success) {
                    int submittalId = intent.getIntExtra("submittalId", -1);
                    // Without a submittal or a service no target is added, but the screen still
                    // finishes.
                    if (this.submittal != null && this.targetService != null) {
                        this.submittal.setSubmittalId(submittalId);
                        this.submittal.setUserId(this.targetService.getTargetLiveData().getUserId());

                        Intent startIntent;
                        if (this.submittal.getValue("coordinates") != null) {
                            // Unlike the failure path, a successful point submit uses the icon
                            // chosen by the user.
                            startIntent = new AddTargetIntent(this, this.lineName, this.location, this.iconId, this.submittal);
                            startService(startIntent);
                        } else if (this.submittal.getValue("line") != null) {
                            if (this.submittal.getValue("line_name") != null) {
                                this.lineName = this.submittal.getValue("line_name");
                            }
                            startIntent = new AddTargetIntent(this,
                                    this.lineName, this.lineTargetIdValue, this.lineTargetId, this.submittal);
                            startService(startIntent);
                        }
                    }
                    finish();
                } else {
                    startActivityForResult(new AlertIntent(this, 1,
                            LiveErrorMessages.getObservationErrorMessage(context, errorReason), null), REQUEST_SUBMIT_RESULT);
                }
                return true;


        }

    }


    private void buildLayout() {
        int j;
        int i;
        ArrayAdapter lineAdapter;
        EditText editText;
        LayoutInflater inflater;
        LinearLayout.LayoutParams controlParams;
        LinearLayout.LayoutParams layoutParamsForControl;
        RelativeLayout.LayoutParams layoutParamsForRow;
        RelativeLayout.LayoutParams layoutParamsForIcon;
        RelativeLayout.LayoutParams layoutParamsForButton;
        View separator;
        Button chooseButton;

        i = 0;
        this.scrollView = new ScrollView(this);
        this.formLayout = new LinearLayout(this);
        this.iconRow = new RelativeLayout(this);
        // Orientation 1 is vertical, so views stack in the order added: toolbar, required note,
        // book spinner, icon row, each field, and the send button last.
        this.formLayout.setOrientation(1);
        this.scrollView.addView(this.formLayout);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the control params indent input controls by
        // 15 pixels and leave 20 below them.
        layoutParamsForControl = new LinearLayout.LayoutParams(-1, -2);
        layoutParamsForControl.setMargins(5, 5, 5, 5);
        controlParams = new LinearLayout.LayoutParams(-1, -2);
        controlParams.setMargins(15, 5, 5, 20);
        // The icon row is 50 pixels high and holds a 30 by 30 pixel icon.
        layoutParamsForRow = new RelativeLayout.LayoutParams(-1, 50);
        layoutParamsForIcon = new RelativeLayout.LayoutParams(30, 30);
        layoutParamsForIcon.setMargins(15, 0, 0, 0);
        // Rules 9 and 15 pin the icon to the parent's left edge and centre it vertically.
        layoutParamsForIcon.addRule(9);
        layoutParamsForIcon.addRule(15);
        layoutParamsForButton = new RelativeLayout.LayoutParams(-2, -2);
        layoutParamsForButton.setMargins(10, 0, 0, 0);
        layoutParamsForButton.addRule(15);
        // Rule 1 with anchor 3 places the choose button right of the view with id 3, which is the
        // icon's fixed id, so both ids must change together.
        layoutParamsForButton.addRule(1, 3);


        inflater = LayoutInflater.from(this);
        // The toolbar is inflated without a parent and added as the first child of formLayout, so
        // it scrolls with the form.
        View myView = inflater.inflate(R.layout.toolbar_top, null);
        Toolbar mytoolbar = (Toolbar) myView.findViewById(R.id.my_toolbar);

        setSupportActionBar(mytoolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Toolbar
        getSupportActionBar().setTitle(getString(R.string.general_add_observation));
        mytoolbar.showOverflowMenu();

        this.formLayout.addView(myView);

        //Text View Text Message.
        TextView requiredLabel = new TextView(this);
        requiredLabel.setText(getString(R.string.general_required_field));
        this.formLayout.addView(requiredLabel);


        if (this.books != null) {
            TextView bookLabel = new TextView(this);
            bookLabel.setText(getString(R.string.general_observation_book));
            // Typeface style 1 is bold; every label here uses it.
            bookLabel.setTypeface(null, 1);
            this.formLayout.addView(bookLabel, layoutParamsForControl);

            this.bookSpinner = new Spinner(this);
            this.bookSpinnerId = nextViewId();
            this.bookSpinner.setId(this.bookSpinnerId);


            // Each book is listed by its location string in the same order as books, so a spinner
            // position equals a book index.
            String[] books = new String[this.books.size()];
            for (int i2 = 0; i2 < books.length; i2++) {
                ObservationBook book = (ObservationBook) this.books.get(i2);
                books[i2] = book.getLocation();
            }

            ArrayAdapter dayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, books);

            dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.bookSpinner.setAdapter(dayAdapter);
            this.bookSpinner.setSelection(this.bookIndex);
            this.formLayout.addView(this.bookSpinner, controlParams);

        }

        // Only stage 1 forms get the icon row; the choose button that opens the picker exists only
        // here, so iconView is set whenever a picker result arrives.
        if (this.form.getStage() == 1) {
            TextView iconLabel = null;
            View iconSeparator = new View(this);
            iconSeparator.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
            iconSeparator.setBackgroundColor(Color.rgb(51, 51, 51));
            this.formLayout.addView(iconSeparator);

            iconLabel = new TextView(this);
            iconLabel.setText(getString(R.string.general_target_icon));
            iconLabel.setTypeface(null, 1);
            this.formLayout.addView(iconLabel, layoutParamsForControl);

            this.iconView = new ImageView(this);
            this.iconView.setImageResource(this.iconResourceId);
            // Fixed ids 3 and 2 here and 1 for the send button are what onClick switches on and
            // what nextViewId skips.
            this.iconView.setId(3);
            this.iconRow.addView(this.iconView, layoutParamsForIcon);

            chooseButton = new Button(this);
            chooseButton.setOnClickListener(this);
            chooseButton.setText(getString(R.string.general_choose));
            chooseButton.setId(2);
            this.iconRow.addView(chooseButton, layoutParamsForButton);

            this.formLayout.addView(this.iconRow, layoutParamsForRow);
        }


        // Created here but added after the loop, so it is always the last child.
        this.sendButton = new Button(this);
        this.sendButton.setText(getString(R.string.general_send));
        this.sendButton.setId(1);

        for (int k = 0; k < this.fields.size(); k++) {
            // One generated id per field is given to the field's control, not to the separator.
            int separatorId = nextViewId();
            separator = new View(this);
            ViewGroup.LayoutParams separatorParams = new ViewGroup.LayoutParams(-1, 1);
            separator.setLayoutParams(separatorParams);
            separator.setBackgroundColor(Color.rgb(51, 51, 51));
            this.formLayout.addView(separator);
            //add Views.
            FormField formField = (FormField) this.fields.get(k);
            int formFieldType = formField.getInputType();
            TextView fieldLabel = new TextView(this);
            // The label shows the field's value, with a leading asterisk for required fields; a
            // required field with value Count shows '* Count'.
            String fieldLabelText = formField.getValue();
            if (formField.isRequired()) {
                fieldLabelText = "* " + fieldLabelText;
            }
            fieldLabel.setText(fieldLabelText);
            fieldLabel.setTypeface(null, 1);
            this.formLayout.addView(fieldLabel, layoutParamsForControl);

            switch (formFieldType) {
                default:
                    break;

                case 1://STRING-1
                case 4://datefield-4
                case 5://timefield-5
                case 6://UNITEGERNUMBER-6
                case 8://DECIMALNUMBER-8

                    //Field Label.

                    TextView labelText = null;
                    // Editable fields become EditText and read-only ones a TextView; both get the
                    // generated id, which setViewId stores so onClick and the required check can
                    // find them.
                    if (formField.isEditable()) {
                        editText = new EditText(this);
                        editText.addTextChangedListener(this.textWatcher);
                        editText.setId(separatorId);
                        i = 1;
                        // These are Android input types: 1 text, 2 number, 4 the date-time class,
                        // and 4 | 32 = 36 a time; decimal fields use plain text.
                        switch (formFieldType) {
                            case 1:
                                i = 1;
                                break;
                            case 4:
                                i = 4;
                                break;
                            case 5:
                                i = 4 | 32;
                                break;
                            case 6:
                                i = 2;
                                break;
                            case 8:
                                i = 1;
                                break;


                        }
                        editText.setInputType(i);

                        // Only a non-empty display value is copied in, which is where the
                        // pre-filled date, time, user and observer values appear.
                        if ((formField.getDisplayValue() != null) && (formField.getDisplayValue().length() > 0)) {
                            editText.setText(formField.getDisplayValue());
                        }
                        this.formLayout.addView(editText, controlParams);


                    } else {
                        labelText = new TextView(this);
                        labelText.setId(separatorId);
                        if ((formField.getDisplayValue() != null) && (formField.getDisplayValue().length() > 0)) {
                            labelText.setText(formField.getDisplayValue());
                        }
                        this.formLayout.addView(labelText, controlParams);

                    }
                    formField.setViewId(separatorId);

                    break;

                case 2://COORDINATE-2
                    TextView labelLoc = new TextView(this);
                    String locName = null;
                    if (this.location != null) {
                        // The text uses the preferred coordinate system, with '1' as the default;
                        // an invalid location shows '-' and no location leaves it blank. This
                        // label gets no id, and setViewId is not called for it.
                        j = Integer.parseInt(this.prefs.getString("coordinateSystemPref", "1"));
                        if (this.location.isValid()) {
                            locName = CoordinateConverter.format(this.location, j);
                        } else {
                            locName = "-";
                        }

                    } else {
                        locName = null;
                    }
                    labelLoc.setText(locName);
                    this.formLayout.addView(labelLoc, controlParams);

                    break;
                case 3:// Listafield-3
                case 9://SINGLESELECT-9
                    Spinner singleSpinner = new Spinner(this);
                    singleSpinner.setId(separatorId);
                    formField.setViewId(separatorId);
                    // Entries are the item labels in order and the first is preselected, so a list
                    // field always has a value when it has any items.
                    ArrayList items = formField.getItems();
                    String[] itemNames = new String[items.size()];
                    for (int item = 0; item < itemNames.length; item++) {
                        FormFieldItem singleItem = (FormFieldItem) items.get(item);
                        itemNames[item] = singleItem.getLabel();
                    }


                    ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, itemNames);

                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    singleSpinner.setAdapter(adapter);
                    singleSpinner.setSelection(0);

                    this.formLayout.addView(singleSpinner, controlParams);
                    break;

                case 10://LINE-10
                    TargetService service = TRSWApplication.getTargetService();
                    List targetList = null;
                    ArrayList<String> items3 = new ArrayList<>();
                    // lineIds is rebuilt here in step with the spinner entries added below,
                    // replacing any list restored from saved state.
                    this.lineIds = new ArrayList();
                    Spinner targetSpinner = new Spinner(this);
                    this.lineSpinnerId = separatorId;
                    targetSpinner.setId(separatorId);
                    formField.setViewId(separatorId);

                    if (service != null) {
                        targetList = service.getTargetsByType(7);
                    }

                    // Positions 0 and 1 are Choose and Draw new, 2 is the drawn line when there is
                    // one, and stored type-7 targets follow; with a drawn line and targets A and
                    // B, B is at position 4 and its id at lineIds index 1.
                    items3.add(getString(R.string.general_choose));
                    items3.add(getString(R.string.general_draw_new));
                    if (this.drawnLine != null) {
                        items3.add(this.drawnLine.getName());
                    }


                    if (targetList != null) {
                        for (int itemIterator = 0; itemIterator < targetList.size(); itemIterator++) {
                            BaseTarget oneTarget = (BaseTarget) targetList.get(itemIterator);
                            items3.add(oneTarget.getName());
                            this.lineIds.add(Integer.valueOf(oneTarget.getTargetId()));

                        }


                    }

                    String[] itemNames3 = new String[items3.size()];
                    for (int itemIterator3 = 0; itemIterator3 < itemNames3.length; itemIterator3++) {
                        itemNames3[itemIterator3] = ((String) items3.get(itemIterator3));
                    }

                    lineAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, itemNames3);

                    lineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    targetSpinner.setAdapter(lineAdapter);

                    // A freshly drawn line is preselected, so on return from the map a line is
                    // already chosen.
                    if (this.drawnLine != null) {
                        targetSpinner.setSelection(2);
                    } else {
                        targetSpinner.setSelection(0);
                    }

                    targetSpinner.setOnItemSelectedListener(this);
                    this.formLayout.addView(targetSpinner, controlParams);
                    break;
            }


        }

        this.formLayout.addView(this.sendButton);

    }

    // Returns the next free view id, skipping the fixed ids 1-3 used by the send button, choose button and icon.
    private int nextViewId() {
        if (this.nextViewId == 1) {
            this.nextViewId += 1;
        }

        if (this.nextViewId == 2) {
            this.nextViewId += 1;
        }

        if (this.nextViewId == 3) {
            this.nextViewId += 1;
        }

        // Ids that findViewById already finds are skipped as well; starting from 1, the first call
        // returns 4 and leaves the counter at 5.
        while (findViewById(this.nextViewId) != null) {
            this.nextViewId += 1;
        }

        int id = this.nextViewId;
        this.nextViewId = (id + 1);
        return id;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            default:
                break;


            case 1:// send
                // A new submittal is made on every send press, and the form status is stored as
                // its quantity.
                this.submittal = new SubmittalData();
                this.submittal.setBookId(this.book.getBookId());
                this.submittal.setQuantity(this.form.getStatus());

                for (int i = 0; i < this.fields.size(); i++) {
                    FormField field = (FormField) this.fields.get(i);
                    int type = field.getInputType();
                    String label = field.getLabel();
                    Spinner spinner = null;

                    String tempValue = null;

                    switch (type) {
                        default:
                            break;

                        case 2://coordinate
                            // Coordinates are sent as latitude and longitude joined by a comma, so
                            // 47.5 and 8.25 give '47.5,8.25'; with no valid location the value is
                            // '-'.
                            if ((this.location != null) && (this.location.isValid())) {
                                tempValue = this.location.getLatitude() + "," + this.location.getLongitude();
                                break;
                            }

                            tempValue = "-";
                            break;

                        case 1://string
                        case 3://listafield
                        case 4://datefield
                        case 5://timefield
                        case 6://unintegernumber
                        case 7:
                        case 8://decimalnumber
                        case 9://singleselect
                            // The field's view is looked up by the id buildLayout gave it.
                            // If no view is found, the field is left out of the submittal.
                            View tView = findViewById(field.getViewId());


                            if (tView != null) {
                                // EditText is a TextView, so it is caught by the first branch;
                                // Spinner is not a TextView, so it reaches the last branch.
                                if (tView instanceof EditText) {
                                    tempValue = ((EditText) tView).getText().toString();
                                } else if (tView instanceof TextView) {
                                    tempValue = ((TextView) tView).getText().toString();
                                } else if (tView instanceof Spinner) {
                                    Object selectedItem = ((Spinner) tView).getSelectedItem();
                                    tempValue = selectedItem != null ? selectedItem.toString() : null;

                                }

                                // Empty optional fields are sent as '-'; an empty required field
                                // keeps its empty or null value, and a null value is dropped at
                                // the end of the loop.
                                if ((tempValue == null) || ((tempValue != null) && (tempValue.length() == 0))) {
                                    if (!field.isRequired()) {
                                        tempValue = "-";
                                    }

                                } else if ((((field.getLabel() != null) && (field.getLabel().equalsIgnoreCase("animal_species")))
                                        || ((field.getEditMode() != null) && (field.getEditMode().equalsIgnoreCase("animal")))) && (this.targetService != null)) {

                                    this.lineName = this.targetService.getTargetNameForSpecies(tempValue);
                                }
                            }

                            break;

                        case 10:// LINE-10
                            tView = findViewById(field.getViewId());
                            if ((tView instanceof Spinner)) {
                                spinner = (Spinner) tView;
                                int position = spinner.getSelectedItemPosition();
                                BaseTarget currentTarget = null;
                                // Positions 0 and 1 give no value. Higher positions use the same
                                // layout as buildLayout: position 2 is the drawn line when there
                                // is one, otherwise the lineIds index is the position minus 3 with
                                // a drawn line, or minus 2 without.
                                switch (position) {
                                    case 0:
                                    case 1:
                                        break;
                                    default:
                                        if (this.lineIds != null) {
                                            TargetService service = TRSWApplication.getTargetService();
                                            if (service != null) {
                                                int offset;
                                                if ((this.drawnLine != null) && (position == 2)) {
                                                    currentTarget = this.drawnLine;
                                                } else {
                                                    if (this.drawnLine != null) {
                                                        offset = 3;
                                                    } else {
                                                        offset = 2;
                                                    }
                                                    currentTarget = service.getTarget(((Integer) this.lineIds.get(position - offset)).intValue());
                                                }

                                                // A target without a track, or with no point list,
                                                // gives no line value, and the field is then left
                                                // out.
                                                if ((currentTarget == null) || (!currentTarget.hasTrack()))
                                                    break;
                                                // The draw flags and point list are kept in fields
                                                // so the submit reply can build the line target from
                                                // them.
                                                this.lineTargetIdValue = currentTarget.getDrawFlags();
                                                List tpoints = currentTarget.getTrack().getPoints();
                                                if (tpoints == null) {
                                                    break;
                                                }
                                                this.lineTargetId = currentTarget.getTrack().getPointList();
                                                double tlat;
                                                double tLon;
                                                StringBuilder mShortBuilder = new StringBuilder();
                                                // Builds the draw flags, then 'lat,lon,index' for
                                                // each point, all separated by ';', and drops the
                                                // trailing ';'; flags 3 with points (47.1, 8.2) and
                                                // (47.3, 8.4) give '3;47.1,8.2,0;47.3,8.4,1'.
                                                mShortBuilder.append(currentTarget.getDrawFlags()).append(";");
                                                for (int l = 0; l < tpoints.size(); l++) {
                                                    TrackPoint tPoint = (TrackPoint) tpoints.get(l);
                                                    tlat = tPoint.getLatitude();
                                                    tLon = tPoint.getLongitude();
                                                    mShortBuilder.append(tlat);
                                                    mShortBuilder.append(",");
                                                    mShortBuilder.append(tLon);
                                                    mShortBuilder.append(",");
                                                    mShortBuilder.append(l);
                                                    mShortBuilder.append(";");

                                                }
                                                tempValue = mShortBuilder.deleteCharAt(-1 + mShortBuilder.length()).toString();
                                            }
                                        }
                                }


                            }
                            break;

                    }


                    // Only fields with a label are sent, keyed by that label; the coordinates,
                    // line and line_name keys are the ones the reply handlers read back.
                    if ((label != null) && (tempValue != null)) {
                        this.submittal.setValue(label, tempValue);

                    }

                }

                // Nothing is sent when no field produced a value; otherwise the progress dialog
                // stays open until handleBroadcast gets the submit reply.
                if ((this.submittal != null) && (!this.submittal.getExtras().isEmpty())) {
                    showProgressDialog(getString(R.string.progress_sending));

                    Intent intent = new SubmitFormIntent(this, this.submittal, this.form.getTitle(), -1);
                    startService(intent);
                }
                break;

            case 2:
                Intent intent = new Intent(this, TargetIconSelectorActivity.class);
                // The picker is opened with the same type 1024 that was used to reserve the target
                // name. REQUEST_ICON_PICKER returns to the icon branch of onActivityResult.
                intent.putExtra("iconType", 1024);
                startActivityForResult(intent, REQUEST_ICON_PICKER);
                break;


        }
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int item, long key) {
        if (spinner.getId() == this.bookSpinnerId) {
            // Re-selecting the current book does nothing. A new book saves the old index in
            // previousBookIndex, then asks the service for that book's form, whose reply arrives
            // in handleBroadcast.
            if (item != this.bookIndex) {
                showProgressDialog(getString(R.string.progress_loading));
                ObservationBook book = (ObservationBook) this.books.get(item);
                this.previousBookIndex = this.bookIndex;
                this.bookIndex = item;
                startService(new GetFormIntent(this, book.getStatus(), book.getLocation()));
            }

        } else if ((spinner.getId() == this.lineSpinnerId) && (item == 1)) {
            Bundle bundle = new Bundle();
            bundle.putInt("currentBookIndex", this.bookIndex);
            bundle.putParcelable("form", this.form);
            Intent intent = new Intent(this, MapActivity.class);
            // These flags reuse an
            // existing map activity. The form and the book index are passed along so this screen
            // can be rebuilt after drawing.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("activityMode", 2);
            intent.putExtra("mDrawObservationLineData", bundle);
            startActivity(intent);

        } else if ((spinner.getId() == this.lineSpinnerId) && (item >= 2)) {
            String displayName = null;
            FormField lineField = findFieldByName("line_name");
            // line_name is filled only when the form gave it no display value; the check reads the
            // FormField, not the text typed into the control, so typed text is still replaced.
            if (((lineField != null) && (lineField.getDisplayValue() == null)) || ((lineField != null) && (lineField.getDisplayValue() != null) && (lineField.getDisplayValue().length() == 0))) {

                if ((this.drawnLine != null) && (item == 2)) {
                    displayName = this.drawnLine.getName();
                } else {
                    // With a drawn line, position 3 maps to lineIds index 0; without one, position
                    // 2 does.
                    int offset;
                    if (this.drawnLine != null) {
                        offset = 3;
                    } else {
                        offset = 2;
                    }

                    if (this.targetService != null) {
                        BaseTarget currentTarget = this.targetService.getTarget(((Integer) this.lineIds.get(item - offset)).intValue());
                        if (currentTarget != null) {
                            displayName = currentTarget.getName();
                        }

                    }

                }

                if (displayName != null) {
                    // The line_name control must be an EditText, since this cast is not checked.
                    EditText lineNameField = (EditText) this.formLayout.findViewById(lineField.getViewId());
                    lineNameField.setText(displayName);
                }

            }
            // Picking a line can satisfy a required line field, so the send button is re-checked.
            updateSendButtonState();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            default:
                ret = super.onOptionsItemSelected(item);
                break;

            // Up navigation brings an existing map screen to the front instead of using the back
            // stack, and closes this screen.
            case android.R.id.home:
                Intent mapIntent = new Intent(this, MapActivity.class);
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mapIntent);
                finish();
                ret = true;
                break;


        }
        return ret;

    }


    private boolean hasMissingRequiredField() {
        for (int i = 0; i < this.fields.size(); i++) {
            FormField field = (FormField) this.fields.get(i);
            // Fields whose id finds no view, such as coordinate fields, are never counted as
            // missing.
            View tView = findViewById(field.getViewId());

            if (tView != null) {
                String fTempValue = null;

                if ((tView instanceof EditText)) {

                    fTempValue = ((EditText) tView).getText().toString();

                } else if ((tView instanceof TextView)) {

                    fTempValue = ((TextView) tView).getText().toString();

                } else if ((tView instanceof Spinner)) {

                    Spinner spinner = (Spinner) tView;
                    Object selectedItem = spinner.getSelectedItem();
                    fTempValue = selectedItem != null ? selectedItem.toString() : null;
                    // For a line field, Choose and Draw new at positions 0 and 1 count as no
                    // value.
                    if (field.getInputType() == 10) {
                        int fCurrentPosition = spinner.getSelectedItemPosition();
                        if (fCurrentPosition < 2) {
                            fTempValue = null;
                        }
                    }
                }

                // Returns true at the first required field that is empty or null.
                if ((fTempValue == null) || ((fTempValue != null) && (fTempValue.length() == 0))) {
                    if (field.isRequired()) {
                        return true;
                    }
                }
            }
        }

        return false;

    }

    private void updateSendButtonState() {
        // Called after the layout is built, after each text edit and after each line pick;
        // sendButton must already exist.
        if (!hasMissingRequiredField()) {
            this.sendButton.setEnabled(true);
        } else {
            this.sendButton.setEnabled(false);
        }

    }

    private FormField findFieldByName(String name) {
        FormField formField = null;
        // Matches the label exactly and returns the first match, or null when no field has that
        // label.
        for (int i = 0; i < this.fields.size(); i++) {
            formField = (FormField) this.fields.get(i);
            if ((formField.getLabel() == null) || (!formField.getLabel().equals(name)))
                continue;

            return formField;
        }
        return null;
    }


}
