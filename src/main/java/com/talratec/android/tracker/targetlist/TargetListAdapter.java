/*
 * Renders a list of BaseTarget rows and turns taps and check-box changes into target updates,
 * track marks and screen launches. A target whose isReady() is true is drawn as a section header
 * showing its display label. Every other target gets a full row: a marker icon button, a display
 * name, an age or device line, an online-status or description line, and a check box. The mode
 * passed to the constructor decides how the marker state is computed and what the check box does.
 * In mode 3 only, a TrackPlayer from the target service holds the marked targets. Taps, and
 * check-box changes outside binding, change a target's enabled, subscribed or marked state, start
 * UpdateTargetData or UnSubscribeIntent services, or open the map or TargetOptionsActivity. The
 * form, book id and group name setters feed the options intent and the field labels used in form
 * summaries. The binding flag stops the check-box listeners from reacting while getView restores
 * each check box.
 */
package com.talratec.android.tracker.targetlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.forms.FormField;
import com.talratec.android.tracker.live.intents.UnSubscribeIntent;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.ObservationTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.intents.ShowOnMapOrCompassIntent;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.target.utils.TargetColors;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.TargetIconButton;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The row list is handed to the ArrayAdapter superclass and kept in the items field as well. Both
 * getItem and the click handlers therefore resolve a position against the same list.
 */
public class TargetListAdapter extends ArrayAdapter<BaseTarget> {
    /**
     * Same list instance the superclass adapts. The icon and row click handlers read
     * items.get(position), using the position stored in the clicked view's tag.
     */
    private final ArrayList<BaseTarget> items;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Selects the behaviour. Mode 0 takes the marker state from isEnabled. Mode 3 uses the
     * TrackPlayer marks and a mark-toggling check box. Any other mode shows the marker as on and
     * uses the enable or subscribe check box.
     */
    private final int mode;
    /**
     * Passed through unchanged as the "caller" extra when a row tap opens TargetOptionsActivity.
     */
    private final String caller;
    /**
     * True only while getView calls setChecked on a check box. Both check-box listeners return at
     * once in that window, so restoring a recycled row's state does not enable, disable or mark
     * anything.
     */
    private boolean binding = false;
    /**
     * Optional form set by setForm. It is sent as a Parcelable extra for kinds 1024 and 2056, and
     * it supplies labels and input types for the form summary. Null means no form.
     */
    private Form form = null;
    /**
     * Optional book id. The value -1 means unset, and no "bookId" extra is added in that case.
     */
    private int bookId = -1;
    private String groupName = null;
    /**
     * Cached lazily in getView from the target service the first time the service is non-null.
     * Afterwards it gives the self target, which is used for distance readouts.
     */
    private TargetManager targetStore;

    /**
     * Only assigned in mode 3, so it is null in every other mode. The click handlers test it for
     * null before choosing the mark branch. The mode-3 code in getView relies on it being set.
     */
    private TrackPlayer selection;

    /**
     * Stores the row list, mode and caller. In mode 3 it also grabs the shared track manager so
     * rows can be marked for replay.
     */
    public TargetListAdapter(Context context, ArrayList<BaseTarget> items, int mode, String caller) {
        super(context, R.layout.list_item_target, items);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = items;
        this.caller = caller;
        this.mode = mode;

        // Only mode 3 needs the track manager. In other modes selection stays null, and the click
        // handlers always take their non-mark branch.
        if (this.mode == 3)
            this.selection = TRSWApplication
                    .getTargetService().getTrackManager();
    }

