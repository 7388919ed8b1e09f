/*
 * Single-field data class holding the repo string; equality compares only that field.
 */
package com.renbevik.mobile.data.api

data class SelectRepoRequest(val repo: String)
