/*
 * Holds the sync settings for one server object: its ids, a revision, an active flag, a time
 * window, a mode, an interval and two comma-separated id lists. The settings travel between
 * components as a Parcel or through copyFrom, and parseIdList and parsePairIdList turn the stored
 * strings into integer lists.
 */
package com.talratec.android.tracker.target.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class SyncData implements Parcelable, Serializable
{
	/**
	 * -1 marks each int field as unset.
	 */
	private int serverId = -1;
	private int revision = -1;
	private boolean active = false;
	private int minTime = -1;
	private int maxTime = -1;
	private int mode = -1;
	private int interval = -1;
	private String idList = null;
	private String pairIdList = null;
	/** Temporary id given to an object that has no server id yet (TrackJsonBuilder). */
	private int tempId = -1;
	/** Pending flag, cleared by RestoreFactorySettingsActivity once user data has come back. */
	private boolean pending = false;

	/**
	 * Reads fields in the order writeToParcel writes them. tempId and pending are not in the
	 * parcel, so they come back as -1 and false.
	 */
	SyncData(Parcel p)
	{
		super();

		serverId = p.readInt();
		active = (p.readInt() == 1);
		minTime = p.readInt();
		maxTime = p.readInt();
		interval = p.readInt();
		idList = p.readString();
		pairIdList = p.readString();
		mode = p.readInt();
		revision = p.readInt();
	}
	/**
	 * Leaves revision and mode at -1.
	 */
	public SyncData(int serverId, boolean active, int minTime, int maxTime,
					int interval, String idList, String pairIdList)
	{
		super();

		this.serverId = serverId;
		this.active = active;
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.interval = interval;
		this.idList = idList;
		this.pairIdList = pairIdList;
	}

	public SyncData()
	{
		super();
	}
	public final void setServerId(int serverId)
	{
		this.serverId = serverId;
	}
	public final void setRevision(int revision)
	{
		this.revision = revision;
	}
	public final void setActive(boolean active)
	{
		this.active = active;
	}
	public final void setMinTime(int minTime)
	{
		this.minTime = minTime;
	}
	public final void setMaxTime(int maxTime)
	{
		this.maxTime = maxTime;
	}
	public final void setInterval(int interval)
	{
		this.interval = interval;
	}
	public final void setIdList(String idList)
	{
		this.idList = idList;
	}
	public final void setPairIdList(String pairIdList)
	{
		this.pairIdList = pairIdList;
	}
	public final int getServerId()
	{
		return serverId;
	}
	/**
	 * Same as {@link #getServerId()}.
	 */
	public final int getTargetId()
	{
		return serverId;
	}
	/**
	 * Same as {@link #getServerId()}.
	 */
	public final int getId()
	{
		return serverId;
	}
	public final void setTempId(int tempId)
	{
		this.tempId = tempId;
	}
	public final int getTempId()
	{
		return tempId;
	}
	/**
	 * Same as {@link #setActive(boolean)}; the active flag is stored as "sync_done".
	 */
	public final void setSynced(boolean synced)
	{
		this.active = synced;
	}
	public final void setPending(boolean pending)
	{
		this.pending = pending;
	}
	public final boolean isActive()
	{
		return active;
	}
	public final int getMinTime()
	{
		return minTime;
	}
	public final int getMaxTime()
	{
		return maxTime;
	}
	public final int getInterval()
	{
		return interval;
	}
	public final String getIdList()
	{
		return idList;
	}
	public final String getPairIdList()
	{
		return pairIdList;
	}
	/**
	 * Splits on commas and parses every piece, so "3,7" gives [3, 7]. A null or empty list gives
	 * an empty result, and an empty or non-numeric piece, as in "3,,7", makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public final ArrayList<Integer> parseIdList()
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		if ((this.idList != null) && (this.idList.length() > 0))
		{
			String[] idArr = this.idList.split(",");
			if ((idArr != null) && (idArr.length > 0))
			{
				for (int i = 0; i < idArr.length; i++)
					result.add(Integer.parseInt(idArr[i]));
			}
		}
		return result;
	}
	/**
	 * Treats the list as pairs and keeps only the pieces at even positions: "5,9,6,10" gives [5,
	 * 6]. Pieces at odd positions are never parsed.
	 */
	public final ArrayList<Integer> parsePairIdList()
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		if ((this.pairIdList != null) && (this.pairIdList.length() > 0))
		{
			String[] idArr = this.pairIdList.split(",");
			if ((idArr != null) && (idArr.length > 0))
			{
				for (int i = 0; i < idArr.length; i++)
				{
					if (i % 2 == 0)
						result.add(Integer.parseInt(idArr[i]));
				}
			}
		}
		return result;
	}
	public final int getMode()
	{
		return mode;
	}
	public final int getRevision()
	{
		return revision;
	}
	@Override
	public int describeContents()
	{
		return 0;
	}
	public final void setMode(int mode)
	{
		this.mode = mode;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order must match the Parcel constructor, with mode and revision written last.
		dest.writeInt(serverId);
		dest.writeInt(active ? 1 : 0);
		dest.writeInt(minTime);
		dest.writeInt(maxTime);
		dest.writeInt(interval);
		dest.writeString(idList);
		dest.writeString(pairIdList);
		dest.writeInt(mode);
		dest.writeInt(revision);
	}
	/**
	 * Copies every field, including tempId and pending, which the parcel leaves out; the id list
	 * strings are shared as references. A null source leaves this object unchanged.
	 */
	public final void copyFrom(SyncData other)
	{
		if (other != null)
		{
			this.serverId = other.serverId;
			this.revision = other.revision;
			this.active = other.active;
			this.minTime = other.minTime;
			this.maxTime = other.maxTime;
			this.mode = other.mode;
			this.interval = other.interval;
			this.tempId = other.tempId;
			this.pending = other.pending;

			if (other.idList != null)
				this.idList = other.idList;
			else
				this.idList = null;
			if (other.pairIdList != null)
				this.pairIdList = other.pairIdList;
			else
				this.pairIdList = null;
		}
	}

	public static final Parcelable.Creator<SyncData> CREATOR = new Parcelable.Creator<SyncData>()
	{
		@Override
		public final SyncData createFromParcel(Parcel source)
		{
			SyncData result = new SyncData(source);
			return result;
		}

		@Override
		public final SyncData[] newArray(int size)
		{
			return new SyncData[size];
		}
	};

}
