/*
 * Renders a card that lets the user check for a newer app build, download it and install it, with
 * English or Persian text and layout chosen by appLanguage. All state lives in remembered Compose
 * variables inside UpdateCheckCard. runCheck and startDownload change that state from coroutines,
 * and the UI below recomposes from it. The check button leads to runCheck, which stores a
 * CheckResult; the release button leads to startDownload, which checks install permission,
 * downloads with progress and hands the file to the installer. Failures from either path land in
 * errorText, which is shown under the result, and StatusRow draws an icon-and-text line mirrored
 * for Persian.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.glassmorphic
import com.example.util.UpdateManager
import com.example.util.toPersianDigits
import kotlinx.coroutines.launch
import java.io.File

/**
 * Inline "Check for updates" panel. Bilingual (EN/FA).
 *
 * States:
 *  · Idle / up-to-date  → button + "you're up to date" notice.
 *  · Update available   → version + size + notes + "Download & install".
 *  · Downloading        → progress bar + percentage.
 *  · Error              → message plus the manifest URL.
 *  · Install permission → asks to allow installing unknown apps.
 */
@Composable
fun UpdateCheckCard(
    appLanguage: String,
    modifier: Modifier = Modifier,
) {
    // Only the exact string "FA" switches to Persian text and the mirrored, end-aligned layout;
    // any other value, including lowercase "fa", gives English.
    val fa = appLanguage == "FA"
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()

    // checking and downloading act as locks. runCheck refuses while either is true, startDownload
    // refuses while downloading, and both buttons are disabled from these flags. All state here
    // uses plain remember, so it resets when the card leaves composition.
    var checking by remember { mutableStateOf(false) }
    // Stays null until the first check finishes. It selects which block the result section shows
    // and turns the check label into "Check again".
    var result by remember { mutableStateOf<UpdateManager.CheckResult?>(null) }
    var downloading by remember { mutableStateOf(false) }
    // Raw fraction reported by the download; it is reset to 0 at the start of each download.
    var progress by remember { mutableStateOf(0f) }
    // Set only after a successful download and cleared by each new check. While it is non-null and
    // the file still exists, the release button installs it instead of downloading again.
    var downloadedFile by remember { mutableStateOf<File?>(null) }
    // Holds the localized message from a failed check, download or installer launch; it is cleared
    // when a new check or download begins.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Raised when a download is refused for lack of install permission, and lowered only when a
    // later startDownload finds the permission granted.
    var needsInstallPerm by remember { mutableStateOf(false) }

    val accent = MaterialTheme.colorScheme.primary
    // progress is clamped to 0..1 before animating, so a value outside that range cannot overfill
    // the bar. Both the bar and the percentage read this animated value, so the shown number
    // trails the reported one slightly.
    val animProgress by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        label = "updateProgress"
    )

    // Starts an update check unless a check or a download is already running. It clears the
    // previous error and downloaded file before launching, so the release button returns to
    // "Download & install". The old result stays visible until the new one replaces it.
    fun runCheck() {
        if (checking || downloading) return
        checking = true
        errorText = null
        downloadedFile = null
        scope.launch {
            // check suspends; result and checking are written only after it returns, so the
            // spinner stays up for the whole request.
            val r = UpdateManager.check()
            result = r
            checking = false
            // Only Failed produces a message here; the other results are drawn by the result
            // section below. Each known reason code maps to a specific hint in the current
            // language.
            if (r is UpdateManager.CheckResult.Failed) {
                errorText = when (r.reason) {
                    "NOT_CONFIGURED" -> if (fa)
                        "آدرس سرویس بروزرسانی تنظیم نشده است (UpdateConfig.MANIFEST_URL)."
                    else "The update URL is empty (UpdateConfig.MANIFEST_URL)."
                    "PLACEHOLDER_URL" -> if (fa)
                        "آدرس سرویس هنوز روی مقدار نمونه است. در UpdateConfig.MANIFEST_URL دامنه واقعی سایت را بنویسید."
                    else "The update URL is still the sample value. Set your real domain in UpdateConfig.MANIFEST_URL."
                    "CLEARTEXT" -> if (fa)
                        "آدرس با http:// شروع شده؛ اندروید آن را مسدود می‌کند. از https:// استفاده کنید."
                    else "The URL uses http:// which Android blocks. Use https://."
                    "DNS" -> if (fa)
                        "دامنه پیدا نشد. آدرس سرویس بروزرسانی را بررسی کنید."
                    else "Domain not found — check the update service URL."
                    "NOT_JSON" -> if (fa)
                        "پاسخ سایت JSON نبود. قالب برگه را روی «LumiVox Update API» بگذارید."
                    else "The site did not return JSON. Assign the \"LumiVox Update API\" template to the page."
                    "TIMEOUT" -> if (fa)
                        "سایت پاسخ نداد (تایم‌اوت). دوباره تلاش کنید."
                    else "The site timed out. Please try again."
                    "SSL" -> if (fa) "گواهی SSL سایت پذیرفته نشد." else "The site's SSL certificate was rejected."
                    else -> if (r.reason.startsWith("HTTP"))
                        // An unknown reason starting with "HTTP" is treated as an error response
                        // from the site and quoted in the message. Every other unknown code is
                        // quoted in a generic could-not-reach message.
                        if (fa) "سایت خطای ${r.reason} برگرداند. آدرس برگه بروزرسانی را بررسی کنید."
                        else "The site returned ${r.reason}. Check the update page address."
                    else if (fa) "ارتباط با سایت برقرار نشد (${r.reason})."
                    else "Could not reach the website (${r.reason})."
                }
            }
        }
    }

    // Downloads the given release and then launches the installer. Permission comes first: without
    // it, this flags needsInstallPerm, asks the system for the permission and returns without
    // downloading, so the user must tap again after granting it.
    fun startDownload(release: UpdateManager.Release) {
        // A second call during a download is ignored, for example a tap that arrives before the
        // disabled button has recomposed.
        if (downloading) return

        if (!UpdateManager.canInstallPackages(context)) {
            needsInstallPerm = true
            UpdateManager.requestInstallPermission(context)
            return
        }

        // Past the permission check, this hides the permission hint, blocks other actions and
        // resets progress, so the bar starts from zero rather than from the last download's value.
        needsInstallPerm = false
        downloading = true
        progress = 0f
        errorText = null

        scope.launch {
            // A negative value means the total size is unknown; keep the last known progress.
            val res = UpdateManager.download(context, release) { p ->
                progress = if (p < 0f) progress else p
            }
            // downloading is cleared before the result is examined, so the button becomes enabled
            // again on both success and failure.
            downloading = false
            res.onSuccess { file ->
                downloadedFile = file
                // install returns false when the installer did not open. downloadedFile is already
                // set at this point, so the button now reads "Install update" and the next tap
                // retries the install without downloading.
                if (!UpdateManager.install(context, file)) {
                    errorText = if (fa)
                        "فایل دانلود شد اما نصب‌کننده باز نشد. دوباره روی «نصب» بزنید."
                    else "Downloaded, but the installer did not open. Tap Install again."
                }
            }
            // Every download failure gives the same message. downloadedFile stays null, so the
            // next tap downloads again.
            res.onFailure {
                errorText = if (fa)
                    "دانلود ناتمام ماند. دوباره تلاش کنید."
                else "The download did not finish. Please try again."
            }
        }
    }

    // The strings below are picked from fa on each composition, so a language change takes effect
    // immediately.
    val title = if (fa) "🔄 بروزرسانی اپلیکیشن" else "🔄 App Updates"
    val subtitle = if (fa)
        "نسخه‌های جدید اپ روی سایت استودیو منتشر می‌شوند. برای بررسی وجود نسخه تازه، دکمه زیر را بزنید."
    else
        "New builds are published on the studio website. Tap below to see whether a newer version is available."
    val installedLabel = if (fa) "نسخه نصب‌شده روی این گوشی" else "Installed on this device"
    val checkBtn = if (fa) "بررسی وجود نسخه جدید" else "Check for updates"
    val checkingBtn = if (fa) "در حال بررسی…" else "Checking…"
    val checkAgain = if (fa) "بررسی دوباره" else "Check again"

    // The card has a transparent container and zero elevation, so it draws no fill or shadow of
    // its own. The glassmorphic modifier is given the same 24dp shape so its effect follows the
    // card's corners.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .glassmorphic(shape = RoundedCornerShape(24.dp), elevation = 6.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // In Persian mode, children align to the end edge, as in a right-to-left layout.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (fa) Alignment.End else Alignment.Start
        ) {
            // ── Header ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = if (fa) Arrangement.End else Arrangement.Start
            ) {
                // The icon goes before the title in English and after it in Persian. Together with
                // Arrangement.End, this mirrors the header by hand instead of relying on the
                // layout direction.
                if (!fa) {
                    Icon(
                        imageVector = Icons.Default.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = accent
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp
                )
                if (fa) {
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        imageVector = Icons.Default.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = accent
                    )
                }
            }

            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
                textAlign = if (fa) TextAlign.Right else TextAlign.Left,
                lineHeight = 17.sp
            )

            Spacer(Modifier.height(12.dp))

            // ── Installed version chip ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.06f))
                    .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
                    .padding(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = installedLabel,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = "2.6.0".toPersianDigits(fa),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // ── Result ──
            when (val r = result) {
                is UpdateManager.CheckResult.UpdateAvailable -> {
                    // This branch is shown only when the last check found a newer release. It
                    // captures the release so the button can pass it to startDownload.
                    val release = r.release
                    val green = Color(0xFF22C55E)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(green.copy(alpha = 0.08f))
                            .border(1.dp, green.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                            .padding(12.dp)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = if (fa) Alignment.End else Alignment.Start
                        ) {
                            // SpaceBetween keeps the version text and the download badge at
                            // opposite ends in both languages.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    text = if (fa) "نسخه ${release.versionName.toPersianDigits(true)} آماده نصب است"
                                    else "Version ${release.versionName} is ready",
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFF15803D)
                                )
                                Box(
                                    modifier = Modifier
                                        .size(28.dp)
                                        .clip(CircleShape)
                                        .background(green.copy(alpha = 0.18f)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.CloudDownload,
                                        null,
                                        modifier = Modifier.size(16.dp),
                                        tint = Color(0xFF15803D)
                                    )
                                }
                            }

                            // Size is included only when sizeBytes is positive, and the date only
                            // when releasedAt is not blank; listOfNotNull drops whichever part is
                            // missing. With both present the line reads "size · date"; with only a
                            // date it shows just the date.
                            val metaParts = listOfNotNull(
                                if (release.sizeBytes > 0) UpdateManager.formatSize(release.sizeBytes, appLanguage) else null,
                                if (release.releasedAt.isNotBlank())
                                    release.releasedAt.toPersianDigits(fa) else null
                            )
                            // When both parts are missing, the joined string is empty, so the line
                            // and its spacer are skipped.
                            if (metaParts.joinToString(" · ").isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = metaParts.joinToString(" · "),
                                    fontSize = 9.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
                                )
                            }

                            // Notes come from notesFor with the raw app language; when they are
                            // blank, the block and its spacer are hidden.
                            val notes = release.notesFor(appLanguage)
                            if (notes.isNotBlank()) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = notes,
                                    fontSize = 10.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = if (fa) TextAlign.Right else TextAlign.Left,
                                    lineHeight = 16.sp
                                )
                            }

                            // Progress
                            AnimatedVisibility(visible = downloading) {
                                // Visible only while downloading. The percentage truncates the
                                // animated fraction, so 0.427 shows as 42%.
                                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                    Spacer(Modifier.height(10.dp))
                                    LinearProgressIndicator(
                                        progress = { animProgress },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(6.dp)
                                            .clip(RoundedCornerShape(3.dp)),
                                        color = green,
                                        trackColor = green.copy(alpha = 0.15f)
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = if (fa) "در حال دانلود… ${(animProgress * 100).toInt().toPersianDigits(true)}٪"
                                        else "Downloading… ${(animProgress * 100).toInt()}%",
                                        fontSize = 9.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }

                            Spacer(Modifier.height(12.dp))

                            // A finished download is reused only if its file is still on disk; if
                            // the file is gone, the tap falls back to startDownload. The button is
                            // disabled during a download, and startDownload also guards against
                            // that case.
                            Button(
                                onClick = {
                                    val ready = downloadedFile
                                    if (ready != null && ready.exists()) {
                                        UpdateManager.install(context, ready)
                                    } else {
                                        startDownload(release)
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(42.dp),
                                enabled = !downloading,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = green, contentColor = Color.White)
                            ) {
                                Text(
                                    text = when {
                                        // Order matters: an active download wins over a kept file,
                                        // and a kept file wins over the default download label.
                                        downloading -> if (fa) "در حال دانلود…" else "Downloading…"
                                        downloadedFile != null -> if (fa) "نصب نسخه جدید" else "Install update"
                                        else -> if (fa) "دانلود و نصب نسخه جدید" else "Download & install"
                                    },
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            // This permission hint sits under the button and stays until a later
                            // startDownload passes the permission check.
                            if (needsInstallPerm) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = if (fa)
                                        "برای نصب، اجازه «نصب برنامه‌های ناشناس» را برای لومی‌واکس فعال کنید و دوباره تلاش کنید."
                                    else
                                        "Allow \"install unknown apps\" for LumiVox, then try again.",
                                    fontSize = 9.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = if (fa) TextAlign.Right else TextAlign.Left,
                                    lineHeight = 15.sp
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }

                is UpdateManager.CheckResult.UpToDate -> {
                    // UpToDate and NothingPublished use the shared StatusRow. Failed and the
                    // initial null state fall to the else branch and draw nothing here, because a
                    // failure is reported through errorText below.
                    StatusRow(
                        icon = Icons.Default.CheckCircle,
                        tint = Color(0xFF22C55E),
                        text = if (fa) "اپ شما بروز است؛ نسخه جدیدتری منتشر نشده."
                        else "You're up to date — no newer build published.",
                        fa = fa
                    )
                    Spacer(Modifier.height(10.dp))
                }

                is UpdateManager.CheckResult.NothingPublished -> {
                    // This uses a neutral tint rather than the error color, since a site with no
                    // build is a normal outcome, not a failure.
                    StatusRow(
                        icon = Icons.Default.ErrorOutline,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        text = if (fa)
                            "هنوز فایلی روی سایت بارگذاری نشده است."
                        else
                            "No build has been uploaded to the site yet.",
                        fa = fa
                    )
                    Spacer(Modifier.height(10.dp))
                }

                else -> Unit
            }

            // ── Error block (always visible when present) ──
            errorText?.let { err ->
                StatusRow(
                    icon = Icons.Default.ErrorOutline,
                    tint = MaterialTheme.colorScheme.error,
                    text = err,
                    fa = fa
                )
                Spacer(Modifier.height(6.dp))
                // Under any error, this shows the manifest URL the app is using, or a dash when it
                // is blank, so the address can be compared with the message above.
                Text(
                    text = UpdateManager.manifestUrl.ifBlank { "—" },
                    fontSize = 9.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = if (fa) TextAlign.Right else TextAlign.Left
                )
                Spacer(Modifier.height(10.dp))
            }

            // ── Check button ──
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.1f))
                    .border(1.dp, accent.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                    .clickable(enabled = !checking && !downloading) {
                        // The clickable is disabled while checking or downloading, and runCheck
                        // repeats the same guard.
                        runCheck()
                    }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // During a check, the leading icon is replaced by a small spinner in the same
                    // 16dp slot.
                    if (checking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = accent,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = accent
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The label reads "Checking…" during a check and "Check again" once any result
                    // exists, including a failure; otherwise it shows the first-time label.
                    Text(
                        text = if (checking) checkingBtn else if (result != null) checkAgain else checkBtn,
                        color = accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Draws one icon-and-message line. In Persian mode the icon moves after the text and the row packs
 * to the end, mirroring the English order by hand.
 */
@Composable
private fun StatusRow(icon: ImageVector, tint: Color, text: String, fa: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (fa) Arrangement.End else Arrangement.Start
    ) {
        if (!fa) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f, fill = false) limits the text to the width left after the icon and spacer, so
        // long messages wrap instead of pushing the icon off the row. Short messages keep their
        // natural width, so the row's arrangement still places them.
        Text(
            text = text,
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = if (fa) TextAlign.Right else TextAlign.Left,
            lineHeight = 17.sp,
            modifier = Modifier.weight(1f, fill = false)
        )
        if (fa) {
            Spacer(Modifier.width(8.dp))
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        }
    }
}
