/*
 * Draws the plan UI: usage meters, a banner about the plan's state, a "limit reached" dialog and
 * two shared button styles. Data comes in as a PlanStatus, plus a PlanBlock for the dialog, and is
 * turned into strings, bar fractions and accent colours. Each composable takes an fa flag that
 * picks Persian or English text and, through PlanDirection, right-to-left or left-to-right layout.
 * The banner and the dialog first pick one case from the status or block, then build the title,
 * body and action text for that case, and only then lay them out. The only state kept is a
 * remembered interaction source inside PlanPrimaryButton.
 */
package com.example.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudQueue
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.glassmorphic
import com.example.ui.theme.neonGlow
import com.example.util.PlanBlock
import com.example.util.PlanCatalog
import com.example.util.PlanStatus
import com.example.util.toPersianDigits

/* ── Plan-specific indicator colours (theme independent) ───────────────── */
val PlanWarn = Color(0xFFF59E0B)
/**
 * PlanMeter uses this for a bar that is at or over its limit, and the banner uses it as the accent
 * for the read-only case.
 */
val PlanDanger = Color(0xFFEF4444)
val PlanOk = Color(0xFF22C55E)

/* ── Brand-accent neon glow, applied only when enabled ─────────────────── */
fun Modifier.neonGlowIf(enabled: Boolean): Modifier =
    if (enabled) neonGlow(brandAccent, 10.dp, 0.35f, 22.dp) else this

/* ── Direction wrapper ─────────────────────────────────────────────────── */

@Composable
fun PlanDirection(fa: Boolean, content: @Composable () -> Unit) {
    // Wraps content so that Rows, arrangements and alignments below it mirror when fa is true. The
    // banner and the dialog both rely on this, so the icon sits at the start side in either
    // language.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (fa) LayoutDirection.Rtl else LayoutDirection.Ltr
    ) { content() }
}

/* ── Pill ───────────────────────────────────────────────────────────────── */

@Composable
fun PlanPill(text: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, so the pill gets fully round ends at any width. The
    // fill and the border are the same colour at two alphas, which keeps the text in that colour
    // readable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 3.dp)
    ) {
        Text(text, color = color, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
    }
}

/* ── One usage meter ────────────────────────────────────────────────────
 * A null fraction means "unlimited" and draws a full, dimmed bar. */

@Composable
fun PlanMeter(
    label: String,
    valueText: String,
    fraction: Float?,
    fa: Boolean
) {
    // A null fraction becomes 1 so an unlimited bar draws full width. Larger values are clamped,
    // so 12 seats of a 10-seat limit gives 1.2, which is drawn as 1.
    val target = (fraction ?: 1f).coerceIn(0f, 1f)
    // Animates from the previous target to the new one over 700 ms whenever the target changes. On
    // first composition the bar starts at its target.
    val animated by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(700),
        label = "plan_meter"
    )
    // The null check comes first so an unlimited bar, whose target is also 1, keeps the dimmed
    // accent instead of the danger colours. Worked example: 0.9 hits the 0.85 branch and gets the
    // warning gradient, and 1.0 gets the danger gradient.
    val colors = when {
        fraction == null -> listOf(brandAccentDeep.copy(alpha = 0.35f), brandAccent.copy(alpha = 0.35f))
        target >= 1f -> listOf(Color(0xFFB91C1C), PlanDanger)
        target >= 0.85f -> listOf(Color(0xFFD97706), PlanWarn)
        else -> listOf(brandAccentDeep, brandAccent)
    }
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        // SpaceBetween puts the label at the start edge and the value at the end edge, so the two
        // swap sides under right-to-left layout.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 11.5.sp)
            Text(valueText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
        }
        Spacer(Modifier.height(5.dp))
        // The faint track always spans the full width, and the filled bar inside it shows usage on
        // top.
        Box(
            Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
        ) {
            // fillMaxWidth(animated) sizes the fill as that share of the track. A fraction of 0
            // leaves only the track visible.
            Box(
                Modifier.fillMaxHeight().fillMaxWidth(animated).clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(colors))
            )
        }
    }
}

