package com.renbevik.mobile.data.repository

import android.util.Log
import com.renbevik.mobile.data.model.TerminalRawState
import com.renbevik.mobile.data.notification.OkyNotificationManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Criterion: work drops from > 0 to 0 and stays there for 10 s before a notification. */
suspend fun RealtimeRepository.notificationWatcher(nm: OkyNotificationManager) {
    // This starts at 0, so the first emission never schedules a notification; it needs a drop from
    // above 0.
    var prevWorkingCount = 0
    var batchJob: Job? = null   // pending debounce
    // Terminals active since work last stopped, kept while a notification for them is pending.
    val worked = mutableSetOf<Pair<String, String>>()

    devicesState.collect { curr ->
        if (prevWorkingCount == 0 && batchJob?.isActive != true) worked.clear()
        curr.devicesById.values.flatMap { it.tabs }.filter { it.isActive }.mapTo(worked) { it.cleanTitle to it.project }
        val currAsking = curr.summary.askingCount
        val currWorking = curr.summary.activeCount - currAsking

        if (prevWorkingCount != currWorking) {
            Log.i("OkyRealtime", "notificationWatcher workingChanged prev=$prevWorkingCount curr=$currWorking asking=$currAsking active=${curr.summary.activeCount} at=${System.currentTimeMillis()}")
        }

        // This fires only on the falling edge. Staying at 0 does not reschedule.
        if (prevWorkingCount > 0 && currWorking == 0) {
            // The terminals whose work ended at this falling edge: done now, active before it.
            val snapshot = curr.devicesById.values
                .flatMap { it.tabs }
                .filter { it.rawState == TerminalRawState.Done && (it.cleanTitle to it.project) in worked }
                .map { it.cleanTitle to it.project }
                .distinctBy { it.first }

            // At most one debounce is pending at a time.
            batchJob?.cancel()
            Log.i("OkyRealtime", "notificationWatcher schedule completion debounce snapshot=${snapshot.size} at=${System.currentTimeMillis()}")
            batchJob = externalScope.launch {
                // 10 s debounce before notifying
                notifyAfterDebounce(nm, snapshot)
            }
        } else if (currWorking > 0) {
            // If work resumes within the 10 s, the pending notification is dropped.
            batchJob?.cancel()
        }

        prevWorkingCount = currWorking
    }
}
