/*
 * Editor action listener for text inputs that forwards the view, action id and key event to a
 * detail or license screen handler. It returns that handler's boolean, which tells the framework
 * whether the action was consumed.
 */
package app.dispatch;

import android.view.KeyEvent;
import android.widget.TextView;

import app.glide.DetailActivity;
import app.glide.LicenseActivity;

//输入框动作监听分发
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int selector;
    public final Object target;

    public EditorActionListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Selector 0 needs a String target; any other value needs a LicenseActivity, or the cast
        // throws ClassCastException.
        switch (selector) {
            case 0:
                return DetailActivity.onEditorAction((String) target, view, actionId, event);
            default:
                return LicenseActivity.handleEditorAction((LicenseActivity) target, view, actionId, event);
        }
    }
}
