package androidx.media;

/** Catches what a MediaBrowserServiceCompat sends (Result's hooks are package-private). */
public final class SentResult<T> extends MediaBrowserServiceCompat.Result<T> {
  public T sent;

  public SentResult() { super("test"); }

  @Override void onResultSent(T result) { sent = result; }
}
