/*
 * Desktop capture states: a finished capture holds its content and capture time, while loading,
 * deferred and error states can carry the last Done capture so that earlier content is kept.
 */
package com.renbevik.mobile.ui.dashboard

// ─── Desktop Capture State ────────────────────────────────────────────────────

sealed interface CaptureState {
    data class Loading(val previous: Done? = null) : CaptureState
    data class Done(
        val content: String,
        val capturedAtMs: Long,
    ) : CaptureState
    data class Deferred(
        val message: String,
        val previous: Done? = null,
    ) : CaptureState
    data class Error(
        val message: String,
        val previous: Done? = null,
    ) : CaptureState
}
