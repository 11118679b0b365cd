/*
 * Plays back a stored time range as a clock measured in server seconds. start fixes the range and
 * the first position and loads saved reset timestamps from a local SQLite table; advance, pause,
 * the skip and seek methods and the held-seek repeat then move the position. While playing, the
 * current time is the base position plus elapsed server seconds times speed since positionStamp;
 * while paused, the frozen displayPosition is reported. Reset timestamps live both in resetTimes
 * and in the database, and addReset, removeLastReset and clearResets keep the two in step. Track
 * points for a target are read for the played window and, when none matches, interpolated and
 * cached per target id.
 */
package com.talratec.android.tracker.target.track;

import static com.talratec.android.tracker.TRSWApplication.getServerTime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.utils.TrackData;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TrackPlayer
{
    /**
     * Allowed playback speeds; getSpeedIndex finds the current speed here and falls back to index
     * 0 when it is not listed.
     */
    private final int[] speedSteps;
    /**
     * Reset timestamps loaded by start and then appended to by addReset; the last element is
     * treated as the most recent reset.
     */
    private List<Integer> resetTimes;
    /**
     * Timestamps kept free of duplicates by addMark and handed to the synchronizer together with
     * the range.
     */
    private final List<Integer> marks;
    /**
     * Last interpolated point per target id, reused by getInterpolatedPoint only while its
     * timestamp equals the current position.
     */
    private final Map<Integer, TrackPoint> cachedPoints;
    /**
     * Most recent reset timestamp, or -1 once removeLastReset or clearResets has emptied the list.
     */
    private int lastReset;
    private int rangeAnchor;
    private int rangeStart;
    private int rangeEnd;
    /**
     * Base timestamp in seconds from which getPosition extrapolates while playing.
     */
    private int position;
    /**
     * Server time at which position was last fixed, or -1 when no clock is running.
     */
    private int positionStamp;
    /**
     * Position reported while not playing; the seek methods set it to -1 while playing.
     */
    private int displayPosition;
    private int pauseStamp;
    /**
     * A press stamp of -1 means the button is not held; the repeat stamps hold the server second
     * of the last step fired.
     */
    private int forwardPressStamp;
    private int forwardRepeatStamp;
    private int rewindPressStamp;
    private int rewindRepeatStamp;
    /**
     * Track seconds played per server second.
     */
    private int speed;
    // 1 = paused, 2 = playing
    private int state;
    /**
     * Selection indices are -1 when unset, and the setters accept only 0 to selectionLimit - 1, so
     * with a limit of -1 every value is rejected.
     */
    private int selectionStart;
    private int selectionEnd;
    private int selectionLimit;
    private final TrackPlayerDatabase database;
    private final TrackSynchronizer trackEngine;
    
    public final void start(final int startTimestamp, final int endTimestamp, final Context context) {
        // Pausing first leaves the player in state 1, so after the reset below, playback only
        // resumes through advance.
        this.pause();
        this.lastReset = startTimestamp;
        this.forwardPressStamp = -1;
        this.rewindPressStamp = -1;
        this.positionStamp = -1;
        this.rangeAnchor = -1;
        this.rangeStart = startTimestamp;
        this.rangeEnd = endTimestamp;
        this.selectionStart = -1;
        this.selectionEnd = -1;
        // A range that ends no earlier than 60 seconds ago is treated as live and starts at the
        // server time capped to rangeEnd; e.g. rangeEnd = now - 30 starts at rangeEnd, while
        // rangeEnd = now - 120 starts at rangeStart.
        if (this.rangeEnd >= getServerTime() - 60) {
            this.position = Math.min(getServerTime(), this.rangeEnd);
        }
        else {
            this.position = this.rangeStart;
        }
        this.pauseStamp = -1;
        this.displayPosition = this.position;
        final TrackPlayerDatabase database = this.database;
        final List<Integer> list = new ArrayList<Integer>();
        // Loads only reset points whose timestamp falls inside the inclusive range, replacing the
        // previous list; no ORDER BY is given.
        final Cursor query = database.getReadableDatabase().query("resetPoints", new String[] { "id", "timestamp" }, "timestamp BETWEEN ? AND ?", new String[] { String.valueOf(startTimestamp), String.valueOf(endTimestamp) }, null, null, null, null);
        if (query != null) {
            while (query.moveToNext()) {
                list.add(query.getInt(query.getColumnIndex("timestamp")));
            }
            query.close();
        }
        this.resetTimes = list;
        // With no loaded resets, lastReset keeps startTimestamp.
        if (this.resetTimes.size() > 0) {
            this.lastReset = this.resetTimes.get(this.resetTimes.size() - 1);
        }
        trackEngine.syncTracks(marks, rangeStart, rangeEnd, context);
    }
    
    public final void advance() {
        if (this.position >= this.rangeEnd) {
            this.position = this.rangeEnd;
            this.displayPosition = this.position;
            return;
        }
        if (this.state != 2) {
            // Restarts the clock from the shown position, so getPosition resumes from the
            // shown position instead of jumping.
            if (this.positionStamp != -1 && (this.displayPosition == -1 || this.displayPosition > this.rangeStart)) {
                this.position = this.displayPosition;
                this.positionStamp = getServerTime();
            }
            else {
                this.positionStamp = getServerTime();
            }
            // Playing starts only when the shown position is before the end; otherwise the clock
            // is cleared and the state stays paused.
            if (this.displayPosition < this.rangeEnd) {
                this.state = 2;
            }
            else {
                this.positionStamp = -1;
            }
        }
        // Clearing both press stamps ends any held seek, so repeatHeldSeek stops stepping.
        this.forwardPressStamp = -1;
        this.rewindPressStamp = -1;
    }
    
    /**
     * Freezes the extrapolated time into displayPosition before the state changes, because
     * getPosition extrapolates only in state 2; at or past the end, the base is clamped to
     * rangeEnd and the clock is cleared.
     */
    public final void pause() {
        if (this.state != 1) {
            this.pauseStamp = getServerTime();
            this.displayPosition = this.getPosition();
            if (this.displayPosition >= this.rangeEnd) {
                this.position = this.rangeEnd;
                this.positionStamp = -1;
            }
            this.state = 1;
        }
        this.forwardPressStamp = -1;
        this.rewindPressStamp = -1;
    }
    
    /**
     * Shifts both the base and the shown position without touching the clock stamp, so while
     * playing the jump adds to the elapsed time. On overshoot, stamping now before pause makes
     * pause's getPosition return exactly rangeEnd.
     */
    public final void skipForward(final int delta) {
        this.position += delta;
        this.displayPosition += delta;
        if (this.position > this.rangeEnd) {
            this.position = this.rangeEnd;
            this.displayPosition = this.position;
            this.positionStamp = getServerTime();
            this.pause();
        }
    }
    
    public final void seekTo(final long timeMillis) {
        seekToTime(timeMillis);
    }

    public final void seekToTime(final long timeMillis) {
        // Truncates milliseconds to whole seconds, e.g. 1500999 ms becomes 1500, then clamps the
        // value into rangeStart..rangeEnd and always ends paused.
        final int seconds = (int)(timeMillis / 1000L);
        this.displayPosition = seconds;
        this.position = seconds;
        if (this.position < this.rangeStart) {
            this.position = this.rangeStart;
            this.displayPosition = this.position;
        }
        if (this.position > this.rangeEnd) {
            this.position = this.rangeEnd;
            this.displayPosition = this.position;
        }
        // Stamping now means zero elapsed time, so pause freezes exactly the seek target even when
        // called while playing.
        this.positionStamp = getServerTime();
        this.pause();
    }
    
    /**
     * Mirror of skipForward: an undershoot of rangeStart clamps to the start and pauses.
     */
    public final void skipBackward(final int delta) {
        this.position -= delta;
        this.displayPosition -= delta;
        if (this.position < this.rangeStart) {
            this.position = this.rangeStart;
            this.displayPosition = this.position;
            this.positionStamp = getServerTime();
            this.pause();
        }
    }
    
    // While playing, the position advances by speed seconds per elapsed second
    public final int getCurrentTime() {
        return getPosition();
    }

    /**
     * Example: base 1000, stamped 5 server seconds ago, at speed 10, gives 1050.
     */
    public final int getPosition() {
        if (this.state == 2) {
            return this.position + (getServerTime() - this.positionStamp) * this.speed;
        }
        return this.displayPosition;
    }
    
    public final int getSegmentIndex() {
        return this.trackEngine.getProgress();
    }
    
    public final boolean isTrackActive() {
        return this.trackEngine.isFinished();
    }
    
    public final String getStatusText() {
        return this.trackEngine.getLoadingMessage();
    }
    
    public final void reloadEvents(final Context context) {
        this.trackEngine.syncTracks(this.marks, this.rangeStart, this.rangeEnd, context);
    }
    
    public final boolean isPlaying() {
        return this.state == 2;
    }
    
    /**
     * Returns the first reset in list order that lies inside the inclusive range, or -1; this is
     * the earliest only if the list is in time order.
     */
    public final int findResetInRange(final int startTimestamp, final int endTimestamp) {
        for (final int keyInt : this.resetTimes) {
            if (keyInt >= startTimestamp && keyInt <= endTimestamp) {
                return keyInt;
            }
        }
        return -1;
    }
    
    /**
     * Index of the first equal entry, or -1.
     */
    public final int indexOfReset(final int timestamp) {
        for (int i = 0; i < this.resetTimes.size(); ++i) {
            if (timestamp == this.resetTimes.get(i)) {
                return i;
            }
        }
        return -1;
    }
    
    public final int getRangeStart() {
        return this.rangeStart;
    }
    
    public final int getRangeEnd() {
        return this.rangeEnd;
    }
    
    /**
     * Asks the target's track for a point between rangeStart and the current time; a null car
     * gives null.
     */
    public final TrackPoint getPointAt(final BaseTarget car) {
        if (car != null) {
            return car.getTrack().findPoint(this.rangeStart, this.getPosition());
        }
        return null;
    }
    
    /**
     * Collects, in track order, every point timestamped from rangeStart to the current time; when
     * any exist, the interpolated point for the current time is put first.
     */
    public final List<TrackPoint> getPointsInRange(final BaseTarget car) {
        final List<TrackPoint> list = new ArrayList<TrackPoint>();
        final List<TrackPoint> pointsUnmodifiable = car.getTrack().getPointsUnmodifiable();
        final List list2 = new ArrayList();
        for (int i = 0; i < pointsUnmodifiable.size(); ++i) {
            final TrackPoint trackPoint = pointsUnmodifiable.get(i);
            if (trackPoint.isBetween(this.rangeStart, this.getPosition())) {
                if (trackPoint.getDeviceInfo().getDeviceId() != null) {
                    list2.add(trackPoint);
                }
                list.add(trackPoint);
            }
        }
        if (list.size() > 0) {
            final TrackPoint interpolatedPoint = this.getInterpolatedPoint(car);
            if (interpolatedPoint != null) {
                list.add(0, interpolatedPoint);
            }
        }
        return list;
    }

    /**
     * Copies the elements whose index lies in fromIndex..toIndex inclusive. Unlike List.subList,
     * bounds past the end give a shorter or empty list instead of an exception; e.g. a list of 5
     * with (3, 9) gives the elements at indexes 3 and 4.
     */
    public static List<TrackPoint> subList(final List<TrackPoint> list, final int fromIndex, final int toIndex) {
        final ArrayList<TrackPoint> list2 = new ArrayList<TrackPoint>();
        for (int i = 0; i < list.size(); ++i) {
            final TrackPoint trackPoint = list.get(i);
            if (i >= fromIndex && i <= toIndex) {
                list2.add(trackPoint);
            }
        }
        return list2;
    }
    
    public final TrackPoint getInterpolatedPoint(final BaseTarget car) {
        TrackPoint findPoint;
        // Special targets accept any point from rangeStart to now; other targets only a point at
        // exactly the current second.
        if (car.isSpecial()) {
            findPoint = car.getTrack().findPoint(this.rangeStart, this.getPosition());
        }
        else {
            findPoint = car.getTrack().findPoint(this.getPosition(), this.getPosition());
        }
        if (findPoint == null) {
            findPoint = this.cachedPoints.get(car.getTargetId());
            // The cache is used only when its point is stamped at the current second; otherwise
            // the whole track is scanned again.
            if (findPoint == null || findPoint.timestamp != this.getPosition()) {
                final List<TrackPoint> pointsUnmodifiable = car.getTrack().getPointsUnmodifiable();
                if (pointsUnmodifiable != null && pointsUnmodifiable.size() > 0) {
                    TrackPoint previousPoint = pointsUnmodifiable.get(0);
                    for (int i = 1; i < pointsUnmodifiable.size(); ++i) {
                        final TrackPoint currentPoint = pointsUnmodifiable.get(i);
                        // Interpolate linearly between the neighbouring points around the current position
                        if (currentPoint.isBetween(this.rangeStart, this.getPosition()) && !previousPoint.isBetween(this.rangeStart, this.getPosition())) {
                            // One neighbour is inside the window and the other outside, so their
                            // timestamps differ and interval is never zero. E.g. previous at 200,
                            // current at 100, position 150: interval 100, ratio 1 - 50/100 = 0.5,
                            // giving the midpoint.
                            final int interval = previousPoint.timestamp - currentPoint.timestamp;
                            final float ratio = 1.0f - (float)(previousPoint.timestamp - this.getPosition()) / (float) interval;
                            final double baseLongitude = currentPoint.getLongitude();
                            final double deltaLongitude = previousPoint.getLongitude() - currentPoint.getLongitude();
                            final double longitude = baseLongitude + deltaLongitude * ratio;
                            final double baseLatitude = currentPoint.getLatitude();
                            final double deltaLatitude = previousPoint.getLatitude() - currentPoint.getLatitude();
                            final double latitude = baseLatitude + deltaLatitude * ratio;
                            // The new point carries flag value 4, the current point's device info,
                            // altitude, accuracy and speed, and a bearing from the current point
                            // to the new location. The loop keeps scanning, so a later boundary
                            // replaces both the result and the cache entry.
                            findPoint = new TrackPoint(4, currentPoint.getDeviceInfo(), new GeoPointGPS(this.getPosition(), latitude, longitude, currentPoint.getAltitude(), currentPoint.getAccuracy(), currentPoint.getSpeed(), currentPoint.bearingTo(new GeoPoint(latitude, longitude))));
                            this.cachedPoints.put(car.getTargetId(), findPoint);
                        }
                        previousPoint = currentPoint;
                    }
                }
            }
        }
        return findPoint;
    }
    
    public final int[] getSpeedSteps() {
        return this.speedSteps;
    }
    
    public final int getSpeed() {
        return this.speed;
    }
    
    /**
     * While playing, the clock is rebased before the speed changes so time already played keeps
     * the old rate; e.g. base 1000 after 5 s at speed 10 becomes base 1050, stamped now.
     */
    public final void setSpeed(final int speed) {
        if (this.isPlaying()) {
            this.position = this.getPosition();
            this.positionStamp = getServerTime();
        }
        this.speed = speed;
    }
    
    public final int getSpeedIndex() {
        for (int i = 0; i < this.speedSteps.length; ++i) {
            if (this.speedSteps[i] == this.speed) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Fraction of the range played, e.g. range 1000..2000 at 1250 gives 0.25; the division is in
     * double, so an empty range gives NaN or infinity instead of throwing.
     */
    public final double getProgress() {
        final double duration = this.rangeEnd - this.rangeStart;
        final double elapsed = this.getPosition() - this.rangeStart;
        return elapsed / duration;
    }
    
    // Repeats a held forward or rewind press, stepping further the longer it is held
    public final void repeatHeldSeek() {
        // A held forward press takes precedence over a held rewind press.
        if (this.forwardPressStamp != -1) {
            final long sinceRepeat = getServerTime() - this.forwardRepeatStamp;
            final long sincePress = getServerTime() - this.forwardPressStamp;
            // The stamps are whole seconds and both differences must be positive, so at most one
            // step fires per server second and none in the second of the press. Held over 20 s it
            // steps 600 s, over 10 s it steps 60 s, otherwise 10 s.
            if (sinceRepeat > 0L && sincePress > 0L) {
                this.forwardRepeatStamp = getServerTime();
                if (sincePress > 20L) {
                    this.skipForward(600);
                }
                else if (sincePress > 10L) {
                    this.skipForward(60);
                }
                else {
                    this.skipForward(10);
                }
            }
        }
        else if (this.rewindPressStamp != -1) {
            final long sinceRepeat = getServerTime() - this.rewindRepeatStamp;
            final long sincePress = getServerTime() - this.rewindPressStamp;
            if (sinceRepeat > 0L && sincePress > 0L) {
                this.rewindRepeatStamp = getServerTime();
                if (sincePress > 20L) {
                    this.skipBackward(600);
                }
                else if (sincePress > 10L) {
                    this.skipBackward(60);
                }
                else {
                    this.skipBackward(10);
                }
            }
        }
    }
    
    public final void addMark(final int markTimestamp) {
        // The int is boxed, so contains compares by value and duplicates are skipped.
        if (!this.marks.contains(markTimestamp)) {
            this.marks.add(markTimestamp);
        }
    }
    
    public final void removeMark(final int markTimestamp) {
        // Boxing selects List.remove(Object), so the entry is removed by value, not by index.
        this.marks.remove(Integer.valueOf(markTimestamp));
    }
    
    public final void clearMarks() {
        this.marks.clear();
    }
    
    public final List<Integer> getMarks() {
        // Read-only view that still reflects later changes to marks.
        return Collections.unmodifiableList(this.marks);
    }
    
    public final boolean hasMark(final int mark) {
        return this.marks.contains(mark);
    }
    
    public final void snapToEvent(final TrackerBase trackerBase) {
        // Uses findTimeBefore with rangeStart as the reference and treats -1 and Integer.MAX_VALUE
        // as no result. The clock restarts now if playing and is cleared if paused.
        final int findTimeBefore = trackerBase.getTrack().findTimeBefore(this.rangeStart, this.rangeStart, this.rangeEnd);
        if (findTimeBefore != -1 && findTimeBefore != Integer.MAX_VALUE) {
            this.position = findTimeBefore;
            this.displayPosition = this.position;
            this.positionStamp = this.state == 2 ? getServerTime() : -1;
        }
    }
    
    public final void seekToNextEvent(final TrackerBase trackerBase) {
        if (trackerBase != null) {
            final TrackData track = trackerBase.getTrack();
            if (track != null) {
                final int position = this.getPosition();
                // The jump is capped at one hour ahead of the current time.
                final int limit = position + 3600;
                final long current = position;
                int nextReset = -1;
                for (final int keyInt : this.resetTimes) {
                    // Finds the nearest reset after the current time that lies inside the range.
                    if (keyInt >= this.rangeStart && keyInt <= this.rangeEnd && keyInt > current && (keyInt < nextReset || nextReset == -1)) {
                        nextReset = keyInt;
                    }
                }
                // The earlier of that reset and the track's result wins; e.g. at 5000, with a
                // reset at 5300 and a track result of 5600, the target is 5300.
                int target = track.findTimeBefore(position, this.rangeStart, this.rangeEnd);
                if (nextReset != -1) {
                    if (target != -1) {
                        target = Math.min(nextReset, target);
                    }
                    else {
                        target = nextReset;
                    }
                }
                if (target > limit) {
                    target = limit;
                }
                if (target < this.rangeStart) {
                    this.position = this.rangeStart;
                    this.displayPosition = this.position;
                    this.positionStamp = getServerTime();
                    this.pause();
                    return;
                }
                if (target > this.rangeEnd) {
                    this.position = this.rangeEnd;
                    this.displayPosition = this.position;
                    this.positionStamp = getServerTime();
                    this.pause();
                    return;
                }
                this.position = target;
                // While playing, the new base runs from now and displayPosition is set to -1;
                // while paused, the base is shown and the clock is cleared.
                if (this.state != 1) {
                    this.displayPosition = -1;
                    this.positionStamp = getServerTime();
                    return;
                }
                this.displayPosition = this.position;
                this.positionStamp = -1;
            }
        }
    }
    
    /**
     * Mirror of seekToNextEvent: the later of the nearest earlier reset and findTimeAfter's
     * result, floored to one hour back; e.g. at 5000, with a reset at 4700 and a track result of
     * 4400, the target is 4700.
     */
    public final void seekToPreviousEvent(final TrackerBase trackerBase) {
        if (trackerBase != null) {
            final TrackData track = trackerBase.getTrack();
            if (track != null) {
                final int position = this.getPosition();
                final int limit = position - 3600;
                final long current = position;
                int previousReset = -1;
                for (final int keyInt : this.resetTimes) {
                    if (keyInt >= this.rangeStart && keyInt <= this.rangeEnd && keyInt < current && (keyInt > previousReset || previousReset == -1)) {
                        previousReset = keyInt;
                    }
                }
                int target = track.findTimeAfter(position, this.rangeEnd, this.rangeStart);
                if (previousReset != -1) {
                    if (target != -1) {
                        target = Math.max(previousReset, target);
                    }
                    else {
                        target = previousReset;
                    }
                }
                if (target < limit) {
                    target = limit;
                }
                if (target < this.rangeStart) {
                    this.position = this.rangeStart;
                    this.displayPosition = this.position;
                    this.positionStamp = getServerTime();
                    this.pause();
                    return;
                }
                if (target > this.rangeEnd) {
                    this.position = this.rangeEnd;
                    this.positionStamp = getServerTime();
                    this.displayPosition = this.position;
                    this.pause();
                    return;
                }
                this.position = target;
                if (this.state != 1) {
                    this.displayPosition = -1;
                    this.positionStamp = getServerTime();
                    return;
                }
                this.displayPosition = this.position;
                this.positionStamp = -1;
            }
        }
    }
    
    public final int findPreviousReset() {
        return getPreviousReset();
    }

    public final int getPreviousReset() {
        // Walks from the last added entry backwards and returns the first reset earlier than the
        // current time, or -1; the result is the latest such reset only when the list is in time
        // order.
        for (int i = this.resetTimes.size() - 1; i >= 0; --i) {
            if (this.resetTimes.get(i) < this.getPosition()) {
                return this.resetTimes.get(i);
            }
        }
        return -1;
    }
    
    /**
     * Appends to the list without re-sorting and inserts a row holding only the timestamp, so
     * SQLite assigns the INTEGER PRIMARY KEY id.
     */
    public final void addReset(final int timestamp) {
        this.lastReset = timestamp;
        this.resetTimes.add(timestamp);
        final SQLiteDatabase writableDatabase = this.database.getWritableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("timestamp", Integer.valueOf(timestamp));
        writableDatabase.insert("resetPoints", null, contentValues);
    }
    
    public final List<Integer> getResets() {
        return Collections.unmodifiableList(this.resetTimes);
    }
    
    /**
     * E.g. range 1000..2000 and timestamp 1500 gives 0.5; timestamps outside the range give values
     * below 0 or above 1.
     */
    public final float getFractionAt(final int timestamp) {
        final float duration = (float)(this.rangeEnd - this.rangeStart);
        return (timestamp - this.rangeStart) / duration;
    }
    
    public final void removeLastReset() {
        // deleteReset removes every stored row with that timestamp; the list then loses its final
        // entry, and lastReset moves to the new last entry, or -1 when none is left.
        if (this.lastReset != -1 && this.resetTimes.size() > 0) {
            this.database.deleteReset(this.lastReset);
            this.resetTimes.remove(this.resetTimes.size() - 1);
            if (this.resetTimes.size() > 0) {
                this.lastReset = this.resetTimes.get(this.resetTimes.size() - 1);
            }
            else {
                this.lastReset = -1;
            }
        }
    }
    
    public final void clearResets() {
        // Only timestamps held in the list are deleted, so stored rows outside the range loaded by
        // start stay in the table.
        for (final int timestamp : this.resetTimes) {
            this.database.deleteReset(timestamp);
        }
        this.lastReset = -1;
        this.resetTimes.clear();
    }
    
    public final void setSelectionStart(final int selectionStart) {
        if (selectionStart >= 0 && selectionStart <= this.selectionLimit - 1) {
            this.selectionStart = selectionStart;
        }
    }
    
    public final void setSelectionEnd(final int selectionEnd) {
        if (selectionEnd >= 0 && selectionEnd <= this.selectionLimit - 1) {
            this.selectionEnd = selectionEnd;
        }
    }
    
    public final int getSelectionStart() {
        return this.selectionStart;
    }
    
    public final int getSelectionEnd() {
        return this.selectionEnd;
    }
    
    /**
     * Must be set before the selection setters, which accept values from 0 to this limit minus
     * one.
     */
    public final void setSelectionLimit(final int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }
    
    public final void clearSelection() {
        this.selectionStart = -1;
        this.selectionEnd = -1;
        this.selectionLimit = -1;
    }
    
    public TrackPlayer(final Context context) {
        // The default speed of 10 is at index 5 of these steps.
        this.speedSteps = new int[] { 1, 2, 3, 5, 7, 10, 15, 20, 30, 50 };
        this.resetTimes = new ArrayList<Integer>();
        this.marks = new ArrayList<Integer>();
        this.cachedPoints = new HashMap<Integer, TrackPoint>();
        this.lastReset = -1;
        this.rangeAnchor = -1;
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.position = -1;
        this.positionStamp = -1;
        this.displayPosition = -1;
        this.pauseStamp = -1;
        this.forwardPressStamp = -1;
        this.forwardRepeatStamp = 0;
        this.rewindPressStamp = -1;
        this.rewindRepeatStamp = 0;
        this.speed = 10;
        this.state = 1;
        this.selectionStart = -1;
        this.selectionEnd = -1;
        this.selectionLimit = -1;
        // SQLiteOpenHelper opens the database file only on the first read or write.
        this.database = new TrackPlayerDatabase(context);
        this.trackEngine = new TrackSynchronizer(context);
    }
}
