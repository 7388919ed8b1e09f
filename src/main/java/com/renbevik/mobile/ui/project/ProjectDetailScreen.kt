/*
 * Shows one project through its detail view model. Chips choose the repo scope and switch between
 * ideas and docs. Ideas are grouped under their section labels, and docs are listed with a count
 * and a date. All lists come from the view model's state, and each chip tap calls a view-model
 * method that changes that state.
 */
package com.renbevik.mobile.ui.project

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renbevik.mobile.data.model.IdeaSection
import com.renbevik.mobile.ui.common.SectionLabel
import java.time.Instant
import java.time.ZoneId

/** TODO.md ideas by section and the docs/ list of one project's repo. */
@Composable
fun ProjectDetailScreen(vm: ProjectDetailViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${vm.project.icon} ${vm.project.name}".trim(), fontWeight = FontWeight.Bold) },
                navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Repo chips appear only when the project has more than one repo; the chip equal to
            // repoScope is shown selected.
            if (vm.project.repos.size > 1) item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    vm.project.repos.forEach { repo ->
                        FilterChip(selected = repo == state.repoScope, onClick = { vm.selectRepo(repo) }, label = { Text(repo) })
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tab 0 is ideas and tab 1 is docs. Any value other than 0 falls into the docs
                    // branch below.
                    FilterChip(selected = state.selectedTab == 0, onClick = { vm.selectTab(0) }, label = { Text("아이디어") })
                    FilterChip(selected = state.selectedTab == 1, onClick = { vm.selectTab(1) }, label = { Text("문서") })
                }
            }
            // Any error is shown above the content of either tab.
            state.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            if (state.selectedTab == 0) {
                if (state.loading) item { Text("불러오는 중…") }
                // Sections follow IdeaSection's declaration order, whatever the order of the
                // ideas. Sections with no ideas get no header.
                IdeaSection.entries.forEach { section ->
                    val ideas = state.ideas.filter { it.section == section }
                    if (ideas.isNotEmpty()) {
                        item { SectionLabel(section.label) }
                        // All sections share one list, so idea ids must be unique across sections.
                        items(ideas, key = { it.id }) { idea ->
                            Text(idea.title, fontWeight = FontWeight.SemiBold)
                            if (idea.dateTime.isNotBlank()) Text(idea.dateTime, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                            if (idea.body.isNotBlank()) Text(idea.body, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            } else {
                if (state.loadingDocs) item { Text("불러오는 중…") }
                // The count comes from state.totalCount and not from the size of state.docs.
                item { SectionLabel("문서 ${state.totalCount}개") }
                // Docs are keyed by path, so paths must be unique in the list.
                items(state.docs, key = { it.path }) { doc ->
                    Text(doc.name)
                    // lastModified is read as epoch seconds, and 0 or less hides the date. The
                    // date is shown in the device's time zone, for example 86400 in a UTC zone
                    // gives 1970-01-02.
                    if (doc.lastModified > 0) {
                        Text(
                            Instant.ofEpochSecond(doc.lastModified).atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
