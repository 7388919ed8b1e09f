/*
 * Initializes the FCM device id, installs an activity lifecycle tracker, then starts home-screen
 * widget refresh using the shared realtime repository. The tracker turns activity start and stop
 * counts into foreground signals for that repository and immediate widget refreshes.
 */
package com.renbevik.mobile

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renbevik.mobile.data.AppContainer
import com.renbevik.mobile.data.fcm.FcmDeviceId
import com.renbevik.mobile.widget.WidgetUpdater

class OkyApplication : Application() {

    /**
     * Lazy, so the container's singletons are built on first read, which onCreate triggers when
     * starting the widget updater.
     */
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        FcmDeviceId.init(this)
        registerActivityLifecycleCallbacks(ForegroundTracker())
        // Start home-screen widget refresh.
        WidgetUpdater.start(this, container.realtimeRepository)
    }

    /**
     * Foreground = at least one activity is started.
     */
    private inner class ForegroundTracker : ActivityLifecycleCallbacks {
        /**
         * The next activity starts before the previous one stops: A starts (1), B starts (2), A
         * stops (1), so switching screens never reaches 0.
         */
        private var startedCount = 0

        override fun onActivityStarted(activity: Activity) {
            startedCount++
            if (startedCount == 1) {
                // Only the 0-to-1 transition reports foreground and refreshes widgets.
                container.realtimeRepository.setForeground(true)
                WidgetUpdater.refreshNow(this@OkyApplication)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedCount--
            if (startedCount == 0) {
                // The last started activity has stopped, so report background.
                container.realtimeRepository.setForeground(false)
                WidgetUpdater.refreshNow(this@OkyApplication)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
