package com.meldavo.flashlight.data

/**
 * One step of the picker: value is the shown number, flag marks the step that is lit.
 */
data class Step(val value: String, var flag: Boolean)
