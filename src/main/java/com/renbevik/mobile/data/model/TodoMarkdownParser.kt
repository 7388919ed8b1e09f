package com.renbevik.mobile.data.model

object TodoMarkdownParser {
    private val taskHeading = Regex("^##\\s+(.+?)\\s*$")
    private val sectionHeading = Regex("^#\\s+(.+?)\\s*$")
    private val datedTitle = Regex("^(\\d{4}-\\d{2}-\\d{2}(?:\\s+\\d{1,2}:\\d{2})?)\\s*[·|]\\s*(.+)$")

    fun parse(raw: String, repoKey: String, branch: String): TodoDocument {
        // CRLF and lone CR are normalized first so splitting on '\n' alone sees every line break.
        val lines = raw.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val ideas = mutableListOf<ProjectIdea>()
        // Stays null until the first "#" heading, so "##" headings above it are skipped.
        var section: IdeaSection? = null
        var index = 0

        while (index < lines.size) {
            sectionHeading.matchEntire(lines[index])?.let {
                section = IdeaSection.fromHeading(it.groupValues[1])
            }

            val heading = taskHeading.matchEntire(lines[index])
            if (section == null || heading == null) {
                index += 1
                continue
            }

            // The heading's line index goes into the id, so identical headings at different
            // positions get distinct ids.
            val start = index
            index += 1
            val detailLines = mutableListOf<String>()
            while (
                index < lines.size &&
                !sectionHeading.matches(lines[index]) &&
                !taskHeading.matches(lines[index])
            ) {
                detailLines += lines[index]
                index += 1
            }

            // Blank lines at both ends are dropped, and each line loses at most one leading "- "
            // or two-space indent.
            val detail = detailLines
                .dropWhile { it.isBlank() }
                .dropLastWhile { it.isBlank() }
                .joinToString("\n") { line ->
                    when {
                        line.startsWith("- ") -> line.removePrefix("- ")
                        line.startsWith("  ") -> line.removePrefix("  ")
                        else -> line
                    }
                }

            val headingValue = heading.groupValues[1].trim()
            // A heading of the form "YYYY-MM-DD HH:MM · Title" (time optional, '|' also accepted)
            // splits into dateTime and title; otherwise dateTime is empty and the whole heading is
            // the title.
            val dated = datedTitle.matchEntire(headingValue)
            ideas += ProjectIdea(
                id = "$repoKey:$start:${heading.groupValues[1].hashCode()}",
                title = dated?.groupValues?.get(2)?.trim() ?: headingValue,
                dateTime = dated?.groupValues?.get(1).orEmpty(),
                body = detail,
                section = section,
            )
        }

        return TodoDocument(
            repoKey = repoKey,
            branch = branch,
            raw = raw,
            ideas = ideas,
        )
    }
}
