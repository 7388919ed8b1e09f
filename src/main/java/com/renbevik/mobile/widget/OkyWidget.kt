/*
 * Renders the home-screen widget with Glance: a header with per-device desktop indicators and a
 * sync clock, then one row per terminal. provideGlance first gets a snapshot through loadOrFetch.
 * loadOrFetch prefers a recent stored snapshot; otherwise it fetches and saves, and on failure
 * falls back to the cache or an unauthenticated snapshot. The composition then follows
 * WidgetSnapshotStore.latest, so newer values replace that first snapshot while the session lives.
 * WidgetRoot picks a login prompt, an empty message or the terminal list, and both the whole
 * widget and each row open MainActivity's dashboard on click.
 */
package com.renbevik.mobile.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.renbevik.mobile.MainActivity

class OkyWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loaded once when the session starts; it is the fallback whenever
        // WidgetSnapshotStore.latest holds null.
        val snapshot = loadOrFetch(context)
        // An update to a running session recomposes it without calling provideGlance again.
        provideContent { WidgetRoot(WidgetSnapshotStore.latest.collectAsState().value ?: snapshot) }
    }

    /**
     * A cache younger than 60 seconds wins outright: one saved 30s ago is returned as is, while
     * one saved 90s ago triggers a fetch.
     */
    private suspend fun loadOrFetch(context: Context): WidgetSnapshot {
        val cached = WidgetSnapshotStore.load(context)
        val now = System.currentTimeMillis()
        // Cache fresh (<60s): use it without a network call.
        if (cached != null && now - cached.updatedAtMs < 60_000L) return cached
        val fresh = WidgetDataFetcher.fetch(context)
        // A null fetch means a failure other than auth, so a stale cache is shown in preference to
        // the login prompt. Only with no cache at all does it fall back to an unauthenticated
        // snapshot.
        if (fresh == null) return cached ?: WidgetSnapshot(authed = false)
        // The fetcher returns unauthenticated snapshots for blank credentials or 401/403, and
        // these are saved too, so the login prompt also stays cached for 60 seconds.
        WidgetSnapshotStore.save(context, fresh)
        return fresh
    }
}

/**
 * 터미널 위젯 Glance 컴포지션.
 *  - 헤더: "OKY" + (장치별) 데스크탑 표시기(세션 상태 스퀘어) | 동기화 시각
 *  - 본문: "* 터미널 이름 / 하위 텍스트 / 경과 시간" 행 리스트.
 */

// 상태별 스퀘어 배경색
private fun squareBg(state: String) = when (state) {
  "asking" -> Color(0x2ECE9178)
  "working", "compacting" -> Color(0xFF38290A)
  "done" -> Color(0x214EC9B0)
  "script" -> Color(0x214080C0)
  else -> Color(0xFF21262D)
}

private fun stateGlyph(state: String) = when (state) {
  "asking" -> "⏸"
  "working", "compacting" -> "⚙"
  "done" -> "✓"
  "script" -> "▣"
  else -> "·"
}

private val HeaderColor = Color(0xFF569CD6)
private val TitleColor = Color(0xFFD4D4D4)
private val SubColor = Color(0xFF555555)
private val EmptyColor = Color(0xFF444444)
private val ClockColor = Color(0xFF9DA5B4)

/** 세션 상태별 표시 색. */
private fun stateColor(state: String): Color = when (state) {
  "working", "compacting" -> Color(0xFFFFA500)
  "asking" -> Color(0xFFCE9178)
  "done" -> Color(0xFF4EC9B0)
  "script" -> Color(0xFF4080C0)
  else -> Color(0xFF545D68)
}

/** 앱의 대시보드를 여는 인텐트. 이미 맨 위에 떠 있으면 그 화면을 재사용한다. */
private fun launchAppIntent(context: Context): Intent =
  Intent(context, MainActivity::class.java).apply {
    // NEW_TASK is required because the start comes from outside an activity context.
    action = "com.renbevik.mobile.action.OPEN_DASHBOARD"
    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
  }

@Composable
fun WidgetRoot(snapshot: WidgetSnapshot) {
  val context = LocalContext.current
  // 위젯을 누르면 MainActivity 의 대시보드를 연다.
  Column(
    modifier = GlanceModifier
      .fillMaxSize()
      .background(Color.Transparent)
      .padding(horizontal = 10.dp, vertical = 4.dp)
      .clickable(actionStartActivity(launchAppIntent(context))),
  ) {
    Header(snapshot)
    Spacer(modifier = GlanceModifier.height(3.dp))
    // Auth is tested first, so an unauthenticated snapshot shows the login prompt whatever tabs or
    // connection state it carries.
    if (!snapshot.authed) {
      Text(
        "로그인 필요",
        style = TextStyle(color = ColorProvider(EmptyColor), fontSize = 11.sp),
      )
    } else if (snapshot.isEmpty) {
      // connected separates a live link with zero terminals from one still waiting to connect.
      Text(
        if (snapshot.connected) "활성 터미널 없음" else "연결 대기 중…",
        style = TextStyle(color = ColorProvider(EmptyColor), fontSize = 11.sp),
      )
    } else {
      TerminalList(snapshot)
    }
  }
}

