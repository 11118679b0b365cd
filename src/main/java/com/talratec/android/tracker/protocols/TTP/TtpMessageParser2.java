/*
 * Turns one framed text message into a TtpMessage made of groups of TtpValue entries. parseMessage
 * trims the text and checks its frame. It takes the character after the frame as the field
 * delimiter and splits the body on it. The first token goes to fillFields, which uses header
 * selectors from TtpTables.selectIndices. Each later token goes to parseSegment, which uses
 * selectors from TtpTables.selectValues keyed by that token's first character. Both workers walk
 * their selector array in order with a running read position, so the array order fixes where each
 * field is read; unknown selectors are skipped without moving the position. Frame and delimiter
 * mismatches return null, while charAt and substring on too-short input throw
 * StringIndexOutOfBoundsException.
 */
package com.talratec.android.tracker.protocols.TTP;

import com.talratec.android.tracker.protocols.ProtocolUtils;

import java.util.StringTokenizer;

/**
 * Has no fields and only static methods; all per-call state lives in locals and in the TtpMessage
 * being built.
 */
public final class TtpMessageParser2 {

    /**
     * Returns null when neither end of the trimmed text is '$', when the delimiter is not '*' or
     * '#', when the body yields no tokens, or when symbolToBit gives a negative kind. Example,
     * assuming none of the prefix or suffix tests match: "$*A12*B9$" has end 8 and offset 0, the
     * delimiter is '*', and the body "*A12*B9" splits into "A12" for fillFields ('A' is also
     * decoded as the marker) and "B9" for parseSegment.
     */
    public static TtpMessage parseMessage(final String message) {
        // Trimming first lets the framing checks below see the real first and last characters
        // rather than surrounding whitespace.
        String data = message.trim();

        // When the prefix test matches, the first six characters are dropped before any framing
        // check; a string shorter than six characters throws here.
        if (data.startsWith("")) {
            data = data.substring(6);
        }

        // offset is where the frame ends; the delimiter sits at offset + 1.
        int offset;
        // end starts as the index of the last character and later serves as the exclusive end of
        // the body, so that last character never reaches the tokenizer.
        int end = data.length() - 1;
        // A message is rejected only when both ends lack '$'; a '$' at either end is enough to go
        // on. An empty string throws on charAt(0) instead of returning null.
        if (data.charAt(0) != '$'
                && data.charAt(end) != '$') {
            return null;
        } else if (data.startsWith("")) {
            offset = 6;
        } else if (data.endsWith("")) {
            // A matching six-character suffix leaves the start alone and pulls the body end back
            // by six, so the suffix is cut off along with the last character.
            offset = 0;
            end -= 6;
        } else {
            offset = 0;
        }

        // The delimiter also fixes the message kind below, so it must be read before the
        // TtpMessage is built.
        final char delimiter = data.charAt(offset + 1);
        if (delimiter != '*' && delimiter != '#') {
            return null;
        }
        // StringTokenizer merges runs of delimiters and returns no empty tokens, so an empty field
        // between two delimiters disappears and every later token moves up one place.
        final StringTokenizer st1 = new StringTokenizer(data.substring(offset + 1, end), String.valueOf(delimiter));
        // No tokens means the body is empty or made only of delimiter characters.
        if (st1.countTokens() <= 0) {
            return null;
        }
        final TtpMessage result = new TtpMessage(TtpTables.symbolToBit(delimiter));
        // A negative kind from symbolToBit means the delimiter has no table entry, and the tables
        // below could not be indexed with it.
        if (result.kind < 0) {
            return null;
        }
        // Because the body starts with the delimiter at offset + 1, the character at offset + 2 is
        // the first character of the first token (unless that token came after repeated
        // delimiters). The marker must be set before selectIndices, which takes it as a key.
        result.marker = ProtocolUtils.decodeMarker(data.charAt(2 + offset));

        final String string1 = st1.nextToken();
        // The header selectors depend on both kind and marker, so different markers give the same
        // first token different layouts.
        final int[] idxs = TtpTables.selectIndices(result.kind, result.marker);
        fillFields(string1.toCharArray(), idxs, result);

        // Each remaining token becomes its own group, added in the order it appears in the
        // message.
        while (st1.hasMoreTokens()) {
            final TtpGroup group = parseSegment(st1.nextToken(), result);
            result.addGroup(group);
        }
        return result;
    }

