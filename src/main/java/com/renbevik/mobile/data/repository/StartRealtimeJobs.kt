package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.api.OkyApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Runs the realtime loops as child jobs of one scope; the SSE job is kept in [RealtimeRepository.sseJobRef]. */
suspend fun RealtimeRepository.startRealtimeJobs(
    api: OkyApi,
    url: String,
    pat: String,
    sessionToken: String,
) {
    // Returns only after all five loops end; a failure in one cancels the others and is rethrown.
    coroutineScope {
        launch { pollLoop(api, url, pat) }
        sseJobRef = launch { sseLoop(url, sessionToken) }
        launch { slowPollLoop() }
        launch { metadataPollLoop() }
        launch { silenceWatchdog() }
    }
}
