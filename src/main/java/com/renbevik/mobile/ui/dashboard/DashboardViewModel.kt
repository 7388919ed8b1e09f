/*
 * Folds the repository's flows and a one-second clock into one DashboardState that sorts terminal
 * rows, groups computers and scores projects, and keeps it hot from creation. The detail methods
 * read a state the caller passes in. Terminal detail also remembers each row it finds, so a later
 * miss can fall back to that row. Commands, asking answers, captures and remote launches each
 * write their progress into their own StateFlow, keyed by tab, by asking id or as a single sheet.
 * Each then polls the repository once a second until it sees a final status or runs out of
 * attempts.
 */
package com.renbevik.mobile.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.api.Computer
import com.renbevik.mobile.data.api.DashboardDeviceCard
import com.renbevik.mobile.data.api.DashboardTabSummary
import com.renbevik.mobile.data.model.ComputerGroup
import com.renbevik.mobile.data.model.DesktopGroup
import com.renbevik.mobile.data.model.DevicesState
import com.renbevik.mobile.data.model.TabRow
import com.renbevik.mobile.data.model.VirtualDesktopGroup
import com.renbevik.mobile.data.model.phaseElapsedText
import com.renbevik.mobile.data.repository.RealtimeRepository
import com.renbevik.mobile.ui.common.liveElapsed
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Row states counted as working; when the API count is negative, buildState counts rows in these
 * states instead.
 */
internal val WORKING_STATES: Set<String> = setOf("working", "compacting")

/**
 * Five states in all: the two working ones plus asking, done and idle.
 */
internal val CAPTURE_TRANSITION_STATES: Set<String> =
    WORKING_STATES + setOf("asking", "done", "idle")

/**
 * Turns a command status into the label shown to the user; rejected and failed append the error
 * code when there is one, so ("failed", "network") gives "실패 (network)", and any unknown status is
 * shown as it is.
 */
internal fun injectResultLabel(status: String, errCode: String?) = when (status) {
    "accepted", "delivered" -> "전달됨 — 주입 확인 대기"
    "injected" -> "주입됨 ✓"
    "rejected" -> "거부됨" + (errCode?.let { " ($it)" } ?: "")
    "failed" -> "실패" + (errCode?.let { " ($it)" } ?: "")
    "expired" -> "만료됨"
    else -> status
}

/** Rows sort by this first: asking, then working, done, idle; other states rank 4. */
private val TAB_STATE_PRIORITY = mapOf("asking" to 0, "working" to 1, "compacting" to 1, "done" to 2, "idle" to 3)
/** Terminal rows, on the dashboard and under each desktop: by state, then newest first, then desktop name. */
private val TAB_ROW_ORDER = DesktopNameTieBreaker(SortTsTieBreaker(TabRowStatePriorityComparator(TAB_STATE_PRIORITY)))
/**
 * Statuses that end polling in sendAndFollow; accepted and delivered are absent, so they keep the
 * loop waiting.
 */
private val FINAL_COMMAND_STATES = setOf("injected", "rejected", "failed", "expired")
/**
 * Shared poll cadence: 30 one-second tries give commands and captures about 30 s, and launches
 * double it to about 60 s.
 */
private const val POLL_INTERVAL_MS = 1_000L
private const val POLL_ATTEMPTS = 30

/**
 * The app's one view of the realtime repository: dashboard state, terminal and computer detail,
 * commands, asking answers, screen captures and remote launches. Network loops run on IO.
 */
class DashboardViewModel(val repository: RealtimeRepository) : ViewModel() {

    /**
     * Cold flow that emits the wall-clock time at once and then every second, forever; as a
     * combine input it rebuilds state each second even when the repository is quiet, which keeps
     * elapsed-time text moving.
     */
    private val ticker = flow { while (true) { emit(System.currentTimeMillis()); delay(1_000L) } }

