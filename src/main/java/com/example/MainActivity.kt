/*
 * Hosts the app's whole Compose UI and drives it from a MainViewModel's state flows: theme mode,
 * font scale, language-based layout direction and the current screen name. On creation it checks
 * and, on Android 13 and later, requests notification permission, and acts on an
 * OPEN_NOTIFICATIONS launch extra. While the screen is "splash", a video plays clipped by a
 * shutter shape. When the video finishes, the view model marks the intro as played and navigates
 * to home, client_home or login, and shutter and flash animations reveal that screen. Lifecycle
 * callbacks and onNewIntent reach the view model through a stored reference that is set only once
 * composition has run. Overlays for the replayed intro, the access-denied banner and the
 * plan-limit dialog are stacked above the content in Box child order.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.MainViewModel
import com.example.ui.screens.ClientPortalScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.appBackground
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Set inside setContent so that onStart, onStop and onNewIntent can reach the view model; it
     * is null until the first composition, and calls made before then are skipped.
     */
    private var viewModelRef: MainViewModel? = null

    override fun getAttributionTag(): String? {
        // The activity reports this fixed attribution tag instead of the default.
        return "media_attribution"
    }

    override fun onStart() {
        super.onStart()
        // On the first start this reference is still null, so the LaunchedEffect inside setContent
        // reports the foreground state instead.
        viewModelRef?.setAppInForeground(true)
    }

    override fun onStop() {
        super.onStop()
        viewModelRef?.setAppInForeground(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Runtime notification permission (Android 13+), requested on launch.
            val context = androidx.compose.ui.platform.LocalContext.current
            // remember keeps the result of the first check across recompositions; below Android 13
            // notifications need no runtime grant, so the state starts as true.
            val hasNotificationPermission = remember {
                mutableStateOf(
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        androidx.core.content.ContextCompat.checkSelfPermission(
                            context, android.Manifest.permission.POST_NOTIFICATIONS
                        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    } else {
                        true
                    }
                )
            }
            // The request result overwrites the remembered state, so a denial sets it to false.
            val permissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission(),
                onResult = { granted -> hasNotificationPermission.value = granted }
            )
            // The Unit key runs this once each time the content enters composition, and it asks
            // only on Android 13 and later when the permission is not yet held.
            LaunchedEffect(Unit) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                    !hasNotificationPermission.value
                ) {
                    permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }

            val viewModel: MainViewModel = viewModel()
            // viewModel() returns the instance scoped to this activity, so reassigning on each
            // recomposition stores the same object.
            viewModelRef = viewModel
            // The first onStart ran before this composition, so it could not mark the app as in front.
            LaunchedEffect(Unit) { viewModel.setAppInForeground(lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) }

            // Open notifications when the launch intent carries the OPEN_NOTIFICATIONS extra.
            LaunchedEffect(Unit) {
                // The safe call yields Boolean?, hence the comparison with true; a missing intent
                // or extra does nothing.
                if (intent?.getBooleanExtra("OPEN_NOTIFICATIONS", false) == true) {
                    viewModel.triggerOpenNotifications()
                    // Removing the extra stops the notifications from opening again when the
                    // content re-enters composition with the same intent.
                    intent?.removeExtra("OPEN_NOTIFICATIONS")
                }
            }

            val themeMode by viewModel.themeMode.collectAsState()
            val fontScale by viewModel.fontScale.collectAsState()
            // Only "dark" and "light" force a theme; any other value follows the system setting.
            val isDarkTheme = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            val appLanguage by viewModel.appLanguage.collectAsState()

            MyApplicationTheme(darkTheme = isDarkTheme, appLanguage = appLanguage) {
                val currentDensity = LocalDensity.current
                // The user's factor multiplies the system font scale, e.g. 1.15 × 1.2 = 1.38,
                // while density stays unchanged, so dp sizes are unaffected.
                val customDensity = androidx.compose.ui.unit.Density(
                    density = currentDensity.density,
                    fontScale = currentDensity.fontScale * fontScale
                )
                // Force RTL layout when the app language is Farsi.
                val layoutDirection = if (appLanguage == "FA") {
                    androidx.compose.ui.unit.LayoutDirection.Rtl
                } else {
                    androidx.compose.ui.unit.LayoutDirection.Ltr
                }
                // Everything below, overlays included, sees the scaled fonts and the chosen
                // direction.
                androidx.compose.runtime.CompositionLocalProvider(
                    androidx.compose.ui.platform.LocalDensity provides customDensity,
                    androidx.compose.ui.platform.LocalLayoutDirection provides layoutDirection
                ) {
                val currentScreen by viewModel.currentScreen.collectAsState()
                val currentUser by viewModel.currentUser.collectAsState()
                val currentClientSession by viewModel.currentClientSession.collectAsState()

                // App-open transition: after the splash, the landing screen is revealed by a
                // camera-shutter curtain with a flash. Later screen changes are instant.
                val scope = androidx.compose.runtime.rememberCoroutineScope()
                // shutterAnim drives both the splash clip and the overlay progress, and flashAnim
                // drives the flash alpha; remember keeps both across recompositions.
                val shutterAnim = remember { androidx.compose.animation.core.Animatable(0f) }
                val flashAnim = remember { androidx.compose.animation.core.Animatable(0f) }
                // Keeps the splash layer composed after currentScreen has left "splash", and
                // guards onFinished so the transition starts only once.
                var isTransitioningOut by remember { mutableStateOf(false) }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = androidx.compose.ui.graphics.Color.Transparent
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .appBackground(isDarkTheme),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // 1. Underlying active screen content.
                        if (currentScreen != "splash") {
                            // Unknown screen names fall back to the login screen; because this is
                            // the first Box child, every later layer draws above it.
                            when (currentScreen) {
                                "login" -> LoginScreen(viewModel = viewModel)
                                "home" -> AuthenticatedContainer(viewModel = viewModel)
                                "client_home" -> ClientPortalScreen(viewModel = viewModel)
                                else -> LoginScreen(viewModel = viewModel)
                            }
                        }

                        // 2. Splash video, clipped by the camera-shutter shape. The clip is held
                        //    at 1f while the splash plays and follows the shutter animation
                        //    during the transition.
                        val showSplashLayer = currentScreen == "splash" || isTransitioningOut
                        if (showSplashLayer) {
                            // While the splash plays, the clip stays full at 1f; once the
                            // transition starts, it follows shutterAnim, which runs from 1 to 0
                            // over 2600 ms.
                            val frac = if (currentScreen == "splash" && !isTransitioningOut) 1f else shutterAnim.value
                            androidx.compose.foundation.layout.Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .graphicsLayer {
                                        shape = com.example.ui.components.CameraShutterClipShape(frac)
                                        // Clipping to the shutter shape shows the video only
                                        // inside the shape, so the screen underneath appears as
                                        // the shape shrinks.
                                        clip = true
                                    },
                                contentAlignment = Alignment.TopStart
                            ) {
                                com.example.ui.screens.VideoSplashScreen(onFinished = {
                                    if (!isTransitioningOut) {
                                        viewModel.markIntroPlayed()
                                        // Set before launching, so a repeated onFinished call hits
                                        // the guard and is ignored.
                                        isTransitioningOut = true
                                        scope.launch {
                                            // The flash runs in a child coroutine alongside the
                                            // shutter: 180 ms up and 1000 ms down, about 1180 ms
                                            // in total, well within the 2600 ms shutter animation.
                                            launch {
                                                flashAnim.animateTo(
                                                    1f,
                                                    androidx.compose.animation.core.tween(180, easing = androidx.compose.animation.core.FastOutLinearInEasing)
                                                )
                                                flashAnim.animateTo(
                                                    0f,
                                                    androidx.compose.animation.core.tween(1000, easing = androidx.compose.animation.core.EaseOutQuart)
                                                )
                                            }
                                            // A signed-in user takes priority over a client
                                            // session; with neither, the login screen is shown.
                                            val destination = if (currentUser != null) "home"
                                                else if (currentClientSession != null) "client_home"
                                                else "login"
                                            // Navigating before the shutter animation starts
                                            // places the destination screen under the splash
                                            // layer, so the shutter reveals it.
                                            viewModel.navigateTo(destination)
                                            // Snapping to 1f first makes the clip start from the
                                            // full shape, since shutterAnim is otherwise still at
                                            // its initial 0f.
                                            shutterAnim.snapTo(1f)
                                            shutterAnim.animateTo(
                                                0f,
                                                androidx.compose.animation.core.tween(2600, easing = androidx.compose.animation.core.EaseInOutCubic)
                                            )
                                            // animateTo suspends until the shutter finishes, so
                                            // this line removes the splash layer and overlays only
                                            // after the reveal is complete.
                                            isTransitioningOut = false
                                        }
                                    }
                                })
                            }
                        }

                        // 3. Shutter and flash overlays while the transition runs.
                        if (isTransitioningOut) {
                            // Drawn above the clipped splash layer for as long as the transition
                            // flag is set.
                            com.example.ui.components.CameraShutterOverlays(
                                modifier = Modifier.fillMaxSize(),
                                progress = shutterAnim.value,
                                flashAlpha = flashAnim.value
                            )
                        }

                        // Replayed intro plays over the content.
                        val isIntroReplaying by viewModel.isIntroReplaying.collectAsState()
                        // The replay is independent of the opening transition; stopIntroReplay
                        // clears the flag and removes this layer.
                        if (isIntroReplaying) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                                com.example.ui.screens.VideoSplashScreen(onFinished = {
                                    viewModel.stopIntroReplay()
                                })
                            }
                        }

                        // 4. Global denied access feedback overlay
                        val accessDeniedMessage by viewModel.accessDeniedMessage.collectAsState()
                        // Composed on every pass with the current message; dismissal goes through
                        // the view model.
                        com.example.ui.components.AccessDeniedBanner(
                            message = accessDeniedMessage,
                            onDismiss = { viewModel.dismissAccessDenied() }
                        )

                        // 5. Plan limit overlay.
                        val planPrompt by viewModel.planPrompt.collectAsState()
                        val planStatus by viewModel.planStatus.collectAsState()
                        val promptLanguage by viewModel.appLanguage.collectAsState()
                        val promptUser by viewModel.currentUser.collectAsState()
                        // With no signed-in user, the role passed in is null.
                        val isAdmin = com.example.util.Roles.isAdmin(promptUser?.role)
                        val fa = promptLanguage == "FA"
                        // Receives the current prompt and plan status; both buttons report back to
                        // the view model.
                        com.example.ui.components.PlanLimitDialog(
                            block = planPrompt,
                            status = planStatus,
                            isAdmin = isAdmin,
                            fa = fa,
                            onOpenPlans = { viewModel.openPlans() },
                            onDismiss = { viewModel.dismissPlanPrompt() }
                        )
                    }
                }
                } // closes CompositionLocalProvider
            }
        }
    }

    /** Opens notifications when a new intent carries the OPEN_NOTIFICATIONS extra. */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent makes later reads of intent see this one rather than the
        // launch intent.
        setIntent(intent)
        if (intent.getBooleanExtra("OPEN_NOTIFICATIONS", false)) {
            // If composition has not yet set the reference, the call is skipped.
            viewModelRef?.triggerOpenNotifications()
            // Removed as at launch, so a recreation doesn't open notifications again.
            intent.removeExtra("OPEN_NOTIFICATIONS")
        }
    }
}
