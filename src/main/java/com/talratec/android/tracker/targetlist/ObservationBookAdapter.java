/*
 * Binds ObservationBook objects to list_item_book rows showing a location, a type and state line,
 * a creator line and a show-on-map checkbox. Tapping the icon or the row body opens
 * BooksSubActivity with the book id and the return type given to the constructor. Toggling the
 * checkbox saves the show-on-map choice, then walks the target service's targets. Each target
 * whose submittal carries this book id is enabled or disabled, an UpdateTargetData service is
 * started for it, and the list is redrawn. Child views are cached in an ObservationBookViewHolder
 * kept in the row tag.
 */
package com.talratec.android.tracker.targetlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.BooksSubActivity;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.observation.ObservationBook;
import com.talratec.android.tracker.views.TargetIconButton;

import java.util.ArrayList;
import java.util.List;

public final class ObservationBookAdapter extends ArrayAdapter<ObservationBook> {
  private final LayoutInflater inflater;
  private final Context context;
  private final ArrayList<ObservationBook> observationBooks;
  /**
   * Passed through unchanged as the observation_return_type extra of every activity launch.
   */
  private final int returnType;

  public ObservationBookAdapter(Context context, ArrayList<ObservationBook> observationBooks, int returnType) {
    super(context, R.layout.list_item_book, observationBooks);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    this.observationBooks = observationBooks;
    this.returnType = returnType;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final because the checkbox listener below captures this row's book, while the
        // click handlers look the book up again by tag.
        final ObservationBook observationBook = getItem(position);

    if (convertView == null) {
      // Both click handlers and the holder are attached only when a row is first inflated;
      // recycled rows get just new tags and data below.
      convertView = inflater.inflate(R.layout.list_item_book, null);
      // Configure view holder
      final ObservationBookViewHolder viewHolder = new ObservationBookViewHolder(convertView);
      // Attach a click listener to the icon button
      viewHolder.getIconButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ObservationBook observationBook = null;

          if (observationBooks != null) {
            // The tag is the Integer position set during binding, so a recycled row resolves to
            // the book it currently displays.
            observationBook = observationBooks.get(((Integer) view.getTag()).intValue());
          }

          // Call on item click handler
          Intent intent = new Intent(context, BooksSubActivity.class);
          // The activity receives the book id and the return type.
          intent.putExtra("bookId", observationBook.getBookId());
          intent.putExtra("observation_return_type", returnType);
          context.startActivity(intent);
        }
      });
      // Attach a click listener to the layout
      final RelativeLayout observationBookListItemRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.bookListItemRelativeLayout);
      viewHolder.setLayout(observationBookListItemRelativeLayout);
      // Performs the same lookup and launch as the icon handler, so the whole row body acts like
      // the icon.
      observationBookListItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ObservationBook observationBook = null;

          if (observationBooks != null) {
            observationBook = observationBooks.get(((Integer) view.getTag()).intValue());
          }

          // Call on item click handler
          Intent intent = new Intent(context, BooksSubActivity.class);
          intent.putExtra("bookId", observationBook.getBookId());
          intent.putExtra("observation_return_type", returnType);
          context.startActivity(intent);
        }
      });
      // Keeping the holder in the row tag lets the lookup below serve new and recycled rows the
      // same way.
      convertView.setTag(viewHolder);
    }
        
    // Lookup the views to populate the data into
    final ObservationBookViewHolder viewHolder = 
	          (ObservationBookViewHolder)convertView.getTag();

    // Configure the view to populate with data
    viewHolder.getLayout().setTag(position);

    viewHolder.getIconButton().setTag(position);
    // The icon bitmap is decoded from resources again on every bind.
    viewHolder.getIconButton().configure(0, 0, 200, BitmapFactory.decodeResource(convertView.getResources(), R.drawable.action_observation_book), true);
    
    TextView displayNameView = viewHolder.getDisplayNameView();
    // The location, not the name, is shown as the row's main title.
    displayNameView.setText(observationBook.getLocation());

    // Status
    String statusValue = null;
    String descRow1 = null;
    String descRow2 = null;

    // The comment field carries the open state. "true" in any case maps to the opened string and
    // "false" to the closed string. Any other text gives "-", and a null comment leaves no state
    // at all.
    if (observationBook.getComment() != null) {
    	if (observationBook.getComment().equalsIgnoreCase("true")) {
    	       statusValue = this.context.getString(R.string.general_opened);
    	} else if (observationBook.getComment().equalsIgnoreCase("false")) {
    	       statusValue = this.context.getString(R.string.general_closed);
    	} else {
    	       statusValue = "-";    		
    	}
    } 
    TextView descriptionRow1View = viewHolder.getDescriptionRow1View();
    if (statusValue != null) {
        // For a book named X whose comment is "TRUE", this reads the type string, " = X, ", the
        // state string, " = ", then the opened string.
        descRow1 = this.context.getString(R.string.general_type) + " = " + observationBook.getName() + ", " + this.context.getString(R.string.general_state) + " = " + statusValue;
        descriptionRow1View.setText(descRow1);     
    } else {
        // Without a state, row 1 carries only the type part, such as the type string followed by "
        // = X".
        descRow1 = this.context.getString(R.string.general_type) + " = " + observationBook.getName();
        descriptionRow1View.setText(descRow1);       
    }

    // Creator
    TextView descriptionRow2View = viewHolder.getDescriptionRow2View();
    // Row 2 is cleared when species is not set, so a recycled row does not keep the previous
    // book's text; its colour is always set below.
    if (observationBook.getSpecies() != null) {
      // Row 2 shows the species value after the created string.
      descRow2 = this.context.getString(R.string.general_created) + " = " + observationBook.getSpecies();
      descriptionRow2View.setText(descRow2);     	
    } else {
      descriptionRow2View.setText("");
    }

    CheckBox checkBox = viewHolder.getCheckBox();

    checkBox.setVisibility(View.VISIBLE);
    // The saved state is applied while no listener is attached, so the setChecked calls below keep
    // the same value and do not fire the new listener.
    checkBox.setOnCheckedChangeListener(null);
    // The checkbox starts from the saved show-on-map setting, read through the context.
    checkBox.setChecked(observationBook.isShowOnMap(context));
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          // The choice is saved before the target loop, so the list redraw at the end reads the
          // new value.
          observationBook.saveShowOnMap(true, context);

          // show existing observations on map
          List<BaseTarget> targetList = TRSWApplication.getTargetService().getTargets();

          // Iterate over target list and enable targets of this observation book
          for (BaseTarget target : targetList) {
            if (target.getSubmittal() != null) {
              // Only targets whose submittal book id equals this book's id are switched, and each
              // switched target starts its own update service call.
              if (target.getSubmittal().getBookId() == observationBook.getBookId()) {
                // Set target enabled in target model
                target.setEnabled(true);
                // Start service to update the target data
          	    context.startService(new UpdateTargetData(context, target.getTargetId()));
              }
            }
          }
          // Items have changed, notify adapter
          notifyDataSetChanged();
        } else {
          // Unchecking mirrors the checked path: it saves false, then disables and updates each
          // matching target before redrawing.
          observationBook.saveShowOnMap(false, context);
          // Observation no longer shown on map
          // Remove existing observations from map
          List<BaseTarget> targetList = TRSWApplication.getTargetService().getTargets();

          // Iterate over target list and disable targets of this observation book
          for (BaseTarget target : targetList) {
            if (target.getSubmittal() != null) {
              // Check if target is in observation book that is being unchecked
              if (target.getSubmittal().getBookId() == observationBook.getBookId()) {
                // Set target disabled in target model
                target.setEnabled(false);
                // Start service to update the target data
          	    context.startService(new UpdateTargetData(context, target.getTargetId()));
              }
            }
          }
          // Items have changed, notify adapter
          notifyDataSetChanged();
        }
      }
    });

    // Text is white for books shown on the map and dark grey for the others. Row 2 is coloured
    // here even when it was cleared above.
    if (observationBook.isShowOnMap(context)) {
      checkBox.setChecked(true);
      displayNameView.setTextColor(Color.WHITE);
      descriptionRow1View.setTextColor(Color.WHITE);
    
      if (descriptionRow2View != null) {
       descriptionRow2View.setTextColor(Color.WHITE);
      }
    } else {
      checkBox.setChecked(false);
      displayNameView.setTextColor(Color.DKGRAY);
      descriptionRow1View.setTextColor(Color.DKGRAY);
    
      if (descriptionRow2View != null) {
       descriptionRow2View.setTextColor(Color.DKGRAY);
      }
    }
    // Configure checkbox completed
        
    return convertView;
  }

  /**
   * Holding view handlers
   **/
  private final class ObservationBookViewHolder
  {
    private TargetIconButton iconButton;
    private TextView displayNameView;
    private TextView descriptionRow1View;
    private TextView descriptionRow2View;
    private RelativeLayout layout;
    private CheckBox checkBox;
    /**
     * Each getter looks up its child under this root once and caches it for later binds of the
     * same row.
     */
    private final View rootView;

    ObservationBookViewHolder(View rootView) 
    { 
      iconButton = null;
      displayNameView = null;
      descriptionRow1View = null;
      descriptionRow2View = null;
      layout = null;
      checkBox = null;
      this.rootView = rootView;
    }
    
    final TextView getDisplayNameView() 
    {
      if (displayNameView == null) {
        displayNameView = (TextView)this.rootView.findViewById(R.id.bookListItemDisplayName);
      }
      return displayNameView;
    }
        
    final TargetIconButton getIconButton() 
    {
      if (iconButton == null) {
        iconButton = (TargetIconButton)this.rootView.findViewById(R.id.bookListItemIcon);
      }
      return iconButton;
    }
    
    final TextView getDescriptionRow1View() 
    {
      if (descriptionRow1View == null) {
        descriptionRow1View = (TextView)this.rootView.findViewById(R.id.bookListItemDescription_row_1);
      }
      return descriptionRow1View;
    }

    final TextView getDescriptionRow2View() 
    {
      if (descriptionRow2View == null) {
        descriptionRow2View = (TextView)this.rootView.findViewById(R.id.bookListItemDescription_row_2);
      }
      return descriptionRow2View;
    }

    final void setLayout(RelativeLayout layout)
    {
      this.layout = layout;
    }

    /**
     * Returns null until setLayout is called; getView calls it right after creating each holder.
     */
    final RelativeLayout getLayout()
    {
      return layout;
    }

    final CheckBox getCheckBox() 
    {
      if (checkBox == null) {
        checkBox = (CheckBox)this.rootView.findViewById(R.id.bookListItemCheckBox);
      }
      return checkBox;
    }
  }
}
