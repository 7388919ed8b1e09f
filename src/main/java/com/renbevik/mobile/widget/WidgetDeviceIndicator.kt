/*
 * One desktop of one device, whose session states are drawn as squares.
 */
package com.renbevik.mobile.widget

data class WidgetDeviceIndicator(
    val deviceName: String = "",
    val desktopName: String = "",
    val isCurrent: Boolean = false,
    val states: List<String> = emptyList()
)
