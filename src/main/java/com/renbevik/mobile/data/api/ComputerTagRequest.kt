/*
 * Wraps one tag string; nothing here checks it or rejects blank text.
 */
package com.renbevik.mobile.data.api

data class ComputerTagRequest(val tag: String)
