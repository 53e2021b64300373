/*
 * Renders the Settings tab. It reads theme mode, font scale and language from the view model and
 * writes each change back through the matching setter, so a segment's selection comes from the
 * flow, not from local state. Each control works out its selected segment by comparing the current
 * value with its own. Which update entry appears depends on StoreConfig.hasInAppUpdater. Log-out
 * and intro replay are single calls into the view model.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.components.AppActionButton
import com.example.ui.components.AppSegmentItem
import com.example.ui.components.AppSegmentedControl
import com.example.ui.components.PlanDanger
import com.example.ui.components.UpdateCheckCard
import com.example.util.StoreConfig

/** The app's font scales, multiplied with the system's by MainActivity. */
private val fontScales = listOf(0.9f to ("کوچک" to "Small"), 1f to ("معمولی" to "Default"), 1.15f to ("بزرگ" to "Large"), 1.3f to ("خیلی بزرگ" to "Largest"))

/** The Settings tab: theme, font size, language, the intro, the store page or update check, and log-out. */
@Composable
fun SettingsScreen(viewModel: MainViewModel) {
    val appLanguage by viewModel.appLanguage.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    val fontScale by viewModel.fontScale.collectAsState()
    val fa = appLanguage == "FA"
    // The context is read during composition because openStorePage needs it inside the click
    // lambda, where composition locals cannot be read.
    val context = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (fa) "تنظیمات" else "Settings", style = MaterialTheme.typography.titleLarge)

        Text(if (fa) "پوسته" else "Theme", style = MaterialTheme.typography.titleSmall)
        AppSegmentedControl {
            // The System segment is also selected for any stored mode other than "light" or
            // "dark". For example, "auto" lights System, so exactly one theme segment is always
            // selected.
            listOf("system" to ("سیستم" to "System"), "light" to ("روشن" to "Light"), "dark" to ("تیره" to "Dark")).forEach { (mode, label) ->
                AppSegmentItem(
                    selected = themeMode == mode || (mode == "system" && themeMode != "light" && themeMode != "dark"),
                    onClick = { viewModel.setThemeMode(mode) },
                    label = if (fa) label.first else label.second,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        Text(if (fa) "اندازه‌ی متن" else "Text size", style = MaterialTheme.typography.titleSmall)
        AppSegmentedControl {
            // Selection is an exact Float comparison, so a stored scale not in fontScales, such as
            // 1.2f, leaves no segment selected.
            fontScales.forEach { (scale, label) ->
                AppSegmentItem(
                    selected = fontScale == scale,
                    onClick = { viewModel.setFontScale(scale) },
                    label = if (fa) label.first else label.second,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        Text(if (fa) "زبان" else "Language", style = MaterialTheme.typography.titleSmall)
        AppSegmentedControl {
            // Only "FA" and "EN" are ever written, and any value other than "FA" shows English as
            // selected.
            AppSegmentItem(selected = fa, onClick = { viewModel.setAppLanguage("FA") }, label = "فارسی", modifier = Modifier.weight(1f))
            AppSegmentItem(selected = !fa, onClick = { viewModel.setAppLanguage("EN") }, label = "English", modifier = Modifier.weight(1f))
        }

        // The intro replay is left entirely to the view model; this screen keeps no state for it.
        AppActionButton(
            text = if (fa) "پخش دوباره‌ی معرفی" else "Replay intro",
            onClick = { viewModel.replayIntro() },
            modifier = Modifier.fillMaxWidth()
        )

        // Store builds update through their store; website builds check for updates here.
        if (StoreConfig.hasInAppUpdater) {
            // This card gets the raw language string rather than the fa flag used elsewhere on
            // this screen.
            UpdateCheckCard(appLanguage = appLanguage)
        } else {
            // The store's display name is localized by StoreConfig, and the same StoreConfig.store
            // value opens its page.
            val store = StoreConfig.storeName(StoreConfig.store, fa)
            AppActionButton(
                text = if (fa) "صفحه‌ی برنامه در $store" else "The app on $store",
                onClick = { StoreConfig.openStorePage(context, StoreConfig.store) },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Log-out is the only action drawn with PlanDanger and selected = true, so it stands apart
        // from the other buttons.
        AppActionButton(
            text = if (fa) "خروج از حساب" else "Log out",
            onClick = { viewModel.logout() },
            modifier = Modifier.fillMaxWidth(),
            accentColor = PlanDanger,
            selected = true
        )
    }
}
