/*
 * Rewrites an MP4/M4A file in memory so that its moov box carries a fresh udta/meta/ilst block
 * holding title, artist and cover items. write uses boxes to find the top-level moov, copies every
 * moov child except udta, and appends the block that udta, item and box build. It then splices the
 * new moov back between the untouched bytes before and after the old one. Because moov can change
 * size, fixOffsets shifts each stco or co64 chunk offset that pointed past the old moov end; media
 * bytes themselves are copied unchanged.
 */
package app.glide;

import kotlin.collections.ArraysKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * M4a/AAC(MP4) 컨테이너에 iTunes 스타일 메타데이터(제목·아티스트·커버)를 넣는다.
 * moov/udta 를 새로 만들고 moov 의 다른 자식은 그대로 옮긴 뒤, stco/co64 청크 오프셋을 새 크기만큼 보정한다.
 * 원본 m4a 컨테이너를 보존하므로 별도 트랜스코딩이 필요 없다.
 */
public final class M4aTag {

    public static final M4aTag INSTANCE = new M4aTag();
    private M4aTag() {}

    /**
     * Position of one box in the array it was parsed from: start is where its size field begins,
     * body is just past its 8- or 16-byte header, and end is one past its last byte.
     */
    public static final class Box {
        private final String type; private final int start, body, end;
        public Box(String type, int start, int body, int end) { this.type = type; this.start = start; this.body = body; this.end = end; }
        public final int getBody() { return body; }
        public final int getEnd() { return end; }
        public final int getStart() { return start; }
        public final String getType() { return type; }
    }

