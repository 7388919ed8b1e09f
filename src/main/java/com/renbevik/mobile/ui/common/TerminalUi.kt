/*
 * Maps terminal and connection state strings to the colours, labels and elapsed-time text the UI
 * shows, and provides small Compose building blocks shared by screens. State strings are compared
 * literally, so any value not listed falls into an idle or dim default instead of failing.
 * liveElapsed formats a duration only for the working, compacting, asking and done states.
 * RefreshOnResume ties a callback to the host lifecycle so a screen can reload when it returns to
 * the foreground.
 */
package com.renbevik.mobile.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.temporal.ChronoUnit

// ── Terminal state colours ────────────────────────────────────────────────────
val TealColor    = Color(0xFF4EC9B0)
val OrangeColor  = Color(0xFFFFA500)
val BlueColor    = Color(0xFF388BFD)
val DimColor     = Color(0xFF484F58)
val WorkingColor = Color(0xFFFF9800)
val doneColor    = Color(0xFF4EC9B0)
val askingColor  = Color(0xFFFFCC00)
val IdleColor    = Color(0xFF484F58)
val staleColor   = Color(0xFF9E9E9E)
val okyTeal      = Color(0xFF00827F)

val TagTextColor = Color(0xFFE3B341)
val TagBgColor   = Color(0xFF2A1900)

/**
 * "compacting" shares the working colour, and any unrecognised string gets IdleColor.
 */
fun String.terminalStateColor() = when (this) {
    "done"       -> doneColor
    "working",
    "compacting" -> WorkingColor
    "asking"     -> askingColor
    "stale"      -> staleColor
    "offline"    -> DimColor
    else         -> IdleColor
}

/**
 * Follows terminalStateColor case for case, so a label and its colour always agree. Unknown states
 * read IDLE.
 */
fun String.terminalStateLabel() = when (this) {
    "working",
    "compacting" -> "WORKING"
    "asking"     -> "ASKING"
    "stale"      -> "STALE"
    "offline"    -> "OFFLINE"
    "done"       -> "DONE"
    else         -> "IDLE"
}

fun liveElapsed(state: String, ref: Instant?, now: Instant): String {
    val r = ref ?: return ""
    // If ref is later than now, the difference is clamped to zero so the text never shows a
    // negative count.
    val s = ChronoUnit.SECONDS.between(r, now).coerceAtLeast(0)
    // Refs older than 7 days are hidden
    if (s > 604_800L) return ""
    // Each unit is taken modulo the next larger one, so only the two largest units appear. For
    // example, s = 3725 gives hr 1, min 2 and sec 5, which produces "1시간 2분"; seconds are dropped
    // once an hour is reached.
    val sec  = s % 60
    val min  = (s / 60) % 60
    val hr   = (s / 3600) % 24
    // days is left unreduced because anything over 7 days has already returned above.
    val days = s / 86400
    val dur  = when {
        s < 60    -> "${sec}초"
        s < 3600  -> "${min}분 ${sec}초"
        s < 86400 -> "${hr}시간 ${min}분"
        else      -> "${days}일"
    }
    // The state only chooses a suffix. Idle, stale, offline and unknown states show nothing even
    // when ref is set, while "asking" with s = 3725 gives "1시간 2분 대기".
    return when (state) {
        "working", "compacting" -> dur
        "asking"                -> "$dur 대기"
        "done"                  -> "$dur 전"
        else                    -> ""
    }
}

/**
 * lastSeenDisplay is appended only when it is not blank, and it is ignored entirely when the state
 * is online.
 */
fun connStateLabel(connState: String, lastSeenDisplay: String): String {
    if (connState == "online") return "Online"
    val suffix = if (lastSeenDisplay.isNotBlank()) " · $lastSeenDisplay" else ""
    return if (connState == "stale") "연결 불안정$suffix" else "Offline$suffix"
}

/**
 * Uses its own colour set, separate from terminalStateColor. Anything other than online or stale
 * is drawn dim, like offline.
 */
fun String.connStateColor(): Color = when (this) {
    "online" -> TealColor
    "stale"  -> OrangeColor
    else     -> DimColor
}

// ── StatusLight ───────────────────────────────────────────────────────────────
@Composable
fun StatusLight(color: Color, count: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // The 7 dp dot and the count text take the same colour and sit 3 dp apart, so one argument
        // tints both.
        Surface(modifier = Modifier.size(7.dp), shape = MaterialTheme.shapes.small, color = color) {}
        Text(
            text = count,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ── SectionLabel ─────────────────────────────────────────────────────────────
@Composable
fun SectionLabel(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.outline,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
    )
    // The divider and spacer are emitted as siblings of the title text, so they stack beneath it
    // only when the caller places this inside a Column.
    HorizontalDivider(thickness = 0.5.dp)
    Spacer(Modifier.height(2.dp))
}

// ── DetailField ───────────────────────────────────────────────────────────────
@Composable
fun DetailField(label: String, value: String) {
    Column {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            fontSize = 9.sp,
            letterSpacing = 0.5.sp
        )
        Spacer(Modifier.height(2.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

// ── Screen lifecycle helper ───────────────────────────────────────────────────
@Composable
fun RefreshOnResume(onResume: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes.
    // onDispose removes it once this leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) onResume()
        }
        // Adding an observer to a lifecycle that is already resumed replays events up to the
        // current state. As a result, onResume also runs right after first composition, not only
        // on later resumes.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
