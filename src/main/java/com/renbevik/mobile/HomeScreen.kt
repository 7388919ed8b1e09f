/*
 * Builds the main screen: a scaffold with a top bar, a bottom bar of five tabs and a body drawn
 * for the selected tab. Each tab reads its view model's state flows as Compose state and sends
 * taps back as view-model calls or as navigation callbacks to the caller. The to-do tab gets only
 * the server URL and token, so it creates its own view model keyed by them. The dashboard's launch
 * sheet sits outside the scaffold, so any tab can open it. The computer card and terminal row are
 * internal so the computer detail screen can reuse them.
 */
package com.renbevik.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.TodoItem
import com.renbevik.mobile.data.model.ComputerGroup
import com.renbevik.mobile.data.model.TabRow
import com.renbevik.mobile.data.repository.TodoRepository
import com.renbevik.mobile.ui.capture.CaptureState
import com.renbevik.mobile.ui.capture.CaptureViewModel
import com.renbevik.mobile.ui.common.RefreshOnResume
import com.renbevik.mobile.ui.common.SectionLabel
import com.renbevik.mobile.ui.common.StatusLight
import com.renbevik.mobile.ui.common.TagTextColor
import com.renbevik.mobile.ui.common.WorkingColor
import com.renbevik.mobile.ui.common.askingColor
import com.renbevik.mobile.ui.common.connStateColor
import com.renbevik.mobile.ui.common.connStateLabel
import com.renbevik.mobile.ui.common.liveElapsed
import com.renbevik.mobile.ui.common.terminalStateColor
import com.renbevik.mobile.ui.common.terminalStateLabel
import com.renbevik.mobile.ui.dashboard.DashboardViewModel
import com.renbevik.mobile.ui.dashboard.RemoteLaunchSheet
import com.renbevik.mobile.ui.login.PatField
import com.renbevik.mobile.ui.project.ProjectsViewModel
import com.renbevik.mobile.ui.todo.TodoViewModel
import java.time.Instant

/**
 * Tab labels in the order the when in HomeScreen expects: index 0 is the dashboard, 1 projects, 2
 * capture, 3 to-dos, and any other index falls to settings. The top bar also shows TABS[tab], so
 * the tab index must stay within this list.
 */
private val TABS = listOf("홈", "프로젝트", "캡처", "할 일", "설정")

/** The home screen: dashboard, projects, capture, todos and settings, one bottom tab each. */
@Composable
fun HomeScreen(
    dashboardVm: DashboardViewModel,
    projectsVm: ProjectsViewModel,
    captureVm: CaptureViewModel,
    loadProjects: suspend () -> List<Project>,
    serverUrl: String,
    pat: String,
    onSaveSettings: (String, String) -> Unit,
    onTestNotification: () -> Unit,
    onOpenDevice: (String) -> Unit,
    onOpenTab: (String) -> Unit,
    onOpenProject: (String) -> Unit,
) {
    // The tab index is saveable state, so the selected tab survives a configuration change. It
    // starts on the dashboard (0).
    var tab by rememberSaveable { mutableStateOf(0) }
    Scaffold(
        topBar = { TopAppBar(title = { Text("OKY · ${TABS[tab]}", fontWeight = FontWeight.Bold) }) },
        bottomBar = {
            NavigationBar {
                // Each label becomes one bar item, and its index is the value written to tab.
                // Tapping an item changes tab, which recomposes both the title and the body.
                TABS.forEachIndexed { index, label ->
                    NavigationBarItem(selected = tab == index, onClick = { tab = index }, icon = {}, label = { Text(label) })
                }
            }
        },
    ) { padding ->
        val content = Modifier.padding(padding)
        // Only one tab's composable is in the tree at a time. Switching tabs drops the remembered
        // local state of the tab being left, such as unsent text in the capture or to-do fields.
        when (tab) {
            0 -> DashboardTab(dashboardVm, onOpenDevice, onOpenTab, content)
            1 -> ProjectsTab(projectsVm, dashboardVm, onOpenProject, content)
            2 -> CaptureTab(captureVm, content)
            3 -> TodoTab(serverUrl, pat, loadProjects, content)
            else -> SettingsTab(serverUrl, pat, onSaveSettings, onTestNotification, content)
        }
    }
    // Called after the Scaffold and not inside one tab, so the sheet can show over any tab. The
    // projects tab and the dashboard both open it through dashboardVm.openLaunch.
    LaunchSheet(dashboardVm)
}

