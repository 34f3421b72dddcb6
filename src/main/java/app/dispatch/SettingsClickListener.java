/*
 * Captures a MainActivity-free trio of button, SettingsActivity and enabled flag so a click
 * forwards all three, plus the clicked view, to SettingsActivity.onUpdateScriptsClick.
 */
package app.dispatch;

import android.view.View;

import app.glide.SettingsActivity;

import com.google.android.material.button.MaterialButton;

public final class SettingsClickListener implements View.OnClickListener
{
	public final MaterialButton button;
	public final SettingsActivity activity;
	public final boolean enabled;

	public SettingsClickListener(SettingsActivity activity, MaterialButton button, boolean enabled)
	{
		this.button = button; this.activity = activity; this.enabled = enabled;
	}

	@Override
	public void onClick(View view)
	{
		// The handler takes button, activity, flag, view, which differs from the constructor's
		// activity, button, flag order.
		SettingsActivity.onUpdateScriptsClick(button, activity, enabled, view);
	}
}
