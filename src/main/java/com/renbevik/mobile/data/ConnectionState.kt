/*
 * Closed set of connection states, where Reconnecting carries its attempt number.
 */
package com.renbevik.mobile.data

sealed interface ConnectionState {
    data object Connected : ConnectionState
    data class Reconnecting(val attempt: Int) : ConnectionState
    data object Offline : ConnectionState
    data object Unauthenticated : ConnectionState
}
