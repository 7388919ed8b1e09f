// Stand-in for the RenbeVik server, which can't be had here (it commands the user's desktop
// machines). A small HTTP server on 127.0.0.1 that answers every endpoint the app calls, and its
// SSE stream, from in-memory state loaded from a JSON file (see state.json beside it). Writes
// change that state; commands, captures and launches move through their statuses as they are
// polled. PUT /stub/tabs/{tabId} (never called by the app) changes a terminal so that a run can
// drive asking/done. Start: see README.md. Not the real server.
package stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8787
    val state = File(args.getOrNull(1) ?: "stubs/server/state.json")
    val server = StubServer(state.readText(), port).start()
    println("stub server listening on ${server.baseUrl}")
}

class StubServer(stateJson: String, private val port: Int = 0) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()
    private val root: JsonObject = JsonParser.parseString(stateJson).asJsonObject.also { resolveAgo(it, Instant.now()) }
    private val sessions = mutableSetOf<String>()
    private val fcmTokens = JsonArray()
    private val commands = mutableMapOf<String, JsonObject>()
    private val launches = mutableMapOf<String, JsonObject>()
    private val termCaptures = mutableListOf<JsonObject>()
    private val events = mutableListOf<String>()
    private val streams = mutableListOf<LinkedBlockingQueue<String>>()
    private var seq = 0L
    private var nextId = 1000L
    private lateinit var http: HttpServer
    /** Every request answered, the stream's included. */
    val requests = AtomicInteger()
    private val heartbeat = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-heartbeat").apply { isDaemon = true } }

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): StubServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        heartbeat.scheduleAtFixedRate({ synchronized(lock) { streams.forEach { it.offer(":\n\n") } } }, 15, 15, TimeUnit.SECONDS)
        return this
    }

    fun stop() {
        heartbeat.shutdownNow()
        synchronized(lock) { streams.forEach { it.offer(CLOSE) } }
        http.stop(0)
    }

    private class HttpError(val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.trimEnd('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.incrementAndGet()
        var status = 200
        try {
            if (path == "/api/v1/sse/repos") {
                authorize(exchange)
                println("$method ${exchange.requestURI} -> 200 (stream)")
                return stream(exchange)
            }
            val result: JsonElement? = synchronized(lock) { route(exchange, method, path, query, body) }
            val bytes = if (result == null) ByteArray(0) else gson.toJson(result).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            status = (e as? HttpError)?.code ?: 500
            val bytes = gson.toJson(JsonObject().apply { addProperty("error", e.message ?: e.toString()) }).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            if (path != "/api/v1/sse/repos") println("$method ${exchange.requestURI} -> $status")
            exchange.close()
        }
    }

    /** Only a PAT from the state file or a session issued for a device key gets in. */
    private fun authorize(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val known = synchronized(lock) { token in strings(root["pats"]) || token in sessions }
        if (!known) throw HttpError(401, "unauthorized")
    }

    private fun route(exchange: HttpExchange, method: String, path: String, query: Map<String, String>, body: String): JsonElement? {
        val p = path.split('/').drop(1).map { URLDecoder.decode(it, "UTF-8") }
        if (p.size >= 2 && p[0] == "stub" && p[1] == "tabs" && method == "PUT") return controlTab(p[2], obj(body))
        if (p.size < 3 || p[0] != "api" || p[1] != "v1") throw HttpError(404, "not found")
        val r = p.drop(2)
        val route = "$method ${r.joinToString("/")}"
        if (route == "POST auth/session") {
            val key = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            if (!key.startsWith("goky_dev_") || key !in strings(root["device_keys"])) throw HttpError(401, "unknown device key")
            val token = "sess_" + UUID.randomUUID()
            sessions += token
            return JsonObject().apply {
                addProperty("session_token", token)
                addProperty("trust_level", "device")
                addProperty("expires_at", Instant.now().plus(Duration.ofHours(12)).toString())
                addProperty("device_name", "mobile")
            }
        }
        authorize(exchange)
        return when {
            route == "GET user" -> root["user"]
            route == "GET feed/today" -> root["feed"]
            route == "GET dashboard-data" -> dashboardData()
            route == "GET devices/status" -> devicesStatus()
            route == "PUT devices/fcm-token" -> { fcmTokens.add(obj(body)); null }
            route == "GET repos" -> JsonArray().apply { repos().forEach { add(it.deepCopy().apply { remove("files"); remove("modified") }) } }
            method == "GET" && r.size >= 5 && r[0] == "agent" && r[1] == "repos" && r[4] == "tree" -> repoTree(r[2], r[3], query)
            method == "GET" && r.size >= 6 && r[0] == "agent" && r[1] == "repos" && r[4] == "file" ->
                repoFile(r[2], r[3], r.drop(5).joinToString("/"), query["ref"])
            route == "GET projects" -> JsonArray().apply { projects().forEach { add(it) } }
            route == "PUT projects/reorder" -> { reorder(strings(obj(body)["keys"])); null }
            route == "GET todos" -> todoList()
            route == "POST todos" -> addTodo(obj(body), "mobile")
            route == "POST todos/quick" -> addTodo(obj(body), "quick")
            method == "PUT" && r.size == 2 && r[0] == "todos" -> updateTodo(r[1], obj(body))
            method == "DELETE" && r.size == 2 && r[0] == "todos" -> { array("todos").remove(todo(r[1])); null }
            route == "POST todo/dispatch" -> { dispatch(obj(body)); null }
            method == "PUT" && r.size == 3 && r[0] == "computers" -> { updateComputer(r[1], r[2], obj(body)); null }
            route == "GET captures" -> JsonArray().apply {
                array("captures").map { it.asJsonObject }.filter { query["status"] == null || str(it, "status") == query["status"] }.forEach { add(it) }
            }
            route == "POST captures" -> addCapture(obj(body))
            method == "GET" && r.size == 2 && r[0] == "captures" -> capture(r[1])
            method == "POST" && r.size == 3 && r[0] == "captures" && r[2] == "repo" -> selectCaptureRepo(r[1], str(obj(body), "repo"))
            method == "POST" && r.size == 3 && r[0] == "captures" && r[2] == "document" -> documentCapture(r[1])
            route == "POST terminal-captures" -> createTerminalCapture(obj(body))
            route == "GET terminal-captures/latest" -> termCaptures.lastOrNull {
                str(it, "device_key") == query["device_key"] && str(it, "tab_id") == query["tab_id"] && str(it, "status") == "completed"
            }?.let(::publicCapture) ?: throw HttpError(404, "no capture yet")
            method == "GET" && r.size == 2 && r[0] == "terminal-captures" -> pollTerminalCapture(r[1])
            method == "POST" && r.size == 3 && r[0] == "terminals" && r[2] == "commands" -> createCommand(r[1], obj(body))
            method == "GET" && r.size == 3 && r[0] == "terminals" && r[1] == "commands" -> pollCommand(r[2])
            method == "POST" && r.size == 3 && r[0] == "devices" && r[2] == "remote-terminals" -> createLaunch(r[1], obj(body))
            method == "GET" && r.size == 2 && r[0] == "remote-terminals" -> pollLaunch(r[1])
            else -> throw HttpError(404, "no route $route")
        }
    }

    // ── State helpers ────────────────────────────────────────────────────────

    private fun obj(body: String): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
    private fun array(name: String): JsonArray = root.getAsJsonArray(name) ?: JsonArray().also { root.add(name, it) }
    private fun str(o: JsonObject, key: String): String = o[key]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    private fun strings(e: JsonElement?): List<String> = e?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
    private fun computers(): List<JsonObject> = array("computers").map { it.asJsonObject }
    private fun tabs(c: JsonObject): JsonArray = c.getAsJsonArray("tabs") ?: JsonArray().also { c.add("tabs", it) }
    private fun repos(): List<JsonObject> = array("repos").map { it.asJsonObject }
    private fun projects(): List<JsonObject> = array("projects").map { it.asJsonObject }.sortedBy { it["sort_order"]?.asInt ?: 0 }
    private fun now(): String = Instant.now().toString()
    private fun newId(): Long = ++nextId
    private fun online(c: JsonObject): Boolean = c["online"]?.asBoolean == true
    private fun computer(idOrKey: String): JsonObject? = computers().firstOrNull {
        idOrKey == str(it, "device_id") || idOrKey == str(it, "device_key") || idOrKey == str(it, "oky_short_id")
    }
    private fun findTab(tabId: String): Pair<JsonObject, JsonObject>? = computers().firstNotNullOfOrNull { c ->
        tabs(c).map { it.asJsonObject }.firstOrNull { str(it, "tab_id") == tabId }?.let { c to it }
    }

    /** "x_ago_sec": n in the state file becomes "x_at": now - n, so the sample stays recent. */
    private fun resolveAgo(e: JsonElement, now: Instant) {
        when {
            e.isJsonArray -> e.asJsonArray.forEach { resolveAgo(it, now) }
            e.isJsonObject -> {
                val o = e.asJsonObject
                for (key in o.keySet().toList()) {
                    val v = o[key]
                    if (key.endsWith("_ago_sec") && v.isJsonPrimitive) {
                        o.remove(key)
                        o.addProperty(key.removeSuffix("_ago_sec") + "_at", now.minusSeconds(v.asLong).toString())
                    } else if (key == "modified" && v.isJsonObject) {
                        v.asJsonObject.entrySet().forEach { it.setValue(com.google.gson.JsonPrimitive(now.epochSecond - it.value.asLong)) }
                    } else resolveAgo(v, now)
                }
            }
        }
    }

    private fun cleanTitle(title: String): String = title.trimStart { it in '\u2800'..'\u28FF' || it == '\u2733' }.trim()

    private fun emit(type: String, data: JsonObject) {
        val id = ++seq
        data.addProperty("seq", id)
        val event = "id: $id\nevent: $type\ndata: ${gson.toJson(data)}\n\n"
        events += event
        streams.forEach { it.offer(event) }
    }

    private fun tabEvent(type: String, c: JsonObject, tab: JsonObject) {
        c.addProperty("snapshot_version", (c["snapshot_version"]?.asLong ?: 0) + 1)
        emit(type, JsonObject().apply {
            addProperty("device_id", str(c, "device_id"))
            addProperty("title", str(tab, "title"))
            addProperty("project", str(tab, "project"))
            addProperty("tab_id", str(tab, "tab_id"))
            addProperty("snapshot_version", c["snapshot_version"].asLong)
        })
    }

    private fun stream(exchange: HttpExchange) {
        val queue = LinkedBlockingQueue<String>()
        val last = exchange.requestHeaders.getFirst("Last-Event-ID")?.toLongOrNull() ?: 0L
        synchronized(lock) {
            if (last > 0) events.filter { it.substringAfter("id: ").substringBefore('\n').toLong() > last }.forEach { queue.offer(it) }
            streams += queue
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out: OutputStream = exchange.responseBody
        try {
            out.write(":\n\n".toByteArray()); out.flush()
            while (true) {
                val next = queue.take()
                if (next == CLOSE) break
                out.write(next.toByteArray()); out.flush()
            }
        } catch (_: IOException) {
        } finally {
            synchronized(lock) { streams -= queue }
            runCatching { out.close() }
            exchange.close()
        }
    }

    // ── Devices and dashboard ────────────────────────────────────────────────

    private fun counts(c: JsonObject): Triple<Int, Int, Int> {
        val states = tabs(c).map { str(it.asJsonObject, "state") }
        return Triple(states.count { it == "working" || it == "compacting" }, states.count { it == "asking" }, states.size)
    }

    private fun devicesStatus(): JsonObject {
        val devices = JsonArray()
        var active = 0; var asking = 0; var total = 0; var working = 0
        for (c in computers()) {
            val (w, a, t) = counts(c)
            if (online(c)) { active += w + a; asking += a; working += w }
            total += t
            val terminals = JsonArray()
            for (tab in tabs(c).map { it.asJsonObject }) terminals.add(JsonObject().apply {
                addProperty("title", str(tab, "title"))
                addProperty("display_title", "")
                addProperty("title_source", "")
                addProperty("project", str(tab, "project"))
                addProperty("state", str(tab, "state"))
                // A connected desktop keeps reporting its terminals; an offline one stopped when it left.
                val updated = if (online(c)) now() else str(c, "last_seen_at")
                addProperty("updated_at", updated)
                addProperty("tail", str(tab, "screen").trimEnd().substringAfterLast('\n'))
                add("started_at", tab["started_at"] ?: JsonNull.INSTANCE)
                add("finished_at", tab["finished_at"] ?: JsonNull.INSTANCE)
                addProperty("server_received_at", updated)
            })
            devices.add(JsonObject().apply {
                addProperty("device_id", str(c, "device_id"))
                addProperty("device_key", str(c, "device_key"))
                addProperty("device_name", str(c, "device_name"))
                addProperty("app_version", str(c, "app_version"))
                addProperty("online", online(c))
                addProperty("last_seen_at", if (online(c)) now() else str(c, "last_seen_at"))
                addProperty("active_project", str(c, "active_project"))
                add("terminals", terminals)
                addProperty("snapshot_version", c["snapshot_version"]?.asLong ?: 0)
                add("impl", c["impl"] ?: JsonNull.INSTANCE)
            })
        }
        return JsonObject().apply {
            add("devices", devices)
            add("summary", JsonObject().apply {
                addProperty("online_count", computers().count(::online))
                addProperty("active_count", active)
                addProperty("asking_count", asking)
                addProperty("total_count", total)
                addProperty("has_stale", false)
                addProperty("working_terminals", working)
                addProperty("total_terminals", total)
            })
        }
    }

    private fun lastSeenDisplay(c: JsonObject): String {
        if (online(c)) return "방금 전"
        val secs = Duration.between(Instant.parse(str(c, "last_seen_at")), Instant.now()).seconds
        return when {
            secs < 60 -> "방금 전"
            secs < 3600 -> "${secs / 60}분 전"
            secs < 86400 -> "${secs / 3600}시간 전"
            else -> "${secs / 86400}일 전"
        }
    }

    private fun dashboardData(): JsonObject {
        val cards = JsonArray()
        val onlineTabs = computers().filter(::online).flatMap { tabs(it).map { t -> t.asJsonObject } }
        for (c in computers()) {
            val (w, a, t) = counts(c)
            val snapshot = JsonObject().apply {
                addProperty("working_count", w); addProperty("asking_count", a); addProperty("terminal_count", t)
                addProperty("captured_at", if (online(c)) now() else str(c, "last_seen_at"))
            }
            cards.add(JsonObject().apply {
                addProperty("device_id", str(c, "device_id"))
                addProperty("device_name", str(c, "device_name"))
                addProperty("oky_short_id", str(c, "oky_short_id"))
                addProperty("desktop_name", str(c, "focused_desktop"))
                add("desktop_order", c["desktop_order"] ?: JsonArray())
                addProperty("active_project", str(c, "active_project"))
                addProperty("is_online", online(c))
                addProperty("conn_state", if (online(c)) "online" else "offline")
                addProperty("last_seen_display", lastSeenDisplay(c))
                addProperty("working_count", if (online(c)) w else 0)
                addProperty("asking_count", if (online(c)) a else 0)
                addProperty("tab_count", t)
                addProperty("focus_state", if (online(c)) "focused" else "unknown")
                addProperty("runtime_display", str(c, "app_version"))
                add("presence", JsonObject().apply {
                    addProperty("state", if (online(c)) "connected" else "disconnected")
                    addProperty("disconnect_reason", if (online(c)) "" else "heartbeat_timeout")
                    addProperty("last_heartbeat_at", if (online(c)) now() else str(c, "last_seen_at"))
                    addProperty("session_id", if (online(c)) "ws-" + str(c, "device_id") else "")
                })
                add("current", if (online(c)) snapshot else JsonNull.INSTANCE)
                add("last_known", snapshot)
                add("tabs", JsonArray().apply {
                    for (tab in tabs(c).map { it.asJsonObject }) add(JsonObject().apply {
                        addProperty("title", str(tab, "title"))
                        addProperty("base_title", cleanTitle(str(tab, "title")))
                        addProperty("display_title", "")
                        addProperty("project", str(tab, "project"))
                        addProperty("oky_project", str(tab, "project"))
                        addProperty("state", str(tab, "state"))
                        addProperty("desktop_name", str(tab, "desktop_name"))
                        addProperty("desktop_id", str(tab, "desktop_name"))
                        addProperty("tab_id", str(tab, "tab_id"))
                        add("started_at", tab["started_at"] ?: JsonNull.INSTANCE)
                        add("finished_at", tab["finished_at"] ?: JsonNull.INSTANCE)
                        add("created_at", tab["created_at"] ?: tab["started_at"] ?: JsonNull.INSTANCE)
                        add("closed_at", JsonNull.INSTANCE)
                        add("asking", tab["asking"] ?: JsonNull.INSTANCE)
                        add("remote_session", tab["remote_session"] ?: JsonNull.INSTANCE)
                    })
                })
                add("repos", c["repos"] ?: JsonArray())
            })
        }
        return JsonObject().apply {
            addProperty("total_repos", repos().size)
            addProperty("active_terms", onlineTabs.size)
            addProperty("working_claude", onlineTabs.count { str(it, "state") == "working" || str(it, "state") == "compacting" })
            addProperty("today_events", array("feed").size())
            addProperty("work_time_sec", root.getAsJsonObject("stats")?.get("work_time_sec")?.asLong ?: 0)
            addProperty("tasks_today", root.getAsJsonObject("stats")?.get("tasks_today")?.asInt ?: 0)
            addProperty("is_online", computers().any(::online))
            add("device_cards", cards)
            add("feed", array("feed"))
            add("computers", JsonArray().apply {
                for (c in computers()) add(JsonObject().apply {
                    addProperty("device_id", str(c, "device_id"))
                    addProperty("device_name", str(c, "device_name"))
                    addProperty("alias", str(c, "alias"))
                    addProperty("tag", str(c, "tag"))
                    addProperty("last_seen_at", if (online(c)) now() else str(c, "last_seen_at"))
                    addProperty("is_online", online(c))
                })
            })
            add("projects", JsonArray().apply { projects().forEach { add(it) } })
        }
    }

    private fun updateComputer(deviceId: String, field: String, body: JsonObject) {
        val c = computer(deviceId) ?: throw HttpError(404, "unknown computer $deviceId")
        if (field != "alias" && field != "tag") throw HttpError(404, "no field $field")
        c.addProperty(field, str(body, field).trim())
        emit("dashboard.updated", JsonObject().apply { addProperty("device_id", deviceId) })
    }

    /** The stand-in's own control path: moves a terminal to another state, as a desktop would. */
    private fun controlTab(tabId: String, body: JsonObject): JsonElement {
        val (c, tab) = findTab(tabId) ?: throw HttpError(404, "unknown tab $tabId")
        val state = str(body, "state").ifBlank { throw HttpError(400, "state is required") }
        if (body.has("title")) tab.addProperty("title", str(body, "title"))
        setTabState(tab, state, str(body, "question"))
        val event = when (state) { "asking" -> "terminal.asking"; "done" -> "terminal.done"; else -> "terminal.state.changed" }
        tabEvent(event, c, tab)
        return tab
    }

    private fun setTabState(tab: JsonObject, state: String, question: String = "") {
        val previous = str(tab, "state")
        tab.addProperty("state", state)
        tab.remove("asking")
        when (state) {
            "asking" -> tab.add("asking", JsonObject().apply {
                addProperty("id", "ask-${newId()}")
                addProperty("terminal_instance_id", "inst-" + str(tab, "tab_id"))
                addProperty("question", question)
            })
            "done" -> tab.addProperty("finished_at", now())
            "working", "compacting" -> if (previous != "working" && previous != "compacting" && previous != "asking") {
                tab.addProperty("started_at", now()); tab.remove("finished_at")
            }
        }
    }

    // ── Repos and projects ───────────────────────────────────────────────────

    private fun repo(owner: String, name: String): JsonObject {
        val user = str(root.getAsJsonObject("user") ?: JsonObject(), "username")
        return repos().firstOrNull { str(it, "name") == name && (str(it, "owner_name").ifBlank { user } == owner) }
            ?: throw HttpError(404, "repo $owner/$name not found")
    }

    private fun files(repo: JsonObject): JsonObject = repo.getAsJsonObject("files") ?: JsonObject().also { repo.add("files", it) }

    private fun repoFile(owner: String, name: String, path: String, ref: String?): JsonObject {
        val repo = repo(owner, name)
        val content = files(repo)[path]?.asString ?: throw HttpError(404, "$path not found")
        return JsonObject().apply {
            addProperty("path", path)
            addProperty("ref", ref ?: str(repo, "default_branch"))
            addProperty("content", content)
            addProperty("size", content.toByteArray().size)
        }
    }

    private fun repoTree(owner: String, name: String, query: Map<String, String>): JsonArray {
        val repo = repo(owner, name)
        val prefix = query["path"].orEmpty().trim('/').let { if (it.isEmpty()) "" else "$it/" }
        val recursive = query["recursive"] != "false"
        val withTimes = query["include_last_modified"] == "true"
        val modified = repo.getAsJsonObject("modified") ?: JsonObject()
        val entries = JsonArray()
        val dirs = sortedSetOf<String>()
        for ((path, content) in files(repo).entrySet().sortedBy { it.key }) {
            if (!path.startsWith(prefix)) continue
            val rel = path.removePrefix(prefix)
            if (!recursive && '/' in rel) { dirs += rel.substringBefore('/'); continue }
            entries.add(JsonObject().apply {
                addProperty("name", rel)
                addProperty("type", "blob")
                addProperty("mode", "100644")
                addProperty("hash", MessageDigest.getInstance("SHA-1").digest(content.asString.toByteArray()).joinToString("") { "%02x".format(it) })
                addProperty("last_modified", if (withTimes) modified[path]?.asLong ?: 0 else 0)
            })
        }
        dirs.forEach { d -> entries.add(JsonObject().apply { addProperty("name", d); addProperty("type", "tree"); addProperty("mode", "040000") }) }
        return entries
    }

    private fun reorder(keys: List<String>) {
        val ordered = keys.mapNotNull { k -> projects().firstOrNull { str(it, "key") == k } } +
            projects().filter { str(it, "key") !in keys }
        ordered.forEachIndexed { i, p -> p.addProperty("sort_order", i) }
        emit("dashboard.updated", JsonObject())
    }

    // ── Todos ────────────────────────────────────────────────────────────────

    private fun todo(id: String): JsonObject = array("todos").map { it.asJsonObject }.firstOrNull { str(it, "id") == id }
        ?: throw HttpError(404, "todo $id not found")

    private fun todoList(): JsonObject {
        val items = array("todos").map { it.asJsonObject }.filter { it["archived"]?.asBoolean != true }
        val byRepo = JsonObject()
        items.filter { str(it, "repo_key").isNotEmpty() }.groupBy { str(it, "repo_key") }.forEach { (k, v) ->
            byRepo.add(k, JsonArray().apply { v.forEach { add(it) } })
        }
        return JsonObject().apply {
            add("inbox", JsonArray().apply { items.filter { str(it, "repo_key").isEmpty() }.forEach { add(it) } })
            add("by_repo", byRepo)
        }
    }

    private fun addTodo(body: JsonObject, source: String): JsonObject {
        val text = str(body, "text").trim().ifEmpty { throw HttpError(400, "text is required") }
        val item = JsonObject().apply {
            addProperty("id", "td-${newId()}")
            addProperty("text", text)
            addProperty("body", str(body, "body"))
            addProperty("status", "todo")
            addProperty("source", str(body, "source").ifEmpty { source })
            addProperty("repo_key", str(body, "repo_key").ifEmpty { null })
            addProperty("pinned", false)
            addProperty("archived", false)
            addProperty("content_hash", Integer.toHexString(text.hashCode()))
            addProperty("order_key", nextId.toDouble())
            add("tags", body["tags"] ?: JsonArray())
            addProperty("created_at", now())
            addProperty("updated_at", now())
        }
        array("todos").add(item)
        return item
    }

    private fun updateTodo(id: String, body: JsonObject): JsonObject {
        val item = todo(id)
        for (key in listOf("text", "body", "status", "pinned")) body[key]?.takeUnless { it.isJsonNull }?.let { item.add(key, it) }
        if (body.has("repo_key")) item.addProperty("repo_key", str(body, "repo_key").ifEmpty { null })
        item.addProperty("updated_at", now())
        return item
    }

    private fun dispatch(body: JsonObject) {
        val key = str(body, "project_key")
        val project = projects().firstOrNull { str(it, "key") == key } ?: throw HttpError(404, "project $key not found")
        addTodo(JsonObject().apply {
            addProperty("text", str(body, "text"))
            addProperty("repo_key", str(project, "primary_repo"))
            addProperty("source", "dispatch")
        }, "dispatch")
    }

    // ── Captures (notes) ─────────────────────────────────────────────────────

    private fun capture(id: String): JsonObject = array("captures").map { it.asJsonObject }.firstOrNull { str(it, "id") == id }
        ?: throw HttpError(404, "capture $id not found")

    private fun addCapture(body: JsonObject): JsonObject {
        val text = str(body, "raw_text").ifBlank { str(body, "text") }.ifBlank { throw HttpError(400, "raw_text is required") }
        val item = JsonObject().apply {
            addProperty("id", newId())
            addProperty("raw_text", text)
            addProperty("repo_hint", str(body, "repo_hint"))
            addProperty("status", "received")
            addProperty("created_at", now())
            addProperty("updated_at", now())
            add("job", JsonNull.INSTANCE)
        }
        array("captures").add(item)
        return item
    }

    private fun selectCaptureRepo(id: String, repoName: String): JsonObject {
        val item = capture(id)
        if (repos().none { str(it, "name") == repoName }) throw HttpError(404, "repo $repoName not found")
        item.add("job", JsonObject().apply { addProperty("status", "repo_selected"); addProperty("selected_repo", repoName) })
        item.addProperty("status", "repo_selected")
        item.addProperty("updated_at", now())
        return item
    }

    /** Writes the note into the chosen repo as docs/inbox/<date>-<id>.md, as the desktop would. */
    private fun documentCapture(id: String): JsonObject {
        val item = capture(id)
        val job = item.getAsJsonObject("job") ?: JsonObject()
        val repoName = str(job, "selected_repo").ifBlank { str(item, "repo_hint") }
            .ifBlank { throw HttpError(409, "레포를 먼저 확정해주세요") }
        val repo = repos().firstOrNull { str(it, "name") == repoName } ?: throw HttpError(404, "repo $repoName not found")
        val raw = str(item, "raw_text")
        val title = raw.lineSequence().first().trim().take(40)
        val path = "docs/inbox/${Instant.now().toString().take(10)}-$id.md"
        val markdown = "# $title\n\n$raw\n"
        files(repo).addProperty(path, markdown)
        (repo.getAsJsonObject("modified") ?: JsonObject().also { repo.add("modified", it) }).addProperty(path, Instant.now().epochSecond)
        item.add("job", JsonObject().apply {
            addProperty("status", "documented")
            addProperty("selected_repo", repoName)
            addProperty("generated_title", title)
            addProperty("generated_path", path)
            addProperty("generated_markdown", markdown)
            addProperty("result_url", "")
            addProperty("error_code", "")
        })
        item.addProperty("status", "documented")
        item.addProperty("updated_at", now())
        return item
    }

    // ── Terminal captures, commands, launches ────────────────────────────────

    private fun publicCapture(c: JsonObject): JsonObject = c.deepCopy().apply { remove("tab_id") }

    private fun createTerminalCapture(body: JsonObject): JsonObject {
        val capture = JsonObject().apply {
            addProperty("id", newId())
            addProperty("device_key", str(body, "device_key"))
            addProperty("tab_title", str(body, "tab_title"))
            addProperty("tab_id", str(body, "tab_id"))
            addProperty("status", "pending")
            add("content", JsonNull.INSTANCE)
            add("error", JsonNull.INSTANCE)
            addProperty("created_at", now())
            add("completed_at", JsonNull.INSTANCE)
            addProperty("request_origin", str(body, "request_origin"))
            addProperty("trigger", str(body, "trigger"))
            addProperty("switch_policy", "allow")
            add("captured_at", JsonNull.INSTANCE)
            addProperty("run_id", "run-$nextId")
            addProperty("phase", "manual")
        }
        termCaptures += capture
        return publicCapture(capture)
    }

    /** A pending capture is taken by the desktop on the next poll: the tab's screen, or why not. */
    private fun pollTerminalCapture(id: String): JsonObject {
        val capture = termCaptures.firstOrNull { it["id"].asLong.toString() == id } ?: throw HttpError(404, "capture $id not found")
        if (str(capture, "status") == "pending") {
            val c = computer(str(capture, "device_key"))
            val tab = findTab(str(capture, "tab_id"))?.takeIf { it.first === c }?.second
            when {
                c == null || tab == null -> { capture.addProperty("status", "failed"); capture.addProperty("error", "tab_not_found") }
                !online(c) -> { capture.addProperty("status", "deferred"); capture.addProperty("error", "device_offline") }
                else -> {
                    capture.addProperty("status", "completed")
                    capture.addProperty("content", str(tab, "screen"))
                    capture.addProperty("captured_at", now())
                }
            }
            capture.addProperty("completed_at", now())
        }
        return publicCapture(capture)
    }

    private fun createCommand(tabId: String, body: JsonObject): JsonObject {
        val id = str(body, "command_id").ifBlank { UUID.randomUUID().toString() }
        val found = findTab(tabId)
        val asking = found?.second?.getAsJsonObject("asking")
        val askingId = str(body, "asking_id")
        val (status, error) = when {
            found == null -> "rejected" to "tab_not_found"
            !online(found.first) -> "failed" to "device_offline"
            askingId.isNotEmpty() && (asking == null || str(asking, "id") != askingId) -> "rejected" to "asking_mismatch"
            else -> "accepted" to null
        }
        val command = JsonObject().apply {
            addProperty("command_id", id)
            addProperty("status", status)
            addProperty("error_code", error)
            add("error_message", JsonNull.INSTANCE)
            addProperty("expires_at", Instant.now().plusSeconds(120).toString())
        }
        commands[id] = command
        command.add("request", body.deepCopy().apply { addProperty("tab_id", tabId) })
        return command.deepCopy().apply { remove("request") }
    }

    /** accepted → delivered → injected, one step a poll; on injection the text reaches the tab. */
    private fun pollCommand(id: String): JsonObject {
        val command = commands[id] ?: throw HttpError(404, "command $id not found")
        val request = command.getAsJsonObject("request")
        when (str(command, "status")) {
            "accepted" -> command.addProperty("status", "delivered")
            "delivered" -> {
                val (c, tab) = findTab(str(request, "tab_id")) ?: return command.also {
                    it.addProperty("status", "rejected"); it.addProperty("error_code", "tab_not_found")
                }.deepCopy().apply { remove("request") }
                command.addProperty("status", "injected")
                val typed = str(request, "text").ifEmpty { "(" + str(request, "kind") + ")" }
                tab.addProperty("screen", str(tab, "screen").trimEnd() + "\n> " + typed + "\n")
                // The desktop reports the terminal working a moment after the text lands.
                heartbeat.schedule({ synchronized(lock) { setTabState(tab, "working"); tabEvent("terminal.state.changed", c, tab) } }, 2, TimeUnit.SECONDS)
            }
        }
        return command.deepCopy().apply { remove("request") }
    }

    private fun createLaunch(deviceKey: String, body: JsonObject): JsonObject {
        val id = str(body, "command_id").ifBlank { UUID.randomUUID().toString() }
        val known = computer(deviceKey) != null
        val launch = JsonObject().apply {
            addProperty("command_id", id)
            addProperty("target_device_key", deviceKey)
            addProperty("repo_key", str(body, "repo_key"))
            addProperty("status", if (known) "accepted" else "failed")
            addProperty("tab_id", "")
            addProperty("session_url", "")
            addProperty("error_code", if (known) "" else "device_not_owned")
            addProperty("error_message", "")
        }
        launches[id] = launch
        return JsonObject().apply {
            addProperty("command_id", id)
            addProperty("status", str(launch, "status"))
            addProperty("error_code", str(launch, "error_code").ifEmpty { null })
            addProperty("expires_at", Instant.now().plusSeconds(120).toString())
        }
    }

    /** accepted → delivered → starting → process_started → ready, one step a poll. */
    private fun pollLaunch(id: String): JsonObject {
        val launch = launches[id] ?: throw HttpError(404, "launch $id not found")
        val c = computer(str(launch, "target_device_key"))
        val repoKey = str(launch, "repo_key")
        fun fail(code: String) { launch.addProperty("status", "failed"); launch.addProperty("error_code", code) }
        when (str(launch, "status")) {
            "accepted" -> if (c != null && online(c)) launch.addProperty("status", "delivered") else fail("ttl_exceeded")
            "delivered" -> if (c!!["repos"]?.asJsonArray?.any { str(it.asJsonObject, "key") == repoKey } == true) {
                launch.addProperty("status", "starting")
            } else fail("repo_not_found")
            "starting" -> launch.addProperty("status", "process_started")
            "process_started" -> {
                val tabId = "t-${newId()}"
                val url = "$baseUrl/remote/$tabId"
                val tab = JsonObject().apply {
                    addProperty("tab_id", tabId)
                    addProperty("title", "claude · $repoKey")
                    addProperty("project", repoKey)
                    addProperty("state", "idle")
                    addProperty("desktop_name", str(c!!, "focused_desktop"))
                    addProperty("started_at", now())
                    addProperty("created_at", now())
                    add("remote_session", JsonObject().apply { addProperty("status", "active"); addProperty("url", url); addProperty("created_at", now()) })
                    addProperty("screen", "$ claude\n")
                }
                tabs(c!!).add(tab)
                launch.addProperty("status", "ready")
                launch.addProperty("tab_id", tabId)
                launch.addProperty("session_url", url)
                tabEvent("terminal.state.changed", c, tab)
            }
        }
        return launch
    }

    private companion object {
        const val CLOSE = "\u0000close"
    }
}
