/*
 * Sends this device's push token to the server, paired with the device id, in one attempt per
 * run() call, and logs the outcome instead of rethrowing errors.
 */
package com.renbevik.mobile.data.repository

import android.util.Log
import com.renbevik.mobile.data.api.FcmTokenRequest
import com.renbevik.mobile.data.api.OkyApi
import com.renbevik.mobile.data.fcm.FcmDeviceId

private const val TAG = "OkyRealtime"

internal class FcmTokenRegistration(private val api: OkyApi, private val token: String) {

    suspend fun run() {
        try {
            val deviceId = FcmDeviceId.get()
            api.registerFcmToken(FcmTokenRequest(deviceId, token))
            Log.i(TAG, "tryRegisterFcmToken ok deviceId=$deviceId tokenSuffix=${token.takeLast(8)}")
        } catch (e: Exception) {
            Log.w(TAG, "tryRegisterFcmToken failed tokenSuffix=${token.takeLast(8)}", e)
        }
    }
}

suspend fun RealtimeRepository.registerFcmToken(api: OkyApi) = tryRegisterFcmToken(api)
