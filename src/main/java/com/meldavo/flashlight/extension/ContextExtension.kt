/*
 * Thin wrappers over Settings.System that read and write the screen brightness, and that check or
 * request the WRITE_SETTINGS grant that writing needs.
 */
package com.meldavo.flashlight.extension

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The system screen brightness, 0..255. */
fun Context.getBrightness(): Int =
        Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0)

/**
 * Without the grant reported by getCanWrite, the system refuses this write with a
 * SecurityException.
 */
fun Context.setBrightness(value: Int) {
    Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, value)
}

/** Whether this app may write system settings. */
fun Context.getCanWrite(): Boolean = Settings.System.canWrite(this)

/** Opens the system screen where the user lets this app write system settings. */
fun Context.allowWritePermission() {
    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName"))
    // This flag lets the screen start from a non-activity Context, such as the application.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
