/*
 * Runs once per process before any activity: it initializes the app's singletons, applies the
 * stored theme and then counts started activities, so registered foreground listeners hear about
 * foreground changes. Listeners get invoke(TRUE) when the count goes from 0 to 1, and
 * invoke(FALSE) when it goes back to 0 outside a configuration change. The static started counter
 * and the foregroundListeners list are shared by every callback.
 */
package app.glide;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GlideApp extends Application {

    public static final Companion Companion = new Companion(null);
    /**
     * Static and never cleared, so a listener added here stays for the life of the process.
     */
    private static final List<Function1<Boolean, Unit>> foregroundListeners = new ArrayList<>();
    /**
     * Number of activities started but not yet stopped, kept up to date by the lifecycle callbacks
     * below.
     */
    static int started;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * "light" maps to 1, "dark" to 2 and anything else to -1 (follow the system); AppCompat
         * applies a changed mode to every live activity.
         */
        public static void applyTheme(String theme) {
            Intrinsics.checkNotNullParameter(theme, "theme");
            int nightMode = theme.equals("light") ? 1 : theme.equals("dark") ? 2 : -1;
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }

        public final List<Function1<Boolean, Unit>> getForegroundListeners() {
            return GlideApp.foregroundListeners;
        }
    }

    public static Unit onForegroundChanged(boolean foreground) {
        return lockOnBackground(foreground);
    }

    // 백그라운드로 가면 앱 잠금에 알린다.
    private static final Unit lockOnBackground(boolean foreground) {
        if (!foreground) {
            AppLock.INSTANCE.onBackground();
        }
        return Unit.INSTANCE;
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
        Intrinsics.checkNotNullExpressionValue(theme, "str(...)");
        Companion.applyTheme(theme);
        AppLock.INSTANCE.init(this);
        // Added during onCreate, before any activity callback, so the first onActivityStarted
        // already reaches this listener.
        foregroundListeners.add(GlideApp::onForegroundChanged);
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Intrinsics.checkNotNullParameter(activity, "a");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityDestroyed(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "a");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityPaused(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "a");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityResumed(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "a");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Intrinsics.checkNotNullParameter(activity, "a");
                Intrinsics.checkNotNullParameter(bundle, "b");
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStarted(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "a");
                // Post-increment: only the start that takes the count from 0 to 1 sends TRUE.
                // Example: A starts (0 to 1, TRUE), then B starts on top of it (1 to 2, nothing).
                if (GlideApp.started++ == 0) {
                    for (Function1<Boolean, Unit> listener : CollectionsKt.toList(GlideApp.Companion.getForegroundListeners())) {
                        listener.invoke(Boolean.TRUE);
                    }
                }
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStopped(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "a");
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
                    for (Function1<Boolean, Unit> listener : CollectionsKt.toList(GlideApp.Companion.getForegroundListeners())) {
                        listener.invoke(Boolean.FALSE);
                    }
                }
            }
        });
    }
}
