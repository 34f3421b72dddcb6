/*
 * Wraps a PlaybackService and a kind so each scheduled service job, such as idle stop, lock
 * release or giving up a stalled open, can be posted as a Runnable; run calls the matching static
 * handler with the service.
 */
package app.dispatch;

import app.glide.PlaybackService;
import app.glide.PlaybackService$deviceWatch$1;

public final class ServiceRunnable implements Runnable
{
	public final int kind;
	public final PlaybackService service;

	public ServiceRunnable(PlaybackService service, int kind) { this.kind = kind; this.service = service; }

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0: PlaybackService.pauseIfIdleUnplugged(service); break;
			case 1: PlaybackService.runTapAction(service); break;
			case 2: PlaybackService.runIdleStop(service); break;
			case 3: PlaybackService.giveUpHeadless(service); break;
			case 4: PlaybackService.giveUpOpening(service); break;
			case 5: PlaybackService.releaseLocksTask(service); break;
			// Every kind above 5 lands here.
			default: PlaybackService$deviceWatch$1.pauseIfNoHeadset(service);
		}
	}
}
