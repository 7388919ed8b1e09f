/*
 * Shows one computer by deriving its detail from the dashboard view model's aggregated state, with
 * no separate loading of its own. The screen has three cases: still loading, not found, or found.
 * When found, it shows connection details, an alias and tag editor, a launch button and terminals
 * grouped by desktop. Metadata saves and launches go through the same dashboard view model. The
 * shared launch sheet is drawn outside the scaffold as on the home screen.
 */
package com.renbevik.mobile.ui.computer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renbevik.mobile.LaunchSheet
import com.renbevik.mobile.TerminalRowItem
import com.renbevik.mobile.data.model.TabRow
import com.renbevik.mobile.ui.common.DetailField
import com.renbevik.mobile.ui.common.RefreshOnResume
import com.renbevik.mobile.ui.common.SectionLabel
import com.renbevik.mobile.ui.common.connStateColor
import com.renbevik.mobile.ui.common.connStateLabel
import com.renbevik.mobile.ui.common.okyTeal
import com.renbevik.mobile.ui.common.staleColor
import com.renbevik.mobile.ui.dashboard.DashboardViewModel
import com.renbevik.mobile.ui.dashboard.DetailPhase
import java.time.Instant

/** One computer: presence, desktops in their order with their terminals, alias and tag. */
@Composable
fun ComputerDetailScreen(
    dashboardVm: DashboardViewModel,
    deviceId: String,
    onBack: () -> Unit,
    onOpenTab: (TabRow) -> Unit,
) {
    val aggregated by dashboardVm.state.collectAsState()
    // Recomputed only when the aggregated state or deviceId changes, not on every recomposition.
    val detail = remember(aggregated, deviceId) { dashboardVm.computerDetail(deviceId, aggregated) }
    val computer = detail.computer
    val metadataError by dashboardVm.metadataError.collectAsState()
    RefreshOnResume { dashboardVm.refresh() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(computer?.let { it.alias.ifBlank { it.deviceName } } ?: "컴퓨터", fontWeight = FontWeight.Bold) },
                navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A missing computer counts as loading only while the phase is Loading; in any other
            // phase it shows as not found.
            when {
                computer == null && detail.phase == DetailPhase.Loading -> item { Text("불러오는 중…") }
                computer == null -> item { Text("이 컴퓨터를 찾을 수 없습니다", color = MaterialTheme.colorScheme.error) }
                else -> {
                    item {
                        Text(connStateLabel(computer.connState, computer.lastSeenDisplay), color = computer.connState.connStateColor())
                        // Stale still shows the data, with a note that it is the last known state.
                        if (detail.phase == DetailPhase.Stale) {
                            Text("오프라인 — 마지막으로 알려진 상태입니다", color = staleColor, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // The presence state gets the disconnect reason in parentheses only
                            // when the reason is not blank, for example "offline" and "timeout"
                            // give "offline (timeout)".
                            DetailField("연결", computer.presenceState + computer.disconnectReason.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty())
                            // Three last-known counts joined by slashes, in the order the label
                            // gives: working, asking, terminals.
                            DetailField("마지막 작업/대기/터미널", "${computer.lastKnownWorkingCount}/${computer.lastKnownAskingCount}/${computer.lastKnownTerminalCount}")
                            // A blank runtime shows as a dash.
                            DetailField("버전", computer.runtimeDisplay.ifBlank { "—" })
                        }
                    }
                    // Alias and tag are saved together in one call, and the dashboard's
                    // metadataError is shown under the editor.
                    item { MetadataEditor(computer.alias, computer.tag, metadataError) { alias, tag -> dashboardVm.updateComputerMetadata(computer.deviceId, alias, tag) } }
                    item {
                        // Opens the shared launch sheet with this computer preselected; the button
                        // is disabled while the computer is offline.
                        Button(
                            onClick = { dashboardVm.openLaunch(deviceId = computer.deviceId) },
                            enabled = computer.isOnline,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("클로드 터미널 생성") }
                    }
                    // Same clock rule as the dashboard: the state's nowMs when positive, otherwise
                    // the device clock.
                    val now = Instant.ofEpochMilli(aggregated.nowMs.takeIf { it > 0 } ?: System.currentTimeMillis())
                    // Each desktop group adds a header, starred when focused, then its terminals
                    // or a placeholder when it has none. Terminal keys are tabId alone, so tab ids
                    // must be unique across all groups of this computer.
                    detail.vdGroups.forEach { group ->
                        item { SectionLabel(if (group.isFocused) "★ ${group.name}" else group.name) }
                        if (group.terminals.isEmpty()) item { Text("터미널 없음", color = MaterialTheme.colorScheme.outline) }
                        items(group.terminals, key = { it.tabId }) { row -> TerminalRowItem(row, now) { onOpenTab(row) } }
                    }
                }
            }
        }
    }
    LaunchSheet(dashboardVm)
}

/**
 * Edits alias and tag as local drafts. Save is enabled only when either draft differs from the
 * value passed in.
 */
@Composable
private fun MetadataEditor(alias: String, tag: String, error: String?, onSave: (String, String) -> Unit) {
    // Keyed on the incoming value, so when a save or refresh changes alias or tag the draft
    // restarts from it.
    var aliasText by remember(alias) { mutableStateOf(alias) }
    var tagText by remember(tag) { mutableStateOf(tag) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value = aliasText, onValueChange = { aliasText = it }, label = { Text("별칭") }, singleLine = true, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(6.dp))
        OutlinedTextField(value = tagText, onValueChange = { tagText = it }, label = { Text("태그") }, singleLine = true, modifier = Modifier.weight(1f))
        TextButton(onClick = { onSave(aliasText, tagText) }, enabled = aliasText != alias || tagText != tag) { Text("저장", color = okyTeal) }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
}
