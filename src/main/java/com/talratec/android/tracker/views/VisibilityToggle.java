/*
 * Declares show and hide, which take no arguments and return nothing; what they do is up to each
 * implementer.
 */
package com.talratec.android.tracker.views;

public interface VisibilityToggle
{
	void show();

	void hide();
}
