/*
 * Keeps one process-wide media session in a static field, created lazily by get and put into a
 * paused, inactive state by idle. get points the session's media-button PendingIntent at
 * MediaButtonIn. idle installs IdleSessionCallback so play requests reach MusicResume, then publishes
 * MusicResume's last track as metadata.
 */
package app.glide;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.MediaSessionCompat;

import kotlin.jvm.internal.Intrinsics;

/**
 * 단일 미디어 세션 — 미디어 버튼 리시버(MediaButtonIn)와 미디어 브라우저(MusicBrowserService)가 이 세션을 쓴다.
 */
public final class MediaHub {

  public  static final MediaHub INSTANCE = new MediaHub();
  private MediaHub() {}

  private static MediaSessionCompat session;

  /** 세션을 한 번만 만들고 대기 상태로 둔다. */
  public static MediaSessionCompat get(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    // Later calls return the cached session whatever context they pass, and no locking is done
    // here.
    MediaSessionCompat cur = session; if (cur != null) return cur;
    Context a = ctx.getApplicationContext();
    // 미디어 버튼이 이 세션으로 오도록 — 리시버를 PendingIntent 로 만들어 세션에 못 박는다(API 31+ 는 FLAG_MUTABLE).
    int fl = android.os.Build.VERSION.SDK_INT >= 31 ? android.app.PendingIntent.FLAG_MUTABLE : 0;
    // From API 31 a PendingIntent must state its mutability, so the flag is set only there;
    // everything is built from the application context, not the caller's.
    android.app.PendingIntent mb = android.app.PendingIntent.getBroadcast(a, 0,
        new android.content.Intent("android.intent.action.MEDIA_BUTTON").setClass(a, MediaButtonIn.class), fl);
    MediaSessionCompat s = new MediaSessionCompat(a, "Glide", new android.content.ComponentName(a, MediaButtonIn.class), mb);
    s.setMediaButtonReceiver(mb);
    session = s; idle(a); return s;
  }

  /** 세션을 비활성·일시정지 상태로 돌리고, 재생 요청은 MusicResume 으로 넘기며, 마지막 곡을 메타데이터로 건다. */
  public static void idle(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    // Does nothing before get has created the session; get calls idle itself right after creating
    // it.
    final MediaSessionCompat s = session; if (s == null) return;
    Context a = ctx.getApplicationContext();
    s.setCallback(new IdleSessionCallback(a), null);
    s.setActive(false);
    long now = SystemClock.elapsedRealtime();
    // 재생, 재생/일시정지, 목록에서 재생, 검색 재생만 받는다.
    s.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0L, 1.0f, now)
        .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH).build());
    MusicResume.Last last = MusicResume.INSTANCE.last(a);
    // Without a last track, any metadata already on the session is left as it is.
    if (last != null) {
      MediaMetadataCompat.Builder m = new MediaMetadataCompat.Builder();
      m.putString("android.media.metadata.TITLE", last.getTitle());
      m.putString("android.media.metadata.ARTIST", last.getArtist());
      s.setMetadata(m.build());
    }
  }

}
