/*
 * Shows a position in one of several coordinate formats, picked by an int code, and lets the user
 * edit it and confirm it. newInstance packs the title, the format code and the signed latitude and
 * longitude into the argument bundle. onCreateView reads them back, shows or hides the six edit
 * fields, their labels and two hemisphere spinners for the format, pre-fills the fields and
 * installs an OK handler. That handler rebuilds a text form of the fields, parses it with
 * CoordinateConverter and passes the GeoPoint to the listener. The listener lives in a plain
 * field, so onSaveInstanceState parks it in the static ListenerHolder and onCreateView takes it
 * back when it gets a saved state.
 */
package com.talratec.android.tracker.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;

/**
 * Edit coordinates dialog.
 */
public final class CoordinateDialog extends DialogFragment {

    /**
     * Receives the parsed GeoPoint when OK is pressed. It may be null, and then the OK handlers
     * only dismiss. It is set by setCoordinateListener, and after recreation it is replaced by the
     * value kept in ListenerHolder.
     */
    private OnCoordinateListener listener;

    /**
     * Fields 1 to 3 carry the first value (latitude, or the first grid number) and fields 4 to 6
     * the second. In format 1 they are degrees, minutes and seconds, while the other formats hide
     * some of them. A field has a length limit only if a CoordinateTextWatcher is attached to it
     * in the active branch.
     */
    private EditText editCoordinate1;
    private EditText editCoordinate2;
    private EditText editCoordinate3;
    private EditText editCoordinate4;
    private EditText editCoordinate5;
    private EditText editCoordinate6;

    /**
     * Labels paired with the edit fields by number. Each format branch hides the labels of fields
     * it does not use, and the grid formats also hide labels 1 and 4.
     */
    private TextView labelCoordinate1;
    private TextView labelCoordinate2;
    private TextView labelCoordinate3;
    private TextView labelCoordinate4;
    private TextView labelCoordinate5;
    private TextView labelCoordinate6;

    /**
     * OK button, looked up in onCreateView before any watcher is attached. Its enabled state is
     * toggled by the watchers, and each format branch sets its own click handler.
     */
    private Button buttonOk;

    /**
     * Per-field watcher that caps the field at maxLength characters and moves focus downward once
     * the field is exactly full. In onCreateView the pre-fill text is appended after the watcher
     * is attached, so pre-filled text of exactly maxLength already moves focus and enables OK when
     * the view is built.
     */
    private final class CoordinateTextWatcher implements TextWatcher {

        /**
         * Character limit, counting digits and the decimal point together. Reaching it exactly
         * advances focus, and going past it truncates the text to this length.
         */
        private final int maxLength;
        private final EditText editText;

        /**
         * editText must be the field this watcher is attached to, because truncation and the focus
         * search act on this reference and not on the CharSequence passed in.
         */
        CoordinateTextWatcher(EditText editText, int maxLength) {
            this.maxLength = maxLength;
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == maxLength) {

                //field is full, move focus to the next field
                View nextView = editText.focusSearch(View.FOCUS_DOWN);
                // focusSearch can return null when no focusable view lies below, for example at
                // the last field, and then focus stays where it is.
                if (nextView != null) {
                    nextView.requestFocus();
                }
            } else if (s.length() > maxLength) {

                //cut input down to the maximum length
                editText.setText("");
                // Clearing first and then appending leaves exactly the first maxLength characters,
                // with the cursor at their end.
                editText.append(s.subSequence(0, maxLength));
            }

