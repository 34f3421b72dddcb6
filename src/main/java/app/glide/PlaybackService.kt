/*
 * Runs a foreground playback service that copies PlayerBridge's current media into a
 * MediaSessionCompat, a media-style notification and the home widget. It also turns session
 * callbacks, notification actions, headset taps, volume gestures and unplug events back into
 * PlayerBridge commands. Each Media change goes through update(), which either stops the service
 * or refreshes metadata, playback state, locks, idle timers, the notification and an artwork
 * fetch. Tap counting, timers and artwork post-backs all run on the main-looper Handler `main`.
 * The companion's running and openingUntil flags let callers start the service and keep it open
 * while a player is loading.
 */
package app.glide

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PlaybackService : Service() {
    /**
     * One worker thread, so artwork fetches run one at a time in submission order; onDestroy shuts
     * it down.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    private lateinit var session: MediaSessionCompat
    /**
     * Last fetched artwork; it is shown only while artFor equals the current track's artKey, so a
     * new track never shows the previous image.
     */
    private var art: Bitmap? = null
    /**
     * Set to the track's key when its fetch starts, not when it finishes, so repeated updates for
     * the same track do not start another download.
     */
    private var artFor: String? = null
    /**
     * Set in onDestroy; update and the artwork post-back both check it so nothing touches the
     * session after teardown.
     */
    private var destroyed = false
    /**
     * elapsedRealtime of the last unplug pause; pauseForUnplug ignores calls within 1500 ms of it,
     * so the noisy broadcast and DeviceWatch do not both pause and log.
     */
    private var unplugAt = 0L

    /**
     * Internal so DeviceWatch can post its delayed recheck on the same thread as the service's
     * timers.
     */
    internal val main = Handler(Looper.getMainLooper())

    /**
     * Kept as one instance so onDestroy can remove exactly the listener that onCreate added.
     */
    private val listener: (PlayerBridge.Media) -> Unit = { update(it) }

    // Output device types whose removal counts as an unplug.
    internal val unplugTypes: Set<Int> by lazy {
        val types = mutableSetOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET,
        )
        // The BLE headset and BLE speaker device types exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            types.add(AudioDeviceInfo.TYPE_BLE_HEADSET)
            types.add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
        }
        types
    }

    private val deviceWatch = DeviceWatch(this)
    private val volGesture = VolumeGesture()

    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                val m = PlayerBridge.media
                // Pauses if anything is playing, or if a music track is loaded even when not
                // reported as playing.
                if (m.playing || m.music && m.state != "none") {
                    pauseForUnplug("이어폰·블루투스 연결이 끊겨 일시정지")
                }
            }
        }
    }

    // Music-stream volume changes while playing: a recognised gesture pauses playback.
    private val volume = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extras are the framework's volume-change broadcast keys; changes to streams
            // other than music are ignored.
            if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) != AudioManager.STREAM_MUSIC) return
            val value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
            val prev = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1)
            // A missing extra reads as -1, and such broadcasts are dropped before any gesture
            // tracking.
            if (value < 0 || prev < 0) return
            val settings = Store.settings()
            if (PlayerBridge.media.playing && settings.optBoolean("enabled") &&
                settings.optBoolean("volumePause", true)
            ) {
                // volGesture is fed the old value, new value and uptime; a null result means no
                // gesture yet, so nothing is paused.
                val gesture = volGesture.onChange(prev, value, SystemClock.uptimeMillis()) ?: return
                PlayerBridge.command("pause")
                buzz()
                Store.addLog("info", "bgplay", "볼륨으로 일시정지 ($gesture)")
            } else {
                // Outside playback, or with the feature off, any partly tracked gesture state is
                // discarded.
                volGesture.reset()
            }
        }
    }

    /**
     * Started-only service; binding is refused with null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first so startOpening, which checks it, does not start a second copy while this one
        // is being created.
        running = true
        createChannel(this)

        // The session comes from MediaHub and is handed back through MediaHub.idle in onDestroy.
        session = MediaHub.get(this)
        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() { PlayerBridge.command("play") }
            override fun onPause() { PlayerBridge.command("pause") }
            // Stop is mapped to pause, so a controller's stop leaves the track loaded.
            override fun onStop() { PlayerBridge.command("pause") }
            override fun onSkipToNext() { PlayerBridge.skipNext() }
            override fun onSkipToPrevious() { PlayerBridge.command("prev") }
            override fun onFastForward() { PlayerBridge.command("seekBy", 10.0) }
            override fun onRewind() { PlayerBridge.command("seekBy", -10.0) }
            // Session positions are in milliseconds while the player seeks in seconds, e.g. 90500
            // ms becomes 90.5.
            override fun onSeekTo(posMs: Long) { PlayerBridge.command("seek", posMs / 1000.0) }
            override fun onCustomAction(action: String?, extras: Bundle?) {
                when (action) {
                    ACTION_BACK10 -> PlayerBridge.command("seekBy", -10.0)
                    ACTION_FWD10 -> PlayerBridge.command("seekBy", 10.0)
                    ACTION_LIKE -> PlayerBridge.command("musicLike")
                    ACTION_REPEAT -> PlayerBridge.command("musicRepeat")
                }
            }

            // Headset / notification buttons (single / double / triple tap).
            override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                // The typed getParcelableExtra overload exists only from API 33; older levels use
                // the deprecated form.
                val ev: KeyEvent? = if (Build.VERSION.SDK_INT >= 33)
                    mediaButtonEvent?.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                    else @Suppress("DEPRECATION")
                        mediaButtonEvent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                // Log every button press.
                if (ev != null && ev.action == KeyEvent.ACTION_DOWN) {
                    val pipNote = if (PlayerBridge.pipActive) " (작은 창)" else ""
                    Store.addLog("info", "bgplay", "미디어 버튼: ${KeyEvent.keyCodeToString(ev.keyCode)}$pipNote")
                }
                val key = ev?.keyCode
                // Only play/pause-type keys are counted as taps; every other key goes to the
                // default handling below.
                val consumed = ev != null && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    key == KeyEvent.KEYCODE_HEADSETHOOK || key == KeyEvent.KEYCODE_MEDIA_PLAY ||
                    key == KeyEvent.KEYCODE_MEDIA_PAUSE)
                if (consumed) {
                    // Only the first key-down of a press counts, so key-ups and auto-repeats of a
                    // held button are consumed without adding taps.
                    if (ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) {
                        taps += 1
                        // Each tap restarts the wait; a third tap fires at once. Two taps within
                        // the window run tapRun with taps = 2, which skips to the next track.
                        main.removeCallbacks(tapRun)
                        if (taps >= 3) tapRun.run()
                        else main.postDelayed(
                            tapRun,
                            if (PlayerBridge.musicMode) 450L else ViewConfiguration.getDoubleTapTimeout().toLong(),
                        )
                    }
                    // Returning true keeps the default session handling from also toggling
                    // playback on these keys.
                    return true
                }
                return super.onMediaButtonEvent(mediaButtonEvent)
            }
        }, null)
        // The session must be active to receive media-button events.
        session.isActive = true

        PlayerBridge.mediaListeners.add(listener)
        ContextCompat.registerReceiver(this, noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            // Device callbacks are delivered on `main`; if registration fails, unplug detection
            // relies on the noisy broadcast alone.
            getSystemService(AudioManager::class.java).registerAudioDeviceCallback(deviceWatch, main)
        } catch (_: Exception) {}
        ContextCompat.registerReceiver(this, volume, IntentFilter("android.media.VOLUME_CHANGED_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Must enter foreground promptly since we were started via startForegroundService.
        goForeground(build(PlayerBridge.media))
        // Runs after goForeground because update may call stopSelf when the state is "none".
        update(PlayerBridge.media)
    }

    // Double-tap → next, triple-tap → previous, single → play/pause.
    private var taps = 0
    /**
     * taps is read and cleared together, so a tap arriving after this starts a fresh count; n is 0
     * when nothing was counted.
     */
    private val tapRun = Runnable {
        val n = taps; taps = 0
        if (n > 0) {
            val action = when (n) { 1 -> "재생/멈춤"; 2 -> "다음"; else -> "이전" }
            val state = if (PlayerBridge.media.playing) "재생 중" else "멈춤"
            Store.addLog("info", "bgplay", "이어폰 버튼 ${n}번 → $action (알던 상태: $state)")
        }
        when (n) {
            0 -> Unit
            1 -> PlayerBridge.command("toggle")
            2 -> PlayerBridge.skipNext()
            else -> PlayerBridge.command("prev")
        }
    }

    /**
     * Reschedules itself every 600 000 ms (10 min) while PiP is active, and otherwise stops the
     * service.
     */
    private val idleStop: Runnable = Runnable {
        // A live PiP keeps the notification; check again later.
        if (PlayerBridge.pipActive) {
            main.postDelayed(idleStop, 600_000L)
            return@Runnable
        }
        Store.addLog("info", "bgplay", "오래 멈춰 있어 재생 알림을 닫음")
        stopSelf()
    }

    /**
     * Does nothing if a real state has since arrived; update also cancels it in that case.
     */
    private val headlessGiveUp = Runnable {
        if (Headless.active && PlayerBridge.media.state == "none") {
            Headless.stop("30초 안에 곡이 열리지 않음")
            stopSelf()
        }
    }

    /**
     * Posted by update to fire when the opening window ends; it does nothing if a track opened or
     * the headless player took over.
     */
    private val openGiveUp = Runnable {
        if (PlayerBridge.media.state == "none" && !Headless.active && !Headless.pending) {
            Store.addLog("info", "bgplay", "30초 안에 곡이 열리지 않아 재생 알림을 닫음")
            stopSelf()
        }
    }

    /**
     * Wrapped in a Runnable so update can delay it and cancel it by identity.
     */
    private val lockRelease = Runnable { releaseLocks() }

    /**
     * Notification action intents only send a command and return early; only the headless branch
     * and the default case (start and startOpening) call goForeground. START_NOT_STICKY means the
     * service is not recreated after its process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_REPEAT -> { PlayerBridge.command("musicRepeat"); return START_NOT_STICKY }
            ACTION_PREV -> { PlayerBridge.command("prev"); return START_NOT_STICKY }
            ACTION_TOGGLE -> { PlayerBridge.command("toggle"); return START_NOT_STICKY }
            ACTION_LIKE -> { PlayerBridge.command("musicLike"); return START_NOT_STICKY }
            ACTION_NEXT -> { PlayerBridge.skipNext(); return START_NOT_STICKY }
            ACTION_CLOSE -> {
                PlayerBridge.command("pause")
                PlayerBridge.audioOnly = false
                Bubble.hide()
                // Closing the notification must fully end playback, headless player included.
                Headless.stop("알림 닫음")
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_BACK10 -> { PlayerBridge.command("seekBy", -10.0); return START_NOT_STICKY }
            ACTION_FWD10 -> { PlayerBridge.command("seekBy", 10.0); return START_NOT_STICKY }
            ACTION_HEADLESS -> {     // headless audio fallback
                // Enters foreground before any early exit, because startHeadless launched this
                // with startForegroundService.
                goForeground(build(PlayerBridge.media))
                val vid = intent.getStringExtra("vid")
                if (vid == null || !Headless.start(this, vid)) {
                    // Clears pending so update no longer ignores "none" states and the service can
                    // close.
                    Headless.pending = false
                    stopSelf(); return START_NOT_STICKY
                }
                // Give up if nothing opens within 30 s.
                main.postDelayed(headlessGiveUp, 30_000)
                return START_NOT_STICKY
            }
        }
        goForeground(build(PlayerBridge.media))
        return START_NOT_STICKY
    }

    private fun goForeground(n: Notification) {
        // The media-playback foreground type applies from API 29; earlier levels pass 0.
        val types = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
        try {
            // Failure is only logged; the service keeps running without foreground status.
            ServiceCompat.startForeground(this, NOTIF_ID, n, types)
        } catch (e: Exception) {
            Store.addLog("warn", "bgplay", "포그라운드 전환 실패: ${e.message}")
        }
    }

    private fun acquireLocks() {
        val w = wake
        // A new wake lock is made only when none is held. It is not reference-counted, so a single
        // release drops it. The 14 400 000 ms timeout caps it at 4 hours.
        if (w == null || !w.isHeld) {
            val lock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Glide:playback")
            lock.setReferenceCounted(false)
            lock.acquire(14_400_000L)
            wake = lock
        }
        val wl = wifi
        if (wl != null && wl.isHeld) return
        // From API 34 only the wake lock is taken; the Wi-Fi lock is created only on older levels.
        if (Build.VERSION.SDK_INT < 34) {
            val lock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Glide:playback")
            lock.setReferenceCounted(false)
            lock.acquire()
            wifi = lock
        }
    }

    /**
     * The isHeld checks let lockRelease and onDestroy both call this without error.
     */
    private fun releaseLocks() {
        val w = wake
        if (w != null && w.isHeld) w.release()
        val wl = wifi
        if (wl != null && wl.isHeld) wl.release()
    }

    /**
     * Null without a video id, which disables artwork. Music mode gets its own key for the same
     * id, e.g. "abc" becomes "abc#m", so video and music art are tracked apart.
     */
    private fun artKey(m: PlayerBridge.Media): String? {
        val videoId = m.videoId ?: return null
        return if (m.music) "$videoId#m" else videoId
    }

    private fun repeatIcon(repeat: String): Int = when (repeat) {
        "one" -> R.drawable.ic_repeat_one
        "off" -> R.drawable.ic_repeat_off
        else -> R.drawable.ic_repeat
    }

    private fun buzz() {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= 31) {
                getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // Waveform of 0 ms delay, 40 ms on, 80 ms off, 40 ms on, with -1 for no repeat: two
            // short pulses.
            vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0L, 40L, 80L, 40L), -1))
        } catch (_: Exception) {}
    }

    // True while a headset-type output device is still connected.
    internal fun headsetOut(): Boolean {
        try {
            val devices = getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (d in devices) {
                // isSink limits the check to outputs; any matching type counts as still connected.
                if (d.isSink && d.type in unplugTypes) return true
            }
        } catch (_: Exception) {}
        return false
    }

    internal fun pauseForUnplug(reason: String) {
        val now = SystemClock.elapsedRealtime()
        // Debounce: a second trigger within 1.5 s of the last pause is ignored.
        if (now - unplugAt < 1500L) return
        unplugAt = now
        PlayerBridge.command("pause")
        Store.addLog("info", "bgplay", reason)
        // Pause once more if music is still playing after the headset is gone.
        main.postDelayed({
            val m = PlayerBridge.media
            if (m.music && m.playing && !headsetOut()) {
                PlayerBridge.command("pause")
                Store.addLog("info", "bgplay", "이어폰이 빠진 뒤에도 재생 중이라 한 번 더 일시정지")
            }
        }, 1500L)
    }

    private fun update(m: PlayerBridge.Media) {
        // Order matters: headless and opening cases keep the service alive before a "none" state
        // can close it.
        if (destroyed) return
        // A headless player that is playing or still loading must not be torn down by a "none" state.
        if (m.state == "none" && Headless.active) return
        if (m.state == "none" && Headless.pending) return
        // While a player is opening it reports "none"; wait for the opening window to pass.
        if (m.state == "none" && System.currentTimeMillis() < openingUntil) {
            main.removeCallbacks(openGiveUp)
            main.postDelayed(openGiveUp, openingUntil - System.currentTimeMillis()); return
        }
        if (m.state != "none") {     // real playback reported → the headless watchdog and gate are satisfied
            main.removeCallbacks(headlessGiveUp); main.removeCallbacks(openGiveUp); openingUntil = 0
        }
        if (m.state == "none") {
            // Clears the widget before the service stops itself.
            GlideWidget.push(this, null, null)
            stopSelf(); return
        }
        session.setMetadata(MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, m.title.ifEmpty { "Glide" })
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, m.artist)
            // Duration is in seconds; e.g. 215.4 s becomes 215400 ms.
            putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (m.duration * 1000).toLong())
            if (m.music) putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, m.artist)
            // The image is attached only when it belongs to this track's key.
            if (art != null && artFor == artKey(m)) {
                putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art)
                putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
            }
        }.build())
        GlideWidget.push(this, m, if (artFor == artKey(m)) art else null)
        val state = if (m.playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        // Music positions are extrapolated from the time they were reported.
        val pos = if (m.music && m.playing) {
            // Example: position 60 s, rate 1.5, reported 2000 ms ago gives 60 + 1.5 × 2 = 63 s.
            // Video positions are used as reported.
            m.position + m.rate * ((System.currentTimeMillis() - m.at) / 1000.0)
        } else {
            m.position
        }
        // Speed is 0 while paused, so controllers do not move the position forward.
        val speed = if (m.playing) m.rate.toFloat() else 0.0f
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, (pos * 1000).toLong(), speed)
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_FAST_FORWARD or
                    PlaybackStateCompat.ACTION_REWIND,
                )
                .apply {
                    // Custom actions match the mode: repeat and like for music, 10-second seeks
                    // for video.
                    if (m.music) {
                        addCustomAction(ACTION_REPEAT, repeatLabel(m.repeat), repeatIcon(m.repeat))
                        addCustomAction(
                            ACTION_LIKE,
                            if (m.liked) "좋아요 취소" else "좋아요",
                            if (m.liked) R.drawable.ic_heart_fill else R.drawable.ic_heart,
                        )
                    } else {
                        addCustomAction(ACTION_BACK10, "10초 뒤로", R.drawable.ic_replay10)
                        addCustomAction(ACTION_FWD10, "10초 앞으로", R.drawable.ic_forward10)
                    }
                }
                .build(),
        )
        // Playing cancels both pending timers and takes the locks again if they were released.
        if (m.playing) {
            main.removeCallbacks(idleStop)
            main.removeCallbacks(lockRelease)
            acquireLocks()
        } else {
            // Release the locks 30 s after a pause, so a quick resume keeps them.
            main.removeCallbacks(lockRelease)
            // Released 30 000 ms after the pause; any play update before then cancels this.
            main.postDelayed(lockRelease, 30_000)
            // Left paused: close the notification after a while (not in music mode).
            main.removeCallbacks(idleStop)
            // 600 000 ms (10 min) of pause closes a non-music session; music mode never closes for
            // being idle.
            if (!PlayerBridge.musicMode) main.postDelayed(idleStop, 600_000L)
        }
        // Reposting under NOTIF_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, build(m))
        val vid = m.videoId
        val u = m.artwork
        val k = artKey(m)
        // A fetch starts only when the key changes. The old art is cleared at once, so no stale
        // image is shown while the new one loads.
        if (vid != null && u != null && k != artFor) {
            artFor = k; art = null
            val music = m.music
            // If io is already shut down, the rejected task is ignored and the track simply shows
            // no artwork.
            try { io.execute { fetchArtAndPost(music, vid, u, k) } } catch (_: Exception) {}
        }
    }

    // Fetches the artwork off the main thread, then applies it if the track is still the same.
    private fun fetchArtAndPost(music: Boolean, vid: String, u: String, k: String?) {
        // Music first tries the large thumbnail built from the video id, then falls back to the
        // track's artwork URL.
        var fetched = if (music) fetchBitmap("https://i.ytimg.com/vi/$vid/maxresdefault.jpg") else null
        if (fetched == null) fetched = fetchBitmap(u)
        var result: Bitmap? = null
        if (fetched != null) {
            if (music) {
                // Cropping failures keep the uncropped image.
                try { fetched = ArtCrop.cover(fetched, true) } catch (_: Exception) {}
            }
            result = fetched
        }
        val loaded = result
        main.post {
            // Applied on the main thread only if the same track's fetch is still current. On
            // failure artFor is cleared, so the next update retries.
            if (!destroyed && artFor == k) {
                if (loaded != null) {
                    art = loaded
                    // Runs update again so the new art reaches the metadata, widget and
                    // notification.
                    update(PlayerBridge.media)
                } else {
                    artFor = null
                }
            }
        }
    }

    /**
     * Marks the service dead before cleanup so late post-backs and listener calls return early.
     */
    override fun onDestroy() {
        destroyed = true; running = false
        Headless.stop("재생 서비스 끝")
        // The widgets' toggle must stop pointing at this service, however it ended (close action, idle).
        GlideWidget.push(this, null, null)
        // Drops every pending main-thread task: tap handling, idle and give-up timers, lock
        // release and DeviceWatch rechecks.
        main.removeCallbacksAndMessages(null)
        // Interrupts a running fetch; its post-back, if any, is stopped by the destroyed check.
        io.shutdownNow()
        PlayerBridge.mediaListeners.remove(listener)
        try { unregisterReceiver(noisy) } catch (_: Exception) {}
        try {
            getSystemService(AudioManager::class.java).unregisterAudioDeviceCallback(deviceWatch)
        } catch (_: Exception) {}
        try { unregisterReceiver(volume) } catch (_: Exception) {}
        releaseLocks()                 // drop locks if it stopped mid-playback (no leak)
        MediaHub.idle(this)
        // The notification is removed both by leaving foreground and by an explicit cancel of the
        // same id.
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java).cancel(NOTIF_ID)
        Store.flushLogs()              // capture what we decided before the process may die
        super.onDestroy()
    }

    /**
     * Each action uses its own request code, so the PendingIntents stay distinct and do not
     * overwrite each other.
     */
    private fun pending(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this, requestCode, Intent(this, PlaybackService::class.java).setAction(action), PI_FLAGS,
        )

    private fun build(m: PlayerBridge.Media): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PI_FLAGS,
        )
        // Swiping the notification away sends ACTION_CLOSE, which fully ends playback.
        val b = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_glide)
            .setContentTitle(m.title.ifEmpty { "Glide" })
            .setContentText(if (m.ad) "광고 넘기는 중" else m.artist)
            .setContentIntent(open)
            .setDeleteIntent(pending(ACTION_CLOSE, 4))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setShowWhen(false)
            .setColor(getColor(R.color.brand_cobalt))
        // Previous / play-pause / next, then repeat + like for music or -10 s / +10 s for video.
        val playing = m.playing
        // Action indexes are 0 previous, 1 play/pause, 2 next, 3 repeat or back 10 s, 4 like or
        // forward 10 s; the compact view below picks 3, 1 and 4.
        b.addAction(android.R.drawable.ic_media_previous, "이전", pending(ACTION_PREV, 1))
        b.addAction(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            if (playing) "일시정지" else "재생", pending(ACTION_TOGGLE, 2))
        b.addAction(android.R.drawable.ic_media_next, "다음", pending(ACTION_NEXT, 3))
        if (m.music) {
            b.addAction(repeatIcon(m.repeat), repeatLabel(m.repeat), pending(ACTION_REPEAT, 8))
            b.addAction(
                if (m.liked) R.drawable.ic_heart_fill else R.drawable.ic_heart,
                if (m.liked) "좋아요 취소" else "좋아요", pending(ACTION_LIKE, 9),
            )
        } else {
            b.addAction(R.drawable.ic_replay10, "10초 뒤로", pending(ACTION_BACK10, 6))
            b.addAction(R.drawable.ic_forward10, "10초 앞으로", pending(ACTION_FWD10, 7))
        }
        // Compact view shows the two mode-specific actions around play/pause.
        val style = MediaStyle()
            .setMediaSession(session.sessionToken)
            .setShowActionsInCompactView(3, 1, 4)
            .setCancelButtonIntent(pending(ACTION_CLOSE, 5))
        b.setStyle(style)
        // Large icon only when the loaded art matches this track's key.
        if (art != null && artFor == artKey(m)) b.setLargeIcon(art)
        if (m.music) b.setSubText("Glide Music")
        return b.build()
    }

    companion object {
        private const val CHANNEL = "playback"
        const val NOTIF_ID = 7
        /**
         * FLAG_IMMUTABLE is required for PendingIntents on newer Android; UPDATE_CURRENT refreshes
         * the extras of an existing intent.
         */
        private const val PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        const val ACTION_TOGGLE = "app.glide.TOGGLE"
        const val ACTION_PREV = "app.glide.PREV"
        const val ACTION_NEXT = "app.glide.NEXT"
        private const val ACTION_CLOSE = "app.glide.CLOSE"
        const val ACTION_BACK10 = "app.glide.BACK10"
        const val ACTION_FWD10 = "app.glide.FWD10"
        const val ACTION_REPEAT = "app.glide.REPEAT"
        const val ACTION_LIKE = "app.glide.LIKE"
        const val ACTION_HEADLESS = "app.glide.HEADLESS"

        /**
         * Returns null on a non-200 response, a network error or an undecodable body; connecting and
         * reading each time out after 8 s. Bubble and HistoryActivity fetch thumbnails with it too.
         */
        fun fetchBitmap(url: String): Bitmap? {
            return try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                try {
                    if (connection.responseCode != 200) null
                    else connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    // Disconnects in finally, on both the success and the error path.
                    connection.disconnect()
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Called from onCreate on every start; creating an existing channel id again does not
         * change its importance.
         */
        fun createChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Low importance: silent, no heads-up; public so the controls show on the lock screen.
            val ch = NotificationChannel(CHANNEL, ctx.getString(R.string.channel_playback), NotificationManager.IMPORTANCE_LOW).apply {
                description = ctx.getString(R.string.channel_playback_desc)
                setShowBadge(false); lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(ch)
        }

        // True while the playback service exists.
        @Volatile var running: Boolean = false

        // Until this time a "none" state does not close the service.
        @Volatile var openingUntil: Long = 0L

        fun start(ctx: Context) {
            try {
                ctx.startForegroundService(Intent(ctx, PlaybackService::class.java))
            } catch (e: Exception) {
                Store.addLog("warn", "bgplay", "재생 알림 서비스를 시작하지 못함: ${e.message}")
            }
        }

        /**
         * pending is set before the start so update ignores "none" until the headless player
         * starts, and it is reset if the start fails.
         */
        fun startHeadless(ctx: Context, vid: String) {
            Headless.pending = true
            try {
                ctx.startForegroundService(
                    Intent(ctx, PlaybackService::class.java).setAction(ACTION_HEADLESS).putExtra("vid", vid),
                )
            } catch (e: Exception) {
                Headless.pending = false
                Store.addLog("warn", "bgplay", "화면 없는 재생 서비스를 시작하지 못함: ${e.message}")
            }
        }

        // Keeps the service up for 30 s while a player opens.
        fun startOpening(ctx: Context) {
            // Opens a 30 000 ms window. A running service picks up the new window on its next
            // "none" update.
            openingUntil = System.currentTimeMillis() + 30000
            if (!running) start(ctx)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PlaybackService::class.java))
        }

        private fun repeatLabel(repeat: String): String = when (repeat) {
            "one" -> "한 곡 반복"
            "off" -> "반복 안 함"
            else -> "전체 반복"
        }
    }
}
