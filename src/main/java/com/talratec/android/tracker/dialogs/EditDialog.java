/*
 * Collects text in a dialog fragment with three modes chosen by the factory: 1 is a single field,
 * 2 a pair of fields, and 3 a waypoint with name, icon, coordinates and description. onCreateView
 * inflates the layout for the mode and attaches a TextWatcher that enables OK only when the
 * required fields are non-blank, unless enableOk forced it. OK reports the trimmed values to an
 * EditResultListener and then dismisses. In waypoint mode the icon comes back from a selector
 * activity through onActivityResult, and the coordinates button hands the point to the listener;
 * updateCoordinates replaces it. The mode, icon and coordinates are saved in onSaveInstanceState
 * and restored in onCreateView, and the listener goes through a static holder.
 */
package com.talratec.android.tracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.TargetIconSelectorActivity;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;

public final class EditDialog extends DialogFragment {

    private EditResultListener listener;
    private Button okButton;
    private Button cancelButton;
    /**
     * 0 means no icon chosen yet. It is filled from the argument or the selector result, and OK
     * skips the waypoint callback while it is 0.
     */
    private int waypointIconId;
    /**
     * A drawable resource id resolved from waypointIconId. 0 means it has not been resolved yet.
     */
    private int waypointIconResource;
    private View rootView;
    private EditText nameEditText;
    private EditText secondEditText;
    private EditText descEditText;
    /**
     * When set, OK stays enabled whatever the fields contain.
     */
    private boolean okForced = false;
    private GeoPoint coordinates = null;
    private String name;
    /**
     * Set directly on the instance by the factories rather than stored in the arguments, so
     * onSaveInstanceState has to save it for recreation.
     */
    private int mode;

    public static EditDialog newDialog(final String title, final String label1, final String text1, final String posButton, final String negButton) {
        final EditDialog dialog = new EditDialog();
        dialog.mode = 1;
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("label1", label1);
        bundle.putString("text1", text1);
        bundle.putString("posButton", posButton);
        bundle.putString("negButton", negButton);

        dialog.setArguments(bundle);
        return dialog;
    }

    public static EditDialog newWaypointDialog(final Context context, final String currentWaypointName, final GeoPoint currentCoordinates) {

        final EditDialog dialog = new EditDialog();
        dialog.mode = 3;
        final Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(R.string.general_add_waypoint));
        bundle.putString("label1", context.getString(R.string.general_full_name));
        bundle.putString("text1", currentWaypointName);
        bundle.putString("posButton", context.getString(R.string.general_ok));
        bundle.putString("negButton", context.getString(R.string.general_cancel));
        // onCreateView formats this id into the drawable name "target_icon_901" and looks it up.
        bundle.putInt("waypointIconId", 901);
        bundle.putParcelable("coordinates", currentCoordinates);