    /** src(원본 m4a) 에 제목·아티스트·커버를 넣어 새 파일 바이트를 반환. moov 없으면 예외. */
    public final byte[] write(byte[] src, String title, String artist, byte[] cover) {
        try {
            Intrinsics.checkNotNullParameter(src, "src"); Intrinsics.checkNotNullParameter(title, "title"); Intrinsics.checkNotNullParameter(artist, "artist");
            List<Box> top = boxes(src, 0, src.length);
            Box moov = null;
            for (Box b : top) {
                if (Intrinsics.areEqual(b.getType(), "moov")) { moov = b; break; }
            }
            if (moov == null) throw new IllegalArgumentException("moov 없음");
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            for (Box c : boxes(src, moov.getBody(), moov.getEnd())) {
                // Every existing udta child is dropped, so the result holds exactly the one
                // appended below, while the other children keep their order and bytes.
                if (!Intrinsics.areEqual(c.getType(), "udta")) ms.write(src, c.getStart(), c.getEnd() - c.getStart());
            }
            ms.write(udta(title, artist, cover));
            byte[] newMoov = box("moov", ms.toByteArray());
            // Example: if the old moov spans 1000 bytes and the new one 1300, delta is 300 and
            // every chunk offset at or past the old moov end moves 300 bytes later. Offsets that
            // point before moov, as when mdat comes first, stay put.
            int delta = newMoov.length - (moov.getEnd() - moov.getStart());
            // Scanning starts at 8 because box always writes an 8-byte header, so newMoov's
            // children begin there. The cutoff is measured in the source file's positions, which
            // is where the stored offsets point.
            if (delta != 0) fixOffsets(newMoov, 8, newMoov.length, moov.getEnd(), delta);
            ByteArrayOutputStream out = new ByteArrayOutputStream(src.length + Math.max(delta, 0));
            out.write(src, 0, moov.getStart());
            out.write(newMoov);
            out.write(src, moov.getEnd(), src.length - moov.getEnd());
            return out.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // 선언된 IOException 을 감싸지 않고 그대로 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private byte[] udta(String title, String artist, byte[] cover) throws IOException {
        ByteArrayOutputStream ilst = new ByteArrayOutputStream();
        if (!StringsKt.isBlank(title)) ilst.write(item("©nam", 1, title.getBytes(Charsets.UTF_8)));
        if (!StringsKt.isBlank(artist)) ilst.write(item("©ART", 1, artist.getBytes(Charsets.UTF_8)));
        if (cover != null && cover.length != 0) {
            // PNG 서명이면 14, 아니면 JPEG(13)
            int ctype = (cover.length > 3 && cover[0] == (byte) 0x89 && cover[1] == 'P') ? 14 : 13;
            ilst.write(item("covr", ctype, cover));
        }
        byte[] hdlr = box("hdlr", ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[8], "mdir".getBytes(Charsets.ISO_8859_1)), "appl".getBytes(Charsets.ISO_8859_1)), new byte[9]));
        // meta gets four leading zero bytes ahead of hdlr and ilst; ilst can be empty when no
        // title, artist or cover was added.
        byte[] meta = ArraysKt.plus(new byte[4], ArraysKt.plus(hdlr, box("ilst", ilst.toByteArray())));
        return box("udta", box("meta", meta));
    }

    private byte[] item(String fourcc, int type, byte[] value) {
        // Each item wraps a data box whose body holds the type code (1 for text, 13 or 14 for the
        // cover), a zero word, then the value bytes.
        return box(fourcc, box("data", ArraysKt.plus(ArraysKt.plus(be32(type), be32(0L)), value)));
    }

    private byte[] box(String type, byte[] body) {
        return ArraysKt.plus(ArraysKt.plus(be32(body.length + 8), type.getBytes(Charsets.ISO_8859_1)), body);
    }

    private byte[] be32(long v) { byte[] b = new byte[4]; put32(b, 0, v); return b; }
    private void put32(byte[] b, int off, long v) { for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (24 - 8 * i)); }
    private long u32(byte[] b, int off) {
        long v = (long) (b[off] & 255) << 24;
        v |= ((long) (b[off + 1] & 255) << 16);
        v |= ((long) (b[off + 2] & 255) << 8);
        return v | (long) (b[off + 3] & 255);
    }

    private List<Box> boxes(byte[] b, int s, int e) {
        ArrayList res = new ArrayList();
        int pos = s;
        while (pos + 8 <= e) {
            long size = u32(b, pos); int hdr = 8;
            // Size 1 means a 64-bit size follows the type at pos+8, which makes the header 16
            // bytes; size 0 means the box runs to e.
            if (size == 1L) {
                if (pos + 16 > e) throw new IllegalArgumentException("상자 크기를 읽지 못함");
                size = (u32(b, pos + 8) << 32) | u32(b, pos + 12); hdr = 16;
            } else if (size == 0L) size = (long) (e - pos);
            // Sizes smaller than their own header or reaching past e are rejected, which keeps the
            // int casts below inside the array.
            if (size < (long) hdr || pos + size > (long) e) throw new IllegalArgumentException("상자 크기가 맞지 않음");
            res.add(new Box(new String(b, pos + 4, 4, Charsets.ISO_8859_1), pos, pos + hdr, (int) (pos + size)));
            // Example: size 24 at pos 100 records start 100, body 108 and end 124, and the loop
            // continues at 124; fewer than 8 leftover bytes end the loop silently.
            pos += (int) size;
        }
        return res;
    }

    private void fixOffsets(byte[] b, int s, int e, int cutoff, int delta) {
        for (Box bx : boxes(b, s, e)) {
            String t = bx.getType();
            if (Intrinsics.areEqual(t, "stco")) {
                // The body starts with a 4-byte version/flags word, then the entry count, then n
                // four-byte offsets.
                int n = (int) u32(b, bx.getBody() + 4);
                for (int i = 0; i < n; i++) { int o = bx.getBody() + 8 + i * 4; long off = u32(b, o); if (off >= cutoff) put32(b, o, off + delta); }
            } else if (Intrinsics.areEqual(t, "co64")) {
                int n = (int) u32(b, bx.getBody() + 4);
                // co64 entries are 8 bytes, read as two u32 halves and written back high half
                // first.
                for (int i = 0; i < n; i++) { int o = bx.getBody() + 8 + i * 8; long off = (u32(b, o) << 32) | u32(b, o + 4); if (off >= cutoff) { long v = off + delta; put32(b, o, v >>> 32); put32(b, o + 4, v & 4294967295L); } }
            } else if (Intrinsics.areEqual(t, "trak") || Intrinsics.areEqual(t, "mdia") || Intrinsics.areEqual(t, "minf") || Intrinsics.areEqual(t, "stbl")) {
                // Only this chain of containers is descended into, down to the sample table
                // holding stco/co64; any other box is skipped whole.
                fixOffsets(b, bx.getBody(), bx.getEnd(), cutoff, delta);
            }
        }
    }
}
