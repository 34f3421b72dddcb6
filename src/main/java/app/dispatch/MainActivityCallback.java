/*
 * Single MainActivity callback object that serves as both an activity result callback and a window
 * insets listener. Insets always go to MainActivity.onApplyWindowInsets whatever the selector; the
 * selector affects only activity results.
 */
package app.dispatch;

import android.view.View;

import app.glide.MainActivity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import listeners.ScrollListener;
import listeners.ViewListener;
import insets.WindowInsetsCompat;
import insets.WindowInsetsListener;

//MainActivity 结果与 insets 回调
public final class MainActivityCallback implements ScrollListener, WindowInsetsListener, ViewListener, ActivityResultCallback {
    public final int selector;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object value) {
        // Selector 3 treats the result as a Boolean permission grant for the microphone handler.
        // Any other selector expects an ActivityResult for the file picker.
        switch (selector) {
            case 3:
                MainActivity.micPermission(activity, (Boolean) value);
                return;
            default:
                MainActivity.filePicker(activity, (ActivityResult) value);
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return MainActivity.onApplyWindowInsets(activity, view, insets);
    }
}
