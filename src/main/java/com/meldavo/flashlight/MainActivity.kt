/*
 * Shows MainFragment as the activity's whole content and passes permission answers on to the
 * attached fragments. The fragment is added only when there is no saved state, because after a
 * recreation the fragment manager restores the old one and a second add would stack a copy.
 */
package com.meldavo.flashlight

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.meldavo.flashlight.fragment.MainFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, MainFragment.newInstance())
                    .commit()
        }
    }

    /**
     * MainFragment asks for the camera through the activity, so the answer comes here; it is
     * handed on to the fragments.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every attached fragment receives every result, so each one must filter by requestCode
        // itself.
        supportFragmentManager.fragments.forEach {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
