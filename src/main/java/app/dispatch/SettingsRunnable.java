/*
 * Runnable that refreshes the stored SettingsActivity, either in general or after a music cache
 * clear, so the refresh can be posted or scheduled as a plain task.
 */
package app.dispatch;

import app.glide.SettingsActivity;

//settings 动作对象
public final class SettingsRunnable implements Runnable {
    public final int selector;
    public final SettingsActivity settings;

    public SettingsRunnable(SettingsActivity activity, int selector) {
        this.selector = selector;
        this.settings = activity;
    }

    @Override
    public final void run() {
        // Only 0 calls refreshActivity; any other selector runs refreshAfterMusicClear.
        switch (selector) {
            case 0:
                SettingsActivity.refreshActivity(settings);
                return;
            default:
                SettingsActivity.refreshAfterMusicClear(settings);
                return;
        }
    }
}
