package com.example.util

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import com.example.data.local.AppNotificationEntity
import com.example.data.local.ChatGroupEntity
import com.example.data.local.ChatMessageEntity
import com.example.data.local.ClientEntity
import com.example.data.local.GroupMemberEntity
import com.example.data.local.MediaEntity
import com.example.data.local.MessageReactionEntity
import com.example.data.local.PollEntity
import com.example.data.local.TaskEntity
import com.example.data.local.TextMessageEntity
import com.example.data.local.UserEntity
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The app's link to the Supabase-shaped backend: base URLs and key, the session tokens, the shared
 * HTTP client, and the two realtime sockets. The requests themselves live in the extension files
 * of this package.
 */
object CloudSyncManager {
    private const val TAG = "CloudSyncManager"
    private const val PREFS_NAME = "cloud_sync_prefs"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"

    /** A system property with this name overrides the manifest's backend URL (tests, local runs). */
    const val BACKEND_URL_PROPERTY = "lumivox.backend.url"
    private const val META_BACKEND_URL = "com.example.BACKEND_URL"
    private const val META_BACKEND_KEY = "com.example.BACKEND_KEY"

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    // ─── Backend settings (read by init) ─────────────────────────────────────────

    /** Project root without a trailing slash; auth, rest, storage and functions hang below it. */
    var BASE_STORAGE_URL: String = ""
        private set

    /** The PostgREST root used for table requests. */
    val SUPABASE_URL: String
        get() = if (BASE_STORAGE_URL.isBlank()) "" else "$BASE_STORAGE_URL/rest/v1"

    /** The anon key, sent as apikey and, without a session, as the bearer. */
    var SUPABASE_KEY: String = ""
        private set

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Guards workspace fetches so two never overlap. */
    val syncMutex = Mutex()

    /** Scope for row callbacks, reconnects and heartbeats; one failing job leaves the others running. */
    val realtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var prefs: SharedPreferences? = null

    // ─── Session ─────────────────────────────────────────────────────────────────

    @Volatile
    var currentAccessToken: String? = null
        private set

    /** Same token as [currentAccessToken]. */
    val accessToken: String?
        get() = currentAccessToken

    @Volatile
    var currentRefreshToken: String? = null
        private set

    private val _sessionExpired = MutableStateFlow(false)

    /** True once the refresh token was rejected; cleared when new tokens are saved. */
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    private val _planRefusals = MutableSharedFlow<PlanBlock>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /** Each write the server refused with a PLAN_* code, for the view model's plan prompt. */
    val planRefusals: SharedFlow<PlanBlock> = _planRefusals.asSharedFlow()

    private val refreshMutex = Mutex()

    var consecutiveSyncFailures = 0

    // ─── Signed media ────────────────────────────────────────────────────────────

    /** Raw URL to (signed URL, expiry in ms). */
    val signedUrlCache: MutableMap<String, Pair<String, Long>> = ConcurrentHashMap()

    /** Gives the portal client's code while a client (no user session) is signed in. */
    var portalClientCodeProvider: (() -> String?)? = null

    // ─── Realtime state ──────────────────────────────────────────────────────────

    @Volatile
    var lastSyncCode: String? = null

    @Volatile
    var shouldReconnectRealtime = false

    @Volatile
    var shouldReconnectMessages = false

    @Volatile
    var activeWebSocket: WebSocket? = null
        private set

    @Volatile
    var messageWebSocket: WebSocket? = null
        private set

    // Raised for each new socket, so events of a replaced socket are not passed on.
    @Volatile
    private var realtimeGeneration = 0

    @Volatile
    private var messageGeneration = 0

    private var realtimeHeartbeat: Job? = null
    private var messageHeartbeat: Job? = null

    var lastOnUserFetched: ((UserEntity) -> Unit)? = null
    var lastOnUserDeleted: ((String) -> Unit)? = null
    var lastOnTaskFetched: ((TaskEntity) -> Unit)? = null
    var lastOnTaskDeleted: ((String) -> Unit)? = null
    var lastOnChatFetched: ((ChatMessageEntity) -> Unit)? = null
    var lastOnChatDeleted: ((String) -> Unit)? = null
    var lastOnNotificationFetched: ((AppNotificationEntity) -> Unit)? = null
    var lastOnPollFetched: ((PollEntity) -> Unit)? = null
    var lastOnPollDeleted: ((String) -> Unit)? = null
    var lastOnMediaFetched: ((MediaEntity) -> Unit)? = null
    var lastOnMediaDeleted: ((String) -> Unit)? = null
    var lastOnReactionFetched: ((MessageReactionEntity) -> Unit)? = null
    var lastOnReactionRemoved: ((String, String) -> Unit)? = null
    var lastOnMessageReceived: ((TextMessageEntity) -> Unit)? = null

