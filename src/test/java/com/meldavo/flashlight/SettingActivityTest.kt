/*
 * Robolectric tests that reach SettingActivity the way a user does, through MainActivity's
 * settings button, and then drive SettingFragment's brightness slider. Setup seeds the system
 * brightness at 100 and adds a camera so that MainActivity can start. Each test sets the
 * WRITE_SETTINGS grant through the shadow AppOpsManager. Slider moves are sent as D-pad key
 * presses to the SeekBar inside the preference list.
 */
package com.meldavo.flashlight

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.SeekBar
import androidx.preference.SeekBarPreference
import com.meldavo.flashlight.fragment.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var fragment: SettingFragment

    @Before
    fun openSettings() {
        shadowOf(context.getSystemService(CameraManager::class.java))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Seeded before either activity starts, so the slider's starting value can be asserted as
        // 100.
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ImageView>(R.id.btnSetting).performClick()
        // Robolectric only records started activities, so the recorded intent is checked and then
        // used to build SettingActivity.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, started.component!!.className)
        val settings = Robolectric.buildActivity(SettingActivity::class.java, started).setup().get()
        // Draining the looper lets the preference list bind its views before the fragment is used.
        shadowOf(Looper.getMainLooper()).idle()
        // single fails the test unless exactly one fragment is attached.
        fragment = settings.supportFragmentManager.fragments.single() as SettingFragment
    }

    private fun brightness() = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

    /** Moves the slider one key step to the right, as a user would with a D-pad. */
    private fun moveSlider() {
        // findViewById returns the first match, so this relies on the brightness slider being the
        // first SeekBar in the list.
        val seekBar = fragment.listView.findViewById<SeekBar>(R.id.seekbar)
        // One right key press raises the value by the bar's key step. The value ends above 100,
        // but the test does not pin the exact amount.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
    }

    /**
     * MODE_ALLOWED grants WRITE_SETTINGS for this app's uid, and MODE_ERRORED refuses it.
     */
    private fun allowWriteSettings(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, mode)

    @Test
    fun settingsButtonOpensThePreferences() {
        assertNotNull(fragment.findPreference("brightness"))
        assertNotNull(fragment.findPreference("vibrate"))
        assertNotNull(fragment.findPreference("enable_started"))
    }

    @Test
    fun sliderStartsAtAndWritesTheSystemBrightness() {
        val slider = fragment.findPreference<SeekBarPreference>("brightness")!!
        // The slider starts from the system brightness and spans up to 255, the top of
        // SCREEN_BRIGHTNESS.
        assertEquals(100, slider.value)
        assertEquals(255, slider.max)
        allowWriteSettings(AppOpsManager.MODE_ALLOWED)
        moveSlider()
        // With the grant, the moved value is written through to the system setting.
        assertEquals(slider.value, brightness())
        assertTrue(slider.value > 100)
    }

    @Test
    fun sliderWithoutPermissionAsksForIt() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED)
        moveSlider()
        // Without the grant, the system value stays at 100 and an alert explains why.
        assertEquals(100, brightness())
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(context.getString(R.string.alert), shadowOf(alert).title)
        assertEquals(context.getString(R.string.alert_detail_permission), shadowOf(alert).message)
        // The positive button opens the write-settings screen for this package.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val grant = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.action)
        assertEquals(Uri.parse("package:com.meldavo.flashlight"), grant.data)

        // The grant is still missing, so the next move shows the alert again; its negative button
        // only dismisses it.
        moveSlider()
        val second = ShadowAlertDialog.getLatestAlertDialog()
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.isShowing)
    }
}