/** The remote launch sheet, while the dashboard's view model has one open. */
@Composable
internal fun LaunchSheet(dashboardVm: DashboardViewModel) {
    // A null launch state means no sheet is open.
    val launch by dashboardVm.launch.collectAsState()
    // The sheet draws from the flow's current value, and all four callbacks are view-model
    // methods. Selecting, submitting or dismissing therefore changes launch, and that change
    // recomposes or removes this sheet.
    launch?.let { state ->
        RemoteLaunchSheet(
            state = state,
            onSelectDevice = dashboardVm::selectLaunchDevice,
            onSelectRepo = dashboardVm::selectLaunchRepo,
            onSubmit = dashboardVm::submitLaunch,
            onDismiss = dashboardVm::dismissLaunch,
        )
    }
}

/**
 * Picks the status line at the top of the dashboard. Reconnecting shows attempt + 1, so an attempt
 * value of 0 is shown as try 1.
 */
private fun connectionLabel(state: ConnectionState): String = when (state) {
    ConnectionState.Connected -> "실시간 연결됨"
    is ConnectionState.Reconnecting -> "재연결 중… (${state.attempt + 1}회째)"
    // The offline text points the user to the settings tab to check the server URL and PAT.
    ConnectionState.Offline -> "오프라인 — 설정에서 서버 URL과 PAT를 확인하세요"
    ConnectionState.Unauthenticated -> "인증 필요"
}

/** Names a repeated button after its row, for screen readers. */
private fun Modifier.described(description: String) = semantics { contentDescription = description }

/**
 * Whole hours and whole minutes by integer division; leftover seconds are dropped. Example: 3725 s
 * gives 3725 / 3600 = 1 hour and (3725 % 3600) / 60 = 125 / 60 = 2 minutes.
 */
private fun workTime(seconds: Long): String = "${seconds / 3600}시간 ${(seconds % 3600) / 60}분"

/**
 * The dashboard tab is one lazy list: a connection line, a row of counters, computers, terminals,
 * an optional implementation queue and today's feed. Card and row taps go to the navigation
 * callbacks with a device id or tab id.
 */
@Composable
private fun DashboardTab(
    vm: DashboardViewModel,
    onOpenDevice: (String) -> Unit,
    onOpenTab: (String) -> Unit,
    modifier: Modifier,
) {
    val state by vm.state.collectAsState()
    RefreshOnResume { vm.refresh() }
    // Uses the state's clock when it is positive and the device clock otherwise, so nowMs of 0 or
    // below means "not set". One Instant serves all terminal rows, so their elapsed times agree
    // within one composition.
    val now = Instant.ofEpochMilli(state.nowMs.takeIf { it > 0 } ?: System.currentTimeMillis())
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // The colour comes from a fixed key, "online" or "stale", passed to connStateColor, so
            // it follows isOnline and not the finer connectionState label.
            Text(
                connectionLabel(state.connectionState),
                color = (if (state.isOnline) "online" else "stale").connStateColor(),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Stat("작업 시간", workTime(state.workTimeSec))
                Stat("오늘 작업", "${state.tasksToday}")
                Stat("Claude", "${state.workingClaude}")
                Stat("터미널", "${state.totalTerminals}")
                Stat("레포", "${state.totalRepos}")
                Stat("이벤트", "${state.todayEvents}")
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the free width and pushes the launch button to
                // the end of the row.
                SectionTitle("컴퓨터", Modifier.weight(1f))
                // Opens the launch sheet with no device or repo preselected; the project and
                // computer screens pass one.
                TextButton(onClick = { vm.openLaunch() }) { Text("+ 터미널") }
            }
        }
        // Keys get "c-" and "t-" prefixes so device ids and terminal keys can never be equal
        // inside this one LazyColumn, which needs unique keys. Tapping a card passes the group's
        // deviceId to onOpenDevice.
        items(state.computerGroups, key = { "c-" + it.deviceId }) { group -> ComputerCard(group) { onOpenDevice(group.deviceId) } }
        item { SectionTitle("터미널") }
        // Before any data arrives the empty list shows a loading text. After data has arrived, it
        // shows that there are no open terminals.
        if (state.allTabRows.isEmpty()) item { Dim(if (state.hasData) "열린 터미널이 없습니다" else "불러오는 중…") }
        // The key joins deviceId and tabId with no separator, so each pair has to give a string
        // unique across all rows.
        items(state.allTabRows, key = { "t-" + it.deviceId + it.tabId }) { row -> TerminalRowItem(row, now) { onOpenTab(row.tabId) } }
        // The queue header is drawn only when the queue has entries, while the feed header below
        // is always drawn.
        if (state.implQueue.isNotEmpty()) {
            item { SectionTitle("구현 대기열") }
            // These rows have no key, so they are keyed by position.
            items(state.implQueue) { Dim("${it.state} · ${it.file}") }
        }
        item { SectionTitle("오늘 피드") }
        items(state.feed) { Dim("${it.projectKey} · ${it.text}") }
    }
}

