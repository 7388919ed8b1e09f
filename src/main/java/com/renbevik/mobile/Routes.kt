/*
 * Route patterns hold placeholders for navigation arguments.
 */
package com.renbevik.mobile

import android.net.Uri

object Routes {
    const val HOME = "home"
    const val COMPUTER = "computer/{deviceId}"
    const val TERMINAL = "terminal/{tabId}"
    const val PROJECT = "project/{projectKey}"

    /**
     * Each builder URI-encodes its value, so an id containing a slash stays one path segment.
     */
    fun computer(deviceId: String): String = "computer/${Uri.encode(deviceId)}"
    fun terminal(tabId: String): String = "terminal/${Uri.encode(tabId)}"
    fun project(projectKey: String): String = "project/${Uri.encode(projectKey)}"
}
