/*
 * Declares an Intent subclass that adds no constructors, fields or extras.
 */
package com.talratec.android.tracker.live.group.intents;

import android.content.Intent;

public class AddGroupBanIntent extends Intent{

}
