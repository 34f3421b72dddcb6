/*
 * Rewrites a fragmented MP4 file into a new one. normalize scans the top-level boxes of src, keeps
 * the first ftyp and moov, and pairs each moof with the mdat after it into a Frag that carries the
 * time decodeTime reads from its tfdt. The Frags are then ordered and deduplicated, and the output
 * gets ftyp and moov followed by each fragment's moof and mdat, with any box between the two kept
 * in place. Each moof is patched on a copy through patchMoof, so its sequence number and
 * base-data-offset fit its new position. The helpers u32, u64, put32, put64 and type read and
 * write big-endian fields at a box offset.
 */
package app.glide;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * fMP4 정규화. 조각을 tfdt 시간(같으면 moof 위치) 순으로 정렬하고 같은 시간의
 * 중복 조각은 버린 뒤, 조각별 mfhd 순번과 tfhd base-data-offset 을 새 파일의
 * moof 시작 기준으로 고쳐 쓴다.
 */
public final class Fmp4 {

    public static final Fmp4 INSTANCE = new Fmp4();

    private Fmp4() {
    }

    /**
     * One moof box and the mdat box that followed it; every position is a byte offset in the
     * source file, not in the output.
     */
    public static final class Frag {
        /**
         * The whole moof box, header included; normalize patches a copy, so this array stays as it
         * was read.
         */
        private final byte[] moof;
        /**
         * Offset of the mdat box header rather than its payload, so copying mdatSize bytes from
         * here copies the whole box.
         */
        private final long mdatStart;
        private final long mdatSize;
        /**
         * Source offset of the moof; patchMoof's delta is the output offset minus this value.
         */
        private final long moofStart;
        /**
         * First tfdt time from decodeTime, or -1 when the moof has no tfdt.
         */
        private final long time;

        public Frag(byte[] moof, long mdatStart, long mdatSize, long moofStart, long time) {
            Intrinsics.checkNotNullParameter(moof, "moof");
            this.moof = moof;
            this.mdatStart = mdatStart;
            this.mdatSize = mdatSize;
            this.moofStart = moofStart;
            this.time = time;
        }

        public long getMdatSize() {
            return this.mdatSize;
        }

        public long getMdatStart() {
            return this.mdatStart;
        }

        public byte[] getMoof() {
            return this.moof;
        }

        public long getMoofStart() {
            return this.moofStart;
        }

        public long getTime() {
            return this.time;
        }
    }

    public static final class Result {
        /**
         * Fragments dropped because their time equalled that of the previously kept fragment.
         */
        private final int duplicates;
        private final int fragments;
        /**
         * True when the time order differs from file order; it is computed before duplicates are
         * removed.
         */
        private final boolean reordered;
        /**
         * Times of the first and last kept fragments; both are 0 when none was kept.
         */
        private final long firstTime;
        private final long lastTime;

