/*
 * Renders the team notification feed: it reads notifications, language, theme, admin status and
 * sync state from MainViewModel, keeps only TASK, CHAT, ADMIN, ALERT and SHARE entries, and draws
 * each one as a tinted card. Card titles and messages pass through translateNotificationTitle and
 * translateNotificationMessage, which return text unchanged for "FA" and otherwise turn known
 * Persian phrases into English, pulling names, counts and task titles out by substring markers.
 * Entering the screen starts one workspace sync, and pull-to-refresh starts more while copying its
 * refreshing flag into the view model. A separate view-model event opens a broadcast dialog:
 * admins get a form that calls publishAdminNotification, and everyone else gets a notice with a
 * close button.
 */
package com.example.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.MainViewModel
import com.example.ui.components.PullToRefreshWrapper
import com.example.ui.theme.glassmorphic

/**
 * Returns an English title for the card header. Each branch matches with contains, so a title with
 * extra text around a known phrase still matches. Branches are tried top to bottom and the first
 * match wins, so a title holding two known phrases gets the earlier branch's text. A title that
 * matches nothing, such as the "General Update" fallback built by the screen, is returned
 * unchanged.
 */
fun translateNotificationTitle(title: String, appLanguage: String): String {
    // The comparison is exact and case-sensitive, so only "FA" keeps the Persian text; any other
    // value, including "fa", goes through translation.
    if (appLanguage == "FA") return title
    return when {
        // The first two English results carry an emoji prefix and the rest are plain text, so the
        // header can differ between the two languages.
        title.contains("همگام‌سازی ابری تیمی") -> "⚡ Cloud Team Sync"
        title.contains("بروزرسانی سرور ابری") -> "🔄 Cloud Server Update"
        title.contains("افزودن همکار جدید") -> "New Coworker Added"
        title.contains("لغو دسترسی همکار") -> "Revoke Coworker Access"
        title.contains("ثبت کار جدید") -> "New Task Registered"
        title.contains("بروزرسانی وضعیت کار") -> "Update Task Status"
        title.contains("حذف کار") -> "Task Deleted"
        title.contains("نظرسنجی تیمی جدید") -> "New Team Poll"
        else -> title
    }
}

/**
 * Returns an English message for the card body. A marker phrase picks the branch, and
 * substringAfter and substringBefore then cut fields out of the Persian text. When a delimiter is
 * missing, Kotlin returns the whole input by default, so a message that does not follow the
 * expected layout can place the full Persian text inside the English template instead of failing.
 * Unmatched messages are returned unchanged.
 */