@Composable
private fun Header(snapshot: WidgetSnapshot) {
  Row(
    modifier = GlanceModifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      "OKY",
      style = TextStyle(color = ColorProvider(HeaderColor), fontSize = 15.sp, fontWeight = FontWeight.Medium),
    )
    if (snapshot.indicators.isNotEmpty()) {
      Signals(snapshot.indicators)
    }
    // The weighted spacer takes all free width, pushing the clock to the right edge.
    Spacer(modifier = GlanceModifier.defaultWeight())
    val clockText = snapshot.updatedClockDisplay()
    // An empty clock string hides both the refresh glyph and the time.
    if (clockText.isNotEmpty()) {
      Text("↻", style = TextStyle(color = ColorProvider(ClockColor), fontSize = 12.sp))
      Spacer(modifier = GlanceModifier.width(3.dp))
      Text(
        clockText,
        style = TextStyle(
          color = ColorProvider(ClockColor),
          fontSize = 11.sp,
          fontFamily = FontFamily.Monospace,
        ),
        maxLines = 1,
      )
    }
  }
}

@Composable
private fun Signals(indicators: List<WidgetDeviceIndicator>) {
  // groupBy keeps the first-seen order of device names, and only the first five devices are shown;
  // for example, indicators for A, B, A give group A with two desktops, then group B with one.
  val groups = indicators.groupBy { it.deviceName }.entries.toList().take(5)
  Row(
    modifier = GlanceModifier.padding(start = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The divider and the 5dp left pad go only between groups, never before the first.
    groups.forEachIndexed { i, (_, desks) ->
      if (i > 0) DeviceDivider()
      DeviceGroup(desks, leftPad = if (i > 0) 5.dp else 0.dp)
    }
  }
}

@Composable
private fun DeviceGroup(desktops: List<WidgetDeviceIndicator>, leftPad: Dp) {
  Row(
    modifier = GlanceModifier.padding(start = leftPad),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // At most ten desktops per device are drawn.
    desktops.take(10).forEachIndexed { i, d ->
      DesktopBox(d, leftPad = if (i > 0) 5.dp else 0.dp)
    }
  }
}

@Composable
private fun DesktopBox(d: WidgetDeviceIndicator, leftPad: Dp) {
  // The isCurrent desktop gets the lighter of the two backgrounds.
  var bg = GlanceModifier.padding(start = leftPad).cornerRadius(4.dp)
    .background(Color(if (d.isCurrent) 0x666A7F99 else 0x662E3440)) // 현재 면 살짝 강조
  // 데스크탑 박스: 가로 3dp, 세로 1dp 패딩, 가운데 정렬.
  Box(
    modifier = bg.padding(horizontal = 3.dp, vertical = 1.dp),
    contentAlignment = Alignment.Center,
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // At most ten states are drawn per desktop; with 13dp squares and 3dp gaps a full row is
      // 10*13 + 9*3 = 157dp, before the box's 3dp side padding.
      d.states.take(10).forEachIndexed { i, s ->
        StateSquare(s, sizeDp = 13.dp, glyphSp = 8.sp, leftPad = if (i > 0) 3.dp else 0.dp)
      }
    }
  }
}

@Composable
private fun DeviceDivider() {
  Box(
    modifier = GlanceModifier
      .padding(horizontal = 5.dp)
      .width(1.dp)
      .height(15.dp)
      .background(Color(0xFF6A7F99))
  ) {}
}

@Composable
private fun TerminalList(snapshot: WidgetSnapshot) {
  // 모든 행이 같은 기준 시각으로 경과 시간을 계산하도록 now 를 한 번만 잡는다.
  val now = System.currentTimeMillis()
  LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
    items(snapshot.tabs.size) { i -> TerminalRow(snapshot.tabs[i], now) }
  }
}

@Composable
private fun TerminalRow(tab: WidgetTab, now: Long) {
  val context = LocalContext.current
  // An empty elapsed string drops both its spacer and its text.
  val elapsed = tab.elapsedDisplay(now)
  Row(
    modifier = GlanceModifier
      .fillMaxWidth()
      .padding(vertical = 1.dp)
      .clickable(actionStartActivity(launchAppIntent(context))),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The leading marker and the elapsed time both take stateColor, so a row's state shows in two
    // places.
    Text("*", style = TextStyle(color = ColorProvider(stateColor(tab.state)), fontSize = 11.sp))
    Spacer(modifier = GlanceModifier.width(4.dp))
    // defaultWeight gives the title all the width left after the marker, subtitle and elapsed
    // text, so a long title is the part cut to one line.
    Text(
      tab.title,
      modifier = GlanceModifier.defaultWeight(),
      style = TextStyle(color = ColorProvider(TitleColor), fontSize = 11.sp),
      maxLines = 1,
    )
    if (tab.subtitle.isNotEmpty()) {
      Spacer(modifier = GlanceModifier.width(4.dp))
      Text(
        tab.subtitle,
        style = TextStyle(color = ColorProvider(SubColor), fontSize = 9.sp),
        maxLines = 1,
      )
    }
    if (elapsed.isNotEmpty()) {
      Spacer(modifier = GlanceModifier.width(6.dp))
      Text(
        elapsed,
        style = TextStyle(
          color = ColorProvider(stateColor(tab.state)),
          fontSize = 9.sp,
          fontFamily = FontFamily.Monospace,
        ),
        maxLines = 1,
      )
    }
  }
}

/**
 * Draws one session state as a rounded square: squareBg fills it and stateColor tints the glyph,
 * and unknown states fall to each helper's default.
 */
@Composable
private fun StateSquare(state: String, sizeDp: Dp = 10.dp, glyphSp: TextUnit = 6.sp, leftPad: Dp = 0.dp) {
  Box(
    modifier = GlanceModifier
      .padding(start = leftPad)
      .width(sizeDp)
      .height(sizeDp)
      .cornerRadius(2.dp)
      .background(squareBg(state)),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      "▣",
      style = TextStyle(color = ColorProvider(stateColor(state)), fontSize = glyphSp),
    )
  }
}
