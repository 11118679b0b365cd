/*
 * Draws a column of round action buttons over the map for one selected target and turns taps on
 * them into activity or service starts. setTarget fills an ordered list of integer button codes
 * from the target's properties and from what the TargetService supports. layout computes a drawn
 * rectangle and a touch rectangle for each position from ScreenMetrics. draw paints each code in
 * its rectangle, with a highlight under the pressed one. onTouchEvent records in pressedButton
 * where a press began and, on release inside the same area, passes the code to performAction,
 * which builds the matching Intent; until layout runs, all rectangles are null, so nothing is
 * drawn and no tap is taken.
 */
package com.talratec.android.tracker.views.overlays;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.ChatActivity;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.CenterOnMapIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.views.CompassControl;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.ArrayList;

public final class ActionOverlay extends MapOverlay {

	/**
	 * Chosen by setTarget; performAction does nothing while it is null.
	 */
	private BaseTarget       target;
	private Context          context;
	/**
	 * May be null when the device offers no vibrator service, so each vibrate call is guarded.
	 */
	private Vibrator         vibrator;

	private Paint circlePaint   = new Paint();
	private Paint bitmapPaint   = new Paint();

	/**
	 * Each button has a drawn rectangle and a touch rectangle, all set by layout. Slot touch
	 * rectangles reach padding beyond the drawn one on every side, and bottom-row ones are the
	 * drawn circle's bounding box.
	 */
	private RectF firstButtonRect;
	private RectF firstTouchRect;
	private RectF secondButtonRect;
	private RectF secondTouchRect;
	private RectF thirdButtonRect;
	private RectF thirdTouchRect;
	private RectF refreshRect;
	private RectF refreshTouchRect;
	private RectF gpsRect;
	private RectF gpsTouchRect;
	private RectF mobRect;
	private RectF mobTouchRect;
	private RectF lastTargetRect;
	private RectF lastTargetTouchRect;

	/**
	 * Both stay 0 until layout sets radius to half a row height and padding to the tile padding.
	 */
	private float padding = 0f;
	private float radius = 0f;

	private Bitmap callIcon;
	private Bitmap emailIcon;
	private Bitmap timeIcon;
	private Bitmap volumeIcon;
	private Bitmap playIcon;
	private Bitmap stopIcon;
	private Bitmap refreshIcon;
	private Bitmap locationIcon;
	private Bitmap voicemailIcon;

	/**
	 * Ordered codes from setTarget. Slot codes take a position by their index, and codes 6, 8, 9
	 * and 10 take their own rectangle.
	 */
	private ArrayList<Integer> buttons  = new ArrayList<>();
	/**
	 * A quarter of the radius after layout; the highlight extends this far past the button, and
	 * the white outline stroke is half of it.
	 */
	private float ringWidth = 0;

	private boolean visible = false;
	/**
	 * Text size for the MOB and GPS labels, -1 until layout sets it.
	 */
	private int labelSize   = -1;

	/**
	 * The area the current press began in: 1, 2 and 4 for the slots, 3 MOB, 5 refresh, 6 GPS, 7
	 * last target, -1 for none. Its initial value is 0.
	 */
	private int pressedButton;
	boolean gpsEnabled    = false;
	boolean gpsSearching  = false;
	/**
	 * Set by layout from the screen orientation and size, and read only there.
	 */
	boolean stackedLayout = false;
	boolean wideLayout    = false;
	boolean gap           = false;
	boolean targetLocked  = false;

	public ActionOverlay(MapView map) {

		// Icons are decoded once here and reused by every draw call.
		context = map.getContext();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);

		circlePaint.setAntiAlias(true);

