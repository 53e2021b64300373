/*
 * Shows a centered splash in which the logo grows from half to full size above a title and
 * subtitle, then calls the completion callback. Text language follows the view model's app
 * language and colors follow its theme mode. Both are collected as Compose state, so a change
 * recomposes the text and colors while the one-time effect keeps running. The callback fires after
 * the 1000 ms scale animation plus a 1200 ms hold, about 2.2 seconds in all.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.MainViewModel
import com.example.ui.components.StudioLogo
import com.example.ui.theme.appBackground
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(
    viewModel: MainViewModel,
    onCompletion: () -> Unit
) {
    // Remembered so the scale survives recomposition; starting at 0.5 means the logo first appears
    // at half size.
    val scale = remember { Animatable(0.5f) }
    val appLanguage by viewModel.appLanguage.collectAsState()
    val themeSetting by viewModel.themeMode.collectAsState()
    // Any theme value other than "dark" or "light" falls back to the device's dark mode setting.
    val isDarkTheme = when(themeSetting) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }

    // A constant key launches the effect once per entry into composition, so language or theme
    // changes do not restart the timer; if the screen leaves composition first, the coroutine is
    // cancelled and onCompletion never runs.
    LaunchedEffect(key1 = true) {
        scale.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 1000)
        )
        // animateTo suspends until the animation ends, so this hold starts only once the logo is
        // at full size.
        delay(1200L)
        onCompletion()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .appBackground(isDarkTheme),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Scale changes only drawing, not layout, so the column's size and spacing stay fixed
            // while the logo grows.
            Box(
                modifier = Modifier
                    .scale(scale.value)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                StudioLogo(sizeDp = 160)
            }
            Spacer(modifier = Modifier.height(24.dp))
            // Only the exact value "FA" selects the Persian strings; every other language value
            // shows English.
            Text(
                text = if (appLanguage == "FA") "استودیو تولید مـحتوا" else "Content Creation Studio",
                style = MaterialTheme.typography.headlineMedium.copy(
                    color = if (isDarkTheme) Color.White else Color(0xFF0F172A),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = if (appLanguage == "FA") "سیستم مدیریت هوشمند کارها و چت تیمی" else "Smart Task Management & Team Chat",
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = if (isDarkTheme) Color.White.copy(alpha = 0.8f) else Color.Gray,
                    fontSize = 13.sp
                )
            )
        }
    }
}

/**
 * The app-open splash MainActivity shows (and replays). No intro clip ships with the app, so it is
 * the animated logo splash above, on the activity's view model; [onFinished] runs when it ends.
 */
@Composable
fun VideoSplashScreen(onFinished: () -> Unit) {
    SplashScreen(viewModel = viewModel(), onCompletion = onFinished)
}
