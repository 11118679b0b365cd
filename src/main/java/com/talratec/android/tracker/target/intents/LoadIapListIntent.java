/*
 * Declares an Intent subclass that sets no component, action or extras.
 */
package com.talratec.android.tracker.target.intents;

import android.content.Intent;

public class LoadIapListIntent extends Intent {
}