    /**
     * Builds one group from a segment whose first character is its code. It then reads fixed-width
     * fields in the order set by the selector rows for (kind, code). counter is the shared read
     * position: each case reads relative to it and usually advances it by what it consumed, so a
     * case that does not advance makes the next selector read from the same spot. Some cases also
     * write to the parent message (setCount). Unknown selectors add nothing and leave counter
     * unchanged.
     */
    private static TtpGroup parseSegment(final String segment, final TtpMessage parent) {
        final TtpGroup group = new TtpGroup(parent.kind);
        group.setCode(segment.charAt(0));
        // Only column 0 of each selector row is read; it picks the case below.
        final int[][] idxs = TtpTables.selectValues(parent.kind, group.getCode());

        // data is a local copy so the 10027 case can shorten it for the rest of this segment
        // without touching the caller's string.
        String data = segment;
        // Starts at 1 to skip the group code at index 0.
        int counter = 1;

        for (int index = 0; index < idxs.length; index++) {
            switch (idxs[index][0]) {
                // Two five-character slots, read through decodeText. A slot that matches the
                // placeholder literal gets a fixed string entry instead of a number, and counter
                // moves by 10 whatever the slots hold.
                case 10000: {
                    if (!matchesAt(data, counter, counter + 5, "")) {
                        final int value = ProtocolUtils.decodeText(data, counter, counter + 5);
                        group.addEntry(new TtpValue(100000, 500101, value));
                    } else {
                        group.addEntry(new TtpValue(100000, 500101, "0000000"));
                    }
                    counter += 5;

                    if (!matchesAt(data, counter, counter + 5, "")) {
                        final int value = ProtocolUtils.decodeText(data, counter, counter + 5);
                        group.addEntry(new TtpValue(100001, 500101, value));
                    } else {
                        group.addEntry(new TtpValue(100001, 500101, "00000000"));
                    }
                    counter += 5;
                }
                break;

                // Five-character number that defaults to 0 when the slot matches the placeholder
                // literal.
                case 10001: {
                    int value = 0;
                    if (!matchesAt(data, counter, counter + 5, "")) {
                        value = ProtocolUtils.parseNumber(data, counter, counter + 5);
                    }
                    group.addEntry(new TtpValue(100002, 500100, value));
                    counter += 5;
                }
                break;

                // Two-character number that defaults to -1, not 0, when the slot holds the
                // placeholder, so a missing value can be told apart from a real zero.
                case 10003: {
                    int value = -1;
                    if (!matchesAt(data, counter, counter + 2, "")) {
                        value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                    }
                    group.addEntry(new TtpValue(100006, 500100, value));
                    counter += 2;
                }
                break;

                // Stores the whole segment, code character included, as a text entry and does not
                // move counter.
                case 10004: {
                    group.addEntry(new TtpValue(100034, 500103, data));
                    break;
                }

                // Three-character number, read with parseNumber and defaulting to 0.
                case 10007: {
                    int value = 0;
                    if (!matchesAt(data, counter, counter + 3, "")) {
                        value = ProtocolUtils.parseNumber(data, counter, counter + 3);
                    }
                    group.addEntry(new TtpValue(100003, 500100, value));
                    counter += 3;
                }
                break;

                // Two-character number, defaulting to 0.
                case 10008: {
                    int value = 0;
                    if (!matchesAt(data, counter, counter + 2, "")) {
                        value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                    }
                    group.addEntry(new TtpValue(100004, 500100, value));
                    counter += 2;
                }
                break;

                // Three characters read with decodeText rather than parseNumber, defaulting to 0.
                case 10009: {
                    int value = 0;
                    if (!matchesAt(data, counter, counter + 3, "")) {
                        value = ProtocolUtils.decodeText(data, counter, counter + 3);
                    }
                    group.addEntry(new TtpValue(100005, 500100, value));
                    counter += 3;
                }
                break;

                case 10011:
                    // value is declared here, but its scope runs to the end of the switch block,
                    // so the later cases share it and always assign it before reading it. When the
                    // first two characters parse to 4095, nothing is added and counter does not
                    // move.
                    int value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                    if (value != 4095) {
                        group.addEntry(new TtpValue(100012, 500101, value));
                        // The three fixed fields take 2, 1 and 5 characters: [counter, +2), [+2,
                        // +3) and [+3, +8).
                        value = ProtocolUtils.parseNumber(data, counter + 2, counter + 3);
                        group.addEntry(new TtpValue(100013, 500101, value));
                        value = ProtocolUtils.parseNumber(data, counter + 3, counter + 8);
                        group.addEntry(new TtpValue(100014, 500101, value));
                        counter += 8;
                        // The length gates 10, 11 and 12 are absolute. They line up with counter
                        // only when this case starts at counter 1: after += 8 counter is 9, so
                        // length >= 10 means index 9 exists. The first and third optional digits
                        // are stored multiplied by 100, so a '3' becomes 300.
                        if (data.length() >= 10) {
                            if (!matchesAt(data, counter, counter + 1, "")) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                                group.addEntry(new TtpValue(100036, 500101, value * 100));
                            }
                        }
                        // counter moves past each optional slot even when the slot was absent or
                        // held the placeholder, so positions stay fixed.
                        counter++;
                        if (data.length() >= 11) {
                            if (!matchesAt(data, counter, counter + 1, "")) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                                group.addEntry(new TtpValue(100037, 500101, value));
                            }
                        }
                        counter++;
                        if (data.length() >= 12) {
                            if (!matchesAt(data, counter, counter + 1, "")) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                                group.addEntry(new TtpValue(100038, 500101, value * 100));
                            }
                        }
                        counter++;
                    }
                    break;

