/*
 * Carries one int to a handler chosen by kind: showing download progress, dropping an offline
 * stream, updating a Sink, or moving a SideSheetBehavior.
 */
package app.dispatch;

import android.view.View;

import app.glide.AppUpdate;
import app.glide.Offline;

import com.google.android.material.sidesheet.SideSheetBehavior;

import callback.Callback;
import sink.Sink;

public final class IntRunnable implements Runnable
{
	public final int kind;
	public final Object target;
	public final int value;

	public IntRunnable(Object target, int value, int kind) { this.kind = kind; this.target = target; this.value = value; }

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0: AppUpdate.showDownloadProgress((Callback) target, value); break;
			case 1: Offline.dropStream((Offline.Job) target, value); break;
			case 2: ((Sink) target).update(value); break;
			default:
				SideSheetBehavior behavior = (SideSheetBehavior) target;
				View view = (View) behavior.p.get();
				// When the behavior yields no view, the value is discarded and nothing is retried.
				if (view != null)
					behavior.y(view, value, false);
		}
	}
}
