/*
 * Checks SettingsStore on the Robolectric app context: saved URL and PAT read back, the queue's
 * order, removal and size cap, adding and removing notes, and recovery from a notes value that is
 * not JSON.
 */
package com.renbevik.mobile.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.renbevik.mobile.data.model.LocalNote
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore(context)

    @Test
    fun savesSettingsQueueAndNotesAndReadsMalformedNotesAsEmpty() = runBlocking {
        assertEquals(SettingsStore.DEFAULT_URL, store.serverUrl.first())
        store.save("http://127.0.0.1:8080", "pat-1")
        assertEquals("http://127.0.0.1:8080", store.serverUrl.first())
        assertEquals("pat-1", store.pat.first())

        // removeFromQueue drops only the first a, leaving b then the later a.
        store.enqueue("a"); store.enqueue("b"); store.enqueue("a")
        store.removeFromQueue("a")
        assertEquals(listOf("b", "a"), store.peekQueue())
        // After 100 more entries the size stays 100 with n0 first, so the oldest entries b and a
        // were dropped.
        repeat(100) { store.enqueue("n$it") }
        assertEquals(100, store.queueSize())
        assertEquals("n0", store.peekQueue().first())

        store.addNote(LocalNote("1", "첫 메모", 1L))
        store.addNote(LocalNote("2", "둘째", 2L, projectKey = "p"))
        store.removeNote("1")
        assertEquals(listOf(LocalNote("2", "둘째", 2L, projectKey = "p")), store.getNotes())
        assertEquals(store.getNotes(), store.notesFlow.first())

        // The store's DataStore is private to its file: write a broken value through it.
        val getter = Class.forName("com.renbevik.mobile.data.prefs.SettingsStoreKt")
            .getDeclaredMethod("getDataStore", Context::class.java).apply { isAccessible = true }
        // invoke returns Any?, so the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        val dataStore = getter.invoke(null, context) as DataStore<Preferences>
        dataStore.edit { it[SettingsStore.KEY_NOTES] = "{not json" }
        // An unparsable notes value reads as an empty list instead of failing.
        assertEquals(emptyList<LocalNote>(), store.getNotes())
        store.addNote(LocalNote("3", "y", 3L))
        // Adding after the broken value starts a fresh list holding only the new note.
        assertEquals(listOf("3"), store.getNotes().map { it.id })
    }
}
