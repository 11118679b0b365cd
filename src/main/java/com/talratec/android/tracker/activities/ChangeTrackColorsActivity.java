/*
 * Lets the user change a target's track fill and stroke colors, either with a color picker dialog
 * or with one of six preset pairs. onCreate looks the target up through the application's
 * TargetService by the "targetId" extra and finishes if it gets none. Each change is written
 * straight onto that shared target object, and then the UpdateTargetData service is started with
 * only the target ID. The preview rectangle is redrawn right after a preset click, and otherwise
 * whenever the window regains focus, which is what happens when a picker dialog closes.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.dialogs.ColorPickerDialogFragment;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.views.TrackRectangleView;

/**
 * Activity for changing track rectangle colors.
 *
 */
public class ChangeTrackColorsActivity extends BaseFragmentActivity  implements View.OnClickListener
{
    /** Predefined track colors. */
    private final String[][] presetColors = { {"#663380", "#00FFCC"}, {"#213100", "#FF6CDA"}, 
            {"#4C4C00", "#FFFF4D"}, {"#1F1F4C", "#FF5C33"}, {"#000066", "#4DFF4D"}, {"#4C0000", "#FF3300"} }; 
    
    /** Inline color button. */
    private Button inlineColorButton = null;
    /** Outline color button. */
    private Button outlineColorButton = null;
    
    /** Target to which track belongs to. */
    private BaseTarget target = null;
    
