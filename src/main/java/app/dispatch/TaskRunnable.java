/*
 * Packages a kind and up to four captured values into a Runnable so a static handler can run
 * later; run picks the handler by kind and casts the fields back to that handler's parameter
 * types.
 */
package app.dispatch;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.glide.HistoryActivity;
import app.glide.License;
import app.glide.Store;

import java.io.Serializable;

import callback.Responder;
import ref.Holder;

public final class TaskRunnable implements Runnable
{
	public final int kind;
	public final Object target;
	public final Serializable first;
	public final Object second;
	public final Object third;

	public TaskRunnable(Object target, Serializable first, Object second, Object third, int kind)
	{
		this.kind = kind; this.target = target; this.first = first;
		this.second = second; this.third = third;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0: HistoryActivity.storeThumb((HistoryActivity) target, (String) first, (Bitmap) second, (ImageView) third); break;
			case 1: License.requestAsyncCallback((Responder) target, (Holder) first, (Holder) second, (Holder) third); break;
			// Kind 2 and any unlisted kind pass first before target, matching the second
			// constructor: for stub "a", message "b", extra "c", name "d" the call receives a, b,
			// c, d in that order.
			default: Store.addLogNow((String) first, (String) target, (String) second, (String) third);
		}
	}

	/**
	 * Fixes kind at 2 for the log case.
	 */
	public TaskRunnable(String stub, String message, String extra, String name)
	{
		kind = 2; first = stub; target = message; second = extra; third = name;
	}
}
