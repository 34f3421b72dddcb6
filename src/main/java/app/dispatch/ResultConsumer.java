/*
 * Routes a delivered FoldEvent by kind: kind 0 passes it with the MainActivity target to
 * MainActivity.onFlexEvent, and any other kind hands it to the target acting as a Consumer.
 */
package app.dispatch;

import app.glide.MainActivity;

import channel.Consumer;
import channel.ConsumerScope;

import consumer.FlexConsumer;

import fold.FoldEvent;

public final class ResultConsumer implements FlexConsumer
{
	public final int kind;
	public final Object target;

	public ResultConsumer(int kind, Object target) { this.kind = kind; this.target = target; }

	@Override
	public void accept(Object obj)
	{
		switch (kind)
		{
			case 0: MainActivity.onFlexEvent((MainActivity) target, (FoldEvent) obj); break;
			default:
			{
				// The target must be a ConsumerScope that is also a Consumer, or these casts throw
				// ClassCastException.
				ConsumerScope scope = (ConsumerScope) target;
				((Consumer) scope).accept((FoldEvent) obj);
				break;
			}
		}
	}
}
