/*
 * Pairs a captured JSONObject with each applied argument: kind 0 passes the argument JSON and the
 * captured one to PlayerBridge.applyJsonState, while kinds 2 and above pass the String argument
 * with the JSON to Store.resumeEntry or Store.resumeStamp.
 */
package app.dispatch;

import app.glide.PlayerBridge;
import app.glide.SettingsActivity;
import app.glide.Store;

import org.json.JSONObject;

import callback.Callback;

public final class JsonFunction implements Callback
{
	public final int kind;
	public final JSONObject json;

	public JsonFunction(int kind, JSONObject json) { this.kind = kind; this.json = json; }

	@Override
	public Object apply(Object obj)
	{
		switch (kind)
		{
			case 0: return PlayerBridge.applyJsonState(json, (JSONObject) obj);
			case 1: return ((SettingsActivity.Companion) null).isPlainValue((String) obj, json);
			case 2: return Store.resumeEntry((String) obj, json);
			default: return Store.resumeStamp((String) obj, json);
		}
	}
}
