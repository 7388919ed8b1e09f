package com.renbevik.mobile.ui.dashboard

/**
 * wc becomes first and at becomes second in the pair.
 */
fun pairCounts(wc: Int, at: Int) = wc to at
