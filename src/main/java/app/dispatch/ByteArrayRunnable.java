/*
 * Runnable that passes a captured byte array to one of MusicCache's chunk handlers: onBinaryChunk
 * for mode 0, writeChunk for any other mode.
 */
package app.dispatch;

import app.glide.MusicCache;

public final class ByteArrayRunnable implements Runnable {
    public final int mode;
    public final byte[] bytes;

    /**
     * The array is stored by reference, so changing its contents before run changes what the
     * handler receives.
     */
    public ByteArrayRunnable(byte[] bArr, int i) {
        this.mode = i;
        this.bytes = bArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MusicCache.onBinaryChunk(this.bytes);
                return;
            default:
                MusicCache.writeChunk(this.bytes);
                return;
        }
    }
}
