/*
 * Wakes on media-button broadcasts and, for a fresh press of a play-type key, asks MusicResume to
 * resume playback with a reason naming the key. Companion.key pulls the KeyEvent out of the intent
 * and isPlay filters key codes; IdleSessionCallback reuses both, so the two entry points accept the
 * same keys.
 */
package app.glide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import kotlin.jvm.internal.Intrinsics;

public final class MediaButtonIn extends BroadcastReceiver {

    public static final Companion Companion = new Companion();

    public void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.MEDIA_BUTTON")) {
            KeyEvent key = Companion.key(intent);
            // Action 0 is key-down and repeat count 0 skips auto-repeats, so one press gives one
            // play call while the matching key-up is ignored.
            if (key != null && key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0 && Companion.isPlay(key.getKeyCode())) {
                MusicResume.INSTANCE.play(ctx, "미디어 버튼 " + KeyEvent.keyCodeToString(key.getKeyCode()) + " (앱 꺼짐)");
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final KeyEvent key(Intent i) {
            KeyEvent key;

            if (i != null) {
                try {
                    key = (KeyEvent) i.getParcelableExtra("android.intent.extra.KEY_EVENT");
                } catch (Exception unused) {
                    // A failure reading the extra is treated like a missing key event, so
                    // onReceive then does nothing.
                    return null;
                }
            } else {
                key = null;
            }
            return key;
        }

        /** 재생 키(126), 재생/일시정지(85), 헤드셋 후크(79) 인지. */
        public final boolean isPlay(int code) {
            return code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_HEADSETHOOK;
        }
    }
}
