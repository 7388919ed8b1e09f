package com.renbevik.mobile.ui.dashboard

/**
 * Like LaunchRepo, but also carries pathHint and the devices this repo can launch on.
 */
data class ManagedLaunchRepo(
    val key: String,
    val displayName: String,
    val pathHint: String,
    /** 이 repo 로 실행할 수 있는 장치 칩. */
    val devices: List<LaunchDevice>,
)
