/*
 * The activity hosts the whole Compose UI. It reads the stored server URL and PAT, and shows the
 * login screen while the realtime connection reports Unauthenticated. Otherwise it builds the view
 * models and a navigation graph of home, computer, terminal and project screens. Settings saved
 * from login or home are written to the settings store and copied into local state, which rebuilds
 * the capture repository and its view model. An intent with the open-dashboard action, at creation
 * or through onNewIntent, bumps a shared counter that an effect turns into navigation back to a
 * single home entry.
 */
package com.renbevik.mobile

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.renbevik.mobile.data.repository.CaptureRepository
import com.renbevik.mobile.data.repository.ProjectRepository
import com.renbevik.mobile.data.ConnectionState
import com.renbevik.mobile.ui.capture.CaptureViewModel
import com.renbevik.mobile.ui.computer.ComputerDetailScreen
import com.renbevik.mobile.ui.dashboard.DashboardViewModel
import com.renbevik.mobile.ui.login.LoginScreen
import com.renbevik.mobile.ui.project.ProjectDetailScreen
import com.renbevik.mobile.ui.project.ProjectDetailViewModel
import com.renbevik.mobile.ui.project.ProjectsViewModel
import com.renbevik.mobile.ui.terminal.TerminalDetailScreen
import com.renbevik.mobile.ui.theme.OkyMobileTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * A counter rather than a flag, so every open request is a new value and re-triggers the
     * effect keyed on it, even when the dashboard was already requested before. Zero means no
     * request yet, so the first composition never navigates. A recreated activity (saved state)
     * still holds its old intent, which is no new request.
     */
    private val dashboardOpenRequests = MutableStateFlow(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Incrementing before setContent means the first collected value is already 1, so the
        // effect below navigates to home on the first composition. The safe call on intent keeps a
        // missing intent from counting as a request.
        if (savedInstanceState == null && intent?.action == ACTION_OPEN_DASHBOARD) dashboardOpenRequests.value += 1
        enableEdgeToEdge()
        val container = (application as OkyApplication).container
        setContent {
            OkyMobileTheme {
                val scope = rememberCoroutineScope()
                // Android 13+ demande POST_NOTIFICATIONS.
                val notifPermLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { }
                // Keyed on Unit, so the request fires once each time this content is first
                // composed, including after recreation. The empty result callback means a denial
                // is ignored and the app carries on without notifications.
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                // Configuration persistée (server URL + PAT).
                var serverUrl by remember { mutableStateOf("https://server.example") }
                var pat by remember { mutableStateOf("") }
                // Takes one value from each flow and stops. Until both reads complete, the
                // defaults above are in use.
                LaunchedEffect(Unit) {
                    serverUrl = container.settingsStore.serverUrl.first()
                    pat = container.settingsStore.pat.first()
                }

                val connState by container.realtimeRepository.connectionState.collectAsState()
                // Unlike pat, which is read once, this follows the store live and starts from an
                // empty string. So requireUrl stays false until a non-blank token is actually
                // stored.
                val storedPat by container.settingsStore.pat.collectAsState(initial = "")
                if (connState is ConnectionState.Unauthenticated) {
                    // While unauthenticated, only this screen is composed, so no view models or
                    // navigation host are created in this pass.
                    LoginScreen(
                        initialServerUrl = serverUrl,
                        requireUrl = storedPat.isNotBlank(),
                        onSubmit = { u, p ->
                            scope.launch {
                                // The store is written before local state changes, so the
                                // URL/PAT-keyed capture repository and view model are rebuilt only
                                // once the store holds the new values.
                                container.settingsStore.save(u, p)
                                serverUrl = u
                                pat = p
                            }
                        },
                    )
                    // Returning from the theme lambda skips everything below. When connectionState
                    // leaves Unauthenticated, recomposition reaches the rest.
                    return@OkyMobileTheme
                }

                // There is no key and the call is outside NavHost, so this instance belongs to the
                // activity's store. Home, computer and terminal screens therefore share one
                // DashboardViewModel.
                val dashboardVm: DashboardViewModel = viewModel(
                    factory = object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T {
                            return DashboardViewModel(container.realtimeRepository) as T
                        }
                    },
                )
                // CaptureRepository depends on the current URL+PAT, so it is rebuilt when they change.
                val captureRepo = remember(serverUrl, pat) {
                    CaptureRepository(container.settingsStore, serverUrl, pat)
                }
                // Putting URL and PAT in the key gives a settings change a new CaptureViewModel
                // bound to the rebuilt repository, instead of the cached one holding the old
                // repository. For example, a change from token a to token b moves the key from
                // "capture|url|a" to "capture|url|b".
                val captureKey = "capture|$serverUrl|$pat"
                val captureVm: CaptureViewModel = viewModel(
                    key = captureKey,
                    factory = object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T {
                            return CaptureViewModel(captureRepo) as T
                        }
                    },
                )

                // Remembered without keys, because it wraps only the realtime repository and does
                // not depend on URL or PAT.
                val projectRepo = remember {
                    ProjectRepository(container.realtimeRepository)
                }
                // A fixed key keeps one ProjectsViewModel for the activity, across settings
                // changes.
                val projectsKey = "projects"
                val projectsVm: ProjectsViewModel = viewModel(
                    key = projectsKey,
                    factory = object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T {
                            return ProjectsViewModel(container.realtimeRepository) as T
                        }
                    },
                )

                val navController = rememberNavController()
                val dashboardOpenRequest by dashboardOpenRequests.collectAsState()
                // Restarts whenever the counter changes. Popping up to home inclusive, combined
                // with launchSingleTop, clears every entry above home and leaves a single home.
                // For example, the stack home → computer/A → terminal/T becomes home when the
                // counter goes from 1 to 2.
                LaunchedEffect(dashboardOpenRequest) {
                    if (dashboardOpenRequest > 0L) {
                        navController.navigate("home") {
                            popUpTo("home") { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
                NavHost(
                    navController = navController,
                    startDestination = "home",
                ) {
                    // Each open callback pushes a detail route with launchSingleTop, so a repeated
                    // tap on the destination already on top does not stack a duplicate.
                    composable("home") {
                        HomeScreen(
                            dashboardVm = dashboardVm,
                            projectsVm = projectsVm,
                            captureVm = captureVm,
                            loadProjects = captureRepo::listProjects,
                            serverUrl = serverUrl,
                            pat = pat,
                            onSaveSettings = { url, p ->
                                scope.launch {
                                    container.settingsStore.save(url, p)
                                    serverUrl = url
                                    pat = p
                                }
                            },
                            onTestNotification = { container.notificationManager.sendTestNotification() },
                            onOpenDevice = { deviceId ->
                                navController.navigate(Routes.computer(deviceId)) { launchSingleTop = true }
                            },
                            onOpenTab = { tabId ->
                                navController.navigate(Routes.terminal(tabId)) { launchSingleTop = true }
                            },
                            onOpenProject = { projectKey ->
                                navController.navigate(Routes.project(projectKey)) { launchSingleTop = true }
                            },
                        )
                    }
                    // A missing argument becomes an empty string rather than null.
                    composable("computer/{deviceId}") { entry ->
                        val deviceId = entry.arguments?.getString("deviceId").orEmpty()
                        ComputerDetailScreen(
                            dashboardVm = dashboardVm,
                            deviceId = deviceId,
                            onBack = { navController.popBackStack() },
                            onOpenTab = { row -> navigateAvoidingLoop(navController, Routes.terminal(row.tabId), "terminal/{tabId}", "tabId", row.tabId) },
                        )
                    }
                    composable("terminal/{tabId}") { entry ->
                        val tabId = entry.arguments?.getString("tabId").orEmpty()
                        TerminalDetailScreen(
                            viewModel = dashboardVm,
                            tabId = tabId,
                            onBack = { navController.popBackStack() },
                            onOpenComputer = { deviceId -> navigateAvoidingLoop(navController, Routes.computer(deviceId), "computer/{deviceId}", "deviceId", deviceId) },
                        )
                    }
                    composable("project/{projectKey}") { entry ->
                        val projectKey = entry.arguments?.getString("projectKey").orEmpty()
                        // Reads the list's current value once, without collecting it, and matches
                        // on the project key.
                        val project = projectsVm.state.value.projects.firstOrNull { it.key == projectKey }
                        if (project == null) {
                            // The project is missing from the current list: go back.
                            LaunchedEffect(projectKey) { navController.popBackStack() }
                        } else {
                            // This call sits inside a navigation destination, so the view model is
                            // scoped to that back-stack entry. Including the server URL keeps the
                            // same project key on different servers apart.
                            val detailKey = "project-detail|$serverUrl|$projectKey"
                            val detailVm: ProjectDetailViewModel = viewModel(
                                key = detailKey,
                                factory = object : ViewModelProvider.Factory {
                                    @Suppress("UNCHECKED_CAST")
                                    override fun <T : ViewModel> create(modelClass: Class<T>): T {
                                        // The project found at creation time is captured. Later
                                        // list updates do not replace it in this view model.
                                        return ProjectDetailViewModel(project, projectRepo) as T
                                    }
                                },
                            )
                            ProjectDetailScreen(
                                vm = detailVm,
                                onBack = { navController.popBackStack() },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the running activity receives a new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        // Each matching intent increments the counter, even when home is already showing, so every
        // request reaches the effect.
        if (intent.action == ACTION_OPEN_DASHBOARD) dashboardOpenRequests.value += 1
    }

    companion object {
        /**
         * Intents carrying this action request the home screen, whether they start the activity or
         * arrive later.
         */
        const val ACTION_OPEN_DASHBOARD = "com.renbevik.mobile.action.OPEN_DASHBOARD"
    }
}
