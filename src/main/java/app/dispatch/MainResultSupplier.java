/*
 * Zero-argument supplier that calls one of two MainActivity panel steps with the stored h_2 value
 * and the activity, and returns that step's result.
 */
package app.dispatch;

import app.glide.MainActivity;

import i2.h_2;

import q3.a_2;

public final class MainResultSupplier implements a_2 {
    public final int mode;
    public final h_2 data;
    public final MainActivity activity;

    /**
     * The parameter order, h_2 value first and activity second, matches the parameter order of
     * both targets.
     */
    public MainResultSupplier(h_2 panelHolder, MainActivity mainActivity, int i) {
        this.mode = i;
        this.data = panelHolder;
        this.activity = mainActivity;
    }

    @Override // q3.a_2
    public final Object b() {
        switch (this.mode) {
            case 0:
                return MainActivity.showPanel4(this.data, this.activity);
            // All modes other than 0 run showPanelStep25.
            default:
                return MainActivity.showPanelStep25(this.data, this.activity);
        }
    }
}
