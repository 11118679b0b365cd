/*
 * Holds one parsed message: a sequence number and a count, start and end codes taken as positions
 * in a 64-character alphabet, and an ordered list of TtpGroup objects. Groups are added through
 * addGroup and read back through getGroups or findTerminalGroup.
 */
package com.talratec.android.tracker.protocols.TTP;

import java.util.Enumeration;
import java.util.Vector;

public final class TtpMessage {

  int marker = '0';
  private int startCode = 1;
  private int endCode = 5;
  int position = 0;
  private int sequence = -1;
  private int count = -1;
  final int kind;
  private Vector<TtpGroup> groups = new Vector<TtpGroup>();

  TtpMessage(int kind_) {
    this.kind = kind_;
  }

  public final void setStartCode(char ch) {
    // indexOf gives the character's position in the alphabet, so 'A' gives 0 and 'a' gives 26, and
    // any character outside it gives -1.
    this.startCode = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(ch);
  }

  public final void setEndCode(char ch) {
    this.endCode = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(ch);
  }

  public final void resetGroups(char ch) {
    // Discards all groups; the alphabet position is used only as the new Vector's initial
    // capacity.
    this.groups = new Vector<TtpGroup>("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(ch));
  }

  public final void setSequence(int number) {
    this.sequence = number;
  }

  public final int getSequence() {
    return this.sequence;
  }

  public final void setCount(int m) {
    this.count = m;
  }

  public final int getCount() {
    return this.count;
  }

  public final void addGroup(TtpGroup group) {
    this.groups.addElement(group);
  }

  /**
   * Scans in insertion order and returns the first group whose code is 988, or null if none
   * matches.
   */
  public final TtpGroup findTerminalGroup() {
    Enumeration<TtpGroup> iter = this.groups.elements();
    while (iter.hasMoreElements()) {
      TtpGroup group = iter.nextElement();
      if (group.getCode() == 988) {
        return group;
      }
    }
    return null;
  }

  public final Enumeration<TtpGroup> getGroups() {
    if (this.groups == null) {
      return null;
    }
    return this.groups.elements();
  }
}
