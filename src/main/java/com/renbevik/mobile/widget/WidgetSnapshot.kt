package com.renbevik.mobile.widget

/**
 * 위젯 전용 Snapshot — 위젯 렌더링에 필요한 탭 목록, 디바이스 표시,
 * 연결/인증 상태와 마지막 갱신 시각(epoch-ms)만 담는다.
 */
data class WidgetSnapshot(
    val tabs: List<WidgetTab> = emptyList(),
    val indicators: List<WidgetDeviceIndicator> = emptyList(),
    val connected: Boolean = false,
    val authed: Boolean = true,
    val updatedAtMs: Long = 0L,
) {
    /**
     * Only tabs count, so a snapshot with indicators but no tabs is empty.
     */
    val isEmpty: Boolean get() = tabs.isEmpty()
}