                case 10014: {
                    // A one-character sub-type picks the layout. For 0 and 4 one more
                    // one-character field follows, with different entry ids. For 5 three
                    // two-character fields and two one-character fields follow. Any other value
                    // consumes just the sub-type.
                    value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                    if (value == 0) {
                        counter += 1;
                        if (!matchesAt(data, counter, counter + 1, "")) {
                            value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                            group.addEntry(new TtpValue(100015, 500101, value));
                        }
                        counter += 1;
                    } else if (value == 4) {
                        counter += 1;
                        if (!matchesAt(data, counter, counter + 1, "")) {
                            value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                            group.addEntry(new TtpValue(100016, 500101, value));
                        }
                        counter += 1;
                    } else if (value == 5) {
                        counter += 1;
                        // Each optional slot in the sub-type 5 layout is read only when the
                        // segment still holds its full width (length >= counter + width). counter
                        // still moves past it, so a short segment simply ends the entries early.
                        if (data.length() >= counter + 2) {
                            if (!matchesAt(data, counter, counter + 2, "")) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                                group.addEntry(new TtpValue(100031, 500101, value));
                            }
                        }
                        counter += 2;
                        if (data.length() >= counter + 2) {
                            if (!matchesAt(data, counter, counter + 2, "")) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                                group.addEntry(new TtpValue(100032, 500101, value));
                            }
                        }
                        counter += 2;
                        if (data.length() >= counter + 2) {
                            if (!matchesAt(data, counter, counter + 2, "")) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                                group.addEntry(new TtpValue(100033, 500101, value));
                            }
                        }
                        counter += 2;
                        if (data.length() >= counter + 1) {
                            if (!matchesAt(data, counter, counter + 1, "")) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                                group.addEntry(new TtpValue(100034, 500101, value));
                            }
                        }
                        counter += 1;
                        if (data.length() >= counter + 1) {
                            if (!matchesAt(data, counter, counter + 1, "")) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                                group.addEntry(new TtpValue(100035, 500101, value));
                            }
                        }
                        counter += 1;
                    } else {
                        counter += 1;
                    }
                    break;
                }

                case 10016:
                    // A three-character code picks a sub-layout. Most of them read one further
                    // character at counter + 3, and only for the letters listed; other letters add
                    // nothing. counter moves by 3, so that extra character is not consumed. A code
                    // not listed adds nothing and leaves counter unchanged.
                    value = ProtocolUtils.parseNumber(data, counter, counter + 3);
                    switch (value) {
                        case 6000:
                            // Every listed letter produces the same entry, parsed from the same
                            // single character at counter + 3.
                            switch (data.charAt(counter + 3)) {
                                case 'A':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100063, 500101, value));
                                    break;
                                case 'B':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100063, 500101, value));
                                    break;
                                case 'D':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100063, 500101, value));
                                    break;
                                case 'E':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100063, 500101, value));
                                    break;
                                case 'F':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100063, 500101, value));
                                    break;
                            }
                            counter += 3;
                            break;

                        case 6047:
                            switch (data.charAt(counter + 3)) {
                                case 'B':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100065, 500101, value));
                                    break;
                                case 'C':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100065, 500101, value));
                                    break;
                                case 'D':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100065, 500101, value));
                                    break;
                            }
                            counter += 3;
                            break;

                        case 31600:
                            switch (data.charAt(counter + 3)) {
                                case 'A':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'B':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'C':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'D':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'E':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'F':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'G':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'H':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'I':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                                case 'J':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100064, 500101, value));
                                    break;
                            }
                            counter += 3;
                            break;

                        case 32000:
                            switch (data.charAt(counter + 3)) {
                                case 'B':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100068, 500101, value));
                                    break;
                                case 'C':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100068, 500101, value));
                                    break;
                                case 'D':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100068, 500101, value));
                                    break;
                                case 'E':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100068, 500101, value));
                                    break;
                            }
                            counter += 3;
                            break;

                        case 31800:
                            // Unlike the sibling codes, this one reads the character at counter +
                            // 3 without checking which letter it is.
                            value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                            group.addEntry(new TtpValue(100077, 500101, value));
                            counter += 3;
                            break;

                        case 34050:
                            switch (data.charAt(counter + 3)) {
                                case 'A':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100066, 500101, value));
                                    break;
                                case 'B':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100066, 500101, value));
                                    break;
                                case 'C':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100066, 500101, value));
                                    break;
                                case 'D':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100066, 500101, value));
                                    break;
                                case 'E':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100066, 500101, value));
                                    break;
                            }
                            counter += 3;
                            break;

                        case 34051:
                            switch (data.charAt(counter + 3)) {
                                case 'A':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100067, 500101, value));
                                    break;
                                case 'B':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100067, 500101, value));
                                    break;
                                case 'C':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100067, 500101, value));
                                    break;
                                case 'D':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100067, 500101, value));
                                    break;
                                case 'E':
                                    value = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100067, 500101, value));
                                    break;
                            }
                            counter += 3;
                            break;

                        case 35000:
                        case 153784:
                            // 'A' sets the parent's count to 10029 and records 1. 'B' sets it to
                            // 10028 and reads a mode. Any other letter only skips the
                            // three-character code.
                            switch (data.charAt(counter + 3)) {
                                case 'A':
                                    parent.setCount(10029);
                                    group.addEntry(new TtpValue(100035, 500101, 1));
                                    counter += 3;
                                    break;

                                case 'B': {
                                    parent.setCount(10028);
                                    // Bumping counter first makes the reads below start one
                                    // character later. With counter 1: counter becomes 2, mode is
                                    // [5, 6), the next value is [6, 8), and for mode 1 or 2
                                    // another value is [8, 10) and counter ends at 8; otherwise
                                    // counter ends at 6.
                                    counter++;
                                    final int mode = ProtocolUtils.parseNumber(data, counter + 3, counter + 4);
                                    group.addEntry(new TtpValue(100035, 500101, mode));
                                    value = ProtocolUtils.parseNumber(data, counter + 4, counter + 6);
                                    group.addEntry(new TtpValue(100036, 500101, value));
                                    if (mode == 1 || mode == 2) {
                                        value = ProtocolUtils.parseNumber(data, counter + 6, counter + 8);
                                        group.addEntry(new TtpValue(100037, 500101, value));
                                        counter += 6;
                                    } else {
                                        counter += 4;
                                    }
                                    break;
                                }

                                default:
                                    counter += 3;
                                    break;
                            }
                            break;

                        case 32100:
                            // A two-character flag at [counter + 3, +5) picks one of two entry
                            // sets. When it is not 1, the flag itself is stored and three more
                            // two-character values follow, giving four entries. When it is 1, only
                            // the three following values are stored, under different ids. Either
                            // way counter moves by 9, which leaves the last two-character value
                            // unconsumed.
                            value = ProtocolUtils.parseNumber(data, counter + 3, counter + 5);
                            if (value != 1) {
                                group.addEntry(new TtpValue(100072, 500101, value));
                                value = ProtocolUtils.parseNumber(data, counter + 5, counter + 7);
                                group.addEntry(new TtpValue(100073, 500101, value));
                                value = ProtocolUtils.parseNumber(data, counter + 7, counter + 9);
                                group.addEntry(new TtpValue(100074, 500101, value));
                                value = ProtocolUtils.parseNumber(data, counter + 9, counter + 11);
                                group.addEntry(new TtpValue(100075, 500101, value));
                            } else {
                                value = ProtocolUtils.parseNumber(data, counter + 5, counter + 7);
                                group.addEntry(new TtpValue(100069, 500101, value));
                                value = ProtocolUtils.parseNumber(data, counter + 7, counter + 9);
                                group.addEntry(new TtpValue(100070, 500101, value));
                                value = ProtocolUtils.parseNumber(data, counter + 9, counter + 11);
                                group.addEntry(new TtpValue(100071, 500101, value));
                            }
                            counter += 9;
                            break;
                    }

                    break;

                case 10018:
                    // Maps the letters P, R and W to 15, 17 and 19; any other letter stores 0. One
                    // character is consumed either way.
                    value = 0;
                    if (data.charAt(counter) == 'P') {
                        value = 15;
                    } else if (data.charAt(counter) == 'R') {
                        value = 17;
                    } else if (data.charAt(counter) == 'W') {
                        value = 19;
                    }
                    counter++;
                    group.addEntry(new TtpValue(100007, 500099, value));
                    break;

                case 10019:
                    // The decoded sub-type is stored first and then picks the rest. Below 5, it
                    // gives the width of a number minus one, so sub-type 2 reads a three-character
                    // number. 5, 10, 11, 12 and 14 store the rest of the segment as text under one
                    // id; 13 and 9, and 15, do the same under two other ids. Any other sub-type
                    // stores nothing more.
                    value = ProtocolUtils.decodeChar(data.charAt(counter));
                    counter++;
                    group.addEntry(new TtpValue(100008, 500101, value));
                    if (value < 5) {
                        value++;
                        final int fieldEnd = counter + value;
                        value = ProtocolUtils.parseNumber(data, counter, fieldEnd);
                        group.addEntry(new TtpValue(100031, 500100, value));
                        counter = fieldEnd;
                    } else if (value != 5
                            && value != 10
                            && value != 11
                            && value != 12
                            && value != 14) {
                        if (value == 13 || value == 9) {
                            // The subtract-then-add leaves value equal to data.length(), so the
                            // substring is everything from counter to the end. counter is then set
                            // to the end, so any later selector in this segment has nothing left
                            // to read.
                            value = data.length() - counter;
                            value += counter;
                            String string1 = data.substring(counter, value);
                            group.addEntry(new TtpValue(100033, 500103, string1));
                            counter = value;
                        } else if (value == 15) {
                            value = data.length() - counter;
                            value += counter;
                            String string1 = data.substring(counter, value);
                            group.addEntry(new TtpValue(100032, 500103, string1));
                            counter = value;
                        }
                    } else {
                        value = data.length() - counter;
                        value += counter;
                        String string1 = data.substring(counter, value);
                        group.addEntry(new TtpValue(100038, 500103, string1));
                        counter = value;
                    }
                    break;

                case 10021: {
                    // The selector letter is stored before the switch, so it is recorded even when
                    // it is not one of D, E, F or G.
                    char ch = data.charAt(counter);
                    counter++;
                    group.addEntry(new TtpValue(100017, 500099, ch));
                    // Compares the whole segment, not just the current slot, against the literal;
                    // when they are equal an extra text entry is added.
                    if (data.equals("")) {
                        group.addEntry(new TtpValue(100021, 500099, ""));
                    }
                    // D and E read a five-character number under different ids, F decodes one
                    // character, and G skips one. The counter++ after the switch then consumes one
                    // more character in every case, including letters not listed.
                    switch (ch) {
                        case 'D':
                            value = ProtocolUtils.parseNumber(data, counter, counter + 5);
                            group.addEntry(new TtpValue(100018, 500100, value));
                            counter += 5;
                            break;
                        case 'E':
                            value = ProtocolUtils.parseNumber(data, counter, counter + 5);
                            group.addEntry(new TtpValue(100020, 500100, value));
                            counter += 5;
                            break;
                        case 'F':
                            value = ProtocolUtils.decodeChar(data.charAt(counter));
                            counter++;
                            group.addEntry(new TtpValue(100019, 500099, value));
                            break;
                        case 'G':
                            counter++;
                            break;
                    }
                    counter++;
                    break;
                }

                case 10027:
                    // A one-character type is stored first. When it is 10, the segment loses its
                    // first two characters and the whole remainder is decoded as text. Otherwise a
                    // four-character number follows at [counter + 1, +5).
                    value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                    group.addEntry(new TtpValue(100029, 500101, value));

                    if (value == 10) {
                        // This reassignment applies to every later selector for this segment, so
                        // their counter positions index into the shortened string.
                        data = data.substring(2);
                        value = ProtocolUtils.decodeText(data);
                    } else {
                        value = ProtocolUtils.parseNumber(data, counter + 1, counter + 5);
                    }
                    group.addEntry(new TtpValue(100030, 500101, value));
                    // counter moves by 5 on both paths, even though the type-10 path consumed the
                    // rest of the segment.
                    counter += 5;
                    break;

                case 10030:
                    // This case never moves counter, so the next selector reads from the same
                    // position. Sub-type 0 reads optional fields at fixed offsets, each gated on
                    // the segment length. Sub-type 2 decodes the following character. Any other
                    // sub-type adds nothing.
                    value = ProtocolUtils.decodeChar(data.charAt(counter));
                    if (value == 0) {
                        if (data.length() >= counter + 3) {
                            // The character two past counter picks which literal goes in the
                            // 100039 text entry; every branch, default included, adds exactly one
                            // entry.
                            char ch = data.charAt(counter + 2);
                            switch (ch) {
                                case 'A':
                                    String string1 = "";
                                    group.addEntry(new TtpValue(100039, 500103, string1));
                                    break;

                                case 'E':
                                case 'F':
                                case 'G':
                                    string1 = "";
                                    group.addEntry(new TtpValue(100039, 500103, string1));
                                    break;

                                case 'C':
                                    string1 = "";
                                    group.addEntry(new TtpValue(100039, 500103, string1));
                                    break;

                                case 'D':
                                    string1 = "";
                                    group.addEntry(new TtpValue(100039, 500103, string1));
                                    break;

                                case 'b':
                                    string1 = "";
                                    group.addEntry(new TtpValue(100039, 500103, string1));
                                    break;

                                case 'H':
                                    string1 = "";
                                    group.addEntry(new TtpValue(100039, 500103, string1));
                                    break;

                                case 'I':
                                    string1 = "";
                                    group.addEntry(new TtpValue(100039, 500103, string1));
                                    break;

                                default:
                                    string1 = "";
                                    group.addEntry(new TtpValue(100039, 500103, string1));
                                    break;
                            }
                        }
                        // The three gates differ. The first needs the whole [counter + 3, +5) slot
                        // present. The second needs one character beyond counter + 7. The third
                        // only needs one character beyond counter + 10, yet the read spans
                        // [counter + 10, +16).
                        if (data.length() >= counter + 5) {
                            value = ProtocolUtils.parseNumber(data, counter + 3, counter + 5);
                            group.addEntry(new TtpValue(100040, 500101, value));
                        }
                        if (data.length() > counter + 7) {
                            value = ProtocolUtils.parseNumber(data, counter + 5, counter + 7);
                            group.addEntry(new TtpValue(100041, 500101, value));
                        }
                        if (data.length() > counter + 10) {
                            value = ProtocolUtils.parseNumber(data, counter + 10, counter + 16);
                            group.addEntry(new TtpValue(100076, 500101, value));
                        }
                    } else if (value == 2) {
                        value = ProtocolUtils.decodeChar(data.charAt(counter + 1));
                        group.addEntry(new TtpValue(100077, 500101, value));
                    }
                    break;

                case 10031: {
                    // The selector letter is consumed first. For C or D, the letter itself is
                    // decoded and stored, then one decoded character and numbers of 5, 5 and 2
                    // characters follow, 13 characters in all with the letter. For E, one decoded
                    // character and a two-character number follow. Any other letter adds nothing.
                    char ch = data.charAt(counter);
                    counter++;
                    switch (ch) {
                        case 'C':
                        case 'D':
                            value = ProtocolUtils.decodeChar(ch);
                            group.addEntry(new TtpValue(100062, 500101, value));
                            value = ProtocolUtils.decodeChar(data.charAt(counter));
                            group.addEntry(new TtpValue(100042, 500101, value));
                            counter++;
                            value = ProtocolUtils.parseNumber(data, counter, counter + 5);
                            group.addEntry(new TtpValue(100043, 500101, value));
                            counter += 5;
                            value = ProtocolUtils.parseNumber(data, counter, counter + 5);
                            group.addEntry(new TtpValue(100044, 500101, value));
                            counter += 5;
                            value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                            group.addEntry(new TtpValue(100045, 500101, value));
                            counter += 2;
                            // The trailing two-character field is optional: it is read only when
                            // characters remain and is stored only when it is not zero, and
                            // counter does not move past it.
                            if (data.length() > counter) {
                                value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                                if (value != 0) {
                                    group.addEntry(new TtpValue(100061, 500101, value));
                                }
                            }
                            break;

                        case 'E':
                            ch = data.charAt(counter);
                            value = ProtocolUtils.decodeChar(ch);
                            group.addEntry(new TtpValue(100078, 500101, value));
                            counter++;
                            // counter stays on this two-character field, so a later selector would
                            // read it again.
                            value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                            group.addEntry(new TtpValue(100079, 500101, value));
                            break;
                    }
                    break;
                }

                case 10032:
                    // Reads fields of 1, 2, 1 and 2 characters and skips 2 characters before the
                    // first and 5 before the third, so counter advances 13 in total.
                    counter += 2;
                    value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                    group.addEntry(new TtpValue(100039, 500101, value));
                    counter += 1;
                    value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                    group.addEntry(new TtpValue(100040, 500101, value));
                    counter += 2;
                    counter += 5;
                    value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                    group.addEntry(new TtpValue(100041, 500101, value));
                    counter += 1;
                    value = ProtocolUtils.parseNumber(data, counter, counter + 2);
                    group.addEntry(new TtpValue(100042, 500101, value));
                    counter += 2;
                    break;

                case 10033:
                    // Two one-character numbers and then one skipped character, three characters
                    // in all.
                    value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                    group.addEntry(new TtpValue(100043, 500101, value));
                    counter += 1;
                    value = ProtocolUtils.parseNumber(data, counter, counter + 1);
                    group.addEntry(new TtpValue(100044, 500101, value));
                    counter += 1;
                    counter++;
                    break;

                case 10023:
                case 10025:
                case 10026:
                case 10017:
                    // Each of these selectors skips exactly one character without storing
                    // anything.
                    counter++;
                    break;

                case 10005:
                // These selectors consume nothing and add no entry; they only hold a place in the
                // selector order.
                case 10006:
                    break;

                case 10022:
                case 10020:
                    break;

                case 10024:
                    // Skips one character without storing anything.
                    counter++;
                    break;
            }
        }
        return group;
    }

    /**
     * Reads the header token, whose index 0 is the marker already decoded by parseMessage, so
     * offset starts at 1. Selectors 2, 3, 5 and 10 read characters at the running offset and set
     * fields directly on the parent. Selectors 12 and 13 read absolute positions across the whole
     * token and each add a new group to the parent. Those two never move offset, so a following
     * offset-based selector starts where it would have anyway.
     */
    private static void fillFields(final char[] string, final int[] idxs, final TtpMessage parent) {
        int offset = 1;
        for (int index = 0; index < idxs.length; index++) {
            switch (idxs[index]) {
                case 13:
                    // Absolute layout: index 0 is the group code, 16 is a decoded character, [17,
                    // 20) is decoded text, 20 is a decoded character, and 22 to the end is stored
                    // as text; index 21 is not read. The token needs at least 22 characters, or
                    // substring throws.
                    final String string1 = String.valueOf(string);

                    final TtpGroup group1 = new TtpGroup(parent.kind);
                    group1.setCode(string1.charAt(0));

                    System.out.println(string1.charAt(16));
                    final int value = ProtocolUtils.decodeChar(string1.charAt(16));
                    group1.addEntry(new TtpValue(100080, 500101, value));
                    final String string2 = string1.substring(17, 20);
                    System.out.println(string2);
                    group1.addEntry(new TtpValue(100081, 500101, ProtocolUtils.decodeText(string2)));
                    final char ch2 = string1.charAt(20);
                    System.out.println(ch2);
                    group1.addEntry(new TtpValue(100082, 500101, ProtocolUtils.decodeChar(ch2)));
                    final String string3 = string1.substring(22, string1.length());
                    System.out.println(string3);
                    group1.addEntry(new TtpValue(100083, 500103, string3));

                    // With no break, control falls into case 2, so a selector 13 also reads the
                    // start and end codes at offset.
                    parent.addGroup(group1);
                    // no break: processing continues with case 2
                case 2:
                    // A '0' sets both codes to '0' and consumes one character; anything else is
                    // taken as a start/end pair and consumes two. For "X0…" offset moves from 1 to
                    // 2; for "XAB…" start is 'A', end is 'B', and offset moves to 3.
                    if (string[offset] == '0') {
                        parent.setStartCode('0');
                        parent.setEndCode('0');
                        offset++;
                    } else {
                        parent.setStartCode(string[offset]);
                        parent.setEndCode(string[offset + 1]);
                        offset += 2;
                    }
                    break;
                case 3:
                    // One character is passed to resetGroups. Groups that selector 12 or 13 added
                    // earlier in this loop go through that method too.
                    parent.resetGroups(string[offset]);
                    offset++;
                    break;
                case 5:
                    // Stores the decoded character directly in the parent's position field.
                    parent.position = ProtocolUtils.decodeChar(string[offset]);
                    offset++;
                    break;
                case 10:
                    // Only A, B, C and E set a sequence (2, 3, 4, 5; there is no D); other letters
                    // leave it as it was, but the character is still consumed.
                    switch (string[offset]) {
                        case 'A':
                            parent.setSequence(2);
                            break;
                        case 'B':
                            parent.setSequence(3);
                            break;
                        case 'C':
                            parent.setSequence(4);
                            break;
                        case 'E':
                            parent.setSequence(5);
                            break;
                    }
                    offset++;
                    break;
                case 9:
                    final int marker = parent.marker;
                    break;
                case 12:
                    // Absolute layout starting after index 3: [4, 5), [5, 8), the decoded
                    // character at 8, then fields of 1, 1, 5, 3, 5, 1 and 5 characters up to index
                    // 30. Each is read with decodeText, and the five-character ones use a
                    // different type code. Indexes 1 to 3 are not read here.
                    final String string4 = String.valueOf(string);

                    final TtpGroup group2 = new TtpGroup(parent.kind);
                    group2.setCode(string4.charAt(0));
                    int decoded = ProtocolUtils.decodeText(string4.substring(4, 5));
                    group2.addEntry(new TtpValue(100046, 500101, decoded));
                    decoded = ProtocolUtils.decodeText(string4.substring(5, 8));
                    group2.addEntry(new TtpValue(100047, 500101, decoded));
                    // The raw character at index 8 is both stored in decoded form and used,
                    // undecoded, to choose the tail layout in the switch below.
                    final char ch = string4.substring(8, 9).charAt(0);
                    final int fix = ProtocolUtils.decodeChar(ch);
                    group2.addEntry(new TtpValue(100048, 500101, fix));
                    decoded = ProtocolUtils.decodeText(string4.substring(9, 10));
                    group2.addEntry(new TtpValue(100049, 500101, decoded));
                    decoded = ProtocolUtils.decodeText(string4.substring(10, 11));
                    group2.addEntry(new TtpValue(100050, 500101, decoded));
                    decoded = ProtocolUtils.decodeText(string4.substring(11, 16));
                    group2.addEntry(new TtpValue(100051, 500100, decoded));
                    decoded = ProtocolUtils.decodeText(string4.substring(16, 19));
                    group2.addEntry(new TtpValue(100052, 500101, decoded));
                    decoded = ProtocolUtils.decodeText(string4.substring(19, 24));
                    group2.addEntry(new TtpValue(100053, 500100, decoded));
                    decoded = ProtocolUtils.decodeText(string4.substring(24, 25));
                    group2.addEntry(new TtpValue(100054, 500101, decoded));
                    decoded = ProtocolUtils.decodeText(string4.substring(25, 30));
                    group2.addEntry(new TtpValue(100055, 500100, decoded));

                    // A: a five-character field, then two five-character slots handled like
                    // selector 10000 in parseSegment (placeholder gives a fixed string), then [45,
                    // 49); the token needs 49 characters. B: [30, 32), then a one-character count
                    // that adds [33, 35) only when above 0. E: [30, 35) and [35, 37). Any other
                    // character adds no tail.
                    switch (ch) {
                        case 'A':
                            decoded = ProtocolUtils.decodeText(string4.substring(30, 35));
                            group2.addEntry(new TtpValue(100059, 500101, decoded));
                            final String string7 = string4.substring(35, 45);
                            final String string5 = string7.substring(0, 5);
                            final String string6 = string7.substring(5, 10);
                            TtpValue value4;
                            TtpValue value5;
                            // Each slot here is its own five-character string, so the range [0, 5)
                            // spans the whole slot.
                            if (!matchesAt(string5, 0, 5, "")) {
                                decoded = ProtocolUtils.decodeText(string5, 0, 5);
                                value4 = new TtpValue(100000, 500101, decoded);
                            } else {
                                value4 = new TtpValue(100000, 500101, "0000000");
                            }
                            group2.addEntry(value4);
                            if (!matchesAt(string6, 0, 5, "")) {
                                decoded = ProtocolUtils.decodeText(string6, 0, 5);
                                value5 = new TtpValue(100001, 500101, decoded);
                            } else {
                                value5 = new TtpValue(100001, 500101, "00000000");
                            }
                            group2.addEntry(value5);
                            decoded = ProtocolUtils.decodeText(string4.substring(45, 49));
                            group2.addEntry(new TtpValue(100060, 500101, decoded));
                            break;
                        case 'B':
                            decoded = ProtocolUtils.decodeText(string4.substring(30, 32));
                            group2.addEntry(new TtpValue(100056, 500101, decoded));
                            decoded = ProtocolUtils.decodeText(string4.substring(32, 33));
                            group2.addEntry(new TtpValue(100057, 500101, decoded));
                            if (decoded > 0) {
                                decoded = ProtocolUtils.decodeText(string4.substring(33, 35));
                                group2.addEntry(new TtpValue(100058, 500101, decoded));
                            }
                            break;
                        case 'E':
                            decoded = ProtocolUtils.decodeText(string4.substring(30, 35));
                            group2.addEntry(new TtpValue(100059, 500101, decoded));
                            decoded = ProtocolUtils.decodeText(string4.substring(35, 37));
                            group2.addEntry(new TtpValue(100012, 500101, decoded));

                            break;
                    }
                    parent.addGroup(group2);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns true when every character of string in [start, end) equals the character at the same
     * index of test. It returns false as soon as test or string runs out first. An empty range
     * (end <= start) returns true without looking at either string, and characters of test beyond
     * the range length are ignored. Example: ("X12345", 1, 6, "12345") is true, while the same
     * range against "1234" is false at index 4.
     */
    private static boolean matchesAt(final String string, final int start, final int end, final String test) {

        for (int index = 0; index < end - start; index++) {
            // Checking test's length before charAt turns a too-short test into a mismatch instead
            // of an exception.
            if (index >= test.length()) {
                return false;
            }
            int position = start + index;
            // A range that runs past the end of string counts as a mismatch, so callers may probe
            // slots near the end of a short segment without a bounds check.
            if (position >= string.length()) {
                return false;
            }
            if (string.charAt(position) != test.charAt(index)) {
                return false;
            }
        }
        return true;
    }
}
