/*
 * A project with its matched terminals, activity text and sort score; activeTerminalCount counts
 * every matched terminal.
 */
package com.renbevik.mobile.ui.dashboard

import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.model.TerminalTab

data class ProjectWithState(
    val project: Project,
    val state: ProjectState,
    val terminals: List<TerminalTab>,
    val lastActivityText: String,
    val sortScore: Int,
) {
    val activeTerminalCount: Int get() = terminals.size
}
