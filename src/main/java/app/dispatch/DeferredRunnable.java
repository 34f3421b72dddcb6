/*
 * Defers one of two multi-argument jobs, finishing an update check or fetching artwork for the
 * playback service. The fields are untyped slots whose meaning depends on kind, and each
 * constructor fixes the kind and fills the slots to match.
 */
package app.dispatch;

import android.content.Context;

import app.glide.AppUpdate;
import app.glide.PlaybackService;

import callback.Reply;
import ref.Holder;

public final class DeferredRunnable implements Runnable
{
	public final int kind;
	public final Object target;
	public final Object first;
	public final boolean flag;
	public final Object context;
	public final Object extra;

	public DeferredRunnable(Holder target, AppUpdate.Info first, boolean flag, Context context, Reply extra)
	{
		kind = 0; this.target = target; this.first = first; this.flag = flag; this.context = context; this.extra = extra;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0: AppUpdate.finishUpdateCheck((Holder) target, (AppUpdate.Info) first, flag, (Context) context, (Reply) extra); break;
			// In kind 1 the slot named context holds the message String, so it is cast to String
			// here, not Context.
			default: PlaybackService.fetchArtAndPost(flag, (PlaybackService) target, (String) first, (String) context, (String) extra);
		}
	}

	/**
	 * Fixes kind at 1; service fills target and message fills context.
	 */
	public DeferredRunnable(boolean flag, PlaybackService service, String stub, String message, String extra)
	{
		kind = 1; this.flag = flag; target = service; first = stub; context = message; this.extra = extra;
	}
}
