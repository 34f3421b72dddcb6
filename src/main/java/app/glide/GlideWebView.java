/*
 * Every real window visibility change passes through report, which tells the base WebView VISIBLE
 * while the window is hidden and keepAlive holds. refreshVisibility re-checks keepAlive after
 * outside state changes and reports at once, or posts settle; any new real change cancels that
 * post.
 */
package app.glide;

import android.content.Context;
import android.webkit.WebView;


import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * keepAlive 조건이 유지되는 동안 창 가시성을 VISIBLE 로 보고하는 WebView.
 * 조건이 풀리면 5초 뒤 실제 가시성을 보고한다.
 */
public final class GlideWebView extends WebView {

    public static final Companion Companion = new Companion(null);
    /**
     * True only when the last real visibility was View.VISIBLE (0); it starts true, before any
     * callback.
     */
    private boolean actuallyVisible;
    private int realVisibility;
    /**
     * Posted by refreshVisibility and removed again by both entry points, so at most one is
     * pending.
     */
    private final Runnable settle;
    private final String role;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public GlideWebView(Context context, String role) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(role, "role");
        this.role = role;
        this.actuallyVisible = true;
        this.settle = () -> runSettle(this);
    }

    public static void runSettle(GlideWebView view) {
        settleIfHidden(view);
    }

    /**
     * For the media role: true while an Offline job exists; otherwise, when enabled and background
     * are both set or audio-only is on, true only for main media whose state is not "none". Any
     * other role stays alive only as "player" during an Offline job.
     */
    private final boolean keepAlive() {
        PlayerBridge bridge = PlayerBridge.INSTANCE;
        if (Intrinsics.areEqual(this.role, bridge.getMediaRole())) {
            if (Offline.INSTANCE.getJob() != null) {
                return true;
            }
            JSONObject settings = Store.INSTANCE.settings();
            if (settings.optBoolean("enabled") && settings.optBoolean("background") || bridge.getAudioOnly()) {
                PlayerBridge.Media media = bridge.getMedia();
                return media.getMain() && !Intrinsics.areEqual(media.getState(), "none");
            }
            return false;
        }
        return Offline.INSTANCE.getJob() != null && Intrinsics.areEqual(this.role, "player");
    }

    private final void report() {
        int visibility = this.realVisibility != VISIBLE && keepAlive() ? VISIBLE : this.realVisibility;
        // Calls super directly so realVisibility keeps the real value rather than the substituted
        // VISIBLE.
        super.onWindowVisibilityChanged(visibility);
    }

    private static final void settleIfHidden(GlideWebView view) {
        // Skips the report if the window has become visible while this was waiting.
        if (view.realVisibility != VISIBLE) {
            view.report();
        }
    }

    public final boolean getActuallyVisible() {
        return this.actuallyVisible;
    }

    public final String getRole() {
        return this.role;
    }

    public final boolean keepAliveNow() {
        return keepAlive();
    }

    @Override // android.view.View
    public void onWindowVisibilityChanged(final int visibility) {
        this.realVisibility = visibility;
        this.actuallyVisible = visibility == VISIBLE;
        // Cancels any pending settle so a delayed report cannot override this newer value.
        removeCallbacks(this.settle);
        report();
    }

    public final void refreshVisibility() {
        if (this.realVisibility == VISIBLE) {
            return;
        }
        removeCallbacks(this.settle);
        if (keepAlive()) {
            report();
            return;
        }
        // Waits 5000 ms before reporting, giving keepAlive time to hold again; a visible window
        // has already returned above.
        postDelayed(this.settle, 5000);
    }
}
