/*
 * Recognises the volume gestures that pause playback: three quick single presses of volume down,
 * or the volume reaching 0. Steps that come faster than a finger can press (holding the key,
 * dragging the bar) or that jump more than one step don't count as presses; they pause only when
 * they reach 0.
 */
package app.glide

/** 볼륨 연타로 멈춤: 빠르게 세 번 내리거나 0 이 되면. */
class VolumeGesture {
    private var presses = 0
    private var lastAt = 0L

    /** One music-volume change; the gesture's name when it completes, else null. */
    fun onChange(prev: Int, value: Int, uptimeMs: Long): String? {
        if (value == 0 && prev > 0) { reset(); return "볼륨 0" }
        val gap = uptimeMs - lastAt
        if (value != prev - 1 || (presses > 0 && gap < MIN_GAP)) { reset(); return null }
        presses = if (presses > 0 && gap <= MAX_GAP) presses + 1 else 1
        lastAt = uptimeMs
        if (presses < 3) return null
        reset()
        return "볼륨 내림 3번"
    }

    fun reset() { presses = 0; lastAt = 0L }

    companion object {
        /** Auto-repeat of a held key is about 50 ms apart; a press takes longer than this. */
        const val MIN_GAP = 120L
        /** Presses further apart than this start a new count. */
        const val MAX_GAP = 700L
    }
}
