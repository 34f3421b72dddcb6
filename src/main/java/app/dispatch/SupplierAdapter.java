/*
 * Lets one Refresher class run three unrelated jobs through three untyped slots: redeeming a
 * license from JSON, context and reply, or refreshing a settings switch or a theme toggle group
 * from a ValueRef. get casts the slots to the types the kind needs and returns the handler's
 * result.
 */
package app.dispatch;

import android.content.Context;
import android.widget.TextView;

import app.glide.License;
import app.glide.SettingsActivity;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import callback.Refresher;
import callback.Reply;
import ref.ValueRef;
import toggle.SwitchView;

public final class SupplierAdapter implements Refresher
{
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;

	public SupplierAdapter(Object first, Object second, Object third, int kind)
	{
		this.kind = kind; this.first = first; this.second = second; this.third = third;
	}

	@Override
	public Object get()
	{
		switch (kind)
		{
			case 0: return License.redeemAsyncWork((JSONObject) first, (Context) second, (Reply) third);
			// Kinds 1 and 2 both expect a ValueRef in the first slot, and a view of the wrong type
			// in the other slots throws ClassCastException.
			case 1: return SettingsActivity.updateEnabledSwitch((ValueRef) first, (SwitchView) second, (TextView) third);
			default: return SettingsActivity.updateThemeGroup((ValueRef) first, (LinkedHashMap) second, (MaterialButtonToggleGroup) third);
		}
	}
}
