/*
 * Holds no captured state, only a kind, so one instance per kind stands in for a stateless
 * one-argument function from many classes: formatting bullet lines, scrubbing report rows,
 * reacting to media or foreground changes, parsing JSON results and similar. apply casts obj to
 * the type that kind expects and returns whatever the handler returns. Passing the wrong argument
 * type for a kind throws ClassCastException.
 */
package app.dispatch;

import android.media.AudioDeviceInfo;

import app.glide.AppUpdate;
import app.glide.Bubble;
import app.glide.BugReport;
import app.glide.GlideApp;
import app.glide.Headless;
import app.glide.MainActivity;
import app.glide.PlaybackService$deviceWatch$1;
import app.glide.PlayerBridge;
import app.glide.Reminders;
import app.glide.SettingsActivity;
import app.glide.ShareSheet;
import app.glide.Store;
import app.glide.WatchTime;

import java.util.Map;

import org.json.JSONObject;

import rows.Row;

import choice.Choice;

import callback.Callback;

public final class DispatchFunction implements Callback
{
	public final int kind;

	public DispatchFunction(int kind) { this.kind = kind; }

	@Override
	public Object apply(Object obj)
	{
		switch (kind)
		{
			// Kinds 0 and 12 both turn a String into a bullet line, but in different classes; the
			// kind decides which formatter runs.
			case 0: return AppUpdate.toBulletLine((String) obj);
			case 1: return Bubble.onMediaChanged((PlayerBridge.Media) obj);
			case 2: return BugReport.scrubWithParens((Row) obj);
			case 3: return BugReport.scrubWithBrackets((Row) obj);
			case 4: return GlideApp.onForegroundChanged((Boolean) obj);
			case 5: return Headless.resolveId((String) obj);
			case 6: return Headless.parseResult((JSONObject) obj);
			case 7: return MainActivity.themeEntryText((Map.Entry) obj);
			case 8: return MainActivity.showPanelIf((Boolean) obj);
			case 9: return PlaybackService$deviceWatch$1.describeDevice((AudioDeviceInfo) obj);
			case 10: return Reminders.mediaListener((PlayerBridge.Media) obj);
			case 11: return SettingsActivity.setRemoteScripts((Boolean) obj);
			case 12: return SettingsActivity.bulletLine((String) obj);
			case 13: return SettingsActivity.ignoreRollbackResult((JSONObject) obj);
			case 14: return SettingsActivity.ignoreScriptsResult((JSONObject) obj);
			case 15: return ShareSheet.chooseOne((Choice) obj);
			case 16: return Store.entryKey((Choice) obj);
			case 17: return WatchTime.handleMedia((PlayerBridge.Media) obj);
			// Any kind above 17 acts as a null test, returning Boolean true for a null argument
			// and false otherwise.
			default: return obj == null;
		}
	}
}