            //in case text cleared, disable ok button
            if (buttonOk != null) {
                // Only the length of the field that just changed is checked. Clearing any watched
                // field disables OK, and typing into any watched field enables it again, whatever
                // the other fields hold.
                buttonOk.setEnabled(s.length() != 0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Create dialog instance.
     * @param title title which will be shown at dialog
     * @param coordType selection of which coordinate formatter is used to interpret user input
     * @param location {@link LocationProvider} for initial fill in user input
     * @return fully initialized instance
     */
    public static CoordinateDialog newInstance(String title, int coordType,
                                               LocationProvider location) {

        // Every value onCreateView needs goes into the argument bundle, so it is available again
        // when the fragment is recreated. The keys must match the ones read in onCreateView. The
        // listener is not stored here and must be set with setCoordinateListener.
        CoordinateDialog fragment = new CoordinateDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("coordType", coordType);
        // Stored as signed values, read through location, which must be non-null here.
        // onCreateView turns a negative sign into the S or W spinner selection for the angular
        // formats, and passes the signed pair to the converter for the grid formats.
        args.putDouble("lat", location.getLatitude());
        args.putDouble("lon", location.getLongitude());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the listener while the dialog is recreated.
     */
    private static final class ListenerHolder {

        /**
         * Created on the first call to getInstance and then shared by every CoordinateDialog, so
         * the listener saved last is the one any recreated dialog gets back.
         */
        private static ListenerHolder instance;

        /**
         * Written in onSaveInstanceState and read in onCreateView. Reading it does not clear it.
         */
        private OnCoordinateListener listener;

        /**
         * Return singleton instance.
         * @return instance
         */
        static ListenerHolder getInstance() {
            // Creates the holder on first use. Later calls return the same object.
            if (instance == null) {
                instance = new ListenerHolder();
            }

            return instance;
        }

        /**
         * Set current listener.
         * @param listener the listener to store
         */
        final void setListener(OnCoordinateListener listener) {
            this.listener = listener;
        }

        /**
         * Return current listener.
         * @return current listener
         */
        final OnCoordinateListener getListener() {
            return listener;
        }
    }

    /**
     * Copies the current listener into the static holder before the state bundle is written. After
     * recreation, onCreateView reads it back only when it receives a non-null saved state.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstance) {

        //store current listener in holder object so it can be restored on recreation
        ListenerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(savedInstance);
    }

    /**
     * Interface for classes in order to get informed about coordinate changes.
     */
    public interface OnCoordinateListener {

        /**
         * Called when coordinate changed.
         * @param coordinate changed coordinate
         */
        void onCoordinateSelected(GeoPoint coordinate);
    }

    /**
     * Set {@link OnCoordinateListener} to be notified about coordinate changes.
     * @param listener the listener to set
     */
    public final void setCoordinateListener(OnCoordinateListener listener) {
        // Replaces any previous listener. It must be set before OK is pressed for the result to be
        // delivered, and null makes OK just close the dialog.
        this.listener = listener;
    }

    /**
     * Builds the content view for the stored format code: 1 is degrees, minutes and seconds, 2 is
     * decimal degrees, 3 is degrees and decimal minutes, and 5, 6, 10 and 11 are grid pairs. It
     * returns null for any other code, or when a grid conversion does not report enabled, and in
     * that case the title and Cancel setup at the end are skipped.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstance) {

        //if we have been created before, restore listener
        if (savedInstance != null) {
            // Runs only when there is saved state. A fresh instance keeps what
            // setCoordinateListener gave it, and a recreated one takes the holder's value.
            listener = ListenerHolder.getInstance().getListener();
        }

        // getArguments is dereferenced without a check, so the dialog must be created through
        // newInstance.
        final int coordType = getArguments().getInt("coordType");
        final double initialLat = getArguments().getDouble("lat");
        final double initialLon = getArguments().getDouble("lon");

        // The layout must contain all six edit fields, six labels, two spinners and both buttons,
        // because every lookup result is used without a null check.
        final View view = inflater.inflate(R.layout.dialog_coordinate, container, false);
        editCoordinate1 = (EditText) view.findViewById(R.id.editText_coordinate1);
        editCoordinate2 = (EditText) view.findViewById(R.id.editText_coordinate2);
        editCoordinate3 = (EditText) view.findViewById(R.id.editText_coordinate3);
        editCoordinate4 = (EditText) view.findViewById(R.id.editText_coordinate4);
        editCoordinate5 = (EditText) view.findViewById(R.id.editText_coordinate5);
        editCoordinate6 = (EditText) view.findViewById(R.id.editText_coordinate6);

        labelCoordinate1 = (TextView) view.findViewById(R.id.textView_coordinate1);
        labelCoordinate2 = (TextView) view.findViewById(R.id.textView_coordinate2);
        labelCoordinate3 = (TextView) view.findViewById(R.id.textView_coordinate3);
        labelCoordinate4 = (TextView) view.findViewById(R.id.textView_coordinate4);
        labelCoordinate5 = (TextView) view.findViewById(R.id.textView_coordinate5);
        labelCoordinate6 = (TextView) view.findViewById(R.id.textView_coordinate6);

        buttonOk = (Button) view.findViewById(R.id.button_ok);
        buttonOk.setText(getString(R.string.general_ok));

        // Hemisphere selectors. For formats 1 to 3, position 0 is N or E and position 1 is S or W.
        // The grid formats give them a single entry, and their OK handlers do not read them.
        final Spinner spinnerCoordinate1 = (Spinner) view.findViewById(R.id.spinner_coordinate1);
        final Spinner spinnerCoordinate2 = (Spinner) view.findViewById(R.id.spinner_coordinate2);

        // Each branch assigns these exactly once, which keeps them effectively final, so the
        // anonymous OK handlers can read them.
        ArrayAdapter<CharSequence> orientationAdapter1;
        ArrayAdapter<CharSequence> orientationAdapter2;
        // Working copies that each angular branch makes non-negative, moving the sign into the
        // spinner selection.
        double lat;
        double lon;

        //set text input boundaries
        switch (coordType) {
            // Degrees, minutes and seconds with one decimal. The latitude fields allow 2, 2 and 4
            // characters, the longitude fields 3, 2 and 4, and the seconds fields take the form
            // "ss.s".
            case 1:
                CharSequence[] northSouth1 = {"N", "S"};
                CharSequence[] eastWest1 = {"E", "W"};

                orientationAdapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, northSouth1);
                orientationAdapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eastWest1);
                orientationAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCoordinate1.setAdapter(orientationAdapter1);
                spinnerCoordinate2.setAdapter(orientationAdapter2);

                editCoordinate1.addTextChangedListener(new CoordinateTextWatcher(editCoordinate1, 2));
                editCoordinate2.addTextChangedListener(new CoordinateTextWatcher(editCoordinate2, 2));
                editCoordinate3.addTextChangedListener(new CoordinateTextWatcher(editCoordinate3, 4));
                editCoordinate4.addTextChangedListener(new CoordinateTextWatcher(editCoordinate4, 3));
                editCoordinate5.addTextChangedListener(new CoordinateTextWatcher(editCoordinate5, 2));
                editCoordinate6.addTextChangedListener(new CoordinateTextWatcher(editCoordinate6, 4));

                lat = initialLat;

                // A negative latitude selects S (position 1) and is negated, so only the magnitude
                // is split into fields below. Zero and positive values keep N.
                if (lat < 0) {
                    lat = -lat;
                    spinnerCoordinate1.setSelection(1);
                }

                lon = initialLon;

                if (lon < 0) {
                    lon = -lon;
                    spinnerCoordinate2.setSelection(1);
                }

                // Converts the angle to tenths of an arc second, rounding half up by adding .5
                // before the int cast truncates. Example: 11.123456 degrees gives 400444.416, then
                // 400444.916, which truncates to 400444.
                final int secondsLon = (int) (lon * 60 * 60 * 10 + .5);
                final int secondsLat = (int) (lat * 60 * 60 * 10 + .5);

                //lon
                final int degreeLon = secondsLon / 36000;
                // A degree holds 36000 tenths, a minute 600 and a second 10. Tracing 400444:
                // 400444 / 36000 = 11 degrees, 400444 / 600 = 667 and 667 % 60 = 7 minutes, 40044
                // % 60 = 24 seconds, and 400444 % 10 = 4 tenths, giving 11°07'24.4". Splitting the
                // already rounded integer lets a carry pass correctly from tenths up to degrees.
                final int minutesLon = (secondsLon / 600) % 60;
                final int secLon = (secondsLon / 10) % 60;
                final int fracLon = secondsLon % 10;

                //lat
                final int degreeLat = secondsLat / 36000;
                // Same split for latitude, with the same constants.
                final int minutesLat = (secondsLat / 600) % 60;
                final int secLat = (secondsLat / 10) % 60;
                final int fracLat = secondsLat % 10;

                // Appended after the watchers are attached, so a two-character degree value
                // already counts as full and moves focus onward.
                editCoordinate1.append(CoordinateConverter.zeroPad(degreeLat, 2));
                editCoordinate2.append(CoordinateConverter.zeroPad(minutesLat, 2));
                // Only the seconds fields get this input class here, because they must accept the
                // decimal point. The degree and minute fields keep the layout's input type.
                editCoordinate3.setInputType(InputType.TYPE_CLASS_PHONE);
                // Seconds are written as two padded digits, a point and the tenth, for example
                // "24.4". That is four characters, equal to the watcher limit.
                editCoordinate3.append(CoordinateConverter.zeroPad(secLat, 2) + "." + String.valueOf(fracLat));

                editCoordinate4.append(CoordinateConverter.zeroPad(degreeLon, 3));
                editCoordinate5.append(CoordinateConverter.zeroPad(minutesLon, 2));
                editCoordinate6.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate6.append(CoordinateConverter.zeroPad(secLon, 2) + "." + String.valueOf(fracLon));

                // Reads the spinners and fields as they are at click time and builds a string such
                // as N11°07'24.4"E008°30'00.0". This string is parsed as format 1.
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final StringBuilder sb = new StringBuilder();
                        // getItem at the selected position returns "N" for position 0 and "S" for
                        // position 1, and the letter opens the latitude part of the string.
                        sb.append(orientationAdapter1.getItem(spinnerCoordinate1.getSelectedItemPosition()));
                        sb.append(editCoordinate1.getText().toString());
                        sb.append('\u00b0');
                        sb.append(editCoordinate2.getText().toString());
                        sb.append('\'');
                        sb.append(editCoordinate3.getText().toString());
                        sb.append('"');

                        sb.append(orientationAdapter2.getItem(spinnerCoordinate2.getSelectedItemPosition()));
                        sb.append(editCoordinate4.getText().toString());
                        sb.append('\u00b0');
                        sb.append(editCoordinate5.getText().toString());
                        sb.append('\'');
                        sb.append(editCoordinate6.getText().toString());
                        sb.append('"');

                        // The result goes to the listener unchanged. How a malformed field is
                        // handled depends entirely on parseFormatted.
                        final GeoPoint gp = CoordinateConverter.parseFormatted(sb.toString(), 1);

                        if (listener != null) {
                            listener.onCoordinateSelected(gp);
                        }

                        // The listener is called before the dialog is dismissed.
                        getDialog().dismiss();
                    }
                });

                break;
            // Decimal degrees. Only fields 1 and 4 stay, each limited to 11 characters, for
            // example "48.1234567" (10) and "011.1234567" (11).
            case 2:

                CharSequence[] northSouth2 = {"N", "S"};
                CharSequence[] eastWest2 = {"E", "W"};

                orientationAdapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, northSouth2);
                orientationAdapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eastWest2);
                orientationAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCoordinate1.setAdapter(orientationAdapter1);
                spinnerCoordinate2.setAdapter(orientationAdapter2);

                editCoordinate1.addTextChangedListener(new CoordinateTextWatcher(editCoordinate1, 11));
                editCoordinate4.addTextChangedListener(new CoordinateTextWatcher(editCoordinate4, 11));

                // Unused fields and their labels are hidden and also made not focusable in touch
                // mode.
                editCoordinate2.setVisibility(View.GONE);
                labelCoordinate2.setVisibility(View.GONE);
                editCoordinate2.setFocusableInTouchMode(false);

                editCoordinate3.setVisibility(View.GONE);
                labelCoordinate3.setVisibility(View.GONE);
                editCoordinate3.setFocusableInTouchMode(false);

                editCoordinate5.setVisibility(View.GONE);
                labelCoordinate5.setVisibility(View.GONE);
                editCoordinate5.setFocusableInTouchMode(false);

                editCoordinate6.setVisibility(View.GONE);
                labelCoordinate6.setVisibility(View.GONE);
                editCoordinate6.setFocusableInTouchMode(false);

                labelCoordinate2.setText(getString(R.string.symbol_degree));
                labelCoordinate6.setText(getString(R.string.symbol_degree));

                // Fixed width of ten ems for the long decimal fields.
                editCoordinate1.setMaxEms(10);
                editCoordinate1.setMinEms(10);

                editCoordinate4.setMaxEms(10);
                editCoordinate4.setMinEms(10);

                // Same sign handling as format 1: negative values select S or W and are negated.
                lat = initialLat;

                if (lat < 0) {
                    lat = -lat;
                    spinnerCoordinate1.setSelection(1);
                }

                lon = initialLon;

                if (lon < 0) {
                    lon = -lon;
                    spinnerCoordinate2.setSelection(1);
                }

                // lon * 36000 / 36000.0 gives lon back. Adding 5e-08, scaling by 1e7, truncating
                // to int and dividing by 1e7 rounds half up to seven decimals. Example:
                // 48.12345678 becomes 48.12345683, which truncates to 48.1234568.
                final double degreeLon2 = (int) ((lon * 60 * 60 * 10 / 36000.0 + 5e-08) * 1e7) / 1e7;
                final double degreeLat2 = (int) ((lat * 60 * 60 * 10 / 36000.0 + 5e-08) * 1e7) / 1e7;

                editCoordinate1.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate4.setInputType(InputType.TYPE_CLASS_PHONE);
                // Latitude uses two integer digits and longitude three, both with seven decimals.
                // A 10-character latitude stays below its limit of 11 and does not move focus,
                // while an 11-character longitude fills its field exactly.
                editCoordinate1.append(CoordinateConverter.formatFixedDecimal(degreeLat2, 2, 7));
                editCoordinate4.append(CoordinateConverter.formatFixedDecimal(degreeLon2, 3, 7));

                // Builds, for example, N48.1234567°E011.1234567° from the hemisphere letters and
                // the two decimal fields, and parses it as format 2.
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append(orientationAdapter1.getItem(spinnerCoordinate1.getSelectedItemPosition()));
                        sb.append(editCoordinate1.getText().toString());
                        sb.append('\u00b0');

                        sb.append(orientationAdapter2.getItem(spinnerCoordinate2.getSelectedItemPosition()));
                        sb.append(editCoordinate4.getText().toString());
                        sb.append('\u00b0');

                        final GeoPoint gp = CoordinateConverter.parseFormatted(sb.toString(), 2);

                        if (listener != null) {
                            listener.onCoordinateSelected(gp);
                        }

                        getDialog().dismiss();
                    }
                });

                break;
            // Degrees and decimal minutes. Fields 1 and 4 hold whole degrees (2 and 3 characters),
            // and fields 2 and 5 hold minutes as "mm.mmm" (6 characters). Fields 3 and 6 are
            // hidden.
            case 3:

                CharSequence[] northSouth3 = {"N", "S"};
                CharSequence[] eastWest3 = {"E", "W"};

                orientationAdapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, northSouth3);
                orientationAdapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eastWest3);
                orientationAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCoordinate1.setAdapter(orientationAdapter1);
                spinnerCoordinate2.setAdapter(orientationAdapter2);

                editCoordinate1.addTextChangedListener(new CoordinateTextWatcher(editCoordinate1, 2));
                editCoordinate2.addTextChangedListener(new CoordinateTextWatcher(editCoordinate2, 6));
                editCoordinate4.addTextChangedListener(new CoordinateTextWatcher(editCoordinate4, 3));
                editCoordinate5.addTextChangedListener(new CoordinateTextWatcher(editCoordinate5, 6));

                editCoordinate3.setVisibility(View.GONE);
                labelCoordinate3.setVisibility(View.GONE);
                editCoordinate3.setFocusableInTouchMode(false);

                editCoordinate6.setVisibility(View.GONE);
                labelCoordinate6.setVisibility(View.GONE);
                editCoordinate6.setFocusableInTouchMode(false);

                editCoordinate2.setMaxEms(6);
                editCoordinate2.setMinEms(6);

                editCoordinate5.setMaxEms(6);
                editCoordinate5.setMinEms(6);

                lat = initialLat;

                if (lat < 0) {
                    lat = -lat;
                    spinnerCoordinate1.setSelection(1);
                }

                lon = initialLon;

                if (lon < 0) {
                    lon = -lon;
                    spinnerCoordinate2.setSelection(1);
                }

                // The value here is in tenths of an arc second. Dividing by 600 below turns it
                // into minutes.
                double minLon = lon * 60 * 60 * 10;
                double minLat = lat * 60 * 60 * 10;

                // Rounded half up to thousandths of a minute. Whole degrees and minutes are both
                // taken from this rounded value below.
                final int secondsDecLat = (int) (minLat / 600 * 1000 + .5);
                final int secondsDecLon = (int) (minLon / 600 * 1000 + .5);

                //lon
                final int degreeDecimalLon = secondsDecLon / 60000;
                // Minutes within the degree in thousandths, kept as an int.
                // For 48.5: 2910000 % 60000 = 30000, which is
                // displayed as "30.000".
                final int minutesDecFracLon = secondsDecLon % 60000;

                //lat
                final int degreeDecimalLat = secondsDecLat / 60000;
                // Example for 11.123456 degrees: 667.40736 minutes times 1000, plus .5, truncates
                // to 667407. That gives 667407 / 60000 = 11 degrees and 667407 % 60000 = 7407
                // thousandths of a minute.
                final int minutesDecFracLat = secondsDecLat % 60000;

                editCoordinate2.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate5.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate1.append(CoordinateConverter.zeroPad(degreeDecimalLat, 2));
                // Dividing by 1000.0 gives minutes again (7.407), and this is written with two
                // integer digits and three decimals as "07.407". That is six characters, matching
                // the watcher limit.
                editCoordinate2.append(CoordinateConverter.formatFixedDecimal(minutesDecFracLat / 1000.0, 2, 3));

                editCoordinate4.append(CoordinateConverter.zeroPad(degreeDecimalLon, 3));
                editCoordinate5.append(CoordinateConverter.formatFixedDecimal(minutesDecFracLon / 1000.0, 2, 3));

                // Builds, for example, N11°07.407'E008°30.000' and parses it as format 3.
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append(orientationAdapter1.getItem(spinnerCoordinate1.getSelectedItemPosition()));
                        sb.append(editCoordinate1.getText().toString());
                        sb.append('\u00b0');
                        sb.append(editCoordinate2.getText().toString());
                        sb.append('\'');

                        sb.append(orientationAdapter2.getItem(spinnerCoordinate2.getSelectedItemPosition()));
                        sb.append(editCoordinate4.getText().toString());
                        sb.append('\u00b0');
                        sb.append(editCoordinate5.getText().toString());
                        sb.append('\'');

                        final GeoPoint gp = CoordinateConverter.parseFormatted(sb.toString(), 3);

                        if (listener != null) {
                            listener.onCoordinateSelected(gp);
                        }

                        getDialog().dismiss();
                    }
                });
                break;
            // Grid pair from toGaussKrugerGrid. Each spinner holds a single entry and is never
            // read, and labels 1 and 4 are hidden too, leaving two bare numeric fields with limits
            // 11 and 10.
            case 5:

                CharSequence[] northSouth4 = {"N"};
                CharSequence[] eastWest4 = {"E"};

                orientationAdapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, northSouth4);
                orientationAdapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eastWest4);
                orientationAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCoordinate1.setAdapter(orientationAdapter1);
                spinnerCoordinate2.setAdapter(orientationAdapter2);

                editCoordinate1.addTextChangedListener(new CoordinateTextWatcher(editCoordinate1, 11));
                editCoordinate4.addTextChangedListener(new CoordinateTextWatcher(editCoordinate4, 10));

                labelCoordinate1.setVisibility(View.GONE);

                editCoordinate2.setVisibility(View.GONE);
                labelCoordinate2.setVisibility(View.GONE);
                editCoordinate2.setFocusableInTouchMode(false);

                editCoordinate3.setVisibility(View.GONE);
                labelCoordinate3.setVisibility(View.GONE);
                editCoordinate3.setFocusableInTouchMode(false);

                labelCoordinate4.setVisibility(View.GONE);

                editCoordinate5.setVisibility(View.GONE);
                labelCoordinate5.setVisibility(View.GONE);
                editCoordinate5.setFocusableInTouchMode(false);

                editCoordinate6.setVisibility(View.GONE);
                labelCoordinate6.setVisibility(View.GONE);
                editCoordinate6.setFocusableInTouchMode(false);

                editCoordinate1.setMaxEms(10);
                editCoordinate1.setMinEms(10);

                editCoordinate4.setMaxEms(9);
                editCoordinate4.setMinEms(9);

                // The signed initial values go to the converter unchanged. Grid formats do no
                // hemisphere handling of their own.
                final GeoPoint latLonPair = new GeoPoint(initialLat, initialLon);
                final GeoPoint myUtm = CoordinateConverter.toGaussKrugerGrid(latLonPair);

                // If the converter reports the result as not enabled, no view is returned and the
                // title and Cancel button are never set up.
                if (!myUtm.isEnabled())
                {
                    return null;
                }

                editCoordinate1.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate4.setInputType(InputType.TYPE_CLASS_PHONE);
                // Field 1 receives getLatitude with 7 integer digits and field 4 receives
                // getLongitude with 6, each with 3 decimals. The field limits are 11 and 10 to
                // match.
                editCoordinate1.append(CoordinateConverter.formatFixedDecimal(myUtm.getLatitude(), 7, 3));
                editCoordinate4.append(CoordinateConverter.formatFixedDecimal(myUtm.getLongitude(), 6, 3));

                // The OK handler joins the two fields with one space and no hemisphere letters,
                // for example "1234567.890 123456.789", and parses the pair with
                // parseDecimalPairType3.
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append(editCoordinate1.getText().toString());
                        sb.append(' ');
                        sb.append(editCoordinate4.getText().toString());

                        final GeoPoint gp = CoordinateConverter.parseDecimalPairType3(sb.toString());

                        if (listener != null) {
                            listener.onCoordinateSelected(gp);
                        }

                        getDialog().dismiss();
                    }
                });
                break;
            // Grid pair from toGrid, with both fields limited to 11 characters, so each value uses
            // seven integer digits and three decimals.
            case 6:

                CharSequence[] northSouth5 = {"N"};
                CharSequence[] eastWest5 = {"E"};

                orientationAdapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, northSouth5);
                orientationAdapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eastWest5);
                orientationAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCoordinate1.setAdapter(orientationAdapter1);
                spinnerCoordinate2.setAdapter(orientationAdapter2);

                editCoordinate1.addTextChangedListener(new CoordinateTextWatcher(editCoordinate1, 11));
                editCoordinate4.addTextChangedListener(new CoordinateTextWatcher(editCoordinate4, 11));

                labelCoordinate1.setVisibility(View.GONE);

                editCoordinate2.setVisibility(View.GONE);
                labelCoordinate2.setVisibility(View.GONE);
                editCoordinate2.setFocusableInTouchMode(false);

                editCoordinate3.setVisibility(View.GONE);
                labelCoordinate3.setVisibility(View.GONE);
                editCoordinate3.setFocusableInTouchMode(false);

                labelCoordinate4.setVisibility(View.GONE);

                editCoordinate5.setVisibility(View.GONE);
                labelCoordinate5.setVisibility(View.GONE);
                editCoordinate5.setFocusableInTouchMode(false);

                editCoordinate6.setVisibility(View.GONE);
                labelCoordinate6.setVisibility(View.GONE);
                editCoordinate6.setFocusableInTouchMode(false);

                editCoordinate1.setMaxEms(10);
                editCoordinate1.setMinEms(10);

                editCoordinate4.setMaxEms(10);
                editCoordinate4.setMinEms(10);

                final GeoPoint latLonPair2 = new GeoPoint(initialLat, initialLon);
                final GeoPoint myStandardGermanGrid = CoordinateConverter.toGrid(
                        (LocationProvider) latLonPair2);

                // A null result and a result that is not enabled both end the method with no view.
                if (myStandardGermanGrid == null) {
                    return null;
                }

                if (!myStandardGermanGrid.isEnabled())
                {
                    return null;
                }

                editCoordinate1.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate4.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate1.append(CoordinateConverter.formatFixedDecimal(myStandardGermanGrid.getLatitude(), 7, 3));
                // Unlike formats 5, 10 and 11, the second value here also gets seven integer
                // digits, which fits the limit of 11.
                editCoordinate4.append(CoordinateConverter.formatFixedDecimal(myStandardGermanGrid.getLongitude(), 7, 3));

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append(editCoordinate1.getText().toString());
                        sb.append(' ');
                        sb.append(editCoordinate4.getText().toString());

                        // The same space-separated pair is parsed with parseDecimalPair.
                        final GeoPoint gp = CoordinateConverter.parseDecimalPair(sb.toString());

                        if (listener != null) {
                            listener.onCoordinateSelected(gp);
                        }

                        getDialog().dismiss();
                    }
                });
                break;
            // Grid pair from toAlternateGrid. The layout matches format 5: field limits 11 and 10,
            // and seven and six integer digits with three decimals.
            case 10:

                CharSequence[] northSouth6 = {"N"};
                CharSequence[] eastWest6 = {"E"};

                orientationAdapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, northSouth6);
                orientationAdapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eastWest6);
                orientationAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCoordinate1.setAdapter(orientationAdapter1);
                spinnerCoordinate2.setAdapter(orientationAdapter2);

                editCoordinate1.addTextChangedListener(new CoordinateTextWatcher(editCoordinate1, 11));
                editCoordinate4.addTextChangedListener(new CoordinateTextWatcher(editCoordinate4, 10));

                labelCoordinate1.setVisibility(View.GONE);

                editCoordinate2.setVisibility(View.GONE);
                labelCoordinate2.setVisibility(View.GONE);
                editCoordinate2.setFocusableInTouchMode(false);

                editCoordinate3.setVisibility(View.GONE);
                labelCoordinate3.setVisibility(View.GONE);
                editCoordinate3.setFocusableInTouchMode(false);

                labelCoordinate4.setVisibility(View.GONE);

                editCoordinate5.setVisibility(View.GONE);
                labelCoordinate5.setVisibility(View.GONE);
                editCoordinate5.setFocusableInTouchMode(false);

                editCoordinate6.setVisibility(View.GONE);
                labelCoordinate6.setVisibility(View.GONE);
                editCoordinate6.setFocusableInTouchMode(false);

                editCoordinate1.setMaxEms(10);
                editCoordinate1.setMinEms(10);

                editCoordinate4.setMaxEms(9);
                editCoordinate4.setMinEms(9);

                final GeoPoint latLonPair3 = new GeoPoint(initialLat, initialLon);
                final GeoPoint myGKPair = CoordinateConverter.toAlternateGrid(latLonPair3);

                // A result that is not enabled ends the method with no view before any field is
                // filled.
                if (!myGKPair.isEnabled())
                {
                    return null;
                }

                editCoordinate1.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate4.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate1.append(CoordinateConverter.formatFixedDecimal(myGKPair.getLatitude(), 7, 3));
                editCoordinate4.append(CoordinateConverter.formatFixedDecimal(myGKPair.getLongitude(), 6, 3));

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append(editCoordinate1.getText().toString());
                        sb.append(' ');
                        sb.append(editCoordinate4.getText().toString());

                        // The space-separated pair is parsed with parseDecimalPairType5.
                        final GeoPoint gp = CoordinateConverter.parseDecimalPairType5(sb.toString());

                        if (listener != null) {
                            listener.onCoordinateSelected(gp);
                        }

                        getDialog().dismiss();
                    }
                });
                break;
            // Grid pair from toBesselTm, with the same field limits and digit counts as format 10.
            case 11:

                CharSequence[] northSouth7 = {"N"};
                CharSequence[] eastWest7 = {"E"};

                orientationAdapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, northSouth7);
                orientationAdapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, eastWest7);
                orientationAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCoordinate1.setAdapter(orientationAdapter1);
                spinnerCoordinate2.setAdapter(orientationAdapter2);

                editCoordinate1.addTextChangedListener(new CoordinateTextWatcher(editCoordinate1, 11));
                editCoordinate4.addTextChangedListener(new CoordinateTextWatcher(editCoordinate4, 10));

                labelCoordinate1.setVisibility(View.GONE);

                editCoordinate2.setVisibility(View.GONE);
                labelCoordinate2.setVisibility(View.GONE);
                editCoordinate2.setFocusableInTouchMode(false);

                editCoordinate3.setVisibility(View.GONE);
                labelCoordinate3.setVisibility(View.GONE);
                editCoordinate3.setFocusableInTouchMode(false);

                labelCoordinate4.setVisibility(View.GONE);

                editCoordinate5.setVisibility(View.GONE);
                labelCoordinate5.setVisibility(View.GONE);
                editCoordinate5.setFocusableInTouchMode(false);

                editCoordinate6.setVisibility(View.GONE);
                labelCoordinate6.setVisibility(View.GONE);
                editCoordinate6.setFocusableInTouchMode(false);

                editCoordinate1.setMaxEms(10);
                editCoordinate1.setMinEms(10);

                editCoordinate4.setMaxEms(9);
                editCoordinate4.setMinEms(9);

                final GeoPoint latLonPair4 = new GeoPoint(initialLat, initialLon);
                final GeoPoint mySwissPair = CoordinateConverter.toBesselTm(latLonPair4);

                // A result that is not enabled ends the method with no view before any field is
                // filled.
                if (!mySwissPair.isEnabled())
                {
                    return null;
                }

                editCoordinate1.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate4.setInputType(InputType.TYPE_CLASS_PHONE);
                editCoordinate1.append(CoordinateConverter.formatFixedDecimal(mySwissPair.getLatitude(), 7, 3));
                editCoordinate4.append(CoordinateConverter.formatFixedDecimal(mySwissPair.getLongitude(), 6, 3));

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final StringBuilder sb = new StringBuilder();
                        sb.append(editCoordinate1.getText().toString());
                        sb.append(' ');
                        sb.append(editCoordinate4.getText().toString());

                        // The space-separated pair is parsed with parseDecimalPairType6.
                        final GeoPoint gp = CoordinateConverter.parseDecimalPairType6(sb.toString());

                        if (listener != null) {
                            listener.onCoordinateSelected(gp);
                        }

                        getDialog().dismiss();
                    }
                });
                break;
            // Any other code, such as 4 or 7 to 9, builds no view, and the title and Cancel setup
            // below are skipped.
            default:
                return null;
        }

        // This is reached only after a supported branch. getDialog must be non-null, which holds
        // only when the fragment is shown as a dialog.
        getDialog().setTitle(getArguments().getString("title"));

        final Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        buttonCancel.setText(getString(R.string.general_cancel));

        //in case of cancel, just close the dialog
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
		// Returns the configured layout. Any fields the branch left visible keep their pre-filled
		// text.
		return view;
	}

}