    /**
     * Reuses convertView when it is given. Otherwise it inflates a row and attaches the icon and
     * row click listeners once. It then binds the target at this position into the holder, either
     * as a section header or as a full row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Looked up before any view work. The check-box listeners created below capture this final
        // reference, so each bind installs listeners tied to the current target.
        final BaseTarget target = getItem(position);

        // Click listeners are only attached to freshly inflated views. A recycled view keeps them,
        // so they cannot capture this bind's target. Instead they read the position from the view
        // tag, which is refreshed on every bind.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_target, null);

            // The holder caches child views. It is stored in the root view's tag so later binds of
            // a recycled view can find it.
            ViewHolder holder = new ViewHolder(view);

            LinearLayout sectionLayout = view.findViewById(R.id.sectionLayout);
            holder.setSectionLayout(sectionLayout);

            // Icon tap. In mode 3 it marks a visible, unmarked target, or enables a target of one
            // of the listed kinds that is still disabled. In every other case it opens the map or
            // compass view for the target.
            holder.getIconButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag set on the icon button during binding, not
                    // from getView's parameter. Without it, a recycled row would act on the target
                    // it showed earlier.
                    int position = ((Integer) v.getTag()).intValue();

                    BaseTarget target = null;
                    if (items != null) {
                        target = items.get(position);
                    }

                    if (target != null) {
                        // The mark path needs a non-zero mode, a selection (only set in mode 3), a
                        // target not yet marked, and a target visible on the map. Example: in mode
                        // 3, an unmarked, visible target of kind 1 gets marked and the list
                        // redraws. The same target, once marked, falls through to the map launch
                        // instead.
                        if (mode != 0 && selection != null
                                && !selection.hasMark(target.getTargetId())
                                && target.isVisibleOnMap()) {
                            // Kinds 1, 2 and 16 become marks in the track player. The other listed
                            // kinds are only switched on. Any other kind does nothing here.
                            switch (target.getKind()) {
                                case 1:
                                case 2:
                                case 16:
                                    selection.addMark(target.getTargetId());
                                    notifyDataSetChanged();
                                    break;
                                case 4:
                                case 6:
                                case 7:
                                case 8:
                                case 20:
                                case 21:
                                case 22:
                                case 1024:
                                case 2056:
                                    // Starts the update service only when the enabled flag
                                    // actually changes. This avoids sending a request for a target
                                    // that is already on.
                                    if (!target.isEnabled()) {
                                        target.setEnabled(true);

                                        Intent updateIntent = new UpdateTargetData(
                                                context, target.getTargetId());
                                        context.startService(updateIntent);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Non-mark path: opens the map or compass for this target id before
                            // any enabling step below.
                            Intent imombIntent = new ShowOnMapOrCompassIntent(
                                    context, target.getTargetId());
                            context.startActivity(imombIntent);

                            // Uses matchesKind rather than kind equality. Once the map is
                            // launched, a disabled target of any listed kind that matches neither
                            // kind 1 nor kind 2 is enabled and pushed to the update service.
                            if (!target.matchesKind(1)
                                    && !target.matchesKind(2)
                                    && (target.matchesKind(4)
                                    || target.matchesKind(8)
                                    || target.matchesKind(6)
                                    || target.matchesKind(1024)
                                    || target.matchesKind(2056)
                                    || target.matchesKind(7)
                                    || target.matchesKind(21)
                                    || target.matchesKind(20)
                                    || target.matchesKind(22))
                                    && !target.isEnabled()) {
                                target.setEnabled(true);

                                Intent updateIntent = new UpdateTargetData(
                                        context, target.getTargetId());
                                context.startService(updateIntent);
                            }
                        }
                    }
                }
            });

            // The row body is kept in the holder so every bind can re-tag it with its position and
            // toggle its visibility against the section layout.
            RelativeLayout itemLayout = view
                    .findViewById(R.id.targetListItemRelativeLayout);
            // Bind OnClick for itemLayout
            holder.setItemLayout(itemLayout);
            // Row tap. With the same guard as the icon, kinds 1, 2 and 16 are marked. Otherwise
            // TargetOptionsActivity opens with this target's id, the mode, the caller and this
            // adapter's class name as extras.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = ((Integer) v.getTag()).intValue();

                    BaseTarget target = null;
                    if (items != null) {
                        target = items.get(position);
                    }

                    if (target != null) {
                        // Same mark conditions as the icon tap. A target that fails any one of
                        // them opens the options screen instead.
                        if (mode != 0 && selection != null
                                && !selection.hasMark(target.getTargetId())
                                && target.isVisibleOnMap()) {
                            // Only kinds 1, 2 and 16 can be marked from the row. A visible,
                            // unmarked target of another kind in mode 3 does nothing on this tap.
                            if (target.getKind() == 1
                                    || target.getKind() == 2
                                    || target.getKind() == 16) {
                                selection.addMark(target.getTargetId());
                                notifyDataSetChanged();
                            }
                        } else {
                            Intent optionsIntent = new Intent(context,
                                    TargetOptionsActivity.class);
                            optionsIntent
                                    .putExtra("targetId", target.getTargetId());
                            optionsIntent.putExtra("mode", mode);
                            optionsIntent.putExtra("caller", caller);
                            optionsIntent
                                    .putExtra("unique", TargetListAdapter.class.getName());
                            // The form is attached only for kinds 1024 and 2056, and only when one
                            // is set. The cast means the Form object must implement Parcelable, or
                            // the cast throws at runtime.
                            if ((target.matchesKind(1024)
                                    || target.matchesKind(2056))
                                    && TargetListAdapter.this.form != null)
                                optionsIntent.putExtra("form", (Parcelable) TargetListAdapter.this.form);
                            // The -1 sentinel keeps an unset book id out of the extras.
                            if ((target.matchesKind(1024)
                                    || target.matchesKind(2056))
                                    && TargetListAdapter.this.bookId != -1)
                                optionsIntent.putExtra("bookId", TargetListAdapter.this.bookId);
                            // Unlike form and book id, the group name is sent for every kind
                            // whenever it is set.
                            if (TargetListAdapter.this.groupName != null)
                                optionsIntent.putExtra("groupName", TargetListAdapter.this.groupName);
                            context.startActivity(optionsIntent);
                        }
                    }
                }
            });

            view.setTag(holder);
        }

        // On a recycled view this is the holder created when that view was inflated. The null
        // check only protects against a view whose tag was never set.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            // Refreshes the row's position tag on every bind. The row click handler depends on
            // this because its listener was attached only once.
            holder.getItemLayout().setTag(Integer.valueOf(position));

            LinearLayout sectionLayout = holder.getSectionLayout();
            // Ready targets render as a section header. The row body is hidden and the section
            // layout shows the display label at 17 dp.
            if (target.isReady()) {
                sectionLayout.setVisibility(View.VISIBLE);
                holder.getItemLayout().setVisibility(View.GONE);

                // disable any options
                sectionLayout.setOnClickListener(null);
                sectionLayout.setOnLongClickListener(null);
                sectionLayout.setLongClickable(false);

                TextView label = holder.getSectionText();
                SpannableString sic = new SpannableString(target.getDisplayLabel());
                // AbsoluteSizeSpan takes pixels, so 17 dp is converted first. Example: at density
                // 2.0, dpToPixels(17) returns 34.
                sic.setSpan(new AbsoluteSizeSpan(dpToPixels(17)), 0,
                        target.getDisplayLabel().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                label.setText(sic);
            } else {
                // Regular row: the body is shown and the header is hidden, which undoes a recycled
                // view's earlier section state.
                holder.getItemLayout().setVisibility(View.VISIBLE);
                sectionLayout.setVisibility(View.GONE);

                TargetIconButton iconButton = holder.getIconButton();
                // Bind list position for iconButton
                iconButton.setTag(Integer.valueOf(position));

                boolean markerState;

                // Set colors, drawable marker and marker state
                if (mode == 0) {
                    markerState = target.isEnabled();
                } else if (mode == 3) {
                    if (target.isVisibleOnMap() || target.getKind() == 16) {
                        markerState = selection.hasMark(target.getTargetId());
                    } else {
                        markerState = target.isEnabled();
                    }
                } else {
                    markerState = true;
                }

                // Fill colour, stroke colour, icon type, icon and marker state all come from the
                // target. The invalidate call that follows makes the button draw its new look.
                iconButton.configure(target.getFillColor(), target.getStrokeColor(), target.getIconType(),
                        target.getIcon(context), markerState);

                // Force iconButton redraw
                iconButton.invalidate();

                TextView displayNameTextView = holder.getDisplayNameView();

                // The target service may be null. In that case targetStore stays unset, and
                // mTargetStore below is null, so no distance is computed.
                TargetService ts = TRSWApplication.getTargetService();

                if (ts != null) {
                    if (targetStore == null) {
                        targetStore = ts.getTargetManager();
                    }
                }

                // The self target gives the device's own last track point. Distances to other
                // targets are measured from it.
                TargetRepository mTargetStore = targetStore != null ? targetStore.getSelfTarget() : null;

                // The display label is set only when it is non-null, again with a 17 dp size span.
                if (target.getDisplayLabel() != null) {
                    SpannableString sic = new SpannableString(target.getDisplayLabel());
                    sic.setSpan(new AbsoluteSizeSpan(dpToPixels(17)), 0, target.getDisplayLabel().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    displayNameTextView.setText(sic);
                }

                int kind = target.getKind();
                TextView locationAgeView = holder.getLocationAgeView();

                // The age line depends on the kind. Kinds 1024 and 2056 show an observation id.
                // Kinds 1, 2 and 16 show how fresh the location fix is. Any other kind shows an
                // empty line.
                switch (kind) {
                    case 1024:
                    case 2056: {
                        // Skipped for ObservationTarget. Other targets show "-" when there is no
                        // submittal or the observation id is -1. Example: id 42 gives the
                        // localized label followed by " = 42".
                        if (!(target instanceof ObservationTarget)) {
                            String observationId = target.getSubmittal() != null
                                    && target.getSubmittal().getObservationId() != -1
                                    ? String.valueOf(target.getSubmittal().getObservationId()) : "-";
                            locationAgeView.setText(context.getString(R.string.general_observation_id)
                                    + " = " + observationId);
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 16: {
                        // The start point holds the latest fix. When it is null the row shows
                        // "location unknown" instead.
                        TrackPoint startPoint = target.getStartPoint();

                        if (startPoint != null) {
                            int age;

                            // Special targets are compared with the corrected clock, all others
                            // with the server clock. The result is treated as seconds, because the
                            // code below divides it by 60 to get minutes.
                            if (target.isSpecial()) {
                                age = (TRSWApplication.getCorrectedTime() - startPoint.timestamp);
                            } else {
                                age = (TRSWApplication.getServerTime() - startPoint.timestamp);
                            }

                            // Clamps a timestamp that is ahead of the clock, so a future fix reads
                            // as brand new instead of giving a negative age.
                            if (age < 0)
                                age = 0;

                            // Fixes younger than 300 seconds count as live. They get a coloured "<
                            // N min ago" suffix and, for kind 1, a device readout.
                            if (age < 300) {
                                String onlineText = "";
                                // Rounds the age up to whole minutes, with a minimum of 1. Age 0
                                // gives 59/60, which truncates to 0 and is raised to 1. Age 61
                                // gives 120/60 = 2. Age 299 gives 358/60, which truncates to 5.
                                int onlineTime = (int) ((((double) age) + 59) / 60);
                                if (onlineTime <= 0)
                                    onlineTime = 1;
                                String displayName = target.getLabel();
                                onlineText = String.format("< %smin", onlineTime);
                                String onlineTextExt = context.getString(R.string.general_ago,
                                        onlineText);

                                // The name is drawn at 17 dp and the age suffix at 14 dp. Both
                                // start white.
                                SpannableString sic = new SpannableString(displayName);
                                sic.setSpan(new AbsoluteSizeSpan(dpToPixels(17)), 0, displayName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                sic.setSpan(new ForegroundColorSpan(
                                                Color.WHITE), 0, displayName.length(),
                                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                SpannableString sicl = new SpannableString(onlineTextExt);
                                sicl.setSpan(new AbsoluteSizeSpan(dpToPixels(14)), 0, onlineTextExt.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                // A fix at most two minutes old turns both name and suffix green.
                                // Example: age 120 gives 179/60, which truncates to 2, so the row
                                // is green. Age 121 gives 180/60 = 3, so the text stays white.
                                if (onlineTime <= 2) {
                                    sic.setSpan(new ForegroundColorSpan(
                                                    Color.GREEN), 0, displayName.length(),
                                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    sicl.setSpan(new ForegroundColorSpan(
                                                    Color.GREEN), 0, onlineTextExt.length(),
                                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                } else {
                                    sicl.setSpan(new ForegroundColorSpan(
                                                    Color.WHITE), 0, onlineTextExt.length(),
                                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                CharSequence subname = TextUtils.concat(sic, " ", sicl);
                                displayNameTextView.setText(subname);

                                // A recent fix marks the live data as core when the target is not
                                // dirty and the live status is 200. The expiry checks further down
                                // clear this flag again.
                                if (!target.isDirty() && !target.getLiveData().isCore()
                                        && target.getLiveData().getStatus() == 200) {
                                    target.getLiveData().setCore(true);
                                }

                                // The age line is cleared here. It is filled only by the kind-1
                                // device readout below, so other recent kinds show no age line.
                                String onlineStatusText = "";
                                double distance = 0.0;
                                locationAgeView.setText("");

                                // The device readout is shown only for kind 1 and for sort keys
                                // other than 30, 34 and 43.
                                if (kind == 1 &&
                                        target.getSortKey() != 30 &&
                                        target.getSortKey() != 34 &&
                                        target.getSortKey() != 43) {
                                    // The two device counters use -1 to mean absent. If the first
                                    // is absent, the text stays empty. If only the second is
                                    // absent, the text is "N unit". With both present it is "N(M)
                                    // unit".
                                    int wifi = startPoint.getDeviceInfo().isWifiEnabled();
                                    int cell = startPoint.getDeviceInfo().isCellTracking();
                                    if (wifi != -1) {
                                        if (cell == -1)
                                            onlineStatusText =
                                                    wifi + " " + context.getString(R.string.general_info_unit_barkspermin);
                                        else
                                            onlineStatusText =
                                                    wifi + "(" + cell + ") " + context
                                                            .getString(R.string.general_info_unit_barkspermin);
                                    }

                                    SpannableString tmpFine =
                                            new SpannableString(onlineStatusText);
                                    tmpFine.setSpan(new AbsoluteSizeSpan(dpToPixels(14)),
                                            0, onlineStatusText.length(),
                                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    // A first counter of 10 or more paints the readout red,
                                    // otherwise white. With an empty text the span covers zero
                                    // characters.
                                    if (wifi >= 10) {
                                        tmpFine.setSpan(new ForegroundColorSpan(
                                                        Color.RED), 0, onlineStatusText.length(),
                                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    } else {
                                        tmpFine.setSpan(new ForegroundColorSpan(
                                                        Color.WHITE), 0, onlineStatusText.length(),
                                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    }

                                    // Speed is truncated to a whole number and labelled with the
                                    // km/h unit string.
                                    int speed = (int) startPoint.getSpeed();

                                    // Without a self track point, distance stays 0.0 and is still
                                    // formatted below.
                                    TrackPoint myLastTrackPoint = mTargetStore != null ? mTargetStore.getLastTrackPoint() : null;
                                    if (myLastTrackPoint != null) {
                                        distance = startPoint.distanceTo((LocationProvider) myLastTrackPoint);
                                    }

                                    StringBuffer unitBuf = new StringBuffer();
                                    StringBuffer dstnBuf = new StringBuffer();

                                    // The -1 check skips formatting. Otherwise the distance is
                                    // rounded to a whole number, formatted into dstnBuf, and the
                                    // result is passed to appendUnitName to fill unitBuf.
                                    if (distance != -1) {
                                        distance = Math.round(distance);

                                        MeasureUtils
                                                .appendUnitName(
                                                        TRSWApplication.getUnitSettings()
                                                                .appendDistanceAuto(
                                                                        distance, dstnBuf),
                                                        unitBuf);
                                    }

                                    // If the formatting step was skipped, both buffers are empty
                                    // and this text is a single space.
                                    String dstn = dstnBuf.toString() + " " + unitBuf.toString();

                                    String spd = speed + " " + context.getString(R.string.general_info_unit_kmh);

                                    SpannableString tmpSpanbl = new SpannableString(spd);
                                    tmpSpanbl.setSpan(new AbsoluteSizeSpan(
                                                    dpToPixels(14)), 0, spd.length(),
                                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                    SpannableString tmpSpanbuDist = new SpannableString(dstn);
                                    tmpSpanbuDist.setSpan(new AbsoluteSizeSpan(dpToPixels(14)), 0, dstn.length(),
                                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                    // The level value from getSpeedCodes is printed with "%". Its
                                    // colour comes from TargetColors, based on the level and on
                                    // whether the target is hidden.
                                    int powLevel = startPoint.getDeviceInfo()
                                            .getSpeedCodes();

                                    int powColor = TargetColors
                                            .getLevelColor(TargetColors.getLevel(powLevel,
                                                    target.isHidden()));

                                    String strPowLevel = String.valueOf(powLevel + "%");
                                    SpannableString tmpPowLevel = new SpannableString(strPowLevel);
                                    tmpPowLevel.setSpan(new AbsoluteSizeSpan(dpToPixels(14)), 0, strPowLevel.length(),
                                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    tmpPowLevel.setSpan(new ForegroundColorSpan(powColor), 0, strPowLevel.length(),
                                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                    // The final line joins the device counters, speed, distance
                                    // and level, separated by commas. Each part keeps its own size
                                    // and colour spans.
                                    locationAgeView.setText(TextUtils.concat(tmpFine, ", ",
                                            tmpSpanbl, ", ", tmpSpanbuDist, ", ",
                                            tmpPowLevel));
                                }
                            } else {
                                // Fixes 300 seconds or older get a duration text from
                                // MeasureUtils, wrapped in the localized "ago" pattern.
                                StringBuffer unitText = new StringBuffer();
                                StringBuffer dateText = new StringBuffer();

                                MeasureUtils.appendDuration(age, unitText, dateText);

                                long lastUpdate = target.getLiveData().getTimestamp();
                                long currentServerTime = TRSWApplication.getServerTime();
                                // The live-data timestamp is divided by 1000 and compared with the
                                // server clock in seconds. Example: a server time of 1,000,000 and
                                // a timestamp of 999,000,000 give 1,000 seconds. That is over 480,
                                // so the core flag is cleared.
                                int beforeLastUpdatedSeconds = (int) (currentServerTime - (lastUpdate / 1000));

                                // Undoes the core flag set for recent fixes once more than 480
                                // seconds have passed since the last live update. It applies only
                                // to a non-dirty target whose status is 200.
                                if (beforeLastUpdatedSeconds > 480 // 8 min
                                        && !target.isDirty()
                                        && target.getLiveData().isCore()
                                        && target.getLiveData().getStatus() == 200) {
                                    target.getLiveData().setCore(false);
                                }

                                String fixAgo = unitText.toString() + dateText.toString();

                                SpannableString tmpSpan = new SpannableString(context.getString(R.string.general_ago, fixAgo));
                                tmpSpan.setSpan(new AbsoluteSizeSpan(dpToPixels(14)), 0, context.getString(R.string.general_ago, fixAgo).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                locationAgeView.setText(tmpSpan);
                            }
                        } else {
                            // With no start point the row reads "location unknown". The same
                            // 480-second core expiry still runs, so the core flag is cleared here
                            // too.
                            SpannableString sic = new SpannableString(context.getString(R.string.general_location_unknown));
                            sic.setSpan(new AbsoluteSizeSpan(dpToPixels(14)), 0, context.getString(R.string.general_location_unknown).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            locationAgeView.setText(sic);

                            long lastUpdate = target.getLiveData().getTimestamp();

                            long currentServerTime = TRSWApplication.getServerTime();
                            int beforeLastUpdatedSeconds = (int) (currentServerTime - (lastUpdate / 1000));

                            if (beforeLastUpdatedSeconds > 480 // 8 min
                                    && !target.isDirty()
                                    && target.getLiveData().isCore()
                                    && target.getLiveData().getStatus() == 200) {
                                target.getLiveData().setCore(false);
                            }
                        }
                        break;
                    }
                    default:
                        locationAgeView.setText("");
                        break;
                }

                TextView onlineStatusView = holder.getOnlineStatusView();
                TextView descriptionView = holder.getDescriptionView();

                // When live data exists, the description is hidden and the status view is made
                // INVISIBLE, which keeps its space in the layout. Individual status cases make it
                // visible or gone again.
                LiveData mLiveData = target.getLiveData();
                if (mLiveData != null) {
                    descriptionView.setVisibility(View.GONE);
                    onlineStatusView.setVisibility(View.INVISIBLE);

                    int liveStatus = mLiveData.getRegStatus();

                    TargetProfile targetType = null;
                    // Any exception while looking up the profile for the sort key leaves
                    // targetType null. The whole status block is then skipped, and the texts set
                    // above stay.
                    try {
                        targetType = TRSWApplication.getTargetService()
                                .getTargetType(
                                        target.getSortKey());
                    } catch (Exception e) {
                    }
                    boolean isShare = false;

                    // The row counts as shared when the live tag count is positive and equals the
                    // number of group ids, and the target is removable.
                    if ((mLiveData.getTagCount() > 0 && target.getGroupIds().size() > 0 && mLiveData
                            .getTagCount() == target.getGroupIds().size())
                            && target.isRemovable()) {
                        // subscribed or shared
                        isShare = true;
                    }

                    if (targetType != null) {
                        // Registration status. Status 1 gets the detailed subscription handling.
                        // Statuses 2 to 5 and 99 show a registration error. Any other value,
                        // whatever the order of the labels, shows "unregistered".
                        switch (liveStatus) {
                            default:
                                onlineStatusView.setVisibility(View.VISIBLE);
                                locationAgeView.setText(context.getString(R.string.general_unregistered));
                                break;
                            case 1: {
                                int subStatus = target.getLiveData().getStatus();

                                // Status 200, or a target matching kind 16, shows online or
                                // offline depending on the core flag. A shared row shows "not
                                // shared" on both lines and hides the status view instead. The
                                // break inside this block ends the whole status switch.
                                if (subStatus == 200 || target.matchesKind(16)) {
                                    if (target.getLiveData().isCore()) {
                                        if (isShare) {
                                            onlineStatusView.setText(context.getString(R.string.general_not_shared));
                                            locationAgeView.setText(context.getString(R.string.general_not_shared));
                                            onlineStatusView.setVisibility(View.GONE);
                                        } else {
                                            onlineStatusView
                                                    .setText(context.getString(R.string.general_online));
                                            Color.rgb(0x66, 0x99, 0);
                                        }
                                    } else {
                                        if (isShare) {
                                            onlineStatusView.setText(context.getString(R.string.general_not_shared));
                                            locationAgeView.setText(context.getString(R.string.general_not_shared));
                                            onlineStatusView.setVisibility(View.GONE);
                                        } else {
                                            onlineStatusView.setText(context.getString(R.string.general_offline));
                                            Color.rgb(0x99, 0x16, 0);
                                        }
                                    }
                                    break;
                                }

                                // Status -1 with sort key 36, 16, 46 or 19 needs a live license or
                                // an online live service. Without either, the row reads "not
                                // subscribed" with a service-unavailable reason. Other sort keys
                                // always take the first branch.
                                if (subStatus == -1) {
                                    if ((target.getSortKey() != 36
                                            && target.getSortKey() != 16
                                            && target.getSortKey() != 46
                                            && target.getSortKey() != 19)
                                            || TRSWApplication.getLicenseManager().hasLiveLicense()
                                            || (TRSWApplication.getLiveService() != null
                                            && TRSWApplication.getLiveService().isOnline())) {
                                        if (isShare) {
                                            onlineStatusView.setVisibility(View.GONE);
                                            locationAgeView.setText(context.getString(R.string.general_not_shared));
                                            onlineStatusView.setText(context.getString(R.string.general_not_shared));
                                        } else {
                                            onlineStatusView.setText("");
                                        }
                                    } else {
                                        onlineStatusView.setVisibility(View.GONE);
                                        onlineStatusView.setText(context.getString(R.string.general_not_subscribed) + " (" + context.getString(R.string.error_live_service_unavailable) + ")");
                                        locationAgeView.setText(context.getString(R.string.general_not_subscribed) + " (" + context.getString(R.string.error_live_service_unavailable) + ")");
                                    }
                                    break;
                                }

                                // Status 202 reads as offline. The text is set on the status view,
                                // which stays invisible from the default set above.
                                if (subStatus == 202) {
                                    onlineStatusView.setText(context.getString(R.string.general_offline));
                                    Color.rgb(0x99, 0x16, 0);
                                    break;
                                }

                                // The observing flag, the error flag and the own password together
                                // choose between the "not shared" and "not subscribed" message
                                // groups below.
                                boolean isShared = target.getLiveData().isAllowObserving();
                                boolean isRecentPrivate = target.getLiveData().hasError();
                                String password = target.getLiveData().getOwnPassword();

                                // Without observing permission and without an own password, the
                                // status picks the "not shared" reason. 403 gives the password
                                // reason unless the error flag is set, 404 gives
                                // share-name-not-found, and any other value gives no reason.
                                if (!isShared && (password == null || password.length() <= 0)) {
                                    switch (subStatus) {
                                        case 403:
                                            onlineStatusView.setVisibility(View.VISIBLE);
                                            if (!isRecentPrivate) {
                                                locationAgeView.setText(context.getString(R.string.general_not_shared) + " (" + context.getString(R.string.error_live_invalid_passwd) + ")");
                                                Color.rgb(0x99, 0x16, 0);
                                            } else {
                                                locationAgeView.setText(context.getString(R.string.general_not_shared));
                                                Color.rgb(0x99, 0x16, 0);
                                            }
                                            break;
                                        case 404:
                                            onlineStatusView.setVisibility(View.VISIBLE);
                                            locationAgeView.setText(context.getString(R.string.general_not_shared) + " (" + context.getString(R.string.error_live_share_name_not_found) + ")");
                                            Color.rgb(0x99, 0x16, 0);
                                            break;
                                        default:
                                            onlineStatusView.setVisibility(View.VISIBLE);
                                            locationAgeView.setText(context.getString(R.string.general_not_shared));
                                            Color.rgb(0x99, 0x16, 0);
                                            break;
                                    }

                                } else {
                                    // Otherwise the message is "not subscribed" with a reason. For
                                    // 404 the wording depends on whether the sort key is one of
                                    // 36, 16, 46 or 19. For 402 the age text is set only for keys
                                    // 36 and 16, and for 503 only for the four keys. In all other
                                    // cases it is left as is.
                                    switch (subStatus) {
                                        case 404:
                                            if (target.getSortKey() != 36
                                                    && target.getSortKey() != 16
                                                    && target.getSortKey() != 46
                                                    && target.getSortKey() != 19) {
                                                locationAgeView.setText(context.getString(R.string.general_not_subscribed) + " (" + context.getString(R.string.error_live_share_name_not_found) + ")");
                                            } else {
                                                locationAgeView.setText(context.getString(R.string.general_not_subscribed) + " (" + context.getString(R.string.error_ultrapoint_device_not_found) + ")");
                                            }
                                            onlineStatusView.setVisibility(View.VISIBLE);

                                            Color.rgb(0x99, 0x16, 0);
                                            break;
                                        case 402:
                                            onlineStatusView.setVisibility(View.VISIBLE);
                                            if (target.getSortKey() == 36
                                                    || target.getSortKey() == 16) {
                                                locationAgeView.setText(context.getString(R.string.general_not_subscribed) + " (" + context.getString(R.string.error_ultrapoint_license_not_valid) + ")");
                                            }
                                            Color.rgb(0x99, 0x16, 0);
                                            break;
                                        case 503:
                                            onlineStatusView.setVisibility(View.VISIBLE);
                                            if (target.getSortKey() == 36
                                                    || target.getSortKey() == 16
                                                    || target.getSortKey() == 46
                                                    || target.getSortKey() == 19) {
                                                locationAgeView.setText(context.getString(R.string.general_not_subscribed) + " (" + context.getString(R.string.error_live_service_unavailable) + ")");
                                            }
                                            Color.rgb(0x99, 0x16, 0);
                                            break;
                                        case 403:
                                            onlineStatusView.setVisibility(View.VISIBLE);
                                            locationAgeView.setText(context.getString(R.string.general_not_subscribed) + " (" + context.getString(R.string.error_live_invalid_passwd) + ")");
                                            Color.rgb(0x99, 0x16, 0);
                                            break;
                                        default:
                                            onlineStatusView.setText(context.getString(R.string.general_not_subscribed));
                                            Color.rgb(0x99, 0x16, 0);
                                            break;
                                    }

                                }
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                onlineStatusView.setVisibility(View.VISIBLE);
                                locationAgeView.setText(context.getString(R.string.general_registration_error));
                                Color.rgb(0x99, 0x16, 0);
                                break;
                            case 99:
                                onlineStatusView.setVisibility(View.VISIBLE);
                                locationAgeView
                                        .setText(context
                                                .getString(R.string.general_registration_error));
                                Color.rgb(0x99, 0x16, 0);
                                break;
                        }
                    }

                } else if (!target.matchesKind(1024) && !target.matchesKind(2056)) {
                    onlineStatusView.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.GONE);
                    onlineStatusView.setText("");
                } else if (target instanceof ObservationTarget) {
                    Hashtable<String, String> fields = null;
                    if (target.getSubmittal() != null) {
                        fields = target.getSubmittal().getValues();
                    }
                    if (fields != null) {
                        Enumeration<String> list = fields.keys();
                        while (list.hasMoreElements()) {
                            String key = list.nextElement();
                            if (key != null && key.equals("Description")) {
                                descriptionView.setText(fields.get(key));
                            }
                        }
                    }
                    onlineStatusView.setVisibility(View.GONE);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    // form
                    StringBuilder toFormate = new StringBuilder();
                    Hashtable<String, String> fields = null;
                    if (target.getSubmittal() != null) {
                        fields = target.getSubmittal().getValues();
                    }

                    if (fields != null) {
                        Enumeration<String> list = fields.keys();
                        while (list.hasMoreElements()) {
                            String key = list.nextElement();
                            if (key != null) {
                                String value = fields.get(key);
                                if (value != null) {
                                    String fieldName = key;
                                    String displayFName;
                                    int type;
                                    // Both lookups return their sentinels, null and -1, when no
                                    // form is set or no field has this name. In that case the raw
                                    // key is used as the label and no type case applies.
                                    displayFName = getFieldLabel(key);
                                    type = getFieldType(key);
                                    if (displayFName != null)
                                        fieldName = displayFName;
                                    if (fieldName != null) {
                                        switch (type) {
                                            // Input type 2 replaces the stored value with the
                                            // target's location, formatted in the coordinate
                                            // system saved under "coordinateSystemPref" (default
                                            // "1"). A missing or invalid location is shown as "-".
                                            case 2:
                                                GeoPoint gPoint = target.getLocation();
                                                if (gPoint != null) {
                                                    SharedPreferences settings = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
                                                    int coordinateSystem = Integer.parseInt(settings.getString("coordinateSystemPref", "1"));
                                                    if (gPoint.isValid()) {
                                                        value = CoordinateConverter.formatCoordinate(gPoint, coordinateSystem);
                                                    } else {
                                                        value = "-";
                                                    }
                                                } else {
                                                    value = "-";
                                                }
                                                break;
                                            // Input type 10 is dropped from the summary by nulling
                                            // both its name and its value.
                                            case 10:
                                                fieldName = null;
                                                value = null;
                                                break;
                                        }
                                        if (fieldName != null && value != null) {
                                            toFormate.append(fieldName);
                                            toFormate.append(" = ");
                                            toFormate.append(value);
                                            toFormate.append(", ");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Removes the comma of the last ", " separator and leaves its space. Example:
                    // "A = 1, B = 2, " becomes "A = 1, B = 2 ".
                    if (toFormate.length() > 0)
                        toFormate.deleteCharAt(toFormate.length() - 2);
                    onlineStatusView.setVisibility(View.GONE);
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(toFormate.toString());
                }

                CheckBox checkBox = holder.getCheckBox();

                // Mode 3 shows the check box for every kind except kind 5. Checking or unchecking
                // edits the track marks or the enabled flag.
                if (mode == 3) {
                    if (target.getKind() != 5) {
                        checkBox.setVisibility(View.VISIBLE);
                    } else {
                        checkBox.setVisibility(View.GONE);
                    }
                    // Unlike the click handlers, check-box listeners are reinstalled on every
                    // bind, and each one replaces the previous one. That is how they can safely
                    // capture this bind's final target.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Ignores programmatic changes made while the checked state is being
                            // restored at the end of getView.
                            if (binding) {
                            } else {
                                // Checking marks kinds 1, 2 and 16. It enables kinds 4, 6, 7, 1024
                                // and 2056 and starts the update service for them. Both cases
                                // refresh the list.
                                if (isChecked) {
                                    switch (target.getKind()) {
                                        case 1:
                                        case 2:
                                        case 16:
                                            selection.addMark(target.getTargetId());
                                            notifyDataSetChanged();
                                            break;
                                        case 4:
                                        case 6:
                                        case 7:
                                        case 1024:
                                        case 2056: {
                                            target.setEnabled(true);
                                            Intent updateIntent = new UpdateTargetData(
                                                    context, target.getTargetId());
                                            context.startService(updateIntent);
                                            notifyDataSetChanged();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (target.getKind()) {
                                        case 1:
                                        case 2:
                                        case 16:
                                            // Replay keeps at least one marked target. Unchecking
                                            // the last one shows a toast and sets the box back to
                                            // checked. Because binding is false, that call
                                            // re-enters this listener with isChecked true.
                                            if (selection.getMarks().size() > 1) {
                                                selection.removeMark(target.getTargetId());
                                                notifyDataSetChanged();
                                            } else {
                                                Toast.makeText(getContext(), R.string.general_replay_needs_at_least_one_target, Toast.LENGTH_SHORT).show();
                                                buttonView.setChecked(true);
                                            }
                                            break;
                                        case 4:
                                        case 6:
                                        case 7:
                                        case 1024:
                                        case 2056: {
                                            target.setEnabled(false);
                                            Intent updateIntent = new UpdateTargetData(
                                                    context, target.getTargetId());
                                            context.startService(updateIntent);
                                            notifyDataSetChanged();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // In other modes the check box appears only for the listed kinds and is hidden
                    // for everything else.
                    if (target.matchesKind(2)
                            || target.matchesKind(1)
                            || target.matchesKind(4)
                            || target.matchesKind(6)
                            || target.matchesKind(1024)
                            || target.matchesKind(2056)
                            || target.matchesKind(7)
                            || target.matchesKind(22)
                            || target.matchesKind(20)
                            || target.matchesKind(21)) {
                        checkBox.setVisibility(View.VISIBLE);
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button,
                                                         boolean isChecked) {
                                if (binding) {
                                } else {
                                    if (isChecked) {
                                        switch (target.getKind()) {
                                            case 1:
                                            case 2: {
                                                // For kinds 1 and 2 with live status other than 200
                                                // and live-service state 1, the target is enabled. A
                                                // 205 status is reset to -1, the update service is
                                                // started, and permissions are requested, all
                                                // without refreshing the list. Otherwise the same
                                                // steps run followed by a refresh.
                                                if (target.getLiveData().getStatus() != 200
                                                        && TRSWApplication.getLiveService().getState() == 1) {
                                                    target.setEnabled(true);

                                                    if (target.getLiveData().getStatus() == 205) {
                                                        target.getLiveData().setStatus(-1);
                                                    }

                                                    Intent updateIntent = new UpdateTargetData(
                                                            context, target.getTargetId());
                                                    context.startService(updateIntent);

                                                    TargetService ts = TRSWApplication
                                                            .getTargetService();
                                                    if (ts != null) {
                                                        ts.requestPermissionsFor(target);
                                                    }
                                                } else {
                                                    target.setEnabled(true);

                                                    Intent updateIntent = new UpdateTargetData(
                                                            context, target.getTargetId());
                                                    context.startService(updateIntent);

                                                    TargetService ts = TRSWApplication
                                                            .getTargetService();
                                                    if (ts != null) {
                                                        ts.requestPermissionsFor(target);
                                                    }

                                                    notifyDataSetChanged();
                                                }
                                                break;
                                            }
                                            case 4:
                                            case 6:
                                            case 7: {
                                                target.setEnabled(true);

                                                Intent updateIntent = new UpdateTargetData(
                                                        context, target.getTargetId());
                                                context.startService(updateIntent);
                                                notifyDataSetChanged();
                                                break;
                                            }
                                            // Kinds 20, 21 and 22 also record the subscription
                                            // through setSubscribed before the update service
                                            // runs.
                                            case 20:
                                            case 21:
                                            case 22: {
                                                target.setEnabled(true);
                                                target.setSubscribed(true, context);

                                                Intent updateIntent = new UpdateTargetData(
                                                        context, target.getTargetId());
                                                context.startService(updateIntent);
                                                notifyDataSetChanged();
                                                break;
                                            }
                                            case 1024:
                                            case 2056: {
                                                // Kinds 1024 and 2056 are enabled only when a
                                                // submittal exists and splitByAsterisk on its terms
                                                // returns true. The list is refreshed either way, so
                                                // a refused change shows the unchanged enabled state
                                                // on the next bind.
                                                if (target.getSubmittal() != null
                                                        && TRSWApplication.getTargetService().splitByAsterisk(target.getSubmittal().getTerms())) {
                                                    target.setEnabled(true);
                                                    Intent updateIntent = new UpdateTargetData(
                                                            context, target.getTargetId());
                                                    context.startService(updateIntent);
                                                }
                                                notifyDataSetChanged();
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    } else {
                                        switch (target.getKind()) {
                                            case 1:
                                            case 2: {
                                                // Unchecking a kind-1 or kind-2 target with status
                                                // 200 and live-service state 1 disables it and
                                                // unsubscribes without refreshing the list. For sort
                                                // keys 36, 16, 46 and 19, the status is first set to
                                                // 205 and one intent is sent by title, profile id
                                                // and sort key. A non-removable target gets one
                                                // intent by device id and profile id. A removable
                                                // target gets one intent for each of its group ids.
                                                if (target.getLiveData().getStatus() == 200
                                                        && TRSWApplication.getLiveService().getState() == 1) {
                                                    target.setEnabled(false);
                                                    if (target.getSortKey() == 36 ||
                                                            target.getSortKey() == 16 ||
                                                            target.getSortKey() == 46 ||
                                                            target.getSortKey() == 19) {
                                                        target.getLiveData().setStatus(205);

                                                        Intent stopIntent = new UnSubscribeIntent(context, target.getTitle(), target.getLiveData().getProfileId(), target.getSortKey());
                                                        context.startService(stopIntent);
                                                    } else if (target.isRemovable() == false) {
                                                        Intent stopIntent = new UnSubscribeIntent(context, target.getLiveData().getDeviceId(), target.getLiveData().getProfileId());
                                                        context.startService(stopIntent);
                                                    } else {
                                                        // unsubscribe every group separately
                                                        for (int groupId : target.getGroupIds()) {
                                                            Intent stopIntent = new UnSubscribeIntent(context, target.getLiveData().getDeviceId(), groupId);
                                                            context.startService(stopIntent);
                                                        }
                                                    }
                                                } else {
                                                    // In every other state, unchecking just disables the
                                                    // target, starts the update service and refreshes.
                                                    target.setEnabled(false);

                                                    Intent updateIntent = new UpdateTargetData(
                                                            context, target.getTargetId());
                                                    context.startService(updateIntent);
                                                    notifyDataSetChanged();
                                                }
                                                break;
                                            }
                                            case 4:
                                            case 6:
                                            case 7:
                                            case 1024:
                                            case 2056: {
                                                target.setEnabled(false);

                                                Intent updateIntent = new UpdateTargetData(
                                                        context, target.getTargetId());
                                                context.startService(updateIntent);
                                                notifyDataSetChanged();
                                                break;
                                            }
                                            // Mirrors the checked case: disables the target and
                                            // clears its subscription before updating.
                                            case 20:
                                            case 21:
                                            case 22: {
                                                target.setEnabled(false);
                                                target.setSubscribed(false, context);

                                                Intent updateIntent = new UpdateTargetData(
                                                        context, target.getTargetId());
                                                context.startService(updateIntent);
                                                notifyDataSetChanged();
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        checkBox.setVisibility(View.GONE);
                    }
                }

                // Suppress checkbox listeners while restoring state
                binding = true;

                // Set colors
                if (mode == 3) {
                    switch (target.getKind()) {
                        case 1:
                        case 2:
                        case 16: {
                            if (selection.hasMark(target.getTargetId())) {
                                checkBox.setChecked(true);
                                locationAgeView.setTextColor(Color.WHITE);
                                onlineStatusView.setTextColor(Color.BLACK);
                                displayNameTextView.setTextColor(Color.WHITE);
                            } else {
                                checkBox.setChecked(false);
                                locationAgeView.setTextColor(Color.DKGRAY);
                                onlineStatusView.setTextColor(Color.DKGRAY);
                                displayNameTextView.setTextColor(Color.DKGRAY);
                            }

                            break;
                        }
                        case 4:
                        case 6:
                        case 7:
                        case 1024:
                        case 2056: {
                            if (target.isEnabled()) {
                                checkBox.setChecked(true);

                                locationAgeView.setTextColor(Color.WHITE);
                                onlineStatusView.setTextColor(Color.BLACK);
                                displayNameTextView.setTextColor(Color.WHITE);
                            } else {
                                checkBox.setChecked(false);
                                locationAgeView.setTextColor(Color.DKGRAY);
                                onlineStatusView.setTextColor(Color.DKGRAY);
                                displayNameTextView.setTextColor(Color.DKGRAY);
                            }
                            break;
                        }
                        case 5: {
                            locationAgeView.setTextColor(Color.WHITE);
                            onlineStatusView.setTextColor(Color.BLACK);
                            displayNameTextView.setTextColor(Color.WHITE);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else if (target.isZone()) {
                    if (target.isSubscribed(context)) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    locationAgeView.setTextColor(Color.WHITE);
                    onlineStatusView.setTextColor(Color.BLACK);
                    displayNameTextView.setTextColor(Color.WHITE);
                    descriptionView.setTextColor(Color.WHITE);
                } else {
                    // Any remaining target is checked from isEnabled, with every line in white.
                    if (target.isEnabled()) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    locationAgeView.setTextColor(Color.WHITE);
                    onlineStatusView.setTextColor(Color.WHITE);
                    displayNameTextView.setTextColor(Color.WHITE);
                    descriptionView.setTextColor(Color.WHITE);
                }
                // Closes the binding window. From here on, check-box changes come from the user
                // and reach the listeners.
                binding = false;

                onlineStatusView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Returns the inflated or recycled view. When its holder is missing, the view is returned
        // without any binding.
        return view;
    }

    /**
     * Holds one row's child views. Most are looked up by id on first use and cached. The row body
     * and section layout are set once when the row is inflated, so their getters return null until
     * then.
     */
    private class ViewHolder {
        private final View rootView;

