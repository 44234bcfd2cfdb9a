/*
 * Runs a flashlight screen with three parts: a horizontal snapping list picks a blink speed, a
 * button switches the torch, and a battery label follows system broadcasts. The centred list entry
 * sets stepValue. A value of 0 means steady light through openFlashLight, and any other value
 * starts a CountDownTimer whose ticks toggle the torch through flashing. flashLightStatus records
 * whether the user has the light on, while flashingStatus tracks the torch state during blinking.
 * Setup in onViewCreated must finish before the click handlers run, because they and the
 * auto-start click read pref, listStep and the camera id.
 */
package com.meldavo.flashlight.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.meldavo.flashlight.R
import com.meldavo.flashlight.SettingActivity
import com.meldavo.flashlight.adapter.FlashingAdapter
import com.meldavo.flashlight.data.Step
import com.meldavo.flashlight.extension.attachSnapHelperWithListener
import com.meldavo.flashlight.listener.OnSnapPositionChangeListener
import com.meldavo.flashlight.listener.SnapOnScrollListener
import com.meldavo.flashlight.manager.CenterSmoothScroller
import com.meldavo.flashlight.util.getEnableStarted
import com.meldavo.flashlight.util.getVibrate

/**
 * Covers the older Vibrator.vibrate(long) call and the Fragment permission-result callback.
 */
@Suppress("DEPRECATION")
class MainFragment : Fragment(), OnSnapPositionChangeListener {

    private lateinit var rootView: View
    private lateinit var flashingAdapter: FlashingAdapter
    private lateinit var listStep: ArrayList<Step>
    private lateinit var pref: SharedPreferences

    private var cameraId: String? = null
    private var cameraManager: CameraManager? = null
    /**
     * Value of the centred list entry, from 0 to 12; 0 means steady light and higher values blink
     * faster.
     */
    private var stepValue: Int = 0
    /**
     * Cached result of checkSelfPermission, updated when the permission dialog grants access.
     */
    private var cameraPermission: Int = 0
    /**
     * True while the user has the light switched on, whether steady or blinking.
     */
    private var flashLightStatus = false
    /**
     * Index 2 is the first "0" entry in listStep, so the default is steady light, which matches
     * the initial scroll target.
     */
    private var stepPosition = 2
    /**
     * Current torch state while blinking; each timer tick flips it.
     */
    private var flashingStatus = false
    private var timer: CountDownTimer? = null

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private val CAMERA_PERMISSION = 200;

    companion object {
        fun newInstance(): MainFragment = MainFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_main, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first because every later torch call needs the camera id, including the auto-start
        // click below.
        initCamera()

        initListStatus()

        initInstances()

        flashingAdapter = FlashingAdapter(requireContext(), listStep)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = flashingAdapter
        val smoothScroller =
                CenterSmoothScroller(requireView().findViewById<RecyclerView>(R.id.recyclerView).context)
        // Position 2 holds the first "0" entry, so the list opens centred on steady light.
        smoothScroller.targetPosition = 2
        layoutManager.startSmoothScroll(smoothScroller)

        // Snap changes reach onSnapPositionChange only once scrolling has stopped.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).attachSnapHelperWithListener(
                LinearSnapHelper(),
                SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE,
                this
        )