    /**
     * Nested combines pack the inputs into SlowData, DashExtras and SyncMeta so the outer call
     * takes five flows; combine emits only after every input has emitted once, so DashboardState()
     * is the value until then. Eagerly starts upstream at once and keeps it running until
     * viewModelScope is cancelled.
     */
    val state: StateFlow<DashboardState> = combine(
        combine(repository.projects, repository.repos, repository.feed, ::buildSlowData),
        combine(
            combine(repository.dashDeviceCards, repository.computers, repository.workTimeSec, repository.tasksToday, ::pairDeviceCards),
            combine(repository.apiWorkingClaude, repository.apiActiveTerms, ::pairCounts),
            ::dashExtras,
        ),
        repository.connectionState,
        repository.devicesState,
        combine(ticker, repository.lastSyncAt, repository.lastSyncSource, ::syncMeta),
    ) { slow, extras, conn, devices, sync -> buildState(slow, extras, conn, devices, sync) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, DashboardState())

    /**
     * One entry per tab id; a new command on the same tab replaces the earlier entry.
     */
    private val _terminalActions = MutableStateFlow<Map<String, TerminalActionState>>(emptyMap())
    val terminalActions: StateFlow<Map<String, TerminalActionState>> = _terminalActions.asStateFlow()
    /**
     * Keyed by the asking id, not the tab, so each question keeps its own answer state.
     */
    private val _askingActions = MutableStateFlow<Map<String, AskingActionState>>(emptyMap())
    val askingActions: StateFlow<Map<String, AskingActionState>> = _askingActions.asStateFlow()
    /**
     * Keyed by tab id; an absent key means no capture has been shown for that tab.
     */
    private val _captureStates = MutableStateFlow<Map<String, CaptureState>>(emptyMap())
    val captureStates: StateFlow<Map<String, CaptureState>> = _captureStates.asStateFlow()
    /**
     * Null means the launch sheet is closed; every later update uses it?.copy and so does nothing
     * once the sheet is closed.
     */
    private val _launch = MutableStateFlow<RemoteLaunchUiState?>(null)
    val launch: StateFlow<RemoteLaunchUiState?> = _launch.asStateFlow()
    /**
     * Holds the failure message of the latest metadata save; it is cleared when a save starts.
     */
    private val _metadataError = MutableStateFlow<String?>(null)
    val metadataError: StateFlow<String?> = _metadataError.asStateFlow()

    /** Tabs whose latest capture was already asked for once (see DashboardStateCollector). */
    internal val latestCaptureLoaded: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
    /** Last row seen per tab, kept so a vanished tab shows as Stale instead of disappearing. */
    private val lastKnownRows = mutableMapOf<String, TabRow>()

    /**
     * Adds a collector to the already shared state for the lifetime of the view model; the
     * upstream combine is not started a second time.
     */
    init {
        viewModelScope.launch {
            state.collect(DashboardStateCollector(this@DashboardViewModel))
        }
    }

    /**
     * Returns the Job so a caller can wait for the refresh to finish or cancel it.
     */
    fun refresh(): Job = viewModelScope.launch(Dispatchers.IO) { refreshRepository() }

