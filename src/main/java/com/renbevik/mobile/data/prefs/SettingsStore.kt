/*
 * Keeps the server URL, the pat, a queue of pending texts and a list of captured notes in one
 * Preferences DataStore. The URL and pat are read as flows with fallbacks and written together by
 * save. Queue entries are stored as one NUL-joined string, and notes as a Gson JSON array. Every
 * change goes through edit, so each read-modify-write runs against the latest stored value.
 */
package com.renbevik.mobile.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.renbevik.mobile.data.model.LocalNote
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore(name = "renbevik_settings")

class SettingsStore(private val context: Context) {

    companion object {
        val KEY_URL = stringPreferencesKey("server_url")
        val KEY_PAT = stringPreferencesKey("pat")
        val KEY_QUEUE = stringPreferencesKey("pending_queue")
        val KEY_NOTES = stringPreferencesKey("capture_notes")
        private const val QUEUE_SEP = "\u0000"
        private const val MAX_QUEUE = 100
        const val DEFAULT_URL = "https://renbevik.com"
    }

    private val gson = Gson()

    // Emits DEFAULT_URL until a URL is saved, and the pat flow emits an empty string until a pat
    // is saved.
    val serverUrl: Flow<String> = context.dataStore.data.map { it[KEY_URL] ?: DEFAULT_URL }
    val pat: Flow<String> = context.dataStore.data.map { it[KEY_PAT] ?: "" }

    suspend fun save(serverUrl: String, pat: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_URL] = serverUrl
            prefs[KEY_PAT] = pat
        }
    }

    // ── Pending queue ─────────────────────────────────────────────────────
    suspend fun enqueue(text: String) {
        context.dataStore.edit { prefs ->
            val current = decode(prefs[KEY_QUEUE])
            // Keeps only the newest MAX_QUEUE entries: with 100 entries queued, adding a 101st
            // drops the oldest.
            val updated = (current + text).takeLast(MAX_QUEUE)
            prefs[KEY_QUEUE] = encode(updated)
        }
    }

    /** Returns the current queue without removing anything. */
    suspend fun peekQueue(): List<String> {
        var result = emptyList<String>()
        // Reads the queue inside edit and hands it out through the captured variable once the
        // block finishes.
        context.dataStore.edit { prefs ->
            result = decode(prefs[KEY_QUEUE])
        }
        return result
    }

    suspend fun removeFromQueue(text: String) {
        context.dataStore.edit { prefs ->
            val current = decode(prefs[KEY_QUEUE]).toMutableList()
            // Removes only the first equal entry, so a text queued twice needs two calls to clear
            // it.
            current.remove(text)
            prefs[KEY_QUEUE] = encode(current)
        }
    }

    suspend fun queueSize(): Int {
        var size = 0
        context.dataStore.edit { prefs ->
            size = decode(prefs[KEY_QUEUE]).size
        }
        return size
    }

    // ── Notes ─────────────────────────────────────────────────────────────
    val notesFlow: Flow<List<LocalNote>> = context.dataStore.data.map { prefs ->
        decodeNotes(prefs[KEY_NOTES])
    }

    suspend fun getNotes(): List<LocalNote> {
        return context.dataStore.data.first().let { prefs -> decodeNotes(prefs[KEY_NOTES]) }
    }

    suspend fun addNote(note: LocalNote) {
        context.dataStore.edit { prefs ->
            val current = decodeNotes(prefs[KEY_NOTES])
            prefs[KEY_NOTES] = gson.toJson(current + note)
        }
    }

    suspend fun removeNote(id: String) {
        context.dataStore.edit { prefs ->
            val current = decodeNotes(prefs[KEY_NOTES])
            // Drops every note with this id, not just the first.
            prefs[KEY_NOTES] = gson.toJson(current.filter { it.id != id })
        }
    }

    private fun decodeNotes(json: String?): List<LocalNote> {
        // Null, empty or unparseable JSON all give an empty list.
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            gson.fromJson<List<LocalNote>>(json, object : TypeToken<List<LocalNote>>() {}.type)!!
        } catch (e: Exception) { emptyList() }
    }

    // Queue entries are stored as one string joined by NUL characters.
    private fun encode(list: List<String>): String = list.joinToString(QUEUE_SEP)
    private fun decode(raw: String?): List<String> =
        raw?.split(QUEUE_SEP)?.filter { it.isNotEmpty() } ?: emptyList()
}
