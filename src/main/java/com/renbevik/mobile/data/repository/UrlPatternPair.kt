package com.renbevik.mobile.data.repository

/** Pairs the server URL with the access token. */
internal fun pairUrlAndPattern(url: String, pat: String) = url to pat
