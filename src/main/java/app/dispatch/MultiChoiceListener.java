/*
 * Forwards checkbox toggles in a multi-choice dialog to SettingsActivity with the captured checked
 * array, kind 0 for notification channels and any other kind for backup items.
 */
package app.dispatch;

import android.content.DialogInterface;

import app.glide.SettingsActivity;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
	public final int kind;
	public final boolean[] checked;

	public MultiChoiceListener(boolean[] checked, int kind) { this.kind = kind; this.checked = checked; }

	@Override
	public void onClick(DialogInterface dialog, int which, boolean message)
	{
		switch (kind)
		{
			case 0: SettingsActivity.onNotifyChannelChecked(checked, dialog, which, message); break;
			default: SettingsActivity.onBackupItemChecked(checked, dialog, which, message);
		}
	}
}
