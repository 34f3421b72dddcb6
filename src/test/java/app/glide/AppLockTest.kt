/*
 * Checks the app lock against a shadowed BiometricManager and biometric prompt. With a phone lock
 * present and the "appLock" setting on, opening a screen raises a prompt. Cancelling the prompt
 * finishes that screen, while passing it keeps the screen open and makes AppLock.needed() false
 * for the rest of the run. Without a phone lock, the setting alone never makes AppLock.needed()
 * true.
 */
package app.glide

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    /**
     * Sets what the shadow reports for authentication. When on, it also reports weak biometrics
     * together with the device credential as the available authenticator types; when off, it sets
     * only the refusal.
     */
    private fun phoneLock(on: Boolean) = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).run {
        setCanAuthenticate(on)
        if (on) setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
    }

    @Test fun aLockedAppAsksAndACancelClosesTheScreen() {
        storeLicence()
        phoneLock(true)
        Store.set("appLock", true)
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // Runs the queued main-thread work first, so the prompt the activity requests exists
        // before the shadow cancels the current session.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.cancelCurrentSession()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(history.isFinishing)

        // The screen after a cancel shows the prompt again; this time it is passed, so it must
        // stay open.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(settings.isFinishing)
        assertFalse(AppLock.needed())                                   // unlocked for this run
    }

    @Test fun withoutAPhoneLockTheAppIsNotLocked() {
        phoneLock(false)
        Store.set("appLock", true)
        assertFalse(AppLock.needed())
    }
}
