package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Workspaces
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.MainViewModel
import com.example.ui.theme.glassmorphicTextFieldColors
import com.example.util.CloudSyncManager
import com.example.util.WorkspaceNames
import kotlinx.coroutines.delay

/**
 * Workspace name field with a debounced live availability check.
 *
 * The name is sanitised as you type (lowercase, spaces→'-'); formatting is
 * validated via [WorkspaceNames] and availability via [MainViewModel.checkWorkspaceName].
 *
 * [onCheck] reports the latest verdict (null while no verdict is available).
 */
@Composable
fun WorkspaceNameField(
    viewModel: MainViewModel,
    value: String,
    onValueChange: (String) -> Unit,
    fa: Boolean,
    isAppDark: Boolean,
    enabled: Boolean,
    onCheck: (CloudSyncManager.WorkspaceNameCheck?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    var check by remember { mutableStateOf<CloudSyncManager.WorkspaceNameCheck?>(null) }
    var checking by remember { mutableStateOf(false) }

    // Debounced availability check whenever the value changes.
    LaunchedEffect(value) {
        // Clear the previous verdict first so a result for the old text is never shown or reported
        // while the new value is still pending.
        check = null
        onCheck(null)
        // A blank value gets no verdict and no spinner, so the hint text below is shown.
        if (value.isBlank()) { checking = false; return@LaunchedEffect }
        // Format problems are reported at once, with no delay and no call to the view model.
        val formatProblem = WorkspaceNames.formatProblem(value)
        if (formatProblem != null) {
            checking = false
            val c = CloudSyncManager.WorkspaceNameCheck(false, formatProblem)
            check = c; onCheck(c); return@LaunchedEffect
        }
        checking = true
        // A keystroke restarts this effect and cancels the pending coroutine, so only a value left
        // unchanged for 450 ms reaches checkWorkspaceName. Typing quickly triggers no lookups
        // until it pauses.
        delay(450)
        val result = viewModel.checkWorkspaceName(value)
        check = result
        checking = false
        onCheck(result)
    }

    val isOk = check?.available == true
    // A "network_error" verdict is not treated as bad. It shows no error icon, does not set
    // isError, and its status line uses the neutral colour.
    val isBad = check != null && !isOk && check?.reason != "network_error"
    val accentOk = Color(0xFF22C55E)
    val accentBad = Color(0xFFEF4444)

    Column(modifier = modifier.fillMaxWidth()) {
        androidx.compose.material3.OutlinedTextField(
            value = value,
            onValueChange = {
                // Sanitise live: lowercase, spaces → '-', keep only letters, digits and hyphens.
                val cleaned = it.lowercase().replace(' ', '-')
                    .filter { c -> c.isLetterOrDigit() || c == '-' }
                onValueChange(cleaned)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(if (fa) "نام فضای کاری (یکتا)" else "Workspace name (unique)") },
            placeholder = { Text(if (fa) "مثال: maple-team" else "e.g. maple-team") },
            leadingIcon = { Icon(Icons.Rounded.Workspaces, contentDescription = null) },
            trailingIcon = {
                if (checking) {
                    // The spinner takes precedence, so no stale icon shows while a lookup is
                    // running.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else when {
                    isOk -> Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = accentOk)
                    isBad -> Icon(Icons.Rounded.ErrorOutline, contentDescription = null, tint = accentBad)
                    else -> {}
                }
            },
            isError = isBad,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = glassmorphicTextFieldColors(isAppDark),
        )
        // Status line below the field.
        val statusText: String
        val statusColor: Color
        when {
            isOk -> {
                statusText = if (fa) "✓ این نام آزاد است" else "✓ This name is available"
                statusColor = accentOk
            }
            // This covers every verdict that is not available, including "network_error". The
            // message comes from its reason.
            check != null -> {
                statusText = "✗ " + WorkspaceNames.message(check?.reason, fa)
                statusColor = if (isBad) accentBad else MaterialTheme.colorScheme.onSurfaceVariant
            }
            else -> {
                // This is shown only while there is no verdict: blank input, or waiting on the
                // debounce or lookup.
                statusText = if (fa)
                    "حروف انگلیسی کوچک، عدد و خط تیره؛ ۴ تا ۳۰ کاراکتر. بعد از ساخت قابل تغییر نیست."
                else
                    "Lowercase letters, digits and '-'; 4–30 characters. Can't be changed later."
                statusColor = MaterialTheme.colorScheme.onSurfaceVariant
            }
        }
        Text(
            text = statusText,
            modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 4.dp, end = 6.dp),
            color = statusColor,
            fontSize = 10.5.sp,
            textAlign = if (fa) TextAlign.Right else TextAlign.Left,
            lineHeight = 16.sp,
        )
    }
}

/*
 * Wraps the Business icon in a composable lambda. Its null description marks it decorative, so
 * screen readers skip it.
 */
private fun businessIconContent(): @Composable () -> Unit = {
    Icon(Icons.Default.Business, contentDescription = null)
}
