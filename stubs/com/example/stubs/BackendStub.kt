// Stand-in for the app's Supabase-style backend (the project at CloudSyncManager.BASE_STORAGE_URL) and for
// the update site at UpdateConfig.MANIFEST_URL: one in-memory server on 127.0.0.1 built on OkHttp's
// MockWebServer with a Dispatcher. This file holds the lifecycle, the settings, the routing, the
// edge function (verify-purchase) and the update manifest; the other Stub*.kt files hold the parts.
package com.example.stubs

import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The running stand-in. Settings (system properties): `stub.port` (default 54321),
 * `stub.ownerEmails` (comma-separated app owners, default owner@example.com),
 * `stub.tokenTtlSeconds` (access-token lifetime, default 3600) and `stub.updateManifest`
 * (a file whose text is served at /app-update/; default `{}`).
 */
object BackendStub {
    const val DEFAULT_PORT = 54321

    /** Every data change runs under this lock. */
    internal val lock = Any()
    internal val db = StubDatabase()
    internal val auth = StubAuth()
    internal val storage = StubStorage()
    internal val realtime = StubRealtime()

    @Volatile private var server: MockWebServer? = null
    @Volatile private var clockOffsetMs = 0L
    @Volatile private var updateManifest: String? = null
    // JUL keeps loggers weakly; the reference keeps MockWebServer's per-request INFO lines off.
    private val serverLog: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

    val port: Int get() = server?.port ?: -1
    val baseUrl: String get() = "http://127.0.0.1:$port"

    internal val ownerEmails: Set<String>
        get() = (System.getProperty("stub.ownerEmails") ?: "owner@example.com")
            .split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    internal val tokenTtlSeconds: Long
        get() = System.getProperty("stub.tokenTtlSeconds")?.toLongOrNull() ?: 3600L

    /** The server's clock: the device clock plus the offset tests set. */
    internal fun now(): Long = System.currentTimeMillis() + clockOffsetMs

    /** Starts the server once; later calls return the running one whatever the port. */
    @Synchronized
    fun start(port: Int = System.getProperty("stub.port")?.toIntOrNull() ?: DEFAULT_PORT): BackendStub {
        if (server != null) return this
        val s = MockWebServer()
        s.dispatcher = Router(s)
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return this
    }

    @Synchronized
    fun stop() {
        val s = server ?: return
        server = null
        realtime.closeAll()
        s.shutdown()
    }

    /** Empties every table, account, stored object and socket subscription, and the clock offset. */
    fun reset() {
        synchronized(lock) {
            db.clear()
            auth.clear()
            storage.clear()
            StubRpc.clear()
            clockOffsetMs = 0L
            updateManifest = null
        }
        realtime.closeAll()
    }

    /** Upserts [row] as the server itself (no row rules, no plan gates) and broadcasts the change. */
    fun insertRow(table: String, row: JSONObject) {
        db.transaction { tx -> tx.upsert(db.table(table), row, Access.SERVICE) }
    }

    /** Deletes the rows whose [column] equals [value] and broadcasts each DELETE. */
    fun deleteRows(table: String, column: String, value: Any?) {
        db.transaction { tx ->
            val t = db.table(table)
            t.requireColumn(column)
            tx.delete(t, t.rows.filter { textOf(it.opt(column)) == textOf(value) })
        }
    }

    /** A copy of the rows of [table]. */
    fun rows(table: String): List<JSONObject> = synchronized(lock) { db.table(table).rows.map { JSONObject(it.toString()) } }

    /** The text served at /app-update/; null restores the `stub.updateManifest` file or `{}`. */
    fun setUpdateManifest(text: String?) {
        updateManifest = text
    }

    /** Moves the server clock (plans, trials, token expiry) by [ms] from the device clock. */
    fun setClockOffset(ms: Long) {
        clockOffsetMs = ms
    }

    private fun manifestText(): String =
        updateManifest ?: System.getProperty("stub.updateManifest")?.let { File(it).readText() } ?: "{}"

