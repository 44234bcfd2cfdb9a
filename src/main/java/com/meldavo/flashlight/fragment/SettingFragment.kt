/*
 * Shows the settings screen from the setting XML resource and ties its "brightness" seek bar to
 * the brightness extension functions. The bar starts at getBrightness(). Each change goes to
 * setBrightness only when getCanWrite() is true; otherwise an alert offers allowWritePermission.
 * The change listener always returns true, so the bar keeps the new value even when it was not
 * applied.
 */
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
        val brightnessPrefs: SeekBarPreference? = findPreference("brightness")
        brightnessPrefs?.value = requireContext().getBrightness()
        brightnessPrefs?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // SeekBarPreference reports its value as an Int.
                val newValueInt = newValue as Int
                if (!requireContext().getCanWrite()) {
                    showPermissionAlert()
                } else {
                    requireContext().setBrightness(newValueInt)
                }
                return true
            }

        }
    }

    private fun showPermissionAlert() {
        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(resources.getString(R.string.alert))
        dialog.setMessage(resources.getString(R.string.alert_detail_permission))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.ok),
                DialogInterface.OnClickListener { _, _ ->
                    requireContext().allowWritePermission()
                })
        // Cancel only closes the dialog; the seek bar keeps the moved value.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                DialogInterface.OnClickListener { _, _ -> dialog.cancel() })
        dialog.show()
    }
}
