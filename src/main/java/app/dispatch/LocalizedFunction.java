/*
 * Fixes a double at construction and, for each String applied, returns MainActivity.askSave2 of
 * that value and string.
 */
package app.dispatch;

import app.glide.MainActivity;

import callback.Callback;

public final class LocalizedFunction implements Callback
{
	public final double value;

	public LocalizedFunction(double value) { this.value = value; }

	@Override
	public Object apply(Object obj) { return MainActivity.askSave2(value, (String) obj); }
}
