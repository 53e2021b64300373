/*
 * Holds the app's signed-in state, settings and per-screen data as StateFlows, and carries out the
 * actions the screens call. Construction restores a saved team or client session from
 * SharedPreferences, then a collector on the current user starts or cancels the text-message sync
 * and runs onCurrentUserChanged each time the user changes. Most lists are Room flows from the
 * repository, combined with the current user or client session and held with stateIn so their
 * value is always readable. Most actions write Room first, then call CloudSyncManager, and show a
 * toast when the server call fails. runWorkspaceSync pulls the whole workspace through callbacks
 * and then deletes local rows the server no longer lists.
 */
package com.example.ui

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Patterns
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.example.MainActivity
import com.example.R
import com.example.data.local.AppDatabase
import com.example.data.local.AppNotificationEntity
import com.example.data.local.ChatMessageEntity
import com.example.data.local.ClientEntity
import com.example.data.local.MediaEntity
import com.example.data.local.MessageReactionEntity
import com.example.data.local.PollEntity
import com.example.data.local.TaskEntity
import com.example.data.local.TextMessageEntity
import com.example.data.local.UserEntity
import com.example.data.repository.StudioRepository
import com.example.util.CloudSyncManager
import com.example.util.DisplayNames
import com.example.util.DismissedNotifications
import com.example.util.PlanAction
import com.example.util.PlanBlock
import com.example.util.PlanProduct
import com.example.util.PlanStatus
import com.example.util.Roles
import com.example.util.UploadWorker
import com.example.util.StoreBilling
import com.example.util.StoreConfig
import com.example.util.authenticateUser
import com.example.util.canJoinWorkspace
import com.example.util.checkWorkspaceName
import com.example.util.claimWorkspaceMembership
import com.example.util.createMyWorkspace
import com.example.util.deleteFileFromStorage
import com.example.util.deleteGroup
import com.example.util.deleteMedia
import com.example.util.deletePoll
import com.example.util.deleteTask
import com.example.util.fetchUserByEmail
import com.example.util.fetchWorkspaceData
import com.example.util.fetchWorkspacePlan
import com.example.util.pushNotification
import com.example.util.pushPoll
import com.example.util.removeGroupMember
import com.example.util.removeMessageReactionRequest
import com.example.util.setMessageReaction
import com.example.util.signUpUser
import com.example.util.createWorkspaceInvite
import com.example.util.deleteClient
import com.example.util.deleteUser
import com.example.util.deleteWorkspaceCompletely
import com.example.util.deleteWorkspaceInvite
import com.example.util.fetchWorkspaceClients
import com.example.util.fetchWorkspaceInvites
import com.example.util.fetchWorkspaceMembers
import com.example.util.isAppOwner
import com.example.util.listAllWorkspaces
import com.example.util.ownerCreateWorkspace
import com.example.util.pushClient
import com.example.util.rotateClientCodeRequest
import com.example.util.switchWorkspace
import com.example.util.updateUserRole
import com.example.widget.LumiVoxWidgetProvider
import com.example.util.verifyStorePurchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlinx.coroutines.sync.Mutex
import java.util.Collections
import java.util.UUID

