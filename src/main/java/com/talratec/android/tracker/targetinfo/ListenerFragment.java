/*
 * Lets the host Activity run code each time this fragment resumes. onAttach casts the Activity to
 * OnFragmentAttachedListener, and onResume calls onAttached.
 */
package com.talratec.android.tracker.targetinfo;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public final class ListenerFragment extends Fragment {
	private OnFragmentAttachedListener listener = null;
	
	public interface OnFragmentAttachedListener {
		public void onAttached();
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// A context that is not an Activity leaves the listener null, so onResume then calls
		// nothing.
		if(activity instanceof Activity) {
			try {
				listener = (OnFragmentAttachedListener)activity;
				
			} catch (ClassCastException e) {
				// Rethrows with a message naming the context, so the crash shows which host lacks
				// the interface.
				throw new ClassCastException(activity.toString() + " must implement OnFragmentAttachedListener");
			}
		}
	}
	
	@Override
	public void onResume() {
		 super.onResume();
		 
		 if(listener != null) {
			 listener.onAttached();
		 }
	}
	
}
