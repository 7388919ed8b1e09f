package com.renbevik.mobile.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

class TodoMarkdownParserTest {

    @Test
    fun groupsTasksUnderSectionsWithDatesAndDetails() {
        // The heading before any section yields no idea; a date is split off before '·' or '|',
        // and '- ' and indentation are dropped from the body.
        val raw = listOf(
            "## 섹션 전 작업",
            "# 아이디어",
            "## 2026-01-02 09:30 · 검색 추가",
            "",
            "- 첫 줄",
            "  둘째 줄",
            "## 날짜 없는 일",
            "# 진행 중",
            "## 2026-01-03 | 로그인 고침",
            "본문",
            "# 모르는 섹션",
        ).joinToString("\r\n")

        val doc = TodoMarkdownParser.parse(raw, "repo", "main")

        assertEquals(listOf("검색 추가", "날짜 없는 일", "로그인 고침"), doc.ideas.map { it.title })
        assertEquals(listOf("2026-01-02 09:30", "", "2026-01-03"), doc.ideas.map { it.dateTime })
        assertEquals(listOf("첫 줄\n둘째 줄", "", "본문"), doc.ideas.map { it.body })
        assertEquals(listOf(IdeaSection.IDEA, IdeaSection.IDEA, IdeaSection.DOING), doc.ideas.map { it.section })
        assertEquals(raw, doc.raw)
    }
}
