/*
 * Lets one Callback class stand in for many one-argument handlers: the constructor fixes an
 * integer kind and a captured target, and apply casts both the target and the argument to the
 * types that kind expects before calling the matching static method and returning its result.
 * Kinds 0 to 8 each name one handler, and any other kind treats the target as a collection and
 * formats one element of it. A target or argument of the wrong type for its kind fails with
 * ClassCastException when apply runs, not at construction.
 */
package app.dispatch;

import android.content.Context;
import android.widget.LinearLayout;

import app.glide.AppLock;
import app.glide.AppUpdate;
import app.glide.Backup;
import app.glide.DetailActivity;
import app.glide.MainActivity;
import app.glide.NewVideos;
import app.glide.PlaybackService;
import app.glide.PlayerBridge;
import app.glide.SettingsActivity;
import app.glide.ShareSheet;

import panel.PanelHolder;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

import rows.Row;

import choice.Choice;

import callback.Callback;

import collections.BaseCollection;

public final class FunctionAdapter implements Callback
{
	public final int kind;
	public final Object target;

	public FunctionAdapter(int kind, Object target) { this.kind = kind; this.target = target; }

	@Override
	public Object apply(Object obj)
	{
		switch (kind)
		{
			case 0: return AppLock.guardCallback((androidx.fragment.app.w_2) target, (Boolean) obj);
			case 1: return AppUpdate.postDownloadProgress((Callback) target, (Integer) obj);
			case 2: return Backup.scheduleAutoIfDue((Context) target, (JSONObject) obj);
			case 3: return DetailActivity.onSettingsChanged((DetailActivity) target, (JSONObject) obj);
			case 4: return MainActivity.showPanel2((PanelHolder) target, (LinearLayout) obj);
			// Here the captured target is a date formatter rather than an owner object, and the
			// same formatter is used for every Row passed in.
			case 5: return NewVideos.parseEntry((SimpleDateFormat) target, (Row) obj);
			case 6: return PlaybackService.onMediaChangedTask((PlaybackService) target, (PlayerBridge.Media) obj);
			case 7: return SettingsActivity.applySettingsSwitch((SettingsSwitchMapper) target, (Boolean) obj);
			case 8: return ShareSheet.pick((List) target, (Choice) obj);
			// Element formatter for a collection's string form; the collection itself is not printed recursively
			default: return obj == (BaseCollection) target ? "(this Collection)" : String.valueOf(obj);
		}
	}
}