    /**
     * Builds a full state from one snapshot of every input; it runs again on each tick and on each
     * repository change, so it must stay free of side effects.
     */
    private fun buildState(slow: SlowData, extras: DashExtras, conn: ConnectionState, devices: DevicesState, sync: SyncMeta): DashboardState {
        val now = Instant.ofEpochMilli(sync.nowMs)
        // When two computers share a deviceId, associateBy keeps the last one.
        val aliases = extras.computers.associateBy { it.deviceId }
        val groups = extras.deviceCards.map { card -> computerGroup(card, aliases[card.deviceId]) }
        // The row's device name prefers a non-blank alias, then the card's device name, then the
        // device id; a blank alias and an empty name therefore show the raw id.
        val rows = extras.deviceCards.flatMap { card ->
            val name = aliases[card.deviceId]?.alias?.takeIf { it.isNotBlank() } ?: card.deviceName.ifBlank { card.deviceId }
            card.tabs.orEmpty().map { tab -> tabRow(card, tab, name, now) }
        }.sortedWith(TAB_ROW_ORDER)
        // Project matching uses the sessions from devicesState, not the dashboard cards that
        // produced the rows above.
        val tabs = devices.sessions.flatMap { it.tabs }
        // Projects are ordered by sortOrder first and then by ProjectScoreComparator.
        val projects = slow.projects.sortedBy { it.sortOrder }.map { project ->
            val keys = project.repos.toSet() + project.key + project.primaryRepo
            val terminals = tabs.filter { it.project in keys }
            val working = terminals.any { it.isActive }
            ProjectWithState(
                project = project,
                state = if (working) ProjectState.Working else ProjectState.Idle,
                terminals = terminals,
                lastActivityText = terminals.firstOrNull { it.isActive }?.phaseElapsedText(devices.serverNowOffset).orEmpty(),
                sortScore = (if (working) 100 else 0) + terminals.count { it.isActive },
            )
        }.sortedWith(ProjectScoreComparator())
        // Repo names claimed by any project; unmappedRepos keeps only the repos outside this set.
        val mapped = slow.projects.flatMap { it.repos }.toSet()
        // Takes the first session that reports an impl; the impl fields stay empty when none does.
        val impl = devices.sessions.firstNotNullOfOrNull { it.impl }
        // A negative API count falls back to counting rows, and offline rows carry the state
        // "offline", so they never count as working. Loading is true only while reconnecting
        // before any sync has happened.
        return DashboardState(
            projects = projects,
            unmappedRepos = slow.repos.filter { it.name !in mapped },
            allRepos = slow.repos,
            feed = slow.feed,
            connectionState = conn,
            computerGroups = groups,
            allTabRows = rows,
            workTimeSec = extras.workTimeSec,
            tasksToday = extras.tasksToday,
            workingClaude = extras.apiWorkingClaude.takeIf { it >= 0 } ?: rows.count { it.state in WORKING_STATES },
            totalTerminals = extras.apiActiveTerms.takeIf { it >= 0 } ?: rows.size,
            isOnline = conn == ConnectionState.Connected,
            hasData = sync.lastSyncAt > 0L,
            implTabId = impl?.tabId.orEmpty(),
            implQueue = impl?.queue.orEmpty(),
        ).withSync(loading = conn is ConnectionState.Reconnecting && sync.lastSyncAt == 0L, meta = sync)
    }

    /**
     * Joins a dashboard card with its optional computer record; with no record, tag and alias are
     * empty. With no presence, the state is derived from isOnline, and missing last-known counts
     * become 0. Desktops follow the order in which their names first appear among the tabs, and
     * null names are grouped under "".
     */
    private fun computerGroup(card: DashboardDeviceCard, computer: Computer?) = ComputerGroup(
        deviceId = card.deviceId,
        deviceName = card.deviceName,
        okyShortId = card.okyShortId,
        tag = computer?.tag.orEmpty(),
        alias = computer?.alias.orEmpty(),
        connState = card.connState,
        isOnline = card.isOnline,
        lastSeenDisplay = card.lastSeenDisplay,
        workingCount = card.workingCount,
        askingCount = card.askingCount,
        presenceState = card.presence?.state ?: if (card.isOnline) "connected" else "disconnected",
        disconnectReason = card.presence?.disconnectReason.orEmpty(),
        lastHeartbeatAt = card.presence?.lastHeartbeatAt.orEmpty(),
        agentSessionId = card.presence?.sessionId.orEmpty(),
        lastKnownWorkingCount = card.lastKnown?.workingCount ?: 0,
        lastKnownAskingCount = card.lastKnown?.askingCount ?: 0,
        lastKnownTerminalCount = card.lastKnown?.terminalCount ?: 0,
        lastKnownCapturedAt = card.lastKnown?.capturedAt.orEmpty(),
        desktops = card.tabs.orEmpty().groupBy { it.desktopName.orEmpty() }.map { (name, tabs) -> DesktopGroup(name, tabs) },
        desktopOrder = card.desktopOrder.orEmpty(),
        focusedDesktop = card.desktopName,
        runtimeDisplay = card.runtimeDisplay,
        repos = card.repos.orEmpty(),
    )

