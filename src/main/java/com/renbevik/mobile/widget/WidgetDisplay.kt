package com.renbevik.mobile.widget

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ────── 경과 시간 포맷 ──────

/** 0 ~ 7일 범위 밖의 기간이면 true. */
private fun isOutOfRange(ms: Long): Boolean = ms < 0 || ms > 7L * 24 * 60 * 60 * 1000

/**
 * 상태별로 자동 전환되는 시간 표시.
 *
 * - working / compacting → "X분" (작업 시작 후 경과 시간)
 * - asking               → "X분 대기" (입력 대기 시작 후 경과 시간)
 * - done                 → "X분 전" (완료 후 경과 시간)
 * - 그 밖의 상태          → "" (시간 미표시)
 *
 * 유효 범위(0 ~ 7일) 밖이거나 시각이 설정되지 않았으면 빈 문자열 반환.
 */
fun WidgetTab.elapsedDisplay(nowMs: Long = System.currentTimeMillis()): String = when (state) {
    "working", "compacting" -> {
        if (startedAtMs < 0) ""
        else {
            val ms = nowMs - startedAtMs
            // No hour rollover here, so 90 minutes shows as "90분".
            if (isOutOfRange(ms)) ""
            else "${ms / 60_000}분"
        }
    }
    "asking" -> {
        // Falls back to finishedAtMs when askingSinceMs is unset (-1).
        val since = if (askingSinceMs >= 0) askingSinceMs else finishedAtMs
        if (since < 0) ""
        else {
            val ms = nowMs - since
            if (isOutOfRange(ms)) ""
            else {
                val mins = ms / 60_000
                when {
                    // Under a minute shows "방금" instead of "0분 대기".
                    ms < 60_000 -> "방금"
                    mins < 60 -> "${mins}분 대기"
                    else -> "${ms / 3_600_000}시간 대기"
                }
            }
        }
    }
    "done" -> {
        if (finishedAtMs < 0) ""
        else {
            val ms = nowMs - finishedAtMs
            if (isOutOfRange(ms)) ""
            else {
                val mins = ms / 60_000
                when {
                    ms < 60_000 -> "방금"
                    mins < 60 -> "${mins}분 전"
                    else -> "${ms / 3_600_000}시간 전"
                }
            }
        }
    }
    else -> ""
}

private val CLOCK_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * 업데이트 시각 표시 (HH:mm:ss). snapshot 이 한 번도 못
 * 들어왔으면 빈 문자열.
 */
fun WidgetSnapshot.updatedClockDisplay(): String {
    // Zero matches the default and means no snapshot has arrived yet.
    if (updatedAtMs <= 0L) return ""
    // Uses the device zone, so the same snapshot shows a different clock after a zone change.
    val t = LocalTime.ofInstant(Instant.ofEpochMilli(updatedAtMs), ZoneId.systemDefault())
    return t.format(CLOCK_FMT)
}
