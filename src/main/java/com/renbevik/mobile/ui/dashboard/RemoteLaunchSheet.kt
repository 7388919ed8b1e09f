/*
 * Shows a modal bottom sheet where the user picks an online computer and one of its repos, starts
 * a remote terminal launch, and then sees its progress and outcome. The composable is stateless:
 * every value comes from RemoteLaunchUiState, and every user action is passed to a callback, so
 * the caller owns selection and phase changes. The state's phase picks exactly one of four
 * screens. The selection screen uses FlowRowChips or LockedValueRow for the device and a capped
 * list or LockedValueRow for the repo, while launchStatusText and launchErrorText turn raw status
 * and error codes into the Korean messages.
 */
package com.renbevik.mobile.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renbevik.mobile.ui.common.doneColor
import com.renbevik.mobile.ui.common.okyTeal

/**
 * 클로드 터미널 생성 bottom sheet. pure Compose.
 *
 * 1) 컴퓨터 선택 (온라인 기기 목록) 2) 레포 선택 (선택한 기기의 레포)
 * 3) 생성 버튼 → 진행 상황 → 완료/실패.
 */
@Composable
fun RemoteLaunchSheet(
    state: RemoteLaunchUiState,
    onSelectDevice: (String) -> Unit,
    onSelectRepo: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set to true, the sheet opens straight to full height and has no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A swipe or a scrim tap calls onDismiss in every phase, including Submitting, because nothing
    // here blocks closing while a launch is in flight.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("클로드 터미널 생성", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(
                "선택한 컴퓨터의 레포에서 claude를 원격 지원 모드로 실행합니다. " +
                    "실행되면 Claude 앱 Code 탭에 나타납니다.",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            when (state.phase) {
                LaunchPhase.Selecting -> {
                    Text("컴퓨터", style = MaterialTheme.typography.labelLarge)
                    // This is null when no key is selected or when the selected key is no longer
                    // in the device list.
                    val selectedDevice = state.devices.firstOrNull { it.deviceKey == state.selectedDeviceKey }
                    when {
                        // Branch order matters: an empty list shows the error even if the device
                        // is locked. A lock only takes effect when the locked key matches a listed
                        // device, and otherwise the chips are shown so a stale key can still be
                        // replaced.
                        state.devices.isEmpty() -> Text(
                            "온라인 컴퓨터가 없습니다.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // For example, deviceLocked with selectedDeviceKey "a" and a device "a" in
                        // the list shows only that device's name, and the user cannot change it.
                        state.deviceLocked && selectedDevice != null -> LockedValueRow(value = selectedDevice.name)
                        else -> FlowRowChips(
                            options = state.devices.map { it.deviceKey to it.name },
                            selected = state.selectedDeviceKey,
                            onSelect = onSelectDevice,
                        )
                    }

                    Text("레포", style = MaterialTheme.typography.labelLarge)
                    // This lookup is null when the repo list is empty or does not contain the
                    // selected key.
                    val selectedRepo = state.repos.firstOrNull { it.key == state.selectedRepoKey }
                    when {
                        // Unlike the device branch, the repo lock is checked before emptiness. A
                        // locked repo therefore shows even before repos load, falling back to the
                        // raw key; if the key is null too, orEmpty gives a blank string that
                        // LockedValueRow renders as a dash.
                        state.repoLocked -> LockedValueRow(
                            value = selectedRepo?.displayName ?: state.selectedRepoKey.orEmpty(),
                        )
                        state.repos.isEmpty() -> Text(
                            "레포가 없습니다.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        else -> Box(modifier = Modifier.heightIn(max = 220.dp)) {
                            // The 220dp cap on the surrounding Box makes long repo lists scroll
                            // inside it, so the submit button below stays on the sheet.
                            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Using repo.key as the item key keeps row identity stable across
                                // updates. Lazy lists require these keys to be unique, so two
                                // repos with the same key would fail at runtime.
                                items(state.repos, key = { it.key }) { repo ->
                                    val selected = repo.key == state.selectedRepoKey
                                    // A selected row gets a translucent teal tint, and any row can
                                    // be tapped again. Re-tapping just reports the same key to
                                    // onSelectRepo.
                                    Surface(
                                        onClick = { onSelectRepo(repo.key) },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(8.dp),
                                        color = if (selected) okyTeal.copy(alpha = 0.15f)
                                        else MaterialTheme.colorScheme.surfaceVariant,
                                    ) {
                                        Column(modifier = Modifier.padding(10.dp)) {
                                            Text(repo.displayName, fontWeight = FontWeight.SemiBold)
                                            Text(
                                                repo.path,
                                                color = MaterialTheme.colorScheme.outline,
                                                style = MaterialTheme.typography.labelSmall,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Whether a launch can be submitted is decided entirely by state.canSubmit;
                    // this screen does not check the selections itself.
                    Button(
                        onClick = onSubmit,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.canSubmit,
                        colors = ButtonDefaults.buttonColors(containerColor = okyTeal),
                    ) { SubmitLabel() }
                }
                LaunchPhase.Submitting -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = okyTeal,
                            strokeWidth = 2.dp,
                        )
                        // Only the latest status is shown next to the spinner, so earlier steps
                        // are not kept on screen.
                        Text(launchStatusText(state.status), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                LaunchPhase.Done -> {
                    Text("✅ 데탑에서 터미널을 시작했습니다.", color = doneColor, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Claude 앱 Code 탭에서 확인하세요. " +
                            "나타나지 않으면 데탑 터미널의 로그인/연결 상태를 확인하세요.",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The Done and Failed screens offer no retry; their button simply closes the
                    // sheet through onDismiss.
                    Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                        DoneLabel()
                    }
                }
                LaunchPhase.Failed -> {
                    Text("⚠️ 생성 실패", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                    // Both fields are passed in because an empty errorCode falls back to
                    // describing the status.
                    Text(
                        launchErrorText(state.errorCode, state.status),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                        FailedLabel()
                    }
                }
            }
        }
    }
}

@Composable
private fun LockedValueRow(value: String) {
    // This row uses the same teal tint as a selected repo but has no onClick, which marks the
    // value as fixed.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = okyTeal.copy(alpha = 0.15f),
    ) {
        // A blank value becomes a dash, so a locked row never renders as an empty box.
        Text(
            value.ifBlank { "—" },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// 컴퓨터 칩 (2열 wrap).
@Composable
private fun FlowRowChips(
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Options are laid out two per row; for example, five devices give rows of 2, 2 and 1.
        options.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { (key, name) ->
                    val isSelected = key == selected
                    // Each chip takes an equal share of the row width, and a long name is cut to
                    // one line with an ellipsis.
                    Surface(
                        onClick = { onSelect(key) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        color = if (isSelected) okyTeal else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(
                            name,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // A lone chip in the last row would otherwise stretch across the full width. The
                // spacer takes the other half, so with three devices the third chip stays the same
                // width as the others.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Each known status has its own message. Any other value, including an empty one, is shown raw in
 * parentheses after a generic "processing" message, so new statuses still display something.
 */
internal fun launchStatusText(status: String): String = when (status) {
    "accepted" -> "생성 요청 중…"
    "delivered" -> "데탑에 전달됨…"
    "ready" -> "세션 준비됨"
    "starting" -> "데탑에서 시작 중…"
    "process_started" -> "실행됨 — 세션 확인 중…"
    else -> "처리 중… ($status)"
}

/**
 * An empty errorCode falls back to the status: errorCode "" with status "x" gives "상태: x", and if
 * the status is also blank the result is the unknown-error message. Any unlisted code is shown as
 * "오류: " followed by the code.
 */
internal fun launchErrorText(errorCode: String, status: String): String = when (errorCode) {
    "network" -> "네트워크 오류로 요청하지 못했습니다."
    "timeout" -> "응답 대기 시간 초과 (데탑 상태를 확인하세요)."
    "device_not_owned" -> "등록되지 않은 기기입니다."
    "repo_not_found" -> "선택한 레포를 데탑에서 찾을 수 없습니다."
    "launch_failed" -> "데탑에서 실행에 실패했습니다."
    "ttl_exceeded" -> "시간 초과 — 데탑이 응답하지 않았습니다."
    "" -> status.takeIf(String::isNotBlank)?.let { "상태: $it" } ?: "알 수 없는 오류"
    else -> "오류: $errorCode"
}

/**
 * The button labels are kept in small composables so each screen's button content stays a single
 * call.
 */
@Composable
private fun SubmitLabel() = Text("터미널 생성", fontWeight = FontWeight.SemiBold)

@Composable
private fun DoneLabel() = Text("확인")

@Composable
private fun FailedLabel() = Text("닫기")
