/*
 * Send status for capture: idle, sending, succeeded, queued with a pending count, or failed with a
 * message.
 */
package com.renbevik.mobile.ui.capture

sealed class CaptureState {
    object Idle : CaptureState()
    object Sending : CaptureState()
    object Success : CaptureState()
    data class Queued(val queueSize: Int) : CaptureState()
    data class Error(val message: String) : CaptureState()
}
