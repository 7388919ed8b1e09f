/*
 * Delegates to the repository refresh, suspending until it returns.
 */
package com.renbevik.mobile.ui.dashboard

suspend fun DashboardViewModel.refreshRepository() {
    repository.refresh()
}
