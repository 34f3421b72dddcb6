/*
 * Runnable that carries an index and a payload for one write step. Selectors 0 and 1 hand a byte
 * array to an offline job's chunk writer or binary writer; any other selector passes the payload
 * to the writer of an OfflineSink.
 */
package app.dispatch;

import app.glide.Offline;

import sink.OfflineSink;

//离线下载写入动作
public final class OfflineJobTask implements Runnable {
    public final int selector;
    public final Object target;
    public final int index;
    public final Object payload;

    public OfflineJobTask(Object target, int index, Object payload, int selector) {
        this.selector = selector;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The target type depends on the selector: 0 and 1 need an Offline.Job and a byte array,
        // and other values need an OfflineSink.
        switch (selector) {
            case 0:
                Offline.writeChunk((Offline.Job) target, index, (byte[]) payload);
                return;
            case 1:
                Offline.writeBinary((Offline.Job) target, index, (byte[]) payload);
                return;
            default:
                ((OfflineSink) target).writer.write(index, payload);
                return;
        }
    }
}
