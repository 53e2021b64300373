/*
 * Shows the signed-in home screen, where one remembered Int tab value decides which screen fills
 * the body, which bottom item is highlighted and whether the add button appears. The view model
 * supplies the user, the language and the plan status as collected flows, and setCurrentTab tells
 * it about each tab change. Two event flows from the view model can move the tab from outside
 * through the collector classes. The logo's rotation is kept in its own state and driven by an
 * effect that restarts whenever the manual-refresh flag changes.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.components.PlanStateBanner
import com.example.ui.components.StudioLogo
import com.example.ui.screens.AdminPanelScreen
import com.example.ui.screens.ChatScreen
import com.example.ui.screens.MediaScreen
import com.example.ui.screens.NotificationScreen
import com.example.ui.screens.PlansScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.TasksScreen
import com.example.util.Roles

/**
 * index is the value stored in selectedTab and matched by the body's when, not the item's position
 * in bottomTabs: the sixth item carries 7, so tapping it opens PlansScreen. en and fa are the two
 * label texts, and the language flag picks one.
 */
private class HomeTab(val index: Int, val en: String, val fa: String, val icon: ImageVector)

// Tab indexes the code relies on: chat is 2, notifications 3, plans 7. Settings (5) and about (6)
// open from the top bar.
private val bottomTabs = listOf(
    HomeTab(0, "Tasks", "کارها", Icons.Default.Checklist),
    HomeTab(1, "Media", "رسانه", Icons.Default.PermMedia),
    HomeTab(2, "Chat", "گفتگو", Icons.Default.Chat),
    HomeTab(3, "Alerts", "اعلان‌ها", Icons.Default.Notifications),
    HomeTab(4, "Admin", "مدیریت", Icons.Default.AdminPanelSettings),
    HomeTab(7, "Plans", "اشتراک", Icons.Default.Star)
)

/** Home of a signed-in team member: the top bar, the plan banner and one tab at a time. */
@Composable
fun AuthenticatedContainer(viewModel: MainViewModel) {
    /**
     * Plain remember, so the tab resets to 0 (Tasks) whenever this composable leaves and re-enters
     * composition. It is kept as a MutableState rather than a delegated var because the collector
     * classes receive the state object and write into it.
     */
    val selectedTab = remember { mutableStateOf(0) }
    val user by viewModel.currentUser.collectAsState()
    val appLanguage by viewModel.appLanguage.collectAsState()
    val planStatus by viewModel.planStatus.collectAsState()
    /**
     * Only the exact value "FA" selects the fa labels; any other language value shows English.
     */
    val fa = appLanguage == "FA"
    /**
     * Held as a State object rather than by delegation because LogoSpinEffect receives the state
     * itself together with logoRotation.
     */
    val isManualRefreshing = viewModel.isManualRefreshing.collectAsState()
    val logoRotation = remember { mutableStateOf(0f) }

    /**
     * With Unit as the key, both collectors start once and keep running while this composable
     * stays in composition. Each emission writes 3 here, or 7 in the next line, into selectedTab,
     * and the body's when then shows that screen.
     */
    LaunchedEffect(Unit) { viewModel.openNotificationsEvent.collect(SelectNotificationsTabCollector(selectedTab)) }
    LaunchedEffect(Unit) { viewModel.openPlansEvent.collect(SelectPlansTabCollector(selectedTab)) }
    /**
     * Keyed on the tab value, so the view model hears the first tab (0) on entry and then every
     * later change. Writing the same value again does not restart the effect.
     */
    LaunchedEffect(selectedTab.value) { viewModel.setCurrentTab(selectedTab.value) }
    /**
     * Restarts each time the refresh flag flips and cancels the previous run. LogoSpinEffect
     * receives the flag, the rotation state and this effect's coroutine scope.
     */
    LaunchedEffect(isManualRefreshing.value) { LogoSpinEffect(isManualRefreshing, logoRotation)(this) }
    /**
     * Requests the plan once per entry into composition; the banner shows whatever planStatus
     * holds afterwards.
     */
    LaunchedEffect(Unit) { viewModel.refreshPlan() }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The rotation is read inside the graphicsLayer block, so a change to logoRotation
                // updates the layer without recomposing this row.
                StudioLogo(modifier = Modifier.graphicsLayer { rotationZ = logoRotation.value }, sizeDp = 36)
                Column(Modifier.weight(1f)) {
                    // Before a user is loaded, both lines render as empty text instead of failing.
                    Text(user?.displayName.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    Text(user?.workspaceSyncCode.orEmpty(), style = MaterialTheme.typography.bodySmall)
                }
                // While 5 or 6 is selected, no bottom item matches the tab value, so none is
                // highlighted.
                IconButton(
                    onClick = { selectedTab.value = 5 },
                    modifier = Modifier.semantics { contentDescription = if (fa) "تنظیمات" else "Settings" }
                ) { TopBarIcons.settings() }
                IconButton(onClick = { selectedTab.value = 6 }) { TopBarIcons.info() }
            }
        },
        bottomBar = {
            NavigationBar {
                // selected compares against tab.index. For example, tapping Plans stores 7, and
                // that item lights up while PlansScreen fills the body.
                bottomTabs.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab.value == tab.index,
                        onClick = { selectedTab.value = tab.index },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(if (fa) tab.fa else tab.en) }
                    )
                }
            }
        },
        floatingActionButton = {
            val event = when (selectedTab.value) {
                // Only Tasks (0) and Alerts (3) get an add button. For every other tab, event is
                // null and no button is drawn.
                0 -> viewModel.triggerAddTaskEvent
                3 -> viewModel.triggerSendNotificationEvent
                else -> null
            }
            if (event != null) {
                // tryEmit does not suspend, so it can be called directly from the click callback.
                FloatingActionButton(onClick = { event.tryEmit(Unit) }) {
                    Icon(Icons.Default.Add, contentDescription = if (fa) "افزودن" else "Add")
                }
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The banner appears above every tab. When there is no user, Roles.isAdmin receives a
            // null role.
            PlanStateBanner(
                status = planStatus,
                isAdmin = Roles.isAdmin(user?.role),
                fa = fa,
                onOpenPlans = { viewModel.openPlans() }
            )
            Box(Modifier.weight(1f)) {
                // There is no else branch, so a value outside 0 to 7 leaves the body empty.
                when (selectedTab.value) {
                    0 -> TasksScreen(viewModel)
                    1 -> MediaScreen(viewModel)
                    2 -> ChatScreen(viewModel)
                    3 -> NotificationScreen(viewModel)
                    4 -> AdminPanelScreen(viewModel)
                    5 -> SettingsScreen(viewModel)
                    6 -> AboutTab(fa)
                    7 -> PlansScreen(viewModel)
                }
            }
        }
    }
}

/** What the top bar's info icon opens: the app's name and version. */
@Composable
private fun AboutTab(fa: Boolean) {
    // A centred column with the logo, the name and a version line whose language follows fa.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StudioLogo(sizeDp = 96)
        Text("LumiVox", style = MaterialTheme.typography.titleLarge)
        Text(if (fa) "نسخه ۲.۶.۰" else "Version 2.6.0")
    }
}
