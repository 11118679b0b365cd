package com.talratec.android.tracker.target.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A live group as stored in the groups table: the live group id and name, its display label, the
 * admin password and two id lists, the member device ids (memberIds column) and the local target
 * ids of the group's targets (targetIds column). The hidden flag is the groupsubscribed column;
 * the subscription choice itself lives in shared preferences.
 */
public class Group implements Parcelable {

  private int index = -1;
  private int groupId = -1;
  private String name = null;
  private String label = null;
  private String code = null;
  private String key = null;
  private long timestamp = -1;
  private long updatedTime = -1;
  private String sequence = "-1";
  private int userType = -1;
  private boolean hidden = false;
  private ArrayList<Integer> members = new ArrayList<Integer>();
  private ArrayList<Integer> targetIds = new ArrayList<Integer>();

  private SharedPreferences prefs;

  public Group() {
  }

  /**
   * A group known only by name and its id text; an id that is not a number leaves the id -1.
   */
  public Group(String name, String groupId) {
    this.name = name;
    try {
      this.groupId = Integer.parseInt(groupId);
    } catch (NumberFormatException ignored) {
    }
  }

  /**
   * A group read from the groups table, arguments in column order.
   */
  public Group(int index, String name, String label, String code, long timestamp, int groupId,
      String key, long updatedTime, int sequence, String targetIdsJson, String memberIdsJson) {
    this.index = index;
    this.name = name;
    this.label = label;
    this.code = code;
    this.timestamp = timestamp;
    this.groupId = groupId;
    this.key = key;
    this.updatedTime = updatedTime;
    this.sequence = String.valueOf(sequence);
    this.targetIds = parseIds(targetIdsJson);
    this.members = parseIds(memberIdsJson);
  }

  /**
   * Fields are read in the order writeToParcel writes them.
   */
  private Group(Parcel parcel) {
    index = parcel.readInt();
    groupId = parcel.readInt();
    name = parcel.readString();
    label = parcel.readString();
    code = parcel.readString();
    key = parcel.readString();
    timestamp = parcel.readLong();
    updatedTime = parcel.readLong();
    sequence = parcel.readString();
    userType = parcel.readInt();
    hidden = parcel.readInt() == 1;
    parcel.readList(members, Integer.class.getClassLoader());
    parcel.readList(targetIds, Integer.class.getClassLoader());
  }

  public static final Creator<Group> CREATOR = new Creator<Group>() {
    @Override
    public Group createFromParcel(Parcel source) {
      return new Group(source);
    }

    @Override
    public Group[] newArray(int size) {
      return new Group[size];
    }
  };

  /**
   * A null, empty or malformed JSON array gives an empty list; entries that are not numbers are
   * skipped.
   */
  private static ArrayList<Integer> parseIds(String json) {
    ArrayList<Integer> ids = new ArrayList<Integer>();
    if (json == null || json.isEmpty()) {
      return ids;
    }
    try {
      JSONArray array = new JSONArray(json);
      for (int i = 0; i < array.length(); i++) {
        if (!array.isNull(i)) {
          try {
            ids.add(array.getInt(i));
          } catch (JSONException ignored) {
          }
        }
      }
    } catch (JSONException ignored) {
    }
    return ids;
  }

  private static String toJson(ArrayList<Integer> ids) {
    JSONArray array = new JSONArray();
    for (Integer id : ids) {
      array.put(id);
    }
    return array.toString();
  }

  /**
   * Local row id in the groups table; -1 until the group has been stored.
   */
  public final int getIndex() {
    return index;
  }

  public final void setIndex(int index) {
    this.index = index;
  }

  /**
   * The live group id.
   */
  public final int getGroupId() {
    return groupId;
  }

  public final int getId() {
    return groupId;
  }

  /**
   * The group number of the group response, the same id as getGroupId.
   */
  public final int getGroupNumber() {
    return groupId;
  }

  public final void setGroupNumber(int groupNumber) {
    this.groupId = groupNumber;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  /**
   * The display name of the group.
   */
  public final String getLabel() {
    return label;
  }

  public final String getTitle() {
    return label;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final void setDisplayName(String displayName) {
    this.label = displayName;
  }

  /**
   * The admin password of the group.
   */
  public final String getCode() {
    return code;
  }

  public final void setCode(String code) {
    this.code = code;
  }

  /**
   * The group location given by the group response, stored as the description.
   */
  public final String getKey() {
    return key;
  }

  public final void setLocation(String location) {
    this.key = location;
  }

  /**
   * The latest data number of the group response.
   */
  public final long getTimestamp() {
    return timestamp;
  }

  public final void setLatestDataNumber(long latestDataNumber) {
    this.timestamp = latestDataNumber;
  }

  /**
   * The latest shared task id of the group response.
   */
  public final long getUpdatedTime() {
    return updatedTime;
  }

  public final void setLatestSharedTaskId(long latestSharedTaskId) {
    this.updatedTime = latestSharedTaskId;
  }

  /**
   * The nickname number of the group response, kept as text; the database stores it as a number,
   * so it must be numeric ("-1" until set).
   */
  public final String getSequence() {
    return sequence;
  }

  public final void setNicknameNumber(String nicknameNumber) {
    this.sequence = nicknameNumber;
  }

  public final void setUserType(int userType) {
    this.userType = userType;
  }

  public final boolean isHidden() {
    return hidden;
  }

  public final void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * 1 when hidden, otherwise 0, as stored in the database.
   */
  public final int getHiddenFlag() {
    return hidden ? 1 : 0;
  }

  /**
   * Live device ids of the group members.
   */
  public final ArrayList<Integer> getMembers() {
    return members;
  }

  public final int getMemberCount() {
    return members.size();
  }

  /**
   * Local target ids of the group's targets.
   */
  public final ArrayList<Integer> getMemberIds() {
    return targetIds;
  }

  public final String toMemberIdsJson() {
    return toJson(members);
  }

  public final String toTargetIdsJson() {
    return toJson(targetIds);
  }

  /**
   * The key holds the live group id; groups count as subscribed until false has been saved.
   */
  public final boolean isSubscribed(Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
    }
    return prefs.getBoolean("groupSubscribe_" + groupId, true);
  }

  public final void saveSubscribe(boolean isSubscribed, Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("groupSubscribe_" + groupId, isSubscribed);
    editor.apply();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(index);
    dest.writeInt(groupId);
    dest.writeString(name);
    dest.writeString(label);
    dest.writeString(code);
    dest.writeString(key);
    dest.writeLong(timestamp);
    dest.writeLong(updatedTime);
    dest.writeString(sequence);
    dest.writeInt(userType);
    dest.writeInt(hidden ? 1 : 0);
    dest.writeList(members);
    dest.writeList(targetIds);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
