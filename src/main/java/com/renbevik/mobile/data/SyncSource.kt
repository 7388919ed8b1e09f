/*
 * Marks whether a sync came over SSE or polling.
 */
package com.renbevik.mobile.data

enum class SyncSource { SSE, POLL }
