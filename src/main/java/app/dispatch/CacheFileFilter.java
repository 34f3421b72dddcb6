/*
 * FileFilter for directory listings that delegates the accept test to a MusicCache or Offline
 * predicate chosen by selector: 0 and 1 are cache checks, and 2 to 4 are offline checks.
 */
package app.dispatch;

import app.glide.MusicCache;
import app.glide.Offline;

import java.io.File;
import java.io.FileFilter;

//缓存与离线文件过滤
public final class CacheFileFilter implements FileFilter {
    public final int selector;

    public CacheFileFilter(int selector) {
        this.selector = selector;
    }

    @Override
    public final boolean accept(File file) {
        // Values above 3 or below 0 all use isTmpFile, so a wrong selector still filters, but for
        // temporary files.
        switch (selector) {
            case 0:
                return MusicCache.isPartialFile(file);
            case 1:
                return MusicCache.isM4aFile(file);
            case 2:
                return Offline.isJsonFile(file);
            case 3:
                return Offline.isSaveDir(file);
            default:
                return Offline.isTmpFile(file);
        }
    }
}