    // ─── Result types ────────────────────────────────────────────────────────────

    data class WorkspaceClaimResult(val allowed: Boolean, val role: String, val reason: String)

    data class ClientActionResult(
        val ok: Boolean,
        val rateLimited: Boolean = false,
        val likedByMe: Boolean = false,
        val likeCount: Int = 0
    )

    data class WorkspaceNameCheck(val available: Boolean, val reason: String?)

    data class CreateWorkspaceResult(val ok: Boolean, val reason: String, val trial: Boolean)

    data class OwnerWorkspaceResult(
        val ok: Boolean,
        val reason: String,
        val workspaceCode: String = "",
        val email: String = "",
        val role: String = ""
    )

    data class WorkspaceInviteRow(val workspaceCode: String, val email: String, val role: String, val used: Boolean)

    data class WorkspaceRow(val workspaceCode: String, val members: Int, val invites: Int)

    data class PurchaseVerification(val ok: Boolean, val reason: String, val retryable: Boolean)

    // ─── Setup ───────────────────────────────────────────────────────────────────

    /**
     * Reads the backend URL (system property [BACKEND_URL_PROPERTY], else the manifest's
     * com.example.BACKEND_URL) and key (com.example.BACKEND_KEY), and restores saved tokens.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext ?: context
        val meta = try {
            appContext.packageManager
                .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA).metaData
        } catch (e: Exception) {
            Log.e(TAG, "init: manifest meta-data unreadable", e)
            null
        }
        val url = System.getProperty(BACKEND_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: meta?.getString(META_BACKEND_URL).orEmpty()
        BASE_STORAGE_URL = url.trim().trimEnd('/')
        SUPABASE_KEY = meta?.getString(META_BACKEND_KEY).orEmpty().trim()

        val p = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        currentAccessToken = p.getString(KEY_ACCESS, null)
        currentRefreshToken = p.getString(KEY_REFRESH, null)
    }

    fun isSupabaseConfigured(): Boolean = BASE_STORAGE_URL.isNotBlank() && SUPABASE_KEY.isNotBlank()

    // ─── Tokens ──────────────────────────────────────────────────────────────────

    /** Keeps the tokens in memory and in preferences; a new session ends the expired state. */
    fun saveTokens(accessToken: String, refreshToken: String) {
        currentAccessToken = accessToken
        currentRefreshToken = refreshToken
        prefs?.edit()?.putString(KEY_ACCESS, accessToken)?.putString(KEY_REFRESH, refreshToken)?.apply()
        _sessionExpired.value = false
    }

    /** Forgets the session on log-out, in memory and in preferences. */
    fun clearTokens() {
        currentAccessToken = null
        currentRefreshToken = null
        prefs?.edit()?.remove(KEY_ACCESS)?.remove(KEY_REFRESH)?.apply()
    }

    fun markSessionExpired() {
        Log.w(TAG, "Session expired: the refresh token was rejected")
        _sessionExpired.value = true
    }

    /** Refreshes ahead of time when the access token's exp is less than a minute away. */
    suspend fun ensureFreshToken() {
        val token = currentAccessToken
        if (token.isNullOrBlank() || currentRefreshToken.isNullOrBlank()) return
        val exp = jwtExpiry(token) ?: return
        if (exp * 1000 - System.currentTimeMillis() < 60_000) {
            refreshAccessTokenFor(token)
        }
    }

    private fun jwtExpiry(token: String): Long? = try {
        val payload = token.split(".").getOrNull(1) ?: return null
        val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        JSONObject(json).optLong("exp", 0).takeIf { it > 0 }
    } catch (e: Exception) {
        null
    }

    /**
     * Refreshes the session after [requestToken] was refused. When another caller has already
     * replaced that token, the new one is used without a second refresh.
     */
    suspend fun refreshAccessTokenFor(requestToken: String?): Boolean = refreshMutex.withLock {
        val now = currentAccessToken
        if (!now.isNullOrBlank() && now != requestToken) return@withLock true
        performRefresh()
    }

    suspend fun refreshAccessToken(): Boolean = refreshAccessTokenFor(currentAccessToken)

    // ─── Requests ────────────────────────────────────────────────────────────────

