/*
 * Waits ten seconds, rereads the current device summary and sends at most one notification: none
 * if work resumed, an asking batch if terminals are asking, otherwise all-done with the snapshot.
 */
package com.renbevik.mobile.data.repository

import android.util.Log
import com.renbevik.mobile.data.notification.OkyNotificationManager
import kotlinx.coroutines.delay

/** Quiet wait: notifies only if the state stays stable. */
suspend fun RealtimeRepository.notifyAfterDebounce(
    nm: OkyNotificationManager,
    snapshot: List<Pair<String, String>>
) {
    // A cancel during this wait ends the call before anything is sent.
    delay(10_000L)
    val nowSummary = devicesState.value.summary
    // Working leaves out asking terminals, e.g. 3 active with 1 asking gives 2.
    val nowWorking = nowSummary.activeCount - nowSummary.askingCount
    Log.i("OkyRealtime", "notificationWatcher debounce fired nowWorking=$nowWorking asking=${nowSummary.askingCount} active=${nowSummary.activeCount} at=${System.currentTimeMillis()}")
    if (nowWorking > 0) return
    if (nowSummary.askingCount > 0) {
        Log.i("OkyRealtime", "notificationWatcher send asking count=${nowSummary.askingCount}")
        nm.sendBatchAskingNotification(nowSummary.askingCount)
    } else {
        Log.i("OkyRealtime", "notificationWatcher send all_done snapshot=${snapshot.size}")
        nm.sendAllDoneNotification(snapshot)
    }
}
