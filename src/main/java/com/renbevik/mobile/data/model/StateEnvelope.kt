/*
 * Pairs a DevicesState with a Long generation number; defaults are zero and DevicesState.EMPTY.
 */
package com.renbevik.mobile.data.model

data class StateEnvelope(
    val generation: Long = 0,
    val state: DevicesState = DevicesState.EMPTY,
)
