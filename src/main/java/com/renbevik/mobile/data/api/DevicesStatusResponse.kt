/*
 * Pairs the device list with an aggregate summary in one status response.
 */
package com.renbevik.mobile.data.api

data class DevicesStatusResponse(
    val devices: List<DeviceStatus>,
    val summary: DevicesSummary
)
