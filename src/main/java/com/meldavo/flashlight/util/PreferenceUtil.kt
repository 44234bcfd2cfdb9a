/*
 * Typed readers for the two boolean settings; each returns its default when the key is unset.
 */
package com.meldavo.flashlight.util

import android.content.SharedPreferences

// Keys and defaults as res/xml/setting.xml gives them.

fun SharedPreferences.getVibrate(): Boolean = getBoolean("vibrate", true)

fun SharedPreferences.getEnableStarted(): Boolean = getBoolean("enable_started", false)
