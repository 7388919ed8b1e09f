/*
 * Groups ideas into sections, each with a display label and the headings that select it.
 */
package com.renbevik.mobile.data.model

enum class IdeaSection(val label: String, val headings: Set<String>) {
    IDEA("아이디어", setOf("아이디어")),
    QUEUED("대기", setOf("대기")),
    DOING("구현 중", setOf("구현 중", "진행 중")),
    DONE("완료", setOf("완료")),
    CANCELLED("보류", setOf("보류", "취소"));

    companion object {
        /**
         * Trims the input and matches headings case-insensitively, checking sections in
         * declaration order; returns null if none match, so " 진행 중 " yields DOING.
         */
        fun fromHeading(value: String): IdeaSection? =
            entries.firstOrNull { section -> section.headings.any { it.equals(value.trim(), ignoreCase = true) } }
    }
}
