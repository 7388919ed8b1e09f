/*
 * Turns dashboard device cards into one widget snapshot. build keeps only the cards that are
 * online and groups them by device key. It collects each device's open terminal tabs once, as Rec
 * values. Those records feed both the per-desktop indicators and the flat tab list, which is
 * sorted by state priority and then by recency. Helpers normalize states, pick display names,
 * strip leading spinner characters from titles and turn timestamps into epoch milliseconds.
 */
package com.renbevik.mobile.widget

import com.renbevik.mobile.data.api.DashboardDeviceCard
import com.renbevik.mobile.data.api.DashboardTabSummary
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.comparisons.compareBy

/**
 * 대시보드 디바이스 카드 → 위젯 스냅샷.
 * 디바이스 > 데스크톱 > 그 안의 터미널 순으로 묶는다.
 */
internal object WidgetMapper {

    /** 중복 제거된 터미널 탭 하나의 위젯용 레코드. */
    private data class Rec(
        val deviceName: String,
        val desktopName: String,
        val state: String,
        val name: String,
        val repo: String,
        val startedAtMs: Long,
        val finishedAtMs: Long,
    )

    fun build(
        cards: List<DashboardDeviceCard>,
        connected: Boolean,
        authed: Boolean,
    ): WidgetSnapshot {
        // 1. 온라인 카드 → 터미널 레코드(중복 제거 → 그룹화).
        val onlineCards = cards.filter { it.isOnline && it.connState == "online" }
        val records = mutableListOf<Rec>()
        for ((deviceName, group) in onlineCards.groupBy(::deviceKey)) {
            // seen is reset for each device, so a tab id reported by two cards of the same device
            // gives one record, while equal ids on different devices are both kept.
            val seen = mutableSetOf<String>()
            for (card in group) {
                for (tab in card.tabs.orEmpty()) {
                    if (tab.closedAt != null) continue
                    // A tab without a non-blank id falls back to title@desktopName, for example
                    // "build@Desk 1", so two such tabs with the same title on the same desktop
                    // collapse into one record.
                    val id = tab.tabId?.takeIf { it.isNotBlank() } ?: "${tab.title}@${tab.desktopName}"
                    if (!seen.add(id)) continue
                    records += Rec(
                        deviceName = deviceName,
                        desktopName = tab.desktopName ?: card.desktopName.orEmpty(),
                        state = normalizeState(tab.state),
                        name = tabName(tab),
                        repo = tabRepo(tab),
                        startedAtMs = parseMs(tab.startedAt),
                        finishedAtMs = parseMs(tab.finishedAt),
                    )
                }
            }
        }

        // 2. 디바이스별 데스크톱 인디케이터 — 카드의 데스크톱 순서를 최우선.
        val indicators = mutableListOf<WidgetDeviceIndicator>()
        for ((deviceName, devRecords) in records.groupBy { it.deviceName }) {
            val group = onlineCards.filter { deviceKey(it) == deviceName }
            // The order comes from the first card with a non-empty desktopOrder; failing that, it
            // uses the desktop names of the records in first-seen order, with blank names left
            // out.
            val order =
                (group.firstOrNull { !it.desktopOrder.isNullOrEmpty() } ?: group.firstOrNull())
                    ?.desktopOrder?.takeIf { it.isNotEmpty() }
                    ?: devRecords.groupBy { it.desktopName }.keys.filter { it.isNotBlank() }
            // desktopOrder에 없는 데스크톱은 뒤에 붙인다.
            val allDesktops = devRecords.groupBy { it.desktopName }.keys
            // For example, order [A, B] with records on B and C gives [A, B, C]; A is then skipped
            // below because it has no records, and distinct drops any repeats inside desktopOrder.
            val ordered = (order + allDesktops.filter { it !in order }).distinct()

            val byDesktop = devRecords.groupBy { it.desktopName }
            for (desktop in ordered) {
                val recs = byDesktop[desktop]?.takeIf { it.isNotEmpty() } ?: continue
                indicators += WidgetDeviceIndicator(
                    deviceName = deviceName,
                    desktopName = desktop,
                    isCurrent = recs.any { it.state == "working" },
                    states = recs.map { it.state },
                )
            }
        }

        val nonEmptyIndicators = indicators.filter { it.states.isNotEmpty() }

        // 3. 위젯 터미널 리스트 — 상태 중요도 순, 같으면 최근 순.
        val tabs = records
            .map { WidgetTab(it.state, it.name, it.repo, it.startedAtMs, it.finishedAtMs, it.finishedAtMs) }
            .sortedWith(compareBy<WidgetTab> { statePriority[it.state] ?: 4 }.thenByDescending { maxOf(it.startedAtMs, it.finishedAtMs) })

        return WidgetSnapshot(
            tabs = tabs,
            indicators = nonEmptyIndicators,
            connected = connected,
            authed = authed,
            updatedAtMs = System.currentTimeMillis(),
        )
    }

    /**
     * Cards with a blank deviceName are grouped by their deviceId instead.
     */
    private fun deviceKey(c: DashboardDeviceCard): String = c.deviceName.ifBlank { c.deviceId }

    private fun tabName(tab: DashboardTabSummary): String {
        val n = tab.baseTitle?.takeIf { it.isNotBlank() } ?: clean(tab.title)
        // The name falls back from baseTitle, to the cleaned title, to project, to okyProject, and
        // last to the literal "터미널".
        return n.ifBlank { tab.project.ifBlank { tab.okyProject.orEmpty() }.ifBlank { "터미널" } }
    }

    private fun tabRepo(tab: DashboardTabSummary): String = tab.project.ifBlank { tab.okyProject.orEmpty() }

    private fun clean(title: String): String {
        var i = 0
        // 선행 브레일 스피너(U+2800~28FF, ⠐⠂ 포함)·별(✳) 문자 제거.
        while (i < title.length) {
            val c = title[i]
            // The range 0x2800..0x28FF already contains ⠐ and ⠂, so only ✳ widens it. Stripping
            // stops at the first other character, so "⠂✳ build" becomes "build" once trimmed.
            if (c.code in 0x2800..0x28FF || c == '✳' || c == '⠐' || c == '⠂') i++ else break
        }
        return title.substring(i).trim()
    }

    /**
     * "compacting" is reported as working, and any other unknown value, including an empty string,
     * becomes idle.
     */
    private fun normalizeState(raw: String): String = when (raw) {
        "working", "compacting" -> "working"
        "asking" -> "asking"
        "done" -> "done"
        else -> "idle"
    }

    /** 상태 중요도: working > asking > done > idle. */
    private val statePriority = mapOf("working" to 0, "compacting" to 0, "asking" to 1, "done" to 2, "idle" to 3)

    /**
     * Tries an offset date-time first, then a plain Instant. Null, blank or unparseable input
     * gives -1, which ranks below any timestamp from 1970 onward in the recency sort.
     */
    private fun parseMs(s: String?): Long {
        if (s.isNullOrBlank()) return -1L
        return try {
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (e: Exception) {
            try { Instant.parse(s).toEpochMilli() } catch (e2: Exception) { -1L }
        }
    }
}
