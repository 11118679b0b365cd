/*
 * Shows a list of message records in an alert dialog that the user cannot cancel and reports the
 * choice to a TrackingCallback. The positive button calls onStart and the negative button calls
 * onFinish; onCancel calls the callback's onCancel. The title, button texts and messages travel in
 * the arguments and so survive recreation. The callback cannot travel that way, so it is stored in
 * a static holder in onSaveInstanceState and read back in onCreateDialog.
 */
package com.talratec.android.tracker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.msg.a.MessageRecord;
import com.talratec.android.tracker.targetlist.MessageAdapter;

import java.util.ArrayList;

public final class MessagesDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * May be null; each call through it checks for null first.
     */
    private TrackingCallback listener;

    // Keeps the listener while the fragment is recreated.
    private static final class ListenerHolder {
        /**
         * A single static slot shared by every instance, so a recreated dialog gets whichever
         * listener was saved last.
         */
        private static MessagesDialogFragment.ListenerHolder instance;
        private TrackingCallback listener;

        static ListenerHolder getInstance() {
            if (instance == null) instance = new MessagesDialogFragment.ListenerHolder();
            return instance;
        }

        final TrackingCallback getListener() {
            return listener;
        }

        final void setListener(TrackingCallback listener) {
            this.listener = listener;
        }
    }

    public static MessagesDialogFragment newInstance(String title, String posButtonText, String negButtonText, ArrayList<MessageRecord> messages) {
        MessagesDialogFragment frag = new MessagesDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("posButton", posButtonText);
        args.putString("negButton", negButtonText);
        args.putSerializable("messages", messages);
        // Cancel is disabled on both the fragment and the builder, so the back key and outside
        // taps do not close the dialog.
        frag.setCancelable(false);
        frag.setArguments(args);
        return frag;
    }

    public final void setListener(TrackingCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        ListenerHolder.getInstance().setListener(listener);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is taken from the holder only on recreation. On first creation, the field
        // set through setListener is kept.
        if (savedInstanceState != null) listener = ListenerHolder.getInstance().getListener();
        View v = getActivity().getLayoutInflater().inflate(R.layout.chat_messages_list_alert, null);
        ArrayList<MessageRecord> messages = (ArrayList<MessageRecord>) getArguments().getSerializable("messages");
        MessageAdapter messageAdapter = new MessageAdapter(getActivity(), messages);
        ListView lv = (ListView) v.findViewById(R.id.listView1);
        lv.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        lv.setDividerHeight(0);
        // Always scrolling and stacking from the bottom keep the newest message at the bottom and
        // in view.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lv.setStackFromBottom(true);
        lv.setAdapter(messageAdapter);
        String title = getArguments().getString("title");
        String posBtn = getArguments().getString("posButton");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton(posBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onStart();
            }
        });
        // No negative button is added when its text is null, so onFinish can then never be called.
        if (getArguments().getString("negButton") != null) builder.setNegativeButton(getArguments().getString("negButton"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onFinish();
            }
        });
        builder.setView(v);
        return builder.create();
    }

    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onCancel();
    }
}
