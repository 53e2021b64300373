/*
 * Renders the Plans tab from the view model's flows: a card with the plan's name, state, expiry
 * and usage (or a retry prompt when there is no status), then one ProductCard per product.
 * Purchase is a round trip. An admin's buy button calls viewModel.purchase with a callback that
 * starts the store's screen through buyLauncher, and that screen's result comes back to
 * viewModel.onPurchaseResult. The view model then updates the isPurchasing, purchaseMessage and
 * planStatus flows this screen reads. stateLabel and stateColor both map the same state string, so
 * a pill's text and colour always agree.
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.components.PlanDanger
import com.example.ui.components.PlanGhostButton
import com.example.ui.components.PlanOk
import com.example.ui.components.PlanPill
import com.example.ui.components.PlanPrimaryButton
import com.example.ui.components.PlanUsageMeters
import com.example.ui.components.PlanWarn
import com.example.ui.components.brandAccent
import com.example.ui.theme.glassmorphic
import com.example.util.PlanCatalog
import com.example.util.PlanProduct
import com.example.util.Roles
import com.example.util.toPersianDigits

/** The Plans tab: the workspace's plan, state and usage, and the products to buy through the store. */
@Composable
fun PlansScreen(viewModel: MainViewModel) {
    // Each collectAsState call recomposes the screen whenever its flow emits, so nothing here is
    // cached between emissions.
    val appLanguage by viewModel.appLanguage.collectAsState()
    val planStatus by viewModel.planStatus.collectAsState()
    val user by viewModel.currentUser.collectAsState()
    val isPurchasing by viewModel.isPurchasing.collectAsState()
    val purchaseMessage by viewModel.purchaseMessage.collectAsState()
    // Any language value other than exactly "FA" renders English text.
    val fa = appLanguage == "FA"
    // One flag controls both the note shown to non-admins and whether any buy button is drawn.
    val isAdmin = Roles.isAdmin(user?.role)
    // The store's buy screen; its result finishes the purchase in the view model.
    val buyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // The result code and the optional Intent are passed through unchanged; a cancelled store
        // screen still reaches onPurchaseResult, with the platform's cancel code.
        viewModel.onPurchaseResult(it.resultCode, it.data)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(if (fa) "پلن و مصرف" else "Plan and usage", style = MaterialTheme.typography.titleLarge)
        // Copied into a local val because a property read through a `by` delegate cannot be
        // smart-cast; status can then be used as non-null in the else branch.
        val status = planStatus
        if (status == null) {
            Text(if (fa) "اطلاعات پلن فعلاً در دسترس نیست." else "Plan details are not available right now.")
            // The retry button only calls refreshPlan; the card replaces this prompt once
            // planStatus emits a non-null value.
            PlanGhostButton(if (fa) "تلاش دوباره" else "Try again", { viewModel.refreshPlan() })
        } else {
            Column(Modifier.fillMaxWidth().glassmorphic(RoundedCornerShape(20.dp)).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        PlanCatalog.planName(status.planId, fa),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold
                    )
                    // Any state string not listed in stateLabel shows the free label and the brand
                    // accent colour.
                    PlanPill(stateLabel(status.state, fa), stateColor(status.state))
                }
                // The paid-until line is left out when expiresAtMs is null. Both languages format
                // the date through PlanCatalog.jalaliDate; only its flag differs.
                status.expiresAtMs?.let {
                    Text(
                        if (fa) "اعتبار تا ${PlanCatalog.jalaliDate(it, true)}" else "Paid until ${PlanCatalog.jalaliDate(it, false)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Usage meters are drawn only inside the non-null branch, so they never see a
                // missing status.
                PlanUsageMeters(status, fa)
            }
        }

        Text(if (fa) "انتخاب پلن" else "Choose a plan", style = MaterialTheme.typography.titleMedium)
        // Non-admins get this note instead of buy buttons; they still see every product card.
        if (!isAdmin) {
            Text(
                if (fa) "برای خرید یا تمدید به سرپرست فضای کاری اطلاع دهید." else "Ask your workspace admin to buy or renew a plan.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Any pending purchase message sits above the list. The list uses the status's products,
        // or PlanCatalog.fallbackProducts when status is null, so products show even when plan
        // details failed to load.
        purchaseMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        (status?.products ?: PlanCatalog.fallbackProducts).forEach { product ->
            ProductCard(product, current = status?.planId == product.planId, fa = fa) {
                // The action slot is empty for non-admins, so their cards end with the spacer and
                // no button.
                if (isAdmin) {
                    // The button is disabled while isPurchasing is true, so a second purchase
                    // cannot start from this screen until the view model clears the flag.
                    PlanPrimaryButton(
                        text = if (fa) "خرید ${PlanCatalog.toman(product.priceToman, true)} تومان"
                        else "Buy for ${PlanCatalog.toman(product.priceToman, false)} Toman",
                        onClick = {
                            viewModel.purchase(product) { buyLauncher.launch(IntentSenderRequest.Builder(it).build()) }
                        },
                        enabled = !isPurchasing
                    )
                }
            }
        }
    }
}

/**
 * Lays out a product as a header (plan name, months, and a pill when current), a limits line, the
 * price row, and the caller's action slot last.
 */
@Composable
private fun ProductCard(product: PlanProduct, current: Boolean, fa: Boolean, action: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().glassmorphic(RoundedCornerShape(20.dp)).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                PlanCatalog.planName(product.planId, fa) + " · " +
                    if (fa) "${product.months.toPersianDigits(true)} ماهه" else "${product.months} months",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold
            )
            // The current-plan pill uses the brand accent, unlike the state pill, which uses
            // stateColor.
            if (current) PlanPill(if (fa) "پلن فعلی" else "Current plan", brandAccent)
        }
        // A null maxClients is shown as unlimited clients rather than a number.
        Text(
            if (fa) "${product.maxMembers.toPersianDigits(true)} عضو · ${PlanCatalog.bytes(product.storageBytes, true)} · " +
                (product.maxClients?.let { "${it.toPersianDigits(true)} مشتری" } ?: "مشتری نامحدود")
            else "${product.maxMembers} members · ${PlanCatalog.bytes(product.storageBytes, false)} · " +
                (product.maxClients?.let { "$it clients" } ?: "unlimited clients"),
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                PlanCatalog.toman(product.priceToman, fa) + if (fa) " تومان" else " Toman",
                fontWeight = FontWeight.Bold
            )
            // The list price is struck through only when it is higher than the price. For example,
            // a list price of 500000 and a price of 400000 shows both, while equal prices show
            // just one.
            if (product.listPriceToman > product.priceToman) {
                Text(
                    PlanCatalog.toman(product.listPriceToman, fa),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textDecoration = TextDecoration.LineThrough
                )
            }
        }
        // The spacer is added even when the action slot draws nothing.
        Spacer(Modifier.height(8.dp))
        action()
    }
}

/**
 * States not matched here, such as an unknown server value, fall through to the free label.
 */
private fun stateLabel(state: String, fa: Boolean): String = when (state) {
    "trial" -> if (fa) "آزمایشی" else "Trial"
    "active" -> if (fa) "فعال" else "Active"
    "grace" -> if (fa) "مهلت تمدید" else "Grace period"
    "readonly" -> if (fa) "فقط‌خواندنی" else "Read-only"
    "locked" -> if (fa) "قفل" else "Locked"
    "exempt" -> if (fa) "بدون محدودیت" else "Exempt"
    else -> if (fa) "رایگان" else "Free"
}

/**
 * "trial" and any unlisted state share brandAccent; only grace gets PlanWarn.
 */
private fun stateColor(state: String): Color = when (state) {
    "active", "exempt" -> PlanOk
    "readonly", "locked" -> PlanDanger
    "grace" -> PlanWarn
    else -> brandAccent
}
