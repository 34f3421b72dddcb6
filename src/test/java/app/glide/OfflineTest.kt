/*
 * Drives saving a video for offline use through the page's off:* messages. off:begin names the id,
 * title and stream count, offb64 carries base64 chunks tagged with a stream index, off:end
 * finishes, and off:cancel aborts. Progress is read from the title of notification 41 and from
 * Offline.list(), and one test also opens OfflineActivity to play and then delete the saved item.
 * The cases are a single stream kept byte for byte, two streams combined with the shadow
 * MediaExtractor supplying each stream's norm temp file, and cancelled or incomplete saves that
 * must leave nothing behind.
 */
package app.glide

import android.app.NotificationManager
import android.media.MediaFormat
import android.util.Base64
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private fun send(json: String) = PlayerBridge.handle(app, json, RecordingReply(), "player")
    /**
     * Sends one chunk for the given stream index, base64-encoded without line breaks.
     */
    private fun chunk(stream: Int, bytes: ByteArray) =
        send("""{"type":"offb64","s":$stream,"d":"${Base64.encodeToString(bytes, Base64.NO_WRAP)}"}""")
    /**
     * Title of notification 41, or null while none is posted.
     */
    private fun note(): String? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(41)
        ?.extras?.getString("android.title")
    /**
     * Builds a minimal fragmented MP4: ftyp, moov with mvhd, one moof at offset head.size and a
     * 64-byte mdat.
     */
    private fun fmp4(): ByteArray {
        val head = box("ftyp", "isom".toByteArray()) + box("moov", box("mvhd", ints(0)))
        return head + moof(1, 0, head.size.toLong()) + box("mdat", ByteArray(64) { 5 })
    }

    @Test fun aSavedVideoIsListedPlayedAndDeleted() {
        send("""{"type":"off:begin","id":"abcdefghijk","title":"저장할 영상","ch":"채널","streams":1}""")
        val file = fmp4()
        // Splitting at byte 40 makes the bytes of one stream arrive in two messages that must be
        // joined in order.
        chunk(0, file.copyOfRange(0, 40)); chunk(0, file.copyOfRange(40, file.size))
        send("""{"type":"off:end","id":"abcdefghijk"}""")
        waitFor { note() == "저장했어요" }
        val item = Offline.list().single()
        assertEquals("저장할 영상", item.title)
        assertArrayEquals(file, item.file.readBytes())                 // already in order: kept as sent

        val a = Robolectric.buildActivity(OfflineActivity::class.java).setup().get()
        val row = views(a.window.decorView).first { it is TextView && it.text == "저장할 영상" }
        // Walks up from the title's TextView to the first clickable ancestor, the row, and clicks
        // it. The VideoView must then hold the saved file's path.
        generateSequence(row) { it.parent as? View }.first { it.isClickable }.performClick()
        assertEquals(item.file.path, shadowOf(views(a.window.decorView).filterIsInstance<VideoView>().single()).videoPath)
        // A long click on the row opens a confirmation dialog, and its positive button deletes the
        // item.
        generateSequence(row) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs pending main-thread work so the deletion and list refresh finish before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(Offline.list().isEmpty())
        assertTrue(views(a.window.decorView).any { it is TextView && it.text.startsWith("저장한 영상이 없어요") })
    }

    @Test fun videoAndAudioStreamsArePutTogetherInOneFile() {
        val video = ByteArray(500) { 7 }; val audio = ByteArray(300) { 9 }
        for ((i, samples, format) in listOf(Triple(0, video, MediaFormat.createVideoFormat("video/avc", 640, 360)),
                Triple(1, audio, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)))) {
            // Each stream index i gets its own "abcdefghijk.$i.norm.tmp" source, so stream 0 reads
            // video samples and stream 1 reads audio samples.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(java.io.File(Offline.dir(), "abcdefghijk.$i.norm.tmp").path), format, samples)
        }
        send("""{"type":"off:begin","id":"abcdefghijk","title":"두 흐름","streams":2}""")
        chunk(0, fmp4()); chunk(1, fmp4())
        send("""{"type":"off:end","id":"abcdefghijk"}""")
        // Waits only until the in-progress title is gone and then asserts success. A failure title
        // therefore shows up as a failed assertion rather than a timeout.
        waitFor { note() != null && note() != "저장 중" }
        assertEquals("저장했어요", note())
        val bytes = Offline.list().single().file.readBytes()
        // The combined file must be at least as large as the 500 video plus 300 audio sample
        // bytes.
        assertTrue(bytes.size >= video.size + audio.size)
    }

    @Test fun aCancelledOrBrokenSaveLeavesNoFile() {
        send("""{"type":"off:begin","id":"abcdefghijk","title":"영상","streams":1}""")
        chunk(0, fmp4())
        // Cancel carries no id.
        send("""{"type":"off:cancel"}""")
        waitFor { note() == "취소했어요" }
        send("""{"type":"off:begin","id":"abcdefghijk","title":"영상","streams":2}""")
        chunk(0, fmp4())                                              // the second stream never comes
        send("""{"type":"off:end","id":"abcdefghijk"}""")
        // Besides the failure title, the offline directory must be empty, so any temporary files
        // have to be removed as well.
        waitFor { note() == "저장하지 못했어요" && Offline.dir().list()!!.isEmpty() }
        assertTrue(Offline.list().isEmpty())
    }
}
