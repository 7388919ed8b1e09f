package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.model.DevicesState
import com.renbevik.mobile.data.model.StateEnvelope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Maps each [StateEnvelope] to its [StateEnvelope.state]. */
internal fun Flow<StateEnvelope>.devicesStates(): Flow<DevicesState> = map { it.state }