        requireView().findViewById<ImageButton>(R.id.btnAction).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vibrateDevice()
                // Without the permission the tap only asks for it; if it is granted,
                // onRequestPermissionsResult turns the light on.
                if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    setupPermissions()
                } else if (!flashLightStatus) {
                    flashLightStatus = true
                    if (stepValue == 0){
                        openFlashLight(flashLightStatus)
                    }else{
                        // Blinking sets the on icon here because flashing() never touches the
                        // view. Any running timer is cancelled so that two timers never toggle the
                        // torch at once.
                        requireView().findViewById<ImageButton>(R.id.btnAction)
                                .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.on_icon))
                        timer?.cancel()
                        initTimer()
                    }
                    setStepSelected(stepPosition)
                    switchBattery(flashLightStatus)
                } else {
                    // Both flags are reset and the timer is stopped before the torch goes off, so
                    // no later tick turns it back on.
                    flashLightStatus = false
                    flashingStatus = false
                    timer?.cancel()
                    openFlashLight(flashLightStatus)
                    setStepSelected(null)
                    switchBattery(flashLightStatus)
                }
            }
        })

        requireView().findViewById<ImageView>(R.id.btnSetting).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vibrateDevice()
                val intent = Intent(activity, SettingActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
            }
        })

        // performClick runs the same handler, so auto-start also vibrates and asks for the camera
        // permission if it is missing.
        if (pref.getEnableStarted()){
            requireView().findViewById<ImageButton>(R.id.btnAction).performClick()
        }

    }

    private fun initInstances() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered.
        requireActivity().registerReceiver(mBatInfoReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        cameraPermission = ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CAMERA
        )
        pref = PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Registered again with each new view in initInstances.
        requireActivity().unregisterReceiver(mBatInfoReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // openFlashLight is not used here because it calls requireView, which throws once the view
        // is destroyed; flashing only switches the torch.
        if (flashLightStatus) {
            timer?.cancel()
            flashLightStatus = false
            flashingStatus = false
            flashing(flashingStatus)
        }
    }

    private fun initCamera() {
        cameraManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The torch is driven on the first camera the system lists.
        cameraId = cameraManager!!.cameraIdList[0]
    }

    private fun initListStatus() {
        // Builds 17 entries: "11", "12", then 0 to 12, then "0", "1". The full range 0 to 12 sits
        // at positions 2 to 14, with neighbouring values repeated at each end.
        listStep = ArrayList<Step>()
        listStep.add(Step("11", false))
        listStep.add(Step("12", false))

        for (i in 0..12) {
            listStep.add(Step("$i", false))
        }

        listStep.add(Step("0", false))
        listStep.add(Step("1", false))
    }

    @SuppressLint("SetTextI18n")
    override fun onSnapPositionChange(position: Int) {
        vibrateDevice()
        stepPosition = position
        // Every value string from initListStatus is an integer, so toInt succeeds. Example:
        // position 5 holds "3", which gives a 2200 ms toggle interval.
        stepValue = listStep[position].value.toInt()
        // While the light is off, only the choice is stored; the next tap applies it.
        if (flashLightStatus){
            timer?.cancel()
            initTimer()
            setStepSelected(position)
        }
        Log.d("xxx", "$position:${listStep[position]}")
    }

    private fun setStepSelected(position: Int?) {
        // Passing null clears every flag, which happens when the light is switched off; passing a
        // position marks just that entry.
        if (position != null){
            for (i in 0 until listStep.size) {
                listStep[i].flag = false
            }
            listStep[position].flag = true
        }else{
            for (i in 0 until listStep.size) {
                listStep[i].flag = false
            }
        }
        // The whole list is redrawn because up to two entries change.
        flashingAdapter.notifyDataSetChanged()
    }

    private fun initTimer() {
        // Step 0 needs no timer: the torch is set on steady and flashingStatus reflects that.
        if (stepValue == 0){
            timer?.cancel()
            flashingStatus = true
            flashing(flashingStatus)
        }else{
            // The second argument is the tick interval, and each tick flips the torch, so one full
            // on-off cycle lasts twice calculateMilisecs. For example, step 12 gives 500 ms on,
            // then 500 ms off. The 100000 ms total only bounds one run, after which onFinish
            // restarts it.
            timer = object : CountDownTimer(100000, calculateMilisecs(stepValue)) {
                override fun onTick(millisUntilFinished: Long) {
                    val secondsLeft: Long = millisUntilFinished / 1000
                    // A tick can arrive after the fragment is detached; activity is null then and
                    // the tick is skipped.
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            Log.d("xxx","${secondsLeft} : ${stepValue} -> ${calculateMilisecs(stepValue)}")
                            flashingStatus = !flashingStatus
                            flashing(flashingStatus)
                        }
                    }
                }

                // Restart so the flashing keeps going until cancelled
                override fun onFinish() {
                    timer!!.start()
                }
            }
            timer?.start()
        }

    }

    private fun setupPermissions() {
        ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_PERMISSION -> {
                // grantResults is empty when the request is interrupted, so it is checked before
                // index 0 is read.
                if ((grantResults.isNotEmpty() && grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED)
                ) {
                    cameraPermission = grantResults[0]
                    // The light turns on right away, completing the tap that asked for permission.
                    flashLightStatus = true
                    openFlashLight(true)
                } else {
                    Toast.makeText(context, "Permission denied", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Switches the torch and the button icon together. If setTorchMode throws, the icon is left
     * unchanged, the light counts as off and the user is told.
     */
    private fun openFlashLight(flag: Boolean) {
        try {
            if (flag){
                cameraManager!!.setTorchMode(cameraId!!, true)
                requireView().findViewById<ImageButton>(R.id.btnAction)
                        .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.on_icon))
            }else{
                cameraManager!!.setTorchMode(cameraId!!, false)
                requireView().findViewById<ImageButton>(R.id.btnAction)
                        .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.off_icon))
            }

        } catch (e: CameraAccessException) {
            flashLightStatus = false
            Toast.makeText(context, "Camera unavailable", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same torch switch as openFlashLight but without touching the UI, so it works from timer
     * ticks and after the view is gone. Access failures are ignored so a blink cycle keeps
     * running.
     */
    private fun flashing(flag: Boolean) {
        try {
            if (flag){
                cameraManager!!.setTorchMode(cameraId!!, true)
            }else{
                cameraManager!!.setTorchMode(cameraId!!, false)
            }
        } catch (e: CameraAccessException) {

        }
    }

    /**
     * Shows the battery label in green with the on icon while the light is on, and in gray with
     * the off icon otherwise.
     */
    private fun switchBattery(isTurnOn: Boolean) {
        if (isTurnOn) {
            requireView().findViewById<TextView>(R.id.tvBattery)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            requireView().findViewById<ImageView>(R.id.icBattery)
                    .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_battery_on))
        } else {
            requireView().findViewById<TextView>(R.id.tvBattery)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.gray))
            requireView().findViewById<ImageView>(R.id.icBattery)
                    .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_battery_off))
        }
    }

    private fun vibrateDevice() {
        // A 50 ms buzz as feedback, only when the vibrate preference is set. API 26 and later need
        // VibrationEffect; older versions use the plain duration call.
        if (pref.getVibrate()) {
            ContextCompat.getSystemService(requireContext(), Vibrator::class.java)?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    it.vibrate(50);
                }
            }
        }
    }

    private val mBatInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            // EXTRA_LEVEL falls back to 0 if the broadcast lacks it.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            // The receiver is registered with the view and unregistered in onDestroyView, so
            // requireView has a view whenever broadcasts arrive.
            requireView().findViewById<TextView>(R.id.tvBattery)?.text = level.toString() + "%"
        }
    }

    /**
     * Maps a step to the tick interval in ms: steps 1 to 9 fall from 2600 by 200 each down to
     * 1000, then come 900, 700 and 500. Any other value, including 0, gives 0; initTimer handles
     * step 0 itself and never passes it here.
     */
    fun calculateMilisecs(status: Int): Long {
        when (status) {
            1 -> {
                return 2600
            }
            2 -> {
                return 2400
            }
            3 -> {
                return 2200
            }
            4 -> {
                return 2000
            }
            5 -> {
                return 1800
            }
            6 -> {
                return 1600
            }
            7 -> {
                return 1400
            }
            8 -> {
                return 1200
            }
            9 -> {
                return 1000
            }
            10 -> {
                return 900
            }
            11 -> {
                return 700
            }
            12 -> {
                return 500
            }
            else -> {
                return 0
            }
        }
    }
}
