/*
 * Refreshes a label and button in SettingsActivity and returns the handler's result, with the
 * handler chosen by which constructor built the object.
 */
package app.dispatch;

import android.widget.TextView;

import app.glide.SettingsActivity;

import com.google.android.material.button.MaterialButton;

import callback.Refresher;

public final class TextSupplier implements Refresher
{
	public final int kind;
	public final TextView label;
	public final MaterialButton button;
	public final SettingsActivity activity;

	/**
	 * Only parameter order tells the two constructors apart: label first gives kind 0 for warning
	 * stats, activity first gives kind 1 for update status.
	 */
	public TextSupplier(TextView label, MaterialButton button, SettingsActivity activity)
	{
		kind = 0; this.label = label; this.button = button; this.activity = activity;
	}

	@Override
	public Object get()
	{
		switch (kind)
		{
			// Both cases pass label, button, activity in this order whichever constructor was
			// used.
			case 0: return SettingsActivity.updateWarnStats(label, button, activity);
			default: return SettingsActivity.updateAppUpdateStatus(label, button, activity);
		}
	}

	public TextSupplier(SettingsActivity activity, MaterialButton button, TextView label)
	{
		kind = 1; this.activity = activity; this.button = button; this.label = label;
	}
}