/**
 * One counter: the value in bold above a smaller outline-coloured label.
 */
@Composable
private fun Stat(label: String, value: String) {
    Column {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * SectionLabel is wrapped in a Column so callers can pass a modifier such as weight(1f), which
 * SectionLabel is not given.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Column(modifier) { SectionLabel(text) }
}

/**
 * Secondary text in outline colour and small type, used for placeholders and minor rows.
 */
@Composable
private fun Dim(text: String) {
    Text(text, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
}

/**
 * A computer row: the whole card is clickable, with the name and connection state on the left and
 * two status lights on the right.
 */
@Composable
internal fun ComputerCard(group: ComputerGroup, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The alias wins when set; a blank alias falls back to deviceName.
                    Text(group.alias.ifBlank { group.deviceName }, fontWeight = FontWeight.SemiBold)
                    // A blank tag shows nothing, and the spacer is skipped too, so no gap is left.
                    if (group.tag.isNotBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text("#${group.tag}", color = TagTextColor, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Text(
                    connStateLabel(group.connState, group.lastSeenDisplay),
                    color = group.connState.connStateColor(),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The first light shows the working count and the second the asking count, each drawn
            // in its own colour.
            StatusLight(WorkingColor, "${group.workingCount}")
            Spacer(Modifier.width(8.dp))
            StatusLight(askingColor, "${group.askingCount}")
        }
    }
}

/**
 * One terminal line: a fixed-width state label, the title over a detail line, and the time since
 * sortTs measured against the now the caller passes. The whole row calls onClick.
 */
@Composable
internal fun TerminalRowItem(row: TabRow, now: Instant, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 64 dp width keeps titles lined up whatever the state label's length.
        Text(row.state.terminalStateLabel(), color = row.state.terminalStateColor(), style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(64.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Blank clean titles fall back to the repo name, and long ones are cut to one line
            // with an ellipsis.
            Text(row.cleanTitle.ifBlank { row.repo }, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are skipped before joining. For example, repo "api", a blank device name
            // and desktop "D1" give "api · D1" with no empty segment.
            Text(
                listOf(row.repo, row.deviceName, row.desktopName).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        Text(liveElapsed(row.state, row.sortTs, now), color = row.state.terminalStateColor(), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The projects tab has two modes. While browsing, a card opens the project and may start a
 * terminal. While editing, cards stop reacting and gain up and down buttons until the order is
 * saved or the edit is cancelled.
 */
@Composable
private fun ProjectsTab(vm: ProjectsViewModel, dashboardVm: DashboardViewModel, onOpenProject: (String) -> Unit, modifier: Modifier) {
    val state by vm.state.collectAsState()
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.isEditing) {
                    // Disabled while a save is running, so a second tap cannot start another save.
                    Button(onClick = { vm.saveOrder() }, enabled = !state.isSaving) { Text(if (state.isSaving) "저장 중…" else "저장") }
                    OutlinedButton(onClick = { vm.cancelEditing() }) { Text("취소") }
                } else {
                    OutlinedButton(onClick = { vm.refresh() }) { Text(if (state.isLoading) "불러오는 중…" else "새로고침") }
                    // Reordering needs at least two projects, so the button is disabled for zero
                    // or one.
                    OutlinedButton(onClick = { vm.startEditing() }, enabled = state.projects.size > 1) { Text("순서 편집") }
                }
            }
        }
        // Any error message is shown as its own item above the list, in both modes.
        state.errorMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // The empty text waits until loading ends, so an empty list during loading does not read
        // as "no projects".
        if (state.projects.isEmpty() && !state.isLoading) item { Dim("프로젝트가 없습니다") }
        // Keyed by project key so cards keep their identity as they move. The index is the
        // position passed to moveProject.
        itemsIndexed(state.projects, key = { _, p -> p.key }) { index, project ->
            Card(modifier = Modifier.fillMaxWidth().clickable(enabled = !state.isEditing) { onOpenProject(project.key) }) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // With a blank icon the string starts with a space, and trim removes it.
                        Text("${project.icon} ${project.name}".trim(), fontWeight = FontWeight.SemiBold)
                        Dim(project.repos.joinToString(", ").ifBlank { "연결된 레포 없음" })
                    }
                    if (state.isEditing) {
                        // moveProject(from, to) moves one step. Up is disabled at index 0 and down
                        // at lastIndex, so the target never leaves the list.
                        TextButton(onClick = { vm.moveProject(index, index - 1) }, enabled = index > 0) { Text("▲") }
                        TextButton(onClick = { vm.moveProject(index, index + 1) }, enabled = index < state.projects.lastIndex) { Text("▼") }
                    } else if (project.primaryRepo.isNotBlank()) {
                        // Opens the shared launch sheet with this project's primary repo
                        // preselected. The button only shows when primaryRepo is not blank.
                        TextButton(onClick = { dashboardVm.openLaunch(repoKey = project.primaryRepo) }) { Text("+ 터미널") }
                    }
                }
            }
        }
    }
}

/**
 * The capture tab collects seven view-model flows. It shows a memo field with a send status, a
 * detail card for the open inbox item, the user's notes with dispatch and delete buttons, and the
 * inbox list.
 */
@Composable
private fun CaptureTab(vm: CaptureViewModel, modifier: Modifier) {
    val state by vm.state.collectAsState()
    val notes by vm.notes.collectAsState()
    val inbox by vm.inbox.collectAsState()
    val projects by vm.projects.collectAsState()
    val detail by vm.detail.collectAsState()
    val repos by vm.repos.collectAsState()
    val busy by vm.detailBusy.collectAsState()
    // The draft uses plain remember, so it does not survive a configuration change.
    var text by remember { mutableStateOf("") }
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // Every edit also calls vm.reset(), as well as updating the draft.
            OutlinedTextField(value = text, onValueChange = { text = it; vm.reset() }, label = { Text("메모") }, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field is cleared right after send is called, before the result is known, and
                // the outcome appears only in the status text. Blank text disables the button.
                Button(onClick = { vm.send(text); text = "" }, enabled = text.isNotBlank()) { Text("보내기") }
                Spacer(Modifier.width(8.dp))
                Text(
                    when (val s = state) {
                        CaptureState.Idle -> ""
                        CaptureState.Sending -> "보내는 중…"
                        CaptureState.Success -> "저장됨"
                        is CaptureState.Queued -> "오프라인 — ${s.queueSize}개 대기 중"
                        is CaptureState.Error -> s.message
                    },
                    color = if (state is CaptureState.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The detail card is added only while detail is non-null.
        detail?.let { item ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(item.rawText)
                        // A non-blank job status wins over the item's status, and the job path is
                        // appended only when non-blank. Example: no job and status "new" gives
                        // "상태: new".
                        Dim("상태: ${item.job?.status?.ifBlank { null } ?: item.status}" + (item.job?.path?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""))
                        // Remembered per item.id, so opening another item starts a new selection.
                        // The start value is the job's selected repo when non-blank, otherwise
                        // repoHint.
                        var chosen by remember(item.id) { mutableStateOf(item.job?.selectedRepo?.ifBlank { null } ?: item.repoHint) }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // One chip per known repo; the chip whose name equals chosen is shown
                            // selected.
                            repos.forEach { repo -> FilterChip(selected = chosen == repo.name, onClick = { chosen = repo.name }, label = { Text(repo.name) }) }
                        }
                        Row {
                            // Confirm and document both need a chosen repo and no request in
                            // progress (busy). Close stays enabled always.
                            TextButton(onClick = { vm.confirmRepo(item.id, chosen) }, enabled = !busy && chosen.isNotBlank()) { Text("확정") }
                            TextButton(onClick = { vm.documentWith(item.id, chosen) }, enabled = !busy && chosen.isNotBlank()) { Text("문서화") }
                            TextButton(onClick = { vm.closeDetail() }) { Text("닫기") }
                        }
                    }
                }
            }
        }
        item { SectionTitle("내 메모") }
        // Note keys use "n-" and inbox keys use "i-", so ids shared by the two lists do not
        // collide in this LazyColumn.
        items(notes, key = { "n-" + it.id }) { note ->
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(note.text)
                Row {
                    // One dispatch button per project. Each button's description holds the note
                    // text and the project name, so screen readers can tell the repeated buttons
                    // apart.
                    projects.forEach { p ->
                        TextButton(onClick = { vm.dispatchToProject(note.id, p.key) }, modifier = Modifier.described("${note.text} → ${p.name}")) { Text("→ ${p.name}") }
                    }
                    TextButton(onClick = { vm.deleteNote(note.id) }, modifier = Modifier.described("${note.text} 삭제")) { Text("삭제") }
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("인박스", Modifier.weight(1f))
                TextButton(onClick = { vm.refresh() }) { Text("새로고침") }
            }
        }
        // Tapping an inbox row opens that item in the detail card above. Its text is cut to two
        // lines.
        items(inbox, key = { "i-" + it.id }) { item ->
            Column(modifier = Modifier.fillMaxWidth().clickable { vm.openDetail(item.id) }.padding(vertical = 4.dp)) {
                Text(item.rawText, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Dim(item.status)
            }
        }
    }
}

/**
 * The to-do tab has a quick-add field, then the inbox to-dos, then one section per repo in byRepo.
 */
@Composable
private fun TodoTab(serverUrl: String, pat: String, loadProjects: suspend () -> List<Project>, modifier: Modifier) {
    // Built from the settings it is given, like the capture repository, so new settings get a new one.
    val vm: TodoViewModel = viewModel(
        key = "todo|$serverUrl|$pat",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TodoViewModel(TodoRepository(serverUrl, pat), loadProjects) as T
        },
    )
    val state by vm.uiState.collectAsState()
    var text by remember { mutableStateOf("") }
    // Keyed on the success flag. When the flag turns true, the field is cleared and the flag is
    // reset, so the next successful add can trigger this again. A failed add keeps the typed text.
    LaunchedEffect(state.quickSaveSuccess) { if (state.quickSaveSuccess) { text = ""; vm.clearQuickSaveSuccess() } }
    // The assignable repos: every project's repos, then any repo that already has to-dos, with
    // duplicates removed and first-seen order kept.
    val repoKeys = (state.projects.flatMap { it.repos } + state.byRepo.keys).distinct()
    LazyColumn(modifier = modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("할 일 추가") }, singleLine = true, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Button(onClick = { vm.quickCreate(text) }) { Text("추가") }
            }
            // Tapping the error text clears it.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.clickable { vm.clearError() }) }
            if (state.loading) Dim("불러오는 중…")
        }
        item { SectionTitle("인박스") }
        todoItems(state.inbox, repoKeys, vm)
        // byRepo is iterated in its own order, and each entry adds a header plus its items to the
        // same list.
        state.byRepo.forEach { (repo, list) ->
            item { SectionTitle(repo) }
            todoItems(list, repoKeys, vm)
        }
    }
}

