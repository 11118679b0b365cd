package com.talratec.android.tracker.target.group;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One member row ("2;...") of a group response. The user id is the member's live device id and
 * is read back as getPriority.
 */
public class GroupMemberData implements Parcelable {

  private int groupNicknameNumber = -1;
  private int latestDataNumber = -1;
  private int userId = -1;
  private String username = null;
  private String nickname = null;
  private int status = -1;
  private String roleName = null;

  public GroupMemberData() {
  }

  /**
   * Fields are read in the order writeToParcel writes them.
   */
  private GroupMemberData(Parcel parcel) {
    groupNicknameNumber = parcel.readInt();
    latestDataNumber = parcel.readInt();
    userId = parcel.readInt();
    username = parcel.readString();
    nickname = parcel.readString();
    status = parcel.readInt();
    roleName = parcel.readString();
  }

  public static final Creator<GroupMemberData> CREATOR = new Creator<GroupMemberData>() {
    @Override
    public GroupMemberData createFromParcel(Parcel source) {
      return new GroupMemberData(source);
    }

    @Override
    public GroupMemberData[] newArray(int size) {
      return new GroupMemberData[size];
    }
  };

  /**
   * The member's device id, as set by setUserId; -1 when the row had none.
   */
  public final int getPriority() {
    return userId;
  }

  /** The number of the group the row belongs to. */
  public final int getGroupNicknameNumber() {
    return groupNicknameNumber;
  }

  /** The member's status in the group: its membership flag (1 an admin, 4 banned). */
  public final int getStatus() {
    return status;
  }

  public final void setGroupNicknameNumber(int groupNicknameNumber) {
    this.groupNicknameNumber = groupNicknameNumber;
  }

  public final void setLatestDataNumber(int latestDataNumber) {
    this.latestDataNumber = latestDataNumber;
  }

  public final void setUserId(int userId) {
    this.userId = userId;
  }

  public final void setUsername(String username) {
    this.username = username;
  }

  public final void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  public final void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(groupNicknameNumber);
    dest.writeInt(latestDataNumber);
    dest.writeInt(userId);
    dest.writeString(username);
    dest.writeString(nickname);
    dest.writeInt(status);
    dest.writeString(roleName);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
