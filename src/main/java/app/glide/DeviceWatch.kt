/*
 * Listens for removed audio outputs and, while a music track is loaded, schedules a
 * one-second-later check that pauses through pauseForUnplug if no headset-type output remains.
 */
package app.glide

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

// Pauses music when a headset-type output device is removed, once the system confirms
// no such device is left.
class DeviceWatch(private val service: PlaybackService) : AudioDeviceCallback() {
    companion object {
        fun describeDevice(d: AudioDeviceInfo): CharSequence =
            "${d.productName}(${d.type})"

        /**
         * headsetOut scans every current output, so a second headset still connected prevents the
         * pause.
         */
        fun pauseIfNoHeadset(service: PlaybackService) {
            if (!service.headsetOut()) service.pauseForUnplug("블루투스·이어폰이 빠져 일시정지")
        }
    }

    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
        val b = PlayerBridge.media
        // Video playback and empty states are ignored.
        if (!b.music || b.state == "none") return
        // Only headset-type outputs count, e.g. removing a wired headset qualifies but a
        // non-headset output does not.
        val gone = removed.filter { it.isSink && service.unplugTypes.contains(it.type) }
        if (gone.isEmpty()) return
        Store.addLog("info", "bgplay", "소리 출력 기기가 빠짐: ${gone.joinToString { describeDevice(it) }}")
        // Check again after a second, when the device list has settled.
        service.main.postDelayed({ pauseIfNoHeadset(service) }, 1000L)
    }
}
