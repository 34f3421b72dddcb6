/*
 * Dialog click listener shared by the detail, history and main screens. The selector picks a
 * static handler, the untyped target is cast to the type that handler needs, and the dialog and
 * button index pass through unchanged.
 */
package app.dispatch;

import android.content.DialogInterface;

import app.glide.DetailActivity;
import app.glide.HistoryActivity;
import app.glide.MainActivity;

import java.util.ArrayList;
import java.util.List;

import continuations.Continuation;

//对话框按钮动作分发
public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Decides both the handler and the expected target type, so each selector must be paired with
     * a matching target.
     */
    public final int selector;
    public final Object target;

    public DialogActionListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // For example, selector 4 needs an ActionDispatcher, selector 3 an ArrayList, and any
        // value from 6 up a Continuation for askSaveClick. A mismatch throws ClassCastException
        // when the button is pressed.
        switch (selector) {
            case 0:
                DetailActivity.saveDefaultRate((List) target, dialog, which);
                break;
            case 1:
                DetailActivity.clearLogsAndRender((DetailActivity) target, dialog, which);
                break;
            case 2:
                HistoryActivity.onClearConfirm((HistoryActivity) target, dialog, which);
                break;
            case 3:
                MainActivity.onTranscriptChoice((ArrayList) target, dialog, which);
                break;
            case 4:
                MainActivity.onSaveChoice((ActionDispatcher) target, dialog, which);
                break;
            case 5:
                MainActivity.confirmCancelSave2((MainActivity) target, dialog, which);
                break;
            default:
                MainActivity.askSaveClick((Continuation) target, dialog, which);
                break;
        }
    }
}
