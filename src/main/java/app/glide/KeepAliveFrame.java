/*
 * Window visibility for the children passes through dispatchWindowVisibilityChanged, which records
 * the real value and hands the children 0 (VISIBLE) while keep.invoke() returns true.
 * refreshVisibility and settleIfHidden later deliver the recorded value.
 */
package app.glide;

import android.content.Context;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * keep 이 참인 동안 창 가시성을 VISIBLE 로 자식에 전달하는 프레임.
 * keep 이 풀리면 5초 뒤 실제 가시성을 전달한다.
 */
public final class KeepAliveFrame extends FrameLayout {

    private final Function0<Boolean> keep;
    private final Runnable settle;
    private int realVisibility;

    public KeepAliveFrame(Context context, Function0<Boolean> keep) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(keep, "keep");
        this.keep = keep;
        this.settle = () -> runSettle(this);
    }

    public static void runSettle(KeepAliveFrame frame) {
        settleIfHidden(frame);
    }

    private final void deliver(int visibility) {
        // super skips the override, so realVisibility keeps the real value.
        super.dispatchWindowVisibilityChanged(visibility);
    }

    private static final void settleIfHidden(KeepAliveFrame frame) {
        int visibility = frame.realVisibility;
        // Delivers only if the window is still hidden when this runs.
        if (visibility != VISIBLE) {
            frame.deliver(visibility);
        }
    }

    @Override // android.view.View
    public void dispatchWindowVisibilityChanged(int visibility) {
        this.realVisibility = visibility;
        removeCallbacks(this.settle);
        deliver(visibility != VISIBLE && this.keep.invoke() ? VISIBLE : visibility);
    }

    public final void refreshVisibility() {
        // Nothing to do while the window is visible or when there are no children to notify.
        if (this.realVisibility == VISIBLE || getChildCount() == 0) {
            return;
        }
        removeCallbacks(this.settle);
        // When keep holds now, VISIBLE is delivered at once; otherwise settle is posted 5000 ms
        // later.
        if (this.keep.invoke()) {
            deliver(VISIBLE);
        } else {
            postDelayed(this.settle, 5000);
        }
    }
}
