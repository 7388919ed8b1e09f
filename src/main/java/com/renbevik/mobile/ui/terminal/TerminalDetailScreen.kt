/*
 * Shows the detail page for one terminal tab, driven by the dashboard view model. The view model's
 * aggregated state is turned into a tab and a load phase, and three action maps (inject, asking
 * and capture) set the button states and result texts. The page then shows one of three things: a
 * spinner, a not-found message, or the full content. In the content, the asking, capture and
 * command actions all depend on one online flag, while the copy and clear buttons do not. A
 * one-second clock recomposes the elapsed time and capture age labels, readableTerminalContent
 * cleans captured text before it is shown, and TerminalInfoSection puts the raw identifiers in a
 * collapsible card.
 */
package com.renbevik.mobile.ui.terminal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renbevik.mobile.data.model.TabRow
import com.renbevik.mobile.ui.common.RefreshOnResume
import com.renbevik.mobile.ui.common.DetailField
import com.renbevik.mobile.ui.common.askingColor
import com.renbevik.mobile.ui.common.connStateColor
import com.renbevik.mobile.ui.common.doneColor
import com.renbevik.mobile.ui.common.liveElapsed
import com.renbevik.mobile.ui.common.okyTeal
import com.renbevik.mobile.ui.common.staleColor
import com.renbevik.mobile.ui.common.terminalStateColor
import com.renbevik.mobile.ui.common.terminalStateLabel
import com.renbevik.mobile.ui.dashboard.CaptureState
import com.renbevik.mobile.ui.dashboard.DashboardViewModel
import com.renbevik.mobile.ui.dashboard.DetailPhase

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * 터미널(탭) 하나의 상태를 보여주고, 입력 요청 응답·화면 읽기·명령 입력·세부 정보를
 * 제공하는 상세 화면.
 */
