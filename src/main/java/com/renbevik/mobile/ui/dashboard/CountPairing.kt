package com.renbevik.mobile.ui.dashboard

/**
 * workingClaude becomes first and activeTerms becomes second in the pair.
 */
fun pairCounts(workingClaude: Int, activeTerms: Int) = workingClaude to activeTerms