        private TargetIconButton iconButton = null;
        private TextView displayNameView = null;
        private TextView locationAgeView = null;
        private TextView onlineStatusView = null;
        private TextView descriptionView = null;
        private RelativeLayout itemLayout = null;
        private CheckBox checkBox = null;
        private LinearLayout sectionLayout = null;
        private TextView sectionText = null;

        ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        /**
         * Lazy lookup: the first call searches the row once, and later binds of a recycled view
         * reuse the cached reference. The other lazy getters follow the same pattern.
         */
        final TextView getDisplayNameView() {
            if (displayNameView == null)
                displayNameView = rootView
                        .findViewById(R.id.targetListItemDisplayName);
            return displayNameView;
        }

        final TextView getLocationAgeView() {
            if (locationAgeView == null)
                locationAgeView = rootView
                        .findViewById(R.id.targetListItemLocationAge);
            return locationAgeView;
        }

        final TextView getOnlineStatusView() {
            if (onlineStatusView == null)
                onlineStatusView = rootView
                        .findViewById(R.id.targetListItemOnlineStatus);
            return onlineStatusView;
        }

        final TextView getDescriptionView() {
            if (descriptionView == null)
                descriptionView = rootView
                        .findViewById(R.id.targetListItemDescription);
            return descriptionView;
        }

