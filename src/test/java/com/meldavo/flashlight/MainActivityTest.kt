/*
 * Robolectric tests that start MainActivity from the package's launch intent, with a shadow camera
 * "0", and check the torch, the picker and battery colours, the permission flow, blinking,
 * vibration and the light-at-start setting. Each test calls launch, which can grant CAMERA, sets
 * up the activity and drains the main looper. Timing is driven by idling the paused main looper
 * for a given number of milliseconds rather than by real waiting.
 */
package com.meldavo.flashlight

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Vibrator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.meldavo.flashlight.manager.CenterSmoothScroller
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(CameraManager::class.java)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun addCamera() {
        // The camera is added before every test so that CameraManager has a torch with id "0" to
        // switch and to query.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    /** Starts the app as the launcher does, after granting CAMERA when asked to. */
    private fun launch(grantCamera: Boolean = true) {
        // The grant is made before setup, so any permission check made while the activity is
        // created already sees CAMERA.
        if (grantCamera) shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // The !! fails the test if the manifest declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        idle()
    }

    /**
     * Runs the tasks already due, plus those posted with a delay of up to millis ahead. With 0,
     * only tasks that are already due run.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * True while the shadow camera's torch is on.
     */
    private fun torch() = shadowOf(cameraManager).getTorchMode("0")

    private fun powerButton() = activity.findViewById<ImageButton>(R.id.btnAction)

    private fun picker() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    /**
     * The !! requires the position to be laid out on screen when this is called.
     */
    private fun stepColor(position: Int) =
            (picker().findViewHolderForAdapterPosition(position)!!.itemView as TextView).currentTextColor

    private fun snapTo(position: Int) {
        // Scrolls until the item's centre meets the list's centre. The 2000 ms idle lets the
        // animation end and the scroll go idle, so the snap listener can report the new position.
        picker().layoutManager!!.startSmoothScroll(CenterSmoothScroller(activity).apply { targetPosition = position })
        idle(2000)
    }

    /**
     * commit writes synchronously, so the value is in place before the next launch or click reads
     * it.
     */
    private fun setPreference(key: String, value: Boolean) =
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit()

    @Test
    fun launchShowsMainScreen() {
        launch()
        // Fails if the length of the fragment's step list changes.
        assertEquals(17, picker().adapter!!.itemCount)
        assertNotNull(powerButton())
        assertNotNull(activity.findViewById<ImageView>(R.id.btnSetting))
        assertNotNull(activity.findViewById<TextView>(R.id.tvBattery))
    }

    @Test
    fun powerButtonLightsAndPutsOutTheTorch() {
        launch()
        val battery = activity.findViewById<TextView>(R.id.tvBattery)

        // While the torch is lit, the item at position 2 and the battery text are both green;
        // after the second click both return to gray.
        powerButton().performClick()
        idle()
        assertTrue(torch())
        assertEquals(R.drawable.on_icon, shadowOf(powerButton().drawable).createdFromResId)
        assertEquals(color(R.color.green), stepColor(2))
        assertEquals(color(R.color.green), battery.currentTextColor)

        powerButton().performClick()
        idle()
        assertFalse(torch())
        assertEquals(R.drawable.off_icon, shadowOf(powerButton().drawable).createdFromResId)
        assertEquals(color(R.color.gray), stepColor(2))
        assertEquals(color(R.color.gray), battery.currentTextColor)

        // The torch is left on and the activity is destroyed, to check that teardown puts it out.
        powerButton().performClick()
        controller.destroy()
        assertFalse(torch())
    }

    @Test
    fun cameraPermissionIsAskedForAndItsAnswerHandled() {
        // Without the grant, the click must ask for the permission instead of lighting the torch.
        launch(grantCamera = false)
        powerButton().performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(200, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // The result goes to the activity, which forwards it to the fragment. A denial shows a
        // toast; a later grant lights the torch with no further click.
        activity.onRequestPermissionsResult(200, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())

        activity.onRequestPermissionsResult(200, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(torch())
    }

    @Test
    fun snappedStepBlinksTheTorchAndZeroKeepsItSteady() {
        launch()
        // Adapter position 14 is expected to hold step 12. After the click, the torch flips every
        // 500 ms of idle time: on, off, then on.
        snapTo(14) // step 12: 500 ms
        powerButton().performClick()
        idle()
        assertTrue(torch())
        idle(500)
        assertFalse(torch())
        idle(500)
        assertTrue(torch())

        // Position 15 holds step 0. The torch stays lit and does not blink through 3000 ms.
        snapTo(15) // step 0
        assertTrue(torch())
        idle(3000)
        assertTrue(torch())
    }

    @Test
    fun batteryReadOutShowsTheBroadcastLevel() {
        launch()
        // A sticky broadcast is also delivered to receivers registered later, so the fragment gets
        // this last level whenever it registers.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42))
        idle()
        assertEquals("42%", activity.findViewById<TextView>(R.id.tvBattery).text.toString())

        // A fragment whose view is gone and made again gets the level on its new view alone.
        val fragment = activity.supportFragmentManager.fragments.single()
        // Detaching destroys the fragment's view but keeps the fragment, so level 41 arrives while
        // the fragment has no view.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 41))
        idle()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        idle()
        assertEquals("41%", activity.findViewById<TextView>(R.id.tvBattery).text.toString())
        // Exactly one receiver whose class name contains that text may be registered, so
        // reattaching the view must not leave a second registration.
        assertEquals(1, shadowOf(context).registeredReceivers.count { it.broadcastReceiver.javaClass.name.contains("mBatInfoReceiver") })
    }

    @Test
    fun pressVibratesOnlyWhenTheSettingIsOn() {
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        // The first value is set before launch. The second is set while the app is running, and
        // the press still vibrates, so the preference must be read on every press.
        setPreference("vibrate", false)
        launch()
        powerButton().performClick()
        assertFalse(vibrator.isVibrating)

        setPreference("vibrate", true)
        powerButton().performClick()
        assertTrue(vibrator.isVibrating)
        // Each press vibrates for 50 ms.
        assertEquals(50, vibrator.milliseconds)
    }

    @Test
    fun lightAtStartSettingLightsTheTorchOnOpening() {
        // With this setting on, opening the app lights the torch without a press.
        setPreference("enable_started", true)
        launch()
        assertTrue(torch())
    }
}
