/*
 * Handles a click on a dialog item by forwarding the captured text and item list plus the dialog
 * and chosen index to SettingsActivity, kind 0 to onChoiceSelected and any other kind to
 * onQualitySelected.
 */
package app.dispatch;

import android.content.DialogInterface;

import app.glide.SettingsActivity;

import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener
{
	public final int kind;
	public final String text;
	public final List items;

	public DialogClickListener(String text, List items, int kind)
	{
		this.kind = kind; this.text = text; this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (kind)
		{
			case 0: SettingsActivity.onChoiceSelected(text, items, dialog, which); break;
			default: SettingsActivity.onQualitySelected(text, items, dialog, which);
		}
	}
}