        final TargetIconButton getIconButton() {
            if (iconButton == null)
                iconButton = rootView
                        .findViewById(R.id.targetListItemIcon);
            return iconButton;
        }

        final CheckBox getCheckBox() {
            if (checkBox == null)
                checkBox = rootView
                        .findViewById(R.id.targetListItemCheckBox);
            return checkBox;
        }

        /**
         * Set once at inflation, before the row click listener is attached. Every bind then
         * re-tags this view with its position.
         */
        final void setItemLayout(final RelativeLayout itemLayout) {
            this.itemLayout = itemLayout;
        }

        final RelativeLayout getItemLayout() {
            return itemLayout;
        }

        /**
         * Set once at inflation. getView switches between this header layout and the row body by
         * visibility.
         */
        final void setSectionLayout(final LinearLayout sectionLayout) {
            this.sectionLayout = sectionLayout;
        }

        final LinearLayout getSectionLayout() {
            return sectionLayout;
        }

        final TextView getSectionText() {
            if (sectionText == null)
                sectionText = rootView
                        .findViewById(R.id.list_item_section_text);
            return sectionText;
        }
    }

    /**
     * Takes effect when rows are next bound or tapped. It feeds both the options intent and the
     * field label and type lookups used for form summaries.
     */
    public final void setForm(final Form form) {
        this.form = form;
    }

