package com.renbevik.mobile.data.model

import java.time.Clock

/**
 * @deprecated Use [TerminalTab.effectiveState] and [TerminalTab.rawState].
 */
@Deprecated("Use TerminalTab.effectiveState + rawState")
object AppClock {
    /**
     * Mutable and shared: replacing it changes the clock every reader sees.
     */
    var clock: Clock = Clock.systemUTC()
}
