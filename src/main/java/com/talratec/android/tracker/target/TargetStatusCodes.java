/*
 * Holds fixed int code arrays; interface fields are implicitly public static final, but array
 * elements can still be changed.
 */
package com.talratec.android.tracker.target;

public interface TargetStatusCodes {
    int[] MODE_IDS = new int[] {
			0, 3, 1
	};

    int[] LEVEL_IDS = new int[] {
			1, 2, 3, 4
	};

    int[] SPEED_IDS = new int[] {
			12, 9, 1, 3, 4, 10, 6, 7, 8, 5
	};

    int[] STATUS_IDS = new int[] {
			32, 26, 22, 21, 20, 23, 29, 27, 28, 24, 25, 31
	};
}