/**
 * The app's single view model: session, settings, sync and the state every screen reads. Most
 * action bodies live in the extension files beside it in this package.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    // Built the way SyncWorker builds it.
    val repository: StudioRepository = AppDatabase.getDatabase(app).let { db ->
        StudioRepository(
            db.userDao(), db.taskDao(), db.chatDao(), db.notificationDao(),
            db.mediaDao(), db.clientDao(), db.pollDao(), db.groupDao(), db.reactionDao()
        )
    }

    // Settings and the keys the widget reads live in "studio_settings"; SyncWorker reads the
    // session from "auto_login_prefs".
    val prefs: SharedPreferences = app.getSharedPreferences("studio_settings", Context.MODE_PRIVATE)
    /**
     * Holds only the email and workspace code of a team session; logout clears this whole file,
     * while studio_settings keeps a copy of the same keys next to the settings.
     */
    private val autoLoginPrefs: SharedPreferences =
        app.getSharedPreferences("auto_login_prefs", Context.MODE_PRIVATE)

    /**
     * Wall-clock time in epoch milliseconds when this view model was built; nothing in this class
     * reads it.
     */
    val viewModelStartTime = System.currentTimeMillis()
    // A key counts as dismissed when DismissedNotifications saved it, so dismissals outlast a relaunch.
    val dismissedNotificationKeys: MutableSet<String> = object : MutableSet<String> by Collections.synchronizedSet(mutableSetOf()) {
        // Only contains is overridden: add, addAll, remove, size and iteration go to the in-memory
        // synchronized set, but a membership check is answered only by
        // DismissedNotifications.isDismissed, so a key added here and never saved there does not
        // count as contained.
        override fun contains(element: String) = DismissedNotifications.isDismissed(app, element)
    }
    /**
     * Plain vars rather than flows, so writing them does not notify any screen; they start as 0
     * and null.
     */
    var lastSyncErrorTime = 0L
    var lastSyncErrorMsg: String? = null

    /**
     * Screen names are plain strings; this class itself sets "splash" here, "home" in enterHome
     * and "login" on either logout, and navigateTo accepts any string.
     */
    internal val _currentScreen = MutableStateFlow("splash")
    val currentScreen: StateFlow<String> = _currentScreen
    internal val _currentUser = MutableStateFlow<UserEntity?>(null)
    val currentUser: StateFlow<UserEntity?> = _currentUser
    internal val _currentClientSession = MutableStateFlow<ClientEntity?>(null)
    val currentClientSession: StateFlow<ClientEntity?> = _currentClientSession

    /**
     * getString can return null, so the elvis keeps the flow non-null; "system" is both the
     * default and the fallback.
     */
    private val _themeMode = MutableStateFlow(prefs.getString("theme_mode", "system") ?: "system")
    val themeMode: StateFlow<String> = _themeMode
    private val _fontScale = MutableStateFlow(prefs.getFloat("font_scale", 1f))
    val fontScale: StateFlow<Float> = _fontScale
    /**
     * fa() compares this value with "FA" exactly, so any other stored value makes every message
     * built here English.
     */
    internal val _appLanguage = MutableStateFlow(prefs.getString("app_language", "FA") ?: "FA")
    val appLanguage: StateFlow<String> = _appLanguage

    /**
     * A non-null message means the access-denied notice is showing; dismissAccessDenied sets it
     * back to null.
     */
    private val _accessDeniedMessage = MutableStateFlow<String?>(null)
    val accessDeniedMessage: StateFlow<String?> = _accessDeniedMessage
    private val _isIntroReplaying = MutableStateFlow(false)
    val isIntroReplaying: StateFlow<Boolean> = _isIntroReplaying
    /**
     * A non-null block shows the plan prompt; it is set by a server refusal, by uploadMedia,
     * inviteMember and addClient, and cleared by dismissPlanPrompt, openPlans and logout.
     */
    internal val _planPrompt = MutableStateFlow<PlanBlock?>(null)
    val planPrompt: StateFlow<PlanBlock?> = _planPrompt
    /**
     * Null until refreshPlan's first successful fetch; while it is null the blockFor checks in
     * uploadMedia, inviteMember and addClient yield no block, so only the server can refuse.
     */
    internal val _planStatus = MutableStateFlow<PlanStatus?>(null)
    val planStatus: StateFlow<PlanStatus?> = _planStatus

    /**
     * True only while runWorkspaceSync holds syncLock; the finally block resets it even when the
     * sync throws.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing
    private val _isManualRefreshing = MutableStateFlow(false)
    val isManualRefreshing: StateFlow<Boolean> = _isManualRefreshing
    /**
     * Lets the extension files read and write the flow as a plain Boolean; triggerWorkspaceSync
     * sets it back to false when its sync job returns, and nothing in this class sets it to true.
     */
    var manualRefreshing: Boolean
        get() = _isManualRefreshing.value
        set(value) { _isManualRefreshing.value = value }

    internal val _isAdminModeUnlocked = MutableStateFlow(false)
    val isAdminModeUnlocked: StateFlow<Boolean> = _isAdminModeUnlocked
    /**
     * "All" is the shared conversation; openChat also stores member emails and "GROUP_" ids here.
     */
    internal val _activeChatReceiver = MutableStateFlow("All")
    /**
     * Non-null only while a group conversation is open; openChat derives it from the receiver.
     */
    internal val _activeGroupChatId = MutableStateFlow<String?>(null)
    internal val _currentTab = MutableStateFlow(0)
    /**
     * False until setAppInForeground reports the foreground state.
     */
    internal val _isAppInForeground = MutableStateFlow(false)

    /**
     * Read at call time, not a flow, so a screen that uses it does not update by itself when the
     * role changes.
     */
    val isAdmin: Boolean get() = Roles.isAdmin(_currentUser.value?.role)

    /**
     * Eagerly starts collecting at once and keeps collecting for the view model's life, so
     * notifications.value already holds the table when clearNotifications reads it.
     */
    val notifications: StateFlow<List<AppNotificationEntity>> =
        repository.allNotifications.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // One-shot events: a buffered channel keeps an event until the container collects it.
    private val openNotificationsChannel = Channel<Unit>(Channel.CONFLATED)
    /**
     * A CONFLATED channel keeps at most one pending Unit, so several triggers before the container
     * collects arrive as one event; receiveAsFlow hands each event to a single collector.
     */
    val openNotificationsEvent: Flow<Unit> = openNotificationsChannel.receiveAsFlow()
    private val openPlansChannel = Channel<Unit>(Channel.CONFLATED)
    /**
     * Same conflated one-shot pattern as the notifications event; openPlans is its only sender
     * here.
     */
    val openPlansEvent: Flow<Unit> = openPlansChannel.receiveAsFlow()
    /**
     * No replay: an emit while nobody collects is lost, and the one-slot buffer lets tryEmit
     * succeed without suspending while a collector is busy.
     */
    val triggerSendNotificationEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val triggerAddTaskEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val triggerCreatePollEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val triggerCreateGroupEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Kept so triggerWorkspaceSync can tell whether its previous sync job is still running.
     */
    private var syncJob: Job? = null
    /**
     * Only tryLock is used on it, so a caller that finds a sync in progress returns at once
     * instead of waiting.
     */
    private val syncLock = Mutex()
    /**
     * The running text-message sync for the current user, cancelled and replaced whenever the user
     * changes.
     */
    private var textSyncJob: Job? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block runs
     * before the flows declared further down are built; restoreSession goes first so the user
     * collector's first value is the restored session.
     */
    init {
        restoreSession()
        // Each emission of the users table builds a new CurrentUserRefresher and invokes it with
        // the whole list.
        viewModelScope.launch { repository.allUsers.collect { CurrentUserRefresher(this@MainViewModel)(it) } }
        // Only a true value runs the session-expired notifier; false emissions are ignored.
        viewModelScope.launch { CloudSyncManager.sessionExpired.collect { if (it) SessionExpiredNotifier(this@MainViewModel)() } }
        viewModelScope.launch { CloudSyncManager.planRefusals.collect { onPlanRefused(it) } }
        viewModelScope.launch {
            // A StateFlow delivers its current value first and then only changes that are not
            // equal to the last one, so reassigning an equal user does not restart the text sync.
            _currentUser.collect { user ->
                textSyncJob?.cancel()
                textSyncJob = null
                if (user != null && user.workspaceSyncCode.isNotEmpty()) {
                    // this is the outer launch's scope, so the new job is a child of this
                    // collector's coroutine and ends with the view model.
                    textSyncJob = launch { startTextMessageSync(this) }
                }
                // Runs for every change, including null on logout, after the text-sync job has
                // been replaced.
                onCurrentUserChanged(user)
            }
        }
    }

    /** Puts the saved team session or client session back, so the splash skips the login screen. */
    private fun restoreSession() {
        // A team session needs both email and workspace code in auto_login_prefs; name and role
        // come from studio_settings instead.
        val email = autoLoginPrefs.getString("auto_email", "").orEmpty()
        val code = autoLoginPrefs.getString("auto_code", "").orEmpty()
        if (email.isNotBlank() && code.isNotBlank()) {
            // Rebuilt from the saved fields alone; a missing role falls back to Roles.TEAM before
            // normalizing.
            _currentUser.value = UserEntity(
                email = email,
                displayName = prefs.getString("auto_name", "").orEmpty(),
                workspaceSyncCode = code,
                role = Roles.normalize(prefs.getString("auto_role", Roles.TEAM))
            )
            // A team session wins, so saved client keys are not restored alongside it.
            return
        }
        // The client session lives only in studio_settings; its workspace code may come back
        // empty, which runWorkspaceSync then skips.
        val clientCode = prefs.getString("client_code", "").orEmpty()
        if (clientCode.isNotBlank()) {
            _currentClientSession.value = ClientEntity(
                clientCode = clientCode,
                clientName = prefs.getString("client_name", "").orEmpty(),
                workspaceSyncCode = prefs.getString("client_workspace", "").orEmpty()
            )
        }
    }

    /** Saves the signed-in user where SyncWorker and the widget read it. */
    private fun saveSession(user: UserEntity) {
        // Email and code go to both files, while name and role go only to studio_settings; apply
        // writes in the background, so the in-memory prefs see the values at once.
        autoLoginPrefs.edit()
            .putString("auto_email", user.email)
            .putString("auto_code", user.workspaceSyncCode)
            .apply()
        prefs.edit()
            .putString("auto_email", user.email)
            .putString("auto_name", user.displayName)
            .putString("auto_role", user.role)
            .putString("auto_code", user.workspaceSyncCode)
            .apply()
    }

    /**
     * The user row is inserted before the session is saved and published, so screens that look the
     * user up in Room find it once home shows.
     */
    private suspend fun enterHome(user: UserEntity) {
        repository.insertUser(user)
        saveSession(user)
        // Signing in as a team member ends any open client-portal session.
        _currentClientSession.value = null
        // Setting the user fires the init collector (text sync and onCurrentUserChanged) before
        // the screen switches to home.
        _currentUser.value = user
        _currentScreen.value = "home"
        refreshWidget()
    }

    // ---- Login flows; each result callback gets (success, message). ----

    fun login(email: String, password: String, onResult: (Boolean, String) -> Unit) {
        val mail = email.trim().lowercase()
        // The blank check answers synchronously on the caller's thread, before any coroutine
        // starts.
        if (mail.isBlank() || password.isBlank()) return onResult(false, fieldsRequiredMessage())
        viewModelScope.launch {
            // A null result means the sign-in succeeded; any string is the error shown to the
            // user.
            val error = CloudSyncManager.authenticateUser(mail, password)
            if (error != null) return@launch onResult(false, error)
            val user = fetchUserByEmail(mail, "")
            // Signing in is not enough: an account with no row or with a blank workspace code is
            // turned away.
            if (user == null || user.workspaceSyncCode.isBlank()) {
                return@launch onResult(false, noWorkspaceMessage())
            }
            // Runs before enterHome, so the restored user is pushed before the local session is
            // written.
            pushRestoredUser(user.workspaceSyncCode, user)
            enterHome(user)
            // Success reports an empty message; every failure path reports a readable message
            // instead.
            onResult(true, "")
        }
    }

    /**
     * Signs up, then either creates the workspace [workspaceCode] (live-checked by the name field)
     * or joins it through the invite the server holds for this email.
     */
    fun signUp(
        email: String,
        password: String,
        displayName: String,
        workspaceCode: String,
        createWorkspace: Boolean,
        avatarId: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // Both email and workspace code are normalized to trimmed lowercase, so "Studio " becomes
        // "studio".
        val mail = email.trim().lowercase()
        val code = workspaceCode.trim().lowercase()
        if (mail.isBlank() || password.isBlank() || displayName.isBlank() || code.isBlank()) {
            return onResult(false, fieldsRequiredMessage())
        }
        viewModelScope.launch {
            // Name availability or the invite is checked before the account exists, so a taken
            // name or missing invite refuses the sign-up without creating an account.
            if (createWorkspace) {
                val check = CloudSyncManager.checkWorkspaceName(code)
                if (!check.available) return@launch onResult(false, workspaceNameMessage(check.reason))
            } else if (!CloudSyncManager.canJoinWorkspace(mail, code)) {
                return@launch onResult(false, notInvitedMessage())
            }
            // Null means the account was created; any string is the error shown.
            val error = signUpUser(mail, password)
            if (error != null) return@launch onResult(false, error)
            // If sign-up left no access token, the code signs in explicitly; an error from that
            // sign-in aborts the flow.
            if (CloudSyncManager.currentAccessToken.isNullOrBlank()) {
                CloudSyncManager.authenticateUser(mail, password)?.let { return@launch onResult(false, it) }
            }
            // The creator of a workspace becomes ADMIN; a joiner gets the role the server returns
            // with the claim.
            val role = if (createWorkspace) {
                val created = CloudSyncManager.createMyWorkspace(code, displayName, avatarId)
                // The name can still be taken between the check and the create, so the create's
                // own reason is shown when it fails.
                if (!created.ok) return@launch onResult(false, workspaceNameMessage(created.reason))
                Roles.ADMIN
            } else {
                val claim = CloudSyncManager.claimWorkspaceMembership(code)
                if (!claim.allowed) return@launch onResult(false, notInvitedMessage())
                claim.role
            }
            // The chosen avatar id is stored in profilePhotoUrl, and the account is marked
            // verified.
            val user = UserEntity(
                email = mail,
                displayName = displayName.trim(),
                profilePhotoUrl = avatarId,
                isVerified = true,
                workspaceSyncCode = code,
                role = role
            )
            // The new user is pushed to the workspace before enterHome saves the session and opens
            // home.
            pushSignedUpUser(code, user)
            enterHome(user)
            onResult(true, "")
        }
    }

    /**
     * Only a blank code is refused here; the code is passed on untrimmed and performClientLogin
     * reports the rest through onError.
     */
    fun clientLogin(code: String, onResult: (Boolean, String) -> Unit) {
        if (code.isBlank()) return onResult(false, fieldsRequiredMessage())
        viewModelScope.launch {
            performClientLogin(code, onSuccess = { onResult(true, "") }, onError = { onResult(false, it) })
        }
    }

    /**
     * A suspend pass-through so the name field can check availability as the user types.
     */
    suspend fun checkWorkspaceName(name: String): CloudSyncManager.WorkspaceNameCheck =
        CloudSyncManager.checkWorkspaceName(name)

    /**
     * Every message helper below picks Persian or English through this check at the moment it is
     * called.
     */
    private fun fa() = _appLanguage.value == "FA"
    private fun fieldsRequiredMessage() =
        if (fa()) "لطفاً همه فیلدها را پر کنید." else "Please fill in all fields."
    private fun noWorkspaceMessage() =
        if (fa()) "این حساب عضو هیچ فضای کاری نیست." else "This account is not a member of any workspace."
    private fun notInvitedMessage() =
        if (fa()) "این ایمیل به این فضای کاری دعوت نشده است." else "This email is not invited to this workspace."
    /**
     * The reason from the name check or the create goes to WorkspaceNames.message, which picks the
     * text for it.
     */
    private fun workspaceNameMessage(reason: String?) =
        com.example.util.WorkspaceNames.message(reason, fa())

    // ---- Navigation and settings ----

    fun setAppInForeground(value: Boolean) { _isAppInForeground.value = value }
    /**
     * No validation: any string becomes the current screen.
     */
    fun navigateTo(screen: String) { _currentScreen.value = screen }
    fun setCurrentTab(tab: Int) { _currentTab.value = tab }
    fun setActiveChatReceiver(receiver: String) { _activeChatReceiver.value = receiver }
    fun setActiveGroupChatId(id: String?) { _activeGroupChatId.value = id }
    /**
     * trySend on a conflated channel does not suspend, and a second call before collection merges
     * with the first.
     */
    fun triggerOpenNotifications() { openNotificationsChannel.trySend(Unit) }
    /**
     * Only persisted; there is no flow for it here, so nothing on screen reacts to the write.
     */
    fun markIntroPlayed() { prefs.edit().putBoolean("intro_played", true).apply() }
    fun stopIntroReplay() { _isIntroReplaying.value = false }
    fun showAccessDenied(message: String) { _accessDeniedMessage.value = message }
    fun dismissAccessDenied() { _accessDeniedMessage.value = null }
    fun dismissPlanPrompt() { _planPrompt.value = null }
    /**
     * The prompt is closed before the event is sent, so the plans screen does not open under a
     * still-visible prompt.
     */
    fun openPlans() {
        _planPrompt.value = null
        openPlansChannel.trySend(Unit)
    }

    /** A write the server refused for the plan: reload the plan and prompt. */
    private fun onPlanRefused(block: PlanBlock) {
        // The prompt shows at once with the refusal's block, while the fresh plan loads in the
        // background.
        _planPrompt.value = block
        refreshPlan()
    }

    /**
     * Each call launches its own fetch; when two overlap, the one that finishes last sets the
     * status.
     */
    fun refreshPlan() {
        viewModelScope.launch {
            // A failed fetch or a status that does not parse leaves the previous status in place
            // rather than clearing it.
            val raw = CloudSyncManager.fetchWorkspacePlan() ?: return@launch
            PlanStatus.parse(raw)?.let { _planStatus.value = it }
        }
    }

    // ---- Helpers the extension files call ----

    /** Runs [block] up to three times, waiting a little longer after each failure. */
    suspend fun pushWithRetry(block: suspend () -> Boolean): Boolean {
        // Three attempts: after the first failure it waits 1000 ms, after the second 2000 ms, and
        // after the third it returns false without waiting, so a total failure takes about 3
        // seconds of delay.
        repeat(3) { attempt ->
            if (runCatching { block() }.getOrDefault(false)) return true
            if (attempt < 2) delay(1000L * (attempt + 1))
        }
        return false
    }

    fun showSyncErrorToast() {
        syncResultToastBlock(
            if (fa()) "همگام‌سازی با ابر ناموفق بود. تغییرات روی این دستگاه ذخیره شد."
            else "Cloud sync failed. Your change is saved on this device."
        )
    }

    fun showSyncError(errorMsg: String) = syncResultToastBlock(errorMsg)

    /**
     * Rate limiting takes priority over the language choice, giving four possible messages.
     */
    fun showClientActionError(rateLimited: Boolean) {
        val msg = when {
            rateLimited && fa() -> "درخواست‌های زیادی فرستادید. کمی بعد دوباره امتحان کنید."
            rateLimited -> "Too many requests. Please try again shortly."
            fa() -> "انجام نشد. دوباره امتحان کنید."
            else -> "That didn't go through. Please try again."
        }
        // A Toast must be shown from a thread with a Looper, so the message is posted to the main
        // dispatcher whatever thread the caller is on.
        viewModelScope.launch(Dispatchers.Main) {
            Toast.makeText(getApplication(), msg, Toast.LENGTH_LONG).show()
        }
    }

    /** Posts a system notification that opens the notifications tab when tapped. */
    fun sendSystemNotification(title: String, message: String) {
        val context = getApplication<Application>()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8.0; creating one that already exists keeps one channel
        // and updates its name, so its label follows the current language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL, if (fa()) "اعلان‌ها" else "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity at the top of its task, and the
        // OPEN_NOTIFICATIONS extra tells it to open the notifications tab.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("OPEN_NOTIFICATIONS", true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with UPDATE_CURRENT makes every notification share one PendingIntent,
        // whose extras the latest call replaces; FLAG_IMMUTABLE is required from Android 12.
        val pending = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_shutter)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The id comes from the joined text, so a repeat of the same title and message replaces
        // the earlier notification; ("A", "BC") and ("AB", "C") both hash "ABC" and share an id.
        manager.notify((title + message).hashCode(), notification)
    }

    /** Creates a placeholder user so rows that name this email can show a name. */
    suspend fun ensureUserExists(email: String) = repository.ensureUserExists(email)

    /**
     * A pass-through: incoming chat rows go straight to the repository.
     */
    suspend fun handleIncomingChat(chat: ChatMessageEntity) = repository.insertChatMessage(chat)
    suspend fun handleIncomingTextMessage(msg: TextMessageEntity) = processIncomingTextMessage(msg)

    // ---- Realtime callbacks (onCurrentUserChanged) over their written bodies ----

    internal suspend fun saveSyncedUser(user: UserEntity) = UserMerger(this, user)()
    internal suspend fun deleteSyncedUser(email: String) = deleteLocalUser(email)
    /**
     * The widget is redrawn after a synced task change, since it reads the tasks.
     */
    internal suspend fun saveSyncedTask(task: TaskEntity) = insertTaskWithUsers(task).also { refreshWidget() }
    internal suspend fun deleteSyncedTask(taskId: String) = deleteTaskAction(this, taskId).also { refreshWidget() }
    internal suspend fun saveSyncedChatMessage(msg: ChatMessageEntity) = handleIncomingChatAction(this, msg)
    internal suspend fun deleteSyncedChatMessage(id: String) = deleteChatAction(this, id)
    internal suspend fun saveSyncedNotification(n: AppNotificationEntity) = showNotificationAction(n, this)
    internal suspend fun saveSyncedPoll(poll: PollEntity) = insertPollAction(this, poll)
    internal suspend fun deleteSyncedPoll(pollId: String) = deletePollAction(this, pollId)
    internal suspend fun saveSyncedMedia(media: MediaEntity) = MediaInserter(this, media)()
    internal suspend fun deleteSyncedMedia(mediaId: String) = MediaDeleter(this, mediaId)()
    internal suspend fun saveSyncedReaction(reaction: MessageReactionEntity) = ReactionUpserter(this, reaction)()
    internal suspend fun deleteSyncedReaction(messageId: String, email: String) = ReactionDeleter(this, messageId, email)()

    // ---- Sync ----

    fun triggerWorkspaceSync(silent: Boolean = false) {
        // While a triggered sync is still running, further triggers are ignored rather than
        // queued.
        if (syncJob?.isActive == true) return
        // Its silent default is false, unlike runWorkspaceSync's true, so a sync started from here
        // reports errors unless told otherwise.
        syncJob = viewModelScope.launch {
            runWorkspaceSync(silent)
            // Clears the pull-to-refresh flag even when runWorkspaceSync returned early for a
            // missing code or a held lock.
            manualRefreshing = false
        }
    }

    /**
     * Pulls the workspace into Room through the sync callbacks, then removes local rows the
     * server no longer has, as SyncWorker does.
     */
    suspend fun runWorkspaceSync(silent: Boolean = true) {
        // A team user's code comes first, then a client session's; with neither, no sync runs and
        // _isSyncing is never touched.
        val code = _currentUser.value?.workspaceSyncCode?.takeIf { it.isNotBlank() }
            ?: _currentClientSession.value?.workspaceSyncCode?.takeIf { it.isNotBlank() }
            ?: return
        // One sync at a time: a second caller returns while the first one runs.
        if (!syncLock.tryLock()) return
        _isSyncing.value = true
        try {
            // These sets collect the ids the server returned during this fetch; the pruning below
            // treats anything missing from them as gone.
            val userEmails = mutableSetOf<String>()
            val taskIds = mutableSetOf<String>()
            val mediaIds = mutableSetOf<String>()
            val clientCodes = mutableSetOf<String>()
            val groupIds = mutableSetOf<String>()
            val pollIds = mutableSetOf<String>()
            // Every row arrives through these callbacks while the fetch runs; the returned result
            // only says which categories finished.
            val result = CloudSyncManager.fetchWorkspaceData(
                syncCode = code,
                projectId = "default",
                onUserFetched = { syncResultUserBlock(userEmails, it) },
                onTaskFetched = { syncTask(it, taskIds) },
                onChatFetched = { onChatSynced(it) },
                onNotificationFetched = { insertNotificationIfNew(it) },
                onMediaFetched = { syncMedia(it, mediaIds) },
                onClientFetched = { syncClient(it, clientCodes) },
                onGroupFetched = { insertSyncedGroup(it, groupIds) },
                onMemberFetched = { insertSyncedMember(it) },
                onTextMessageFetched = { insertSyncedTextMessage(it) },
                onPollFetched = { syncResultPollBlock(pollIds, it) },
                onReactionFetched = { syncResultReactionBlock(it) },
                onSyncError = { reportSyncError(it, silent) },
                language = _appLanguage.value
            )
            // Local tasks and media less than a minute old survive pruning, so a row created here
            // whose push has not reached the server yet is kept: a task stamped 30_000 ms ago is
            // kept, while one stamped 90_000 ms ago and unknown to the server is deleted.
            val grace = 60_000L
            val now = System.currentTimeMillis()
            // Each category is pruned only when its own fetch succeeded, so a failed fetch, with
            // its empty id set, does not wipe the local rows.
            if (result.tasksSucceeded) {
                repository.getLocalTasksList().forEach {
                    if (it.workspaceSyncCode == code && it.id !in taskIds && now - it.timestamp >= grace) repository.deleteTaskById(it.id)
                }
            }
            if (result.usersSucceeded) {
                // The signed-in user and the "system" row are never pruned; users are not filtered
                // by workspace code and get no grace period.
                val me = _currentUser.value?.email
                repository.getLocalUsersList().forEach {
                    if (it.email != me && it.email != "system" && it.email !in userEmails) repository.deleteUser(it)
                }
            }
            if (result.mediaSucceeded) {
                // first() takes one snapshot of the media flow rather than collecting it.
                repository.getAllMedia().first().forEach {
                    if (it.workspaceSyncCode == code && it.id !in mediaIds && now - it.timestamp >= grace) repository.deleteMedia(it)
                }
            }
            if (result.clientsSucceeded) {
                repository.getLocalClientsList().forEach {
                    // Clients are pruned by code within this workspace only, with no grace period.
                    if (it.workspaceSyncCode == code && it.clientCode !in clientCodes) repository.deleteClient(it)
                }
            }
            // After pruning, the widget is redrawn and the plan reloaded, so counts reflect the
            // synced data.
            refreshWidget()
            refreshPlan()
        } finally {
            // The finally block runs on success, failure and cancellation alike, so the flag drops
            // and the lock is released every time.
            _isSyncing.value = false
            syncLock.unlock()
        }
    }

    // ---- Notifications ----

    fun deleteNotification(notification: AppNotificationEntity) {
        // Delegates the delete to DeleteNotificationAction in a new coroutine.
        viewModelScope.launch { DeleteNotificationAction(this@MainViewModel, notification)() }
    }

    /** Clears the list and remembers every cleared item, so the next sync doesn't bring it back. */
    fun clearNotifications() {
        viewModelScope.launch {
            // Keys are built from each item's title, message and timestamp, taken from the list as
            // it stands when the coroutine runs.
            val keys = notifications.value.map { DismissedNotifications.keyOf(it.title, it.message, it.timestamp) }
            // The keys go to the in-memory set and are saved through DismissedNotifications before
            // the table is cleared.
            dismissedNotificationKeys.addAll(keys)
            DismissedNotifications.remember(getApplication(), keys)
            repository.clearAllNotifications()
        }
    }

    /** An admin's broadcast: stored here and pushed to the workspace. */
    fun publishAdminNotification(title: String, message: String, type: String) {
        // A missing user or a non-admin role returns without any feedback.
        val user = _currentUser.value ?: return
        if (!Roles.isAdmin(user.role)) return
        viewModelScope.launch {
            // The local row is stored first and stays even if every push attempt fails; the
            // failure only shows the sync-error toast.
            repository.insertNotification(AppNotificationEntity(title = title, message = message, type = type))
            if (!pushWithRetry { CloudSyncManager.pushNotification(user.workspaceSyncCode, title, message, type) }) {
                showSyncErrorToast()
            }
        }
    }

    // ---- Widget ----

    /** Redraws the home-screen widget; called wherever the session or the tasks it shows change. */
    fun refreshWidget() = LumiVoxWidgetProvider.refreshAll(getApplication())

    // ---- Tasks ----

    /** The workspace's people (AllUsersFilter), for names and the assignee choice. */
    val allUsers: StateFlow<List<UserEntity>> = combine(repository.allUsers, _currentUser) { users, user -> allUsers(users, user) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The workspace's tasks, newest first. */
    val tasks: StateFlow<List<TaskEntity>> = combine(repository.allTasks, _currentUser) { list, user ->
        val code = user?.workspaceSyncCode.orEmpty()
        // With no user or a blank workspace code the list is not filtered at all.
        if (code.isBlank()) list else list.filter { it.workspaceSyncCode == code }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The status label the task card shows, in the app's language. */
    fun translateStatus(status: String): String = when (status) {
        "TODO" -> if (fa()) "عدم شروع" else "To Do"
        "IN_PROGRESS" -> if (fa()) "در حال انجام" else "In Progress"
        "REVIEW" -> if (fa()) "نیازمند بررسی" else "In Review"
        "DONE" -> if (fa()) "تولید شده" else "Completed"
        else -> status
    }

    /**
     * Saves a new task here, then pushes it and a notice to the workspace. A write the plan
     * refuses reaches planPrompt through CloudSyncManager.planRefusals.
     */
    fun addTask(title: String, description: String, assignedEmail: String, jalaliDate: String, clientTag: String) {
        val user = _currentUser.value ?: return
        val task = TaskEntity(
            title = title.trim(), description = description.trim(), status = "TODO", jalaliDate = jalaliDate,
            creatorEmail = user.email, assignedEmail = assignedEmail, workspaceSyncCode = user.workspaceSyncCode,
            clientTag = clientTag
        )
        viewModelScope.launch {
            // The task and the users it names reach Room before any network call, so the card
            // shows even when offline.
            insertTaskWithUsers(task)
            // After three failed attempts only the toast shows, and no workspace notice is sent.
            if (!pushWithRetry { pushTaskToWorkspace(user, task) }) return@launch showSyncErrorToast()
            // The assignee's display name is looked up in the current allUsers snapshot for the
            // notice text.
            val assignee = DisplayNames.of(assignedEmail, allUsers.value)
            pushTaskNotification(user, "ثبت کار جدید", "کار جدید '${task.title}' به $assignee محول و در فضای ابری همگام\u200cسازی شد.", clientTag)
        }
    }

    /** The confirmed delete: gone here and on the server, with the notice the notifications tab reads. */
    fun deleteTask(task: TaskEntity) {
        // Without a signed-in user nothing is deleted.
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            // Order: the local delete, then the server delete, then the notice; the server call's
            // result is not checked, so the notice is sent either way.
            deleteTaskAction(this@MainViewModel, task.id)
            CloudSyncManager.deleteTask(user.workspaceSyncCode, task.id)
            pushTaskNotification(user, "حذف کار", "کار '${task.title}' توسط مدیریت با موفقیت حذف گردید.", task.clientTag)
        }
    }

    // ---- Chat ----

    /** The current user's groups, each with its member emails (deliverGroupMessage reads it). */
    val allChatGroups: StateFlow<List<ChatGroupModel>> =
        combine(repository.allGroups, repository.allGroupMembers, _currentUser) { groups, members, user ->
            allChatGroups(groups, members, user)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The open conversation: "All" (texts and polls), a member's email, or a group id. */
    val currentChats: StateFlow<List<ChatMessageEntity>> =
        _currentUser.transformLatest<UserEntity?, List<ChatMessageEntity>> { emitChatsForUser(this, it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeChatReceiver: StateFlow<String> = _activeChatReceiver
    val activeGroupChatId: StateFlow<String?> = _activeGroupChatId
    /**
     * Polls and text messages are exposed as stored, with no workspace filter in this class.
     */
    val polls: StateFlow<List<PollEntity>> =
        repository.allPolls.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val textMessages: StateFlow<List<TextMessageEntity>> =
        repository.allTextMessages.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** One reaction per user per message: a sync may store a reaction again, the latest stands. */
    val messageReactions: StateFlow<List<MessageReactionEntity>> = repository.allReactions
        .map { list -> list.sortedBy { it.createdAt }.associateBy { it.messageId to it.userEmail }.values.toList() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Opens "All", a member's conversation or (through GroupOpenAction) a group's. */
    fun openChat(receiver: String) {
        // A receiver starting with "GROUP_" also becomes the active group id; any other receiver
        // clears it, so "GROUP_7" opens that group and "All" leaves no group open.
        setActiveGroupChatId(receiver.takeIf { it.startsWith("GROUP_") })
        setActiveChatReceiver(receiver)
    }

    /** Sends [text] to the open conversation, quoting [replyTo] when given; a blank text is not sent. */
    fun sendMessage(text: String, replyTo: TextMessageEntity?) {
        // Without a signed-in user, or with blank text, nothing is sent.
        val user = _currentUser.value ?: return
        if (text.isBlank()) return
        viewModelScope.launch {
            // The receiver is whatever conversation is active when this runs; a reply passes only
            // the quoted sender and text.
            deliverGroupMessage(_activeChatReceiver.value, user.email, text, replyTo?.senderEmail, replyTo?.messageText)
        }
    }

    /** The user's reaction to a message; a new one replaces the user's earlier one. */
    fun setReaction(messageId: String, emoji: String) {
        // Without a signed-in user no reaction is stored.
        val user = _currentUser.value ?: return
        val reaction = MessageReactionEntity(
            messageId = messageId, userEmail = user.email, emoji = emoji, workspaceCode = user.workspaceSyncCode
        )
        viewModelScope.launch {
            // The user's earlier reaction to this message is deleted before the new one is stored,
            // so the local table keeps one per user per message.
            repository.deleteReaction(messageId, user.email)
            repository.upsertReaction(reaction)
            // The source sent to the server is the entity's messageSource, which is never set here
            // and so keeps its default.
            if (!setMessageReaction(messageId, user.email, emoji, reaction.messageSource, user.workspaceSyncCode)) {
                showSyncErrorToast()
            }
        }
    }

    fun removeReaction(messageId: String) {
        // Without a signed-in user nothing is removed.
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            // The local reaction is removed first; a failed server removal only shows the toast.
            repository.deleteReaction(messageId, user.email)
            if (!CloudSyncManager.removeMessageReactionRequest(messageId, user.email)) showSyncErrorToast()
        }
    }

    fun createGroup(topic: String, memberEmails: List<String>) {
        // Without a signed-in user no group is created.
        val user = _currentUser.value ?: return
        viewModelScope.launch { createPrivateGroupChat(topic, user.email, memberEmails) }
    }

    fun leaveGroup(group: ChatGroupModel) {
        // Without a signed-in user the call does nothing.
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            // The membership is removed locally first; if the user was viewing this group, the
            // chat falls back to "All".
            repository.removeMember(group.id, user.email)
            if (_activeGroupChatId.value == group.id) openChat("All")
            if (!removeGroupMember(group.id, user.email)) showSyncErrorToast()
        }
    }

    /** Deletes the group with its members and messages, here and on the server. */
    fun deleteGroup(group: ChatGroupModel) {
        // This method checks no role itself; the group, its members and its messages are removed
        // locally, and the server delete's result is not checked.
        viewModelScope.launch {
            repository.deleteGroupById(group.id)
            repository.deleteGroupMembersByGroupId(group.id)
            repository.deleteTextMessagesByGroupId(group.id)
            if (_activeGroupChatId.value == group.id) openChat("All")
            CloudSyncManager.deleteGroup(group.id)
        }
    }

    fun createPoll(topic: String) {
        // Without a signed-in user no poll is created.
        val user = _currentUser.value ?: return
        // The topic is trimmed and the poll is tied to the creator's workspace.
        val poll = PollEntity(creatorEmail = user.email, topic = topic.trim(), workspaceSyncCode = user.workspaceSyncCode)
        viewModelScope.launch {
            repository.insertPoll(poll)
            // A failed push shows the toast, but the in-app notice below is still added.
            if (!CloudSyncManager.pushPoll(poll, user.workspaceSyncCode)) showSyncErrorToast()
            // NotificationScreen translates this title and message for English.
            addInAppNotification("نظرسنجی تیمی جدید", "موضوع همفکری جدید ثبت شده و برای تیم ارسال گردید: ${poll.topic}", "CHAT")
        }
    }

    fun deletePoll(poll: PollEntity) {
        // Local delete first; the server delete's result is not checked.
        viewModelScope.launch {
            repository.deletePollById(poll.pollId)
            CloudSyncManager.deletePoll(poll.pollId)
        }
    }

    // ---- Media ----

    /** The current workspace's media, newest first. */
    val mediaFeed: StateFlow<List<MediaEntity>> =
        combine(repository.allMedia, _currentUser) { media, user -> media.filter { it.workspaceSyncCode == user?.workspaceSyncCode } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Uploads not finished yet, with the worker's "progress" (0..100). */
    val mediaUploads: Flow<List<WorkInfo>> by lazy {
        // lazy delays touching WorkManager until a screen first reads the flow; finished states
        // (succeeded, failed, cancelled) are dropped, leaving enqueued, blocked and running
        // uploads.
        WorkManager.getInstance(getApplication()).getWorkInfosByTagFlow(UPLOAD_WORK_TAG)
            .map { infos -> infos.filter { !it.state.isFinished } }
    }

    /**
     * Copies the picked file into the cache and hands it to UploadWorker, unless the plan's
     * storage has no room for it (then the plan prompt shows).
     */
    fun uploadMedia(uri: Uri, type: String, fileName: String, caption: String, clientTag: String, associatedTaskId: String) {
        // Without a signed-in user nothing is uploaded.
        val user = _currentUser.value ?: return
        val app = getApplication<Application>()
        viewModelScope.launch {
            // The copy runs on the IO dispatcher; the timestamp prefix keeps two uploads of the
            // same file name apart in the cache.
            val file = withContext(Dispatchers.IO) {
                // A null input stream fails the !! and any read error is caught too, so both end
                // as a null file.
                runCatching {
                    File(app.cacheDir, "upload_${System.currentTimeMillis()}_$fileName").also { out ->
                        app.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
                    }
                }.getOrNull()
            }
            if (file == null) {
                showSyncError(if (fa()) "خواندن فایل ممکن نشد." else "The file could not be read.")
                return@launch
            }
            // The file's length in bytes is checked against the plan's storage; with no plan
            // status loaded there is no local block.
            val block = _planStatus.value?.blockFor(PlanAction.UPLOAD, file.length())
            if (block != null) {
                // A blocked upload deletes its cache copy so it does not linger in the cache
                // directory.
                file.delete()
                _planPrompt.value = block
                return@launch
            }
            // Everything the worker needs travels in the input data, including the language and
            // the cache path of the copy.
            val request = OneTimeWorkRequestBuilder<UploadWorker>()
                .setInputData(
                    workDataOf(
                        "FILE_PATH" to file.absolutePath,
                        "FILE_NAME" to fileName,
                        "TYPE" to type,
                        "UPLOADER_EMAIL" to user.email,
                        "WORKSPACE_SYNC_CODE" to user.workspaceSyncCode,
                        "APP_LANGUAGE" to _appLanguage.value,
                        "CLIENT_TAG" to clientTag,
                        "CAPTION" to caption,
                        "ASSOCIATED_TASK_ID" to associatedTaskId
                    )
                )
                .addTag(UPLOAD_WORK_TAG)
                .build()
            WorkManager.getInstance(app).enqueue(request)
        }
    }

    fun cancelUpload(id: UUID) {
        // Cancels by the WorkInfo id that mediaUploads exposes.
        WorkManager.getInstance(getApplication()).cancelWorkById(id)
    }

    fun toggleLike(userEmail: String, media: MediaEntity) {
        // The email comes from the caller rather than the session.
        viewModelScope.launch { toggleMediaLikeBlock(userEmail, media) }
    }

    /** Adds the current user's comment, under their display name. */
    fun addComment(media: MediaEntity, text: String) {
        val user = _currentUser.value ?: return
        // A user with a blank display name comments under their email.
        viewModelScope.launch { addMediaComment(user.displayName.ifBlank { user.email }, text, media) }
    }

    /** Removes the local row, the server row and the stored file. */
    fun deleteMedia(media: MediaEntity) {
        viewModelScope.launch {
            // The local row goes first; the server row and the stored file are removed afterwards,
            // without their results being checked.
            repository.deleteMedia(media)
            CloudSyncManager.deleteMedia(media.workspaceSyncCode, media.id)
            CloudSyncManager.deleteFileFromStorage(media.url)
        }
    }

    // ---- Admin panel ----

    /** The members of the signed-in user's workspace (allUsers), by name. */
    val workspaceMembers: StateFlow<List<UserEntity>> =
        allUsers.map { users -> users.sortedBy { it.displayName.lowercase() } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The clients of the signed-in user's workspace, from the local clients. */
    val workspaceClients: StateFlow<List<ClientEntity>> =
        combine(repository.allClients, _currentUser) { clients, me ->
            clients.filter { me != null && it.workspaceSyncCode == me.workspaceSyncCode }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _workspaceInvites = MutableStateFlow<List<CloudSyncManager.WorkspaceInviteRow>>(emptyList())
    val workspaceInvites: StateFlow<List<CloudSyncManager.WorkspaceInviteRow>> = _workspaceInvites
    /**
     * False until loadAdminPanel asks the server; the owner actions below do nothing while it is
     * false.
     */
    private val _isAppOwner = MutableStateFlow(false)
    val isAppOwner: StateFlow<Boolean> = _isAppOwner
    private val _allWorkspaces = MutableStateFlow<List<CloudSyncManager.WorkspaceRow>>(emptyList())
    val allWorkspaces: StateFlow<List<CloudSyncManager.WorkspaceRow>> = _allWorkspaces

    /** Pulls members, invites and clients for an admin, and the owner's console for an app owner. */
    fun loadAdminPanel() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            // Every user who opens the panel is checked for app ownership; only owners get the
            // full workspace list.
            _isAppOwner.value = CloudSyncManager.isAppOwner()
            _allWorkspaces.value = if (_isAppOwner.value) listAllWorkspaces() else emptyList()
            // The admin part runs in order: members through saveSyncedUser, then clients into
            // Room, then invites.
            if (Roles.isAdmin(user.role)) {
                CloudSyncManager.fetchWorkspaceMembers(user.workspaceSyncCode).forEach { saveSyncedUser(it) }
                fetchWorkspaceClients(user.workspaceSyncCode).forEach { repository.insertClient(it) }
                loadInvites(user.workspaceSyncCode)
            }
        }
    }

    private suspend fun loadInvites(code: String) {
        // Only invites for this workspace are kept from the fetched list.
        _workspaceInvites.value = fetchWorkspaceInvites().filter { it.workspaceCode == code }
    }

    /**
     * Null for a non-admin, so the admin actions below return silently for them.
     */
    private fun adminUser(): UserEntity? = _currentUser.value?.takeIf { Roles.isAdmin(it.role) }

    fun changeUserRole(member: UserEntity, role: String) {
        adminUser() ?: return
        // The role is normalized before it is stored and sent.
        val updated = member.copy(role = Roles.normalize(role))
        viewModelScope.launch {
            // The local row changes first and stays changed even when the server update fails.
            repository.insertUser(updated)
            if (!updateUserRole(member.email, updated.role)) showSyncErrorToast()
        }
    }

    fun toggleUserBlocked(member: UserEntity) {
        adminUser() ?: return
        // Flips the stored block flag; the local row changes first and the push result decides
        // only the toast.
        val updated = member.copy(isBlocked = !member.isBlocked)
        viewModelScope.launch {
            repository.insertUser(updated)
            if (!pushUserBlockedState(updated, updated.isBlocked)) showSyncErrorToast()
        }
    }

    fun removeMember(member: UserEntity) {
        adminUser() ?: return
        viewModelScope.launch {
            // The server delete's result is not checked before the local rows are removed.
            CloudSyncManager.deleteUser(member.email)
            deleteLocalUser(member.email)
        }
    }

    /** Invites [email] with [role]; a full plan opens the plan prompt instead. */
    fun inviteMember(email: String, role: String, onResult: (Boolean, String) -> Unit) {
        // A non-admin gets no callback at all.
        val user = adminUser() ?: return
        val mail = email.trim().lowercase()
        // The email is normalized first and then checked against Android's Patterns.EMAIL_ADDRESS.
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            return onResult(false, if (fa()) "ایمیل معتبر وارد کنید." else "Enter a valid email.")
        }
        // A plan that has no room for another member opens the prompt, and the callback reports
        // failure with no message, the prompt being the feedback.
        _planStatus.value?.blockFor(PlanAction.INVITE_MEMBER)?.let {
            _planPrompt.value = it
            return onResult(false, "")
        }
        viewModelScope.launch {
            val ok = CloudSyncManager.createWorkspaceInvite(user.workspaceSyncCode, mail, Roles.normalize(role))
            // Invites and the plan are reloaded whether or not the invite was created, so the list
            // matches the server.
            loadInvites(user.workspaceSyncCode)
            refreshPlan()
            onResult(ok, if (ok) "" else if (fa()) "دعوت ارسال نشد." else "The invite was not sent.")
        }
    }

    fun revokeInvite(invite: CloudSyncManager.WorkspaceInviteRow) {
        adminUser() ?: return
        viewModelScope.launch {
            // A failed revoke still reloads the invites and plan, so the list shows what the
            // server holds.
            if (!CloudSyncManager.deleteWorkspaceInvite(invite.workspaceCode, invite.email)) showSyncErrorToast()
            loadInvites(invite.workspaceCode)
            refreshPlan()
        }
    }

    /**
     * Takes the first 8 characters of a random UUID, which are hex digits, so "3f2a9c1b-..." gives
     * "3F2A9C1B"; that leaves 16^8, about 4.3 billion, possible codes.
     */
    private fun newClientCode() = UUID.randomUUID().toString().substring(0, 8).uppercase()

    /** Adds a client with a generated code; a full plan opens the plan prompt instead. */
    fun addClient(name: String, onResult: (Boolean, String) -> Unit) {
        val user = adminUser() ?: return
        // A blank name gets the fields-required message; a non-admin gets no callback.
        if (name.isBlank()) return onResult(false, fieldsRequiredMessage())
        // A plan with no room for another client opens the prompt and reports failure with no
        // message.
        _planStatus.value?.blockFor(PlanAction.ADD_CLIENT)?.let {
            _planPrompt.value = it
            return onResult(false, "")
        }
        val client = ClientEntity(clientCode = newClientCode(), clientName = name.trim(), workspaceSyncCode = user.workspaceSyncCode)
        viewModelScope.launch {
            val ok = CloudSyncManager.pushClient(user.workspaceSyncCode, client)
            // The client is stored locally only once the server has accepted it.
            if (ok) repository.insertClient(client)
            refreshPlan()
            onResult(ok, if (ok) "" else if (fa()) "مشتری افزوده نشد." else "The client was not added.")
        }
    }

    /** Gives [client] a new code; the old one stops working. */
    fun rotateClientCode(client: ClientEntity) {
        adminUser() ?: return
        viewModelScope.launch {
            // The server answers with the code it stored, and that returned code is the one saved
            // locally.
            val (ok, newCode) = CloudSyncManager.rotateClientCodeRequest(client.clientCode, newClientCode())
            // On failure the local client keeps its old code.
            if (!ok) return@launch showSyncError(if (fa()) "کد جدید ساخته نشد." else "Couldn't make a new code.")
            // The row under the old code is deleted first, so the list does not keep both codes.
            repository.deleteClient(client)
            repository.insertClient(client.copy(clientCode = newCode))
        }
    }

    fun toggleClientBlocked(client: ClientEntity) {
        adminUser() ?: return
        // Flips the block flag; the local row changes first and the push result decides only the
        // toast.
        val updated = client.copy(isBlocked = !client.isBlocked)
        viewModelScope.launch {
            repository.insertClient(updated)
            if (!pushClientBlockedState(updated, updated.isBlocked)) showSyncErrorToast()
        }
    }

    fun deleteClient(client: ClientEntity) {
        adminUser() ?: return
        viewModelScope.launch {
            // Server first, then local; the server result is not checked, and the plan is reloaded
            // afterwards as after addClient.
            CloudSyncManager.deleteClient(client.workspaceSyncCode, client.clientCode)
            repository.deleteClient(client)
            refreshPlan()
        }
    }

    private suspend fun loadWorkspaces() {
        _allWorkspaces.value = listAllWorkspaces()
    }

    /** The owner opens workspace [code] for [email] with [role]. */
    fun createWorkspaceFor(code: String, email: String, role: String, onResult: (Boolean, String) -> Unit) {
        // A non-owner gets no callback; _isAppOwner is set only by loadAdminPanel, so this does
        // nothing until the panel has loaded.
        if (!_isAppOwner.value) return
        if (code.isBlank() || email.isBlank()) return onResult(false, fieldsRequiredMessage())
        viewModelScope.launch {
            // The list is reloaded whatever the result, and a refused create reports the server's
            // reason through the name messages.
            val result = CloudSyncManager.ownerCreateWorkspace(code, email, role)
            loadWorkspaces()
            onResult(result.ok, if (result.ok) "" else workspaceNameMessage(result.reason))
        }
    }

    /** The owner deletes workspace [code] on the server and its rows on this device. */
    fun deleteWorkspace(code: String) {
        // Only an app owner can delete, and only after loadAdminPanel has confirmed ownership.
        if (!_isAppOwner.value) return
        viewModelScope.launch {
            if (!CloudSyncManager.deleteWorkspaceCompletely(code)) showSyncErrorToast()
            // Local rows for the workspace are removed even when the server delete failed.
            repository.deleteLocalWorkspaceData(code)
            loadWorkspaces()
        }
    }

    /** Moves the owner into workspace [code] and reopens home there. */
    fun switchToWorkspace(code: String) {
        // Without a signed-in user, or when ownership has not been confirmed, nothing happens.
        val user = _currentUser.value ?: return
        if (!_isAppOwner.value) return
        viewModelScope.launch {
            // The server move must succeed first; on failure the current workspace stays open.
            if (!switchWorkspace(user.email, code)) {
                return@launch showSyncError(if (fa()) "ورود به این فضای کاری ممکن نشد." else "Couldn't switch to this workspace.")
            }
            // The user row in the new workspace is fetched; if none comes back, the current user
            // is copied with the trimmed, lowercase code.
            val moved = fetchUserByEmail(user.email, code) ?: user.copy(workspaceSyncCode = code.trim().lowercase())
            // The old workspace's local rows are removed before enterHome saves the new session
            // and opens home there.
            repository.deleteLocalWorkspaceData(user.workspaceSyncCode)
            enterHome(moved)
        }
    }

    // ---- Client portal ----

    // While a client session is open, its code signs the portal's media and scopes its reads.
    private val portalClientCode: () -> String? = { _currentClientSession.value?.clientCode }

    /**
     * This second init runs after portalClientCode is initialized, because init blocks and
     * initializers run in declaration order.
     */
    init {
        CloudSyncManager.portalClientCodeProvider = portalClientCode
    }

    override fun onCleared() {
        // The identity check clears the provider only if it is still this instance's lambda,
        // leaving one registered by a newer view model in place.
        if (CloudSyncManager.portalClientCodeProvider === portalClientCode) CloudSyncManager.portalClientCodeProvider = null
        super.onCleared()
    }

    /** The tasks, media and notifications meant for the portal's client. */
    val clientTasks: StateFlow<List<TaskEntity>> =
        combine(repository.allTasks, _currentClientSession, _currentUser) { list, session, user -> clientVisibleTasks(list, session, user) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val clientMedia: StateFlow<List<MediaEntity>> =
        combine(repository.allMedia, _currentClientSession, _currentUser) { list, session, user -> clientVisibleMedia(list, session, user) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val clientNotifications: StateFlow<List<AppNotificationEntity>> =
        combine(repository.allNotifications, _currentClientSession, _currentUser) { list, session, user -> clientVisibleNotifications(list, session, user) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Likes or unlikes [media] as the portal's client; refused, the like is taken back and reported. */
    fun toggleClientMediaLike(media: MediaEntity) {
        // Without a client session there is nothing to like as.
        val session = _currentClientSession.value ?: return
        viewModelScope.launch { clientToggleMediaLike(session, media) }
    }

    /** Comments on [media] as the portal's client, with the separators the stored comments use removed. */
    fun addClientMediaComment(media: MediaEntity, text: String) {
        val session = _currentClientSession.value ?: return
        // Pipes and newlines become spaces before trimming, so "a|b\nc" is sent as "a b c"; a
        // comment of only separators and spaces ends up empty and is not sent.
        val cleanText = text.replace("|", " ").replace("\n", " ").trim()
        if (cleanText.isEmpty()) return
        viewModelScope.launch { clientAddMediaComment(session, cleanText, media) }
    }

    /** Leaves the portal: the session and the client keys the widget reads are cleared. */
    fun clientLogout() {
        // Only the client session and its keys are cleared; a team session or its tokens are left
        // as they are.
        _currentClientSession.value = null
        prefs.edit().remove("client_code").remove("client_name").remove("client_workspace").apply()
        refreshWidget()
        _currentScreen.value = "login"
    }

    // ---- Plans and settings ----

    private val _purchaseMessage = MutableStateFlow<String?>(null)
    val purchaseMessage: StateFlow<String?> = _purchaseMessage
    private val _isPurchasing = MutableStateFlow(false)
    val isPurchasing: StateFlow<Boolean> = _isPurchasing
    private var billing: StoreBilling? = null

    /**
     * Buys [product] through the store: the store's buy screen goes to [launchBuyIntent] (its
     * result comes back to [onPurchaseResult]); a product the store says is already owned is
     * verified at once. The plan changes only when the server verifies the purchase.
     */
    fun purchase(product: PlanProduct, launchBuyIntent: (PendingIntent) -> Unit) {
        // Without a workspace code, or while a purchase is already running, the call returns
        // without starting another.
        val workspace = _currentUser.value?.workspaceSyncCode ?: return
        if (_isPurchasing.value) return
        _isPurchasing.value = true
        _purchaseMessage.value = null
        viewModelScope.launch {
            // A new store connection is made for each purchase and kept in billing, so
            // verifyPurchase and endPurchase can use it later.
            val store = StoreBilling(getApplication(), StoreConfig.store).also { billing = it }
            if (!store.connect()) return@launch endPurchase(storeUnavailableMessage())
            // A Ready result leaves _isPurchasing true until onPurchaseResult ends the flow; the
            // two other results end it here.
            when (val result = store.getBuyIntent(product.productId, workspace)) {
                is StoreBilling.BuyIntentResult.Ready -> launchBuyIntent(result.pendingIntent)
                StoreBilling.BuyIntentResult.AlreadyOwned -> {
                    // An already-owned product is found among the owned purchases by its product
                    // id and verified straight away, as if just bought.
                    val owned = store.getOwnedPurchases().firstOrNull { it.productId == product.productId }
                    if (owned == null) endPurchase(purchaseFailedMessage()) else verifyPurchase(owned)
                }
                is StoreBilling.BuyIntentResult.Failed -> endPurchase(purchaseFailedMessage())
            }
        }
    }

    fun onPurchaseResult(resultCode: Int, data: Intent?) {
        viewModelScope.launch {
            // The store's response code and purchase data are both read from the result intent; a
            // missing extra gives a null purchase.
            val code = StoreBilling.responseCode(data)
            val purchase = StoreBilling.parsePurchase(data?.getStringExtra("INAPP_PURCHASE_DATA"))
            when {
                // Either the store reporting a user cancel or the activity returning
                // RESULT_CANCELED counts as cancelled.
                code == StoreBilling.RESULT_USER_CANCELED || resultCode == Activity.RESULT_CANCELED ->
                    endPurchase(if (fa()) "خرید لغو شد." else "The purchase was cancelled.")
                // Anything other than the store's OK code, or data that does not parse, ends as a
                // failed purchase.
                code != StoreBilling.RESULT_OK || purchase == null -> endPurchase(purchaseFailedMessage())
                else -> verifyPurchase(purchase)
            }
        }
    }

    /** The server checks the purchase and extends the plan; only then is it consumed in the store. */
    private suspend fun verifyPurchase(purchase: StoreBilling.StorePurchase) {
        // The server checks the store, product and token before anything is consumed.
        val check = verifyStorePurchase(StoreConfig.store, purchase.productId, purchase.purchaseToken)
        if (!check.ok) {
            return endPurchase(
                if (check.retryable) {
                    if (fa()) "تأیید خرید فعلاً ممکن نشد. کمی بعد دوباره امتحان کنید." else "The purchase couldn't be confirmed yet. Please try again shortly."
                } else purchaseFailedMessage()
            )
        }
        // The purchase is consumed only after the server accepted it; with no open connection the
        // consume is skipped.
        billing?.consume(purchase.purchaseToken)
        refreshPlan()
        endPurchase(if (fa()) "خرید انجام شد و پلن فعال شد." else "Purchase complete; the plan is active.")
    }

    /**
     * Every ending goes through here: the store connection is closed and dropped, the busy flag
     * cleared and the message published.
     */
    private fun endPurchase(message: String) {
        billing?.disconnect()
        billing = null
        _isPurchasing.value = false
        _purchaseMessage.value = message
    }

    private fun storeUnavailableMessage(): String {
        // The store's display name is looked up in the current language and used in both
        // sentences.
        val store = StoreConfig.storeName(StoreConfig.store, fa())
        return if (fa()) "اتصال به $store ممکن نشد. $store را نصب یا به‌روز کنید و دوباره امتحان کنید."
        else "Couldn't connect to $store. Install or update $store and try again."
    }

    private fun purchaseFailedMessage() =
        if (fa()) "خرید انجام نشد و پلن تغییری نکرد." else "The purchase didn't go through; the plan is unchanged."

    fun setThemeMode(mode: String) {
        // The flow is updated before the write is saved, so the screen changes at once while apply
        // persists in the background.
        _themeMode.value = mode
        prefs.edit().putString("theme_mode", mode).apply()
    }

    fun setFontScale(scale: Float) {
        _fontScale.value = scale
        prefs.edit().putFloat("font_scale", scale).apply()
    }

    fun setAppLanguage(language: String) {
        // Messages built after this call use the new language, since fa() reads this flow each
        // time.
        _appLanguage.value = language
        prefs.edit().putString("app_language", language).apply()
    }

    fun replayIntro() { _isIntroReplaying.value = true }

    /** Ends the session: tokens and saved session gone, sockets stopped (the user goes), login shown. */
    fun logout() {
        // The whole auto-login file is cleared, but only the four session keys are removed from
        // studio_settings, so settings and client keys survive.
        autoLoginPrefs.edit().clear().apply()
        prefs.edit().remove("auto_email").remove("auto_name").remove("auto_role").remove("auto_code").apply()
        CloudSyncManager.clearTokens()
        refreshWidget()
        _planPrompt.value = null
        // The plan belongs to the workspace, so its prompt and status are dropped with the
        // session.
        _planStatus.value = null
        // A null user makes the init collector cancel the text sync and run onCurrentUserChanged
        // with null.
        _currentUser.value = null
        _currentScreen.value = "login"
    }

    companion object {
        /**
         * The channel id every system notification posted by this class uses.
         */
        const val NOTIFICATION_CHANNEL = "workspace_notifications"
        /**
         * The tag that ties the upload requests to the mediaUploads query.
         */
        const val UPLOAD_WORK_TAG = "media_upload"
    }
}
