/*
 * Shows map settings in a dialog, writes each change straight to the "GeneralPreferences" store
 * and then asks the hosting activity to redraw through MapSettingsListener.refreshMap. The factory
 * methods put overlay names into the arguments. onCreateView reads those names and the stored
 * country code, builds the preset spinner, an optional group spinner and one check box per overlay
 * name, and restores every control from preferences. The fragment is itself the listener for the
 * buttons, the spinners, the switches and most check boxes, so onClick, onItemSelected and
 * onCheckedChanged tell the controls apart by view id. countryCode is set in onCreateView and read
 * later by presetToMapType, so that method relies on onCreateView having run first.
 */
package com.talratec.android.tracker.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.map.MapController;
import com.talratec.android.tracker.map.wmts.ReviiriOverlayMap;
import com.talratec.android.tracker.map.wmts.TangerMap;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MapDialogFragment extends android.support.v4.app.DialogFragment implements OnClickListener, OnItemSelectedListener, OnCheckedChangeListener {

    /**
     * Created in onCreateView and used only to report a preset change in onItemSelected.
     */
    private FirebaseAnalytics analytics;
    /**
     * Null when logging is disabled; each use below first checks TrackerConstants.loggingEnabled,
     * so the null is never dereferenced.
     */
    private final Logger logger;
    /**
     * Counts onItemSelected calls from the preset spinner, and reviiriSelectionCount does the same
     * for the group spinner. While a counter is zero, the next call from that spinner is not
     * written to preferences.
     */
    private int presetSelectionCount = 0;
    private int reviiriSelectionCount = 0;
    /**
     * Filled from the arguments in onCreateView. For grouping, the text before the first comma of
     * each name is used as its group prefix.
     */
    ArrayList<String> reviiriNames;
    ArrayList<String> tangerNames;
    /**
     * Holds every check box created for reviiri and tanger names, but not the Polish one.
     * onItemSelected walks this list to show or hide boxes by group.
     */
    ArrayList<CheckBox> checkBoxes = new ArrayList();
    /**
     * Read in onCreateView, with "fi" as the default when no code is stored.
     */
    private String countryCode;

    {
        if (TrackerConstants.loggingEnabled) {
            logger = LoggerFactory.getLogger("MapDialogFragment");
        } else {
            logger = null;
        }
    }

    /**
     * Turns a preset spinner position into the stored mapType value. The fi list has eight entries
     * and the others have six, so the same position means different types: position 2 gives 13 for
     * fi and 4 elsewhere. Positions outside the table give 1. The switch on stored mapType in
     * onCreateView is the inverse of this table, so both must change together.
     */
    private int presetToMapType(int index) {
        int mapType = 1;
        if (countryCode.equals("fi")) {
            switch (index) {
                case 0:
                    mapType = 1;
                    break;
                case 1:
                    mapType = 9;
                    break;
                case 2:
                    return 13;
                case 3:
                    return 12;
                case 4:
                    return 4;
                case 5:
                    return 5;
                case 6:
                    return 6;
                case 7:
                    return 8;
            }
            return mapType;
        }
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 8;
            default:
                return 1;
        }
    }

    /**
     * Both name lists are empty, so onCreateView creates no reviiri or tanger check boxes.
     */
    public static MapDialogFragment newInstance() {
        MapDialogFragment frag = new MapDialogFragment();
        Bundle args = new Bundle();
        ArrayList<String> names1 = new ArrayList();
        ArrayList<String> names2 = new ArrayList();
        args.putStringArrayList("ReviiriNames", names1);
        args.putStringArrayList("TangerNames", names2);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Only "ReviiriNames" is put, so reading "TangerNames" in onCreateView returns null. The null
     * check before the tanger loop handles that case.
     */
    public static MapDialogFragment newReviiriInstance(ArrayList<ReviiriOverlayMap> maps) {
        MapDialogFragment frag = new MapDialogFragment();
        Bundle args = new Bundle();
        ArrayList<String> names = new ArrayList();
        Iterator it = maps.iterator();
        while (it.hasNext()) {
            names.add(((ReviiriOverlayMap) it.next()).getName());
        }
        args.putStringArrayList("ReviiriNames", names);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Only "TangerNames" is put, so reviiriNames is null in onCreateView, and the null check on
     * the group spinner skips that block.
     */
    public static MapDialogFragment newTangerInstance(ArrayList<TangerMap> maps) {
        MapDialogFragment frag = new MapDialogFragment();
        Bundle args = new Bundle();
        ArrayList<String> names = new ArrayList();
        Iterator it = maps.iterator();
        while (it.hasNext()) {
            names.add(((TangerMap) it.next()).getName());
        }
        args.putStringArrayList("TangerNames", names);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog title bar while keeping the current theme.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    @SuppressLint({"NewApi"})
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_map, container, false);
        LinearLayout rootContainer = (LinearLayout) view.findViewById(R.id.rootContainer);
        Button btPreLoad = (Button) view.findViewById(R.id.map_button_pre_load_area);
        btPreLoad.setOnClickListener(this);
        Button btRefresh = (Button) view.findViewById(R.id.map_button_refresh_maptiles);
        btRefresh.setOnClickListener(this);
        // Mode 0 is MODE_PRIVATE. Every handler below reads and writes this same
        // "GeneralPreferences" store.
        SharedPreferences prefs = inflater.getContext().getSharedPreferences("GeneralPreferences", 0);
        countryCode = prefs.getString("countryCode", "fi");
        reviiriNames = getArguments().getStringArrayList("ReviiriNames");
        tangerNames = getArguments().getStringArrayList("TangerNames");
        Spinner presetSpinner = (Spinner) view.findViewById(R.id.map_spinner_preset);
        String[] presets;
        // The order of these entries must match presetToMapType and the mapType switch below.
        // Adding or moving an entry means updating all three places.
        if (countryCode.equals("fi")) {
            presets = new String[8];
            presets[0] = getString(R.string.general_map_type_terrain_3d);
            presets[1] = getString(R.string.general_map_type_terrain);
            presets[2] = getString(R.string.general_map_type_terrain_easy);
            presets[3] = getString(R.string.general_map_type_aerial);
            presets[4] = getString(R.string.general_map_type_nautical);
            presets[5] = getString(R.string.general_map_type_tracker_topo);
            presets[6] = getString(R.string.general_map_type_osm);
            presets[7] = getString(R.string.general_map_type_satellite);
        } else {
            presets = new String[6];
            presets[0] = getString(R.string.general_map_type_terrain);
            presets[1] = getString(R.string.general_map_type_road);
            presets[2] = getString(R.string.general_map_type_nautical);
            presets[3] = getString(R.string.general_map_type_tracker_topo);
            presets[4] = getString(R.string.general_map_type_osm);
            presets[5] = getString(R.string.general_map_type_satellite);
        }
        ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter(inflater.getContext(), android.R.layout.simple_spinner_item, presets);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(dataAdapter);
        int presetSelection = 0;
        // The value is -1 when no map type is stored. In the fi branch, any value not listed, such
        // as 1 or -1, leaves position 0. For example, a stored 13 selects position 2 for fi, while
        // elsewhere a stored 13 falls to the default 0.
        int mapType = prefs.getInt("mapType", -1);
        if (countryCode.equals("fi")) {
            switch (mapType) {
                case 4:
                    presetSelection = 4;
                    break;
                case 5:
                    presetSelection = 5;
                    break;
                case 6:
                    presetSelection = 6;
                    break;
                case 8:
                    presetSelection = 7;
                    break;
                case 9:
                    presetSelection = 1;
                    break;
                case 12:
                    presetSelection = 3;
                    break;
                case 13:
                    presetSelection = 2;
                    break;
            }
        } else {
            switch (mapType) {
                case 2:
                    presetSelection = 1;
                    break;
                case 4:
                    presetSelection = 2;
                    break;
                case 5:
                    presetSelection = 3;
                    break;
                case 6:
                    presetSelection = 4;
                    break;
                case 8:
                    presetSelection = 5;
                    break;
                default:
                    presetSelection = 0;
                    break;
            }
        }
        presetSpinner.setSelection(presetSelection);
        presetSpinner.setOnItemSelectedListener(this);
        analytics = FirebaseAnalytics.getInstance(inflater.getContext());
        boolean showInfoBubbles = prefs.getBoolean("mapInfoBubbles", true);
        boolean showPropertyBoundaries = prefs.getBoolean("mapLoadPropertyBoundaries", false);
        boolean showHuntingBoundaries = prefs.getBoolean("mapLoadHuntingBoundaries", false);
        boolean downloadMaps = prefs.getBoolean("downloadMapsPref", true);
        boolean showNaturaBoundaries = prefs.getBoolean("mapLoadNaturaBoundaries", false);
        // Switch widgets are used from API 14 on. Older devices cast the same ids to CheckBox and
        // get no overlay boxes, no Polish box and no natura switch.
        if (Build.VERSION.SDK_INT >= 14) {
            Spinner spinnerReviiriNames;
            CheckBox cBox;
            Iterator it;
            String name;
            // Needs at least two reviiri names. With none or one, neither the group spinner nor
            // any reviiri box is shown.
            if (!(reviiriNames == null || reviiriNames.size() <= 1)) {
                spinnerReviiriNames = (Spinner) view.findViewById(R.id.map_spinner_reviiri);
                spinnerReviiriNames.setVisibility(View.VISIBLE);
                // Sized as one slot per ten names, for example 35 names gives 3 slots. The group
                // list itself is replaced by the distinct prefixes found below.
                String[] sNames = new String[(reviiriNames.size() / 10)];
                // True only from 20 names on, because integer division gives 19 / 10 = 1 and 20 /
                // 10 = 2. For example, 25 names are grouped, while 19 names go to the flat list in
                // the else branch.
                if (sNames.length > 1) {
                    ArrayList<String> prefixes = new ArrayList();
                    it = reviiriNames.iterator();
                    while (it.hasNext()) {
                        name = (String) it.next();
                        if (TrackerConstants.loggingEnabled) {
                            logger.debug("MapDialogFragment: " + name + " " + sNames.length);
                        }
                        // Collect each distinct group prefix (text before the first comma) once
                        if (!prefixes.contains(name.split(",")[0])) {
                            prefixes.add(name.split(",")[0]);
                        }
                    }
                    sNames = prefixes.toArray(new String[0]);
                    dataAdapter = new ArrayAdapter(inflater.getContext(), android.R.layout.simple_spinner_item, sNames);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerReviiriNames.setAdapter(dataAdapter);
                    // Restores the group position saved under "revmap" by onItemSelected.
                    spinnerReviiriNames.setSelection(prefs.getInt("revmap", 0));
                    spinnerReviiriNames.setOnItemSelectedListener(this);
                    it = reviiriNames.iterator();
                    while (it.hasNext()) {
                        name = (String) it.next();
                        cBox = new CheckBox(getContext());
                        cBox.setText(name);
                        // Each box's state is read from "REVIIRI_" plus its full text.
                        // onCheckedChanged writes back to the same key, because these boxes keep
                        // no id and so reach its final branch.
                        cBox.setChecked(prefs.getBoolean("REVIIRI_" + name, false));
                        cBox.setOnCheckedChangeListener(this);
                        checkBoxes.add(cBox);
                        if (TrackerConstants.loggingEnabled) {
                            logger.debug("MapDialogFragment: " + name + " " + spinnerReviiriNames.getSelectedItem().toString());
                        }
                        if (name != null && spinnerReviiriNames != null) {
                            // A box stays visible only when its name starts with the selected
                            // group prefix. For example, with "A" selected, "A,1" is shown and
                            // "B,1" is set to GONE so it takes no space.
                            if (name.startsWith(spinnerReviiriNames.getSelectedItem().toString())) {
                                cBox.setVisibility(View.VISIBLE);
                            } else {
                                cBox.setVisibility(View.GONE);
                            }
                        }
                        rootContainer.addView(cBox);
                    }
                } else {
                    // With 2 to 19 names there is no grouping: the spinner is hidden and every box
                    // is shown.
                    spinnerReviiriNames.setVisibility(View.GONE);
                    it = reviiriNames.iterator();
                    while (it.hasNext()) {
                        name = (String) it.next();
                        cBox = new CheckBox(getContext());
                        cBox.setText(name);
                        cBox.setChecked(prefs.getBoolean("REVIIRI_" + name, false));
                        cBox.setOnCheckedChangeListener(this);
                        checkBoxes.add(cBox);
                        rootContainer.addView(cBox);
                    }
                }
            }
            // Each switch is set to its stored state before its listener is attached, so restoring
            // the value neither writes it back nor triggers refreshMap.
            Switch switchInfoBubbles = (Switch) view.findViewById(R.id.map_switch_target_info);
            switchInfoBubbles.setChecked(showInfoBubbles);
            switchInfoBubbles.setOnCheckedChangeListener(this);
            Switch switchPropertyBoundaries = (Switch) view.findViewById(R.id.map_switch_property_boundaries);
            switchPropertyBoundaries.setChecked(showPropertyBoundaries);
            switchPropertyBoundaries.setOnCheckedChangeListener(this);
            Switch switchHuntingBoundaries = (Switch) view.findViewById(R.id.map_switch_hunting_boundaries);
            switchHuntingBoundaries.setChecked(showHuntingBoundaries);
            switchHuntingBoundaries.setOnCheckedChangeListener(this);
            Switch switchDownloadMaps = (Switch) view.findViewById(R.id.map_switch_download_maps);
            switchDownloadMaps.setChecked(downloadMaps);
            switchDownloadMaps.setOnCheckedChangeListener(this);
            // Tanger boxes appear only when the country is "de" and at least one tanger name
            // exists.
            if (countryCode.equals("de") && tangerNames != null && tangerNames.size() > 0) {
                it = tangerNames.iterator();
                while (it.hasNext()) {
                    name = (String) it.next();
                    cBox = new CheckBox(getContext());
                    cBox.setText(name);
                    cBox.setChecked(prefs.getBoolean("EXTRALAYER_" + name, false));
                    cBox.setOnCheckedChangeListener(this);
                    // All tanger boxes share the id checkboxextra. onCheckedChanged uses that id
                    // to store them under "EXTRALAYER_" plus their text instead of "REVIIRI_".
                    cBox.setId(R.id.checkboxextra);
                    checkBoxes.add(cBox);
                    rootContainer.addView(cBox);
                }
            }
            // The Polish box has its own listener, which stores "MAP_POL_LASY" without calling
            // refreshMap. It is not added to checkBoxes, so group filtering never hides it.
            if (countryCode.equals("pl")) {
                cBox = new CheckBox(getContext());
                cBox.setText(getString(R.string.custom_pol_map));
                cBox.setChecked(prefs.getBoolean("MAP_POL_LASY", false));
                cBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = null;
                        // getActivity returns null once the fragment is detached; in that case
                        // nothing is written.
                        if (MapDialogFragment.this.getActivity() != null) {
                            prefs = MapDialogFragment.this.getActivity().getSharedPreferences("GeneralPreferences", 0);
                        }
                        if (prefs != null) {
                            Editor editor = prefs.edit();
                            editor.putBoolean("MAP_POL_LASY", isChecked);
                            editor.apply();
                        }
                    }
                });
                rootContainer.addView(cBox);
            }
            Switch switchNaturaBoundaries = (Switch) view.findViewById(R.id.map_switch_natura_boundaries);
            switchNaturaBoundaries.setChecked(showNaturaBoundaries);
            switchNaturaBoundaries.setOnCheckedChangeListener(this);
        } else {
            CheckBox checkInfoBubbles = (CheckBox) view.findViewById(R.id.map_switch_target_info);
            checkInfoBubbles.setChecked(showInfoBubbles);
            checkInfoBubbles.setOnCheckedChangeListener(this);
            CheckBox checkPropertyBoundaries = (CheckBox) view.findViewById(R.id.map_switch_property_boundaries);
            checkPropertyBoundaries.setChecked(showPropertyBoundaries);
            checkPropertyBoundaries.setOnCheckedChangeListener(this);
            CheckBox checkHuntingBoundaries = (CheckBox) view.findViewById(R.id.map_switch_hunting_boundaries);
            checkHuntingBoundaries.setChecked(showHuntingBoundaries);
            checkHuntingBoundaries.setOnCheckedChangeListener(this);
            CheckBox checkDownloadMaps = (CheckBox) view.findViewById(R.id.map_switch_download_maps);
            checkDownloadMaps.setChecked(downloadMaps);
            checkDownloadMaps.setOnCheckedChangeListener(this);
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Lets a tap outside the dialog close it.
            dialog.setCanceledOnTouchOutside(true);
        }
        return view;
    }

    /**
     * Maps the id of the toggled control to its preference key. Any id not matched, including the
     * reviiri boxes created without an id, is stored as "REVIIRI_" plus the control's text.
     * Nothing is saved when the dialog is null.
     */
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            SharedPreferences prefs = dialog.getContext().getSharedPreferences("GeneralPreferences", 0);
            if (prefs != null) {
                Editor editor = prefs.edit();
                int id = buttonView.getId();
                if (id == R.id.map_switch_target_info) {
                    editor.putBoolean("mapInfoBubbles", isChecked);
                } else if (id == R.id.map_switch_property_boundaries) {
                    editor.putBoolean("mapLoadPropertyBoundaries", isChecked);
                } else {
                    if (id == R.id.map_switch_hunting_boundaries) {
                        editor.putBoolean("mapLoadHuntingBoundaries", isChecked);
                    } else if (id == R.id.map_switch_download_maps) {
                        editor.putBoolean("downloadMapsPref", isChecked);
                    } else if (id == R.id.map_switch_natura_boundaries) {
                        editor.putBoolean("mapLoadNaturaBoundaries", isChecked);
                    } else if (id == R.id.checkboxextra) {
                        editor.putBoolean("EXTRALAYER_" + buttonView.getText().toString(), isChecked);
                    } else {
                        editor.putBoolean("REVIIRI_" + buttonView.getText().toString(), isChecked);
                    }
                }
                // apply updates the in-memory preferences at once and writes to disk later, so
                // refreshMap already sees the new value.
                editor.apply();
                ((MapSettingsListener) getActivity()).refreshMap();
            }
        }
    }

    /**
     * Each button starts its target and then closes the dialog. Clicks on any other view do
     * nothing.
     */
    public final void onClick(View view) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.map_button_pre_load_area:
                    intent = new Intent(dialog.getContext(), MapActivity.class);
                    intent.putExtra("refreshMapTiles", true);
                    intent.putExtra("preLoadMaps", true);
                    // These flags bring an existing
                    // MapActivity forward instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    dialog.dismiss();
                    return;
                case R.id.map_button_refresh_maptiles:
                    // The tile refresh goes through an AlertIntent built with code 9 instead of
                    // opening MapActivity directly.
                    intent = new AlertIntent(dialog.getContext(), 9);
                    startActivity(intent);
                    dialog.dismiss();
                    return;
                default:
                    return;
            }
        }
    }

    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    public final void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long itemId) {
        SharedPreferences prefs;
        Bundle bundle;
        switch (adapterView.getId()) {
            case R.id.map_spinner_preset:
                // The first call comes from the initial selection, not from the user
                if (this.presetSelectionCount > 0) {
                    prefs = null;
                    if (getActivity() != null) {
                        prefs = getActivity().getSharedPreferences("GeneralPreferences", 0);
                    }
                    if (prefs != null) {
                        Editor editor = prefs.edit();
                        // The spinner position is converted to the stored map type; for fi,
                        // position 3 stores 12.
                        editor.putInt("mapType", presetToMapType(itemIndex));
                        editor.apply();
                        ((MapSettingsListener) getActivity()).refreshMap();
                        bundle = new Bundle();
                        // The analytics event names the map through MapController, using the same
                        // converted type. The empty catch block ignores any error, so a failed log
                        // call cannot undo the change that was already saved.
                        bundle.putString("map_name", MapController.getMapTypeName(presetToMapType(itemIndex)));
                        try {
                            this.analytics.logEvent("map_select", bundle);
                        } catch (Exception e) {
                        }
                    }
                }
                // The counter is raised on every call, including the first call that was skipped.
                this.presetSelectionCount++;
                return;
            case R.id.map_spinner_reviiri:
                if (this.reviiriSelectionCount > 0) {
                    prefs = null;
                    if (getActivity() != null) {
                        prefs = getActivity().getSharedPreferences("GeneralPreferences", 0);
                    }
                    if (prefs != null) {
                        Editor editor = prefs.edit();
                        // The group position is saved so that onCreateView can restore it next
                        // time.
                        editor.putInt("revmap", itemIndex);
                        editor.apply();
                        ((MapSettingsListener) getActivity()).refreshMap();
                        // Filtering runs only when there are more than ten boxes in checkBoxes. It
                        // uses the same prefix rule as onCreateView, matched against the newly
                        // selected group.
                        if (this.checkBoxes.size() > 10) {
                            Iterator it = this.checkBoxes.iterator();
                            while (it.hasNext()) {
                                CheckBox cB = (CheckBox) it.next();
                                System.out.println(adapterView.getItemAtPosition(itemIndex).toString());
                                if (cB.getText().toString().startsWith(adapterView.getItemAtPosition(itemIndex).toString())) {
                                    cB.setVisibility(View.VISIBLE);
                                } else {
                                    cB.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                this.reviiriSelectionCount++;
                return;
            default:
                return;
        }
    }

    /**
     * Must be implemented by the hosting activity, which redraws the map after each saved change.
     */
    public interface MapSettingsListener {
        void refreshMap();
    }
}