        public Result(int fragments, int duplicates, boolean reordered, long firstTime, long lastTime) {
            this.fragments = fragments;
            this.duplicates = duplicates;
            this.reordered = reordered;
            this.firstTime = firstTime;
            this.lastTime = lastTime;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Result)) {
                return false;
            }
            Result o = (Result) other;
            return this.fragments == o.fragments && this.duplicates == o.duplicates && this.reordered == o.reordered && this.firstTime == o.firstTime && this.lastTime == o.lastTime;
        }

        public int getDuplicates() {
            return this.duplicates;
        }

        public int getFragments() {
            return this.fragments;
        }

        public boolean getReordered() {
            return this.reordered;
        }

        @Override
        public int hashCode() {
            // Folds the same five fields that equals compares with the usual multiplier of 31, so
            // equal Results hash alike.
            int i = Integer.hashCode(this.fragments) * 31;
            return (((((((i + Integer.hashCode(this.duplicates)) * 31) + Boolean.hashCode(this.reordered)) * 31) + Long.hashCode(this.firstTime)) * 31) + Long.hashCode(this.lastTime));
        }

        @Override
        public String toString() {
            return "Result(fragments=" + this.fragments + ", duplicates=" + this.duplicates + ", reordered=" + this.reordered + ", firstTime=" + this.firstTime + ", lastTime=" + this.lastTime + ")";
        }
    }

    /**
     * Reads four bytes at o as an unsigned big-endian value; the & 255 on each byte stops sign
     * extension, e.g. bytes 00 00 01 2C give 300. It throws ArrayIndexOutOfBoundsException when
     * fewer than four bytes remain.
     */
    private final long u32(byte b[], int o) {
        long v = (((long) (b[o] & 255)) << 24) | (((long) (b[o + 1] & 255)) << 16) | (((long) (b[o + 2] & 255)) << 8);
        return (v | ((long) (b[o + 3] & 255))) & 4294967295L;
    }

    /**
     * High word at o, low word at o+4; a value with the top bit set comes back negative.
     */
    private final long u64(byte b[], int o) {
        long v = u32(b, o);
        return (v << 32) | u32(b, o + 4);
    }

    /**
     * The type is the four bytes after the four-byte size field, so o must point at the start of
     * the box.
     */
    private final String type(byte b[], int o) {
        return new String(b, o + 4, 4, kotlin.text.Charsets.ISO_8859_1);
    }

    /**
     * Each shift moves one byte into the low position, from bits 24-31 down to bits 0-7, and the
     * byte cast keeps only that byte, so bits above 31 are lost.
     */
    private final void put32(byte b[], int o, long v) {
        for (int i = 0; i < 4; i++) {
            b[o + i] = (byte) (v >> (24 - i * 8));
        }
    }

    /**
     * Writes high word first, which matches the layout u64 reads back.
     */
    private final void put64(byte b[], int o, long v) {
        put32(b, o, v >>> 32);
        put32(b, o + 4, v & 4294967295L);
    }

    /**
     * Edits moof in place: it sets every mfhd sequence number to seq and adds delta to each
     * flagged tfhd base-data-offset found in a traf. Starting at 8 assumes the moof itself has the
     * plain eight-byte size-and-type header.
     */
    private final void patchMoof(final byte[] moof, int seq, long delta) {
        int total = moof.length;
        int pos = 8;
        while (pos + 8 <= total) {
            // The int cast turns sizes of 2^31 or more negative, and a size below 8 (including the
            // escape values 0 and 1) cannot be walked, so the scan stops and the boxes after it
            // stay unpatched.
            int size = (int) u32(moof, pos);
            if (size < 8) {
                return;
            }
            int end = pos + size;
            // A child that reaches past the array ends the walk instead of writing out of bounds.
            if (end > total) {
                return;
            }
            String btype = type(moof, pos);
            if (Intrinsics.areEqual(btype, "mfhd")) {
                // mfhd has an 8-byte header and 4 bytes of version and flags, so the 32-bit
                // sequence number sits at +12.
                put32(moof, pos + 12, (long) seq);
            }
            if (Intrinsics.areEqual(btype, "traf")) {
                // Children of a traf are walked inside [pos+8, end) with the same size checks as
                // the outer loop; a bad child ends only this traf's walk, and the outer loop goes
                // on with the next box.
                int ip = pos + 8;
                while (true) {
                    if (ip + 8 > end) {
                        break;
                    }
                    int isz = (int) u32(moof, ip);
                    if (isz < 8) {
                        break;
                    }
                    int ie = ip + isz;
                    if (ie > end) {
                        break;
                    }
                    if (Intrinsics.areEqual(type(moof, ip), "tfhd")) {
                        // 플래그 0x1: base-data-offset 있음
                        long t = u32(moof, ip + 8) & 4294967295L;
                        // The word at +8 is the version byte plus 24 flag bits, and bit 0 is
                        // tested. The 64-bit offset sits at +16, after the header, version, flags
                        // and 32-bit track_ID. Without the flag the tfhd is left unchanged.
                        if ((t & 1) != 0) {
                            put64(moof, ip + 16, u64(moof, ip + 16) + delta);
                        }
                    }
                    ip = ie;
                }
            }
            pos = end;
        }
    }

    /**
     * Reads a whole box, header included. Sizes of 67108864 bytes (64 MiB) or more are rejected
     * before allocation, which also keeps the int cast from overflowing; readFully throws
     * EOFException if the file ends first.
     */
    private final byte[] read(RandomAccessFile raf, long off, long size) throws IOException {
        if (size >= 67108864) {
            throw new IllegalArgumentException("상자가 너무 큼");
        }
        raf.seek(off);
        byte[] buffer = new byte[(int) size];
        raf.readFully(buffer);
        return buffer;
    }

    /**
     * Returns the base decode time of the first tfdt in the first traf that has one, or -1 when no
     * traf holds a tfdt. The best < 0 checks let the first hit win; later boxes are still walked
     * but ignored. A malformed size ends the scan with whatever was found so far.
     */
    public final long decodeTime(byte[] moof) {
        Intrinsics.checkNotNullParameter(moof, "moof");
        int total = moof.length;
        long best = -1;
        int pos = 8;
        while (pos + 8 <= total) {
            int size = (int) u32(moof, pos);
            if (size < 8) {
                return best;
            }
            int end = pos + size;
            if (end > total) {
                return best;
            }
            if (Intrinsics.areEqual(type(moof, pos), "traf") && best < 0) {
                int ip = pos + 8;
                while (true) {
                    if (ip + 8 > end) {
                        break;
                    }
                    int isz = (int) u32(moof, ip);
                    if (isz < 8) {
                        break;
                    }
                    int ie = ip + isz;
                    if (ie > end) {
                        break;
                    }
                    if (Intrinsics.areEqual(type(moof, ip), "tfdt") && best < 0) {
                        // 버전 1 이면 64비트, 아니면 32비트 시간
                        if (moof[ip + 8] == 1) {
                            // The time comes after the version byte and three flag bytes, so it
                            // starts at +12 in both versions.
                            best = u64(moof, ip + 12);
                        } else {
                            best = u32(moof, ip + 12);
                        }
                    }
                    ip = ie;
                }
            }
            pos = end;
        }
        return best;
    }

    /**
     * Writes the normalized copy of src to dst and returns its summary. Boxes other than ftyp,
     * moov, moof and mdat are left out of the output unless they lie between a moof and its mdat,
     * and so are unpaired moofs and mdats.
     * IOException and the IllegalArgumentExceptions reach the caller as they are, through
     * sneakyThrow.
     */
    public static Result normalize(File src, File dst) {
        try {
            RandomAccessFile raf = new RandomAccessFile(src, "r");
            Result result;
            try {
                long end = raf.length();
                ArrayList frags = new ArrayList();
                byte[] ftyp = null;
                byte[] moov = null;
                Pair pending = null;
                long pos = 0;
                // Each pass reads a 32-bit size and a type at pos; at least eight bytes must
                // remain for a header.
                while (pos + 8 <= end) {
                    raf.seek(pos);
                    long size32 = raf.readInt() & 4294967295L;
                    byte[] typeBytes = new byte[4];
                    raf.readFully(typeBytes);
                    String btype = new String(typeBytes, kotlin.text.Charsets.ISO_8859_1);
                    long size = size32;
                    long headerLen = 8;
                    // A size of 1 means a 64-bit size follows the type, which makes a 16-byte
                    // header; a size of 0 means the box runs to the end of the file.
                    if (size32 == 1) {
                        size = raf.readLong();
                        headerLen = 16;
                    } else if (size32 == 0) {
                        size = end - pos;
                    }
                    // A size smaller than its own header, or a box running past the end, stops the
                    // scan; fragments already collected are still written, so a truncated tail is
                    // dropped.
                    if (size < headerLen) {
                        break;
                    }
                    if (pos + size > end) {
                        break;
                    }
                    switch (btype) {
                        case "ftyp":
                            // Only the first ftyp and moov are kept; later copies are skipped.
                            if (ftyp == null) {
                                ftyp = INSTANCE.read(raf, pos, size);
                            }
                            break;
                        case "moov":
                            if (moov == null) {
                                moov = INSTANCE.read(raf, pos, size);
                            }
                            break;
                        case "moof":
                            // A moof waits in pending with its offset until an mdat arrives; a
                            // second moof before that replaces it, so the first one is lost.
                            pending = new Pair(pos, INSTANCE.read(raf, pos, size));
                            break;
                        case "mdat":
                            // An mdat with no pending moof is skipped; clearing pending after
                            // pairing stops one moof from claiming two mdats.
                            if (pending != null) {
                                long ms = ((Number) pending.getFirst()).longValue();
                                final byte[] mb = (byte[]) pending.getSecond();
                                // mdatStart and size cover the whole mdat box, header included.
                                frags.add(new Frag(mb, pos, size, ms, INSTANCE.decodeTime(mb)));
                                pending = null;
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    pos += size;
                }
                // Checked after the full scan, so ftyp and moov may sit anywhere in the file, yet
                // the output always starts with them.
                if (ftyp == null) {
                    throw new IllegalArgumentException("시작 정보(ftyp) 없음");
                }
                if (moov == null) {
                    throw new IllegalArgumentException("시작 정보(moov) 없음");
                }
                // Compares on getTime; when that comparison returns 0 the comparator below falls
                // back to getMoofStart, so fragments with equal times keep their file order.
                final Comparator byTime = new Comparator() {
                    @Override
                    public final int compare(Object left, Object right) {
                        return Long.compare(((Frag) left).getTime(), ((Frag) right).getTime());
                    }
                };
                List sorted = CollectionsKt.sortedWith(frags, new Comparator() {
                    @Override
                    public final int compare(Object left, Object right) {
                        int d = byTime.compare(left, right);
                        if (d != 0) {
                            return d;
                        }
                        return Long.compare(((Frag) left).getMoofStart(), ((Frag) right).getMoofStart());
                    }
                });
                // reordered compares moof offsets in sorted order against file order. Example:
                // times 0, 2000, 1000 at offsets 100, 500, 900 give sorted offsets 100, 900, 500,
                // which differ from file order, so reordered is true.
                List sortedOrder = new ArrayList(CollectionsKt.collectionSizeOrDefault(sorted, 10));
                for (Object item : sorted) {
                    sortedOrder.add(Long.valueOf(((Frag) item).getMoofStart()));
                }
                List fileOrder = new ArrayList(CollectionsKt.collectionSizeOrDefault(frags, 10));
                for (Object item : frags) {
                    fileOrder.add(Long.valueOf(((Frag) item).getMoofStart()));
                }
                boolean reordered = !sortedOrder.equals(fileOrder);
                List out = new ArrayList(sorted.size());
                int dups = 0;
                // Each fragment is checked only against the last kept one, so every repeat of a
                // time is removed only because sorted is in time order; the one kept has the
                // lowest moof offset. Fragments with no tfdt all have time -1, so only the first
                // of them survives.
                for (Object t : sorted) {
                    Frag f = (Frag) t;
                    if (!out.isEmpty() && ((Frag) out.get(out.size() - 1)).getTime() == f.getTime()) {
                        dups++;
                    } else {
                        out.add(f);
                    }
                }
                RandomAccessFile outRaf = new RandomAccessFile(dst, "rw");
                try {
                    // Truncates dst first, since opening in "rw" mode alone would leave old bytes
                    // beyond what gets written.
                    outRaf.setLength(0);
                    outRaf.write(ftyp);
                    // ftyp and moov are written byte for byte; only the moofs are patched.
                    outRaf.write(moov);
                    byte[] copyBuf = new byte[65536];
                    int fragIndex = 0;
                    for (Object item : out) {
                        // Sequence numbers start at 1 and count only kept fragments.
                        int seq = fragIndex + 1;
                        if (fragIndex < 0) {
                            CollectionsKt.throwIndexOverflow();
                        }
                        Frag frag = (Frag) item;
                        // The moof's new offset is the current file pointer, so the delta is how
                        // far it moved. Example: a moof read at 4000 and written at 1200 gives
                        // delta -2800, and a base-data-offset of 5000 becomes 2200.
                        long newMoofStart = outRaf.getFilePointer();
                        // Patching a copy leaves the Frag's bytes as they were read.
                        byte[] moofCopy = Arrays.copyOf(frag.getMoof(), frag.getMoof().length);
                        Intrinsics.checkNotNullExpressionValue(moofCopy, "copyOf(...)");
                        INSTANCE.patchMoof(moofCopy, seq, newMoofStart - frag.getMoofStart());
                        outRaf.write(moofCopy);
                        raf.seek(frag.getMoofStart() + frag.getMoof().length);
                        long remaining = frag.getMdatStart() + frag.getMdatSize() - frag.getMoofStart() - frag.getMoof().length;
                        // Copies what follows the moof through the end of its mdat box, so a box
                        // between them keeps its place and the mdat moves as far as the moof, in
                        // 65536-byte chunks; a read returning -1 ends the copy at end of file.
                        while (remaining > 0) {
                            int count = raf.read(copyBuf, 0, (int) Math.min(65536, remaining));
                            if (count < 0) {
                                break;
                            }
                            outRaf.write(copyBuf, 0, count);
                            remaining -= count;
                        }
                        fragIndex = seq;
                    }
                } catch (Throwable writeError) {
                    CloseableKt.closeFinally(outRaf, writeError);
                    throw writeError;
                }
                outRaf.close();
                final Frag firstFrag = (Frag) CollectionsKt.firstOrNull(out);
                final Frag lastFrag = out.isEmpty() ? null : (Frag) out.get(out.size() - 1);
                // Counts and times come from the deduplicated list, so they describe what was
                // written.
                result = new Result(out.size(), dups, reordered, firstFrag != null ? firstFrag.getTime() : 0L, lastFrag != null ? lastFrag.getTime() : 0L);
            } catch (Throwable readError) {
                CloseableKt.closeFinally(raf, readError);
                throw readError;
            }
            raf.close();
            return result;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // 검사 예외를 선언 없이 그대로 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not,
        // reaches the caller unchanged; the RuntimeException return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}
