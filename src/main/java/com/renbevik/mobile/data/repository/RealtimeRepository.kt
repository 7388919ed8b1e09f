/*
 * Keeps the app's picture of a server current while credentials from SettingsStore are set. A
 * credential change rebuilds the OkyApi client, and a "goky_dev_" key is first exchanged for a
 * session token. The loop methods then fetch device snapshots, dashboard data and repo/feed
 * metadata, and keep an SSE stream open. Device snapshots and SSE-derived events go into eventBus
 * and are folded by reduce into the envelope behind devicesState; other data lives in
 * MutableStateFlows exposed read-only. The loops coordinate through volatile fields (currentApi,
 * currentGeneration, lastEventAt, the session token) and two conflated trigger channels that wake
 * the poll loops early.
 */
package com.renbevik.mobile.data.repository

import android.util.Log
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.data.SyncSource
import com.renbevik.mobile.data.api.Computer
import com.renbevik.mobile.data.api.ComputerAliasRequest
import com.renbevik.mobile.data.api.ComputerTagRequest
import com.renbevik.mobile.data.api.DashboardDeviceCard
import com.renbevik.mobile.data.api.FcmTokenRequest
import com.renbevik.mobile.data.api.FeedItem
import com.renbevik.mobile.data.api.OkyApi
import com.renbevik.mobile.data.api.Project
import com.renbevik.mobile.data.api.ProjectDoc
import com.renbevik.mobile.data.api.ProjectDocs
import com.renbevik.mobile.data.api.ProjectReorderRequest
import com.renbevik.mobile.data.api.RemoteTerminalCreateRequest
import com.renbevik.mobile.data.api.RemoteTerminalCreateResponse
import com.renbevik.mobile.data.api.RemoteTerminalLaunchStatus
import com.renbevik.mobile.data.api.Repo
import com.renbevik.mobile.data.api.RetrofitClient
import com.renbevik.mobile.data.api.SseClient
import com.renbevik.mobile.data.api.TerminalCaptureRequest
import com.renbevik.mobile.data.api.TerminalCaptureResponse
import com.renbevik.mobile.data.api.TerminalCommandRequest
import com.renbevik.mobile.data.api.TerminalCommandResponse
import com.renbevik.mobile.data.fcm.FcmDeviceId
import com.renbevik.mobile.data.model.DevicesState
import com.renbevik.mobile.data.model.RealtimeEvent
import com.renbevik.mobile.data.model.StateEnvelope
import com.renbevik.mobile.data.model.TodoDocument
import com.renbevik.mobile.data.model.TodoMarkdownParser
import com.renbevik.mobile.data.model.reduce
import com.renbevik.mobile.data.model.toDomain
import com.renbevik.mobile.data.notification.OkyNotificationManager
import com.renbevik.mobile.data.prefs.SettingsStore
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import retrofit2.HttpException

/**
 * Each instance owns its background work in externalScope; the default scope's SupervisorJob keeps
 * one failed child coroutine from cancelling the others. When notificationManager is null, the
 * notification watcher returns at once.
 */