    /**
     * Builds one display row; the offline override changes only the shown state and elapsed text,
     * not the time the row sorts by.
     */
    private fun tabRow(card: DashboardDeviceCard, tab: DashboardTabSummary, deviceName: String, now: Instant): TabRow {
        // A row of a computer that is not online shows as offline, whatever its last state was.
        val state = if (card.isOnline) tab.state else "offline"
        // Uses the original tab state: a done tab sorts by finishedAt, falling back to startedAt,
        // and any other tab sorts by startedAt, falling back to createdAt. Unparseable text gives
        // null.
        val sortTs = parseInstant(if (tab.state == "done") tab.finishedAt ?: tab.startedAt else tab.startedAt ?: tab.createdAt)
        return TabRow(
            state = state,
            connState = card.connState,
            desktopName = tab.desktopName ?: card.desktopName.orEmpty(),
            timeDisplay = liveElapsed(state, sortTs, now),
            cleanTitle = tab.displayTitle.ifBlank { tab.baseTitle.orEmpty() }.ifBlank { tab.title },
            repo = tab.project.ifBlank { tab.okyProject.orEmpty() },
            tabId = tab.tabId.orEmpty(),
            isClosed = tab.closedAt != null,
            sortTs = sortTs,
            deviceId = card.deviceId,
            okyShortId = card.okyShortId,
            deviceName = deviceName,
            baseTitle = tab.baseTitle.orEmpty(),
            rawTitle = tab.title,
            desktopId = tab.desktopId.orEmpty(),
            asking = tab.asking,
            remoteSession = tab.remoteSession,
        )
    }

    /**
     * Accepts ISO-8601 instant text; null or unparseable text gives null instead of throwing.
     */
    private fun parseInstant(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }

    // ── Detail screens ──

    fun terminalDetail(tabId: String, state: DashboardState): TerminalDetailUiState {
        // Resolves a detail screen's row in this order: live row, then loading before the first
        // sync, then the remembered row, then unavailable.
        val row = state.allTabRows.firstOrNull { it.tabId == tabId }
        if (row != null) {
            // lastKnownRows is a plain map, so every access locks on it; it is filled only here,
            // so a tab never opened in detail has no stale fallback.
            synchronized(lastKnownRows) { lastKnownRows[tabId] = row }
            return TerminalDetailUiState(row, DetailPhase.Live)
        }
        // Before the first sync, a missing row means data has not arrived yet, not that the tab is
        // gone.
        if (!state.hasData) return TerminalDetailUiState(null, DetailPhase.Loading)
        val last = synchronized(lastKnownRows) { lastKnownRows[tabId] }
        return if (last != null) TerminalDetailUiState(last, DetailPhase.Stale) else TerminalDetailUiState(null, DetailPhase.Unavailable)
    }

