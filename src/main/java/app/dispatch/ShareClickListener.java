/*
 * Click listener that passes a stored a_2 value and the clicked view either to the share handler
 * or to one of three Ui button handlers, chosen by mode.
 */
package app.dispatch;

import android.view.View;

import app.glide.ShareSheet;
import app.glide.Ui;

import q3.a_2;

public final class ShareClickListener implements View.OnClickListener {
    public final int mode;
    public final a_2 action;

    /**
     * Whichever handler runs receives the same a_2 object. This class never calls that object
     * itself.
     */
    public ShareClickListener(a_2 refresher, int i) {
        this.mode = i;
        this.action = refresher;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ShareSheet.onShareClick(this.action, view);
                return;
            case 1:
                Ui.tonalButtonClick(this.action, view);
                return;
            case 2:
                Ui.linkRowClick(this.action, view);
                return;
            // Mode 3 and any other value use outlinedButtonClick.
            default:
                Ui.outlinedButtonClick(this.action, view);
                return;
        }
    }
}
