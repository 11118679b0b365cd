/*
 * Draws a one-line summary bar for a single target and turns taps on it into navigation. The bar
 * is split into three zones: a square icon on the left, a label with readouts in the middle, and a
 * square of three gauge columns on the right. onLayout derives those rectangles and the
 * unit-scaled icon paths from the view size and screen metrics, and dispatchDraw reads them on
 * every frame. dispatchDraw draws nothing until both layout and setTarget have run. setMapView,
 * setLocationSource and setMode supply the map snapshot, the current position and the track player
 * that some kinds and modes need. onTouchEvent records the zone pressed and acts only if the
 * finger lifts in that same zone.
 */
package com.talratec.android.tracker.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.activities.TargetInfoPagerActivity;
import com.talratec.android.tracker.activities.TargetOptionsActivity;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.location.intents.SingleLocationUpdateIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.CenterOnMapIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.TargetColors;
import com.talratec.android.tracker.target.utils.TrackData;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ShownTargetView extends View {
	/**
	 * Zone codes stored in touchedZone; -1 means no zone is armed, so a finger lift does nothing.
	 */
	private final static int ZONE_LEFT = 3;
	private final static int ZONE_RIGHT = 2;
	private final static int ZONE_MIDDLE = 1;

	/**
	 * Mode codes accepted by setMode. dispatchDraw and onTouchEvent branch on them, and several
	 * are forwarded unchanged as the "mode" intent extra.
	 */
	private final static int MODE_DEFAULT = 0;
	private final static int MODE_NEXT_POINT = 2;
	private final static int MODE_TRACK = 3;
	private final static int MODE_TRACK_DIFFERENCE = 6;
	private final static int MODE_LAYER_MANAGER = 4;
	private final static int MODE_COLLECTION = 5;

	private final Context context;
	private final Paint textPaint = new Paint();
	private final Paint circlePaint = new Paint();
	private final Paint shapePaint = new Paint();

	private MapView mapView;
	private BaseTarget target;
	private TargetRepository locationSource;
	/**
	 * Sizes in pixels, filled from ScreenMetrics in onLayout. They stay zero until the first
	 * layout.
	 */
	private float borderWidth = 0.0F;
	private float padding = 0.0F;
	private float textSize = 0.0F;
	private float smallTextSize = 0.0F;

	/**
	 * Zone rectangles built in onLayout. dispatchDraw treats a null middleRect as "not laid out
	 * yet", and onTouchEvent null-checks each rectangle before hit-testing.
	 */
	private RectF middleRect = null;
	private RectF leftRect = null;
	private RectF rightRect = null;

	/**
	 * Zone pressed on ACTION_DOWN. It is reset to -1 when the finger drifts into another zone or
	 * the long press fires, which disarms the tap action on release.
	 */
	private int touchedZone = -1;
	private int mode = MODE_DEFAULT;

	/**
	 * Corner marker paths plus the circle radius and stroke used for the left zone. All are
	 * rebuilt on each layout from the current radius.
	 */
	private Path cornerTriangle = null;
	private Path cornerOutline = null;
	private float radius;
	private float strokeWidth;

	/**
	 * Screen density from ScreenMetrics. Every gauge dimension is a multiple of this value, so the
	 * glyphs scale with the display.
	 */
	private float unit = 0.0F;
	private int numberTextSize = 0;
	/**
	 * Width of one gauge column: one third of the view height after three unit gaps are removed.
	 */
	private int columnWidth = 0;
	/**
	 * Gauge glyph paths drawn at the origin. dispatchDraw shifts each one into place, draws it,
	 * then shifts it back, so they must stay origin-based between frames.
	 */
	private Path iconPath = null;
	private float iconWidth = 0.0F;
	private float iconHeight = 0.0F;

	private Path wavePath = null;
	private Path pointerPath = null;
	private float waveWidth = 0.0F;
	private float waveHeight = 0.0F;

	private Path bodyPath = null;
	private Path ribbonPath = null;
	private float ribbonWidth = 0.0F;
	private float ribbonHeight = 0.0F;

	/**
	 * Decoded once in the constructor. They decorate hidden targets that carry phone status data.
	 */
	private Bitmap barkBitmap = null;
	private Bitmap pointBitmap = null;

	/**
	 * Runs longPressRunnable on the UI thread after the hold delay. onTouchEvent posts and removes
	 * it.
	 */
	private final Handler handler = new Handler();
	private final Vibrator vibrator;
	/**
	 * Track player used for the point and distance readouts in MODE_TRACK and
	 * MODE_TRACK_DIFFERENCE. It is set only by setMode, so a track mode must be selected through
	 * setMode before drawing.
	 */
	private TrackPlayer trackStats;


	/**
	 * The target whose data is drawn and whose id is passed to the launched activities. While it
	 * is null, dispatchDraw draws nothing and taps launch nothing.
	 */
	public final void setTarget(BaseTarget target) {
		this.target = target;
	}

	/**
	 * Supplies the current position for the distance readouts. When null, no distance is drawn.
	 */
	public final void setLocationSource(TargetRepository locationSource) {
		this.locationSource = locationSource;
	}

	/**
	 * The three paints are shared by all drawing, so each draw step resets the colour, shader,
	 * alpha, alignment and typeface it relies on. Both marker bitmaps are decoded here, and the
	 * vibrator is looked up by its service name for the long-press feedback.
	 */
	public ShownTargetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		shapePaint.setFilterBitmap(true);
		shapePaint.setAntiAlias(true);
		circlePaint.setAntiAlias(true);
		circlePaint.setFilterBitmap(true);
		Resources resources = context.getResources();
		barkBitmap = BitmapFactory.decodeResource(resources, R.drawable.dog_bark);
		pointBitmap = BitmapFactory.decodeResource(resources, R.drawable.dog_point);
		vibrator = (Vibrator)context.getSystemService("vibrator");
	}

	/**
	 * Painter's order: the pressed-zone highlight first, then the label, then the kind and mode
	 * readouts, and last the corner marker and the left icon, so the marker and icon sit on top.
	 * All text shares textPaint, so each block sets its own alignment, size and typeface before
	 * drawing.
	 */
	protected void dispatchDraw(Canvas canvas) {
		// Nothing is drawn before the first layout or before a target is set. Without this check
		// the rectangle and path fields would still be null.
		if(middleRect == null || target == null)
			return;

		textPaint.setStyle(Style.FILL);
		// Only the right and left zones get a translucent highlight while pressed. The middle zone
		// gives no visual feedback.
		switch(touchedZone) {
			case ZONE_MIDDLE:
				break;

			case ZONE_RIGHT:
				textPaint.setShader(null);
				textPaint.setAlpha(170);
				textPaint.setColor(-1439451675);
				canvas.drawRect(rightRect, textPaint);
				break;

			case ZONE_LEFT:
				textPaint.setShader(null);
				textPaint.setAlpha(170);
				textPaint.setColor(-1439451675);
				canvas.drawRect(leftRect, textPaint);
				break;
		}

		// Resets the paint after a highlight, which may have left an alpha and colour that the
		// label must not inherit.
		textPaint.setShader(null);
		textPaint.setAlpha(255);
		textPaint.setColor(-1);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		String label = target.getLabel();
		if(label != null)
			canvas.drawText(label, middleRect.left + padding, middleRect.top + padding + textSize, textPaint);

		// MODE_NEXT_POINT and MODE_LAYER_MANAGER get the track-measuring readout. Every other
		// mode, including the track modes and MODE_COLLECTION, falls to default, where the readout
		// depends on the target kind.
		switch(mode) {
			default:
				// Kinds 1, 2 and 16 show a position readout with status gauges, kinds 7 and 2056
				// show track length and area, and kinds 4 and 1024 show only a distance. Any other
				// kind shows just the label.
				switch(target.getKind()) {
					case 1:
					case 2:
					case 16:
						TrackPoint point = null;
						// In the track modes the point comes from the player's current position,
						// not the target's start point. If the point is null, nothing of this
						// kind's readout is drawn.
						if(mode == MODE_TRACK || mode == MODE_TRACK_DIFFERENCE)
							point = trackStats.getPointAt(target);
						else
							point = target.getStartPoint();

						if(point != null) {
							Rect bounds = new Rect();
							float left;
							float baseline;
							// In MODE_TRACK the age readout is skipped and the accuracy column
							// starts at the left padding. Every other mode reaching here draws the
							// age first.
							if(mode == MODE_TRACK && mode != MODE_TRACK_DIFFERENCE) {
								left = middleRect.left + padding;
								baseline = (middleRect.top + middleRect.height()) - padding;
							}
							else {
								// Age of the shown point in seconds. Special targets measure
								// against the corrected clock, the rest against the server clock;
								// both subtract point.timestamp, so the point time must be in the same
								// seconds base.
								int seconds;
								if(target.isSpecial())
									seconds = TRSWApplication.getCorrectedTime() - point.timestamp;
								else
									seconds = TRSWApplication.getServerTime() - point.timestamp;

								// A point time ahead of the clock gives a negative age. That age
								// is shown as 0 unless logging is enabled, in which case the raw
								// negative value is kept visible.
								if(!TrackerConstants.loggingEnabled && seconds < 0)
									seconds = 0;

								StringBuffer timeBuffer = new StringBuffer();
								StringBuffer unitBuffer = new StringBuffer();
								// Fills two buffers, so the number and its unit can be drawn in
								// different sizes.
								MeasureUtils.appendDuration(seconds, timeBuffer, unitBuffer);

								textPaint.setTypeface(Typeface.DEFAULT_BOLD);
								// The width of "299" fixes a right edge for the number column, so
								// ages of different lengths line up. The number is right-aligned
								// to that x and the unit text is left-aligned from the same x, so
								// the two meet at one fixed seam.
								textPaint.getTextBounds("299", 0, 3, bounds);
								left = (middleRect.left + padding) + bounds.width();
								baseline = (middleRect.top + middleRect.height()) - padding;

								textPaint.setTextAlign(Align.RIGHT);
								textPaint.setTextSize(textSize);
								canvas.drawText(timeBuffer.toString(), left, baseline, textPaint);

								textPaint.setTextAlign(Align.LEFT);
								textPaint.setTypeface(Typeface.DEFAULT);
								textPaint.setTextSize(smallTextSize);
								canvas.drawText(unitBuffer.toString(), left, baseline, textPaint);
							}

							// Moves past the unit text (measured as "M") and then a column as wide
							// as "199.0" plus padding. This gives the right edge of the accuracy
							// number, which reuses the same right-number, left-unit seam.
							textPaint.getTextBounds("M", 0, 1, bounds);
							left += bounds.width();

							textPaint.setTypeface(Typeface.DEFAULT_BOLD);
							textPaint.getTextBounds("199.0", 0, 5, bounds);
							left += padding + bounds.width();

							// The accuracy unit is always drawn. The value before it is skipped
							// when the point's accuracy is the -1.0 marker.
							StringBuffer buffer = new StringBuffer(TRSWApplication.getUnitSettings().getAccuracyUnit());
							if(point.getAccuracy() != -1.0) {
								StringBuffer accuracyBuffer = new StringBuffer();
								TRSWApplication.getUnitSettings().formatAccuracy(point.getAccuracy(), accuracyBuffer);

								textPaint.setTextAlign(Align.RIGHT);
								textPaint.setTextSize(textSize);
								canvas.drawText(accuracyBuffer.toString(), left, baseline, textPaint);
							}

							textPaint.setTextAlign(Align.LEFT);
							textPaint.setTypeface(Typeface.DEFAULT);
							textPaint.setTextSize(smallTextSize);
							canvas.drawText(buffer.toString(), left, baseline, textPaint);

							// The distance seam sits one "km" width in from the right edge,
							// leaving room for the unit name after the right-aligned value.
							textPaint.getTextBounds("km", 0, 2, bounds);
							float right = middleRect.right - padding - bounds.width();
							if(locationSource != null) {
								StringBuffer distanceUnitBuffer = new StringBuffer();
								double distance = -1.0;
								// distance stays at -1.0 unless one of the branches below finds
								// both positions. That value suppresses the distance text
								// entirely.
								if(mode == MODE_TRACK || mode == MODE_TRACK_DIFFERENCE) {
									// The summed range is bounded by the player's range start and
									// position on one side. The other bound is the later of the
									// previous reset and the track's first point time, capped by
									// the range end.
									int startIndex = trackStats.findPreviousReset();
									int min = Math.max(trackStats.getRangeStart(), trackStats.getPosition());
									int max = Math.min(trackStats.getRangeEnd(), Math.max(
											startIndex, target.getTrack().getFirstPoint().timestamp));

									// the track distance is only recomputed when the shown range changes
									if((cachedMax != min || cachedMin != max)) {
										cachedMax = min;
										cachedMin = max;
										// The two bounds are stored crosswise in cachedMax and
										// cachedMin and compared the same way above, so a matching
										// pair reuses cachedDistance. Both cache fields start at
										// 0, so a first range of (0, 0) reuses the initial 0.0
										// without summing.
										cachedDistance = target.getTrack().sumDistance(max, min);
									}

									distance = cachedDistance;
								}
								else {
									TrackPoint current = locationSource.getCurrentPoint();
									// Outside MODE_COLLECTION, a target matching kind 16 measures
									// from the map snapshot's target point to the current
									// position, not from its own point. That path needs setMapView
									// to have been called.
									if(mode != MODE_COLLECTION && target.matchesKind(16)) {
										MapView.MapSnapshot snapshot = mapView.getSnapshot();
										GeoPoint center = null;
										if(snapshot != null) {
											center = snapshot.getTargetPoint();
											if(current != null && center != null)
												distance = center.distanceTo(current);
										}
									}
									else if(current != null)
										distance = point.distanceTo((LocationProvider) current);
								}

								if(distance != -1.0) {
									// Rounds to a whole value before formatting, e.g. 1234.6
									// becomes 1235.0. appendDistanceAuto writes the scaled number
									// and returns a unit code, which appendUnitName turns into the
									// unit text.
									double fudged = Math.round(distance);
									textPaint.setTypeface(Typeface.DEFAULT_BOLD);
									textPaint.getTextBounds("99999", 0, 3, bounds);
									StringBuffer valueBuffer = new StringBuffer();
									MeasureUtils.appendUnitName(
											TRSWApplication.getUnitSettings().appendDistanceAuto(fudged, valueBuffer),
											distanceUnitBuffer);

									textPaint.setTextAlign(Align.RIGHT);
									textPaint.setTextSize(textSize);
									canvas.drawText(valueBuffer.toString(), right, baseline, textPaint);

									textPaint.setTextAlign(Align.LEFT);
									textPaint.setTypeface(Typeface.DEFAULT);
									textPaint.setTextSize(smallTextSize);
									canvas.drawText(distanceUnitBuffer.toString(), right, baseline, textPaint);
								}
							}

							int phoneCommand = point.getStatus().getPhoneCommand();
							int gpsAge = point.getStatus().getGpsAge();
							int msid = point.getStatus().getMsid();
							// The phone-command number is drawn only for hidden targets with a
							// positive command and a loaded bark bitmap. It is right-aligned one
							// padding left of the bitmap's slot, on the label's baseline.
							if(target.isHidden() && phoneCommand > 0) {
								if(barkBitmap != null) {
									textPaint.setTextAlign(Align.RIGHT);
									textPaint.setTextSize(textSize);
									textPaint.setTypeface(Typeface.DEFAULT_BOLD);
									// A gpsAge of -1 means "absent", so the number is drawn alone.
									// Otherwise it is appended in brackets, e.g. command 3 with
									// age 12 gives "3(12)".
									if(gpsAge == -1) {
										canvas.drawText(String.valueOf(phoneCommand), middleRect.right - padding * 2F - barkBitmap.getWidth(), middleRect.top + padding + textSize, textPaint);
									} else {
										canvas.drawText(String.valueOf(phoneCommand) + "(" + gpsAge + ")", middleRect.right - padding * 2F - barkBitmap.getWidth(), middleRect.top + padding + textSize, textPaint);
									}
									
									// The bark bitmap is drawn only when the flag equals 1. It is
									// placed so its bottom sits on the label baseline at the right
									// padding.
									if(point.getStatus().getBarkFlag() == 1)
										canvas.drawBitmap(barkBitmap, (middleRect.right - padding) - barkBitmap.getWidth(), (middleRect.top + padding + textSize) - barkBitmap.getHeight(), textPaint);
								}
							}

							// The point bitmap goes four bitmap widths in from the right edge,
							// clear of the bark slot.
							if(target.isHidden() && msid == 0)
								canvas.drawBitmap(pointBitmap, (middleRect.right - padding) - (4 * pointBitmap.getWidth()), (middleRect.top + padding + textSize) - pointBitmap.getHeight(), textPaint);

							textPaint.setStyle(Style.FILL);
							textPaint.setColor(-1);
							textPaint.setAlpha(255);
							// Shared baseline for the three gauge glyphs. It leaves room below for
							// a number line of numberTextSize plus two units.
							float iconLineY = (rightRect.bottom - (2.0F * unit)) - numberTextSize;

							// The three gauge columns run right to left: this one, then input
							// voltage one column plus one unit further left, then fuel another
							// step further. Each value's text is centred under its column.
							float rpmX = rightRect.right - unit - columnWidth / 2;
							textPaint.setTextAlign(Align.CENTER);
							textPaint.setTextSize(numberTextSize);
							textPaint.setTypeface(Typeface.DEFAULT_BOLD);
							textPaint.setColor(-1);

							// rpm is clamped to 99 so it fits two digits. A negative value hides
							// the number, but the bar is still drawn at the level returned for it.
							int rpm = point.getStatus().getRpm();
							if(rpm > 99)
								rpm = 99;

							if(rpm >= 0)
								canvas.drawText(String.valueOf(rpm), rpmX, numberTextSize + iconLineY + unit, textPaint);

							int signalStrength = TargetColors.levelForPercent(rpm, target.isHidden());
							int intervalColor = TargetColors.colorForLevel(signalStrength);
							textPaint.setColor(intervalColor);
							// The gradient runs from the level colour at the top to a darker copy
							// at the bottom. ANDing with 0xff999999 keeps the alpha and caps each
							// colour channel at 0x99, so a channel at 0xFF ends at 0x99.
							LinearGradient strengthGradient = new LinearGradient(0.0F, getTop(), 0.0F, getBottom(), intervalColor, intervalColor & 0xff999999, TileMode.CLAMP);
							textPaint.setShader(strengthGradient);
							// Levels of 0 or less are raised to 1, so every bar keeps a visible
							// minimum height.
							if(signalStrength <= 0)
								signalStrength = 1;

							// Bar height is 16 units plus 6 units per level. For example, level 3
							// at unit 2.0 gives 32 + 36 = 68 pixels above iconLineY.
							canvas.drawRect(rpmX - columnWidth / 2, iconLineY - ((unit * 16F) + (signalStrength * 6 * unit)), rpmX + columnWidth / 2, iconLineY, textPaint);
							textPaint.setShader(null);
							float iconX = rpmX - iconWidth / 2.0F;
							float iconY = iconLineY - iconHeight;
							// Shifts the shared path into place for this frame only. The matching
							// negative offset after drawing restores it, and without that restore
							// the glyph would drift further on every redraw.
							iconPath.offset(iconX, iconY);
							textPaint.setColor(-1);
							canvas.drawPath(iconPath, textPaint);
							iconPath.offset(-iconX, -iconY);

							textPaint.setColor(-1);
							float inputVoltageX = rpmX - (columnWidth + unit);
							int inputVoltage = point.getStatus().getInputVoltage();
							int batteryLevel = -1;
							// Only inputs from -1 to 31 are drawn and mapped through toDbm to a
							// level. Anything else leaves the level at -1, which still gets a
							// colour and a minimum-height bar.
							if(inputVoltage >= -1 && inputVoltage <= 31) {
								canvas.drawText(String.valueOf(inputVoltage), inputVoltageX, numberTextSize + iconLineY + unit, textPaint);
								batteryLevel = TargetColors.levelForDbm(MeasureUtils.toDbm(inputVoltage));
							}

							int batteryIntervalColor = TargetColors.colorForLevel(batteryLevel);
							textPaint.setColor(batteryIntervalColor);
							LinearGradient batteryGradient = new LinearGradient(0.0F, getTop(), 0.0F, getBottom(), batteryIntervalColor, batteryIntervalColor & 0xff999999, TileMode.CLAMP);
							textPaint.setShader(batteryGradient);
							if(batteryLevel <= 0)
								batteryLevel = 1;

							canvas.drawRect(inputVoltageX - columnWidth / 2, iconLineY - ((unit * 16F) + (batteryLevel * 6 * unit)), inputVoltageX + columnWidth / 2, iconLineY, textPaint);
							textPaint.setShader(null);
							textPaint.setColor(-1);
							textPaint.setStyle(Style.STROKE);
							textPaint.setStrokeWidth(unit);

							float ribbonY = iconLineY - ribbonHeight;
							// The ribbon strokes are drawn with a STROKE style one unit wide. The
							// body that follows is filled, and both share the same offset.
							ribbonPath.offset(inputVoltageX - ribbonWidth / 2.0F, ribbonY);
							canvas.drawPath(ribbonPath, textPaint);
							ribbonPath.offset(-(inputVoltageX - ribbonWidth / 2.0F), -ribbonY);
							textPaint.setStyle(Style.FILL);

							// The service level stays an empty string, which draws nothing
							// visible, unless a test configuration exists or the sort key is not
							// 45. A null from getServiceLevel skips the text altogether.
							String serviceLevel = "";
							if(TRSWApplication.getTestConfig() != null || target.getSortKey() != 45)
								serviceLevel = point.getStatus().getServiceLevel();

							if(serviceLevel != null)
								canvas.drawText(serviceLevel, inputVoltageX, middleRect.top + numberTextSize, textPaint);

							bodyPath.offset(inputVoltageX - ribbonWidth / 2.0F, ribbonY);
							canvas.drawPath(bodyPath, textPaint);
							bodyPath.offset(-(inputVoltageX - ribbonWidth / 2.0F), -ribbonY);
							textPaint.setColor(-1);
							float fuelX = inputVoltageX - (columnWidth + unit);
							int fuelLevel = point.getStatus().getFuelLevel();
							int fuelIntervalLevel = -1;
							// A fuel level of -1 means "unknown": no number is drawn and the bar
							// uses level -1, raised below to the minimum height.
							if(fuelLevel != -1) {
								canvas.drawText(String.valueOf(fuelLevel), fuelX, numberTextSize + iconLineY + unit, textPaint);
								fuelIntervalLevel = TargetColors.levelForCount(fuelLevel);
							}

							int fuelIntervalColor = TargetColors.colorForLevel(fuelIntervalLevel);
							textPaint.setColor(fuelIntervalColor);
							LinearGradient fuelGradient = new LinearGradient(0.0F, getTop(), 0.0F, getBottom(), fuelIntervalColor, fuelIntervalColor & 0xff999999, TileMode.CLAMP);
							textPaint.setShader(fuelGradient);
							if(fuelIntervalLevel <= 0)
								fuelIntervalLevel = 1;

							canvas.drawRect(fuelX - columnWidth / 2, iconLineY - ((unit * 16F) + (fuelIntervalLevel * 6 * unit)), fuelX + columnWidth / 2, iconLineY, textPaint);
							textPaint.setShader(null);
							textPaint.setColor(-1);
							textPaint.setStyle(Style.STROKE);
							textPaint.setStrokeWidth(unit);
							// The wave arcs are stroked and the pointer is filled. Both are offset
							// by the same amount so they stay aligned and are restored afterwards.
							float waveY = iconLineY - waveHeight;
							wavePath.offset(fuelX - waveWidth / 2.0F, waveY);
							canvas.drawPath(wavePath, textPaint);
							wavePath.offset(-(fuelX - waveWidth / 2.0F), -waveY);

							textPaint.setStyle(Style.FILL);
							pointerPath.offset(fuelX - waveWidth / 2.0F, waveY);
							canvas.drawPath(pointerPath, textPaint);
							pointerPath.offset(-(fuelX - waveWidth / 2.0F), -waveY);
						}
						break;

					case 7:
					case 2056:
						// Without track data, this kind shows only its label.
						TrackData trackData = target.getTrack();
						if(trackData != null) {
							// Stays "0ha" when the area cannot be worked out, for example with two
							// or fewer points or a non-numeric stored size.
							String areaText = "0ha";
							// Targets without an area id get their area computed from the track
							// points. Those with one read the stored size instead, e.g. "25000"
							// times 0.0001 gives "2.50ha".
							if(!target.hasAreaId()) {
								if(trackData.getPointCount() > 2)
									areaText = MeasureUtils.formatArea(trackData.getPoints());
							}
							else {
								try {
									// the stored area size is in square metres
									areaText = String.format("%.2f", Double.valueOf(Double.parseDouble(
											target.getData().getString("areaSize")) * 0.0001)) + "ha";
								} catch(NumberFormatException nfe) {
								} catch(JSONException jsonEx) {
								}
							}
							// The null argument asks for the track length with no extra point
							// appended, unlike the NEXT_POINT branch, which passes the map target.
							int distance = trackData.getLength(null);
							StringBuffer distanceBuffer = new StringBuffer();
							int distanceUnit = TRSWApplication.getUnitSettings().appendDistanceAuto(distance, distanceBuffer);

							float left = middleRect.left + padding;
							float baseline = (middleRect.top + middleRect.height()) - padding;
							textPaint.setTypeface(Typeface.DEFAULT_BOLD);
							String distanceText = distanceBuffer.toString();
							// The distance number is drawn only for targets without an area id.
							// Those targets then show "unit / area", while targets with an id show
							// only the area text at the left edge.
							if(!target.hasAreaId()) {
								canvas.drawText(distanceText, left, baseline, textPaint);

								Rect textBounds = new Rect();
								textPaint.getTextBounds(distanceText, 0, distanceText.length(), textBounds);
								left += padding + textBounds.width();
							}

							// The buffer is reused for the unit name. appendDistanceAuto's return
							// value chose that unit when it wrote the number.
							distanceBuffer.setLength(0);
							MeasureUtils.appendUnitName(distanceUnit, distanceBuffer);
							textPaint.setTypeface(Typeface.DEFAULT);
							if(!target.hasAreaId())
								canvas.drawText(distanceBuffer.toString() + " / " + areaText, left, baseline,
										textPaint);
							else
								canvas.drawText(areaText, left, baseline, textPaint);
						}
						break;

					case 4:
					case 1024:
						{
							// A target without a location shows only its label. Otherwise this
							// reuses the right-aligned distance layout of the first kind branch.
							GeoPoint location = target.getLocation();
							if(location != null) {
								Rect bounds = new Rect();
								textPaint.setTypeface(Typeface.DEFAULT_BOLD);
								textPaint.getTextBounds("299", 0, 3, bounds);
								// Here the seam is one "299" width in from the right edge, not one
								// "km" width as in the position branch.
								float right = middleRect.right - padding - bounds.width();
								float baseline = (middleRect.top + middleRect.height()) - padding;
								if(locationSource != null) {
									StringBuffer distanceUnitBuffer = new StringBuffer();
									double distance = -1.0;
									// Kind-16 targets measure from the map snapshot's target
									// point, so this needs setMapView. Other targets measure from
									// their own location to the current position.
									if(target.matchesKind(16)) {
										MapView.MapSnapshot snapshot = mapView.getSnapshot();
										if(snapshot != null) {
											TrackPoint current = locationSource.getCurrentPoint();
											GeoPoint center = snapshot.getTargetPoint();
											if(current != null && center != null)
												distance = center.distanceTo(current);
										}
									}
									else {
										TrackPoint current = locationSource.getCurrentPoint();
										if(current != null)
											distance = location.distanceTo(current);
									}

									if(distance != -1.0) {
										double fudged = Math.round(distance);
										textPaint.setTypeface(Typeface.DEFAULT_BOLD);
										textPaint.getTextBounds("99999", 0, 3, bounds);
										StringBuffer valueBuffer = new StringBuffer();
										MeasureUtils.appendUnitName(
												TRSWApplication.getUnitSettings().appendDistanceAuto(fudged, valueBuffer),
												distanceUnitBuffer);

										textPaint.setTextAlign(Align.RIGHT);
										textPaint.setTextSize(textSize);
										canvas.drawText(valueBuffer.toString(), right, baseline, textPaint);

										textPaint.setTextAlign(Align.LEFT);
										textPaint.setTypeface(Typeface.DEFAULT);
										textPaint.setTextSize(smallTextSize);
										canvas.drawText(distanceUnitBuffer.toString(), right, baseline, textPaint);
									}
								}
							}
						}
						break;
				}
				break;

			case MODE_NEXT_POINT:
			case MODE_LAYER_MANAGER:
				{
					// Shows the length and area the track would have if the map's current target
					// point were added, plus the bearing from the last track point to that map
					// point.
					TrackData trackData = target.getTrack();
					if(trackData != null) {
						MapView.MapSnapshot snapshot = mapView.getSnapshot();
						String areaText = "0ha";
						// With one point or fewer the area stays "0ha".
						if(trackData.getPointCount() > 1) {
							// The area uses a copy of the track points, so adding the map point
							// never changes the track's own list.
							List<TrackPoint> points = new ArrayList<TrackPoint>(trackData.getPoints());
							// The map point is converted to WGS84 before it joins the track
							// points. The distance call below passes the unconverted snapshot
							// point.
							if(snapshot != null && snapshot.getProjection() != null) {
								GeoPoint location = CoordinateConverter.toWgs84(snapshot
										.getTargetPoint());
								if(location != null)
									points.add(new TrackPoint(256, location, TRSWApplication.getServerTime()));
							}

							areaText = MeasureUtils.formatArea(points);
						}

						// Without a snapshot the distance stays -1 and is still passed to the
						// formatter.
						int distance = -1;
						if(snapshot != null)
							distance = trackData.getLength(snapshot.getTargetPoint());

						StringBuffer distanceBuffer = new StringBuffer();
						int distanceUnit = TRSWApplication.getUnitSettings().appendDistanceAuto(distance, distanceBuffer);

						float left = middleRect.left + padding;
						float baseline = (middleRect.top + middleRect.height()) - padding;
						textPaint.setTypeface(Typeface.DEFAULT_BOLD);
						String distanceText = distanceBuffer.toString();
						canvas.drawText(distanceText, left, baseline, textPaint);

						Rect textBounds = new Rect();
						textPaint.getTextBounds(distanceText, 0, distanceText.length(), textBounds);
						left += padding + textBounds.width();

						distanceBuffer.setLength(0);
						MeasureUtils.appendUnitName(distanceUnit, distanceBuffer);
						textPaint.setTypeface(Typeface.DEFAULT);
						canvas.drawText(distanceBuffer.toString() + " / " + areaText, left, baseline,
								textPaint);

						TrackPoint trackPoint = trackData.getLastPoint();
						if(trackPoint != null && snapshot != null) {
							// The bearing is truncated to whole degrees before scaling. For
							// example, 90 degrees gives 1500 in unit 1, 1575 in unit 2 and 1600 in
							// unit 3.
							int bearing = (int)trackPoint.bearingTo(snapshot.getTargetPoint());
							textPaint.getTextBounds("5999", 0, 4, textBounds);
							float right = middleRect.right - padding - textBounds.width();
							textPaint.setTypeface(Typeface.DEFAULT);
							// degrees converted to the selected angular unit, or shown as plain degrees
							switch (speedUnit) {
								// Units 1 to 3 scale the degrees and pass the digits through
								// formatGroupedCode. Any other speedUnit value prints plain
								// degrees with a degree sign.
								case 1:
									canvas.drawText(MeasureUtils.formatGroupedCode(String
													.valueOf((int) (bearing * 16.666666666666668))), right,
											baseline, textPaint);
									break;

								case 2:
									canvas.drawText(MeasureUtils.formatGroupedCode(String.valueOf((int) (bearing * 17.5))), right, baseline, textPaint);
									break;

								case 3:
									canvas.drawText(MeasureUtils.formatGroupedCode(String.valueOf((int)(bearing * 17.77777777777778))), right, baseline, textPaint);
									break;

								default:
									canvas.drawText(String.valueOf(bearing) + "\260", right, baseline,
											textPaint);
									break;
							}
						}
					}
				}
				break;
		}
		// The shadow layer uses the border width as its blur radius. It stays set on shapePaint,
		// so both the corner marker and the fallback circle get the glow.
		shapePaint.setShadowLayer(borderWidth, 0.0F, 0.0F, -1);
		shapePaint.setStyle(Style.FILL);
		shapePaint.setAlpha(255);
		// The filled triangle covers the first radius of the top-left corner. The outline band
		// drawn next covers the strip from radius to 1.5 radius, in the stroke colour.
		shapePaint.setColor(target.getFillColor());
		canvas.drawPath(cornerTriangle, shapePaint);
		shapePaint.setColor(target.getStrokeColor());
		shapePaint.setStrokeWidth(strokeWidth);
		canvas.drawPath(cornerOutline, shapePaint);
		// A target icon is drawn centred on a radial glow twice the circle radius. Without an
		// icon, a filled circle with an inset stroked ring marks the left zone instead.
		Bitmap iconBitmap = target.getIcon(context);
		if(iconBitmap != null)
		{
			RadialGradient iconGradient = new RadialGradient(leftRect.centerX(), leftRect.centerY(), radius * 2.0F, -1, 16777215, TileMode.CLAMP);
			circlePaint.setShader(iconGradient);
			circlePaint.setColor(-1);
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius * 2.0F, circlePaint);
			circlePaint.setShader(null);
			canvas.drawBitmap(iconBitmap, leftRect.centerX() - iconBitmap.getWidth() / 2.0F, leftRect.centerY() - iconBitmap.getHeight() / 2.0F, circlePaint);
		} else
		{
			shapePaint.setColor(target.getFillColor());
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius, shapePaint);
			shapePaint.setStrokeWidth(strokeWidth);
			shapePaint.setStyle(Style.STROKE);
			shapePaint.setColor(target.getStrokeColor());
			// The ring radius is reduced by half the border width so the stroke stays inside the
			// filled circle's edge.
			canvas.drawCircle(leftRect.centerX(), leftRect.centerY(), radius - borderWidth / 2.0F, shapePaint);
		}
	}

	/**
	 * Rebuilds all geometry on every layout pass: metrics, zone rectangles, the corner marker, and
	 * the glyph paths built from unit multiples. dispatchDraw depends on all of these and bails
	 * out until middleRect exists.
	 */
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		ScreenMetrics sm = TRSWApplication.getUiHelper();
		borderWidth = sm.getTinyPadding();
		textPaint.setStrokeWidth(borderWidth);
		
		padding = sm.getQuadSpacing();
		textSize = sm.getExtraLargeMargin();
		smallTextSize = sm.getBodyMargin();
		// The circle radius is half of the large spacing after two border widths are removed.
		radius = (sm.getLargeSpacing() - 2F * borderWidth) / 2F;
		strokeWidth = sm.getTinyPadding();
		
		// The left and right zones are squares whose side equals the view height. The middle zone
		// takes the width left between them, e.g. a 480-wide, 60-high bar leaves 360 for the
		// middle.
		leftRect = new RectF(left, top, left + (bottom - top), top + (bottom - top));
		rightRect = new RectF((right - bottom) + top, top, right, top + (bottom - top));
		middleRect = new RectF(leftRect.right, top, rightRect.left, bottom);
		
		// The corner paths use getLeft and getTop, so they follow the view's position inside its
		// parent.
		cornerTriangle = new Path();
		cornerTriangle.moveTo(getLeft(), getTop());
		cornerTriangle.lineTo(getLeft() + radius, getTop());
		cornerTriangle.lineTo(getLeft(), getTop() + radius);
		cornerTriangle.close();
		cornerOutline = new Path();
		cornerOutline.moveTo(getLeft() + radius, getTop());
		cornerOutline.lineTo(getLeft() + radius + radius / 2.0F, getTop());
		cornerOutline.lineTo(getLeft(), getTop() + radius + radius / 2.0F);
		cornerOutline.lineTo(getLeft(), getTop() + radius);
		cornerOutline.close();
		setMeasuredDimension(300, bottom - top);
		
		unit = sm.getDensity();
		// Number text is 11 units tall, the same amount iconLineY reserves beneath the gauge
		// glyphs.
		numberTextSize = (int)(11F * unit);
		columnWidth = (int)(((bottom - top) - 3F * unit) / 3F);
		
		float twoUnit = 2.0F * unit;
		float threeUnit = 3.0F * unit;
		float fourUnit = 4.0F * unit;
		float fiveUnit = 5.0F * unit;
		float sixUnit = 6.0F * unit;
		float sevenUnit = 7.0F * unit;
		float eightUnit = 8.0F * unit;
		float nineUnit = 9.0F * unit;
		float tenUnit = 10.0F * unit;
		
		// A 9 by 17 unit outline with a narrower 3-unit-high cap on top, drawn filled above the
		// rightmost column.
		iconPath = new Path();
		iconWidth = 9F * unit;
		iconHeight = 17F * unit;
		iconPath.moveTo(0.0F, threeUnit);
		iconPath.lineTo(twoUnit, threeUnit);
		iconPath.lineTo(twoUnit, 0.0F);
		iconPath.lineTo(iconWidth - twoUnit, 0.0F);
		iconPath.lineTo(iconWidth - twoUnit, threeUnit);
		iconPath.lineTo(iconWidth, threeUnit);
		iconPath.lineTo(iconWidth, iconHeight);
		iconPath.lineTo(0.0F, iconHeight);
		iconPath.close();
		
		// Two concentric quarter arcs (wavePath) and a filled curved pointer shape (pointerPath)
		// inside a 13 by 14 unit box, drawn over the fuel column.
		waveWidth = 13F * unit;
		waveHeight = 14F * unit;
		wavePath = new Path();
		wavePath.moveTo(waveWidth - nineUnit, 0.0F);
		wavePath.quadTo(waveWidth, 0.0F, waveWidth, nineUnit);
		wavePath.moveTo(waveWidth - nineUnit, threeUnit);
		wavePath.quadTo(waveWidth - threeUnit, threeUnit, waveWidth - threeUnit, nineUnit);
		pointerPath = new Path();
		pointerPath.moveTo(0.0F, threeUnit);
		pointerPath.quadTo(0.0F, waveHeight, waveWidth - threeUnit, waveHeight);
		pointerPath.lineTo(sixUnit, waveHeight - sixUnit);
		pointerPath.lineTo(sevenUnit, waveHeight - sevenUnit);
		pointerPath.lineTo(sixUnit, waveHeight - eightUnit);
		pointerPath.lineTo(fiveUnit, waveHeight - sevenUnit);
		pointerPath.close();
		
		// A filled stem (bodyPath) and two pairs of bracket arcs on either side (ribbonPath)
		// inside a 13 by 19 unit box, drawn over the input voltage column.
		ribbonWidth = 13F * unit;
		ribbonHeight = 19F * unit;
		bodyPath = new Path();
		bodyPath.moveTo(sevenUnit, threeUnit);
		bodyPath.lineTo(nineUnit, fiveUnit);
		bodyPath.lineTo(nineUnit, sixUnit);
		bodyPath.lineTo(eightUnit, sevenUnit);
		bodyPath.lineTo(eightUnit, ribbonHeight);
		bodyPath.lineTo(sixUnit, ribbonHeight);
		bodyPath.lineTo(sixUnit, sevenUnit);
		bodyPath.lineTo(fiveUnit, sixUnit);
		bodyPath.lineTo(fiveUnit, fiveUnit);
		bodyPath.close();
		ribbonPath = new Path();
		ribbonPath.moveTo(fourUnit, 0.0F);
		ribbonPath.quadTo(0.0F, fiveUnit, fourUnit, tenUnit);
		ribbonPath.moveTo(fourUnit, threeUnit);
		ribbonPath.quadTo(threeUnit, fiveUnit, fourUnit, eightUnit);
		ribbonPath.moveTo(ribbonWidth - threeUnit, 0.0F);
		ribbonPath.quadTo(ribbonWidth + unit, fiveUnit, ribbonWidth - threeUnit, tenUnit);
		ribbonPath.moveTo(ribbonWidth - threeUnit, threeUnit);
		ribbonPath.quadTo(ribbonWidth - twoUnit, fiveUnit, ribbonWidth - threeUnit, eightUnit);
	}

	/**
	 * A tap counts only if ACTION_DOWN and ACTION_UP land in the same zone and no move in between
	 * reset touchedZone. Holding the left zone for 3 seconds runs longPressRunnable instead.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float x = event.getX();
				float y = event.getY();
				// Zones are tested left, right, then middle, and the first rectangle containing
				// the point wins.
				if(leftRect != null && leftRect.contains(x, y)) {
					touchedZone = ZONE_LEFT;
					// Any pending long press is removed before a new one is posted, so only one
					// can be queued at a time.
					if(longPressRunnable != null && handler != null) {
						handler.removeCallbacks(longPressRunnable);
						handler.postDelayed(longPressRunnable, 3000L);
					}
					return true;
				}
				
				if(rightRect != null && rightRect.contains(x, y)) {
					touchedZone = ZONE_RIGHT;
					return true;
				}
				
				if(middleRect != null && middleRect.contains(x, y)) {
					touchedZone = ZONE_MIDDLE;
					return true;
				}
				
				// A press outside every zone returns false, so this gesture's later events are not
				// delivered here.
				touchedZone = -1;
				return false;
			
				
			case MotionEvent.ACTION_MOVE:
				x = event.getX();
				y = event.getY();
				// Leaving the left zone cancels a pending long press.
				if(handler != null && longPressRunnable != null && (leftRect == null || !leftRect.contains(x, y)))
					handler.removeCallbacks(longPressRunnable);
				// Moving into a zone other than the one pressed disarms the gesture. It stays
				// disarmed even if the finger moves back, because touchedZone is only set on
				// ACTION_DOWN.
				if(leftRect != null && leftRect.contains(x, y)) {
					if(touchedZone != ZONE_LEFT)
						touchedZone = -1;
					return true;
				}
				
				if(rightRect != null && rightRect.contains(x, y)) {
					if(touchedZone != ZONE_RIGHT)
						touchedZone = -1;
					return true;
				}
				
				if(middleRect != null && middleRect.contains(x, y)) {
					if(touchedZone != ZONE_MIDDLE)
						touchedZone = -1;
					return true;
				}
				
				touchedZone = -1;
				return false;

			// A cancelled gesture drops the pending long press and disarms the zone, then falls
			// through to the superclass handler.
			case MotionEvent.ACTION_CANCEL:
				if(handler != null && longPressRunnable != null)
					handler.removeCallbacks(longPressRunnable);

				touchedZone = -1;
				break;

			case MotionEvent.ACTION_UP:
				x = event.getX();
				y = event.getY();
				// Lifting the finger before 3 seconds cancels the long press, so only the tap
				// action below can follow.
				if(handler != null && longPressRunnable != null)
					handler.removeCallbacks(longPressRunnable);

				if(leftRect != null && leftRect.contains(x, y)) {
					// After a long press touchedZone is -1, so releasing in the left zone does not
					// centre the map a second time. In MODE_NEXT_POINT a left tap does nothing.
					if(touchedZone == ZONE_LEFT && mode != MODE_NEXT_POINT && target != null) {
						context.startActivity(new CenterOnMapIntent(context, target.getTargetId(), false));
					}
					
					touchedZone = -1;
					return true;
				}
				
				if(rightRect != null && rightRect.contains(x, y)) {
					// The right zone opens the info pager only in the default, collection and
					// track modes, and only for targets with capability 12. Only MODE_TRACK
					// forwards its mode.
					switch(mode) {
						case MODE_DEFAULT:
						case MODE_COLLECTION:
							if(touchedZone == ZONE_RIGHT && target != null && TRSWApplication.getTargetService().supportsCapability(target, 12)) {
								Intent infoIntent = new Intent(context,
										TargetInfoPagerActivity.class);
								infoIntent.putExtra("targetId", target.getTargetId());
								infoIntent.putExtra("caller", MapActivity.class.getName());
								context.startActivity(infoIntent);
							}
							break;
							
						case MODE_TRACK:
							if(touchedZone == ZONE_RIGHT && target != null && TRSWApplication.getTargetService().supportsCapability(target, 12)) {
								Intent trackIntent = new Intent(context,
										TargetInfoPagerActivity.class);
								trackIntent.putExtra("targetId", target.getTargetId());
								trackIntent.putExtra("caller", MapActivity.class.getName());
								trackIntent.putExtra("mode", mode);
								context.startActivity(trackIntent);
							}
							break;
					}
					
					touchedZone = -1;
					return true;
				}
				
				// The middle zone opens the options screen in the default, collection and both
				// track modes. It forwards the current mode and passes the map activity's class
				// name as both caller and unique extras.
				if(middleRect != null && middleRect.contains(x, y)) {
					switch(mode) {
						case MODE_TRACK:
						case MODE_TRACK_DIFFERENCE:
						case MODE_DEFAULT:
						case MODE_COLLECTION:
							if(touchedZone == ZONE_MIDDLE && target != null) {
								Intent intent = new Intent(context, TargetOptionsActivity.class);
								intent.putExtra("targetId", target.getTargetId());
								intent.putExtra("caller", MapActivity.class.getName());
								intent.putExtra("mode", mode);
								intent.putExtra("unique", MapActivity.class.getName());
								context.startActivity(intent);
							}
							break;
					}
					
					touchedZone = -1;
					return true;
				}
				
				touchedZone = -1;
				return false;
		}
		
		// Reached for ACTION_CANCEL and for any other action code, which are left to the
		// superclass.
		return super.onTouchEvent(event);
	}

	/**
	 * Source of the map snapshot used by kind-16 distances and the NEXT_POINT readout. Those paths
	 * call it without a null check.
	 */
	public final void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Entering either track mode fetches the track player from the target service. Other modes
	 * leave any earlier player in place.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		if(this.mode == MODE_TRACK || this.mode == MODE_TRACK_DIFFERENCE) {
			TargetService service = TRSWApplication.getTargetService();
			trackStats = service.getTrackManager();
		}
	}

	/**
	 * Selects the bearing format in the NEXT_POINT and LAYER_MANAGER readout; 1, 2 and 3 are
	 * scaled codes, anything else is degrees.
	 */
	public final void setSpeedUnit(int speedUnit) {
		this.speedUnit = speedUnit;
	}

	// runs when the left zone is held down long enough
	private final Runnable longPressRunnable = new Runnable() {
		// After the haptic pulse, clearing touchedZone disarms the release. The map is then
		// centred on the target, and kind-16 targets request one location update and stop there.
		// Other targets whose service supports capability 5 raise alert 26 with the target's
		// title, sort key and display label.
		public final void run() {
			if(ShownTargetView.this.vibrator != null) {
				ShownTargetView.this.vibrator.vibrate(250L);
			}

			touchedZone = -1;
			if(target != null) {
				context.startActivity(new CenterOnMapIntent(context, target.getTargetId(), false));
				if(target.matchesKind(16)) {
					context.startService(new SingleLocationUpdateIntent(context));
					return;
				}

				TargetService service = TRSWApplication.getTargetService();
				if(service != null && service.supportsCapability(target, 5)) {
					Bundle data = new Bundle();
					data.putString("phonenumber", target.getTitle());
					data.putInt("devicetype", target.getSortKey());
					data.putString("publishname", target.getDisplayLabel());
					service.startActivity(new AlertIntent(service, 26, data));
				}
			}
		}
	};
	/**
	 * Range bounds and summed distance of the last track-mode distance readout, reused until the
	 * bounds change.
	 */
	private long cachedMax;
	private long cachedMin;
	private double cachedDistance = 0.0D;
	private int speedUnit = 0;

	/**
	 * Uses the offered width, but never less than 320 pixels, and takes the height from the spec
	 * as given, whatever the spec's mode.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int adjustedWidth = MeasureSpec.getSize(widthMeasureSpec);
		if(adjustedWidth < 320)
			adjustedWidth = 320;
		
		setMeasuredDimension(adjustedWidth, MeasureSpec.getSize(heightMeasureSpec));
	}
}
