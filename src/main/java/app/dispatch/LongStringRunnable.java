/*
 * Defers a MainActivity action that carries a numeric id and a name; run forwards activity, id and
 * name unchanged, with kind 0 finishing a playlist import, kind 1 running the widget task and any
 * other kind starting an import.
 */
package app.dispatch;

import app.glide.MainActivity;

public final class LongStringRunnable implements Runnable
{
	public final int kind;
	public final MainActivity activity;
	public final long id;
	public final String name;

	public LongStringRunnable(MainActivity activity, long id, String name, int kind)
	{
		this.kind = kind; this.activity = activity; this.id = id; this.name = name;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0: MainActivity.importPlaylistDone(activity, id, name); break;
			case 1: MainActivity.runWidgetTask(activity, id, name); break;
			default: MainActivity.runImportPlaylist(activity, id, name);
		}
	}
}
