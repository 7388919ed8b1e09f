package com.renbevik.mobile.data.model

/** Raw terminal state; unknown strings map to Idle */
enum class TerminalRawState {
    Working,      // 작업 중
    Asking,       // 입력 대기
    Done,         // 완료
    Idle,         // 대기/최초
    Compacting;   // 컴팩션

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Working" or null-like text also becomes Idle.
         */
        fun from(raw: String): TerminalRawState =
            when (raw) {
                "working"    -> Working
                "asking"     -> Asking
                "done"       -> Done
                "compacting" -> Compacting
                else         -> Idle
            }
    }
}
