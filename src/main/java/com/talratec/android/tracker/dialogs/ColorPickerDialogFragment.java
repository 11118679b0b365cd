/*
 * Shows an HSV color picker dialog: a vertical hue strip with a cursor image and a
 * saturation/brightness square with a target image. Both are positioned by RelativeLayout margins.
 * One shared hsv array holds the working color. Touch listeners update it, move the markers and
 * repaint the new-color swatch. A one-shot layout listener places the markers once sizes are
 * known. The OK button hands getSelectedColor to the callback. The callback survives fragment
 * recreation through a static holder that onSaveInstanceState fills and onCreateDialog reads back.
 */
package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.views.ColorPickerSquare;

/**
 * The ColorPickerDialogFragment class defines a basic color picker dialog
 * for use in an app. {@link #newInstance(int)} is used to get a new dialog.
 */

public final class ColorPickerDialogFragment extends DialogFragment {
    /**
     * One process-wide slot for the callback across recreation. It holds a single listener, so
     * whichever picker saved state last decides what a restored picker gets.
     */
    private final static class ColorListenerHolder {
        private static ColorListenerHolder instance;
        private ColorPickerCallback listener;

        /**
         * Created lazily on first use.
         */
        static ColorListenerHolder getInstance() {
            if (instance == null) {
                instance = new ColorListenerHolder();
            }
            return instance;
        }

        final ColorPickerCallback getListener() {
            return listener;
        }

        final void setListener(final ColorPickerCallback listener) {
            this.listener = listener;
        }
    }

    /** The callback to be used when a color is selected. */
    public interface ColorPickerCallback {
        /** Called with the chosen color when the positive button is pressed. */
        public void onColorSelected(final int color);
    }

    /**
     * Kept so the getDialog override can return the dialog built in onCreateDialog.
     */
    private AlertDialog       dialog;

    private ColorPickerSquare satBriView;
    private ImageView         cursor;

    private View              newColorView;

    private View              hueView;

    private View              oldColorView;

    private ColorPickerCallback listener;

    private ImageView target;

    private ViewGroup viewContainer;

    private View overlayView;

    private final boolean hasAlpha = false;

    private ImageView alphaCursor;

    private ImageView alphaCheckered;

    /**
     * Working color: hue in degrees from 0 up to but not including 360, then saturation and value
     * from 0 to 1. It is read and written by both touch listeners, the layout listener and
     * getSelectedColor.
     */
    private final float[] hsv = new float[3];

    /**
     * -1 marks "no color yet". It is also the int value of opaque white, so a saved color is
     * looked up by its key rather than compared with -1.
     */
    private int alpha, color = -1;

    public ColorPickerDialogFragment() {

    }