    /**
     * apikey, a bearer (the user's token when [forceAuth] and a session exist, else the key), a
     * JSON body, without a session the portal client's code, and, for table inserts, the upsert
     * preference so a re-posted row replaces the old.
     */
    fun buildRequest(url: String, method: String, jsonBody: String?, forceAuth: Boolean): Request.Builder {
        val bearer = if (forceAuth) currentAccessToken?.takeIf { it.isNotBlank() } ?: SUPABASE_KEY else SUPABASE_KEY
        val body = jsonBody?.toRequestBody(JSON_MEDIA_TYPE)
            ?: if (method == "POST" || method == "PUT" || method == "PATCH") "".toRequestBody(JSON_MEDIA_TYPE) else null
        val builder = Request.Builder()
            .url(url)
            .addHeader("apikey", SUPABASE_KEY)
            .addHeader("Authorization", "Bearer $bearer")
            .method(method, body)
        if (jsonBody != null) builder.addHeader("Content-Type", "application/json")
        // A portal client has no session: its code tells the server whose workspace it may read.
        if (currentAccessToken.isNullOrBlank()) portalClientCodeProvider?.invoke()?.takeIf { it.isNotBlank() }
            ?.let { builder.addHeader("x-client-code", encodeUrl(it)) }
        if (method == "POST" && url.startsWith(SUPABASE_URL) && !url.contains("/rpc/")) {
            builder.addHeader("Prefer", "resolution=merge-duplicates")
        }
        return builder
    }

    fun escapeJson(s: String): String {
        val sb = StringBuilder(s.length + 16)
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.toString()
    }

    /** Receiver form of [escapeJson], for `value.escapeJson()` inside the extension files. */
    @JvmName("escapeJsonReceiver")
    fun String.escapeJson(): String = escapeJson(this)

