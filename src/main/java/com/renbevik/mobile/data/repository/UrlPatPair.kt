package com.renbevik.mobile.data.repository

/** Pairs the server URL with the access token. */
internal fun pairUrlAndPat(url: String, pat: String) = url to pat
