/*
 * Declares the app's HTTP endpoints for Retrofit, one suspend function per route, with each
 * relative path resolved against the base URL of the Retrofit instance that creates the interface.
 * A caller awaits each call inside a coroutine. A non-2xx reply is thrown as an HttpException
 * rather than returned, and functions declared without a return type discard the reply body.
 * Bodies and replies pass through the converter set on that instance, while the Gson
 * @SerializedName annotations on the models carry the snake_case field names. Retrofit
 * percent-encodes path arguments except where encoded = true says otherwise.
 */
package com.renbevik.mobile.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface OkyApi {

    // ── Tier 1: Auth ──────────────────────────────────────────────────────────

    @POST("api/v1/auth/session")
    suspend fun createSession(): SessionResponse

    @GET("api/v1/user")
    suspend fun currentUser(): CurrentUser

    // ── Tier 1: Agent feed + status ───────────────────────────────────────────

    @GET("api/v1/terminal-status")
    suspend fun terminalStatus(): TerminalStatusResponse

    @GET("api/v1/feed/today")
    suspend fun todayFeed(): List<FeedItem>

    @GET("api/v1/dashboard-data")
    suspend fun dashboardData(): DashboardDataResponse

    // ── Tier 2: FCM + Sessions ────────────────────────────────────────────────

    @PUT("api/v1/devices/fcm-token")
    suspend fun registerFcmToken(@Body request: FcmTokenRequest)

    @GET("api/v1/repos")
    suspend fun listRepos(): List<Repo>

    /**
     * Null ref and path are dropped from the query string, while recursive and
     * include_last_modified are always sent, so repoTree("o", "r") requests
     * api/v1/agent/repos/o/r/tree?recursive=true&include_last_modified=false.
     */
    @GET("api/v1/agent/repos/{owner}/{repo}/tree")
    suspend fun repoTree(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Query("ref") ref: String? = null,
        @Query("path") path: String? = null,
        @Query("recursive") recursive: Boolean = true,
        @Query("include_last_modified") includeLastModified: Boolean = false
    ): List<TreeEntry>

    /**
     * With encoded = true the slashes in path survive, so "src/App.kt" becomes two URL segments
     * after file/. Retrofit escapes nothing else in this argument either, so the caller must
     * encode any other reserved characters itself.
     */
    @GET("api/v1/agent/repos/{owner}/{repo}/file/{path}")
    suspend fun repoFile(
        @Path("owner") owner: String,
        @Path("repo") repo: String,
        @Path("path", encoded = true) path: String,
        @Query("ref") ref: String? = null
    ): RepoFile

    // ── Tier 2: Projects ──────────────────────────────────────────────────────

    @GET("api/v1/projects")
    suspend fun listProjects(): List<Project>

    @POST("api/v1/projects")
    suspend fun createProject(@Body project: ProjectRequest): Project

    @PUT("api/v1/projects/reorder")
    suspend fun reorderProjects(@Body request: ProjectReorderRequest)

    /**
     * The key fills one path segment, so Retrofit escapes any slash in it; the reply body is
     * parsed back into a Project.
     */
    @PUT("api/v1/projects/{key}")
    suspend fun updateProject(@Path("key") key: String, @Body project: ProjectRequest): Project

    @DELETE("api/v1/projects/{key}")
    suspend fun deleteProject(@Path("key") key: String)

    // ── Tier 2: Todos ─────────────────────────────────────────────────────────

    @GET("api/v1/todos")
    suspend fun listTodos(): TodoListResponse

    @POST("api/v1/todos")
    suspend fun createTodo(@Body request: TodoCreateRequest): TodoItem

    @POST("api/v1/todos/quick")
    suspend fun quickTodo(@Body request: TodoQuickRequest): TodoItem

    @PUT("api/v1/todos/{id}")
    suspend fun updateTodo(@Path("id") id: String, @Body request: TodoUpdateRequest): TodoItem

    /**
     * Returns Unit: the body of a successful reply is ignored, and a failure is thrown.
     */
    @DELETE("api/v1/todos/{id}")
    suspend fun deleteTodo(@Path("id") id: String)

    @POST("api/v1/todo/dispatch")
    suspend fun dispatchTodo(@Body request: TodoDispatchRequest)

    // ── Tier 3: Computers + Captures ─────────────────────────────────────────

    @PUT("api/v1/computers/{deviceId}/alias")
    suspend fun updateComputerAlias(
        @Path("deviceId") deviceId: String,
        @Body request: ComputerAliasRequest
    )

    @PUT("api/v1/computers/{deviceId}/tag")
    suspend fun updateComputerTag(
        @Path("deviceId") deviceId: String,
        @Body request: ComputerTagRequest
    )

    /**
     * When status is null, no status parameter is sent at all.
     */
    @GET("api/v1/captures")
    suspend fun listCaptures(@Query("status") status: String? = null): List<CaptureInboxItem>

    @POST("api/v1/captures")
    suspend fun createCapture(@Body request: CaptureRequest): CaptureInboxItem

    @POST("api/v1/terminal-captures")
    suspend fun createTerminalCapture(@Body request: TerminalCaptureRequest): TerminalCaptureResponse

    /**
     * Both query values are non-null Strings, so every request carries device_key and tab_id.
     */
    @GET("api/v1/terminal-captures/latest")
    suspend fun getLatestTerminalCapture(
        @Query("device_key") deviceKey: String,
        @Query("tab_id") tabId: String
    ): TerminalCaptureResponse

    @GET("api/v1/terminal-captures/{id}")
    suspend fun getTerminalCapture(@Path("id") id: Long): TerminalCaptureResponse

    @GET("api/v1/devices/status")
    suspend fun devicesStatus(): DevicesStatusResponse

    @POST("api/v1/terminals/{tabId}/commands")
    suspend fun sendTerminalCommand(
        @Path("tabId") tabId: String,
        @Body request: TerminalCommandRequest
    ): TerminalCommandResponse

    /**
     * commandId is a single path segment, so a slash in it is sent as %2F.
     */
    @GET("api/v1/terminals/commands/{commandId}")
    suspend fun getTerminalCommand(@Path("commandId") commandId: String): TerminalCommandResponse

    @POST("api/v1/devices/{deviceKey}/remote-terminals")
    suspend fun createRemoteTerminal(
        @Path("deviceKey") deviceKey: String,
        @Body request: RemoteTerminalCreateRequest
    ): RemoteTerminalCreateResponse

    @GET("api/v1/remote-terminals/{commandId}")
    suspend fun getRemoteTerminalLaunch(
        @Path("commandId") commandId: String
    ): RemoteTerminalLaunchStatus

    @GET("api/v1/captures/{id}")
    suspend fun getCapture(@Path("id") id: Long): CaptureInboxItem

    @POST("api/v1/captures/{id}/document")
    suspend fun documentCapture(@Path("id") id: Long): CaptureInboxItem

    /**
     * The capture id goes in the path and the selection travels in the SelectRepoRequest body.
     */
    @POST("api/v1/captures/{id}/repo")
    suspend fun selectCaptureRepo(
        @Path("id") id: Long,
        @Body request: SelectRepoRequest
    ): CaptureInboxItem
}
