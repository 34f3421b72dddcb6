/*
 * Supplier for the detail screen that either builds the UI or shows the rate picker for the stored
 * activity.
 */
package app.dispatch;

import app.glide.DetailActivity;

import functions.Refresher;

//详情页 回调分发
public final class DetailSupplier implements Refresher {
    public final int selector;
    public final DetailActivity activity;

    public DetailSupplier(DetailActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final Object get() {
        // Only 0 builds the UI; every other selector shows the rate picker.
        switch (selector) {
            case 0:
                return DetailActivity.createUi(activity);
            default:
                return DetailActivity.showRatePicker(activity);
        }
    }
}
