/*
 * Runs once per process before any activity: it initializes the app's singletons, applies the
 * stored theme and then counts started activities, so registered foreground listeners hear about
 * foreground changes. Listeners get j(TRUE) when the count goes from 0 to 1, and j(FALSE) when it
 * goes back to 0 outside a configuration change. The static started counter and the
 * foregroundListeners list are shared by every callback.
 */
package app.glide;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import app.dispatch.DispatchFunction;

import e3.i;

import f3.h_2;

import h.e0_2;
import h.q_2;
import h.s_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import q.b_2;
import q.g_2;

import q3.l_2;

import r3.Intrinsics;
import r3.e_2;

public final class GlideApp extends Application {

    public static final Companion Companion = new Companion(null);
    /**
     * Static and never cleared, so a listener added here stays for the life of the process.
     */
    private static final List<l_2> foregroundListeners = new ArrayList<>();
    /**
     * Number of activities started but not yet stopped, kept up to date by the lifecycle callbacks
     * below.
     */
    static int started;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(e_2 marker) {
            this();
        }

        /**
         * "light" maps to 1, "dark" to 2 and anything else to -1, and nothing happens when the
         * mode already equals s_2.h_3. Otherwise the new mode is stored, and under the s_2.n_3
         * lock m(true, true) is called on each delegate still reachable through the weak
         * references in s_2.m; cleared references are skipped.
         */
        public final void applyTheme(String theme) {
            Intrinsics.checkNotNullParameter("theme", theme);
            int nightMode = theme.equals("light") ? 1 : theme.equals("dark") ? 2 : -1;
            q_2 ignored = s_2.c;
            // The mapping above yields only 1, 2 or -1, so this logging branch is never reached
            // from here.
            if (nightMode != -1 && nightMode != 0 && nightMode != 1 && nightMode != 2) {
                Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
                return;
            }
            if (s_2.h_3 != nightMode) {
                s_2.h_3 = nightMode;
                synchronized (s_2.n_3) {
                    g_2 delegates = s_2.m;
                    delegates.getClass();
                    b_2 iterator = new b_2(delegates);
                    while (iterator.hasNext()) {
                        s_2 delegate = (s_2) ((WeakReference) iterator.next()).get();
                        if (delegate != null) {
                            ((e0_2) delegate).m(true, true);
                        }
                    }
                }
            }
        }

        public final List<l_2> getForegroundListeners() {
            return GlideApp.foregroundListeners;
        }
    }

    public static i onForegroundChanged(boolean z) {
        return onCreate$lambda$0(z);
    }

    // 백그라운드로 가면 앱 잠금에 알린다.
    private static final i onCreate$lambda$0(boolean z) {
        if (!z) {
            AppLock.INSTANCE.onBackground();
        }
        return i.a;
    }

    @Override // android.app.Application
    public void onCreate() {
        // Store.init comes first because the theme is read through store.str further down.
        super.onCreate();
        Store store = Store.INSTANCE;
        store.init(this);
        Scripts.INSTANCE.init(this);
        PlaybackService.Companion.createChannel(this);
        Reminders.INSTANCE.init(this);
        WatchTime.INSTANCE.init(this);
        Offline.INSTANCE.init(this);
        MusicCache.INSTANCE.init(this);
        NewVideos.INSTANCE.schedule(this);
        String theme = store.str("theme");
        Intrinsics.checkNotNullExpressionValue("str(...)", theme);
        Companion.applyTheme(theme);
        AppLock.INSTANCE.init(this);
        // Added during onCreate, before any activity callback, so the first onActivityStarted
        // already reaches this listener.
        foregroundListeners.add(new DispatchFunction(4));
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Intrinsics.checkNotNullParameter("a", activity);
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityDestroyed(Activity activity) {
                Intrinsics.checkNotNullParameter("a", activity);
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityPaused(Activity activity) {
                Intrinsics.checkNotNullParameter("a", activity);
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityResumed(Activity activity) {
                Intrinsics.checkNotNullParameter("a", activity);
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Intrinsics.checkNotNullParameter("a", activity);
                Intrinsics.checkNotNullParameter("b", bundle);
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStarted(Activity activity) {
                Intrinsics.checkNotNullParameter("a", activity);
                // Post-increment: only the start that takes the count from 0 to 1 sends TRUE.
                // Example: A starts (0 to 1, TRUE), then B starts on top of it (1 to 2, nothing).
                int i = GlideApp.started;
                GlideApp.started = i + 1;
                if (i == 0) {
                    Iterator it = h_2.X(GlideApp.Companion.getForegroundListeners()).iterator();
                    while (it.hasNext()) {
                        ((l_2) it.next()).j(Boolean.TRUE);
                    }
                }
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStopped(Activity activity) {
                Intrinsics.checkNotNullParameter("a", activity);
                // On a configuration change the count drops without sending FALSE; the recreated
                // activity's start then takes it from 0 to 1 and sends TRUE again.
                if (activity.isChangingConfigurations()) {
                    GlideApp.started--;
                    return;
                }
                GlideApp.started--;
                // Only the last stop outside a configuration change sends FALSE, e.g. B stops (2
                // to 1, nothing), then A stops (1 to 0, FALSE).
                if (GlideApp.started == 0) {
                    Iterator it = h_2.X(GlideApp.Companion.getForegroundListeners()).iterator();
                    while (it.hasNext()) {
                        ((l_2) it.next()).j(Boolean.FALSE);
                    }
                }
            }
        });
    }
}
