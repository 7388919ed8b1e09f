package com.renbevik.mobile.ui.dashboard

/** 관리 repo. */
data class LaunchRepo(val key: String, val displayName: String, val path: String = "")