    /**
     * Builds a computer's desktop groups from the rows of that device; the phase is Live when the
     * computer is online, otherwise Stale.
     */
    fun computerDetail(deviceId: String, state: DashboardState): ComputerDetailUiState {
        val computer = state.computerGroups.firstOrNull { it.deviceId == deviceId }
            ?: return ComputerDetailUiState(phase = if (state.hasData) DetailPhase.Unavailable else DetailPhase.Loading)
        val rows = state.allTabRows.filter { it.deviceId == deviceId }
        // Desktops named in desktopOrder come first in that order, followed by any other desktop
        // names found on rows, with duplicates removed.
        val names = (computer.desktopOrder + rows.map { it.desktopName }).distinct()
        val groups = names.mapIndexedNotNull { index, name ->
            val terminals = rows.filter { it.desktopName == name }
                .sortedWith(TAB_ROW_ORDER)
            // A blank desktop name gets the id "desktop-<index>" and the label 데스크톱; the index is
            // the name's position in the combined list, so ["A", ""] gives the blank one
            // "desktop-1".
            if (terminals.isEmpty() && name !in computer.desktopOrder) null
            else VirtualDesktopGroup(name.ifBlank { "desktop-$index" }, name.ifBlank { "데스크톱" }, index, name == computer.focusedDesktop, terminals)
        }
        return ComputerDetailUiState(computer, groups, if (computer.isOnline) DetailPhase.Live else DetailPhase.Stale)
    }

    /**
     * Alias and tag are trimmed before saving; on success the error stays null, and on failure the
     * exception message, or a fixed text, is stored.
     */
    fun updateComputerMetadata(deviceId: String, alias: String, tag: String): Job = viewModelScope.launch(Dispatchers.IO) {
        _metadataError.value = null
        runCatching { repository.updateComputerMetadata(deviceId, alias.trim(), tag.trim()) }
            .onFailure { _metadataError.value = it.message ?: "저장하지 못했습니다" }
    }

    // ── Commands and asking answers ──

    fun injectCommand(tabId: String, text: String) {
        // Blank text sends nothing and leaves the tab's action state unchanged.
        if (text.isBlank()) return
        // Marks the tab as injecting on the calling thread, before any network work starts.
        _terminalActions.update { it + (tabId to TerminalActionState(injecting = true)) }
        viewModelScope.launch(Dispatchers.IO) {
            val label = sendAndFollow(tabId, text.trim())
            // Replaces the in-flight entry with the final or last-known label.
            _terminalActions.update { it + (tabId to TerminalActionState(injecting = false, injectResult = label)) }
        }
    }

    fun respondToAsking(tab: TabRow, approve: Boolean) {
        // A row with no pending question does nothing.
        val asking = tab.asking ?: return
        val action = if (approve) "approve" else "reject"
        _askingActions.update { it + (asking.id to AskingActionState(asking.id, action, inFlight = true)) }
        viewModelScope.launch(Dispatchers.IO) {
            // Answers are sent as a command with empty text, kind approve or reject, and the
            // question and terminal instance ids.
            val label = sendAndFollow(tab.tabId, "", kind = action, askingId = asking.id, instanceId = asking.terminalInstanceId)
            _askingActions.update { it + (asking.id to AskingActionState(asking.id, action, inFlight = false, result = label)) }
        }
    }

    /** Sends one command, then polls its status until it is final; returns the label to show. */
    private suspend fun sendAndFollow(tabId: String, text: String, kind: String = "text", askingId: String = "", instanceId: String = ""): String {
        // A client-made id lets the following polls look up this exact command.
        val commandId = UUID.randomUUID().toString()
        val sent = repository.sendTerminalCommand(tabId, text, commandId, instanceId, askingId, kind)
            ?: return injectResultLabel("failed", "network")
        var status = sent.status
        var errorCode = sent.errorCode
        // The status is checked before each wait, so a final status from the send returns at once;
        // a poll that returns null keeps the previous status.
        repeat(POLL_ATTEMPTS) {
            if (status in FINAL_COMMAND_STATES) return injectResultLabel(status, errorCode)
            delay(POLL_INTERVAL_MS)
            repository.getTerminalCommand(commandId)?.let { status = it.status; errorCode = it.errorCode }
        }
        // After 30 polls, the last status is labelled even when it is not final; "accepted" then
        // shows "전달됨 — 주입 확인 대기".
        return injectResultLabel(status, errorCode)
    }

    // ── Screen captures ──

