package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.model.RealtimeEvent
import com.renbevik.mobile.data.model.StateEnvelope
import com.renbevik.mobile.data.model.reduce

// Suspend-adapted reference to the envelope reducer, used to fold realtime events into the state envelope.
internal val envelopeReducer: suspend (StateEnvelope, RealtimeEvent) -> StateEnvelope = ::reduce
