/*
 * Wraps one alias string; nothing here checks it or rejects blank text.
 */
package com.renbevik.mobile.data.api

data class ComputerAliasRequest(val alias: String)
