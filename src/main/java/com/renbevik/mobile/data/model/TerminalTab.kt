/*
 * Holds one terminal tab's title, project, raw and effective state, output tail and lifecycle
 * timestamps, and derives a display title and an active flag from them.
 */
package com.renbevik.mobile.data.model

import java.time.Instant

data class TerminalTab(
    val title: String,
    val displayTitle: String = "",
    val project: String,
    val rawState: TerminalRawState,
    val effectiveState: EffectiveState,
    val tail: String?,
    val updatedAt: Instant,
    val serverReceivedAt: Instant,
    val startedAt: Instant?,
    val finishedAt: Instant?,
    val workingSince: Instant?,
    val askingSince: Instant?,
    val staleSince: Instant?,
) {
    /**
     * A non-blank displayTitle always wins; otherwise leading spinner-style glyphs are dropped, so
     * "⠋ build" becomes "build", and an all-glyph title yields an empty string.
     */
    val cleanTitle: String
        get() {
            if (displayTitle.isNotBlank()) return displayTitle
            // Skip leading Braille-pattern and U+2733 characters before trimming.
            var index = 0
            while (index < title.length) {
                val char = title[index]
                val isBraille = char.code in 0x2800..0x28FF
                if (!isBraille && char != '\u2733') break
                index++
            }
            return title.substring(index).trim()
        }

    /**
     * Both conditions must hold: an Active effective state with a raw state outside Working,
     * Asking or Compacting still counts as inactive.
     */
    val isActive: Boolean
        get() = effectiveState == EffectiveState.Active && when (rawState) {
            TerminalRawState.Working, TerminalRawState.Asking, TerminalRawState.Compacting -> true
            else -> false
        }
}