		Resources res = context.getResources();
		callIcon = BitmapFactory.decodeResource(res, R.drawable.action_device_access_call);
		voicemailIcon = BitmapFactory.decodeResource(res, R.drawable.ic_voicemail_black_24dp);
		emailIcon = BitmapFactory.decodeResource(res, R.drawable.action_content_new_email);
		timeIcon = BitmapFactory.decodeResource(res, R.drawable.action_device_access_time);
		stopIcon = BitmapFactory.decodeResource(res, R.drawable.action_av_stop);
		playIcon = BitmapFactory.decodeResource(res,R.drawable.action_av_play);
		volumeIcon = BitmapFactory.decodeResource(res,R.drawable.ic_audio_vol);
		refreshIcon = BitmapFactory.decodeResource(res,R.drawable.ic_action_refresh);
		locationIcon = BitmapFactory.decodeResource(res, R.drawable.action_device_access_location_found);

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/* (non-Javadoc)
	 * @see com.talratec.android.tracker.views.overlays.MapOverlay#draw(android.graphics.Canvas, com.talratec.android.tracker.views.MapView)
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected final void draw(Canvas canvas, MapView mv) {
		if (!visible) return;

		// The highlight is painted before the buttons, so it shows as a band around the pressed
		// one. Slot circles are centred on left + radius, top + radius, and bottom-row ones on the
		// rectangle's top edge, matching where the buttons themselves are drawn.
		switch (pressedButton) {

		case 1:

			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setColor(0xaa33b5e5);
			circlePaint.setShader(null);
			// With radius 24 and ringWidth 6, the highlight has radius 30 and leaves a 6 px band
			// around the 24 px button.
			canvas.drawCircle(firstButtonRect.left + radius, firstButtonRect.top + radius, radius + ringWidth, circlePaint);
			break;

		case 2:

			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setColor(0xaa33b5e5);
			circlePaint.setShader(null);
			canvas.drawCircle(secondButtonRect.left + radius, secondButtonRect.top + radius, radius + ringWidth, circlePaint);
			break;

		case 3:
		// layout gives refresh exactly the MOB coordinates, so both press states highlight the
		// same spot.
		case 5:

			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setColor(0xaa33b5e5);
			circlePaint.setShader(null);
			canvas.drawCircle(mobRect.left + radius, mobRect.top, radius + ringWidth, circlePaint);
			break;

		case 4:

			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setColor(0xaa33b5e5);
			circlePaint.setShader(null);
			canvas.drawCircle(thirdButtonRect.left + radius, thirdButtonRect.top + radius, radius + ringWidth, circlePaint);
			break;

		case 6:

			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setColor(0xaa33b5e5);
			circlePaint.setShader(null);
			canvas.drawCircle(gpsRect.left + radius, gpsRect.top, radius + ringWidth, circlePaint);
			break;

		case 7:

			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setColor(0xaa33b5e5);
			circlePaint.setShader(null);
			canvas.drawCircle(lastTargetRect.left + radius, lastTargetRect.top, radius + ringWidth, circlePaint);
			break;
		}

		// Buttons are painted in list order, so where rectangles overlap, a later code covers an
		// earlier one.
		for (int i = 0; i < buttons.size(); i++) {

			RectF drawRect = null;
			Bitmap bitmap  = null;

			// Only indices 0 to 2 get a slot rectangle here. A fourth or later entry with codes 1,
			// 2, 3, 4, 5 or 7 leaves drawRect null and is not drawn.
			if (i == 0) {
				drawRect = firstButtonRect;

			} else if (i == 1) {
				drawRect = secondButtonRect;

			} else if (i == 2) {
				drawRect = thirdButtonRect;
			}

			// Codes 6, 8, 9 and 10 replace the index slot with their fixed rectangle, so they land
			// in the same place wherever they sit in the list.
			switch (buttons.get(i)) {
			case 1: bitmap = callIcon;
			break;
			case 10: bitmap = locationIcon;
			drawRect = lastTargetRect;
			break;
			case 2: bitmap = emailIcon;
			break;
			case 3: bitmap = timeIcon;
			break;
			case 4: bitmap = playIcon;
			break;
			case 5: bitmap = stopIcon;
			break;
			case 7: bitmap = volumeIcon;
			break;
			case 8: bitmap = refreshIcon;
			drawRect = refreshRect;
			break;

			// MOB and GPS carry text labels instead of a bitmap.
			case 6: drawRect = mobRect;
			break;
			case 9: drawRect = gpsRect;
			}

			// Also skips every code before layout has created the rectangles.
			if (drawRect == null) continue;

			switch(buttons.get(i)) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:

				circlePaint.setStyle(Paint.Style.FILL);
				circlePaint.setColor(Color.parseColor("#aa34392b"));
				// A slot rectangle is a square of side rowHeight, so this point is its centre. The
				// white outline is inset by ringWidth / 2: with radius 24 and ringWidth 6, a 3 px
				// stroke centred at 21 covers 19.5 to 22.5 and stays inside the fill.
				canvas.drawCircle(drawRect.left + radius, drawRect.top + radius, radius, circlePaint);
				circlePaint.setShader(null);
				circlePaint.setColor(Color.WHITE);
				circlePaint.setStyle(Paint.Style.STROKE);
				circlePaint.setStrokeWidth(ringWidth / 2);
				canvas.drawCircle(drawRect.left + radius, drawRect.top + radius, radius - (ringWidth / 2), circlePaint);
				canvas.drawBitmap(bitmap, drawRect.centerX() - (bitmap.getWidth() / 2f), drawRect.centerY() - (bitmap.getHeight() / 2f), bitmapPaint);
				break;

			case 10:
			case 8:

				circlePaint.setStyle(Paint.Style.FILL);
				circlePaint.setColor(Color.parseColor("#aa34392b"));
				// Bottom-row rectangles are only padding tall, so the circle is centred on their
				// top edge and reaches radius above and below it.
				canvas.drawCircle(drawRect.left + radius, drawRect.top, radius, circlePaint);
				circlePaint.setShader(null);
				circlePaint.setColor(Color.WHITE);
				circlePaint.setStyle(Paint.Style.STROKE);
				circlePaint.setStrokeWidth(ringWidth / 2);
				canvas.drawCircle(drawRect.left + radius, drawRect.top, radius - (ringWidth / 2), circlePaint);
				// centerY is top + padding / 2, so subtracting padding / 2 puts the icon centre on
				// the circle centre at the top edge.
				canvas.drawBitmap(bitmap, drawRect.centerX() - (bitmap.getWidth() / 2f), drawRect.centerY() - (bitmap.getHeight() / 2f) - (padding / 2), bitmapPaint);
				break;

			case 6:
			case 9:

				circlePaint.setStyle(Paint.Style.FILL);
				circlePaint.setColor(Color.parseColor("#aa34392b"));
				canvas.drawCircle(drawRect.left + radius, drawRect.top, radius, circlePaint);
				circlePaint.setShader(null);
				circlePaint.setColor(Color.WHITE);
				circlePaint.setStyle(Paint.Style.STROKE);
				// Text size, alignment and typeface stay set on the shared paint into later draw
				// calls. The stroke width is reset to 0 after the ring and before the label text.
				circlePaint.setTextSize(labelSize);
				circlePaint.setStrokeWidth(ringWidth / 2);
				canvas.drawCircle(drawRect.left + radius, drawRect.top, radius - (ringWidth / 2), circlePaint);
				circlePaint.setStrokeWidth(0);
				circlePaint.setTextAlign(Paint.Align.CENTER);

				if (buttons.get(i) == 6) {
					// The baseline sits at centerY, half a padding below the circle centre, and
					// Align.CENTER centres the text horizontally.
					canvas.drawText("MOB", drawRect.centerX(), drawRect.centerY(), circlePaint);

				} else if (buttons.get(i) == 9) {

					// The colour follows setGpsState. Searching wins over enabled: yellow while
					// searching even when enabled, green when only enabled, red otherwise. FILL
					// draws the letters solid.
					circlePaint.setTypeface(Typeface.DEFAULT_BOLD);

					if(gpsSearching)                circlePaint.setColor(Color.YELLOW);
					else if (gpsEnabled)            circlePaint.setColor(Color.GREEN);
					else                            circlePaint.setColor(Color.RED);
					circlePaint.setStyle(Paint.Style.FILL);
					canvas.drawText("GPS", drawRect.centerX(), drawRect.centerY(), circlePaint);
				}
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.talratec.android.tracker.views.overlays.MapOverlay#onTouchEvent(android.view.MotionEvent, com.talratec.android.tracker.views.CompassControl)
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event, CompassControl compassControl) {
		if (!visible) return false;

		// A tap counts only when DOWN and UP land in the same touch area. DOWN stores which area
		// in pressedButton, and UP checks both that value and the rectangle again.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			float x = event.getX();
			float y = event.getY();


			// The checks run in a fixed order and the first match wins, so where touch areas
			// overlap, the earlier check takes the tap.
			if (firstTouchRect != null && firstTouchRect.contains(x, y) && buttons.size() > 0 && isSlotButton(buttons.get(0))) {

				pressedButton = 1;
				return true;
			}

			// The size checks guard buttons.get in the UP handler. Each slot takes the tap when the
			// code at its index is drawn in it.
			if (secondTouchRect != null && secondTouchRect.contains(x, y) && buttons.size() > 1 && isSlotButton(buttons.get(1))) {

				pressedButton = 2;
				return true;
			}

			if (thirdTouchRect != null && thirdTouchRect.contains(x, y) && buttons.size() > 2 && isSlotButton(buttons.get(2))) {

				pressedButton = 4;
				return true;
			}

			// MOB and refresh share one touch rectangle, and setTarget adds only one of codes 6
			// and 8, so at most one of these two checks can match.
			if (mobTouchRect != null && mobTouchRect.contains(x, y) && buttons.size() > 0 && buttons.contains(6)) {

				pressedButton = 3;
				return true;
			}

			if (refreshTouchRect != null && refreshTouchRect.contains(x, y) && buttons.size() > 0 && buttons.contains(8)) {

				pressedButton = 5;
				return true;
			}

			if (gpsTouchRect != null && gpsTouchRect.contains(x, y) && buttons.size() > 0 && buttons.contains(9)) {

				pressedButton = 6;
				return true;
			}

			if (lastTargetTouchRect != null && lastTargetTouchRect.contains(x, y) && buttons.size() > 0 && buttons.contains(10)) {

				pressedButton = 7;
				return true;
			}

			// A press outside every button sets -1, so the following MOVE events return false.
			pressedButton = -1;

			break;

		case MotionEvent.ACTION_UP:

			x = event.getX();
			y = event.getY();


			// Clearing pressedButton first removes the highlight on the next draw and ends MOVE
			// consumption.
			if (firstTouchRect != null && pressedButton == 1 && firstTouchRect.contains(x, y) && buttons.size() > 0) {

				pressedButton = -1;
				performAction(buttons.get(0));
				return true;

			} else if (secondTouchRect != null && pressedButton == 2 && secondTouchRect.contains(x, y) && buttons.size() > 1) {

				pressedButton = -1;
				performAction(buttons.get(1));
				return true;

			} else if (thirdTouchRect != null && pressedButton == 4 && thirdTouchRect.contains(x, y) && buttons.size() > 1) {

				// State 4 is only set by DOWN when the list has more than two entries.
				pressedButton = -1;
				performAction(buttons.get(2));
				return true;

			} else if (mobTouchRect != null && pressedButton == 3 && mobTouchRect.contains(x, y) && buttons.size() > 0) {

				pressedButton = -1;
				// Fixed-position buttons pass their own code rather than a list entry, because
				// their index in the list varies with the target.
				performAction(6);
				return true;

			} else if (refreshTouchRect != null && pressedButton == 5 && refreshTouchRect.contains(x, y) && buttons.size() > 0) {

				pressedButton = -1;
				performAction(8);
				return true;

			} else if (gpsTouchRect != null && pressedButton == 6 && gpsTouchRect.contains(x, y) && buttons.size() > 0) {

				pressedButton = -1;
				performAction(9);
				return true;

			} else if (lastTargetTouchRect != null && pressedButton == 7 && lastTargetTouchRect.contains(x, y) && buttons.size() > 0) {

				pressedButton = -1;
				performAction(10);
				return true;
			}

			// A release outside the pressed area, or with no press, cancels without an action.
			pressedButton = -1;
			break;

		case MotionEvent.ACTION_MOVE:

			// MOVE is consumed while pressedButton is anything but -1, including its initial 0
			// before any press.
			return pressedButton != -1;
		}

		// Other actions, such as CANCEL, return false and leave pressedButton unchanged.
		return false;
	}

	/** Codes drawn in the three slots: call, text, RTT, play and stop demo, volume dialog. */
	private static boolean isSlotButton(int code) {
		// Codes 6, 8, 9 and 10 return false even at indexes 0 to 2, because they are drawn in
		// their own rectangles and not in the slot.
		return code == 1 || code == 2 || code == 3 || code == 4 || code == 5 || code == 7;
	}