@Composable
fun TerminalDetailScreen(
    viewModel: DashboardViewModel,
    tabId: String,
    onBack: () -> Unit,
    onOpenComputer: (String) -> Unit,
) {
    val aggregated by viewModel.state.collectAsState()
    // Keyed on both the aggregated state and tabId, so terminalDetail runs again only when a new
    // state is emitted or the screen shows another tab; terminal.terminal may be null, and the
    // Scaffold body handles that case.
    val terminal = remember(aggregated, tabId) { viewModel.terminalDetail(tabId, aggregated) }
    val tab = terminal.terminal
    val injectStates by viewModel.terminalActions.collectAsState()
    val askingStates by viewModel.askingActions.collectAsState()
    val captureStates by viewModel.captureStates.collectAsState()
    // viewModel.refresh is passed to RefreshOnResume as its callback; this screen never calls it
    // directly.
    RefreshOnResume { viewModel.refresh() }

    // 경과시간 표시용 현재 시각 — 1초마다 갱신한다.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled with
    // the effect's coroutine when it leaves. Each write to now recomposes everything that reads
    // now, which is the elapsed time and the capture age labels.
    LaunchedEffect(Unit) {
        while (true) { now = Instant.now(); delay(1000) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // cleanTitle 이 비면 repo, 탭이 없으면 기본 문구를 쓴다.
                        val title = tab?.let { it.cleanTitle?.ifBlank { it.repo } } ?: "터미널"
                        // If cleanTitle is null, the let yields null and the default text is used
                        // even when repo is set; if cleanTitle is blank and repo is null, the
                        // default is also used.
                        Text(
                            title,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        if (tab != null) {
                            // A missing or blank device name shows as "?", and the desktop name is
                            // added after a middle dot only when it is non-blank, e.g. no device
                            // name with desktop "Main" gives "? · Main".
                            val deviceName = tab.deviceName?.takeIf { it.isNotBlank() } ?: "?"
                            val desktopName = tab.desktopName
                            val deviceSummary = if (desktopName.isNullOrBlank()) {
                                deviceName
                            } else {
                                "$deviceName · $desktopName"
                            }
                            Text(
                                deviceSummary,
                                color = tab.connState.connStateColor(),
                                style = MaterialTheme.typography.labelSmall,
                                modifier = if (tab.deviceId.isNullOrBlank()) {
                                    Modifier
                                } else {
                                    Modifier.clickable { onOpenComputer(tab.deviceId) }
                                },
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로")
                    }
                },
            )
        },
    ) { padding ->
        // 로딩 중이면 진행 표시, 탭이 없으면 빈 화면, 있으면 상세 내용을 보여준다.
        if (tab == null && terminal.phase == DetailPhase.Loading) {
            // The spinner appears only while no tab is resolved and the phase is Loading; a tab
            // that is already known during a reload goes straight to the content.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = okyTeal)
            }
            // return@Scaffold exits only the content lambda, so the top bar with its back button
            // stays visible above the spinner.
            return@Scaffold
        }
        // Reached when no tab is resolved and the phase is anything other than Loading; the button
        // here calls the same onBack as the top bar.
        if (tab == null) {
            Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("터미널을 찾을 수 없습니다", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    "종료되었거나 데이터가 아직 없습니다.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = onBack) { Text("←  돌아가기") }
            }
            return@Scaffold
        }
        // A stale tab keeps its last known data on screen, but stale forces online to false, which
        // disables every control below that depends on online.
        val isStale = terminal.phase == DetailPhase.Stale
        // online also requires connState to be exactly "online", a non-blank tabId and a tab that
        // is not closed. The asking buttons, the capture button and the command input all read it,
        // but the copy and clear buttons do not.
        val online = !isStale && tab.connState == "online" && tab.tabId.isNotBlank() && !tab.isClosed
        // The whole content scrolls as one column and is dimmed to 70% opacity for a stale tab;
        // long capture text therefore pushes the sections below it down instead of scrolling on
        // its own.
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .alpha(if (isStale) 0.7f else 1f),
        ) {
            // 상태 히어로
            val stateColor = tab.state.terminalStateColor()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty 9dp Surface tinted with the state colour acts as a status dot.
                Surface(
                    Modifier.size(9.dp),
                    shape = MaterialTheme.shapes.small,
                    color = stateColor,
                ) {
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    tab.state.terminalStateLabel(),
                    color = stateColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (!tab.repo.isNullOrBlank()) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        tab.repo,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The weighted spacer takes the rest of the row width, so the elapsed time sits at
                // the right edge; the elapsed text is left out whenever liveElapsed returns an
                // empty string.
                Spacer(Modifier.weight(1f))
                val elapsed = liveElapsed(tab.state, tab.sortTs, now)
                if (elapsed.isNotEmpty()) {
                    Text(
                        elapsed,
                        color = stateColor,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            // stale 배너가 오프라인 안내보다 우선한다.
            if (isStale) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = staleColor.copy(alpha = 0.15f),
                ) {
                    Text(
                        "⚠ 더 이상 존재하지 않는 터미널입니다 — 아래는 마지막으로 확인된 정보입니다",
                        modifier = Modifier.padding(10.dp),
                        color = staleColor,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            } else if (tab.connState != "online") {
                Spacer(Modifier.height(8.dp))
                // Any connState other than "online" or "stale" gets the offline label.
                val connLabel = when (tab.connState) {
                    "stale" -> "불안정"
                    else -> "오프라인"
                }
                Text(
                    "데탑이 ${connLabel}합니다 — 액션은 온라인일 때만 가능합니다.",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // 입력 요청(asking)은 별도 카드로 보여준다.
            if (tab.state == "asking" && tab.asking != null && tab.asking.question.isNotBlank()) {
                // The card needs all three conditions: state "asking", a non-null asking object
                // and a non-blank question. Its buttons still stay disabled while the tab is not
                // online.
                Spacer(Modifier.height(12.dp))
                // The response state is looked up by the asking id, not the tab id, so a result
                // recorded for an earlier question on the same tab is not shown next to a new
                // question with a different id.
                val s = askingStates[tab.asking.id]
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = askingColor.copy(alpha = 0.08f),
                    ),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            "응답이 필요합니다",
                            color = askingColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            tab.asking.question,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Both buttons are disabled while a response is in flight; when s is
                            // null the inFlight check passes, so a new question can be answered as
                            // soon as the tab is online.
                            OutlinedButton(
                                onClick = { viewModel.respondToAsking(tab, approve = false) },
                                modifier = Modifier.weight(1f),
                                enabled = online && s?.inFlight != true,
                            ) { Text("거부") }
                            Button(
                                onClick = { viewModel.respondToAsking(tab, approve = true) },
                                modifier = Modifier.weight(1f),
                                enabled = online && s?.inFlight != true,
                                colors = ButtonDefaults.buttonColors(containerColor = okyTeal),
                            ) {
                                // Only the approve button swaps its label for a spinner, and it
                                // does so whichever of the two responses is in flight.
                                if (s != null && s.inFlight) {
                                    CircularProgressIndicator(
                                        Modifier.size(16.dp),
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Text("승인")
                                }
                            }
                        }
                        if (s?.result != null) {
                            Spacer(Modifier.height(6.dp))
                            // Any recorded action other than "approve" is labelled as a rejection.
                            val approveLabel = if (s.action == "approve") "승인" else "거부"
                            Text(
                                "$approveLabel: ${s.result}",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // 원격 화면 캡처
            HorizontalDivider(thickness = 0.5.dp)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "최근 출력",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.weight(1f))
                // Capture is disabled without an okyShortId and while a capture is Loading, which
                // keeps a second request from starting on top of a running one.
                val captureState = captureStates[tab.tabId]
                OutlinedButton(
                    onClick = { viewModel.startTerminalCapture(tab) },
                    enabled = online &&
                        tab.okyShortId.isNotBlank() && captureState !is CaptureState.Loading,
                ) {
                    if (captureState is CaptureState.Loading) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(6.dp))
                        Text("가져오는 중…", style = MaterialTheme.typography.labelMedium)
                    } else {
                        Text("터미널 화면 읽기", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            // The capture state is looked up again here because the earlier lookup lives only
            // inside the Row lambda's scope.
            val captureState = captureStates[tab.tabId]
            // 읽는 중·실패·보류 상태에서도 이전 캡처가 있으면 계속 보여준다.
            val snap = when (captureState) {
                is CaptureState.Done -> captureState
                is CaptureState.Loading -> captureState.previous
                is CaptureState.Error -> captureState.previous
                is CaptureState.Deferred -> captureState.previous
                // The when covers every capture state plus null. snap is either the Done state
                // itself or the previous capture held by one of the other states; when a state
                // holds no previous capture, only its message line below is shown.
                null -> null
            }
            if (snap != null) {
                Spacer(Modifier.height(6.dp))
                // Every age label is computed from the same one-second tick, so all of them
                // advance together.
                val nowMs = now.toEpochMilli()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The else branch can only mean Done here: a null capture state gives a null
                    // snap, and then this block is skipped.
                    val freshLabel = when (captureState) {
                        is CaptureState.Loading -> {
                            "이전 내용 · ${captureAgeSeconds(snap.capturedAtMs, nowMs)}초 전 · 새로 읽는 중…"
                        }
                        is CaptureState.Error -> {
                            "이전 내용 · ${captureAgeSeconds(snap.capturedAtMs, nowMs)}초 전"
                        }
                        is CaptureState.Deferred -> {
                            "이전 내용 · ${captureAgeSeconds(snap.capturedAtMs, nowMs)}초 전 · 자동 읽기 대기 중"
                        }
                        else -> "확인 ${captureAgeSeconds(snap.capturedAtMs, nowMs)}초 전"
                    }
                    Text(
                        freshLabel,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 9.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { viewModel.clearCapture(tab.tabId) }) { Text("지우기") }
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // Only the last 1500 characters of the raw content are cleaned and shown, and
                    // a result that is blank after cleaning is replaced by a placeholder.
                    val text = readableTerminalContent(snap.content.takeLast(1500))
                        .ifBlank { "(빈 화면)" }
                    Text(
                        text,
                        modifier = Modifier.padding(10.dp),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
            // capture 실패와 보류를 각각 다른 문구로 보여준다.
            if (captureState is CaptureState.Error) {
                // The Error and Deferred messages appear below the snapshot, and they appear even
                // when there is no earlier capture to show.
                Spacer(Modifier.height(6.dp))
                Text(
                    "⚠️ ${captureState.message}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (captureState is CaptureState.Deferred) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "⏳ ${captureState.message}",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // 명령 입력 바
            Spacer(Modifier.height(10.dp))
            val injectState = injectStates[tab.tabId]
            // The draft is keyed on tabId, so switching tabs resets it to the prefilled text;
            // because remember is used, the draft is not kept across configuration changes.
            var cmd by remember(tab.tabId) { mutableStateOf("남은작업 있으면 계속해") }
            Row(verticalAlignment = Alignment.Bottom) {
                OutlinedTextField(
                    value = cmd,
                    onValueChange = { cmd = it },
                    modifier = Modifier.weight(1f),
                    enabled = online && injectState?.injecting != true,
                    placeholder = { Text("명령 입력...", style = MaterialTheme.typography.bodySmall) },
                    maxLines = 4,
                )
                Spacer(Modifier.width(8.dp))
                // The field is cleared as soon as injectCommand is called, without waiting for the
                // outcome, which arrives later through injectResult. A blank draft keeps the
                // button disabled.
                FilledIconButton(
                    onClick = { viewModel.injectCommand(tab.tabId, cmd); cmd = "" },
                    enabled = online && cmd.isNotBlank() && injectState?.injecting != true,
                    modifier = Modifier.size(52.dp),
                ) {
                    if (injectState?.injecting == true) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "전송")
                    }
                }
            }
            // Inside this branch injectResult is smart-cast to non-null, so the text is shown only
            // after a result is recorded under this tab id.
            if (injectState?.injectResult != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    injectState.injectResult,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Claude Remote Control
            if (tab.remoteSession != null) {
                // The clipboard manager is read here during composition because composition locals
                // cannot be read inside an onClick lambda.
                val clipboard = LocalClipboardManager.current
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(thickness = 0.5.dp)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Claude Remote Control",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "연결 가능한 세션이 있습니다. Claude 앱 Code 탭에서 확인하세요.",
                    color = doneColor,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    tab.remoteSession.url,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                // 세션 URL 을 클립보드로 복사한다.
                val remoteUrl = tab.remoteSession.url
                OutlinedButton(onClick = { clipboard.setText(AnnotatedString(remoteUrl)) }) { Text("복사") }
            }

            // 세부 정보
            Spacer(Modifier.height(12.dp))
            // TerminalInfoSection receives the same tab, so its fields also show the last known
            // values when the tab is stale.
            TerminalInfoSection(tab)

            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * 자주 안 보는 부가 정보(제목/데스크톱/상태 원본/ID)를 접이식으로 묶는다.
 */
@Composable
private fun TerminalInfoSection(tab: TabRow) {
    // The card starts collapsed, and its expansion lasts only as long as this composition, since
    // it is held by remember rather than rememberSaveable.
    var expanded by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            // The whole header row toggles expansion, and the fields below are composed only while
            // the card is expanded.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("세부 정보", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.weight(1f))
                Icon(
                    if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                // Each field falls back to an em dash when its value is null or blank, so an empty
                // identifier looks the same as a missing one.
                DetailField(
                    "TITLE",
                    tab.cleanTitle?.takeIf { it.isNotBlank() } ?: "—",
                )
                Spacer(Modifier.height(8.dp))
                DetailField(
                    "PROJECT",
                    tab.repo?.takeIf { it.isNotBlank() } ?: "—",
                )
                Spacer(Modifier.height(8.dp))
                DetailField(
                    "DESKTOP",
                    tab.desktopName?.takeIf { it.isNotBlank() } ?: "—",
                )
                Spacer(Modifier.height(8.dp))
                DetailField(
                    "DESKTOP ID",
                    tab.desktopId?.takeIf { it.isNotBlank() } ?: "—",
                )
                Spacer(Modifier.height(8.dp))
                DetailField(
                    "TAB ID",
                    tab.tabId?.takeIf { it.isNotBlank() } ?: "—",
                )
                Spacer(Modifier.height(8.dp))
                // The instance id comes from the pending asking object, so it shows a dash
                // whenever the tab has no asking.
                DetailField(
                    "INSTANCE ID",
                    tab.asking?.terminalInstanceId?.takeIf { it.isNotBlank() } ?: "—",
                )
                Spacer(Modifier.height(8.dp))
                // state / conn_state 원문
                DetailField("상태 원본", "${tab.state} / ${tab.connState}")
                Spacer(Modifier.height(10.dp))
                // Copies tabId as it is, with no blank check, unlike the TAB ID field above, which
                // shows a dash in that case.
                OutlinedButton(onClick = { clipboard.setText(AnnotatedString(tab.tabId)) }) {
                    Text("Tab ID 복사")
                }
            }
        }
    }
}

/**
 * The age is clamped at zero before being truncated to whole seconds. For example, now 10500 ms
 * and capture 7200 ms give 3 s, while a capture time 1500 ms ahead of now gives 0 instead of a
 * negative age.
 */
private fun captureAgeSeconds(capturedAtMs: Long, nowMs: Long): Long =
    ((nowMs - capturedAtMs).coerceAtLeast(0L)) / 1000

// ANSI escape sequence 제거 — CSI(ESC [ ... final byte)와 OSC(ESC ] ... BEL/ST)를 잡는다.
private val ansiEscape = Regex("""\u001B(?:\[[0-?]*[ -/]*[@-~]|\][^\u0007]*?(?:\u0007|\u001B\\))""")
/**
 * Matches a whole line of at least 12 characters made only of whitespace, dashes, underscores,
 * equals signs, box-drawing rules, middle dots and bullets. Lines are right-trimmed before this
 * check, so an all-space line is empty and does not match, while four spaces followed by twelve
 * dashes does match and becomes the short rule.
 */
private val longSeparator = Regex("""^[\s\-_=─━·•]{12,}$""")

/**
 * capture 원문을 모바일에서 읽기 좋은 텍스트로 정리한다 — ANSI 시퀀스 제거, 탭을 공백으로
 * 바꾸고 끝줄 공백 제거, 긴 구분선 축약, 연속 빈 줄은 하나만 남긴다. 긴 줄은 나누지 않는다.
 */
fun readableTerminalContent(raw: String): String =
    raw.replace(ansiEscape, "")
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .split('\n')
        .map { it.replace("\t", "    ").trimEnd() }
        .map { line -> if (longSeparator.matches(line)) "────────" else line }
        .fold(mutableListOf<String>()) { acc, line ->
            if (line.isBlank()) {
                // The first blank line of a run is kept and the rest are dropped. With an empty
                // accumulator lastOrNull gives null, so a leading blank line is kept and later
                // removed by the final trim. For example, "a\r\n\r\n\r\nb" becomes a, "", "", b,
                // because CRLF is normalised before lone CR so each break counts once; folding
                // gives a, "", b, which is joined as "a\n\nb".
                val prevBlank = acc.lastOrNull()?.isBlank() == true
                if (!prevBlank) acc.add(line)
            } else {
                // Non-blank lines are always kept, and long lines are never wrapped or shortened
                // here.
                acc.add(line)
            }
            // Returning the same mutable list at each step lets fold build the result in place.
            // After joining, trim removes leading and trailing blank lines and any whitespace at
            // either end of the text.
            acc
        }
        .joinToString("\n")
        .trim()
