package com.renbevik.mobile.data.model

import com.google.gson.Gson
import com.renbevik.mobile.data.api.DevicesStatusResponse
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ReducerTest {
    /**
     * Fixed clock, so the two working terminals on d1 are exactly 10 and 15 minutes old.
     */
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    private fun status(summary: String = "{\"online_count\":0}") = Gson().fromJson(
        """{"devices":[
          {"device_id":"d1","device_key":"k1","device_name":"집","online":true,"last_seen_at":"2026-03-01T11:59:00Z","active_project":"p",
           "terminals":[
             {"title":"⠙✳ build","display_title":"","project":"p","state":"working","updated_at":"2026-03-01T11:50:00Z"},
             {"title":"old","display_title":"","project":"p","state":"working","updated_at":"2026-03-01T11:45:00Z"},
             {"title":"ask","display_title":"","project":"p","state":"asking","updated_at":"2026-03-01T11:00:00Z"},
             {"title":"fin","display_title":"","project":"p","state":"done","updated_at":"2026-03-01T10:00:00Z"}]},
          {"device_id":"d2","device_key":"","device_name":"","online":false,"last_seen_at":"bad","active_project":"",
           "terminals":[{"title":"w","display_title":"","project":"p","state":"working","updated_at":"2026-03-01T11:59:00Z"}]}],
          "summary":$summary}""",
        DevicesStatusResponse::class.java,
    ).toDomain(now)

    @Test
    fun toDomainMarksStaleAndOfflineAndRecountsZeroSummary() {
        val state = status()
        val tabs = state.devicesById.getValue("d1").tabs.associateBy { it.title }
        // A working terminal 10 minutes old stays Active while one 15 minutes old is Stale; asking
        // and done terminals an hour or more old stay Active.
        assertEquals(EffectiveState.Active, tabs.getValue("⠙✳ build").effectiveState)
        assertEquals(EffectiveState.Stale, tabs.getValue("old").effectiveState)
        assertEquals(EffectiveState.Active, tabs.getValue("ask").effectiveState)
        assertEquals(EffectiveState.Active, tabs.getValue("fin").effectiveState)
        // d2 is offline with a blank name and key and an unparsable last_seen_at: name and key
        // fall back to the device id and last-seen to now.
        val offline = state.devicesById.getValue("d2")
        assertEquals(EffectiveState.Offline, offline.tabs.single().effectiveState)
        assertEquals("d2", offline.displayName)
        assertEquals("d2", offline.deviceKey)
        assertEquals(now, offline.lastSeenAt)
        // Recounted: one device online, five terminals, one asking, and hasStale set by the
        // 15-minute-old tab.
        assertEquals(Summary(onlineCount = 1, activeCount = 2, askingCount = 1, totalCount = 5, hasStale = true), state.summary)

        // A nonzero online_count keeps the server's counts, with the other fields at their
        // defaults.
        val fromServer = status("{\"online_count\":3,\"active_count\":1,\"total_count\":9}")
        assertEquals(Summary(onlineCount = 3, activeCount = 1, totalCount = 9), fromServer.summary)
    }

    @Test
    fun reduceMergesAskingAndDoneByCleanTitleAndDropsOldGenerations() {
        var env = reduce(StateEnvelope(), RealtimeEvent.SnapshotLoaded(status(), generation = 0))
        // The spinner glyph differs from the stored title, yet the event lands on the first d1
        // tab, so matching ignores the glyph prefix.
        env = reduce(env, RealtimeEvent.TerminalAsking("d1", "⠹ build", "p", generation = 0))
        val asked = env.state.devicesById.getValue("d1").tabs.first()
        assertEquals(TerminalRawState.Asking, asked.rawState)
        assertNull(asked.workingSince)
        assertNotNull(asked.askingSince)
        assertEquals(2, env.state.summary.askingCount)

        env = reduce(env, RealtimeEvent.TerminalDone("d1", "build", generation = 0))
        val done = env.state.devicesById.getValue("d1").tabs.first()
        assertEquals(TerminalRawState.Done, done.rawState)
        assertNotNull(done.finishedAt)
        assertEquals(1, env.state.summary.askingCount)
        // A second done keeps the first finishedAt, and an unknown device leaves the envelope
        // equal.
        assertEquals(done.finishedAt, reduce(env, RealtimeEvent.TerminalDone("d1", "build", 0))
            .state.devicesById.getValue("d1").tabs.first().finishedAt)
        assertEquals(env, reduce(env, RealtimeEvent.TerminalDone("nope", "build", 0)))

        // Reset moves the generation to 1; events stamped 0 then return the envelope unchanged,
        // while a snapshot stamped 1 is applied.
        val reset = reduce(env, RealtimeEvent.Reset)
        assertEquals(1, reset.generation)
        assertEquals(reset, reduce(reset, RealtimeEvent.SnapshotLoaded(DevicesState.EMPTY, generation = 0)))
        assertEquals(reset, reduce(reset, RealtimeEvent.TerminalAsking("d1", "fin", "p", generation = 0)))
        assertEquals(DevicesState.EMPTY, reduce(reset, RealtimeEvent.SnapshotLoaded(DevicesState.EMPTY, 1)).state)
    }
}
