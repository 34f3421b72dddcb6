/*
 * Builds small MP4 files byte by byte with the box, ints and moof helpers. Fmp4.normalize runs
 * file to file; M4aTag.write runs on a byte array. The output is checked at fixed offsets with
 * ByteBuffer, which reads big-endian values as MP4 stores them. The offsets follow the helpers'
 * layout: a moof written right after the head puts its mfhd sequence at head.size + 20 and its
 * base data offset at head.size + 48.
 */
package app.glide

import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Fmp4 (fragment order, duplicates, offsets) and M4aTag (tags, chunk offsets) on files built here. */
class MediaFileTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun normalizeSortsFragmentsDropsDuplicatesAndPatchesOffsets() {
        val head = box("ftyp", "M4A ".toByteArray()) + box("moov", box("mvhd", ints(0)))
        // Fragments at times 2000, 1000 and 1000 with fill bytes 7, 8 and 9. The expected result
        // keeps the 1000 fragment with fill 8, drops the one with fill 9 and moves the 2000
        // fragment last.
        val frags = listOf(2000L to 7, 1000L to 8, 1000L to 9)   // out of order, one repeated time
        var file = head
        // Each moof gets sequence 99 and a base offset equal to its own position in the input,
        // which is the file size before it is appended.
        for ((t, fill) in frags) file += moof(99, t, file.size.toLong()) + box("mdat", ByteArray(4) { fill.toByte() })
        val src = tmp.newFile("in.mp4").apply { writeBytes(file) }
        val dst = File(tmp.root, "out.mp4")

        val r = Fmp4.normalize(src, dst)
        // Expected: two fragments left, one dropped, and times running from 1000 to 2000.
        assertEquals(Fmp4.Result(2, 1, true, 1000L, 2000L), r)

        val out = dst.readBytes()
        val moofLen = moof(0, 0, 0).size
        assertEquals(1, ByteBuffer.wrap(out).getInt(head.size + 20))                        // mfhd sequence renumbered
        assertEquals(head.size.toLong(), ByteBuffer.wrap(out).getLong(head.size + 48))      // base offset moved with its moof
        // The byte after the first moof and the 8-byte mdat header is 8, the first fragment at
        // time 1000.
        assertEquals(8, out[head.size + moofLen + 8].toInt())                              // its own mdat follows
        // The second moof starts after the first moof and a 12-byte mdat (8 bytes of header, 4 of
        // payload), and it is renumbered 2.
        assertEquals(2, ByteBuffer.wrap(out).getInt(head.size + moofLen + 12 + 20))
        assertEquals(7, out[out.size - 1].toInt())
    }

    @Test fun normalizeKeepsTheBoxBetweenAMoofAndItsMdatSoTheOffsetStillFindsTheSamples() {
        val head = box("ftyp", "M4A ".toByteArray()) + box("moov", box("mvhd", ints(0)))
        val moofAt = head.size + 16L                                    // after a skipped box, so the moof moves
        // For example, the payload starts at moofAt plus the moof, plus the 12-byte free box after
        // it, plus the 8-byte mdat header.
        val payload = moofAt + moof(0, 0, 0).size + 12 + 8             // past a free box and the mdat header
        val file = head + box("free", ByteArray(8)) + moof(1, 0, payload) + box("free", ByteArray(4)) +
            box("mdat", byteArrayOf(5, 6, 7, 8))
        val dst = File(tmp.root, "out.mp4")
        Fmp4.normalize(tmp.newFile("in.mp4").apply { writeBytes(file) }, dst)

        val out = dst.readBytes()
        // The leading free box is dropped, so the moof moves up by 16 bytes. The rewritten base
        // offset must still land on bytes 5 to 8, which only works if the free box between moof
        // and mdat is kept.
        val base = ByteBuffer.wrap(out).getLong(head.size + 48).toInt()
        assertArrayEquals(byteArrayOf(5, 6, 7, 8), out.copyOfRange(base, base + 4))
    }

    @Test fun tagWritesTitleArtistCoverAndShiftsChunkOffsets() {
        val ftyp = box("ftyp", "M4A ".toByteArray(), ints(0))
        // A moov whose stco holds a zero version-and-flags word, an entry count of 1 and a single
        // chunk offset.
        fun moov(offset: Int) = box("moov", box("trak", box("mdia", box("minf", box("stbl", box("stco", ints(0, 1, offset)))))))
        // The offset points at the mdat payload: past ftyp, past moov, past the 8-byte mdat
        // header.
        val offset = ftyp.size + moov(0).size + 8   // the mdat payload, after moov
        val src = ftyp + moov(offset) + box("mdat", byteArrayOf(1, 2, 3))

        val out = M4aTag.INSTANCE.write(src, "노래", "가수", byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2))
        val text = String(out, Charsets.UTF_8)
        // ISO-8859-1 maps each byte to one character, so the fourcc atom names can be searched for
        // as text; UTF-8 is used for the title and artist.
        val fourccs = String(out, Charsets.ISO_8859_1)
        assertTrue(fourccs.contains("©nam") && fourccs.contains("©ART") && fourccs.contains("covr"))
        assertTrue(text.contains("노래") && text.contains("가수"))
        // The tags are added before mdat, so the whole size growth shifts the chunk data.
        val delta = out.size - src.size
        // The stco entry sits after ftyp, six 8-byte box headers (moov, trak, mdia, minf, stbl,
        // stco) and 8 bytes of version, flags and count.
        val newOffset = ByteBuffer.wrap(out).getInt(ftyp.size + 8 * 6 + 8)
        assertEquals(offset + delta, newOffset)
        // The shifted offset must still point at the payload bytes 1, 2 and 3.
        assertArrayEquals(byteArrayOf(1, 2, 3), out.copyOfRange(newOffset, newOffset + 3))
    }
}
