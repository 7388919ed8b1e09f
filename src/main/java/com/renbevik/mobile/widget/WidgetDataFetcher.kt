/*
 * Builds a widget snapshot from the server. It reads the stored server URL and token, exchanges a
 * device token for a session token when needed, requests dashboard data and maps the device cards
 * through WidgetMapper. Blank credentials and 401/403 responses yield an unauthenticated snapshot,
 * while any other failure returns null so the caller can keep its cached copy.
 */
package com.renbevik.mobile.widget

import android.content.Context
import com.renbevik.mobile.data.api.RetrofitClient
import com.renbevik.mobile.data.prefs.SettingsStore
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

object WidgetDataFetcher {
    suspend fun fetch(context: Context): WidgetSnapshot? {
        val settings = SettingsStore(context)
        val url = settings.serverUrl.first()
        var pat = settings.pat.first()
        if (url.isBlank() || pat.isBlank()) {
            return WidgetSnapshot(authed = false, connected = false)
        }
        return try {
            // Device tokens are exchanged for a session token first.
            if (pat.startsWith("goky_dev_")) {
                val sessionApi = RetrofitClient.create(url, pat)
                pat = sessionApi.createSession().sessionToken
            }
            val api = RetrofitClient.create(url, pat)
            val dash = api.dashboardData()
            WidgetMapper.build(dash.deviceCards, connected = true, authed = true)
        } catch (e: HttpException) {
            if (e.code() == 401 || e.code() == 403) {
                WidgetSnapshot(authed = false, connected = false)
            } else null
        } catch (e: Exception) {
            null
        }
    }
}
