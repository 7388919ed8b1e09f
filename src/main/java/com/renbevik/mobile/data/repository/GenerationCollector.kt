/*
 * Collects state envelopes and writes each one's generation into the shared repository field, so
 * the most recently emitted envelope always wins.
 */
package com.renbevik.mobile.data.repository

import com.renbevik.mobile.data.model.StateEnvelope
import kotlinx.coroutines.flow.FlowCollector

internal class GenerationCollector(
    private val repository: RealtimeRepository,
) : FlowCollector<StateEnvelope> {
    override suspend fun emit(value: StateEnvelope) {
        repository.currentGeneration = value.generation
    }
}
