/*
 * Lists the old terminal states, replaced by TerminalRawState and EffectiveState.
 */
package com.renbevik.mobile.data.model

@Deprecated("Use TerminalRawState + EffectiveState")
enum class EffectiveTerminalState {
    WORKING,
    ASKING,
    DONE,
    IDLE,
    STALE,
}
