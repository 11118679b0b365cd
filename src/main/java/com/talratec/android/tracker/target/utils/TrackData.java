/*
 * Holds a track as a synchronized list of TrackPoints kept newest first, together with a bounding
 * box of the added points and a cursor at the last insert position. addPoint places each point by
 * timestamp, searching from the cursor, and merges device info into an equal point or one with the
 * same time. The find and sum methods walk that ordered list to locate series edges and distances
 * inside a time window, and findTimeBefore and findTimeAfter treat a gap of more than 480 between
 * neighbouring timestamps as the break between two series.
 */
package com.talratec.android.tracker.target.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackData implements Parcelable, Serializable, Cloneable
{
	/**
	 * Each single list call locks the list, but sequences such as size followed by get take no
	 * common lock.
	 */
	private final List<TrackPoint> points = Collections.synchronizedList(new ArrayList<TrackPoint>(10));
	private BoundingBox bounds = null;
	/**
	 * Index of the last inserted point, where the next addPoint search starts; it can exceed the
	 * list size after removals, so readers clamp it to the last index.
	 */
	private int cursor = 0;
	private int lastTime = 0;

	/**
	 * Reads in writeToParcel order: cursor, lastTime, points, then bounds.
	 */
	TrackData(Parcel p)
	{
		super();

		cursor = p.readInt();
		lastTime = p.readInt();
		p.readTypedList(points, TrackPoint.CREATOR);
		bounds = p.readParcelable(BoundingBox.class.getClassLoader());
	}
	public TrackData()
	{
		super();
	}
	@Override
	public Object clone()
	{
		// Shallow copy: the new list holds the same TrackPoint objects and skips null entries,
		// while the bounds get their own BoundingBox.
		TrackData result = new TrackData();
		result.cursor = cursor;
		result.lastTime = lastTime;

		for (int i = 0, size = this.points.size(); i < size; i++)
		{
			TrackPoint point = this.points.get(i);
			if (point != null)
				result.points.add(point);
		}

		if (this.bounds != null)
			result.bounds = new BoundingBox(this.bounds);
		return result;
	}
	public final TrackPoint getFirstPoint()
	{
		if (this.points.size() > 0)
			return this.points.get(0);
		return null;
	}
	public final TrackPoint getLastPoint()
	{
		if (this.points.size() > 0)
			return this.points.get(this.points.size() - 1);
		return null;
	}
	/**
	 * For a point already in the list, device info is merged first; the method returns false when
	 * the incoming point has no position, and otherwise goes on to insert it as well.
	 */
	public final boolean addPoint(TrackPoint point)
	{
		if (this.points.size() > 0)
		{
			if (this.points.contains(point))
			{
				// A synthetic point merges into the point at the clamped cursor instead of into
				// the equal entry.
				if (point.isSynthetic())
				{
					int index = (this.cursor >= this.points.size()) ? this.points.size() - 1 : this.cursor;
					this.points.get(index).getDeviceInfo().merge(point.getDeviceInfo());
				}
				else
				{
					this.points.get(this.points.indexOf(point)).getDeviceInfo().merge(point.getDeviceInfo());
				}
				if (point.getDeviceInfo().getPosition() == null)
					return false; // current point has no position
			}

			int cursorPos = this.cursor;
			if (this.cursor >= this.points.size())
				cursorPos = this.points.size() - 1;
			TrackPoint cursorPoint = this.points.get(cursorPos);
			int newPos = cursorPos;
			// The point is newer than the cursor point, so the search walks toward index 0 while
			// earlier entries are not newer than it. For example, timestamps [50, 40, 30] with
			// cursor 2 and a point at 45 stop at index 1, giving [50, 45, 40, 30].
			if (point.timestamp > cursorPoint.timestamp)
			{
				if (cursorPos > 0)
				{
					for (int i = cursorPos; i > 0; i--)
					{
						TrackPoint p = this.points.get(i - 1);
						if (p.timestamp <= point.timestamp)
							newPos = i - 1;
						else
							break;
					}
				}
			}
			else
			{
				if (point.timestamp == cursorPoint.timestamp)
				{
					// Same time as the cursor point: device info is merged, the method returns
					// false without a position, and otherwise the point is inserted at the cursor
					// index.
					cursorPoint.getDeviceInfo().merge(point.getDeviceInfo());
					if (point.getDeviceInfo().getPosition() == null)
						return false; // current point has no position
				}
				else
				{
					// The point is older, so the search walks toward the end past every entry at
					// least as new, keeping equal timestamps ahead of it. For example, [50, 40,
					// 30] with cursor 0 and a point at 35 gives newPos 2.
					for (int i = cursorPos; i < this.points.size(); i++)
					{
						TrackPoint p = this.points.get(i);
						if (p.timestamp >= point.timestamp)
							newPos = i + 1;
						else
							break;
					}
				}
			}
			this.cursor = newPos;
			this.points.add(newPos, point);
		}
		else
			this.points.add(0, point);
		// The bounds only grow; removeFirstPoint does not shrink them.
		if (this.bounds == null)
			this.bounds = new BoundingBox(point.getLatitude(), point.getLongitude(),
				point.getLatitude(), point.getLongitude());
		else
			this.bounds.extend(point);
		return true;
	}
	public final List<TrackPoint> getPointsUnmodifiable()
	{
		return Collections.unmodifiableList(this.points);
	}
	/**
	 * Returns null rather than an empty list when either bound is -1.
	 */
	public final List<TrackPoint> getPointsBetween(int minTime, int maxTime)
	{
		if ((maxTime != -1) && (minTime != -1))
		{
			List<TrackPoint> result = new ArrayList<TrackPoint>();
			List<TrackPoint> points = this.points;
			for (int i = 0; i < points.size(); i++)
			{
				TrackPoint point = points.get(i);
				if (point.isBetween(minTime, maxTime))
					result.add(point);
			}
			return result;
		}
		return null;
	}
	public final ArrayList<TrackPoint> copyPoints()
	{
		return new ArrayList<TrackPoint>(this.points);
	}
	/**
	 * Read-only view of the points, newest first.
	 */
	public final List<TrackPoint> getPoints()
	{
		return getPointsUnmodifiable();
	}
	public final List<TrackPoint> getArea()
	{
		return getPointsUnmodifiable();
	}
	/**
	 * A copy of the points, newest first.
	 */
	public final ArrayList<TrackPoint> getPointList()
	{
		return copyPoints();
	}
	/**
	 * The newest point, or null without points.
	 */
	public final TrackPoint getCurrentPoint()
	{
		return getFirstPoint();
	}
	public final GeoPointGPS getLastFix()
	{
		return getFirstPoint();
	}
	/**
	 * Same as getTotalDistance.
	 */
	public final int getLength(GeoPoint p)
	{
		return getTotalDistance(p);
	}
	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(cursor);
		dest.writeInt(lastTime);
		dest.writeTypedList(this.points);
		dest.writeParcelable(bounds, flags);
	}

	public final void clearTime()
	{
		lastTime = 0;
	}

	public final void removeFirstPoint()
	{
		if (this.points.size() > 0)
			this.points.remove(0);
	}

	public final void clear()
	{
		this.points.clear();
		cursor = 0;
		lastTime = 0;
		bounds = null;
	}

	/**
	 * Sums the absolute distances between neighbouring non-null points; a non-null p adds its
	 * distance to the first non-null point. The double total is truncated to int.
	 */
	public final int getTotalDistance(GeoPoint p)
	{
		int index = 0;
		int size = this.points.size();
		double result = 0;
		TrackPoint prev = null;
		while (index < size)
		{
			TrackPoint tp = this.points.get(index);
			if (tp != null)
			{
				if (prev != null)
					result += Math.abs(prev.distanceTo(tp));
				else if (p != null)
					result += Math.abs(p.distanceTo(tp));
				prev = tp;
			}
			index++;
		}
		return (int)result;
	}

	public final BoundingBox getBounds()
	{
		return bounds;
	}

	public final boolean hasPoints()
	{
		return (this.points != null) && (this.points.size() > 0);
	}
	public final int getPointCount()
	{
		if (this.points != null)
			return this.points.size();
		return 0;
	}
	public final TrackPoint findPoint(int minTime, int maxTime)
	{
		if ((maxTime != -1) && (minTime != -1) &&
				(this.points != null) && (this.points.size() > 0))
		{
			for (int i = 0; i < this.points.size(); i++)
			{
				TrackPoint point = this.points.get(i);
				if (point.isBetween(minTime, maxTime))
					return point;
			}
		}
		return null;
	}
	/**
	 * Returns -1 for an empty track and Integer.MAX_VALUE when no point is reached. If the start
	 * index equals the window's min or max index, that point's time is returned; otherwise the
	 * method walks toward newer points and returns the first timestamp more than 480 after its
	 * older neighbour, else the last timestamp it visited.
	 */
	public final int findTimeBefore(int beforeTime, int minTime, int maxTime)
	{
		TrackPoint prev = null;
		TrackPoint tp;
		int currentIndex = -1;
		if ((this.points != null) && (this.points.size() > 0))
		{
			currentIndex = this.lastIndexOf(beforeTime, minTime, maxTime);
			int minIndex = this.lastIndexOf(minTime, minTime, maxTime);
			int maxIndex = this.indexOf(maxTime, minTime, maxTime);
			if ((minIndex != -1) && (currentIndex == minIndex))
				prev = this.points.get(minIndex);
			else if ((maxIndex != -1) && (currentIndex == maxIndex))
				prev = this.points.get(maxIndex);
			else if (currentIndex != -1)
			{
				for (int i = currentIndex; i > 0; i--)
				{
					tp = this.points.get(i);
					if ((tp != null) && (prev != null) && (tp.timestamp - prev.timestamp > 480))
						return tp.timestamp; // move to next point on series
					prev = tp;
				}
			}
			if (prev != null)
				return prev.timestamp;
			return Integer.MAX_VALUE;
		}
		return -1;
	}
	/**
	 * Walks from the start index toward older points and returns the newer timestamp at the first
	 * gap of more than 480. With no gap it ends on the oldest point, which is replaced by the
	 * point at maxIndex when the start index lies before it; -1 means nothing was found.
	 */
	public final int findTimeAfter(int afterTime, int minTime, int maxTime)
	{
		TrackPoint prev = null;
		TrackPoint tp;
		int currentIndex = -1;
		if ((this.points != null) && (this.points.size() > 0))
		{
			currentIndex = this.indexOf(afterTime, maxTime, minTime);
			int minIndex = this.indexOf(minTime, maxTime, minTime);
			int maxIndex = this.lastIndexOf(maxTime, maxTime, minTime);
			if ((minIndex != -1) && (currentIndex == minIndex))
				prev = this.points.get(minIndex);
			else if ((maxIndex != -1) && (currentIndex == maxIndex))
				prev = this.points.get(maxIndex);
			else if (currentIndex != -1)
			{
				for (int i = currentIndex; (i >= 0) && (i < this.points.size()); i++)
				{
					tp = this.points.get(i);
					if ((tp != null) && (prev != null) && (prev.timestamp - tp.timestamp > 480))
						return prev.timestamp; // at end of series
					prev = tp;
				}
			}
			if ((currentIndex > 0) && (maxIndex > 0) && (currentIndex < maxIndex))
				prev = this.points.get(maxIndex);
		}
		if (prev != null)
		{
			return prev.timestamp;
		}
		return -1;
	}
	/**
	 * A time of -1 gives index 0. Otherwise the method scans from the oldest end down to index 1
	 * and returns the first point after beforeTime that lies inside the window, or -1.
	 */
	private int lastIndexOf(int beforeTime, int minTime, int maxTime)
	{
		if (beforeTime == -1)
			return 0;
		if ((this.points != null) && (this.points.size() > 0))
		{
			for (int i = this.points.size() - 1; i > 0; i--)
			{
				TrackPoint point = this.points.get(i);
				if (point.isAfter(beforeTime) && point.isBetween(minTime, maxTime))
					return i;
			}
		}
		return -1;
	}
	/**
	 * A time of -1 gives the oldest index. Otherwise the method scans from the newest end and
	 * returns the first point before afterTime that lies inside the window, or -1.
	 */
	private int indexOf(int afterTime, int minTime, int maxTime)
	{
		if (afterTime == -1)
		{
			if ((this.points != null) && (this.points.size() > 0))
				return this.points.size() - 1;
			return -1;
		}
		if ((this.points != null) && (this.points.size() > 0))
		{
			for (int i = 0; i < this.points.size(); i++)
			{
				TrackPoint point = this.points.get(i);
				if (point.isBefore(afterTime) && point.isBetween(minTime, maxTime))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Adds each neighbour distance whose older point is in the window. If the newer point lies
	 * outside, only the share up to maxTime counts: prev at 1000, point at 900 and maxTime 950
	 * give span 100 and right span 50, so half. A null first point yields 0.0.
	 */
	public final double sumDistance(int minTime, int maxTime)
	{
		if ((this.points == null) || (this.points.size() <= 0))
			return 0.0;

		TrackPoint prevPoint = this.points.get(0);
		if (prevPoint == null)
			return 0.0;

		double result = 0;
		for (int i = 1; i < this.points.size(); i++)
		{
			TrackPoint point = this.points.get(i);
			if (point == null)
				continue;
			if (point.isBetween(minTime, maxTime))
			{
				if (prevPoint.isBetween(minTime, maxTime))
					result += prevPoint.distanceTo(point);
				else
				{
					int timeSpan = prevPoint.timestamp - point.timestamp;
					int normalizedRightSpan = prevPoint.timestamp - maxTime;
					result += (1.0 - (double) normalizedRightSpan / (double) timeSpan) * prevPoint.distanceTo(point);
				}
			}
			prevPoint = point;
		}
		return result;
	}

	public static final Parcelable.Creator<TrackData> CREATOR = new Parcelable.Creator<TrackData>()
	{
		@Override
		public final TrackData createFromParcel(Parcel source)
		{
			TrackData result = new TrackData(source);

			return result;
		}

		@Override
		public final TrackData[] newArray(int size)
		{
			return new TrackData[size];
		}
	};
}
