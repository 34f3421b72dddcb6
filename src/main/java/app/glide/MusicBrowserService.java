/*
 * Exposes the last played track to browsing clients through the shared MediaHub session. onCreate
 * publishes that session's token, and onGetRoot decides whether a client gets a root.
 * onLoadChildren answers any parent ID with at most one item, built from MusicResume.last and the
 * widget thumbnail file.
 */
package app.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * 자동차 등 연결 기기용 미디어 브라우저. 세션은 MediaHub 의 것을 쓴다.
 *  - "root"   — 기본 루트.
 *  - "recent" — 최근 재생 요청일 때, 마지막 곡이 있을 때만.
 * 목록은 마지막 곡 1곡.
 */
public final class MusicBrowserService extends MediaBrowserServiceCompat {

  public void onCreate() {
    super.onCreate();
    // MediaHub.get creates the session on first use, so the browser works even when nothing else
    // has set it up.
    setSessionToken(MediaHub.get(this).getSessionToken());
  }

  public BrowserRoot onGetRoot(String clientPackageName, int clientUid, final Bundle rootHints) {
    Intrinsics.checkNotNullParameter(clientPackageName, "clientPackageName");
    BrowserRoot root;
   if (rootHints != null && rootHints.getBoolean("android.service.media.extra.RECENT")) {
       if (MusicResume.INSTANCE.last(this) != null) {
      root = new BrowserRoot("recent", null);
  } else {
       // A null root refuses the recent-media request, since there is no track to resume.
       root = null;
   }
    } else {
    root = new BrowserRoot("root", null);
    }
      return root;
}

public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
      Intrinsics.checkNotNullParameter(parentId, "parentId");
      Intrinsics.checkNotNullParameter(result, "result");
      ArrayList<MediaBrowserCompat.MediaItem> out = new ArrayList<>();
      MusicResume.Last last = MusicResume.INSTANCE.last(this);
      if (last != null) {
          // The item's media ID is built from the last: prefix and the track's vid.
          String mediaId = "last:" + last.getVid();
          String title = last.getTitle();
          String artist = last.getArtist();
          if (artist.length() == 0) {
              artist = "Glide Music";
          }

          Bitmap cover = null;
          try {
              File file = new File(this.getFilesDir(), "widget_last.jpg");
              File existing = file.exists() ? file : null;
              if (existing != null) {
                  // decodeFile can return null for an unreadable image, and any exception is
                  // swallowed; either way the item just has no image.
                  cover = BitmapFactory.decodeFile(existing.getPath());
              }
          } catch (Exception ignored) {
          }

          // 카드 이미지는 위젯 썸네일 파일(widget_last.jpg)에서 비트맵으로 직접 넘긴다. 파일이 없으면 이미지 없이.
          out.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).setSubtitle(artist).setIconBitmap(cover).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
      }

      result.sendResult(out);
  }
}
