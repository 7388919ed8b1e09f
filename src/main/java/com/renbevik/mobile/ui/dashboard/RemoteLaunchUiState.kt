/*
 * Holds a remote launch's device and repo choices, lock flags, phase and status, and works out
 * when submission is allowed.
 */
package com.renbevik.mobile.ui.dashboard

data class RemoteLaunchUiState(
    val devices: List<LaunchDevice> = emptyList(),
    val repos: List<LaunchRepo> = emptyList(),
    val selectedDeviceKey: String? = null,
    val selectedRepoKey: String? = null,
    val deviceLocked: Boolean = false,
    val repoLocked: Boolean = false,
    val phase: LaunchPhase = LaunchPhase.Selecting,
    val status: String = "",
    val errorCode: String = "",
    val tabId: String = "",
) {
    /**
     * True only in Selecting with both keys non-blank, so a whitespace-only key blocks submission.
     */
    val canSubmit: Boolean
        get() = phase == LaunchPhase.Selecting &&
            !selectedDeviceKey.isNullOrBlank() && !selectedRepoKey.isNullOrBlank()
}