    /**
     * Takes effect on the next row tap. Only kinds 1024 and 2056 forward it, and -1 keeps it out
     * of the intent.
     */
    public final void setBookId(int bookId) {
        this.bookId = bookId;
    }

    /**
     * Takes effect on the next row tap. Null keeps the "groupName" extra out of the options
     * intent.
     */
    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel by adding
     * 0.5 before truncating. Example: 14 dp at density 1.5 gives 21.5, which truncates to 21.
     */
    private int dpToPixels(final int dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    /**
     * Searches the form's fields in order and returns the label of the first one with this name,
     * skipping null entries. It returns null when no form is set or no field matches, and getView
     * then keeps the raw key.
     */
    private String getFieldLabel(final String name) {
        if (form == null)
            return null;

        ArrayList<FormField> list = form.getFields();

        for (int i = 0; i < list.size(); i++) {
            FormField f = list.get(i);

            if (f != null
                    && f.getName().equals(name)) {
                return f.getLabel();
            }
        }
        return null;
    }

    /**
     * Returns the input type of the first field with this name, or -1 when no form is set or no
     * field matches. getView treats types 2 (coordinates) and 10 (hidden from the summary)
     * specially, and prints every other type as stored text.
     */
    private int getFieldType(final String name) {
        if (form == null)
            return -1;

        ArrayList<FormField> list = form.getFields();

        for (int i = 0; i < list.size(); i++) {
            FormField f = list.get(i);

            if (f != null
                    && f.getName().equals(name)) {
                return f.getInputType();
            }
        }
        return -1;
    }
}
