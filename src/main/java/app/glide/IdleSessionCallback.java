/*
 * Session callback that MediaHub.idle installs; it turns every play request (media button, plain
 * play, play from a list item, search) into MusicResume.play with its own reason text. The media
 * ID, query and extras are ignored, so all of them resume the same last track.
 */
package app.glide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import kotlin.jvm.internal.Intrinsics;

/** 대기 중인 세션의 콜백 — 재생 요청이 오면 마지막 곡을 이어 재생한다. */
public final class IdleSessionCallback extends MediaSessionCompat.Callback {
      /**
       * Application context handed in by MediaHub.idle; every play path checks that it is non-null
       * before use.
       */
      final Context app;

      public IdleSessionCallback(Context context) {
         this.app = context;
      }

      public boolean onMediaButtonEvent(Intent mb) {
         KeyEvent key;
         key = MediaButtonIn.Companion.key(mb);
         boolean handled;
         // Same fresh-press test as MediaButtonIn; other keys and key-ups go to the base handler,
         // whose result is returned.
         if (key != null && key.getAction() == KeyEvent.ACTION_DOWN && key.getRepeatCount() == 0 && MediaButtonIn.Companion.isPlay(key.getKeyCode())) {
            MusicResume resume = MusicResume.INSTANCE;
            Context context = this.app;
            Intrinsics.checkNotNull(context);
            StringBuilder reason = new StringBuilder("미디어 버튼 ");
            reason.append(KeyEvent.keyCodeToString(key.getKeyCode()));
            resume.play(context, reason.toString());
            handled = true;
         } else {
            handled = super.onMediaButtonEvent(mb);
         }

         return handled;
      }

      public void onPlay() {
         MusicResume resume = MusicResume.INSTANCE;
         Context context = this.app;
         Intrinsics.checkNotNull(context);
         resume.play(context, "재생 요청");
      }

      public void onPlayFromMediaId(String id, Bundle extras) {
         MusicResume resume = MusicResume.INSTANCE;
         Context context = this.app;
         Intrinsics.checkNotNull(context);
         resume.play(context, "목록에서 재생");
      }

      public void onPlayFromSearch(String q, Bundle extras) {
         MusicResume resume = MusicResume.INSTANCE;
         Context context = this.app;
         Intrinsics.checkNotNull(context);
         resume.play(context, "음성·검색 재생");
      }
   }