class RealtimeRepository(
    private val settingsStore: SettingsStore,
    private val notificationManager: OkyNotificationManager? = null,
    internal val externalScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) {
    private companion object {
        private const val TAG = "OkyRealtime"
    }
    /**
     * Receives every snapshot and event; the 16 extra buffer slots let emit return without waiting
     * while the scan collector is still reducing earlier events.
     */
    internal val eventBus = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 16)

    /**
     * scan first emits the empty StateEnvelope, then one reduced envelope per event; Eagerly with
     * replay 1 keeps the latest envelope for collectors that subscribe later, such as devicesState
     * and the generation collector in init.
     */
    private val envelopeFlow: SharedFlow<StateEnvelope> =
        eventBus.scan(StateEnvelope(), ::reduce)
            .shareIn(externalScope, SharingStarted.Eagerly, replay = 1)

    /** Devices projection derived from the reduced event envelope. */
    val devicesState: StateFlow<DevicesState> =
        envelopeFlow.map { it.state }
            .stateIn(externalScope, SharingStarted.Eagerly, DevicesState.EMPTY)

    // ── App-scoped state ──
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    internal val _repos = MutableStateFlow<List<Repo>>(emptyList())
    val repos: StateFlow<List<Repo>> = _repos.asStateFlow()

    internal val _feed = MutableStateFlow<List<FeedItem>>(emptyList())
    val feed: StateFlow<List<FeedItem>> = _feed.asStateFlow()

    private val _dashDeviceCards = MutableStateFlow<List<DashboardDeviceCard>>(emptyList())
    val dashDeviceCards: StateFlow<List<DashboardDeviceCard>> = _dashDeviceCards.asStateFlow()

    private val _computers = MutableStateFlow<List<Computer>>(emptyList())
    val computers: StateFlow<List<Computer>> = _computers.asStateFlow()

    // ── API-sourced stats ──
    private val _workTimeSec = MutableStateFlow(0L)
    val workTimeSec: StateFlow<Long> = _workTimeSec.asStateFlow()

    private val _tasksToday = MutableStateFlow(0)
    val tasksToday: StateFlow<Int> = _tasksToday.asStateFlow()

    private val _lastSyncAt = MutableStateFlow(0L)
    /**
     * Written by both pollLoop and refreshDashboard, so it holds the time of whichever of them
     * succeeded last.
     */
    val lastSyncAt: StateFlow<Long> = _lastSyncAt.asStateFlow()

    private val _lastSyncSource = MutableStateFlow(SyncSource.POLL)
    /**
     * Only refreshDashboard sets this, so it describes the last dashboard fetch, not the last
     * device snapshot.
     */
    val lastSyncSource: StateFlow<SyncSource> = _lastSyncSource.asStateFlow()

    private val _apiWorkingClaude = MutableStateFlow(-1)
    /**
     * Holds -1 until the first successful dashboard fetch, so readers can tell "not loaded yet"
     * from a real zero; apiActiveTerms below follows the same rule.
     */
    val apiWorkingClaude: StateFlow<Int> = _apiWorkingClaude.asStateFlow()

    private val _apiActiveTerms = MutableStateFlow(-1)
    val apiActiveTerms: StateFlow<Int> = _apiActiveTerms.asStateFlow()

    /**
     * Starts Offline; pollLoop sets Connected or Reconnecting, and the credential handler,
     * pollLoop and sseLoop set Unauthenticated when a key is rejected.
     */
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Offline)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // ── Internal state ──
    @Volatile private var currentApi: OkyApi? = null
    @Volatile private var currentBaseUrl: String = ""
    @Volatile private var currentPat: String = ""
    @Volatile private var currentSessionToken: String = ""
    /**
     * Incremented once per credential change in init; snapshot code reads it before starting the
     * fetch and tags the SnapshotLoaded event with that value.
     */
    @Volatile internal var currentGeneration: Long = 0
    /**
     * sseLoop sets this back to 0 before every reconnect delay, so sequence tracking starts fresh
     * on each new stream.
     */
    @Volatile internal var lastSeq: Long = 0

    // Trigger: "fetch dashboard now" — fired on foreground, SSE events and after a 401 session refresh.
    internal val dashboardRefreshTrigger = Channel<Unit>(Channel.CONFLATED)
    // Trigger: "fetch devices now" — wakes the devices poll loop before its interval ends.
    internal val devicesStatusRefreshTrigger = Channel<Unit>(Channel.CONFLATED)

    /**
     * The app starts in the background (a push may start it); ForegroundTracker sets this once an
     * activity is started.
     */
    @Volatile private var isForeground = false

    // ── Foreground lifecycle ──
    // The poll loops read this flag each iteration and stretch their interval when backgrounded.
    fun isInForeground(): Boolean = isForeground
    /**
     * Going to the foreground wakes both poll loops at once instead of waiting out a background
     * interval of up to 30 s; because the channels are conflated, repeated calls leave at most one
     * pending wake each.
     */
    fun setForeground(fg: Boolean) {
        isForeground = fg
        Log.i(TAG, "foreground=$fg at=${System.currentTimeMillis()}")
        if (fg) {
            devicesStatusRefreshTrigger.trySend(Unit)
            dashboardRefreshTrigger.trySend(Unit)
        }
    }
    /**
     * connectionState becomes Connected only after a successful devicesStatus poll in pollLoop;
     * sseLoop never sets Connected itself.
     */
    fun isSseConnected(): Boolean = connectionState.value == ConnectionState.Connected

    // Time of the last SSE or snapshot activity; the silence watchdog reconnects after 60s without any.
    @Volatile internal var lastEventAt: Instant = Instant.now()

    init {
        // Track the generation of the reduced envelope, so events after a Reset carry it.
        externalScope.launch {
            envelopeFlow.collect(GenerationCollector(this@RealtimeRepository))
        }

        // React to new credentials: rebuild the API client and restart the loops.
        externalScope.launch {
            // combine emits when either the URL or the PAT changes; collectLatest cancels the
            // previous block, including the loops started at its end, before handling the new
            // pair.
            combine(
                settingsStore.serverUrl,
                settingsStore.pat
            ) { url, pat -> url to pat }
                .collectLatest { (url, pat) ->
                    sseJobRef?.cancel()
                    // The SSE job that silenceWatchdog launches runs in externalScope, not under
                    // this block, so collectLatest's cancellation would not stop it; that is why
                    // it is cancelled explicitly just above.
                    currentBaseUrl = url
                    currentPat = pat
                    // Every credential change bumps the generation, and snapshots are tagged with
                    // the one current when their fetch starts.
                    currentGeneration++
                    if (url.isBlank() || pat.isBlank()) {
                        // With no API, the nullable-returning methods return null and the others
                        // throw until valid credentials arrive.
                        currentApi = null
                        _connectionState.value = ConnectionState.Offline
                        return@collectLatest
                    }
                    // A dev key is exchanged for a session token. On a transient failure the raw
                    // key is used as the bearer so the loops can still start; a 401 later makes
                    // them retry the exchange.
                    val token = if (pat.startsWith("goky_dev_")) {
                        when (val result = exchangeSession(url, pat)) {
                            is SessionResult.Ok -> result.token
                            SessionResult.AuthFailed -> {
                                _connectionState.value = ConnectionState.Unauthenticated
                                return@collectLatest
                            }
                            SessionResult.Transient -> pat
                        }
                    } else {
                        pat
                    }
                    currentSessionToken = token
                    val api = RetrofitClient.create(url, token)
                    currentApi = api
                    // Registration runs asynchronously against this specific client and does not
                    // delay startRealtimeJobs.
                    tryRegisterFcmToken(api)
                    // This suspends until collectLatest cancels it on the next credential change.
                    // None of the loops returns on its own except pollLoop after an auth failure.
                    startRealtimeJobs(api, url, pat, token)
                }
        }

        // Notifications driven by devicesState.
        externalScope.launch {
            notificationWatcher()
        }
    }

    /**
     * In this file only silenceWatchdog assigns it; it is cancelled on each credential change and
     * before every watchdog restart, so at most one watchdog-launched SSE loop runs at a time.
     */
    @Volatile internal var sseJobRef: Job? = null

    /**
     * Maps the outcome to a SessionResult: HTTP 401 or 403 gives AuthFailed; any other HTTP code
     * (for example 500) or any network error gives Transient. CancellationException is rethrown
     * before the generic catch, so a collectLatest cancellation is not turned into Transient.
     */
    private suspend fun exchangeSession(baseUrl: String, deviceKey: String): SessionResult {
        return try {
            val api = RetrofitClient.create(baseUrl, deviceKey)
            SessionResult.Ok(api.createSession().sessionToken)
        } catch (e: HttpException) {
            if (e.code() == 401 || e.code() == 403) SessionResult.AuthFailed else SessionResult.Transient
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SessionResult.Transient
        }
    }

    /**
     * The defaults are read from the fields when the call is made, so a later credential change
     * does not alter the key this loop uses for session refresh.
     */
    internal suspend fun pollLoop(
        api: OkyApi,
        baseUrl: String = currentBaseUrl,
        deviceKey: String = currentPat
    ) {
        // The local copy shadows the field so that a refreshed client can replace it inside the
        // loop; the field is updated as well so the other loops see the new client.
        var currentApi = api
        var backoffAttempt = 0
        while (true) {
            try {
                val generation = currentGeneration
                val response = currentApi.devicesStatus()
                val state = response.toDomain()
                eventBus.emit(RealtimeEvent.SnapshotLoaded(state, generation))
                _connectionState.value = ConnectionState.Connected
                _lastSyncAt.value = System.currentTimeMillis()
                lastEventAt = Instant.now()
                backoffAttempt = 0
                // Example: foreground with 2 active devices gives 5 s; foreground with none gives
                // 15 s; background gives 30 s whatever the activity.
                val pollInterval = when {
                    !isForeground -> 30_000L
                    devicesState.value.summary.activeCount > 0 -> 5_000L
                    else -> 15_000L
                }
                // The wait ends early when devicesStatusRefreshTrigger fires; a timeout and a
                // trigger both lead to the next fetch.
                withTimeoutOrNull(pollInterval) { devicesStatusRefreshTrigger.receive() }
                continue
            } catch (e: HttpException) {
                // A 401 with a non-dev key, or a failed re-exchange, ends pollLoop. Other HTTP
                // codes, a transient exchange failure and even a successful refresh all fall
                // through to the backoff delay before the next attempt.
                if (e.code() == 401) {
                    if (!deviceKey.startsWith("goky_dev_")) {
                        _connectionState.value = ConnectionState.Unauthenticated
                        return
                    }
                    when (val result = exchangeSession(baseUrl, deviceKey)) {
                        is SessionResult.Ok -> {
                            currentApi = RetrofitClient.create(baseUrl, result.token)
                            this.currentApi = currentApi
                            currentSessionToken = result.token
                            // slowPollLoop reads the currentApi field, which was updated two lines
                            // up, so the dashboard fetch this wakes uses the new token.
                            dashboardRefreshTrigger.trySend(Unit)
                        }
                        SessionResult.AuthFailed -> {
                            _connectionState.value = ConnectionState.Unauthenticated
                            return
                        }
                        SessionResult.Transient -> Unit
                    }
                }
            } catch (e: Exception) {
                // Transient failure: fall through to the backoff below.
            }
            // The attempt count is reported before it is incremented, so the first failure shows
            // Reconnecting(0).
            _connectionState.value = ConnectionState.Reconnecting(backoffAttempt)
            // The bound doubles from 1000 ms: attempt 0 gives 1000, 1 gives 2000, 2 gives 4000, 3
            // gives 8000, and 4 or more gives 16000; the 30 s cap is never reached because the
            // shift stops at 4.
            val maxDelay = minOf(1000L shl backoffAttempt.coerceAtMost(4), 30_000L)
            // Random.nextLong(bound) picks a uniform delay in [0, bound), so the wait after a
            // failure can be close to zero.
            delay(Random.nextLong(maxDelay.coerceAtLeast(1000L)))
            backoffAttempt = (backoffAttempt + 1).coerceAtMost(5)
        }
    }

    /**
     * The second argument is used as the bearer for SseClient; silenceWatchdog passes the current
     * session token here.
     */
    internal suspend fun sseLoop(baseUrl: String, pat: String) {
        var attempt = 0
        // Kept across reconnects inside this call so connect can resume after the last received
        // id; a relaunch by silenceWatchdog starts again from 0.
        var lastEventId = 0L
        var client = SseClient(baseUrl, pat)
        while (true) {
            try {
                Log.i(TAG, "SSE connect attempt=$attempt lastEventId=$lastEventId foreground=$isForeground")
                client.connect(
                    lastEventId,
                    { lastEventAt = Instant.now() },
                    { id -> lastEventId = id },
                    { type, data, _ ->
                        lastEventAt = Instant.now()
                        Log.i(TAG, "SSE event type=$type at=${System.currentTimeMillis()} data=$data")
                        // Seq gaps, asking/done merges and fetch triggers: see SseEventHandler. Started
                        // undispatched, so events are handled in the order they arrive.
                        externalScope.launch(start = CoroutineStart.UNDISPATCHED) {
                            SseEventHandler(this@RealtimeRepository, data, type).handle()
                        }
                    }
                )
                // When connect returns normally, the loop reconnects at once with the attempt
                // count reset and no delay.
                Log.i(TAG, "SSE stream ended cleanly")
                attempt = 0
                continue
            } catch (e: Exception) {
                Log.w(TAG, "SSE disconnected attempt=$attempt", e)
                // A 401 is recognised only from an IOException message containing "401". Only dev
                // keys trigger a re-exchange; any other key falls to the backoff and keeps
                // retrying.
                val unauthorized = e is IOException && e.message?.contains("401") == true
                if (unauthorized && currentPat.startsWith("goky_dev_")) {
                    when (val result = exchangeSession(currentBaseUrl, currentPat)) {
                        is SessionResult.Ok -> {
                            currentSessionToken = result.token
                            // pollLoop keeps its own local client, so this field update reaches
                            // the loops that read currentApi on each iteration, not pollLoop.
                            currentApi = RetrofitClient.create(currentBaseUrl, result.token)
                            client = SseClient(currentBaseUrl, result.token)
                            dashboardRefreshTrigger.trySend(Unit)
                            attempt = 0
                            // After a successful refresh, the loop reconnects immediately with the
                            // new token and skips the backoff.
                            continue
                        }
                        SessionResult.AuthFailed -> {
                            _connectionState.value = ConnectionState.Unauthenticated
                            return
                        }
                        SessionResult.Transient -> Unit
                    }
                }
            }
            lastSeq = 0L
            // The bound never falls below 2000 ms: attempts 0 and 1 give 2000, 2 gives 4000, 3
            // gives 8000, and 4 or more gives 16000; the actual wait is random below that bound.
            val maxDelay = minOf(1000L shl attempt.coerceAtMost(4), 30_000L)
            delay(Random.nextLong(maxDelay.coerceAtLeast(2000L)))
            attempt = (attempt + 1).coerceAtMost(5)
        }
    }

    /**
     * Returns (deviceId, title, project) with "" for a missing device or project. The title comes
     * from "title", or else from "message" after its first ": ". For example {"message":"Build:
     * done"} gives "done", and a message without ": " is used whole. A blank result returns null.
     */
    internal fun parseTerminalEvent(data: String): Triple<String, String, String>? {
        return try {
            val deviceId = extractJsonString(data, "device_id") ?: ""
            val title = extractJsonString(data, "title")
                ?: extractJsonString(data, "message")?.substringAfter(": ")?.takeIf { it.isNotBlank() }
                ?: return null
            val project = extractJsonString(data, "project") ?: ""
            Triple(deviceId, title, project)
        } catch (e: Exception) { null }
    }

    internal fun extractJsonString(json: String, key: String): String? {
        // Finds the first "key":"value" pair anywhere in the text, nested objects included. The
        // value comes back raw with its escapes intact: "a\"b" yields a\"b. The key is inserted
        // into the pattern without escaping.
        val pattern = Regex(""""$key"\s*:\s*"((?:[^"\\]|\\.)*)"""")
        return pattern.find(json)?.groupValues?.get(1)
    }

    internal fun extractJsonLong(json: String, key: String): Long {
        // Only an unquoted run of digits matches. A negative or quoted number, a missing key, or
        // digits past Long's range all give -1.
        val pattern = Regex(""""$key"\s*:\s*(\d+)""")
        return pattern.find(json)?.groupValues?.get(1)?.toLongOrNull() ?: -1L
    }

    /**
     * Does nothing when no API is set. Failures are logged, not thrown, and only the last 8
     * characters of the token are logged.
     */
    suspend fun registerFcmToken(token: String, mobileDeviceId: String) {
        try {
            currentApi?.registerFcmToken(FcmTokenRequest(mobileDeviceId, token))
            Log.i(TAG, "registerFcmToken ok deviceId=$mobileDeviceId tokenSuffix=${token.takeLast(8)}")
        } catch (error: Exception) {
            Log.w(TAG, "registerFcmToken failed deviceId=$mobileDeviceId tokenSuffix=${token.takeLast(8)}", error)
        }
    }

    /**
     * Returns null both when no API is set and when the call fails, so callers cannot tell those
     * cases apart. Every command is sent with submit = true and this install's FcmDeviceId.
     */
    suspend fun sendTerminalCommand(
        tabId: String,
        text: String,
        commandId: String,
        terminalInstanceId: String = "",
        askingId: String = "",
        kind: String = "text",
    ): TerminalCommandResponse? {
        val api = currentApi
        if (api == null) {
            Log.w(TAG, "sendTerminalCommand skipped: api not ready")
            return null
        }
        return try {
            val response = api.sendTerminalCommand(
                tabId = tabId,
                request = TerminalCommandRequest(
                    commandId = commandId,
                    terminalInstanceId = terminalInstanceId,
                    askingId = askingId,
                    kind = kind,
                    text = text,
                    submit = true,
                    deviceId = FcmDeviceId.get(),
                )
            )
            Log.i(
                TAG,
                "sendTerminalCommand ok tab=$tabId cmd=$commandId kind=$kind status=${response.status}"
            )
            response
        } catch (error: Exception) {
            Log.w(TAG, "sendTerminalCommand failed tab=$tabId cmd=$commandId", error)
            null
        }
    }

    /**
     * Returns null when no API is set or when the lookup fails; the failure is logged.
     */
    suspend fun getTerminalCommand(commandId: String): TerminalCommandResponse? {
        val api = currentApi ?: return null
        return try {
            api.getTerminalCommand(commandId)
        } catch (error: Exception) {
            Log.w(TAG, "getTerminalCommand failed cmd=$commandId", error)
            null
        }
    }

    /**
     * Follows the same null-on-failure rule as sendTerminalCommand; the launch's progress is read
     * with getRemoteTerminalStatus and the same commandId.
     */
    suspend fun createRemoteTerminal(
        deviceKey: String,
        repoKey: String,
        commandId: String,
    ): RemoteTerminalCreateResponse? {
        val api = currentApi
        if (api == null) {
            Log.w(TAG, "createRemoteTerminal skipped: api not ready")
            return null
        }
        return try {
            val response = api.createRemoteTerminal(
                deviceKey = deviceKey,
                request = RemoteTerminalCreateRequest(
                    commandId = commandId,
                    repoKey = repoKey,
                )
            )
            Log.i(
                TAG,
                "createRemoteTerminal ok device=$deviceKey repo=$repoKey cmd=$commandId status=${response.status}"
            )
            response
        } catch (error: Exception) {
            Log.w(TAG, "createRemoteTerminal failed device=$deviceKey repo=$repoKey cmd=$commandId", error)
            null
        }
    }

    /**
     * Returns null when no API is set or when the lookup fails.
     */
    suspend fun getRemoteTerminalStatus(commandId: String): RemoteTerminalLaunchStatus? {
        val api = currentApi ?: return null
        return try {
            api.getRemoteTerminalLaunch(commandId)
        } catch (error: Exception) {
            Log.w(TAG, "getRemoteTerminalStatus failed cmd=$commandId", error)
            null
        }
    }

    /**
     * The token arrives through a Firebase callback, and registration then runs in externalScope
     * with the api passed in. A registration that finishes after a credential change still goes to
     * the old client; if getting the token fails, nothing is registered.
     */
    internal fun tryRegisterFcmToken(api: OkyApi) {
        val fcm = FirebaseMessaging.getInstance()
        fcm.token.addOnSuccessListener { tok: String ->
            externalScope.launch {
                runCatching {
                    val deviceId = FcmDeviceId.get()
                    api.registerFcmToken(FcmTokenRequest(deviceId, tok))
                    Log.i(TAG, "registerFcmToken ok deviceId=$deviceId tokenSuffix=${tok.takeLast(8)}")
                }.onFailure { error ->
                    Log.w(TAG, "registerFcmToken failed tokenSuffix=${tok.takeLast(8)}", error)
                }
            }
        }
    }

    /**
     * Fields are assigned one after another, so collectors may briefly see a mix of old and new
     * values; missing lists become empty. The catch returns before any assignment only when
     * dashboardData itself fails.
     */
    internal suspend fun refreshDashboard(api: OkyApi, source: SyncSource = SyncSource.POLL) {
        try {
            val data = api.dashboardData()
            _dashDeviceCards.value = data.deviceCards.orEmpty()
            _computers.value = data.computers.orEmpty()
            _projects.value = data.projects.orEmpty()
            _workTimeSec.value = data.workTimeSec
            _tasksToday.value = data.tasksToday
            _apiWorkingClaude.value = data.workingClaude
            _apiActiveTerms.value = data.activeTerms
            _lastSyncAt.value = System.currentTimeMillis()
            _lastSyncSource.value = source
        } catch (e: Exception) {
            // Keep the previous dashboard values on failure.
        }
    }

    /**
     * Each fetch after a wait ended by dashboardRefreshTrigger is labelled SSE, whatever sent the
     * trigger (setForeground, refresh, a session refresh or an SSE event); a fetch after a timeout
     * is labelled POLL. The loop has no backoff, because refreshDashboard swallows errors.
     */
    internal suspend fun slowPollLoop() {
        var nextSource = SyncSource.POLL
        while (true) {
            val api = currentApi
            if (api != null) {
                refreshDashboard(api, nextSource)
            }
            val pollInterval = when {
                !isForeground -> 30_000L
                devicesState.value.summary.activeCount > 0 -> 5_000L
                else -> 15_000L
            }
            val triggered = withTimeoutOrNull(pollInterval) { dashboardRefreshTrigger.receive() }
            nextSource = if (triggered != null) SyncSource.SSE else SyncSource.POLL
        }
    }

    /**
     * Runs every 60 s regardless of foreground state or triggers. The two fetches are guarded
     * separately, so a failed repo list does not stop the feed update.
     */
    internal suspend fun metadataPollLoop() {
        while (true) {
            val api = currentApi
            if (api != null) {
                try {
                    _repos.value = api.listRepos().orEmpty()
                } catch (e: Exception) {
                    // Keep the previous repo list on failure.
                }
                try {
                    _feed.value = api.todayFeed().orEmpty()
                } catch (e: Exception) {
                    // Keep the previous feed on failure.
                }
            }
            delay(60_000L)
        }
    }

    /**
     * pollLoop also refreshes lastEventAt after each successful poll, so this fires only when
     * polls and SSE have both been silent. With 30 s checks and whole seconds above 60, a restart
     * comes after about 61 to 90 s of silence.
     */
    internal suspend fun silenceWatchdog() {
        while (true) {
            delay(30_000L)
            val silenceSecs = Duration.between(lastEventAt, Instant.now()).seconds
            if (silenceSecs <= 60L) continue
            val api = currentApi
            if (api != null) {
                try {
                    val generation = currentGeneration
                    val response = api.devicesStatus()
                    val state = response.toDomain()
                    eventBus.emit(RealtimeEvent.SnapshotLoaded(state, generation))
                    lastEventAt = Instant.now()
                } catch (e: Exception) {
                    // Reconnect below regardless of the snapshot result.
                }
            }
            // The SSE stream is restarted with the current session token even when the snapshot
            // fetch failed or no API is set.
            sseJobRef?.cancel()
            sseJobRef = externalScope.launch { sseLoop(currentBaseUrl, currentSessionToken) }
        }
    }

    private suspend fun notificationWatcher() {
        // Without a notification manager, nothing is collected. The watcher itself is in
        // NotificationWatcher.kt.
        val nm = notificationManager ?: return
        notificationWatcher(nm)
    }

    /**
     * Runs the three fetches in parallel and returns once all of them finish. The dashboard
     * trigger is sent right after they are launched, not after they complete. Without an API it
     * returns at once.
     */
    suspend fun refresh() {
        val api = currentApi ?: return
        coroutineScope {
            launch {
                try {
                    val generation = currentGeneration
                    eventBus.emit(RealtimeEvent.SnapshotLoaded(api.devicesStatus().toDomain(), generation))
                } catch (e: Exception) {
                    // The poll loop retries on its own schedule.
                }
            }
            launch {
                try {
                    _repos.value = api.listRepos().orEmpty()
                } catch (e: Exception) {
                    // Keep the previous repo list on failure.
                }
            }
            launch {
                try {
                    _feed.value = api.todayFeed().orEmpty()
                } catch (e: Exception) {
                    // Keep the previous feed on failure.
                }
            }
            dashboardRefreshTrigger.trySend(Unit)
        }
    }

    /**
     * Throws IllegalStateException when no API is set, and lets HTTP and network errors through to
     * the caller; the other capture methods below behave the same way.
     */
    suspend fun createTerminalCapture(
        deviceKey: String,
        tabTitle: String,
        tabId: String,
        requestOrigin: String,
        trigger: String
    ): TerminalCaptureResponse? {
        val api = currentApi ?: error("API not configured")
        return api.createTerminalCapture(
            TerminalCaptureRequest(
                deviceKey = deviceKey,
                tabTitle = tabTitle,
                tabId = tabId,
                requestOrigin = requestOrigin,
                trigger = trigger
            )
        )
    }

    suspend fun getTerminalCapture(id: Long): TerminalCaptureResponse {
        val api = currentApi ?: error("API not configured")
        return api.getTerminalCapture(id)
    }

    suspend fun getLatestTerminalCapture(deviceKey: String, tabId: String): TerminalCaptureResponse {
        val api = currentApi ?: error("API not configured")
        return api.getLatestTerminalCapture(deviceKey, tabId)
    }

    /**
     * The tag is sent before the alias, so a failed tag update leaves the alias unsent. Dashboard
     * data is refetched afterwards so computers shows the new values.
     */
    suspend fun updateComputerMetadata(deviceId: String, alias: String, tag: String) {
        val api = currentApi ?: error("API not configured")
        api.updateComputerTag(deviceId, ComputerTagRequest(tag))
        api.updateComputerAlias(deviceId, ComputerAliasRequest(alias))
        refreshDashboard(api)
    }

    /**
     * The repo name is matched case-insensitively against the cached list; the server list is
     * fetched only when the cache is empty, and that result is not stored. The owner falls back to
     * the current user's name, and a blank default branch becomes null. The document's ref is the
     * file's ref, or else the branch, or else "".
     */
    suspend fun loadTodoDocument(repoKey: String): TodoDocument {
        val api = currentApi
            ?: throw IllegalStateException("RenbeVik 연결을 준비하고 있습니다")
        val repo = repos.value.ifEmpty { api.listRepos() }
            .find { it.name.equals(repoKey, ignoreCase = true) }
            ?: throw IllegalStateException("서버에서 '${repoKey}' 레포를 찾을 수 없습니다")
        val owner = repo.ownerName?.takeIf { it.isNotBlank() } ?: api.currentUser().username
            .takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("레포 소유자 정보를 확인할 수 없습니다")
        val branch = repo.defaultBranch?.takeIf { it.isNotBlank() }
        val file = api.repoFile(owner, repo.name, "TODO.md", branch)
        return TodoMarkdownParser.parse(file.content, repo.name, file.ref.ifBlank { branch.orEmpty() })
    }

    /**
     * Uses the same repo, owner and branch resolution as loadTodoDocument, keeping only .md blobs
     * in the tree it returns. Example: 130 matching docs give items with the first 100 after
     * sorting and totalCount = 130.
     */
    suspend fun loadProjectDocs(repoKey: String): ProjectDocs {
        val api = currentApi
            ?: throw IllegalStateException("RenbeVik 연결을 준비하고 있습니다")
        val repo = repos.value.ifEmpty { api.listRepos() }
            .find { it.name.equals(repoKey, ignoreCase = true) }
            ?: throw IllegalStateException("서버에서 '${repoKey}' 레포를 찾을 수 없습니다")
        val owner = repo.ownerName?.takeIf { it.isNotBlank() } ?: api.currentUser().username
            .takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("레포 소유자 정보를 확인할 수 없습니다")
        val branch = repo.defaultBranch?.takeIf { it.isNotBlank() }
        val docs = api.repoTree(
            owner = owner,
            repo = repo.name,
            ref = branch,
            path = "docs",
            includeLastModified = true
        )
            .asSequence()
            .filter { it.type == "blob" && it.name.endsWith(".md", ignoreCase = true) }
            .map { entry -> ProjectDoc("docs/" + entry.name, entry.name.substringAfterLast('/'), entry.lastModified) }
            .sortedWith(ProjectDocNameThenBy(ProjectDocLastModifiedDescending()))
            .toList()
        return ProjectDocs(items = docs.take(100), totalCount = docs.size)
    }

    /**
     * The server call comes first, and the local list changes only if it succeeds. The local list
     * is rebuilt in keys order with sortOrder set to the index: with projects A, B, C and keys [C,
     * A], the list becomes C(0), A(1). Here B leaves the local list until the next dashboard
     * fetch, and unknown keys are dropped.
     */
    suspend fun reorderProjects(keys: List<String>) {
        val api = currentApi
            ?: throw IllegalStateException("RenbeVik 연결을 준비하고 있습니다")
        api.reorderProjects(ProjectReorderRequest(keys))
        val byKey = projects.value.associateBy { it.key }
        _projects.value = keys.mapIndexedNotNull { index, key ->
            byKey[key]?.copy(sortOrder = index)
        }
    }

    /**
     * The outcome of a dev-key exchange: Ok carries the token, AuthFailed stops the caller, and
     * Transient lets it carry on or retry.
     */
    private sealed interface SessionResult {
        data class Ok(val token: String) : SessionResult
        data object AuthFailed : SessionResult
        data object Transient : SessionResult
    }
}
