/*
 * Static lookup tables for two formats. The first index of indexTable and valueTable selects the
 * format (0 or 1), and selectIndices and selectValues pick entries from them by key.
 */
package com.talratec.android.tracker.protocols.TTP;

public final class TtpTables {

  public static final String codes[] =
    { "#B", "#C", "#I", "#JE", "#JA", "#PBA" };
  /**
   * Holds the same entries as codes, without "#I".
   */
  public static final String shortCodes[] = { "#B", "#C", "#JE", "#JA", "#PBA" };
  private static final int indexTable[][][] = { {
     { 2, 3, 4, 6 }, { 2, 3, 4, 5, 6, 7, 8 }, { 2, 3, 9 }, { 2, 3, 5, 10, 11 } },
     { { 2, 3 }, { 2, 3, 5 }, { 2, 3, 9 }, { 2, 3, 10 }, { 2, 3, 12 }, { 2, 3, 13 } } };
  private static final int valueTable[][][][] = {
     { { { 99998 } }, { { 99998 } }, { { 99998 } }, { { 99999 } }, { { 10005, 100010 }, { 10004, 100011 } },
       { { 99999 } }, { { 99999 } }, { { 99999 } }, { { 99998 } }, { { 10014, 100015, 100016 } },
       { { 10016, 100022, 100023, 100024, 100025, 100026, 100027, 100028 }, { 10017, 100022, 100023, 100024, 100026, 100027, 100028 } },
       { { 10018, 100007 }, { 10019, 100008 }, { 10020, 100009 } },
       { { 10021, 100018, 100019, 100020, 100021 }, { 10022, 100018, 100019, 100020, 100021 } }, { { 99998 } }, { { 99998 } }, { { 10027, 100029,
       100030 } } },

     { { { 10000 }, { 10001 } }, { { 10007 }, { 10008 }, { 10009 } }, { { 10003, 100006 } }, { { 10030 } }, { { 10004 }, { 10005 }, { 10006 } }, { { 99999 } },
       { { 99999 } }, { { 99998 } }, { { 10011, 100012, 100013, 100014 } }, { { 10014, 100015, 100016 } },
       { { 10016, 100022, 100023, 100024, 100025, 100026, 100027, 100028 }, { 10017, 100022, 100023, 100024, 100026, 100027, 100028 } },
       { { 10018, 100007 }, { 10019, 100008 }, { 10020, 100009 } },
       { { 10021, 100018, 100019, 100020, 100021 }, { 10022, 100018, 100019, 100020, 100021 } }, { { 10033, 100043, 100044 } },
       { { 10024 }, { 10025 }, { 10026 } }, { { 10027 } }, { { 99998 } }, { { 99998 } }, { { 99998 } }, { { 10031 } }, { { 99998 } }, { { 99998 } } } };

  /**
   * Maps a key to a fixed row of indexTable[fmtIndex]: 50 to row 0, 52 to 1, 62 to 2, 54 to 3, 51
   * to 4 and 57 to 5. For example, selectIndices(1, 62) returns {2, 3, 9}, and any unmatched key
   * returns a new {0, 0}.
   */
  public static int[] selectIndices(int fmtIndex, int key) {
    switch (key) {
      case 50:
        return indexTable[fmtIndex][0];
      case 51:
        return indexTable[fmtIndex][4];
      case 52:
        return indexTable[fmtIndex][1];
      case 54:
        return indexTable[fmtIndex][3];
      case 57:
        return indexTable[fmtIndex][5];
      case 62:
        return indexTable[fmtIndex][2];
    }
    return new int[] { 0, 0 };
  }

  /**
   * The key is offset by 1000, matching the codes TtpGroup.setCode produces, so key 1000 selects
   * the first entry. Format 0 has entries for keys 1000 to 1015 and format 1 for keys 1000 to
   * 1021.
   */
  public static int[][] selectValues(int fmtIndex, int key) {
    return valueTable[fmtIndex][key - 1000];
  }

  /**
   * '#' returns the char value 0 and '*' returns the char value 1; any other character returns the
   * digit character '0' (value 48).
   */
  public static char symbolToBit(final char c) {
    if (c == '#')
      return 0;
    if (c == '*')
      return 1;
    return '0';
  }
}