/* ── The three standard meters: members · storage · clients ─────────────── */

@Composable
fun PlanUsageMeters(status: PlanStatus, fa: Boolean) {
    val maxMembers = status.maxMembers
    // Each limit is optional: null gives the "unlimited" text and a null fraction.
    // coerceAtLeast(1) avoids dividing by zero when a limit is 0, so 3 seats with a 0 limit gives
    // 3/1, which PlanMeter clamps to a full danger bar.
    PlanMeter(
        label = if (fa) "اعضای تیم" else "Team members",
        valueText = if (maxMembers == null)
            status.seatsUsed.let { if (fa) "${it.toPersianDigits(true)} · نامحدود" else "$it · unlimited" }
        else if (fa) "${status.seatsUsed.toPersianDigits(true)} از ${maxMembers.toPersianDigits(true)}"
        else "${status.seatsUsed} of $maxMembers",
        fraction = maxMembers?.let { status.seatsUsed.toFloat() / it.coerceAtLeast(1) },
        fa = fa
    )
    // Storage divides as Double before converting to Float. PlanCatalog.bytes formats both the
    // used amount and the cap in the chosen language.
    val cap = status.storageBytes
    PlanMeter(
        label = if (fa) "فضای ذخیره‌سازی" else "Storage",
        valueText = if (cap == null)
            PlanCatalog.bytes(status.storageUsed, fa) + if (fa) " · نامحدود" else " · unlimited"
        else if (fa) "${PlanCatalog.bytes(status.storageUsed, true)} از ${PlanCatalog.bytes(cap, true)}"
        else "${PlanCatalog.bytes(status.storageUsed, false)} of ${PlanCatalog.bytes(cap, false)}",
        fraction = cap?.let { (status.storageUsed.toDouble() / it.coerceAtLeast(1)).toFloat() },
        fa = fa
    )
    // Uses the same rules as members: a null limit means unlimited, and a zero limit is treated as
    // 1 for the fraction.
    val maxClients = status.maxClients
    PlanMeter(
        label = if (fa) "مشتری‌ها" else "Clients",
        valueText = if (maxClients == null)
            status.clients.let { if (fa) "${it.toPersianDigits(true)} · نامحدود" else "$it · unlimited" }
        else if (fa) "${status.clients.toPersianDigits(true)} از ${maxClients.toPersianDigits(true)}"
        else "${status.clients} of $maxClients",
        fraction = maxClients?.let { status.clients.toFloat() / it.coerceAtLeast(1) },
        fa = fa
    )
}

/* ── Plan-state banner (trial / read-only / grace / ending soon) ─────────
 * Nothing is shown for exempt, locked or free workspaces. Admins can tap
 * the banner to open the plans screen. */