    /** Table of preset color buttons. */
    private TableLayout colorTable = null;
    /** Preset color button row 1. */
    private TableRow presetRow1 = null;
    /** Preset color button row 2. */
    private TableRow presetRow2 = null;
    /** Preset color button 1. */
    private Button presetButton1 = null;
    /** Preset color button 2. */
    private Button presetButton2 = null;    
    /** Preset color button 3. */
    private Button presetButton3 = null;
    /** Preset color button 4. */
    private Button presetButton4 = null;
    /** Preset color button 5. */
    private Button presetButton5 = null;  
    /** Preset color button 6. */
    private Button presetButton6 = null;
 
    
    /**
     * Finishes at once if the target service is gone or no target is found; a missing targetId is
     * requested as -1 and leaves target to the service lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.change_track_color);
        
        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        
        toolbar.showOverflowMenu();
        final ActionBar ab = getSupportActionBar();
        // The Up arrow this enables is handled in onOptionsItemSelected, which returns to the
        // target editor.
        ab.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.general_track_color); 

        inlineColorButton = (Button)findViewById(R.id.change_inline_color);
        inlineColorButton.setOnClickListener(this);
        
        outlineColorButton = (Button)findViewById(R.id.change_outline_color);
        outlineColorButton.setOnClickListener(this);               

        // Predefined colors
        colorTable = (TableLayout)findViewById(R.id.change_track_color_table_layout);
        // Rows are looked up inside the table and each preset button inside its row: buttons 1 to
        // 3 are in row 1 and buttons 4 to 6 in row 2. onClick tells them apart by view ID alone,
        // so the rows matter only for this lookup.
        presetRow1 = (TableRow)colorTable.findViewById(R.id.change_track_color_table_row_1); 
        presetRow2 = (TableRow)colorTable.findViewById(R.id.change_track_color_table_row_2);
        presetButton1 = (Button)presetRow1.findViewById(R.id.track_color_rect_small_1);
        presetButton1.setClickable(true);
        presetButton1.setOnClickListener(this);
        presetButton2 = (Button)presetRow1.findViewById(R.id.track_color_rect_small_2);
        presetButton2.setClickable(true);
        presetButton2.setOnClickListener(this);
        presetButton3 = (Button)presetRow1.findViewById(R.id.track_color_rect_small_3);
        presetButton3.setClickable(true);
        presetButton3.setOnClickListener(this);
        presetButton4 = (Button)presetRow2.findViewById(R.id.track_color_rect_small_4);
        presetButton4.setClickable(true);
        presetButton4.setOnClickListener(this);
        presetButton5 = (Button)presetRow2.findViewById(R.id.track_color_rect_small_5);
        presetButton5.setClickable(true);
        presetButton5.setOnClickListener(this); 
        presetButton6 = (Button)presetRow2.findViewById(R.id.track_color_rect_small_6);
        presetButton6.setClickable(true);
        presetButton6.setOnClickListener(this);
        
        // The service is read from the application object and may be null; target then stays null
        // and the check below ends the activity.
        TargetService service = TRSWApplication.getTargetService();
        if (service != null)
        {        
            // The target may be null if no target has this ID; the activity then finishes
            // below.
            target = service.findTargetById(getIntent().getIntExtra("targetId", -1));
        }
        if (target == null)
        {
            finish();
        }
    }    
    
    /*
     * Set track rectangle colors.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Acting only on gaining focus covers first display and the return from a color picker.
        // The picker callbacks never touch the preview themselves, so this is where their new
        // colors first appear.
        if (hasFocus)
        {
            // The preview view is looked up on every call rather than kept in a field; it takes
            // fill first, then stroke, in the same order as setColors.
            TrackRectangleView trackView = (TrackRectangleView)findViewById(R.id.track_color_rect);
            trackView.setColors(target.getFillColor(), target.getStrokeColor());
        }
    }
    
    
    /**
     * Home navigates back to the target editor.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        case android.R.id.home:
        {
            // Back to edit target activity. Pass target ID to edit activity
            Intent targetEditorIntent = new Intent(getApplicationContext(), TargetEditorActivity.class);
            // The editor gets the same target ID back so that it reopens that target.
            targetEditorIntent.putExtra("targetId", target.getTargetId());
            targetEditorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // finish() is not called here. If an editor instance is already in the task,
            // FLAG_ACTIVITY_CLEAR_TOP closes this activity along with anything else above it.
            startActivity(targetEditorIntent);
            return true;
        }
        default: 
        {
            return super.onOptionsItemSelected(item);
        }
        }
    }
    
    
    /**
     * Button listeners for color view change activity. 
     */
    @Override
    public void onClick(View v) 
    {
        // Dispatch is by view ID only. Just the eight IDs wired in onCreate are handled, and a
        // click from any other view does nothing.
        int buttonId = v.getId();
        if (buttonId == R.id.change_inline_color) 
        {
            // The picker starts from the current fill color, which is the first argument of
            // setColors.
            ColorPickerDialogFragment colorFragment = ColorPickerDialogFragment.newInstance(target.getFillColor());
            colorFragment.setListener(new ColorPickerDialogFragment.ColorPickerCallback() 
            {  
                @Override
                public final void onColorSelected(int color)
                {
                    // Only the fill changes; the stroke is read back and passed through unchanged.
                    // The target is changed in memory before the update service is started with
                    // its ID.
                    target.setColors(color, target.getStrokeColor());

                    // Save changed target and update local target database.
                    startService(new UpdateTargetData(ChangeTrackColorsActivity.this, target.getTargetId()));
                }
            });
            
            // Both pickers use the same fragment tag, "pickColorDialog".
            showFragmentOrDefer(colorFragment, "pickColorDialog");
        }
        else if (buttonId == R.id.change_outline_color) 
        {
            // This mirrors the inline branch: the picker starts from the stroke color, and its
            // callback keeps the fill and replaces only the stroke.
            ColorPickerDialogFragment colorFragment = ColorPickerDialogFragment.newInstance(target.getStrokeColor());
            colorFragment.setListener(new ColorPickerDialogFragment.ColorPickerCallback() 
            {  
                @Override
                public final void onColorSelected(int color)
                {
                    target.setColors(target.getFillColor(), color);

                    // Save changed target and update local target database.
                    startService(new UpdateTargetData(ChangeTrackColorsActivity.this, target.getTargetId()));
                }
            });
            
            showFragmentOrDefer(colorFragment, "pickColorDialog");
        }
        else if(buttonId == R.id.track_color_rect_small_1)
        {
            // Row 0 of presetColors holds fill then stroke. Color.parseColor reads a six-digit
            // "#RRGGBB" string as an opaque color, so "#663380" becomes 0xFF663380 and "#00FFCC"
            // becomes 0xFF00FFCC.
            target.setColors(Color.parseColor(presetColors[0][0]), Color.parseColor(presetColors[0][1]));

            // Save changed target and update local target database.
            startService(new UpdateTargetData(ChangeTrackColorsActivity.this, target.getTargetId()));
            
            // A preset click opens no dialog, so window focus never changes and
            // onWindowFocusChanged will not run. The preview therefore has to be redrawn here from
            // the target's new colors.
            TrackRectangleView trackView = (TrackRectangleView)findViewById(R.id.track_color_rect);
            trackView.setColors(target.getFillColor(), target.getStrokeColor());
        }
        else if (buttonId == R.id.track_color_rect_small_2) 
        {            
            // Preset button k uses row k-1 of presetColors; here that is row 1, fill first and
            // stroke second.
            target.setColors(Color.parseColor(presetColors[1][0]), Color.parseColor(presetColors[1][1]));

            // Save changed target and update local target database.
            startService(new UpdateTargetData(ChangeTrackColorsActivity.this, target.getTargetId()));
            
            TrackRectangleView trackView = (TrackRectangleView)findViewById(R.id.track_color_rect);
            trackView.setColors(target.getFillColor(), target.getStrokeColor());
        }
        else if (buttonId == R.id.track_color_rect_small_3) 
        {            
            // Same steps as the first preset, with row 2 of the table.
            target.setColors(Color.parseColor(presetColors[2][0]), Color.parseColor(presetColors[2][1]));

            // Save changed target and update local target database.
            startService(new UpdateTargetData(ChangeTrackColorsActivity.this, target.getTargetId()));
            
            TrackRectangleView trackView = (TrackRectangleView)findViewById(R.id.track_color_rect);
            trackView.setColors(target.getFillColor(), target.getStrokeColor());
        }
        else if (buttonId == R.id.track_color_rect_small_4) 
        {            
            // Row 3: button 4 is the first of the buttons that onCreate takes from the second
            // table row.
            target.setColors(Color.parseColor(presetColors[3][0]), Color.parseColor(presetColors[3][1]));

            // Save changed target and update local target database.
            startService(new UpdateTargetData(ChangeTrackColorsActivity.this, target.getTargetId()));
            
            TrackRectangleView trackView = (TrackRectangleView)findViewById(R.id.track_color_rect);
            trackView.setColors(target.getFillColor(), target.getStrokeColor());
        } 
        else if (buttonId == R.id.track_color_rect_small_5) 
        {            
            // Row 4, handled with the same set, update and redraw steps as every other preset.
            target.setColors(Color.parseColor(presetColors[4][0]), Color.parseColor(presetColors[4][1]));

            // Save changed target and update local target database.
            startService(new UpdateTargetData(ChangeTrackColorsActivity.this, target.getTargetId()));
            
            TrackRectangleView trackView = (TrackRectangleView)findViewById(R.id.track_color_rect);
            trackView.setColors(target.getFillColor(), target.getStrokeColor());
        } 
        else if (buttonId == R.id.track_color_rect_small_6) 
        {            
            // Last preset, index 5. presetColors has exactly six rows, one for each button, so
            // adding a seventh button needs a new row as well as a new branch.
            target.setColors(Color.parseColor(presetColors[5][0]), Color.parseColor(presetColors[5][1]));

            // Save changed target and update local target database.
            startService(new UpdateTargetData(ChangeTrackColorsActivity.this, target.getTargetId()));
            
            // The redraw reads the colors back from the target rather than reparsing the preset
            // strings, so the preview shows whatever setColors stored.
            TrackRectangleView trackView = (TrackRectangleView)findViewById(R.id.track_color_rect);
            trackView.setColors(target.getFillColor(), target.getStrokeColor());
        } 
    }       
}
