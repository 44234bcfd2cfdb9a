/*
 * Shows SettingFragment as the activity's whole content; it is added only on a first creation,
 * because a recreated activity gets the old fragment back from the fragment manager.
 */
package com.meldavo.flashlight

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.meldavo.flashlight.fragment.SettingFragment

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, SettingFragment())
                    .commit()
        }
    }
}
