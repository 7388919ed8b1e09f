/*
 * Turns a terminal's state and timestamps into short Korean status strings. Each of the three
 * elapsed-time variants checks the effective state first and then the raw state: Asking, Working
 * or Compacting, Done, with empty text for anything else. Each variant picks a start instant from
 * a fallback chain of timestamps and measures it to now in whole minutes, clamped at zero. Two of
 * the variants shift now by serverNowOffset first.
 */
package com.renbevik.mobile.data.model

import java.time.Duration
import java.time.Instant

/** "오후 3:19" 형식 */
fun formatStartTime(instant: Instant?): String {
    // Null input, or any exception while zoning or formatting, gives empty text. The device's
    // default zone is used.
    if (instant == null) return ""
    return try {
        val zdt = instant.atZone(java.time.ZoneId.systemDefault())
        // The a field follows the default locale, and only the exact texts AM and PM are swapped,
        // so 15:19 becomes PM 3:19 and then 오후 3:19.
        java.time.format.DateTimeFormatter.ofPattern("a h:mm")
            .format(zdt)
            .replace("AM", "오전")
            .replace("PM", "오후")
    } catch (e: Exception) { "" }
}

fun TerminalTab.phaseElapsedText(
    serverNowOffset: java.time.Duration = java.time.Duration.ZERO,
): String {
    val now = java.time.Instant.now().plus(serverNowOffset)
    return when {
        effectiveState == EffectiveState.Stale -> {
            // Without staleSince, the count runs from serverReceivedAt.
            val since = staleSince ?: serverReceivedAt
            // toMinutes truncates, so 7 min 50 s gives 7. coerceAtLeast keeps a start later than
            // now at 0 rather than a negative count.
            val min = java.time.Duration.between(since, now).toMinutes().coerceAtLeast(0)
            "stale ${min}분째"
        }
        effectiveState == EffectiveState.Offline -> "오프라인"
        rawState == TerminalRawState.Asking -> {
            val since = askingSince ?: startedAt ?: updatedAt
            val min = java.time.Duration.between(since, now).toMinutes().coerceAtLeast(0)
            if (min < 1L) "방금부터 입력 대기" else "입력 대기 ${min}분째"
        }
        // Compacting gets the same working text.
        rawState == TerminalRawState.Working || rawState == TerminalRawState.Compacting -> {
            val since = workingSince ?: startedAt ?: updatedAt
            val min = java.time.Duration.between(since, now).toMinutes().coerceAtLeast(0)
            if (min < 1L) "방금 시작" else "${min}분째 작업 중"
        }
        rawState == TerminalRawState.Done -> {
            val ref = finishedAt ?: updatedAt
            val min = java.time.Duration.between(ref, now).toMinutes().coerceAtLeast(0)
            when {
                min < 1L  -> "방금 완료"
                // From 60 minutes on, the count is whole hours by integer division, so 125 minutes
                // reads as 2시간 전 완료.
                min < 60L -> "${min}분 전 완료"
                else      -> "${min / 60L}시간 전 완료"
            }
        }
        else -> ""
    }
}

/**
 * now is a parameter, shifted by the model's own offset. Offline is checked before Stale here, and
 * a missing timestamp ends in a bare label through an early return instead of falling back to
 * updatedAt.
 */
fun TerminalActivityUiModel.currentElapsedText(
    now: java.time.Instant = java.time.Instant.now(),
): String {
    val adj = now.plus(serverNowOffset)
    return when {
        effectiveState == EffectiveState.Offline -> "📵 오프라인"

        effectiveState == EffectiveState.Stale -> {
            val since = staleSince ?: startedAt ?: return "⚠ stale"
            val min = java.time.Duration.between(since, adj).toMinutes().coerceAtLeast(0)
            "⚠ stale ${min}분째  ·  마지막 known: ${rawState.displayName}"
        }

        rawState == TerminalRawState.Asking -> {
            val since = askingSince ?: startedAt ?: return "❓ 입력 대기"
            val min = java.time.Duration.between(since, adj).toMinutes().coerceAtLeast(0)
            // This value is shown only under one minute, where the remainder equals the total
            // seconds, so 45 seconds reads as 45초째.
            val sec = java.time.Duration.between(since, adj).seconds % 60
            if (min < 1L) "❓ 입력 대기 ${sec}초째" else "❓ 입력 대기 ${min}분째"
        }

        rawState == TerminalRawState.Working || rawState == TerminalRawState.Compacting -> {
            val since = workingSince ?: startedAt ?: return "⏱ 작업 중"
            val min = java.time.Duration.between(since, adj).toMinutes().coerceAtLeast(0)
            val sec = java.time.Duration.between(since, adj).seconds % 60
            if (min < 1L) "⏱ ${sec}초째 작업 중" else "⏱ ${min}분째 작업 중"
        }

        rawState == TerminalRawState.Done -> {
            val ref = finishedAt ?: startedAt ?: return ""
            val min = java.time.Duration.between(ref, adj).toMinutes().coerceAtLeast(0)
            when {
                min < 1L  -> "완료 · 방금"
                min < 60L -> "완료 · ${min}분 전"
                else      -> "완료 · ${min / 60L}시간 전"
            }
        }

        else -> ""
    }
}

/**
 * The when has no else, so a new enum value will not compile until it is named here.
 */
private val TerminalRawState.displayName get() = when (this) {
    TerminalRawState.Working    -> "작업중"
    TerminalRawState.Asking     -> "입력 대기"
    TerminalRawState.Done       -> "완료"
    TerminalRawState.Idle       -> "대기"
    TerminalRawState.Compacting -> "컴팩션"
}

/**
 * Uses Instant.now() with no offset and has no Offline branch, so an offline tab is worded by its
 * raw state.
 */
fun TerminalTab.elapsedDisplayStatic(): String {
    val now = Instant.now()
    return when {
        effectiveState == EffectiveState.Stale -> {
            val ref = staleSince ?: serverReceivedAt
            val min = Duration.between(ref, now).toMinutes().coerceAtLeast(0)
            "${min}분째 응답 없음"
        }
        rawState == TerminalRawState.Working || rawState == TerminalRawState.Compacting -> {
            val ref = workingSince ?: startedAt ?: return ""
            val min = Duration.between(ref, now).toMinutes().coerceAtLeast(0)
            if (min < 1L) "방금 시작" else "${min}분째"
        }
        rawState == TerminalRawState.Asking -> {
            val ref = askingSince ?: startedAt ?: return ""
            // Nothing here covers the first minute, so a fresh wait reads 대기 0분째.
            val min = Duration.between(ref, now).toMinutes().coerceAtLeast(0)
            "대기 ${min}분째"
        }
        rawState == TerminalRawState.Done -> {
            val ref = finishedAt ?: updatedAt
            val min = Duration.between(ref, now).toMinutes().coerceAtLeast(0)
            when {
                // The Done text has no 방금 case, so the first minute reads 0분 전.
                min < 60L -> "${min}분 전"
                else      -> "${min / 60L}시간 전"
            }
        }
        else -> ""
    }
}
