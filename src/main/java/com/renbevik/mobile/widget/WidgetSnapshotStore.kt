package com.renbevik.mobile.widget

import android.content.Context
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * JSON 파일 기반 위젯 스냅샷 저장소 — [Context.getFilesDir] 하위의
 * 단일 JSON 파일에 저장하고, 마지막 값을 메모리에도 캐시한다.
 */
object WidgetSnapshotStore {

    private const val FILE_NAME = "oky_widget_snapshot.json"

    @Volatile
    private var memoryCache: WidgetSnapshot? = null

    private val gson: Gson = Gson()

    /** The last snapshot saved in this process, which a running widget session draws. */
    val latest = MutableStateFlow<WidgetSnapshot?>(null)

    private fun file(ctx: Context): File = File(ctx.filesDir, FILE_NAME)

    suspend fun save(context: Context, snapshot: WidgetSnapshot) {
        withContext(Dispatchers.IO) {
            // The cache is set before the write, so a failed write is swallowed and memory still
            // serves the new value.
            memoryCache = snapshot
            latest.value = snapshot
            runCatching {
                file(context).writeText(gson.toJson(snapshot))
            }
        }
    }

    suspend fun load(context: Context): WidgetSnapshot? = withContext(Dispatchers.IO) {
        // Once cached, the file is not read again in this process.
        memoryCache?.let { return@withContext it }
        val f = file(context)
        if (!f.exists()) return@withContext null
        // Read or parse failure returns null and is not cached, so the next load retries the file.
        runCatching { gson.fromJson(f.readText(), WidgetSnapshot::class.java) }
            .getOrNull()
            ?.also { memoryCache = it }
    }
}
