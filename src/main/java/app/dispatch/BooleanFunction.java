/*
 * Turns a Boolean authentication outcome into a call on the captured HistoryActivity, kind 0 to
 * onAuthResult and any other kind to onResumeAuthResult, returning the handler's result.
 */
package app.dispatch;

import app.glide.HistoryActivity;

import callback.Callback;

public final class BooleanFunction implements Callback
{
	public final int kind;
	public final HistoryActivity activity;

	public BooleanFunction(HistoryActivity activity, int kind) { this.kind = kind; this.activity = activity; }

	@Override
	public Object apply(Object obj)
	{
		switch (kind)
		{
			case 0: return HistoryActivity.onAuthResult(activity, (Boolean) obj);
			default: return HistoryActivity.onResumeAuthResult(activity, (Boolean) obj);
		}
	}
}
