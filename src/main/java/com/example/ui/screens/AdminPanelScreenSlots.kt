/*
 * Holds ready-made composable lambdas as vals on one object, so each lambda is created once and a
 * screen can pass it straight into a slot parameter. These include icons, a small "You" badge text
 * and a list spacer. Lambdas that tint from MaterialTheme read the color scheme only when invoked,
 * so they follow whatever theme is active where they are placed. Lambdas with a hard-coded Color
 * keep the same tint in every theme. Each English variant has a Persian twin that differs only in
 * its text or content description.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by AdminPanelScreen.
 */
object AdminPanelScreenSlots {

    /**
     * The null contentDescription makes screen readers treat this icon as decorative and skip it;
     * the same holds for the other null-description icons below.
     */
    val personIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val emailIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Email,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val badgeIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Badge,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val keyIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Key,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val workspacesIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Workspaces,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    val tagIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Tag,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Draws the same Email vector and theme tint as emailIcon but is a separate lambda instance,
     * so changing one does not affect the other.
     */
    val secondaryEmailIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Email,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Uses a fixed ARGB tint instead of a theme color, so it does not change between light and
     * dark schemes; its description is announced to screen readers.
     */
    val changeRoleIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ManageAccounts,
            contentDescription = "Change role",
            tint = Color(0xFF8B5CF6)
        )
    }

    /**
     * Has no size modifier, so it renders at Icon's default size, unlike the 20dp delete icons
     * further down.
     */
    val revokeAccessIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Revoke access",
            tint = Color(0xFFEF4444)
        )
    }

    /**
     * The onPrimaryContainer text color pairs with a primaryContainer background, which this
     * lambda does not draw; the caller must supply it.
     */
    val youLabel: @Composable () -> Unit = @Composable {
        Text(
            text = "You",
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 4.dp
            ),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }

    /**
     * Same vector and tint as changeRoleIcon; only the contentDescription string differs, so
     * visual changes must be made in both.
     */
    val changeRoleIconPersian: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ManageAccounts,
            contentDescription = "\u062a\u063a\u06cc\u06cc\u0631 \u0646\u0642\u0634",
            tint = Color(0xFF8B5CF6)
        )
    }

    /**
     * Mirrors revokeAccessIcon except for the contentDescription, and likewise has no size
     * modifier.
     */
    val revokeAccessIconPersian: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "\u0644\u063a\u0648 \u062f\u0633\u062a\u0631\u0633\u06cc",
            tint = Color(0xFFEF4444)
        )
    }

    /**
     * Copies youLabel's padding, size, weight and color with different text, so style edits must
     * be applied to both labels.
     */
    val youLabelPersian: @Composable () -> Unit = @Composable {
        Text(
            text = "\u0627\u06a9\u0627\u0646\u062a \u0634\u0645\u0627",
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 4.dp
            ),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as lazy-list item content; it
     * adds 24dp of blank height as its own item.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The 20dp size shrinks it below Material's default 24dp icon size, matching the other icons
     * that set a size here.
     */
    val copyCodeIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy code",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Same Delete vector and fixed tint as revokeAccessIcon, but sized to 20dp.
     */
    val deleteClientIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete client",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFEF4444)
        )
    }

    /**
     * Identical in look to deleteClientIcon; only the contentDescription string differs.
     */
    val deletePortalIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "\u062d\u0630\u0641 \u067e\u0648\u0631\u062a\u0627\u0644",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFEF4444)
        )
    }

    /**
     * Same vector, size and theme tint as copyCodeIcon, with only the contentDescription replaced.
     */
    val copyCodeIconPersian: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "\u06a9\u067e\u06cc \u06a9\u062f",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
