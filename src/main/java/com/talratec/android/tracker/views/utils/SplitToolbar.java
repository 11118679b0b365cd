/*
 * Toolbar that stretches its action menu: when an ActionMenuView child is added through
 * addView(View, LayoutParams), its layout width is forced to MATCH_PARENT before the normal add,
 * so the menu spans the toolbar's width.
 */
package com.talratec.android.tracker.views.utils;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SplitToolbar extends Toolbar {
    public SplitToolbar(Context context) {
        super(context);
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        final boolean nested = (child instanceof ActionMenuView);
        if (nested) {
            // The caller's params object itself is changed; children of other types are added with
            // their params untouched.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        super.addView(child, params);
    }
}