/**
 * Adds one row per to-do to the enclosing LazyColumn. Keys are "td-" plus the id, so ids must be
 * unique across the inbox and every repo section together.
 */
private fun LazyListScope.todoItems(list: List<TodoItem>, repoKeys: List<String>, vm: TodoViewModel) {
    items(list, key = { "td-" + it.id }) { item ->
        var assigning by remember { mutableStateOf(false) }
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checked only when status is exactly "done". Toggling hands the whole item to the
                // view model.
                Checkbox(checked = item.status == "done", onCheckedChange = { vm.toggleStatus(item) }, modifier = Modifier.described("${item.text} 완료"))
                Text(item.text, modifier = Modifier.weight(1f))
                // Toggles the repo picker open and closed.
                TextButton(onClick = { assigning = !assigning }, modifier = Modifier.described("${item.text} 레포")) { Text("레포") }
                TextButton(onClick = { vm.delete(item) }, modifier = Modifier.described("${item.text} 삭제")) { Text("삭제") }
            }
            // One chip per repo key, with the current repoKey shown selected. Picking a chip
            // assigns that repo and closes the picker.
            if (assigning) Row {
                repoKeys.forEach { key ->
                    FilterChip(selected = item.repoKey == key, onClick = { vm.assignRepo(item, key); assigning = false }, label = { Text(key) })
                    Spacer(Modifier.width(4.dp))
                }
            }
        }
    }
}

/**
 * The settings tab edits local drafts of the URL and token and passes them to onSave only on the
 * save tap.
 */
@Composable
private fun SettingsTab(
    serverUrl: String,
    pat: String,
    onSave: (String, String) -> Unit,
    onTestNotification: () -> Unit,
    modifier: Modifier,
) {
    // The drafts are keyed on the incoming values, so after a save changes serverUrl or pat they
    // restart from the new values.
    var url by remember(serverUrl) { mutableStateOf(serverUrl) }
    var token by remember(pat) { mutableStateOf(pat) }
    Column(modifier = modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("서버 URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        PatField(token) { token = it }
        // Both values are trimmed before saving. Only the URL must be non-blank; a blank token can
        // be saved.
        Button(onClick = { onSave(url.trim(), token.trim()) }, enabled = url.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("저장") }
        OutlinedButton(onClick = onTestNotification, modifier = Modifier.fillMaxWidth()) { Text("테스트 알림") }
    }
}
