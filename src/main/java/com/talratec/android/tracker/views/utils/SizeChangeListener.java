/*
 * Callback interface with one method that receives two int values.
 */
package com.talratec.android.tracker.views.utils;

public interface SizeChangeListener {
    void onSizeChanged(int w, int h);
}