        dialog.setArguments(bundle);
        return dialog;
    }

    public static EditDialog newPairDialog(final String title, final String label1, final String label2, final String text1, final String text2, final String posButton, final String negButton) {
        final EditDialog dialog = new EditDialog();
        dialog.mode = 2;
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("label1", label1);
        bundle.putString("label2", label2);
        bundle.putString("text1", text1);
        bundle.putString("text2", text2);
        bundle.putString("posButton", posButton);
        bundle.putString("negButton", negButton);
        dialog.setArguments(bundle);
        return dialog;
    }

    public final void setListener(final EditResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // These fields are not in the arguments, or they changed after creation, so they go into
        // the saved state and onCreateView reads them back.
        outState.putInt("mode", mode);
        outState.putInt("waypointIconId", waypointIconId);
        outState.putInt("waypointIconResource", waypointIconResource);
        outState.putParcelable("coordinates", coordinates);
        EditDialogListenerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(outState);
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(final Editable s) {
            updateOkButton();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
    };

    /**
     * Re-evaluates the OK button after every edit. For example, in mode 2 with "a" and "  " in the
     * two fields, the second trims to empty and OK is disabled. A mode other than 1, 2 or 3 leaves
     * the button as it is.
     */
    private void updateOkButton() {
        if (mode == 2) {
            if (okForced) {
                okButton.setEnabled(true);
            } else if (nameEditText.getText().toString().trim().length() > 0 && secondEditText.getText().toString().trim().length() > 0) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        } else if (mode == 1 || mode == 3) {
            if (okForced) {
                okButton.setEnabled(true);
            } else if (nameEditText.getText().toString().trim().length() > 0) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 1 is the one the choose button starts the selector with. A result other
        // than OK leaves the current icon unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                final ImageView iconView = (ImageView) rootView.findViewById(R.id.dialog_waypoint_icon);
                waypointIconResource = data.getIntExtra("iconRes", 0);
                waypointIconId = data.getIntExtra("iconId", 0);
                iconView.setImageResource(waypointIconResource);
            }
        }
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // A restored mode must be read before the layout is chosen below, since the factory's
        // value is gone after recreation.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt("mode");
            waypointIconId = savedInstanceState.getInt("waypointIconId");
            waypointIconResource = savedInstanceState.getInt("waypointIconResource");
            coordinates = savedInstanceState.getParcelable("coordinates");
            listener = EditDialogListenerHolder.getInstance().getListener();
        }
        final String title = this.getArguments().getString("title");
        final String label1 = this.getArguments().getString("label1");
        final String text1 = this.getArguments().getString("text1");
        final String posButton = this.getArguments().getString("posButton");
        final String negButton = this.getArguments().getString("negButton");
        // Coordinates are read from the arguments only on first creation, so a restored value is kept.
        if (savedInstanceState == null) {
            // On first creation the coordinates come from the arguments (mode 3 only; otherwise
            // null).
            coordinates = this.getArguments().getParcelable("coordinates");
        }

        if (mode != 3) {
            rootView = inflater.inflate(R.layout.dialog_edittext, container, false);
        } else {
            rootView = inflater.inflate(R.layout.dialog_waypoint, container, false);
            final ImageView iconView = (ImageView) rootView.findViewById(R.id.dialog_waypoint_icon);
            // A restored or picked icon wins; the argument default is used only while the id is
            // still 0.
            if (waypointIconId == 0)
                waypointIconId = this.getArguments().getInt("waypointIconId");
            if (waypointIconResource == 0) {
                // The id is zero-padded to three digits, so 7 becomes "target_icon_007".
                // getIdentifier returns 0 when no such drawable exists.
                final String icon_name = String.format("target_icon_%03d", waypointIconId);
                waypointIconResource = TRSWApplication.getTargetService().getResources().getIdentifier(icon_name, "drawable", TRSWApplication.getTargetService().getPackageName());
            }
            iconView.setImageResource(waypointIconResource);
            final Button chooseButton = (Button) rootView.findViewById(R.id.dialog_waypoint_button_choose);
            chooseButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final Intent iconIntent = new Intent(getActivity(), TargetIconSelectorActivity.class);
                    iconIntent.putExtra("iconType", 4);
                    // The request code must match the one onActivityResult checks.
                    startActivityForResult(iconIntent, 1);
                }
            });

            final SharedPreferences generalSettings = getActivity().getSharedPreferences("GeneralPreferences", Activity.MODE_PRIVATE);
            // The preference is stored as a string and parsed here, defaulting to "1". A
            // non-numeric stored value throws NumberFormatException.
            final int coordinateSystem = Integer.parseInt(generalSettings.getString("coordinateSystemPref", "1"));
            String coordinatesString = "-";
            // The button shows "-" when there is no point or the point is not valid.
            if (coordinates != null && coordinates.isValid())
                coordinatesString = CoordinateConverter.formatCoordinate(coordinates, coordinateSystem);
            final Button coordinatesButton = (Button) rootView.findViewById(R.id.dialog_waypoint_button_coordinates);
            coordinatesButton.setText(coordinatesString);
            coordinatesButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // The current point is handed to the listener; updateCoordinates is the way to
                    // change it afterwards.
                    if (listener != null)
                        listener.onCoordinatesPick(coordinates);
                }
            });
        }
        if (mode == 1) {
            // Mode 1 hides the second label and field from the shared layout. Mode 3 uses its own
            // layout.
            rootView.findViewById(R.id.textView_label2).setVisibility(View.GONE);
            rootView.findViewById(R.id.editText_text2).setVisibility(View.GONE);
        } else if (mode == 2) {
            final String label2 = this.getArguments().getString("label2");
            final String text2 = this.getArguments().getString("text2");
            secondEditText = (EditText) rootView.findViewById(R.id.editText_text2);
            // The watcher is attached after any preset text2 is set, so editing the second field
            // refreshes OK.
            if (text2 != null) {
                secondEditText.setText(text2);
            }
            secondEditText.addTextChangedListener(textWatcher);
            final TextView labelTextView = (TextView) rootView.findViewById(R.id.textView_label2);
            labelTextView.setText(label2);
        }

        // okButton must be found before text1 is set below, because the watcher attached here
        // fires on that setText and updateOkButton uses okButton.
        okButton = (Button) rootView.findViewById(R.id.button_ok);
        cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
        nameEditText = (EditText) rootView.findViewById(R.id.editText_text1);
        nameEditText.addTextChangedListener(textWatcher);

        final TextView labelTextView = (TextView) rootView.findViewById(R.id.textView_label1);
        labelTextView.setText(label1);

        descEditText = (EditText) rootView.findViewById(R.id.waypoin_desc);
        getDialog().setTitle(title);


        if (text1 != null) {
            nameEditText.setText(text1);
            // Puts the cursor after the preset name.
            nameEditText.setSelection(nameEditText.getText().length());
        }

        nameEditText.requestFocus();
        // Asks for the soft keyboard to be shown with the dialog, since the name field has focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // A null text1 skips setText and so fires no watcher, so the button state is set
        // explicitly once here.
        updateOkButton();

        okButton.setText(posButton);
        cancelButton.setText(negButton);

        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                if (listener != null) {
                    // Mode 1 reports only through the shared call after the switch. Mode 3 reports
                    // the waypoint and then also reports the name alone, so a waypoint OK with
                    // name "Camp" and an icon yields onWaypointConfirmed followed by
                    // onTextConfirmed("Camp", null).
                    switch (mode) {
                        case 1:
                            break;
                        case 3:
                            if (nameEditText != null && waypointIconId != 0) {
                                listener.onWaypointConfirmed(nameEditText.getText().toString().trim(), waypointIconId, coordinates, descEditText.getText().toString().trim());
                            }
                            break;
                        case 2:
                            if (nameEditText != null && secondEditText != null) {
                                final String text1 = nameEditText.getText().toString().trim();
                                final String text2 = secondEditText.getText().toString().trim();
                                listener.onTextConfirmed(text1, text2);
                            }
                            break;
                    }
                    // the pair mode reports both texts only
                    if (mode != 2 && nameEditText != null) {
                        final String text1 = nameEditText.getText().toString().trim();
                        listener.onTextConfirmed(text1, null);
                    }
                }
                // The dialog is dismissed on OK even when no listener is set.
                final Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Dialog dialog = getDialog();
                if (dialog != null) {
                    getDialog().dismiss();
                }
            }
        });
        return rootView;
    }

    /**
     * Copies latitude and longitude into a new GeoPoint and refreshes the coordinates button. A
     * null point is ignored. It uses rootView, so onCreateView must have run first.
     */
    public final void updateCoordinates(final GeoPoint newCoordinates, final SharedPreferences preferences) {
        if (newCoordinates != null) {
            this.coordinates = new GeoPoint(newCoordinates.getLatitude(), newCoordinates.getLongitude());
            String coordinatesString = "-";
            final int coordinateSystem = Integer.parseInt(preferences.getString("coordinateSystemPref", "1"));
            if (coordinates.isValid()) {
                coordinatesString = CoordinateConverter.formatCoordinate(coordinates, coordinateSystem);
            }
            final Button coordinatesButton = (Button) rootView.findViewById(R.id.dialog_waypoint_button_coordinates);
            coordinatesButton.setText(coordinatesString);
        }
    }

    /**
     * Only sets the flag; it takes effect the next time updateOkButton runs, on creation or on a
     * text change.
     */
    public final void enableOk() {
        okForced = true;
    }

    /**
     * A lazily created single slot holding the listener across recreation; each save overwrites
     * it.
     */
    private static final class EditDialogListenerHolder {
        private static EditDialogListenerHolder instance;
        private EditResultListener listener;

        private EditDialogListenerHolder() {
        }

        static EditDialogListenerHolder getInstance() {
            if (instance == null) {
                instance = new EditDialogListenerHolder();
            }
            return instance;
        }

        final EditResultListener getListener() {
            return this.listener;
        }

        final void setListener(final EditResultListener listener) {
            this.listener = listener;
        }
    }
}
