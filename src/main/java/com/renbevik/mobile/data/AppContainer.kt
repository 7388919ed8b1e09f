/*
 * Builds each singleton from the context.
 */
package com.renbevik.mobile.data

import android.content.Context
import com.renbevik.mobile.data.notification.OkyNotificationManager
import com.renbevik.mobile.data.prefs.SettingsStore
import com.renbevik.mobile.data.repository.RealtimeRepository

/**
 * Manual DI container. Owns the singletons.
 */
class AppContainer(context: Context) {
    val settingsStore = SettingsStore(context)
    val notificationManager = OkyNotificationManager(context)
    /**
     * Property initializers run in declaration order, so the store and manager must stay declared
     * above the repository that receives them.
     */
    val realtimeRepository = RealtimeRepository(settingsStore, notificationManager)
}
