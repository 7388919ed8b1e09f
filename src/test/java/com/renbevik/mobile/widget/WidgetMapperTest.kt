/*
 * Checks WidgetMapper.build and the display helpers of WidgetTab and WidgetSnapshot using
 * hand-made dashboard cards. The tab and card helpers fill every field the mapper is not tested on
 * with null, zero or empty values. Each case therefore varies only the fields under test.
 */
package com.renbevik.mobile.widget

import com.renbevik.mobile.data.api.DashboardDeviceCard
import com.renbevik.mobile.data.api.DashboardTabSummary
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetMapperTest {
    private fun tab(id: String?, title: String, state: String, desktop: String, started: String? = null, closed: String? = null) =
        DashboardTabSummary(
            title = title, baseTitle = null, project = "p", okyProject = null, state = state, desktopName = desktop,
            tabId = id, startedAt = started, finishedAt = null, createdAt = null, closedAt = closed,
        )

    private fun card(name: String, online: Boolean, order: List<String>?, vararg tabs: DashboardTabSummary) = DashboardDeviceCard(
        deviceId = name, deviceName = name, okyShortId = "", desktopName = null, desktopOrder = order, activeProject = "",
        isOnline = online, connState = if (online) "online" else "offline", lastSeenDisplay = "", workingCount = 0,
        askingCount = 0, tabCount = tabs.size, focusState = "", runtimeDisplay = "", tabs = tabs.toList(),
    )

    @Test
    fun onlineTerminalsAreDedupedOrderedByDesktopAndSortedByStateThenNewest() {
        // The input holds a duplicate card for device a that repeats tab id 1, two id-less tabs
        // both titled twin, a closed tab, and an offline card.
        val snapshot = WidgetMapper.build(
            listOf(
                card("a", true, listOf("D2", "D1"),
                    tab("1", "⠙ old work", "working", "D1", started = "2026-03-01T10:00:00Z"),
                    tab("2", "✳ question", "asking", "D2"),
                    tab("3", "new work", "compacting", "D3", started = "2026-03-01T11:00:00Z"),
                    tab(null, "twin", "done", "D1"),
                    tab(null, "twin", "idle", "D1"),
                    tab("4", "closed", "working", "D1", closed = "2026-03-01T11:30:00Z")),
                card("a", true, null, tab("1", "again", "done", "D1")),
                card("b", false, null, tab("9", "offline", "working", "D1")),
            ),
            connected = true,
            authed = true,
        )
        // Compacting counts as working, and the closed tab, the offline card and the repeated id 1
        // are dropped. The twins collapse to the done one, and the leading ⠙ and ✳ glyphs are
        // stripped. The working rows run newest start first (11:00 before 10:00), ahead of asking
        // and done.
        assertEquals(listOf("new work", "old work", "question", "twin"), snapshot.tabs.map { it.title })
        assertEquals(listOf("working", "working", "asking", "done"), snapshot.tabs.map { it.state })
        // Indicators follow desktopOrder (D2, D1) and then append D3, which appears only on a tab.
        // Only D2 has isCurrent false, and D1 lists its tabs' states as working then done.
        assertEquals(listOf("D2", "D1", "D3"), snapshot.indicators.map { it.desktopName })
        assertEquals(listOf(false, true, true), snapshot.indicators.map { it.isCurrent })
        assertEquals(listOf("working", "done"), snapshot.indicators[1].states)
    }

    @Test
    fun elapsedTextPerStateAndClock() {
        // now is ten days in milliseconds. 90 minutes of compacting reads 90분, and an asking tab
        // finished 30 s ago reads 방금. Done older than 8 days, a working tab without times, and a
        // default snapshot's clock all give empty text.
        val now = 10L * 24 * 3_600_000
        assertEquals("90분", WidgetTab("compacting", startedAtMs = now - 90 * 60_000).elapsedDisplay(now))
        assertEquals("방금", WidgetTab("asking", finishedAtMs = now - 30_000).elapsedDisplay(now))
        assertEquals("2시간 대기", WidgetTab("asking", askingSinceMs = now - 2 * 3_600_000).elapsedDisplay(now))
        assertEquals("5분 전", WidgetTab("done", finishedAtMs = now - 5 * 60_000).elapsedDisplay(now))
        assertEquals("", WidgetTab("done", finishedAtMs = now - 8L * 24 * 3_600_000).elapsedDisplay(now))
        assertEquals("", WidgetTab("working").elapsedDisplay(now))
        assertEquals("", WidgetSnapshot().updatedClockDisplay())
    }
}
