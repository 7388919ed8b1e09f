/*
 * Wraps content in a Material 3 dark colour scheme whose primary and secondary come from the
 * shared TealColor and okyTeal values, with fixed background, surface and outline colours that
 * every composable inside reads through MaterialTheme.
 */
package com.renbevik.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.renbevik.mobile.ui.common.DimColor
import com.renbevik.mobile.ui.common.TealColor
import com.renbevik.mobile.ui.common.okyTeal

/** Dark Material 3 theme in the terminal colours of TerminalUi. */
@Composable
fun OkyMobileTheme(content: @Composable () -> Unit) {
    // Colours not set here keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = TealColor,
            secondary = okyTeal,
            background = Color(0xFF0D1117),
            surface = Color(0xFF0D1117),
            surfaceVariant = Color(0xFF161B22),
            outline = Color(0xFF8B949E),
            outlineVariant = DimColor,
        ),
        content = content,
    )
}
