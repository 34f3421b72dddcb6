/*
 * Supplier that refreshes a single settings row for the stored activity and returns the result of
 * the update method. The selector chooses which row update runs.
 */
package app.dispatch;

import app.glide.SettingsActivity;
import app.glide.Ui;

import functions.Refresher;

//settings 菜单项刷新动作
public final class SettingsRowSupplier implements Refresher {
    public final int selector;
    public final SettingsActivity settings;
    public final Ui.LinkRow row;

    /**
     * Fixes selector 3, so an instance built with this constructor always updates the license row.
     */
    public SettingsRowSupplier(SettingsActivity settings, Ui.LinkRow row) {
        selector = 3;
        this.settings = settings;
        this.row = row;
    }

    @Override
    public final Object get() {
        // 0 updates the overlay row, 1 the music cache row and 2 the channel rate row; any other
        // value, including 3, uses updateLicenseRow.
        switch (selector) {
            case 0:
                return SettingsActivity.updateOverlayRow(settings, row);
            case 1:
                return SettingsActivity.updateMusicCacheRow(settings, row);
            case 2:
                return SettingsActivity.updateChannelRateRow(settings, row);
            default:
                return SettingsActivity.updateLicenseRow(settings, row);
        }
    }

    /**
     * Takes the row first and an explicit selector, unlike the other constructor.
     */
    public SettingsRowSupplier(Ui.LinkRow row, SettingsActivity settings, int selector) {
        this.selector = selector;
        this.row = row;
        this.settings = settings;
    }
}
