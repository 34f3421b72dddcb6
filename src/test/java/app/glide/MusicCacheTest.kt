/*
 * Exercises MusicCache under Robolectric, both through PlayerBridge messages and through direct
 * calls. It covers four paths: receiving a track from the page in a text chunk and a binary frame,
 * serving the stored file back with HTTP byte ranges, evicting by last play time once the size
 * limit is passed, and exporting a tagged copy through the content resolver. Where a test needs a
 * cache that already exists, it writes files and index.json straight into MusicCache.dir().
 * Assertions that depend on storing, trimming or exporting poll with waitFor instead of checking
 * once.
 */
package app.glide

import android.content.ContentUris
import android.media.MediaFormat
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicCacheTest {
    private val vid = "abcdefghijk"
    /**
     * Routes a JSON message as if the page with role "player" had sent it; a fresh RecordingReply
     * takes whatever is answered.
     */
    private fun send(json: String) = PlayerBridge.handle(app, json, RecordingReply(), "player")

    /**
     * Before every test, the shadow file system reports the files directory's volume as 2,000,000
     * total, free and available blocks.
     */
    @Before fun space() { ShadowStatFs.registerStats(app.filesDir, 2_000_000, 2_000_000, 2_000_000) }

    /**
     * Seeds the cache with a zero-filled file of the given size and merges a title, bytes and
     * played entry into index.json. It reads the existing index first, so successive calls add up
     * instead of overwriting each other.
     */
    private fun stored(id: String, bytes: Int, played: Long) {
        File(MusicCache.dir(), "$id.m4a").writeBytes(ByteArray(bytes))
        val ix = File(MusicCache.dir(), "index.json").let { if (it.exists()) JSONObject(it.readText()) else JSONObject() }
        File(MusicCache.dir(), "index.json").writeText(ix.put(id, JSONObject().put("title", id).put("bytes", bytes).put("played", played)).toString())
    }

    @Test fun aTrackFromThePageIsStoredAndServedInRanges() {
        // 3000 sample bytes cycling through 0..250, which the shadow extractor hands back for the
        // temporary norm file.
        val samples = ByteArray(3000) { (it % 251).toByte() }
        // The track is registered at "$vid.norm.tmp" in the cache directory, so the test depends
        // on MusicCache opening a MediaExtractor on exactly that path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(MusicCache.dir(), "$vid.norm.tmp").path),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), samples)
        val head = box("ftyp", "M4A ".toByteArray()) + box("moov", box("mvhd", ints(0)))
        // A fragmented MP4: the ftyp and moov head, one fragment whose offset is head.size, then a
        // 16-byte mdat.
        val file = head + moof(1, 0, head.size.toLong()) + box("mdat", ByteArray(16) { 1 })
        send("""{"type":"mc:begin","vid":"$vid","title":"노래","artist":"가수","duration":180}""")
        // The first 30 bytes travel base64 in an mcb64 message and the rest arrive as a binary
        // frame, so both transports feed one track.
        send("""{"type":"mcb64","d":"${Base64.encodeToString(file.copyOfRange(0, 30), Base64.NO_WRAP)}"}""")
        MusicCache.onBinary(byteArrayOf(3) + file.copyOfRange(30, file.size))      // the page's binary frame
        send("""{"type":"mc:end","vid":"$vid"}""")
        waitFor { MusicCache.summary().count == 1 }                   // the index follows the file
        val stored = MusicCache.file(vid)!!.readBytes()

        // "bytes=2-5" is inclusive, so four bytes are expected, matching copyOfRange(2, 6) of the
        // stored file rather than of the sent one.
        val part = MusicCache.serve("/glide-local/$vid.m4a", "bytes=2-5")
        assertEquals(206, part.statusCode)
        assertEquals("bytes 2-5/${stored.size}", part.responseHeaders["Content-Range"])
        assertArrayEquals(stored.copyOfRange(2, 6), part.data.readBytes())
        assertEquals(200, MusicCache.serve("/glide-local/$vid.m4a", null).statusCode)
        assertEquals(404, MusicCache.serve("/glide-local/bbbbbbbbbbb.m4a", null).statusCode)
        // With the track cached, decide answers with the same id.
        assertEquals(vid, MusicCache.decide(vid, true))
    }

    @Test fun overTheLimitTheLeastRecentlyPlayedTrackGoes() {
        // A 1 MB limit is below the 1,200,000 bytes of the two seeded tracks whichever megabyte
        // size is meant. Dropping the one with played 1 leaves 600,000 bytes.
        Store.set("musicCacheMB", 1)
        stored("aaaaaaaaaaa", 600_000, 1); stored("bbbbbbbbbbb", 600_000, 2)
        File(MusicCache.dir(), "ccccccccccc.m4a").writeBytes(ByteArray(10))            // not in the index
        MusicCache.trimNow()
        waitFor { !MusicCache.has("aaaaaaaaaaa") }
        assertTrue(MusicCache.has("bbbbbbbbbbb"))
        assertFalse(MusicCache.has("ccccccccccc"))
    }

    @Test fun exportTagsTheTrackIntoTheMusicFolder() {
        val root = remoteFolder()
        root.serve("i.ytimg.com/vi/$vid/maxresdefault.jpg",
            ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, 1), "jpg", it) }.toByteArray())
        val ftyp = box("ftyp", "M4A ".toByteArray(), ints(0))
        // The stco entry must point at the mdat payload: the ftyp size, plus a moov built with a
        // placeholder of the same length, plus the 8-byte mdat header.
        val offset = ftyp.size + box("moov", box("trak", box("mdia", box("minf", box("stbl", box("stco", ints(0, 1, 0))))))).size + 8
        val m4a = ftyp + box("moov", box("trak", box("mdia", box("minf", box("stbl", box("stco", ints(0, 1, offset))))))) + box("mdat", byteArrayOf(1, 2, 3))
        File(MusicCache.dir(), "$vid.m4a").writeBytes(m4a)
        File(MusicCache.dir(), "index.json").writeText(JSONObject().put(vid, JSONObject().put("title", "노래").put("bytes", m4a.size)).toString())
        val out = ByteArrayOutputStream()
        // The shadow's first insert is id 1.
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), out)
        // The title argument is empty, yet the expected display name is "artist - title.m4a" with
        // the index's title.
        MusicCache.saveFile(vid, "", "가수")
        waitFor { ShadowToast.getTextOfLatestToast() == "음악 › Glide 폴더에 저장했어요" }
        // ISO-8859-1 maps each byte to one char, so the "©nam" and "covr" atom names can be found.
        // The UTF-8 decode below finds the Korean title.
        val tagged = String(out.toByteArray(), Charsets.ISO_8859_1)
        assertTrue(tagged.contains("©nam") && tagged.contains("covr"))
        assertTrue(String(out.toByteArray(), Charsets.UTF_8).contains("노래"))
        assertEquals("가수 - 노래.m4a", shadowOf(app.contentResolver).insertStatements.last().contentValues
            .getAsString(MediaStore.Audio.Media.DISPLAY_NAME))
    }
}
