package com.meldavo.flashlight.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import com.meldavo.flashlight.R
import com.meldavo.flashlight.extension.allowWritePermission
import com.meldavo.flashlight.extension.getBrightness
import com.meldavo.flashlight.extension.getCanWrite
import com.meldavo.flashlight.extension.setBrightness

class SettingFragment : PreferenceFragmentCompat(){

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.setting, rootKey)
        initBrightnessSetting()
    }

    private fun initBrightnessSetting() {
        // Seeded from the current screen brightness so the slider matches the system value when
        // opened.
        val brightnessPrefs: SeekBarPreference? = findPreference("brightness")
        val screenBrightness = requireContext().getBrightness()
        brightnessPrefs?.value = screenBrightness
        brightnessPrefs?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // SeekBarPreference reports its value as an Int.
                val newValueInt = newValue as Int
                // Without write-settings permission the user is asked instead. The change is not
                // applied then and is not retried after permission is granted.
                if (!requireContext().getCanWrite()) {
                    showPermissionAlert()
                } else {
                    requireContext().setBrightness(newValueInt)
                }
                // Returning true stores the slider value even when brightness was not changed.
                return true
            }

        }
    }

    private fun showPermissionAlert() {
        val dialog = AlertDialog.Builder(activity).create()
        val ss = resources.getString(R.string.alert)
        dialog.setTitle(ss)
        val mm = resources.getString(R.string.alert_detail_permission)
        dialog.setMessage(mm)
        val okk = resources.getString(R.string.ok)
        // The positive button only sends the user to grant the permission; brightness is applied
        // on the next slider change.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okk,
                DialogInterface.OnClickListener { di, i ->
                    requireContext().allowWritePermission()
                })
        val cc = resources.getString(R.string.cancel)
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cc,
                DialogInterface.OnClickListener { di, i -> dialog.cancel() })
        dialog.show()
    }
}