fun translateNotificationMessage(msg: String, appLanguage: String): String {
    // Same language rule as the title function: only the exact value "FA" skips translation.
    if (appLanguage == "FA") return msg
    return when {
        msg.contains("خوش آمدید") -> {
            // Takes the text between the first "[" and the next "]". For "...[TEAM42]..." the code
            // is "TEAM42". If no "]" follows, the explicit default makes it "Workspace". If "[" is
            // missing, the search for "]" runs on the whole message.
            val code = msg.substringAfter("[").substringBefore("]", "Workspace")
            "Welcome dear coworker! Your membership in the shared workspace [$code] has been registered and synced."
        }
        msg.contains("مورد تیمی جدید") -> {
            // The count is everything before the first item marker, trimmed, so a message that
            // starts with "5" and a space followed by the marker yields "5". If the marker is
            // absent, the whole message is used.
            val countStr = msg.substringBefore(" مورد").trim()
            "New team items ($countStr) received and synced successfully."
        }
        msg.contains("ثبت و دسترسی برخط") -> {
            // The name lies between the new-coworker marker and the email marker. The email on the
            // next line lies between the email marker and the registration marker, so both fields
            // depend on that exact word order.
            val name = msg.substringAfter("همکار جدید ").substringBefore(" با ایمیل")
            val email = msg.substringAfter("ایمیل ").substringBefore(" ثبت")
            "New coworker $name with email $email registered and active."
        }
        msg.contains("مسدود و حذف شد") -> {
            // The coworker name is the text between the coworker marker and the following system
            // marker.
            val name = msg.substringAfter("همکار ").substringBefore(" به سامانه")
            "Access revoked for coworker $name and deleted from system."
        }
        msg.contains("محول و در فضای ابری همگام‌سازی شد") -> {
            // The task title is taken between the opening quote marker and the first closing quote
            // followed by the assignee marker.
            val taskTitle = msg.substringAfter("کار جدید '").substringBefore("' به ")
            // The assignee is read after the title's closing "' به ", so a "به " inside the title
            // is skipped.
            val user = msg.substringAfter("' به ").substringBefore(" محول")
            "New task '$taskTitle' was assigned to $user and synced to the cloud."
        }
        // Status-change messages hold the task title and the new status, each wrapped in single
        // quotes.
        msg.contains("تغییر یافت") -> {
            // The title ends at the first "' به '" sequence, which is the closing quote of the
            // title directly followed by the opening quote of the status.
            val taskTitle = msg.substringAfter("کار '").substringBefore("' به '")
            // The raw status is taken from the first quoted text after the target marker up to the
            // closing quote before the change marker. This is the Persian label the when below
            // maps.
            val rawStatus = msg.substringAfter("به '").substringBefore("' تغییر")
            // Groups two Persian labels under each English status. Each check uses contains and
            // runs top to bottom, so the first group that matches decides the result. A label
            // outside all three groups is shown as it is, still in Persian.
            val statusEn = when {
                rawStatus.contains("انجام نشده") || rawStatus.contains("کار رها شده") -> "Pending"
                rawStatus.contains("در حال انجام") || rawStatus.contains("تولید و ضبط") -> "In Progress"
                rawStatus.contains("کامل شده") || rawStatus.contains("انتشار نهایی") -> "Completed"
                else -> rawStatus
            }
            "Status for task '$taskTitle' changed to '$statusEn' and synced."
        }
        // This branch carries no detail from the source message; every admin deletion message
        // becomes the same fixed English sentence.
        msg.contains("توسط مدیریت با موفقیت حذف گردید") -> {
            "A task has been successfully deleted by admin."
        }
        // The topic is everything after the first ": " that follows the registration marker. When
        // that marker is absent, the whole message becomes the topic.
        msg.contains("موضوع همفکری جدید ثبت شده") -> {
            val topic = msg.substringAfter("گردید: ")
            "New team poll topic registered: $topic"
        }
        else -> msg
    }
}

