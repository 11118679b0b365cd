/*
 * Shows a non-cancelable splash dialog with the app version, fades its logo, text and layout, and
 * after four seconds asks the application to start pending activities and closes the dialog. One
 * static instance holds the dialog, the timer handler and the showing flag. init attaches the
 * application the timer calls, while getInstance leaves that reference as it is. dismiss(false)
 * only closes the dialog; dismiss(true) also clears the flag and handler, so the next show starts
 * a new timer.
 */
package com.talratec.android.tracker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;

/**
 * Manager of the splash screen.
 */
public final class SplashManager {
	
	private static SplashManager instance;
	private Dialog dialog = null;
	private Handler handler = null;
	private boolean showing = false;
	private TRSWApplication app;
	
	/**
	 * Reuses any existing instance and only replaces its application reference.
	 */
	public static SplashManager init(TRSWApplication app) {
		if (instance == null) {
			instance = new SplashManager();
		}
		instance.app = app;
		return instance;
	}
	
	public static SplashManager getInstance() {
		if (instance == null) {
			instance = new SplashManager();
		}
		return instance;
	}
	
	/**
	 * Shows the splash screen. Will be dismissed automatically.
	 */
	public final void show(Context context) {
		// Closes any previous dialog but keeps a pending timer and its handler.
		dismiss(false);
		dialog = new Dialog(context, R.style.SplashScreen);
		dialog.setContentView(R.layout.splashscreen);
		final TextView versionText = (TextView)dialog.findViewById(R.id.splashScreenTextView);
		versionText.setText("v" + TRSWApplication.getVersionName());
		dialog.setCancelable(false);
		dialog.show();
		
		// Animations and the timer start only when no timer is pending, so a second show before
		// dismiss(true) replaces the dialog with one that has no fade and no timer of its own.
		if (handler == null) {
			showing = true;
			// new Handler() binds to the calling thread's looper, so the timer runs on the thread
			// that called show.
			handler = new Handler();
			RelativeLayout splashscreenLayout; 
			splashscreenLayout = (RelativeLayout)dialog.findViewById(R.id.splashScreenRelativeLayout);
			
			ImageView logoImage = (ImageView)dialog.findViewById(R.id.imageView2);
			// Timeline in ms: the logo fades in over 0-1000, the version text over 1000-1500, and
			// the whole layout fades out over 2500-4000, ending as the 4000 ms timer fires.
			Animation fadeInAnim = new AlphaAnimation(0, 1);
			fadeInAnim.setDuration(1000);
			logoImage.startAnimation(fadeInAnim);
			
			Animation fadeInText = new AlphaAnimation(0, 1);
			fadeInText.setStartOffset(1000);
			fadeInText.setDuration(500);
			versionText.startAnimation(fadeInText);
			
			Animation fadeOutAnim = new AlphaAnimation(1, 0);
			fadeOutAnim.setStartOffset(2500);
			fadeOutAnim.setDuration(1500);
			splashscreenLayout.startAnimation(fadeOutAnim);
			
			handler.postDelayed(new Runnable() {
					
				@Override
				public final void run() {
					if (app != null) {
						app.startPendingActivities();
					}
					
					dismiss(true);
				}
			}, 4000);
		}
	}
	
	public final void dismiss(boolean clearData) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// failures while dismissing are ignored
			}
			dialog = null;
		}
		if (clearData) {
			showing = false;
			handler = null;
		}
	}
	
	public final Dialog getDialog() {
		return this.dialog;
	}
	
	/**
	 * True from the start of the timer until dismiss(true), whether or not a dialog is still on
	 * screen.
	 */
	public final boolean isShowing() {
		return showing;
	}
}
