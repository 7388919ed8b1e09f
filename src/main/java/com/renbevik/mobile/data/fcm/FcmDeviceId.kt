/*
 * Reads the device's Android ID after init stores the application context, then caches it; before
 * init, get returns "unknown" without caching.
 */
package com.renbevik.mobile.data.fcm

import android.content.Context
import android.provider.Settings

object FcmDeviceId {
    private var appContext: Context? = null
    private var cached: String = ""

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun get(): String {
        if (cached.isNotEmpty()) return cached
        val ctx = appContext ?: return "unknown"
        val raw = Settings.Secure.getString(
            ctx.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // A null or blank ID caches "unknown", which later calls return without asking the system
        // again.
        cached = raw?.takeIf { it.isNotBlank() } ?: "unknown"
        return cached
    }
}
