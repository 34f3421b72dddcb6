/*
 * Runnable bound to one MainActivity that runs one of eighteen static steps chosen by mode. The
 * steps cover back handling, player warm-up and closing, browse page changes, layout settling,
 * widget refresh and network callbacks. Every step takes only the activity, so any state a step
 * needs must be reachable from it. The activity reference is strong, so a posted or scheduled
 * instance keeps the activity reachable until it runs or is removed.
 */
package app.dispatch;

import app.glide.MainActivity;
import app.glide.MainActivity$netCallback$1;

public final class MainActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    /**
     * Callers pass a bare int, and its meaning is fixed only by the case labels below. Renumbering
     * a label silently redirects existing callers.
     */
    public MainActivityRunnable(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.handleBack(this.activity);
                return;
            case 1:
                MainActivity.warmPlayer2(this.activity);
                return;
            case 2:
                MainActivity.onBrowseUrlChanged(this.activity);
                return;
            case 3:
                MainActivity.onStopRefresh(this.activity);
                return;
            case 4:
                MainActivity.resumeSession(this.activity);
                return;
            case 5:
                MainActivity.centerTimeout(this.activity);
                return;
            case 6:
                MainActivity.hideBrowse(this.activity);
                return;
            case 7:
                MainActivity.resumeAppState(this.activity);
                return;
            case 8:
                MainActivity.settleLayout2(this.activity);
                return;
            case 9:
                MainActivity.sendFlexLater(this.activity);
                return;
            case 10:
                MainActivity.closePlayer2(this.activity);
                return;
            case 11:
                MainActivity.showHome(this.activity);
                return;
            case 12:
                MainActivity.onCreateStep39(this.activity);
                return;
            case 13:
                MainActivity.runWidgetRefresh(this.activity);
                return;
            case 14:
                MainActivity.leaveBrowseVideoPage2(this.activity);
                return;
            case 15:
                MainActivity.focusBrowseAndShowKeyboard(this.activity);
                return;
            // Modes 16 and 17 call into MainActivity$netCallback$1 instead of MainActivity, still
            // passing the activity.
            case 16:
                MainActivity$netCallback$1.pushSettingsOnLost(this.activity);
                return;
            // Mode 17 and all unlisted values run pushSettingsOnAvailable.
            default:
                MainActivity$netCallback$1.pushSettingsOnAvailable(this.activity);
                return;
        }
    }
}
