/*
 * Draws the track-playback controls over the map and turns touches on them into commands for a
 * TrackPlayer. The controls are a time ruler centred on the current playback time, a progress bar
 * with reset markers and a time label, a column of four buttons, and a status strip at the top.
 * layout() builds every rectangle and must run before draw() or onTouchEvent(): draw skips until
 * trackRect and controlsRect exist, and touch routing reads touchArea. Touches over the ruler and
 * track go to a GestureDetector, whose scroll and fling callbacks seek the track. Button touches
 * either fire performAction on release or, if held, run repeatTask through the Handler. The mode
 * field, when 6, swaps in a button set that moves the track's selection start or end (picked by
 * editSide) and relaunches MapActivity.
 */
package com.talratec.android.tracker.views.overlays;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.GestureDetectorCompat;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.CompassControl;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlaybackOverlay extends MapOverlay implements GestureDetector.OnGestureListener {

    /**
     * Button ids are the keys of buttonRects and the values held in pressedButton; action ids are
     * the arguments of performAction. The two ranges overlap numerically, so a button id must not
     * be passed to performAction as if it were an action.
     */
    private static final int
            BUTTON_REWIND_NEXT = 0,
            BUTTON_STEP_FORWARD = 1,
            BUTTON_PLAY_PAUSE = 2,
            BUTTON_FAST_FORWARD = 3,
            BUTTON_PREVIOUS_EVENT = 4,
            BUTTON_NEXT_EVENT = 5,
            ACTION_PLAY_PAUSE = 1,
            ACTION_SKIP_FORWARD = 2,
            ACTION_SKIP_BACKWARD = 3,
            ACTION_NEXT_EVENT = 4,
            ACTION_PREVIOUS_EVENT = 5,
            ACTION_SPEED_DIALOG = 6,
            ACTION_TOGGLE_DIRECTION = 7,
            ACTION_SELECTION_PLUS_20 = 8,
            ACTION_SELECTION_MINUS_20 = 9;
    /**
     * Tick heights as fractions of the ruler height, chosen by tick number mod 8. Ticks are 15 s
     * apart, so index 0 falls on every whole two-minute mark and gets a long tick plus a time
     * label. Index 4 falls on the odd minutes and gets an equally long tick but no label.
     */
    private static final float[] TICK_LENGTHS = new float[] {0.4f, 0.2f, 0.3f, 0.2f, 0.4f, 0.2f, 0.3f, 0.2f};

    private final Context context;

    private final Paint textPaint;
    private final Paint paint;
    private final Paint outlinePaint;
    /**
     * Baseline position of the speed text, centred in the strip that layout adds above the first
     * button.
     */
    private PointF speedLabelPos;

    /**
     * Rebuilt by each layout call. The key set depends on mode at that time: ids 0 to 3 normally,
     * ids 5, 0, 3 and 4 (top to bottom) when mode is 6.
     */
    private final HashMap<Integer, RectF> buttonRects = new HashMap<Integer, RectF>();
    /**
     * -1 means no button is held; while a button is held, touches inside touchArea bypass the
     * gesture detector.
     */
    private int pressedButton = -1;
    /**
     * Thin separator bar, minor-padding tall; draw moves it with offsetTo between button slots.
     */
    private RectF buttonRowRect;
    private RectF controlsRect;
    /**
     * Ruler plus track area, widened by cornerRadius on every side, that routes touches to the
     * gesture detector.
     */
    private RectF touchArea;
    private float buttonSize;
    private float cornerRadius;

    /**
     * Multiplier for held rewind and fast forward, reset to 5 on each release. Each repeat adds 2
     * while the value is below 40, so the skips go 7×60, 9×60, … up to 41×60.
     */
    private int speedLevel = 5;

    /**
     * Integer playback position for which timeText was last formatted, so formatting and measuring
     * only happen once per second of track time.
     */
    private int lastSecond;
    private final Date date = new Date();
    /**
     * Uses the default locale and time zone and formats the track position after it is scaled to
     * milliseconds.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM. HH:mm:ss");
    private String timeText;

    private TrackPlayer track;

    private final RectF progressRect = new RectF();
    private RectF trackRect;
    private RectF rulerRect;
    private final Bitmap playIcon;
    private final Bitmap pauseIcon;
    private final Bitmap fastForwardIcon;
    private final Bitmap rewindIcon;
    private final Bitmap previousIcon;
    private final Bitmap nextIcon;
    private final Bitmap forwardMenuIcon;
    private final Bitmap backMenuIcon;
    private final Vibrator vibrator;

    private Path markerPath;

    /**
     * Bound to the constructing thread's looper; repeatTask is posted and removed here.
     */
    private         final Handler handler = new Handler();
    /**
     * ACTION_INITIAL_DELAY is the hold time before step or play/pause switches to its long-press
     * action; ACTION_DELAY is both the hold time before rewind or fast forward starts repeating
     * and the gap between repeats.
     */
    private static final int
            ACTION_INITIAL_DELAY = 1000,
            ACTION_DELAY = 500;

    private         final Rect textBounds = new Rect();
    private         final int accentColor = 0xFF33B5E5;


    /**
     * Direction of the step button: true skips forward. Holding the step button flips it.
     */
    private boolean forward = true;
    private boolean flinging = false;
    /**
     * Checked before each seekTo issued by a scroll or fling; when true, those gestures leave the
     * track position alone. A fling still animates the drawn ruler.
     */
    private boolean seekSuppressed;
    /**
     * Fling animation state. While flinging, draw interpolates currentTime from flingStartPos to
     * flingEndPos over flingDuration ms, counted from flingStartTime on the elapsed-realtime
     * clock.
     */
    private long flingDuration, flingStartTime;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    /**
     * Time in ms at the ruler centre, recomputed each frame; NaN until the first draw or fling.
     */
    private double flingStartPos, flingEndPos, currentTime = Double.NaN;

    /**
     * Long press is disabled so a finger held still and then dragged keeps producing onScroll
     * calls instead of being swallowed as a long press.
     */
    private GestureDetectorCompat gestureDetector;
    private final Path triangle = new Path();
    private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            timeLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp; the ruler scale throughout is 80 dp per minute of track time.
     */
    private float density;
    /**
     * Starts at -1; only the value 6 is tested anywhere, and it changes both the button set built
     * in layout and what draw shows.
     */
    private int mode = -1;
    /**
     * Status strip along the top of the usable frame, half a button tall.
     */
    private RectF pointRect;
    /**
     * 1 means selection edits apply to the selection start; any other value means the selection
     * end.
     */
    private int editSide = 1;
    private String pointLabel = null;
    /**
     * Set by repeatTask after a long-press action runs, so the following ACTION_UP does not also
     * fire the tap action.
     */
    private boolean holdFinished;

    /**
     * Builds the paints, the gesture detector and the icon bitmaps; geometry is left to layout.
     * outlinePaint is a black stroked copy of textPaint, drawn first under each white label to
     * give it a dark border.
     */
    public PlaybackOverlay(Context context) {
        super();
        ScreenMetrics uiHelper = TRSWApplication.getUiHelper();

        final Resources res = context.getResources();

        this.context = context;
        this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

        this.outlinePaint = new Paint();
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setColor(0xFF000000);
        this.outlinePaint.setTextAlign(Paint.Align.CENTER);
        this.outlinePaint.setTextSize(uiHelper.getLargeMargin());
        this.outlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(2.0f);

        this.paint = new Paint();
        this.density = context.getResources().getDisplayMetrics().density;
        this.tickPaint.setColor(0xffdddddd);
        this.tickPaint.setStrokeWidth(1.5f * density);
        this.tickPaint.setTextAlign(Paint.Align.CENTER);

        this.fillPaint.setColor(0xffffffff);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.timeLabelPaint.setColor(0xffffffff);
        this.timeLabelPaint.setTextAlign(Paint.Align.CENTER);

        gestureDetector = new GestureDetectorCompat(context, this);
        gestureDetector.setIsLongpressEnabled(false);

        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(0xFFFFFFFF);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(uiHelper.getLargeMargin());
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);


        // Icons are decoded once; draw centres each one in its button slot using the bitmap's
        // pixel size.
        this.playIcon = BitmapFactory.decodeResource(res, R.drawable.action_av_play);
        this.pauseIcon = BitmapFactory.decodeResource(res, R.drawable.action_av_pause);
        this.fastForwardIcon = BitmapFactory.decodeResource(res, R.drawable.action_av_fast_forward);
        this.rewindIcon = BitmapFactory.decodeResource(res, R.drawable.action_av_rewind);
        this.previousIcon = BitmapFactory.decodeResource(res, R.drawable.action_av_previous);
        this.nextIcon = BitmapFactory.decodeResource(res, R.drawable.action_av_next);
        this.forwardMenuIcon = BitmapFactory.decodeResource(res, R.drawable.ic_menu_forward);
        this.backMenuIcon = BitmapFactory.decodeResource(res, R.drawable.ic_menu_back);

    }

    /**
     * Returns true when the overlay consumes the event. Ruler and track touches go to the gesture
     * detector, and button presses are tracked from down to up. A disabled overlay consumes
     * nothing.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent, CompassControl compassControl) {

        if (!isEnabled())
            return false;

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        // A finger that went down on a button keeps ownership until release, even if it slides
        // over the ruler.
        if (pressedButton == -1 && touchArea.contains(x, y)) {
            gestureDetector.onTouchEvent(motionEvent);
            return true;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Finds the button under the finger. Rewind and fast forward schedule repeating
                // after 500 ms, except in mode 6. Step and play/pause schedule their long-press
                // action after 1000 ms. Ids 4 and 5 get no hold behaviour.
                for (Map.Entry<Integer, RectF> rect : buttonRects.entrySet()) {
                    if (rect.getValue().contains(x, y)) {
                        pressedButton = rect.getKey();
                        if (pressedButton == BUTTON_FAST_FORWARD || pressedButton == BUTTON_REWIND_NEXT) {
                            if (mode != 6) {
                                holdFinished = false;
                                handler.postDelayed(repeatTask, ACTION_DELAY);
                            }
                        } else if (pressedButton == BUTTON_STEP_FORWARD || pressedButton == BUTTON_PLAY_PAUSE) {
                            holdFinished = false;
                            handler.postDelayed(repeatTask, ACTION_INITIAL_DELAY);
                        }
                        return true;
                    }
                }
                // Down outside every button: nothing is held, and the event is left for others.
                pressedButton = -1;
                return false;
            // A tap action fires only when the finger is released over the same button it pressed.
            // Releasing elsewhere just clears pressedButton and leaves any pending repeatTask
            // queued; when it runs, it sees -1 and stops.
            case MotionEvent.ACTION_UP:
                for (Map.Entry<Integer, RectF> rect : buttonRects.entrySet()) {
                    int action = rect.getKey();
                    if (rect.getValue().contains(x, y) && pressedButton == action) {
                        pressedButton = -1;
                        // Cancels any pending or repeating hold, so a short tap never reaches
                        // repeatTask.
                        handler.removeCallbacks(repeatTask);
                        speedLevel = 5;
                        switch (action) {
                            // Button-to-action mapping. In mode 6 the same ids sit in other slots:
                            // id 0 (second slot) gives ACTION_PREVIOUS_EVENT, which adds 1 to the
                            // selection, and id 3 (third slot) gives ACTION_NEXT_EVENT, which
                            // subtracts 1.
                            case BUTTON_REWIND_NEXT:
                                if (!holdFinished) {
                                    performAction(ACTION_PREVIOUS_EVENT);
                                }
                                break;
                            case BUTTON_FAST_FORWARD:
                                if (!holdFinished) {
                                    performAction(ACTION_NEXT_EVENT);
                                }
                                break;
                            case BUTTON_STEP_FORWARD:
                                if (!holdFinished) {
                                    if (forward) {
                                        performAction(ACTION_SKIP_FORWARD);
                                    } else {
                                        performAction(ACTION_SKIP_BACKWARD);
                                    }
                                }
                                break;
                            case BUTTON_PLAY_PAUSE:
                                if (!holdFinished) {
                                    performAction(ACTION_PLAY_PAUSE);
                                }
                                break;
                            case BUTTON_NEXT_EVENT:
                                if (!holdFinished) {
                                    performAction(ACTION_SELECTION_PLUS_20);
                                }
                                break;
                            case BUTTON_PREVIOUS_EVENT:
                                if (!holdFinished) {
                                    performAction(ACTION_SELECTION_MINUS_20);
                                }
                            default:
                                break;
                        }
                        break;
                    }

                }
                pressedButton = -1;
                return false;
            // Consumes moves while a button is held so the map underneath does not pan.
            case MotionEvent.ACTION_MOVE:
                return pressedButton != -1;
            default:
                return false;
        }
    }

    /**
     * Renders nothing until layout has set trackRect and controlsRect. The ruler and track
     * backgrounds are drawn before the range check, so an empty range still shows the two grey
     * bars.
     */
    @Override
    protected final void draw(Canvas canvas, MapView mapView) {
        if (trackRect != null && controlsRect != null) {


            if (track != null) {

                paint.setColor(Color.DKGRAY);
                paint.setAlpha(170);
                canvas.drawRect(trackRect, paint);

                paint.setColor(Color.DKGRAY);
                paint.setAlpha(170);
                canvas.drawRect(rulerRect, paint);

                // The track reports its range in seconds; the ruler works in milliseconds.
                long start = track.getRangeStart() * DateUtils.SECOND_IN_MILLIS;
                long end = track.getRangeEnd() * DateUtils.SECOND_IN_MILLIS;

                if (start == 0 && end == 0)
                    return;

                // Advances the fling animation. Example: with flingDuration 2000 and 1000 ms
                // elapsed, the default decelerate curve 1-(1-t)^2 gives 0.75, so currentTime sits
                // 75% of the way to flingEndPos. Reaching either range edge clamps the time and
                // ends the fling early.
                if (flinging) {
                    int progress = (int) (SystemClock.elapsedRealtime() - flingStartTime);
                    if (progress > flingDuration) {
                        progress = (int) flingDuration;
                        flinging = false;
                    }
                    double pos = interpolator.getInterpolation((float) progress / (int) flingDuration);
                    currentTime = flingStartPos * (1 - pos) + flingEndPos * pos;
                    if (currentTime < start) {
                        currentTime = start;
                        flinging = false;
                    }

                    if (currentTime > end) {
                        currentTime = end;
                        flinging = false;
                    }

                    if (!seekSuppressed) {
                        track.seekTo((long)currentTime);
                    }
                } else {
                    // Not flinging: the ruler follows the track, whose position is in whole
                    // seconds.
                    currentTime = ((long)track.getPosition()) * DateUtils.SECOND_IN_MILLIS;
                }

                int w = (int) rulerRect.width();
                int h = (int) rulerRect.height();
                // Minutes visible on each side of the centre at 80 dp per minute. Example: a 400
                // dp wide ruler gives 200/80 = 2.5 minutes each side, so periodA is 150000 ms.
                double period = 0.5f * (w / density) / 80; // minutes
                double periodA = period * (60 * 1000);
                double startTime = currentTime - periodA;
                double endTime = currentTime + periodA;

                float rangeStart;
                // Pixels at the left that come before the range start and get no baseline.
                // Example: a window starting 30 s before the range start leaves 0.5 × 80 = 40 dp
                // blank.
                if (startTime < start) {
                    rangeStart = (float) ((start - startTime)/(60 * 1000f) * 80 * density);
                } else {
                    rangeStart = 0;
                }

                // Baseline from rangeStart to the right edge, shortened by the part of the window
                // past the range end, computed the same way.
                canvas.drawLine(rangeStart, rulerRect.top + 1.5f * density, w - (endTime > end ? (float) ((endTime - end)/(60 * 1000f) * 80 * density) : 0), rulerRect.top + 1.5f * density, tickPaint);

                final long interval = 15 * 1000L; // msec
                // Tick number of the first tick, taken two minutes before the window so labels
                // centred just off-screen still show their visible half. iTick is that number mod
                // 8, so tick patterns and labels stay fixed to absolute time while the ruler
                // scrolls.
                final long firstTick = (((long) startTime) - 2 * 60 * 1000) / interval;
                int iTick = (int) (firstTick % 8);
                tickPaint.setTextSize(0.4f * h);
                for (long t = firstTick * interval; t <= endTime + 2 * 60 * 1000; t += interval, iTick = ++iTick % 8) {
                    // Ticks outside the track range are skipped, but iTick still advances so the
                    // pattern stays aligned.
                    if (t < start || t > end)
                        continue;
                    // Horizontal offset of tick time t from the window start, at 80 dp per minute.
                    float x = (float) ((t - startTime)/(60 * 1000f) * 80 * density);
                    canvas.drawLine(x, rulerRect.top + 1.5f * density, x, rulerRect.top + TICK_LENGTHS[iTick] * h, tickPaint);
                    if (iTick == 0) {
                        canvas.drawText(MeasureUtils.formatLocalDateTime(context, t), x, rulerRect.top + 0.9f * h, tickPaint);
                    }
                }

                // Equilateral pointer (0.866 ≈ √3/2) at the ruler centre, where currentTime always
                // sits because the window is built symmetrically around it.
                float d = 0.2f * h;
                triangle.reset();
                triangle.moveTo((w - d) * 0.5f, rulerRect.top);
                triangle.lineTo((w + d) * 0.5f, rulerRect.top);
                triangle.lineTo(w * 0.5f, rulerRect.top + 0.866f * d);
                triangle.close();

                canvas.drawPath(triangle, fillPaint);

                // Large label for the centre time, drawn over the tick labels at the same
                // baseline.
                timeLabelPaint.setTextSize(0.8f * h);
                canvas.drawText(MeasureUtils.formatLocalDateTime(context, (long) currentTime), w * 0.5f, rulerRect.top + 0.9f * h, timeLabelPaint);


                // The red fill grows with the track's progress fraction times the track bar width.
                progressRect.set(trackRect.left, trackRect.top, (float)(trackRect.width() * track.getProgress()), trackRect.bottom);
                paint.setColor(Color.RED);
                paint.setAlpha(170);
                canvas.drawRect(progressRect, paint);

                paint.setColor(Color.BLACK);
                paint.setAlpha(255);

                // markerPath is built once in layout with its stem at x = 0. Each reset shifts it
                // to its position, draws the outline then the fill, and shifts it back, so the
                // stored path stays at the origin.
                List<Integer> resets = track.getResets();

                if (resets != null) {
                    for (Integer reset : resets) {
                        float x = track.getFractionAt(reset) * trackRect.width();
                        markerPath.offset(x, 0);
                        canvas.drawPath(markerPath, outlinePaint);
                        canvas.drawPath(markerPath, textPaint);
                        markerPath.offset(-x, 0);
                    }
                }

                int position = (int) track.getPosition();
                // Reformats and remeasures only when the whole-second position changes; textBounds
                // then supplies the height used to centre the text.
                if (position != lastSecond) {
                    date.setTime(position * 1000L);
                    timeText = timeFormat.format(date);
                    paint.getTextBounds(timeText, 0, timeText.length(), textBounds);
                    lastSecond = position;
                }

                float x = trackRect.width() / 2f;
                // Baseline = vertical centre of the bar plus half the text height, which centres
                // the glyphs vertically.
                float y = trackRect.bottom - trackRect.height() / 2f + textBounds.height() / 2;
                canvas.drawText(timeText, x, y, outlinePaint);
                canvas.drawText(timeText, x, y, textPaint);


                paint.setColor(Color.BLACK);
                paint.setAlpha(170);
                canvas.drawRoundRect(controlsRect, cornerRadius, cornerRadius, paint);

                // The speed label is hidden in mode 6, where its strip above the first button is
                // not added.
                if (mode != 6) {
                    String speedText = track.getSpeed() + "x";
                    canvas.drawText(speedText, speedLabelPos.x, speedLabelPos.y, outlinePaint);
                    canvas.drawText(speedText, speedLabelPos.x, speedLabelPos.y, textPaint);
                }


                // Tints the held button with the accent colour before its icon is drawn on top.
                if (pressedButton != -1) {
                    paint.setColor(accentColor);
                    paint.setAlpha(170);
                    try{
                    canvas.drawRect(buttonRects.get(pressedButton), paint);
                    }catch (Exception ex){}
                }

                // Normal mode: rewind in slot 0, step (next or previous icon by direction) in slot
                // 1, play or pause by playing state in slot 2, fast forward in slot 3, with a
                // separator above slot 0 and below slots 0 to 2.
                if (mode != 6)
                {
                    paint.setFilterBitmap(true);
                    paint.setAlpha(255);
                    paint.setColor(Color.GRAY);

                    buttonRowRect.offsetTo(buttonRowRect.left, buttonRects.get(BUTTON_REWIND_NEXT).top);
                    canvas.drawRect(buttonRowRect, paint);
                    canvas.drawBitmap(rewindIcon, buttonRects.get(BUTTON_REWIND_NEXT).centerX() - rewindIcon.getWidth() / 2, buttonRects.get(BUTTON_REWIND_NEXT).centerY() - rewindIcon.getHeight() / 2, paint);

                    buttonRowRect.offsetTo(buttonRowRect.left, buttonRects.get(BUTTON_REWIND_NEXT).bottom);
                    canvas.drawRect(buttonRowRect, paint);
                    if (forward) {
                        canvas.drawBitmap(nextIcon, buttonRects.get(BUTTON_STEP_FORWARD).centerX() - nextIcon.getWidth() / 2, buttonRects.get(BUTTON_STEP_FORWARD).centerY() - nextIcon.getHeight() / 2, paint);
                    } else {
                        canvas.drawBitmap(previousIcon, buttonRects.get(BUTTON_STEP_FORWARD).centerX() - previousIcon.getWidth() / 2, buttonRects.get(BUTTON_STEP_FORWARD).centerY() - previousIcon.getHeight() / 2, paint);
                    }

                    buttonRowRect.offsetTo(buttonRowRect.left, buttonRects.get(BUTTON_STEP_FORWARD).bottom);
                    canvas.drawRect(buttonRowRect, paint);
                    if (!track.isPlaying()) {
                        canvas.drawBitmap(playIcon, buttonRects.get(BUTTON_PLAY_PAUSE).centerX() - playIcon.getWidth() / 2, buttonRects.get(BUTTON_PLAY_PAUSE).centerY() - playIcon.getHeight() / 2, paint);
                    } else {
                        canvas.drawBitmap(pauseIcon, buttonRects.get(BUTTON_PLAY_PAUSE).centerX() - pauseIcon.getWidth() / 2, buttonRects.get(BUTTON_PLAY_PAUSE).centerY() - pauseIcon.getHeight() / 2, paint);
                    }

                    buttonRowRect.offsetTo(buttonRowRect.left, buttonRects.get(BUTTON_PLAY_PAUSE).bottom);
                    canvas.drawRect(buttonRowRect, paint);
                    canvas.drawBitmap(fastForwardIcon, buttonRects.get(BUTTON_FAST_FORWARD).centerX() - fastForwardIcon.getWidth() / 2, buttonRects.get(BUTTON_FAST_FORWARD).centerY() - fastForwardIcon.getHeight() / 2, paint);
                }
                else
                {
                    // Mode 6 slots from top: id 5 with the rewind icon, id 0 with the back icon,
                    // id 3 with the forward icon, id 4 with the fast-forward icon.
                    paint.setFilterBitmap(true);
                    paint.setAlpha(255);
                    paint.setColor(Color.GRAY);

                    canvas.drawBitmap(rewindIcon, buttonRects.get(BUTTON_NEXT_EVENT).centerX() - rewindIcon.getWidth() / 2, buttonRects.get(BUTTON_NEXT_EVENT).centerY() - rewindIcon.getHeight() / 2, paint);

                    buttonRowRect.offsetTo(buttonRowRect.left, buttonRects.get(BUTTON_NEXT_EVENT).bottom);
                    canvas.drawRect(buttonRowRect, paint);
                    canvas.drawBitmap(backMenuIcon, buttonRects.get(BUTTON_REWIND_NEXT).centerX() - rewindIcon.getWidth() / 2, buttonRects.get(BUTTON_REWIND_NEXT).centerY() - rewindIcon.getHeight() / 2, paint);

                    buttonRowRect.offsetTo(buttonRowRect.left, buttonRects.get(BUTTON_REWIND_NEXT).bottom);
                    canvas.drawRect(buttonRowRect, paint);
                    canvas.drawBitmap(forwardMenuIcon, buttonRects.get(BUTTON_FAST_FORWARD).centerX() - fastForwardIcon.getWidth() / 2, buttonRects.get(BUTTON_FAST_FORWARD).centerY() - fastForwardIcon.getHeight() / 2, paint);

                    buttonRowRect.offsetTo(buttonRowRect.left, buttonRects.get(BUTTON_FAST_FORWARD).bottom);
                    canvas.drawRect(buttonRowRect, paint);
                    canvas.drawBitmap(fastForwardIcon, buttonRects.get(BUTTON_PREVIOUS_EVENT).centerX() - fastForwardIcon.getWidth() / 2, buttonRects.get(BUTTON_PREVIOUS_EVENT).centerY() - fastForwardIcon.getHeight() / 2, paint);
                }
                // Mode 6 shows which selection edge is being edited in the top strip, picking the
                // label by editSide.
                if (mode == 6)
                {
                    paint.setAlpha(255);
                    paint.setColor(Color.DKGRAY);
                    paint.setAlpha(170);

                    canvas.drawRect(pointRect, paint);

                    if (editSide == 1)
                        pointLabel = context.getString(R.string.general_set_start_point);
                    else
                        pointLabel = context.getString(R.string.general_set_end_point);
                    paint.getTextBounds(pointLabel, 0, pointLabel.length(), textBounds);
                    float x2 = pointRect.width()/2f;
                    float y2 = pointRect.bottom - pointRect.height()/2f + textBounds.height() / 2;
                    canvas.drawText(pointLabel, x2, y2, outlinePaint);
                    canvas.drawText(pointLabel, x2, y2, textPaint);

                }
                else if (!track.isTrackActive())
                {
                    paint.setAlpha(255);
                    paint.setColor(Color.DKGRAY);
                    paint.setAlpha(170);

                    canvas.drawRect(pointRect, paint);

                    float v = pointRect.width() * (track.getSegmentIndex() / 100f);
                    progressRect.set(pointRect.left, pointRect.top, v, pointRect.bottom);
                    paint.setColor(Color.GREEN);
                    paint.setAlpha(170);
                    canvas.drawRect(progressRect, paint);

                    paint.getTextBounds(track.getStatusText(), 0, track.getStatusText().length(), textBounds);
                    float x2 = pointRect.width()/2f;
                    float y2 = pointRect.bottom - pointRect.height()/2f + textBounds.height() / 2;
                    canvas.drawText(track.getStatusText(), x2, y2, outlinePaint);
                    canvas.drawText(track.getStatusText(), x2, y2, textPaint);
                }
            }
        }
    }

    /**
     * Runs one action against the current track and does nothing while no track is attached. Event
     * navigation uses the selected target only when it is visible on the map; the cast requires
     * that target to be a TrackerBase.
     */
    private void performAction(final int action) {
        if (track != null) {
            switch (action) {
                case ACTION_SKIP_BACKWARD:
                    track.skipBackward(60);
                    break;
                case ACTION_PLAY_PAUSE:
                {
                    // At either range edge, playback first snaps to the selected target's event so
                    // a new start begins there.
                    if (track.getPosition() == track.getRangeStart() || track.getPosition() == track.getRangeEnd())
                    {
                        BaseTarget selectedTarget = TRSWApplication.getTargetService().getTargetManager().getSelectedTarget();
                        if (selectedTarget != null && selectedTarget.isVisibleOnMap())
                        {
                            track.snapToEvent((TrackerBase) selectedTarget);
                        }
                    }
                    // Starting is refused at the range end; a running track is paused regardless
                    // of position.
                    if (!track.isPlaying()) {
                        if (track.getPosition() < track.getRangeEnd()) {
                            track.advance();
                        }
                        break;
                    } else {
                        track.pause();
                        break;
                    }
                }
                case ACTION_SKIP_FORWARD:
                    track.skipForward(60);
                    break;
                case ACTION_NEXT_EVENT:
                {
                    if (mode != 6) {
                        BaseTarget selectedTarget = TRSWApplication.getTargetService().getTargetManager().getSelectedTarget();
                        // At a range edge this snaps to the target's event instead of seeking, so
                        // the first press lands on an event.
                        if (track.getPosition() == track.getRangeStart() || track.getPosition() == track.getRangeEnd()) {
                            if (selectedTarget != null && selectedTarget.isVisibleOnMap()) {
                                track.snapToEvent((TrackerBase) selectedTarget);
                            }
                        } else {
                            if (selectedTarget != null && selectedTarget.isVisibleOnMap()) {
                                track.seekToNextEvent((TrackerBase) selectedTarget);
                            }
                        }
                        break;
                    }
                    else
                    {
                        // Mode 6: brings the existing MapActivity to the top (clear-top with
                        // single-top delivers it to that instance) with the centering extra, then
                        // moves the chosen selection edge back by one.
                        Intent intent = new Intent(context, MapActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("centerTrackSegmentEndOrStartPoint", true);

                        context.startActivity(intent);

                        if (editSide == 1)
                            track.setSelectionStart(track.getSelectionStart() - 1);
                        else
                            track.setSelectionEnd(track.getSelectionEnd() - 1);

                    }
                    break;
                }
                case ACTION_PREVIOUS_EVENT:
                {
                    if (mode != 6) {
                        BaseTarget selectedTarget = TRSWApplication.getTargetService().getTargetManager().getSelectedTarget();

                        if (selectedTarget != null && selectedTarget.isVisibleOnMap()) {
                            track.seekToPreviousEvent((TrackerBase) selectedTarget);
                        }
                        break;
                    }
                    else
                    {
                        // Mode 6 mirror of the branch above: moves the chosen selection edge
                        // forward by one.
                        Intent intent = new Intent(context, MapActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("centerTrackSegmentEndOrStartPoint", true);

                        context.startActivity(intent);

                        if (editSide == 1)
                            track.setSelectionStart(track.getSelectionStart() + 1);
                        else
                            track.setSelectionEnd(track.getSelectionEnd() + 1);
                    }
                    break;
                }
                case ACTION_TOGGLE_DIRECTION:
                {
                    // A short vibration confirms that the hold flipped the step direction.
                    if (vibrator != null)
                        vibrator.vibrate(100);
                    forward = !forward;
                    break;
                }
                // Moves the chosen selection edge forward by 20 and recentres the map through
                // MapActivity.
                case ACTION_SELECTION_PLUS_20:
                {
                    Intent intent = new Intent(context, MapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("centerTrackSegmentEndOrStartPoint", true);

                    context.startActivity(intent);

                    if (editSide == 1)
                        track.setSelectionStart(track.getSelectionStart() + 20);
                    else
                        track.setSelectionEnd(track.getSelectionEnd() + 20);
                    break;
                }
                // Moves the chosen selection edge back by 20, the mirror of the case above.
                case ACTION_SELECTION_MINUS_20:
                {
                    Intent intent = new Intent(context, MapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("centerTrackSegmentEndOrStartPoint", true);

                    context.startActivity(intent);

                    if (editSide == 1)
                        track.setSelectionStart(track.getSelectionStart() - 20);
                    else
                        track.setSelectionEnd(track.getSelectionEnd() - 20);
                    break;

                }
                // Asks MapActivity to open its speed dialog; the extra is what the activity reacts
                // to.
                case ACTION_SPEED_DIALOG:
                {
                    Intent intent = new Intent(context, MapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("speedDialog", true);

                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Long-press handler posted on a button press. Rewind and fast forward skip and repost
     * themselves every 500 ms until release, with skips growing through speedLevel. Step flips
     * direction once, and play/pause opens the speed dialog once. Every button case sets
     * holdFinished so the release fires no tap action.
     */
    private final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            if (track != null) {
                switch (pressedButton) {
                    case BUTTON_REWIND_NEXT:
                        if (speedLevel < 40) {
                            speedLevel += 2;
                        }
                        track.skipBackward(speedLevel * 60);
                        handler.postDelayed(this, ACTION_DELAY);
                        break;
                    case BUTTON_STEP_FORWARD:
                        performAction(ACTION_TOGGLE_DIRECTION);
                        break;
                    case BUTTON_PLAY_PAUSE:
                        performAction(ACTION_SPEED_DIALOG);
                        break;
                    case BUTTON_FAST_FORWARD:
                        if (speedLevel < 40) {
                            speedLevel += 2;
                        }
                        track.skipForward(speedLevel * 60);
                        handler.postDelayed(this, ACTION_DELAY);
                        break;
                    // No button held (the finger was released off its button): resets speedLevel
                    // and stops without reposting and without marking the hold finished.
                    default:
                        speedLevel = 5;
                        return;
                }
            }
            holdFinished = true;
        }
    };

    /**
     * Computes all geometry from the frame and its offsets and returns the space the overlay takes
     * up. The button set it builds follows the current mode, so layout must run again after
     * setMode before draw looks up that mode's buttons.
     */
    @Override
    public final int[] layout(int frameLeft, int frameTop, int frameRight, int frameBottom,
                              int offLeft, int offRight, int offTop, int offBottom) {
        ScreenMetrics uiHelper = TRSWApplication.getUiHelper();
        buttonSize = uiHelper.getRowHeight();
        cornerRadius = uiHelper.getTilePadding();
        buttonRects.clear();
        float ps = 0.1f * buttonSize;
        // Separator bar spans from 0.1 to 0.9 of a button width; its height is the separator gap
        // used between button slots.
        buttonRowRect = new RectF(frameLeft + ps, 0, frameLeft + 0.9f * buttonSize, uiHelper.getMinorPadding());

            // The track bar takes the bottom half-button above the bottom offset. The ruler sits
            // directly above it and is one button plus one corner radius tall.
            float trackTop = frameBottom - offBottom - buttonSize / 2f;
            float b = trackTop - (buttonSize + cornerRadius);
            trackRect = new RectF(frameLeft, trackTop, frameRight, frameBottom - offBottom);
            rulerRect = new RectF(frameLeft, b, frameRight, trackTop);
            touchArea = new RectF(frameLeft - cornerRadius, b - cornerRadius, frameRight + cornerRadius, frameBottom - offBottom + cornerRadius);
        if (mode != 6) {
            // Vertical centre of the space between the top area (frameTop + offTop) and the
            // bottom padding. The four buttons and three separators are centred on it.
            float controlsTop = (((frameBottom - offBottom) - (frameTop + offTop)) / 2) + frameTop + offTop;
            // Four buttons and three gaps. Example: buttonSize 100 and a 5 px gap give 415, so
            // with the centre at 600 the slots start at 392.5, 497.5, 602.5 and 707.5.
            float halfOfControlsRectHeight = (4 * buttonSize + 3 * buttonRowRect.height()) / 2f;
            float top = controlsTop - halfOfControlsRectHeight;

            // The background reaches 10 px left of the frame and 1.5 large margins above the first
            // slot to hold the speed label.
            controlsRect = new RectF(frameLeft - 10, top - uiHelper.getLargeMargin() * 1.5f, frameLeft + buttonSize, controlsTop + halfOfControlsRectHeight);
            float right = frameLeft + buttonSize;
            for (int i = 0; i < 4; i++, top = top + buttonSize + buttonRowRect.height()) {
                RectF rect = new RectF(frameLeft, top, right, top + buttonSize);
                buttonRects.put(i, rect);
            }
        }
        else
        {
            float controlsTop = (((frameBottom - offBottom) - (frameTop + offTop)) / 2) + frameTop + offTop;
            float halfOfControlsRectHeight = (4 * buttonSize + 3 * buttonRowRect.height()) / 2f;
            float top = controlsTop - halfOfControlsRectHeight;

            // Mode 6 has no speed label, so the background starts at the first slot.
            controlsRect = new RectF(frameLeft - 10, top, frameLeft + buttonSize, controlsTop + halfOfControlsRectHeight);
            float right = frameLeft + buttonSize;
            for (int i = 0; i < 4; i++, top = top + buttonSize + buttonRowRect.height()) {
                RectF rect = new RectF(frameLeft, top, right, top + buttonSize);
                int j;
                // Slot order from top is id 5, 0, 3, 4; draw and the release mapping both depend
                // on this order.
                if (i == 0)
                    j = BUTTON_NEXT_EVENT;
                else if (i == 1)
                    j = BUTTON_REWIND_NEXT;
                else if (i == 2)
                    j = BUTTON_FAST_FORWARD;
                else j = BUTTON_PREVIOUS_EVENT;
                buttonRects.put(j, rect);
            }
        }

        Rect textBounds = new Rect();

        // Measures a sample speed label so the speed text is centred vertically in the strip above
        // the first button.
        outlinePaint.getTextBounds("50x", 0, 3, textBounds);

        float x = frameLeft + (controlsRect.width() - 10)/2f;
        float y = controlsRect.top + uiHelper.getLargeMargin() * 1.5f / 2f + textBounds.height() / 2;

        speedLabelPos = new PointF(x, y);

        // Reset marker: a downward triangle 2d wide and 2d tall with a 0.5d wide stem reaching d
        // below the track bottom. The offset centres the stem on x = 0 and lifts the shape d above
        // the track top, ready for the per-reset shift in draw.
        final float d = 5 * uiHelper.getDensity();
        markerPath = new Path();
        markerPath.moveTo(0, 0);
        markerPath.lineTo(2*d, 0);
        markerPath.lineTo(d, 2*d);
        markerPath.lineTo(0, 0);
        markerPath.addRect(0.75f * d, 0, 1.25f * d, d + trackRect.height(), Path.Direction.CW);
        markerPath.offset(-d, trackRect.top - d);

        // Top strip across the full frame width, starting below the top offset.
        float rl = frameLeft;
        float rt = frameTop + offTop;
        float rr = frameRight;
        float rb = frameTop + offTop + buttonSize / 2f;

        pointRect = new RectF(rl, rt, rr, rb);

        // The first entry is always the ruler plus track height. The third entry is the controls
        // width only when the controls come within two body margins of the ruler; otherwise it is
        // 0.
        if (rulerRect.top - controlsRect.bottom < 2 * uiHelper.getBodyMargin())
            return new int[] {(int)(rulerRect.height() + trackRect.height()), 0, (int)(controlsRect.width() - 10f), 0};
        else
            return new int[] {(int)(rulerRect.height() + trackRect.height()), 0, 0, 0};
    }

    /**
     * Each enable fetches the current track from the target service; disabling keeps the last
     * track.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        TargetService targetService = TRSWApplication.getTargetService();
        if (targetService != null && enabled) {
            track = targetService.getTrackManager();
        }
    }

    /**
     * Takes effect for buttons only after the next layout call, which rebuilds buttonRects for the
     * new mode.
     */
    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * 1 edits the selection start, any other value the selection end; draw and performAction read
     * it each time.
     */
    public final void setEditSide(int editSide)
    {
        this.editSide = editSide;
    }

    public final int getEditSide()
    {
        return editSide;
    }

    /**
     * Touching the ruler stops a running fling, so the ruler freezes under the finger.
     */
    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        flinging = false;
        return true;
    }

    @Override
    public final void onShowPress(MotionEvent motionEvent) {}

    @Override
    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    /**
     * Dragging moves the track time at 80 dp per minute: 160 dp of finger travel is two minutes.
     * Dragging left (positive distanceX) moves later. A position of 0 is ignored, and the result
     * is clamped to the range.
     */
    @Override
    public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        long position = track.getPosition() * DateUtils.SECOND_IN_MILLIS;
        if (position == 0)
            return true;
        long start = track.getRangeStart() * DateUtils.SECOND_IN_MILLIS;
        long end = track.getRangeEnd() * DateUtils.SECOND_IN_MILLIS;
        double p = position + (distanceX / density / 80.0f * DateUtils.MINUTE_IN_MILLIS);
        long value = (long) (p < start ? start : p > end ? end : p);

        if (!seekSuppressed) {
            track.seekTo(value);
        }

        return true;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {}

    /**
     * Treats the fling as a speed in ruler minutes per second that decays at a constant 50 min/s²,
     * so it runs velocity/50 s and covers v·t − ½·50·t². Example: 10 min/s lasts 0.2 s
     * (flingDuration 200) and covers 2 − 1 = 1 minute. A rightward fling (positive v) moves
     * earlier, matching the drag direction.
     */
    @Override
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {

        double velocity = Math.abs(v / density / 80.0f);
        double duration = velocity / 50.0;

        currentTime = track.getPosition() * DateUtils.SECOND_IN_MILLIS;

        flinging = true;
        flingStartTime = SystemClock.elapsedRealtime();
        flingDuration = Math.round(duration * 1000);
        flingStartPos = currentTime;
        flingEndPos = currentTime - (duration * velocity - 0.5 * 50 * duration * duration) * DateUtils.MINUTE_IN_MILLIS * Math.signum(v);

        return true;
    }
}
