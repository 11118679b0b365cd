/*
 * Extends IncomingMessage with one private int code that starts at -1.
 */
package com.talratec.android.tracker.protocols.TTP;

import com.talratec.android.tracker.protocols.IncomingMessage;

public class IncomingMessageTTP extends IncomingMessage {
    private int code = -1;
}
