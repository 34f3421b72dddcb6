/*
 * Runs a license callback later, passing the Reply and two Holder values unchanged; kind 0
 * delivers a status result and any other kind a redeem result.
 */
package app.dispatch;

import app.glide.License;

import callback.Reply;
import ref.Holder;

public final class LicenseRunnable implements Runnable
{
	public final int kind;
	public final Reply target;
	public final Holder first;
	public final Holder second;

	public LicenseRunnable(Reply target, Holder first, Holder second, int kind)
	{
		this.kind = kind; this.target = target; this.first = first; this.second = second;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 0: License.statusAsyncCallback(target, first, second); break;
			default: License.redeemAsyncCallback(target, first, second);
		}
	}
}
