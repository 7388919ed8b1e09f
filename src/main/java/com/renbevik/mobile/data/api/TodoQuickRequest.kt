/*
 * Wraps one to-do text; nothing here checks it or rejects blank text.
 */
package com.renbevik.mobile.data.api

data class TodoQuickRequest(val text: String)
