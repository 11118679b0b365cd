/*
 * Lists folder titles, each paired with an integer row type held in a parallel list at the same
 * index. Every row is clickable and reports its position to an item-click listener; only rows of
 * type 10 show a checkbox, whose state comes from the folder whose name matches the title.
 * Checkbox changes go through one shared listener that reports the position and new state to a
 * folder listener. The row position travels in view tags, which each bind rewrites because rows
 * are recycled.
 */
package com.talratec.android.tracker.targetlist;

import android.content.Context;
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
import com.talratec.android.tracker.target.ReviiriFolder;

import java.util.ArrayList;
import java.util.List;

public final class TargetFolderListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> titles;
    private final OnFolderCheckedListener folderListener;
    private final LayoutInflater inflater;
    /**
     * Must be at least as long as titles, since getCount follows titles and getView reads the type
     * at each position.
     */
    private final ArrayList<Integer> types;
    private OnItemClickListener clickListener;
    /**
     * Refetched from the target service on each bind of a type 10 row.
     */
    private List<ReviiriFolder> folders;

    /**
     * Creates the adapter for the given titles and their row types.
     */
    public TargetFolderListAdapter(Context context, OnFolderCheckedListener folderListener,
            OnItemClickListener clickListener, ArrayList<String> titles, ArrayList<Integer> types) {

        super(context, R.layout.target_list_all_item, titles);

        this.context = context;
        this.titles = titles;
        this.folderListener = folderListener;
        this.clickListener = clickListener;
        this.types = types;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        final int type = this.types.get(position);
        RelativeLayout layout;

        // if the convertView is null - inflate a new one
        if (convertView == null) {

            // Inflating against the parent without attaching gives the row the parent's layout
            // params and leaves attaching to the list.
            convertView = this.inflater.inflate(R.layout.target_list_all_item, parent, false);

            // creating ViewHolder and storing references
            TargetViewHolder viewHolder = new TargetViewHolder(convertView);
            layout = (RelativeLayout) convertView.findViewById(R.id.relativlayout1);
            viewHolder.setLayout(layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick2((Integer) v.getTag());

                }
            });
            convertView.setTag(viewHolder);
        }

        // UI elements are re-used so a usual casting of the View to its
        // ViewHolder is made
        TargetViewHolder viewHolder = (TargetViewHolder) convertView.getTag();

        // Refreshed on every bind so the click listener reports the position this recycled row now
        // shows.
        viewHolder.getLayout().setTag(position);

        TextView tvTitle = viewHolder.getTitle();
        tvTitle.setText(this.getItem(position));
        TextView tvDesc = viewHolder.getDescription();
        tvDesc.setText("");

        CheckBox cb = viewHolder.getCheckBox();
        // The shared checked listener reads this tag. It is detached while the row is bound so
        // setChecked below does not report a change.
        cb.setTag(position);
        cb.setOnCheckedChangeListener(null);
        // INVISIBLE rather than GONE keeps the checkbox's space, so all rows lay out the same.
        cb.setVisibility(View.INVISIBLE);
        // only rows of type 10 show a subscription checkbox
        if (type == 10)
        {
            // Resetting first keeps a recycled row from showing another folder's state when no
            // folder name matches.
            cb.setChecked(false);
            folders = TRSWApplication.getTargetService().getMessagesService();
            if (folders != null)
            {
                for (ReviiriFolder folder : folders)
                {
                    // Matches by the displayed title; if several folders share the name, the last
                    // one wins.
                    if (folder.getName().equals(tvTitle.getText().toString()))
                    {
                        cb.setChecked(folder.getDoSubscription(this.context));
                    }
                }
            }
            cb.setVisibility(View.VISIBLE);
        }
        cb.setOnCheckedChangeListener(this.checkedListener);
        return convertView;
    }

    @Override
    public final int getCount() {
        // A null titles list yields an empty list instead of an exception.
        return (this.titles != null) ? this.titles.size() : 0;
    }
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public final void onCheckedChanged(CompoundButton btn, boolean checked) {
            // Reads the position stored in the checkbox tag during the latest bind.
            int position = (Integer) btn.getTag();
            folderListener.onFolderChecked(position, checked);
        }
    };

    /**
     * ViewHolder is used to store UI elements for certain item in the list view.
     */
    private final class TargetViewHolder {

        private final View itemView;
        private TextView title = null;
        private TextView description = null;
        private RelativeLayout layout = null;
        private CheckBox checkBox = null;

        TargetViewHolder(View view) {
            this.itemView = view;
        }

        final TextView getTitle() {
            if (title == null) {
                this.title = (TextView) this.itemView.findViewById(R.id.trgtitle);
            }

            return this.title;
        }

        final TextView getDescription() {
            if (description == null) {
                this.description = (TextView) itemView.findViewById(R.id.trgdescDesc);
            }

            return this.description;
        }

        final void setLayout(RelativeLayout layout) {
            this.layout = layout;
        }

        final RelativeLayout getLayout() {
            return this.layout;
        }

        final CheckBox getCheckBox() {
            if (this.checkBox == null) {
                this.checkBox = (CheckBox) this.itemView.findViewById(R.id.cbBox);
            }

            return this.checkBox;
        }
    }
    /**
     * Called with the row position and new checked state whenever the user toggles a type 10 row's
     * checkbox.
     */
    public static interface OnFolderCheckedListener {
        public abstract void onFolderChecked(int position, boolean checked);
    }

    /**
     * Called with the row position when a row's layout is clicked.
     */
    public static interface OnItemClickListener {
        public abstract void onItemClick2(int position);
    }
}
