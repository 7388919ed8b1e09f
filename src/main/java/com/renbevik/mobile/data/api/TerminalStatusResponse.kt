package com.renbevik.mobile.data.api

import com.google.gson.annotations.SerializedName

// ---------------------------------------------------------------------------
// 터미널 탭 상태 모니터링
// ---------------------------------------------------------------------------

/** 터미널 탭 상태 목록과 온라인 여부 응답. */
data class TerminalStatusResponse(
    val tabs: List<TerminalTabStatus>,
    val online: Boolean,
    @SerializedName("updated_at") val updatedAt: String,
)