    fun encodeUrl(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** The object path inside bucket "media" of a storage URL, or "" for any other URL. */
    fun extractBucketPath(url: String): String {
        val marker = listOf("/object/public/media/", "/object/media/").firstOrNull { url.contains(it) } ?: return ""
        return url.substringAfter(marker).substringBefore('?')
    }

    /** Signs a media path for a portal client, who has no session; null when refused. */
    suspend fun signForPortal(clientCode: String, bucketPath: String): String? = withContext(Dispatchers.IO) {
        if (!isSupabaseConfigured()) return@withContext null
        val url = "$BASE_STORAGE_URL/rest/v1/rpc/sign_portal_media"
        val json = """{"p_client_code": "${escapeJson(clientCode)}", "p_path": "${escapeJson(bucketPath)}"}"""
        try {
            client.newCall(buildRequest(url, "POST", json, false).build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val signed = JSONObject(response.body?.string() ?: "{}").optString("signedURL")
                if (signed.isBlank()) null else "$BASE_STORAGE_URL/storage/v1$signed"
            }
        } catch (e: Exception) {
            Log.e(TAG, "signForPortal failed", e)
            null
        }
    }

    /** Passes the PLAN_* code in a refused write's body on as a [PlanBlock]. */
    fun notePlanRefusal(body: String?) {
        val code = body?.let { Regex("PLAN_[A-Z_]+").find(it)?.value } ?: return
        val block = PlanBlock.fromServer(code) ?: return
        Log.w(TAG, "Write refused by plan: $code")
        _planRefusals.tryEmit(block)
    }

    // ─── Workspace fetch ─────────────────────────────────────────────────────────

    suspend fun fetchWorkspaceDataLocked(
        syncCode: String,
        onUserFetched: suspend (UserEntity) -> Unit,
        onTaskFetched: suspend (TaskEntity) -> Unit,
        onChatFetched: suspend (ChatMessageEntity) -> Unit,
        onNotificationFetched: suspend (AppNotificationEntity) -> Unit,
        onMediaFetched: suspend (MediaEntity) -> Unit,
        onClientFetched: suspend (ClientEntity) -> Unit,
        onGroupFetched: suspend (ChatGroupEntity) -> Unit,
        onMemberFetched: suspend (GroupMemberEntity) -> Unit,
        onTextMessageFetched: suspend (TextMessageEntity) -> Unit,
        onPollFetched: suspend (PollEntity) -> Unit,
        onReactionFetched: suspend (MessageReactionEntity) -> Unit,
        onSyncError: suspend (String) -> Unit,
        language: String
    ): SyncResult = withContext(Dispatchers.IO.limitedParallelism(1)) {
        // The rows' callbacks never run in parallel (one thread at a time), and supervisorScope
        // returns only when all have finished, so callers read complete results; a failing row
        // leaves the others running.
        supervisorScope {
            WorkspaceTablesFetcher(
                syncCode, onSyncError, language, onUserFetched, onTaskFetched, onMediaFetched, onChatFetched,
                onClientFetched, onNotificationFetched, onGroupFetched, onMemberFetched, onTextMessageFetched,
                onPollFetched, onReactionFetched
            ).invoke(this)
        }
    }

    // ─── Realtime ────────────────────────────────────────────────────────────────

    private fun realtimeUrl(): String =
        BASE_STORAGE_URL.replaceFirst("http", "ws") + "/realtime/v1/websocket?apikey=${encodeUrl(SUPABASE_KEY)}&vsn=1.0.0"

    /** Hands a socket's failure and close on only while it is still the current one. */
    private class CurrentSocketListener(
        private val delegate: WebSocketListener,
        private val isCurrent: () -> Boolean
    ) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = delegate.onOpen(webSocket, response)
        override fun onMessage(webSocket: WebSocket, text: String) = delegate.onMessage(webSocket, text)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (isCurrent()) delegate.onFailure(webSocket, t, response)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (isCurrent()) delegate.onClosed(webSocket, code, reason)
        }
    }

    /**
     * Opens the workspace-changes socket for [syncCode]. Callbacks not passed keep their last
     * value, so a reconnect with the code alone keeps delivering to the same places.
     */
    fun startRealtimeSync(
        syncCode: String,
        onUserFetched: ((UserEntity) -> Unit)? = lastOnUserFetched,
        onUserDeleted: ((String) -> Unit)? = lastOnUserDeleted,
        onTaskFetched: ((TaskEntity) -> Unit)? = lastOnTaskFetched,
        onTaskDeleted: ((String) -> Unit)? = lastOnTaskDeleted,
        onChatFetched: ((ChatMessageEntity) -> Unit)? = lastOnChatFetched,
        onChatDeleted: ((String) -> Unit)? = lastOnChatDeleted,
        onNotificationFetched: ((AppNotificationEntity) -> Unit)? = lastOnNotificationFetched,
        onPollFetched: ((PollEntity) -> Unit)? = lastOnPollFetched,
        onPollDeleted: ((String) -> Unit)? = lastOnPollDeleted,
        onMediaFetched: ((MediaEntity) -> Unit)? = lastOnMediaFetched,
        onMediaDeleted: ((String) -> Unit)? = lastOnMediaDeleted,
        onReactionFetched: ((MessageReactionEntity) -> Unit)? = lastOnReactionFetched,
        onReactionRemoved: ((String, String) -> Unit)? = lastOnReactionRemoved
    ) {
        if (!isSupabaseConfigured() || syncCode.isBlank()) return
        lastSyncCode = syncCode
        lastOnUserFetched = onUserFetched
        lastOnUserDeleted = onUserDeleted
        lastOnTaskFetched = onTaskFetched
        lastOnTaskDeleted = onTaskDeleted
        lastOnChatFetched = onChatFetched
        lastOnChatDeleted = onChatDeleted
        lastOnNotificationFetched = onNotificationFetched
        lastOnPollFetched = onPollFetched
        lastOnPollDeleted = onPollDeleted
        lastOnMediaFetched = onMediaFetched
        lastOnMediaDeleted = onMediaDeleted
        lastOnReactionFetched = onReactionFetched
        lastOnReactionRemoved = onReactionRemoved
        shouldReconnectRealtime = true

        synchronized(this) {
            val old = activeWebSocket
            val generation = ++realtimeGeneration
            val listener = CurrentSocketListener(RealtimeSyncListener(syncCode)) { generation == realtimeGeneration }
            activeWebSocket = client.newWebSocket(Request.Builder().url(realtimeUrl()).build(), listener)
            old?.close(1000, null)
            if (realtimeHeartbeat?.isActive != true) {
                realtimeHeartbeat = realtimeScope.launch { runRealtimeSyncHeartbeat() }
            }
        }
    }

    fun stopRealtimeListeners() {
        shouldReconnectRealtime = false
        synchronized(this) {
            realtimeGeneration++
            realtimeHeartbeat?.cancel()
            realtimeHeartbeat = null
            activeWebSocket?.close(1000, null)
            activeWebSocket = null
        }
    }

    /** Opens the text-message socket; each new message goes to [onMessage]. */
    fun listenForNewMessages(onMessage: (TextMessageEntity) -> Unit) {
        if (!isSupabaseConfigured()) return
        lastOnMessageReceived = onMessage
        shouldReconnectMessages = true
        synchronized(this) {
            val old = messageWebSocket
            val generation = ++messageGeneration
            val token = currentAccessToken?.takeIf { it.isNotBlank() } ?: SUPABASE_KEY
            val listener = CurrentSocketListener(MessageWebSocketListener(token)) { generation == messageGeneration }
            messageWebSocket = client.newWebSocket(Request.Builder().url(realtimeUrl()).build(), listener)
            old?.close(1000, null)
            if (messageHeartbeat?.isActive != true) {
                messageHeartbeat = realtimeScope.launch { heartbeatLoop() }
            }
        }
    }

    fun unsubscribeNewMessages() {
        shouldReconnectMessages = false
        synchronized(this) {
            messageGeneration++
            messageHeartbeat?.cancel()
            messageHeartbeat = null
            messageWebSocket?.close(1000, null)
            messageWebSocket = null
        }
    }
}
