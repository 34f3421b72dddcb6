/*
 * Delivers a backup JSON object to a callback later, as page data for kind 0 or as a waiting
 * result for any other kind; both handlers take the JSON first and the callback second.
 */
package app.dispatch;

import app.glide.Backup;

import org.json.JSONObject;

import callback.Callback;

public final class BackupRunnable implements Runnable
{
	public final int kind;
	public final Callback callback;
	public final JSONObject json;

	public BackupRunnable(Callback callback, JSONObject json, int kind)
	{
		this.kind = kind; this.callback = callback; this.json = json;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0: Backup.deliverPageData(json, callback); break;
			default: Backup.deliverWaiting(json, callback);
		}
	}
}
