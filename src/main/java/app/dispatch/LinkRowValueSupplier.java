/*
 * Supplier that refreshes one settings row through a static SettingsActivity update and returns
 * its result. Unlike the two-row and activity-bound variants, it needs only the row.
 */
package app.dispatch;

import app.glide.SettingsActivity;
import app.glide.Ui;

import functions.Refresher;

//settings 单行刷新
public final class LinkRowValueSupplier implements Refresher {
    public final int selector;
    public final Ui.LinkRow row;

    public LinkRowValueSupplier(Ui.LinkRow row, int selector) {
        this.selector = selector;
        this.row = row;
    }

    @Override
    public final Object get() {
        // 0 updates the resume row, 1 the history row, 2 the home reset row and 3 the block row;
        // any other value updates the new video row.
        switch (selector) {
            case 0:
                return SettingsActivity.updateResumeRow(row);
            case 1:
                return SettingsActivity.updateHistoryRow(row);
            case 2:
                return SettingsActivity.updateHomeResetRow(row);
            case 3:
                return SettingsActivity.updateBlockRow(row);
            default:
                return SettingsActivity.updateNewVideoRow(row);
        }
    }
}
