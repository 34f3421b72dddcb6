/*
 * Handles long presses on list rows in two activities by pairing the activity with the row's data
 * item; the handler's boolean goes back to the framework, which treats true as consuming the long
 * press.
 */
package app.dispatch;

import android.view.View;

import app.glide.HistoryActivity;
import app.glide.Offline;
import app.glide.OfflineActivity;

import compat.BaseActivity;

import org.json.JSONObject;

public final class LongClickListener implements View.OnLongClickListener
{
	public final int kind;
	public final BaseActivity target;
	public final Object item;

	public LongClickListener(BaseActivity target, Object item, int kind)
	{
		this.kind = kind; this.target = target; this.item = item;
	}

	@Override
	public boolean onLongClick(View view)
	{
		switch (kind)
		{
			case 0: return HistoryActivity.onRowLongClick((HistoryActivity) target, (JSONObject) item, view);
			// Any kind other than 0 expects an OfflineActivity and an Offline.Item, and other
			// types throw ClassCastException.
			default: return OfflineActivity.onItemLongClick((OfflineActivity) target, (Offline.Item) item, view);
		}
	}
}
