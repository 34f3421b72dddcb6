/*
 * Supplier that refreshes two related settings rows together through one SettingsActivity update
 * method and returns its result. Selector 0 handles the watch limit rows, 1 the break and bedtime
 * rows, and anything else the quality rows.
 */
package app.dispatch;

import app.glide.SettingsActivity;
import app.glide.Ui;

import functions.Refresher;

//settings 双行刷新
public final class LinkRowPairSupplier implements Refresher {
    public final int selector;
    public final Ui.LinkRow firstRow;
    public final Ui.LinkRow secondRow;

    /**
     * Argument order matters: firstRow and secondRow reach the update method in this same order.
     */
    public LinkRowPairSupplier(Ui.LinkRow firstRow, Ui.LinkRow secondRow, int selector) {
        this.selector = selector;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
    }

    @Override
    public final Object get() {
        switch (selector) {
            case 0:
                return SettingsActivity.updateWatchLimitRows(firstRow, secondRow);
            case 1:
                return SettingsActivity.updateBreakAndBedtimeRows(firstRow, secondRow);
            default:
                return SettingsActivity.updateQualityRows(firstRow, secondRow);
        }
    }
}