@Composable
fun NotificationScreen(viewModel: MainViewModel) {
    // Holds whether the broadcast dialog is open. The event collector below sets it to true, and
    // dismiss, Cancel, Close and a successful send set it back to false.
    val showSendNotificationDialog = remember { mutableStateOf(false) }
    // Keyed on Unit, so the collector starts once when the screen enters composition and is
    // cancelled when the screen leaves. Each emission sets the flag to true; an emission while the
    // dialog is already open changes nothing.
    LaunchedEffect(Unit) {
        viewModel.triggerSendNotificationEvent.collect {
            showSendNotificationDialog.value = true
        }
    }
    // Runs once per entry into composition. Navigating away and back starts another workspace
    // sync.
    LaunchedEffect(Unit) {
        viewModel.triggerWorkspaceSync()
    }

    // Drives the pull-to-refresh indicator below, so a sync started anywhere, including the
    // automatic one above, shows as refreshing.
    val isSyncing by viewModel.isSyncing.collectAsState()
    // Written only by the refresh wrapper's state callback. The same value is copied into
    // viewModel.manualRefreshing.
    var isManualRefreshing by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    val logoRotationAngle = if (isManualRefreshing && isSyncing) {
        val infiniteTransition = rememberInfiniteTransition(label = "logo_rotation")
        val angle by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "logo_rotation_angle"
        )
        angle
    } else {
        0f
    }

    // The filter below runs again on every recomposition, against the latest list collected from
    // the view model.
    val allNotifications by viewModel.notifications.collectAsState()
    // Keep only task, chat, admin, alert and share notifications
    val notifications = allNotifications.filter {
        // substringBefore returns the whole string when there is no colon, so "TASK" and
        // "TASK:Anything" both count as TASK. Types such as "SYSTEM:x" are dropped from this
        // screen.
        val mainType = it.type.substringBefore(":")
        mainType == "TASK" || mainType == "CHAT" || mainType == "ADMIN" || mainType == "ALERT" || mainType == "SHARE"
    }
    val appLanguage by viewModel.appLanguage.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()

    // Read as a plain property, not collected as state, so it decides which dialog body the
    // broadcast dialog shows when it composes.
    val isUserAdmin = viewModel.isAdmin

    // "dark" and "light" force the palette. Any other value, including an empty one, follows the
    // system setting. The result picks the card tint alphas and the dialog button colors.
    val isAppDark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }

    // Transparent container and zero window insets, so the screen adds no insets of its own and
    // only the 16 dp horizontal padding below is applied. The pull wrapper inside maps a pull to
    // triggerWorkspaceSync and reports its refreshing state both to local state and to the view
    // model.
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        PullToRefreshWrapper(
            isRefreshing = isSyncing,
            onRefresh = { viewModel.triggerWorkspaceSync() },
            onRefreshingStateChange = { refreshing ->
                isManualRefreshing = refreshing
                viewModel.manualRefreshing = refreshing
            }
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // After filtering, an empty list shows a centered placeholder instead of the list.
                // The placeholder column fills the box and scrolls vertically.
                if (notifications.isEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // The content description and the two texts below each switch between
                        // Persian and English on the exact "FA" value.
                        Icon(
                            imageVector = Icons.Default.Notifications,
                            contentDescription = if (appLanguage == "FA") "بدون اعلان" else "No Notifications",
                            modifier = Modifier.size(72.dp),
                            tint = Color.LightGray
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = if (appLanguage == "FA") "هیچ اعلان جدیدی وجود ندارد." else "No new notifications.",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
                            )
                        )
                        Text(
                            text = if (appLanguage == "FA") "سیستم به محض ثبت وظیفه یا چت تیمی به شما اطلاع خواهد داد." else "The system will notify you as soon as a task or team discussion is registered.",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
                            )
                        )
                    }
                } else {
                    // Bottom spacing comes from both the 120 dp content padding and the trailing
                    // 120 dp spacer item. With the 10 dp item spacing, the last card is followed
                    // by 250 dp of space.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 120.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The first list item is a header row with the section title and a
                        // clear-all button, so it scrolls away with the cards.
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = if (appLanguage == "FA") "اعلان‌های اخیر" else "Recent Notifications",
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // Asks the view model to clear notifications. The list here
                                // changes only when the notifications flow emits a new value.
                                IconButton(onClick = { viewModel.clearNotifications() }) {
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = if (appLanguage == "FA") "حذف همه" else "Clear All",
                                        tint = Color(0xFFEF4444)
                                    )
                                }
                            }
                        }
                        // Items are keyed by notification id, so Compose keeps each card's state
                        // attached to its notification when the list changes. LazyColumn requires
                        // these keys to be unique within the list and throws on duplicates.
                        items(
                            notifications,
                            key = { it.id }
                        ) { notification ->
                            var backgroundColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.05f)
                            var textColor = MaterialTheme.colorScheme.onBackground

                            var notificationTitle = ""
                            var notificationMsg = notification.message

                            // The type has the form MAIN or MAIN:title. Only the part after the
                            // first colon is used as the title, so "ALERT:Server: down" gives the
                            // raw title "Server" and drops " down".
                            val typeParts = notification.type.split(":")
                            val mainType = typeParts[0]
                            // Without a colon the raw title falls back to "General Update", which
                            // matches no branch in translateNotificationTitle and is shown as it
                            // is in both languages.
                            val rawTitle = if (typeParts.size > 1) typeParts[1] else "General Update"

                            // Map notification title
                            notificationTitle = translateNotificationTitle(rawTitle, appLanguage)

                            // Map notification message
                            notificationMsg = translateNotificationMessage(notification.message, appLanguage)

                            // Picks a tint per type. The background is a light base color at alpha
                            // 0.18 in dark mode and 0.45 in light mode, and the label text color
                            // switches between a bright and a deep shade. The filter above uses
                            // the same prefix rule as split, so mainType here is always one of
                            // these five values.
                            when (mainType) {
                                "TASK" -> {
                                    backgroundColor = Color(0xFFFFF8E1).copy(if (isAppDark) 0.18f else 0.45f)
                                    textColor = if (isAppDark) Color(0xFFFFD54F) else Color(0xFFF57F17)
                                }
                                "CHAT" -> {
                                    backgroundColor = Color(0xFFE8F5E9).copy(if (isAppDark) 0.18f else 0.45f)
                                    textColor = if (isAppDark) Color(0xFF81C784) else Color(0xFF2E7D32)
                                }
                                "ADMIN" -> {
                                    backgroundColor = Color(0xFFE3F2FD).copy(if (isAppDark) 0.18f else 0.45f)
                                    textColor = if (isAppDark) Color(0xFF64B5F6) else Color(0xFF1565C0)
                                }
                                "ALERT" -> {
                                    backgroundColor = Color(0xFFFFF9C4).copy(if (isAppDark) 0.18f else 0.45f)
                                    textColor = if (isAppDark) Color(0xFFFFEE58) else Color(0xFFF57F17)
                                }
                                "SHARE" -> {
                                    backgroundColor = Color(0xFFF3E5F5).copy(if (isAppDark) 0.18f else 0.45f)
                                    textColor = if (isAppDark) Color(0xFFBA68C8) else Color(0xFF6A1B9A)
                                }
                            }

                            // The card's container color is transparent, so its background comes
                            // from the modifier chain with the 16 dp rounded shape.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .glassmorphic(shape = RoundedCornerShape(16.dp)),
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = androidx.compose.ui.graphics.Color.Transparent
                                )
                            ) {
                                // The row places the text column and a fixed 32 dp delete button
                                // at opposite ends.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    // weight(1f) gives the text column all width left after the
                                    // delete button, and the 12 dp end padding keeps the text from
                                    // touching it. In "FA" the column's children align to the end
                                    // side.
                                    Column(
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(end = 12.dp),
                                        verticalArrangement = Arrangement.spacedBy(4.dp),
                                        horizontalAlignment = if (appLanguage == "FA") Alignment.End else Alignment.Start
                                    ) {
                                        // The type badge uses the tinted background and text color
                                        // chosen above. Its label is translated separately from
                                        // the title.
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Surface(
                                                color = backgroundColor,
                                                shape = RoundedCornerShape(6.dp)
                                            ) {
                                                // Localizes the badge. The else branch would show
                                                // the raw prefix, but the filter only lets the five
                                                // listed types reach this point.
                                                Text(
                                                    text = when(mainType) {
                                                        "TASK" -> if(appLanguage == "FA") "کار" else "TASK"
                                                        "CHAT" -> if(appLanguage == "FA") "چت" else "CHAT"
                                                        "ADMIN" -> if(appLanguage == "FA") "مدیریت/کاربران" else "ADMIN/USERS"
                                                        "ALERT" -> if(appLanguage == "FA") "هشدار" else "ALERT"
                                                        "SHARE" -> if(appLanguage == "FA") "اشتراک" else "SHARE"
                                                        else -> mainType
                                                    },
                                                    color = textColor,
                                                    fontWeight = FontWeight.Bold,
                                                    style = MaterialTheme.typography.labelSmall,
                                                    modifier = Modifier.padding(
                                                        horizontal = 6.dp,
                                                        vertical = 2.dp
                                                    )
                                                )
                                            }
                                        }
                                        // The title is right-aligned for "FA" and left-aligned
                                        // otherwise, matching the column alignment.
                                        Text(
                                            text = notificationTitle,
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = MaterialTheme.colorScheme.onBackground,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = if (appLanguage == "FA") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
                                        )
                                        // Long messages are cut to three lines with an ellipsis.
                                        // The text has already passed through
                                        // translateNotificationMessage.
                                        Text(
                                            text = notificationMsg,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                                            maxLines = 3,
                                            overflow = TextOverflow.Ellipsis,
                                            textAlign = if (appLanguage == "FA") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
                                        )
                                    }
                                    // Deletes only this notification through the view model. The
                                    // card disappears once the notifications flow emits the
                                    // updated list.
                                    IconButton(
                                        onClick = { viewModel.deleteNotification(notification) },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Delete,
                                            contentDescription = if (appLanguage == "FA") "حذف" else "Delete",
                                            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
                                            modifier = Modifier.size(18.dp)
                                        )
                                    }
                                }
                            }
                        }
                        // Trailing spacer that adds to the bottom content padding, so the last
                        // card can scroll well above the bottom edge.
                        item {
                            Spacer(Modifier.height(120.dp))
                        }
                    }
                }
            }
        }
    }

    // The form state is remembered inside this branch, so it is discarded whenever the dialog
    // closes. Each opening starts with an empty title and message, type "ADMIN" and no status.
    if (showSendNotificationDialog.value) {
        var titleInput by androidx.compose.runtime.remember { mutableStateOf("") }
        var typeInput by androidx.compose.runtime.remember { mutableStateOf("ADMIN") }
        var msgInput by androidx.compose.runtime.remember { mutableStateOf("") }
        var sendStatus by androidx.compose.runtime.remember { mutableStateOf("") }

        // usePlatformDefaultWidth = false lets the dialog content fill the whole window, so the
        // dimmed box below can cover the screen.
        androidx.compose.ui.window.Dialog(
            onDismissRequest = { showSendNotificationDialog.value = false },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)
        ) {
            com.example.ui.components.DialogBlurBackground()
            
            // Starts as false and is flipped by the effect after the first composition. This gives
            // animateFloatAsState a change to animate: scale springs from 0.85 to 1 and alpha
            // fades from 0 to 1 over 200 ms. Starting at true would show the card at full size
            // with no animation.
            val animateIn = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
            androidx.compose.runtime.LaunchedEffect(Unit) {
                animateIn.value = true
            }
            val scale by androidx.compose.animation.core.animateFloatAsState(
                targetValue = if (animateIn.value) 1f else 0.85f,
                animationSpec = androidx.compose.animation.core.spring(
                    dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy,
                    stiffness = androidx.compose.animation.core.Spring.StiffnessMediumLow
                ),
                label = "dialog_scale"
            )
            val alpha by androidx.compose.animation.core.animateFloatAsState(
                targetValue = if (animateIn.value) 1f else 0f,
                animationSpec = androidx.compose.animation.core.tween(200),
                label = "dialog_alpha"
            )

            // The 60% black box fills the dialog window, and its 24 dp padding sets the card's
            // margin from the screen edges.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(24.dp),
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                // graphicsLayer applies the animated scale and alpha to the whole card, including
                // its glassmorphic background, without changing its measured layout size.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            // Inside the graphicsLayer block, alpha names the layer property, so
                            // this.alpha is needed to assign the animated local value to the layer
                            // instead of reading the local variable.
                            this.alpha = alpha
                        }
                        .glassmorphic(shape = RoundedCornerShape(24.dp), blurRadius = 12.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = androidx.compose.ui.graphics.Color.Transparent
                    )
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalAlignment = if (appLanguage == "FA") Alignment.End else Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Users who are not admins see an explanation and a single Close button.
                        // Only admins get the input form and the send path.
                        if (!isUserAdmin) {
                            Text(
                                text = if (appLanguage == "FA") "🔒 بخش ویژه مدیریت و سرپرستان" else "🔒 Administrative Access Only",
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = if (appLanguage == "FA") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = if (appLanguage == "FA") "ارسال اعلان عمومی به اعضای تیم، به علت لزوم هماهنگی استودیو، صرفاً برای سرپرستان مجاز است." else "Manual broadcast of team notifications is restricted to the Studio Admin or Supervisors.",
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                                textAlign = if (appLanguage == "FA") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
                            )
                            Spacer(Modifier.height(20.dp))
                            // Close only hides the dialog; nothing is sent from this branch.
                            Button(
                                onClick = { showSendNotificationDialog.value = false },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(46.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (isAppDark) Color(0x2EFFFFFF) else Color(0x1F000000),
                                    contentColor = MaterialTheme.colorScheme.onSurface
                                )
                            ) {
                                Text(
                                    text = if (appLanguage == "FA") "متوجه شدم" else "Close",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 13.sp
                                )
                            }
                        } else {
                            Text(
                                text = if (appLanguage == "FA") "📣 ارسال اعلان دستی به اعضای تیم" else "📣 Manual Team Broadcast",
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = if (appLanguage == "FA") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = if (appLanguage == "FA") "تایپ موضوع، نوع و متن فارسی پیام جهت ارسال آنی برای اعضای تیم." else "Type title, type, and Persian message to instantly broadcast to all team members.",
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                                fontSize = 11.sp,
                                lineHeight = 16.sp,
                                textAlign = if (appLanguage == "FA") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
                            )
                            Spacer(Modifier.height(16.dp))

                            // Title field, single line. Both the title and the message must
                            // contain non-blank text before sending is enabled.
                            OutlinedTextField(
                                value = titleInput,
                                onValueChange = { titleInput = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(if (appLanguage == "FA") "موضوع اعلان" else "Notification Title", fontSize = 11.sp) },
                                placeholder = { Text(if (appLanguage == "FA") "مثلا: اطلاعیه مهم سناریو" else "e.g. Important Scenario Update", fontSize = 11.sp) },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = com.example.ui.theme.glassmorphicTextFieldColors(isAppDark)
                            )
                            Spacer(Modifier.height(10.dp))
                            // The type is free text with "ADMIN" prefilled. It is normalized only
                            // when sending.
                            OutlinedTextField(
                                value = typeInput,
                                onValueChange = { typeInput = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(if (appLanguage == "FA") "نوع اعلان (ALERT، ADMIN، CHAT، SHARE)" else "Notification Type", fontSize = 11.sp) },
                                placeholder = { Text(if (appLanguage == "FA") "مثلا: ADMIN یا ALERT" else "e.g. ADMIN or ALERT", fontSize = 11.sp) },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                colors = com.example.ui.theme.glassmorphicTextFieldColors(isAppDark)
                            )
                            Spacer(Modifier.height(10.dp))
                            // The message field grows from 3 to 5 visible lines. Its text is
                            // passed to publishAdminNotification unchanged.
                            OutlinedTextField(
                                value = msgInput,
                                onValueChange = { msgInput = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(if (appLanguage == "FA") "متن پیام اعلان (فارسی)" else "Notification Message", fontSize = 11.sp) },
                                placeholder = { Text(if (appLanguage == "FA") "متن پیام خود را به زبان فارسی تایپ کنید..." else "Type your message in Persian...", fontSize = 11.sp) },
                                singleLine = false,
                                maxLines = 5,
                                minLines = 3,
                                shape = RoundedCornerShape(12.dp),
                                colors = com.example.ui.theme.glassmorphicTextFieldColors(isAppDark)
                            )

                            Spacer(Modifier.height(12.dp))
                            // Shows a line for the "SUCCESS" or "SENDING" status. Any other value,
                            // including the initial empty status, shows nothing.
                            if (sendStatus == "SUCCESS") {
                                Text(
                                    text = if (appLanguage == "FA") "✅ اعلان با موفقیت برای اعضای تیم ارسال شد." else "✅ Notification successfully broadcast to team.",
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    color = Color(0xFF10B981),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = if (appLanguage == "FA") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
                                )
                            } else if (sendStatus == "SENDING") {
                                Text(
                                    text = if (appLanguage == "FA") "⏳ در حال ارسال اعلان..." else "⏳ Broadcasting announcement...",
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontSize = 11.sp,
                                    textAlign = if (appLanguage == "FA") androidx.compose.ui.text.style.TextAlign.Right else androidx.compose.ui.text.style.TextAlign.Left
                                )
                            }
                            Spacer(Modifier.height(8.dp))

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Cancel closes the dialog. The remembered inputs are then
                                // discarded as described above.
                                Button(
                                    onClick = { showSendNotificationDialog.value = false },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(46.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (isAppDark) Color(0x2EFFFFFF) else Color(0x1F000000),
                                        contentColor = MaterialTheme.colorScheme.onSurface
                                    )
                                ) {
                                    Text(
                                        text = if (appLanguage == "FA") "انصراف" else "Cancel",
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 13.sp
                                    )
                                }

                                // Both the title and the message must contain non-whitespace text.
                                // The click handler checks the same condition again before
                                // publishing.
                                val canSend = titleInput.isNotBlank() && msgInput.isNotBlank()
                                Button(
                                    onClick = {
                                        if (titleInput.isNotBlank() && msgInput.isNotBlank()) {
                                            sendStatus = "SENDING"
                                            // A blank type becomes "ADMIN" and the result is
                                            // uppercased, so "alert" is sent as "ALERT". A type
                                            // outside the five kinds, such as "news" sent as
                                            // "NEWS", is published but filtered out of this
                                            // screen's list.
                                            val finalType = typeInput.ifBlank { "ADMIN" }.uppercase()
                                            // The title and message are passed exactly as typed,
                                            // with no trimming. After the call the handler clears
                                            // the inputs, sets the status and closes the dialog in
                                            // the same click.
                                            viewModel.publishAdminNotification(titleInput, msgInput, finalType)
                                            titleInput = ""
                                            msgInput = ""
                                            sendStatus = "SUCCESS"
                                            showSendNotificationDialog.value = false
                                        }
                                    },
                                    modifier = Modifier
                                        .weight(1.5f)
                                        .height(46.dp),
                                    enabled = canSend,
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = MaterialTheme.colorScheme.error,
                                        contentColor = Color.White
                                    )
                                ) {
                                    Text(
                                        text = if (appLanguage == "FA") "🚀 ارسال" else "🚀 Send",
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