@Composable
fun PlanStateBanner(
    status: PlanStatus?,
    isAdmin: Boolean,
    fa: Boolean,
    onOpenPlans: () -> Unit
) {
    // Returning early composes nothing at all, so a null status, an exempt workspace or a locked
    // workspace takes no space in the layout.
    if (status == null || status.isExempt || status.isLocked) return
    // days can be null. In the "soon" check a null counts as 99, so a missing end date never
    // triggers the banner.
    val days = status.daysLeft()
    // The first matching branch wins. A trial is labelled "trial" only for admins; for anyone else
    // the status goes on to the non-free checks. Free workspaces, and active plans with more than
    // 7 days left, return without a banner. Worked example: an active paid plan with 5 days left
    // and an admin viewer gives "soon", but with 8 days left it gives nothing.
    val kind = when {
        status.isTrial && isAdmin -> "trial"
        !status.isFree -> when {
            status.isReadOnly -> "readonly"
            status.isGrace -> "grace"
            status.isActive && isAdmin && (days ?: 99) <= 7 -> "soon"
            else -> return
        }
        else -> return
    }
    // A trial switches to the warning colour at 2 or fewer days left, and a null day count counts
    // as 0, so it also warns. The read-only case gets the danger colour and every other case gets
    // the warning colour.
    val accent = when (kind) {
        "readonly" -> PlanDanger
        "trial" -> if ((status.trialDaysLeft() ?: 0) <= 2) PlanWarn else brandAccent
        else -> PlanWarn
    }
    val icon = when (kind) {
        "readonly" -> Icons.Rounded.Lock
        "trial" -> Icons.Rounded.Redeem
        else -> Icons.Rounded.HourglassBottom
    }
    // Each case reads its own day counter from the status, and each counter falls back to 0 when
    // null.
    val title = when (kind) {
        "readonly" -> if (fa) "فضای کاری فقط‌خواندنی است" else "Workspace is read-only"
        "grace" -> {
            val d = status.graceDaysLeft() ?: 0
            if (fa) "اشتراک تمام شد — ${d.toPersianDigits(true)} روز مهلت باقی است" else "Subscription ended — $d grace days left"
        }
        "trial" -> {
            val d = status.trialDaysLeft() ?: 0
            if (fa) "دوره‌ی آزمایشی رایگان — ${d.toPersianDigits(true)} روز باقی‌مانده" else "Free trial — $d days left"
        }
        else -> {
            val d = days ?: 0
            if (fa) "اشتراک تا ${d.toPersianDigits(true)} روز دیگر تمام می‌شود" else "Subscription ends in $d days"
        }
    }
    // Admins can tap the banner, so they get a prompt to tap. Other users are told to ask an
    // admin, matching the click handler that is only attached for admins.
    val tail = if (isAdmin)
        if (fa) "برای تمدید بزنید." else "Tap to renew."
    else
        if (fa) "برای تمدید به سرپرست فضای کاری اطلاع دهید." else "Ask your workspace admin to renew."
    // The trial body leaves out the tail and always names picking a plan. The "soon" body starts
    // with the current plan's name from PlanCatalog.
    val body = when (kind) {
        "readonly" -> if (fa)
            "همه‌ی داده‌ها سالم‌اند؛ ساخت، آپلود و دعوت تا تمدید قفل است. $tail"
        else
            "All data is safe; creating, uploading and inviting are locked until renewal. $tail"
        "grace" -> if (fa) "تا پایان مهلت همه‌چیز کار می‌کند، بعد فضای کاری فقط‌خواندنی می‌شود. $tail"
            else "Everything works until the grace period ends, then the workspace becomes read-only. $tail"
        "trial" -> if (fa) "بعد از آن فضای کاری قفل و ۷ روز بعد کاملاً حذف می‌شود. برای ادامه، یک پلن انتخاب کنید."
            else "After that the workspace is locked, and deleted 7 days later. Pick a plan to keep it."
        else -> "${PlanCatalog.planName(status.planId, fa)} · $tail"
    }
    PlanDirection(fa) {
        // Modifier order matters here. The first padding is the outer margin and sits outside the
        // clip and the tinted background. clickable comes after clip, so its ripple stays inside
        // the rounded shape. The last padding spaces the content from the border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(accent.copy(alpha = 0.12f))
                .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                .then(if (isAdmin) Modifier.clickable { onOpenPlans() } else Modifier)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon is decorative (no content description) and is tinted with the case's
            // accent.
            Icon(icon, null, Modifier.size(20.dp), accent)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the icon, so long titles
            // and bodies wrap rather than push past the edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 17.sp)
            }
        }
    }
}

/* ── "Limit reached" dialog ─────────────────────────────────────────────
 * Explains why an action is blocked and what unlocks it. Admins get a
 * button to the plans screen; everyone else is told to ask their admin. */