	/**
	 * Perform action.
	 *
	 * @param id the id
	 */
	private void performAction(int id) {

		Intent intent;
		// A null target ignores every code, including those whose action does not read the target.
		if (target == null) return;

		switch (id) {

		case 1:

			intent = new Intent(context, MapActivity.class);
			// SINGLE_TOP with CLEAR_TOP brings an existing MapActivity to the top and hands it
			// this intent instead of stacking a new copy. The boolean extra names the request for
			// MapActivity.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("call", true);
			context.startActivity(intent);
			break;

		case 2:

			intent = new Intent(context, ChatActivity.class);
			// Chat opens for the target's publisher by its publish name and shows the target's
			// display name.
			intent.putExtra("publishname", target.getPublisher().getPublishName());
			intent.putExtra("displayname", target.getDisplayName());
			context.startActivity(intent);
			break;

		case 3:

			intent = new Intent(context, MapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("startRTT", true);
			context.startActivity(intent);
			break;

		case 6:

			intent = new Intent(context, MapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("startMob", true);
			context.startActivity(intent);
			break;

		case 9:

			// Vibrates for 250 ms, skipped when no vibrator service was obtained.
			if (vibrator != null) vibrator.vibrate(250);
			intent = new Intent(context, MapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("gpsOnOff", true);
			context.startActivity(intent);
			break;

		case 10:

			intent = new Intent(context, MapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("showOwnOrLastTarget", true);
			context.startActivity(intent);
			break;

		case 8:

			if (vibrator != null) vibrator.vibrate(250);
			intent = new CenterOnMapIntent(context, target.getTargetId(), true);
			context.startActivity(intent);
			break;

		case 4:
		case 5:

			// Play and stop send the identical DEMO action to LiveService, and only while the
			// application holds a live service instance; otherwise the tap does nothing.
			if (TRSWApplication.getLiveService() != null) {
				intent = new Intent(context, LiveService.class);
				intent.setAction("com.talratec.android.live.DEMO");
				context.startService(intent);
			}

			break;

		case 7:

			intent = new Intent(context, MapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP  |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("showBeeberDialog", true);
			context.startActivity(intent);
			break;
		}
	}

	/**
	 * Layout.
	 *
	 * @param leftPadding   the left padding
	 * @param topPadding    the top padding
	 * @param wPix          the w pix
	 * @param hPix          the h pix
	 * @param rightPadding  the right padding
	 * @param bottomPadding the bottom padding
	 * @param statusHeight  the status height
	 * @param batteryHeight the battery height
	 * @return             rectangle is expressed as array of ints
	 */
	@Override
	public final int[] layout(int l, int t,
			int r, int b, int offLeft, int offRight,
			int offTop, int offBottom) {

		// All sizes derive from ScreenMetrics, ringWidth is set last to radius / 4, and the
		// returned array is always null.
		ScreenMetrics sm = TRSWApplication.getUiHelper();

		// stackedLayout && !wideLayout (landscape on a screen that is not large) stacks the slots
		// minorPadding apart and moves GPS into the bottom row beside last target.
		stackedLayout = sm.isLandscape();
		wideLayout = sm.isLargeScreen();

		// One row height plus tilePadding on each side: rowHeight 48 and tilePadding 8 give 64,
		// with radius 24.
		int itemWidth = (int) (2 * sm.getTilePadding() + sm.getRowHeight ());

		radius = sm.getRowHeight () / 2;
		labelSize = (int) sm.getBodyMargin();
		padding = sm.getTilePadding();

		//All containers
		float boundsTop = t + offTop + padding;
		// bounds spans itemWidth from l and 2.5 row heights down from padding below the top
		// offset, 64 by 120 in the example.
		bounds = new RectF (l, boundsTop, itemWidth + (float) l, 2.5f * sm.getRowHeight () + boundsTop);

		//Set first button coordinates
		firstButtonRect = new RectF (bounds.left + padding, bounds.top, bounds.right - padding, bounds.top + sm.getRowHeight ());
		// Padding is added on all four sides. Across, the terms cancel to l and l + 64 in the
		// example, and the height grows from 48 to 64.
		firstTouchRect = new RectF (bounds.left + padding - padding, bounds.top - padding, bounds.right - padding + padding, bounds.top + sm.getRowHeight() + padding);

		//Set second button coordinates
		float secondButtonBottom;

		if(stackedLayout && !wideLayout) {
			secondButtonBottom    = firstButtonRect.bottom + sm.getRowHeight() + sm.getMinorPadding();

		} else {
			// Otherwise the second slot ends at bounds.bottom. In the example the first two slots
			// span 0–48 and 72–120 below boundsTop, leaving a radius gap between them.
			secondButtonBottom    = bounds.bottom;
		}

		float secondButtonTop = secondButtonBottom - sm.getRowHeight();

		secondButtonRect =  new RectF (bounds.left + padding, secondButtonTop, bounds.right - padding, secondButtonBottom);
		secondTouchRect  =  new RectF (bounds.left + padding - padding, secondButtonTop - padding, bounds.right - padding + padding, secondButtonBottom + padding);

		//Set third button coordinates
		float thirdButtonTop; float thirdButtonBottom;

		if(stackedLayout && !wideLayout) {
			thirdButtonBottom    = secondButtonRect.bottom + sm.getRowHeight() + sm.getMinorPadding();

		} else {
			// The third slot sits radius below bounds.bottom, outside bounds: 144–192 in the
			// example, again a radius gap after the second.
			thirdButtonBottom    = bounds.bottom + sm.getRowHeight() + radius;
		}

		thirdButtonTop = thirdButtonBottom - sm.getRowHeight();

		thirdButtonRect =   new RectF (bounds.left + padding, thirdButtonTop, bounds.right - padding, thirdButtonBottom);
		thirdTouchRect  =   new RectF (bounds.left + padding - padding, thirdButtonTop - padding, bounds.right - padding + padding, thirdButtonBottom + padding);

		//Set MOB button coordinates
		int centerX = (int) (r / 2);

		float mobLeft = centerX - radius;
		float mobRight = centerX + radius;

		if(stackedLayout && !wideLayout) {

			float mobBottom    = b - offBottom - sm.getMinorPadding();
			// The circle centre is mobTop, so with radius 24 and padding 8 it reaches 16 below
			// mobBottom.
			float mobTop       = mobBottom - padding;
			mobRect = new RectF (mobLeft, mobTop, mobRight, mobBottom);
			// A bottom-row button takes the taps on its drawn circle: the touch rectangle is the
			// circle's box, centred on the rectangle's top.
			mobTouchRect  =   new RectF (mobLeft, mobTop - radius, mobLeft + 2 * radius, mobTop + radius);
			// Refresh reuses the MOB position exactly; setTarget picks which of the two appears.
			refreshRect = new RectF (mobLeft, mobTop, mobRight, mobBottom);
			refreshTouchRect  =   new RectF (mobLeft, mobTop - radius, mobLeft + 2 * radius, mobTop + radius);

		} else {

			float mobBottom   = b - offBottom - padding;
			float mobTop      = mobBottom - padding;
			mobRect = new RectF (mobLeft, mobTop, mobRight, mobBottom);
			mobTouchRect  =   new RectF (mobLeft, mobTop - radius, mobLeft + 2 * radius, mobTop + radius);
			refreshRect = new RectF (mobLeft, mobTop, mobRight, mobBottom);
			refreshTouchRect  =   new RectF (mobLeft, mobTop - radius, mobLeft + 2 * radius, mobTop + radius);
		}

		//Set last target button coordinates
		mobLeft = (int) (r - itemWidth + padding);
		mobRight = (int) (r - padding);

		if(stackedLayout && !wideLayout) {
			// The compact layout centres it at r / 1.15, truncated: r 1150 gives centre 1000,
			// spanning 976 to 1024.
			mobLeft = (int) (r / 1.15);
			mobRight = mobLeft + radius;
			mobLeft = mobLeft - radius;

			float mobBottom    = b - offBottom - sm.getMinorPadding();
			float mobTop       = mobBottom - padding;
			lastTargetRect = new RectF (mobLeft, mobTop, mobRight, mobBottom);
			lastTargetTouchRect  =   new RectF (mobLeft, mobTop - radius, mobLeft + 2 * radius, mobTop + radius);

		} else {

			float mobBottom    = b - offBottom - padding;
			float mobTop       = mobBottom - padding;
			lastTargetRect = new RectF (mobLeft, mobTop, mobRight, mobBottom);
			lastTargetTouchRect  =   new RectF (mobLeft, mobTop - radius, mobLeft + 2 * radius, mobTop + radius);
		}

		//Set GPS button coordinates
		if(stackedLayout && !wideLayout) {

			// mobLeft still holds last target's left edge here. With 976, padding 8 and radius 24,
			// GPS gets right 968 and left 920, and its circle at 944 leaves a padding gap to the
			// last target circle.
			mobRight = ((int) mobLeft - padding) ;

			mobLeft = mobRight - radius - padding - padding - padding;

			float mobBottom    = b - offBottom - sm.getMinorPadding();
			float mobTop       = mobBottom - padding;
			gpsRect = new RectF (mobLeft, mobTop, mobRight, mobBottom);
			gpsTouchRect  =   new RectF (mobLeft, mobTop - radius, mobLeft + 2 * radius, mobTop + radius);

		} else {

			mobLeft = (int) (r - itemWidth + padding);
			mobRight = (int) (r - padding);

			// This reads lastTargetRect, so last target must be laid out first. The bottom lies
			// radius + 3 * padding above it, so in the example the centres are 56 apart and the
			// circles are padding apart.
			float mobBottom = lastTargetRect.top - radius - padding - padding - padding;
			float mobTop       = mobBottom - padding;

			gpsRect = new RectF (mobLeft, mobTop, mobRight, mobBottom);
			gpsTouchRect  =   new RectF (mobLeft, mobTop - radius, mobLeft + 2 * radius, mobTop + radius);
		}


		//Ring width
		ringWidth = radius / 4;
		return null;
	}

	/**
	 * Sets the target.
	 *
	 * @param targetID       the t
	 * @param justTargetIcon the just target icon
	 */
	public final void setTarget(int targetID, boolean justTargetIcon) {

		// When the service is missing, target keeps its earlier value and the list below is
		// rebuilt from it.
		TargetService ts = TRSWApplication.getTargetService();

		if (ts != null) {
			target = ts.getTarget(targetID);
		}

		// If no target results, the list is not cleared and keeps its previous codes, while
		// performAction ignores taps.
		if (target != null) {

			// Codes are appended in a fixed order. A callable edition-1 target supporting all four
			// actions yields 1, 2, 3, 7, so code 7 lands at index 3 and is not shown.
			buttons.clear();
			//Call
			if (target.isCallable() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && ts != null && ts.isActionSupported(target, 9)) {
				buttons.add(1);
			}

			//Text
			if (ts != null && ts.isActionSupported(target, 28)) {
				buttons.add(2);
			}

			//Live RTT
			if (target.getEdition() == 1) {

				if (ts != null && ts.isActionSupported(target, 3)) {
					buttons.add(3);
				}
			}

			//Beeber dialog
			if (target.getEdition() == 1) {
				if (ts != null && ts.isActionSupported(target, 23)) {
					buttons.add(7);
				}
			}

			// Demo targets add a second 1 even when call was already added, plus stop or play
			// depending on whether the demo runs. With no live service, only the 1 is added.
			if (target.isDemo()) {
				LiveService live =  TRSWApplication.getLiveService();
				buttons.add(1);

				if (live != null) {

					if (live.isDemoRunning()) {
						buttons.add(5);

					} else {
						buttons.add(4);
					}
				}
			}

			//Drop MOB
			if (!justTargetIcon && (!target.isOwnTarget() || !targetLocked)) {

				//Refresh
				if (target.isOwnTarget() || target.getPublisher() == null || !target.getPublisher().isRefreshable()) {

					if(target.getPacketType() == 36 || target.getPacketType() == 16 || target.getPacketType() == 46 || target.getPacketType() == 19 || (target.isPollable() && target.isOnline())) {

						buttons.add(8);
					}

				} else {

					buttons.add(8);
				}
			} else {

				buttons.add(6);
			}

			//GPS
			buttons.add(9);

			//Go to last location
			buttons.add(10);
		}
	}

	/**
	 * Sets the gps state.
	 *
	 * @param enabled   the enabled
	 * @param searching the searching
	 */
	public final void setGpsState(boolean enabled, boolean searching) {
		// Read only by draw; nothing is redrawn here, so the colour changes on the next draw.
		this.gpsEnabled = enabled;
		this.gpsSearching = searching;
	}

	/**
	 * Sets the locked.
	 *
	 * @param locked the locked
	 */
	public final void setLocked(boolean locked) {
		// Only setTarget reads this, so a change affects the button list from the next setTarget
		// call.
		this.targetLocked = locked;
	}

	/**
	 * Sets the visible.
	 *
	 * @param visible the new visible
	 */
	public final void setVisible(boolean visible) {
		// Nothing is redrawn or laid out here; draw and onTouchEvent check the flag on their next
		// call.
		this.visible = visible;
	}

	/**
	 * Checks if is visible.
	 *
	 * @return true, if is visible
	 */
	public final boolean isVisible() {
		return this.visible;
	}
}
