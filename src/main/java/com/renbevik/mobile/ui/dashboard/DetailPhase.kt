/*
 * How certain a detail screen is: no data yet, live, remembered, or gone.
 */
package com.renbevik.mobile.ui.dashboard

enum class DetailPhase { Loading, Live, Stale, Unavailable }