@Composable
fun PlanLimitDialog(
    block: PlanBlock?,
    status: PlanStatus?,
    isAdmin: Boolean,
    fa: Boolean,
    onOpenPlans: () -> Unit,
    onDismiss: () -> Unit
) {
    // A null block means no dialog. The caller shows the dialog by passing a block and hides it by
    // passing null again.
    if (block == null) return
    // Without a status, the plan name falls back to the "free" plan id.
    val planName = PlanCatalog.planName(status?.planId ?: "free", fa)
    // This when must cover every PlanBlock value to be used as an expression. Read-only and locked
    // share the lock icon.
    val icon = when (block) {
        PlanBlock.MEMBERS -> Icons.Rounded.Groups
        PlanBlock.CLIENTS -> Icons.Rounded.Storefront
        PlanBlock.STORAGE -> Icons.Rounded.CloudQueue
        PlanBlock.READONLY, PlanBlock.LOCKED -> Icons.Rounded.Lock
    }
    val title = when (block) {
        PlanBlock.MEMBERS -> if (fa) "ظرفیت اعضای $planName پر شده" else "$planName has no free seats"
        PlanBlock.CLIENTS -> if (fa) "ظرفیت مشتری $planName پر شده" else "$planName has no client slots left"
        PlanBlock.STORAGE -> if (fa) "فضای ذخیره‌سازی کافی نیست" else "Not enough storage"
        PlanBlock.READONLY -> if (fa) "فضای کاری فقط‌خواندنی است" else "Workspace is read-only"
        PlanBlock.LOCKED -> if (fa) "فضای کاری قفل است" else "Workspace is locked"
    }
    // Missing limits show as 0 in the text. Only the storage case builds different sentences
    // depending on whether a limit is known.
    val reason = when (block) {
        PlanBlock.MEMBERS ->
            if (fa) "$planName حداکثر ${(status?.maxMembers ?: 0).toPersianDigits(true)} عضو دارد (دعوت‌های در انتظار هم حساب می‌شوند)."
            else "$planName allows ${status?.maxMembers ?: 0} members (pending invites included)."
        PlanBlock.CLIENTS ->
            if (fa) "$planName حداکثر ${(status?.maxClients ?: 0).toPersianDigits(true)} پورتال مشتری دارد. در پلن‌های پولی تعداد مشتری نامحدود است."
            else "$planName allows ${status?.maxClients ?: 0} client portal(s). Paid plans have unlimited clients."
        // With a storage limit, the reason states used space against the limit. With no limit, it
        // falls back to a sentence that gives no figures.
        PlanBlock.STORAGE ->
            status?.storageBytes?.let { limit ->
                val used = status?.storageUsed ?: 0L
                if (fa) "از ${PlanCatalog.bytes(limit, true)} فضای $planName، ${PlanCatalog.bytes(used, true)} پر شده و این فایل جا نمی‌شود."
                else "${PlanCatalog.bytes(used, false)} of ${PlanCatalog.bytes(limit, false)} is used; this file doesn't fit."
            } ?: (if (fa) "این فایل در فضای باقی‌مانده جا نمی‌شود." else "This file doesn't fit in the remaining space.")
        PlanBlock.READONLY ->
            if (fa) "اشتراک تمام شده و مهلت ۷ روزه هم گذشته. همه‌ی داده‌ها سالم‌اند؛ فقط ساخت، آپلود و دعوت قفل است."
            else "The subscription and its 7-day grace period have ended. All data is safe; only creating, uploading and inviting are locked."
        PlanBlock.LOCKED ->
            if (fa) "دوره‌ی آزمایشی رایگان تمام شده. اگر تا ${(status?.daysUntilDeletion() ?: 0).toPersianDigits(true)} روز دیگر پلن خریداری نشود، فضای کاری و همه‌ی اطلاعاتش حذف می‌شود."
            else "The free trial has ended. Unless a plan is bought within ${status?.daysUntilDeletion() ?: 0} days, the workspace and all its data will be deleted."
    }
    // Only admins get advice specific to each block, and members and clients share the upgrade
    // prompt. Everyone else gets one line asking the admin.
    val action = if (isAdmin) when (block) {
        PlanBlock.STORAGE -> if (fa) "فایل‌های قدیمی را حذف کنید یا پلن را ارتقا دهید." else "Delete old files or upgrade the plan."
        PlanBlock.READONLY -> if (fa) "برای ادامه، اشتراک را تمدید کنید." else "Renew to continue."
        PlanBlock.LOCKED -> if (fa) "برای ادامه، یک پلن بخرید." else "Buy a plan to continue."
        else -> if (fa) "برای ادامه، پلن را ارتقا دهید." else "Upgrade the plan to continue."
    } else if (fa) "برای ارتقا یا تمدید به سرپرست فضای کاری اطلاع دهید."
    else "Ask your workspace admin to upgrade or renew."
    // Turning off the platform default width lets the Column's 24 dp side padding set the dialog's
    // width. onDismiss runs when the user taps outside the dialog or presses back.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        PlanDirection(fa) {
            // The glass tint is picked by treating a background red channel below 0.5 as a dark
            // theme. The same check is used in PlanPrimaryButton.
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth()
                    .glassmorphic(
                        RoundedCornerShape(24.dp),
                        blurRadius = 10.dp,
                        tint = Color(if (MaterialTheme.colorScheme.background.red < 0.5f) 0xEB16192D else 0xF2FFFFFF)
                    )
                    .padding(horizontal = 18.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An icon badge tinted with the brand accent, so every block uses the same colour
                // here, unlike the banner's per-case accents.
                Box(
                    Modifier.size(52.dp).clip(RoundedCornerShape(16.dp))
                        .background(brandAccent.copy(alpha = 0.14f))
                        .border(1.dp, brandAccent.copy(alpha = 0.35f), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) { Icon(icon, null, Modifier.size(26.dp), brandAccent) }
                Spacer(Modifier.height(10.dp))
                Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                // The reason and the action are shown as one centred text, split by a newline.
                Text(
                    reason + "\n" + action,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.5.sp, lineHeight = 20.sp, textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.dp))
                // Admins get a primary button to the plans screen plus a "later" dismiss. Other
                // users only get a dismiss, because the action text already points them to an
                // admin.
                if (isAdmin) {
                    PlanPrimaryButton(if (fa) "مشاهده‌ی پلن‌ها" else "View plans", onOpenPlans)
                    Spacer(Modifier.height(8.dp))
                    PlanGhostButton(if (fa) "بعداً" else "Later", onDismiss)
                } else {
                    PlanGhostButton(if (fa) "باشه" else "OK", onDismiss)
                }
            }
        }
    }
}

/* ── Shared buttons ─────────────────────────────────────────────────────── */

@Composable
fun PlanPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, loading: Boolean = false) {
    // Treats the theme as dark when the background's red channel is below 0.5.
    val isDark = MaterialTheme.colorScheme.background.red < 0.5f
    // The same interaction source goes to both pollsButton and clickable, so the styling sees the
    // presses that clickable records. indication = null turns off the default ripple.
    val src = remember { MutableInteractionSource() }
    // Clicks are off while loading even if enabled is true, so a pending action can't be fired
    // twice.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .pollsButton(src, brandAccent, isDark, 12.dp, enabled, 0.5f, 10.dp, 0.45f)
            .clickable(interactionSource = src, indication = null, enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The spinner always uses the enabled content colour, so a loading button doesn't look
        // disabled.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), pollsButtonContentColor(isDark, true), strokeWidth = 2.dp)
        else Text(text, color = pollsButtonContentColor(isDark, enabled), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PlanGhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // clickable comes after the clip, background and border, so its default ripple stays inside
    // the 12 dp rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // When disabled, the text drops to 0.4 alpha, and clickable(enabled = false) ignores taps.
        Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 0.85f else 0.4f), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}