    /**
     * Creates a new ColorPickerDialogFragment with the options already set.
     * 
     * @param initialColor
     *            The color that the dialog will start with when it is opened.
     * @return The new instance as specified.
     */
    public static ColorPickerDialogFragment newInstance(final int initialColor) {
        final ColorPickerDialogFragment alertDialog = new ColorPickerDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("color", initialColor);
        // Back presses and outside touches don't close the dialog; only its buttons do.
        alertDialog.setCancelable(false);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    /**
     * Sets the callback that receives the selected color.
     * 
     * @param listener
     *            The callback that will be used when events happen such as when
     *            a color is selected.
     */
    public final void setListener(final ColorPickerCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        // The listener is parked in the static holder instead of the bundle. The current selection
        // is saved so a recreated dialog resumes from it rather than from the initial color.
        ColorListenerHolder.getInstance().setListener(listener);
        savedInstanceState.putInt("color", getSelectedColor());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        
        // Restoring reads the listener back only when there is saved state; a fresh fragment
        // relies on setListener.
        if (savedInstanceState != null) {
            listener = ColorListenerHolder.getInstance().getListener();
            color = savedInstanceState.getInt("color");
        }

        // onSaveInstanceState always writes the color key, so the argument color is used only on
        // first creation.
        if (savedInstanceState == null || !savedInstanceState.containsKey("color")) {
            color = getArguments().getInt("color");
        }

        // Forces the top byte to 0xff, e.g. 0x00336699 becomes 0xff336699. As a result alpha below
        // is 255 and every selected color is opaque.
        color |= 0xff000000;

        Color.colorToHSV(color, hsv);

        alpha = Color.alpha(color);

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null);
        hueView = dialogView.findViewById(R.id.color_picker_viewHue);
        satBriView = (ColorPickerSquare) dialogView.findViewById(R.id.color_picker_viewSatBri);
        cursor = (ImageView) dialogView.findViewById(R.id.color_picker_cursor);
        oldColorView = dialogView.findViewById(R.id.color_picker_oldColor);
        newColorView = dialogView.findViewById(R.id.color_picker_newColor);
        target = (ImageView) dialogView.findViewById(R.id.color_picker_target);
        viewContainer = (ViewGroup) dialogView.findViewById(R.id.color_picker_viewContainer);
        overlayView = dialogView.findViewById(R.id.color_picker_overlay);
        alphaCursor = (ImageView) dialogView.findViewById(R.id.color_picker_alphaCursor);
        alphaCheckered = (ImageView) dialogView.findViewById(R.id.color_picker_alphaCheckered);

        overlayView.setVisibility(View.GONE);
        alphaCursor.setVisibility(View.GONE);
        alphaCheckered.setVisibility(View.GONE);
        satBriView.setHue(hsv[0]);

        // The old swatch shows the argument color exactly as passed, even after recreation. The
        // new swatch shows the opaque working color.
        oldColorView.setBackgroundColor(getArguments().getInt("color"));
        newColorView.setBackgroundColor(color);

        hueView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                // Down, move and up all update the hue; any other action returns false and changes
                // nothing.
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

                    float y = event.getY();

                    if (y < 0.f) {
                        y = 0.f;
                    }

                    if (y > (hueView.getMeasuredHeight())) {
                        y = hueView.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
                    }

                    // Top maps to 360 and bottom toward 0. With height 200, y = 50 gives 360 - 1.8
                    // * 50 = 270.
                    float hue = 360.f - 360.f / hueView.getMeasuredHeight() * y;

                    // 360 is the same hue as 0, so the top edge folds back into the 0-to-under-360
                    // range.
                    if (hue == 360.f) {
                        hue = 0.f;
                    }

                    hsv[0] = hue;
                    satBriView.setHue(hsv[0]);
                    // Inverse of the mapping above: hue 270 with height 200 gives 200 - 270 * 200
                    // / 360 = 50. Hue 0 gives the full height, which is replaced by 0, so the
                    // cursor sits at the top for red.
                    final float newCursor = hueView.getMeasuredHeight() - (hsv[0] * hueView.getMeasuredHeight()) / 360.f;
                    float newTarget = 0;

                    if (newCursor != hueView.getMeasuredHeight()) {
                        newTarget = newCursor;
                    }

                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
                    // Margins are measured inside the container's padding, so the padding is
                    // subtracted. Half the cursor's size is also subtracted to center it,
                    // horizontally on the strip's left edge.
                    layoutParams.leftMargin = (int) ((double) hueView.getLeft() - Math.floor(cursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
                    layoutParams.topMargin = (int) ((double) (hueView.getTop() + newTarget) - Math.floor(cursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
                    cursor.setLayoutParams(layoutParams);
                    newColorView.setBackgroundColor(getSelectedColor());

                    // Fades from the current color at the top to fully transparent at the bottom.
                    final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.HSVToColor(hsv), 0 });

                    overlayView.setBackgroundDrawable(gradient);

                    return true;
                }
                return false;
            }
        });

        satBriView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

                    float x = event.getX();
                    float y = event.getY();

                    // Clamps the touch point to the square, so drags outside it pin the color at
                    // the nearest edge.
                    if (x < 0.f) {
                        x = 0.f;
                    }
                    if (x > satBriView.getMeasuredWidth()) {
                        x = satBriView.getMeasuredWidth();
                    }
                    if (y < 0.f) {
                        y = 0.f;
                    }
                    if (y > satBriView.getMeasuredHeight()) {
                        y = satBriView.getMeasuredHeight();
                    }

                    // Saturation rises left to right and value falls top to bottom. In a 300x300
                    // square, x = 150 and y = 75 give saturation 0.5 and value 0.75.
                    hsv[1] = 1.f / satBriView.getMeasuredWidth() * x;
                    hsv[2] = 1.f - 1.f / satBriView.getMeasuredHeight() * y;

                    // Position is recomputed from hsv, the same way the layout listener does it,
                    // so both place the target identically.
                    final float newX = hsv[1] * satBriView.getMeasuredWidth(), newY = (1.f - hsv[2]) * satBriView.getMeasuredHeight();

                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
                    layoutParams.leftMargin = (int) ((double) (satBriView.getLeft() + newX) - Math.floor(target.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
                    layoutParams.topMargin = (int) ((double) (satBriView.getTop() + newY) - Math.floor(target.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
                    target.setLayoutParams(layoutParams);

                    newColorView.setBackgroundColor(getSelectedColor());

                    return true;
                }
                return false;
            }
        });

        // Reports the color built from hsv and alpha at the moment of the click; with no listener
        // set, the choice is dropped.
        dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onColorSelected(getSelectedColor());
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    final ColorPickerCallback callback = listener;
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    final ColorPickerCallback callback = listener;
                }
            }
        }).setTitle(getActivity().getString(R.string.general_change_color)).create();

        // Zero spacing puts the picker view flush with the dialog's content edges.
        dialog.setView(dialogView, 0, 0, 0, 0);

        // Measured sizes and view positions are zero until layout runs. Markers are therefore
        // placed on the first global layout, using the initial or restored hsv.
        final ViewTreeObserver observer = dialogView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                {
                    // Same hue-to-offset mapping as in the hue touch listener, including hue 0
                    // placing the cursor at the top.
                    final float newCursor = hueView.getMeasuredHeight() - (hsv[0] * hueView.getMeasuredHeight()) / 360.f;
                    float newTarget = 0;
                    if (newCursor != hueView.getMeasuredHeight()) {
                        newTarget = newCursor;
                    }
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
                    layoutParams.leftMargin = (int) ((double) hueView.getLeft() - Math.floor(cursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
                    layoutParams.topMargin = (int) ((double) (hueView.getTop() + newTarget) - Math.floor(cursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
                    cursor.setLayoutParams(layoutParams);
                }

                {
                    // Same saturation/value-to-offset mapping as in the square's touch listener.
                    final float newX = hsv[1] * satBriView.getMeasuredWidth(), newY = (1.f - hsv[2]) * satBriView.getMeasuredHeight();

                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
                    layoutParams.leftMargin = (int) ((double) (satBriView.getLeft() + newX) - Math.floor(target.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
                    layoutParams.topMargin = (int) ((double) (satBriView.getTop() + newY) - Math.floor(target.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
                    target.setLayoutParams(layoutParams);
                }

                // Removed after the first run, so later layouts can't move the markers back from
                // where touches put them.
                dialogView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        return dialog;
    }

    /**
     * Takes the RGB bits from hsv and puts alpha in the top byte. Since & binds tighter than |,
     * alpha 255 with RGB 0x336699 gives 0xff336699.
     */
    private int getSelectedColor() {
        return Color.HSVToColor(hsv) & 0x00ffffff | alpha << 24;
    }

    /**
     * Returns this fragment's own dialog field; it is null until onCreateDialog has run.
     */
    @Override
    public final Dialog getDialog() {
        return dialog;
    }
}