    private fun previousCapture(tabId: String): CaptureState.Done? = when (val s = _captureStates.value[tabId]) {
        is CaptureState.Done -> s
        is CaptureState.Loading -> s.previous
        is CaptureState.Error -> s.previous
        is CaptureState.Deferred -> s.previous
        null -> null
    }

    /**
     * Replaces the tab's capture entry atomically.
     */
    private fun setCapture(tabId: String, state: CaptureState) = _captureStates.update { it + (tabId to state) }

    /**
     * Requests a fresh screen capture for a tab; tabs without an okyShortId are ignored.
     */
    fun startTerminalCapture(tab: TabRow) {
        if (tab.okyShortId.isBlank()) return
        val previous = previousCapture(tab.tabId)
        // Loading is set before the coroutine starts, so refreshLatestCapture sees it and does not
        // overwrite it.
        setCapture(tab.tabId, CaptureState.Loading(previous))
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                val title = tab.rawTitle.ifBlank { tab.baseTitle }.ifBlank { tab.cleanTitle }
                // A null create result throws through error(), and runCatching turns that into an
                // Error that keeps the previous capture.
                var capture = repository.createTerminalCapture(tab.okyShortId, title, tab.tabId, "mobile_manual", "user_refresh")
                    ?: error("캡처를 요청하지 못했습니다")
                var attempts = 0
                // attempts++ is checked after its old value is compared, so a pending capture is
                // polled at most 30 times.
                while (capture.status == "pending" && attempts++ < POLL_ATTEMPTS) {
                    delay(POLL_INTERVAL_MS)
                    capture = repository.getTerminalCapture(capture.id)
                }
                // A capture still pending after the polls becomes a timeout error, not a Done.
                when (capture.status) {
                    "completed" -> CaptureState.Done(capture.content.orEmpty(), capturedAtMs(capture.capturedAt))
                    "deferred" -> CaptureState.Deferred(capture.error ?: "컴퓨터가 응답하면 읽습니다", previous)
                    "pending" -> CaptureState.Error("응답 대기 시간 초과", previous)
                    else -> CaptureState.Error(capture.error ?: "화면을 읽지 못했습니다", previous)
                }
            }
            // Any thrown failure, including one from a poll, becomes an Error that keeps the
            // previous Done.
            setCapture(tab.tabId, result.getOrElse { CaptureState.Error(it.message ?: "화면을 읽지 못했습니다", previous) })
        }
    }

    /** Shows the newest finished capture of a tab, unless a capture of this screen is running. */
    fun refreshLatestCapture(tab: TabRow) {
        // Needs both ids; without either, the current capture state is left as it is.
        if (tab.okyShortId.isBlank() || tab.tabId.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            // Lookup failures become null and are ignored without a message.
            val capture = runCatching { repository.getLatestTerminalCapture(tab.okyShortId, tab.tabId) }.getOrNull()
            // Only a completed capture with content is shown.
            if (capture?.status != "completed" || capture.content == null) return@launch
            val done = CaptureState.Done(capture.content, capturedAtMs(capture.capturedAt))
            // The check runs inside update, so a Loading set by startTerminalCapture is never
            // replaced; any other state, Error or Deferred included, is replaced.
            _captureStates.update { if (it[tab.tabId] is CaptureState.Loading) it else it + (tab.tabId to done) }
        }
    }

    /**
     * Removing the entry also drops the previous Done that later loads would have kept on screen.
     */
    fun clearCapture(tabId: String) = _captureStates.update { it - tabId }

    /**
     * A missing or unparseable time falls back to the current time.
     */
    private fun capturedAtMs(value: String?): Long = parseInstant(value)?.toEpochMilli() ?: System.currentTimeMillis()

    // ── Remote launch ──

    /** Opens the launch sheet; a device (from a computer) or a repo (from a project) comes locked. */
    fun openLaunch(deviceId: String? = null, repoKey: String? = null) {
        // Offers only online computers, and when a repo is given, only those that list that repo.
        val groups = state.value.computerGroups.filter { it.isOnline }
            .filter { repoKey == null || it.repos.any { r -> r.key == repoKey } }
        val devices = groups.map { LaunchDevice(it.deviceId, it.alias.ifBlank { it.deviceName }) }
            .sortedWith(LaunchDeviceNameComparator())
        // A passed device is selected even if the filter above removed it; otherwise a single
        // offered device is chosen, and with several none is chosen.
        val selected = deviceId ?: devices.singleOrNull()?.deviceKey
        _launch.value = RemoteLaunchUiState(
            devices = devices,
            selectedDeviceKey = selected,
            deviceLocked = deviceId != null,
            selectedRepoKey = repoKey,
            repoLocked = repoKey != null,
        ).withRepos()
    }

    /**
     * Reloads the repo list from the selected device in the current state; no selected device
     * gives an empty list.
     */
    private fun RemoteLaunchUiState.withRepos(): RemoteLaunchUiState {
        val repos = state.value.computerGroups.firstOrNull { it.deviceId == selectedDeviceKey }?.repos.orEmpty()
            .map { LaunchRepo(it.key, it.displayName.ifBlank { it.key }, it.pathHint) }
            .sortedWith(LaunchRepoNameComparator())
        // A locked repo always stays selected; an unlocked one is kept only when the new device
        // has it, so switching to a device without repo "x" clears the selection.
        val repo = if (repoLocked || repos.any { it.key == selectedRepoKey }) selectedRepoKey else null
        return copy(repos = repos, selectedRepoKey = repo)
    }

    /**
     * Changing the device recomputes its repos and may clear the repo selection; nothing happens
     * when the sheet is closed.
     */
    fun selectLaunchDevice(deviceKey: String) = _launch.update { it?.copy(selectedDeviceKey = deviceKey)?.withRepos() }

    /**
     * The key is stored as given, without checking it against the repo list.
     */
    fun selectLaunchRepo(repoKey: String) = _launch.update { it?.copy(selectedRepoKey = repoKey) }

    fun dismissLaunch() { _launch.value = null }

    fun submitLaunch() {
        // Does nothing unless the sheet is open and canSubmit holds.
        val current = _launch.value?.takeIf { it.canSubmit } ?: return
        val deviceKey = current.selectedDeviceKey.orEmpty()
        val repoKey = current.selectedRepoKey.orEmpty()
        // Shows Submitting with status accepted before the request is sent.
        _launch.value = current.copy(phase = LaunchPhase.Submitting, status = "accepted")
        viewModelScope.launch(Dispatchers.IO) {
            val commandId = UUID.randomUUID().toString()
            val created = repository.createRemoteTerminal(deviceKey, repoKey, commandId)
            // A null result is reported with the error code "network"; a failed result keeps its
            // own error code.
            if (created == null || created.status == "failed") {
                return@launch _launch.update { it?.copy(phase = LaunchPhase.Failed, status = created?.status.orEmpty(), errorCode = created?.errorCode ?: "network") }
            }
            // Up to 60 one-second polls, each waiting before it asks; a poll that returns null
            // just moves on to the next round.
            repeat(POLL_ATTEMPTS * 2) {
                delay(POLL_INTERVAL_MS)
                val status = repository.getRemoteTerminalStatus(commandId) ?: return@repeat
                when (status.status) {
                    "ready" -> return@launch _launch.update { it?.copy(phase = LaunchPhase.Done, status = status.status, tabId = status.tabId) }
                    "failed", "expired" -> return@launch _launch.update {
                        it?.copy(phase = LaunchPhase.Failed, status = status.status, errorCode = status.errorCode)
                    }
                    else -> _launch.update { it?.copy(status = status.status) }
                }
            }
            // After 60 polls without a final status, the launch fails with "timeout" and keeps the
            // last status seen.
            _launch.update { it?.copy(phase = LaunchPhase.Failed, errorCode = "timeout") }
        }
    }
}
