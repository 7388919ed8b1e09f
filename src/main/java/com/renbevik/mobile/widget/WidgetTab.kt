package com.renbevik.mobile.widget

/**
 * 위젯 카드 1개.
 *
 * 시간 필드는 epoch-ms 이며 미설정이면 -1. 렌더링 시 [elapsedDisplay] 가
 * [System.currentTimeMillis] 기준 "X분" / "X분 대기" / "X분 전" 을 상태별로 계산.
 */
data class WidgetTab(
    val state: String = "idle",
    val title: String = "",
    val subtitle: String = "",
    val startedAtMs: Long = -1L,
    val finishedAtMs: Long = -1L,
    val askingSinceMs: Long = -1L,
)
