/*
 * Click listener with three untyped slots whose meaning depends on the mode. For mode 0 they are
 * cast to an Activity, a Ui and a c_2 for the bug report preview. For any other mode they are cast
 * to an h_2, a MainActivity and an AppUpdate.Info for the panel update click.
 */
package app.dispatch;

import android.app.Activity;
import android.view.View;

import app.glide.AppUpdate;
import app.glide.BugReport;
import app.glide.MainActivity;
import app.glide.Ui;

import i2.h_2;

import l2.c_2;

public final class BugReportClickListener implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Arguments must be passed in the order the chosen case casts them. A wrong type only fails
     * when the view is clicked, as a ClassCastException.
     */
    public BugReportClickListener(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                BugReport.onPreviewClicked((Activity) this.first, (Ui) this.second, (c_2) this.third, view);
                return;
            default:
                MainActivity.onPanelUpdateClick((h_2) this.first, (MainActivity) this.second, (AppUpdate.Info) this.third, view);
                return;
        }
    }
}
