package com.renbevik.mobile.ui.dashboard

/** 실행 시트의 장치 칩. */
data class LaunchDevice(val deviceKey: String, val name: String)