    /** Routes each request to its part; MockWebServer calls it on its connection threads. */
    private class Router(private val server: MockWebServer) : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer keeps every request for takeRequest(); nobody takes them here, so drop them.
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
            val url = request.requestUrl ?: return jsonResponse(400, JSONObject().put("message", "bad request"))
            val segs = url.pathSegments.filter { it.isNotEmpty() }
            return try {
                when {
                    segs.firstOrNull() == "app-update" ->
                        MockResponse().setResponseCode(200)
                            .setHeader("Content-Type", "application/json; charset=utf-8")
                            .setBody(BackendStub.manifestText())
                    segs.take(3) == listOf("realtime", "v1", "websocket") -> {
                        requireApiKey(request, url.queryParameter("apikey"))
                        BackendStub.realtime.upgrade()
                    }
                    segs.take(2) == listOf("auth", "v1") -> {
                        requireApiKey(request, null)
                        BackendStub.auth.handle(request, url, segs.drop(2))
                    }
                    segs.take(3) == listOf("rest", "v1", "rpc") && segs.size == 4 -> {
                        requireApiKey(request, null)
                        StubRpc.handle(segs[3], BackendStub.auth.access(request), bodyText(request))
                    }
                    segs.take(2) == listOf("rest", "v1") && segs.size == 3 -> {
                        requireApiKey(request, null)
                        StubRest.handle(request, url, segs[2])
                    }
                    segs.take(3) == listOf("storage", "v1", "object") -> {
                        // Public and signed URLs are read as plain links (media players, downloads).
                        if (request.method != "GET") requireApiKey(request, null)
                        BackendStub.storage.handle(request, url, segs.drop(3))
                    }
                    segs.take(2) == listOf("functions", "v1") && segs.size == 3 -> {
                        requireApiKey(request, null)
                        function(segs[2], request)
                    }
                    else -> jsonResponse(404, JSONObject().put("message", "no route for ${request.method} ${url.encodedPath}"))
                }
            } catch (e: StubError) {
                e.response()
            } catch (e: Exception) {
                jsonResponse(500, JSONObject().put("message", e.toString()))
            }
        }

        /** The API gateway refuses a request that carries no key, in the header or (websocket) the query. */
        private fun requireApiKey(request: RecordedRequest, queryKey: String?) {
            if (request.getHeader("apikey").isNullOrBlank() && queryKey.isNullOrBlank()) {
                throw StubError(401, JSONObject().put("message", "No API key found in request")
                    .put("hint", "No `apikey` request header or url param was found."))
            }
        }

        /** Edge functions. verify-purchase stands for the billing check and always refuses; no plan changes. */
        private fun function(name: String, request: RecordedRequest): MockResponse {
            if (name != "verify-purchase" || request.method != "POST") {
                return jsonResponse(404, JSONObject().put("code", "NOT_FOUND").put("message", "Requested function was not found"))
            }
            return jsonResponse(400, JSONObject().put("ok", false).put("reason", "not_verified"))
        }
    }
}

/** Starts the stand-in alone and blocks until the process ends. */
fun main() {
    val stub = BackendStub.start()
    Runtime.getRuntime().addShutdownHook(Thread { BackendStub.stop() })
    println("BackendStub listening on ${stub.baseUrl} (owners: ${BackendStub.ownerEmails.joinToString()})")
    CountDownLatch(1).await()
}

/** An answer that ends request handling early (errors, refusals). */
internal class StubError(val status: Int, val body: Any) : Exception(body.toString()) {
    fun response(): MockResponse = jsonResponse(status, body)
}

/** PostgREST's error shape. */
internal fun pgError(status: Int, code: String, message: String): StubError =
    StubError(status, JSONObject().put("code", code).put("message", message)
        .put("details", JSONObject.NULL).put("hint", JSONObject.NULL))

internal fun jsonResponse(status: Int, body: Any?): MockResponse {
    val r = MockResponse().setResponseCode(status)
    if (body == null) return r
    return r.setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}

internal fun bodyText(request: RecordedRequest): String = request.body.clone().readUtf8()

/** Parses a JSON object body; a blank body counts as `{}`. */
internal fun bodyObject(text: String): JSONObject = try {
    if (text.isBlank()) JSONObject() else JSONObject(text)
} catch (e: Exception) {
    throw pgError(400, "PGRST102", "Empty or invalid json")
}

/** Parses a JSON body that is an object or an array of objects. */
internal fun bodyRows(text: String): List<JSONObject> = try {
    val t = text.trim()
    if (t.startsWith("[")) JSONArray(t).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } else listOf(JSONObject(t))
} catch (e: Exception) {
    throw pgError(400, "PGRST102", "Empty or invalid json")
}

/** A column value as PostgREST compares it in text; null for SQL null or absent. */
internal fun textOf(v: Any?): String? = if (v == null || v == JSONObject.NULL) null else v.toString()

/** Workspace codes and emails compare trimmed and lowercased. */
internal fun norm(v: Any?): String? = textOf(v)?.trim()?.lowercase()?.ifEmpty { null }

internal fun isoTime(ms: Long): String = java.time.Instant.ofEpochMilli(ms).toString()
