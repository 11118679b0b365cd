/*
 * Plain Intent subtype with only the implicit constructor, no action and no extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Intent;

public class VerificationCodeIntent extends Intent {
}
