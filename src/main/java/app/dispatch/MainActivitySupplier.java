/*
 * Supplier that runs one MainActivity step against the stored activity when asked and returns that
 * step's result. The step is picked by the selector given at construction. Many targets are
 * onCreate stages, so the order in which the caller invokes these suppliers decides the order
 * those stages run. The class keeps no state beyond the activity reference and the selector.
 */
package app.dispatch;

import app.glide.MainActivity;

import functions.Refresher;

//MainActivity 无参回调分发
public final class MainActivitySupplier implements Refresher {
    /**
     * Values 0 to 20 map to named cases; any other value runs runOnCreateTask15.
     */
    public final int selector;
    public final MainActivity activity;

    public MainActivitySupplier(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final Object get() {
        // Each call runs the step anew and returns its value directly. For example, selector 14
        // returns whatever toggleSpeakerMode returns, and calling get twice runs it twice.
        switch (selector) {
            case 0:
                return MainActivity.shareLink2(activity);
            case 1:
                return MainActivity.handleCreateStart(activity);
            case 2:
                return MainActivity.exitCenterPage(activity);
            case 3:
                return MainActivity.startCenterPage(activity);
            case 4:
                return MainActivity.runOnCreateAction20(activity);
            case 5:
                return MainActivity.onCreateStep21(activity);
            case 6:
                return MainActivity.onCreateStep22(activity);
            case 7:
                return MainActivity.onCreateStep23(activity);
            case 8:
                return MainActivity.onCreateStep25(activity);
            case 9:
                return MainActivity.handleCreateEnd(activity);
            case 10:
                return MainActivity.shouldShowOnCreate(activity);
            case 11:
                return MainActivity.runOnCreateEnd(activity);
            case 12:
                return MainActivity.onCreateStep41(activity);
            case 13:
                return MainActivity.onCreateStep9(activity);
            case 14:
                return MainActivity.toggleSpeakerMode(activity);
            case 15:
                return MainActivity.onCreateStep11(activity);
            case 16:
                return MainActivity.openHistory(activity);
            case 17:
                return MainActivity.createOrientationWatcher(activity);
            case 18:
                return MainActivity.createUi(activity);
            case 19:
                return MainActivity.queueSleep(activity);
            case 20:
                return MainActivity.lockShown(activity);
            default:
                return MainActivity.runOnCreateTask15(activity);
        }
    }
}
