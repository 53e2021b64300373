/*
 * Supplies composable lambdas for media controls: a full-screen icon, a close icon and a download
 * button body. All are tinted white and carry description strings for accessibility. Each factory
 * returns its lambda without composing anything, and content appears only when the lambda is
 * invoked.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Uses the fully qualified material3 Icon because this file imports no Icon; it is sized 18.dp
 * like the download icon.
 */
private fun fullScreenIconContent(): @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.AspectRatio,
        contentDescription = "تمام صفحه",
        modifier = Modifier.size(18.dp),
        tint = Color.White
    )
}

/**
 * Has no size modifier, so the Icon falls back to its default size instead of the 18.dp used by
 * its siblings.
 */
private fun closeButtonContent(): @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "بستن",
        tint = Color.White
    )
}

/**
 * The RowScope receiver lets it fit a Row-based slot such as a button's content. It still lays out
 * its own Row, spacing icon and label 6.dp apart and centring them vertically.
 */
private fun downloadButtonContent(): @Composable RowScope.() -> Unit = {
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "دانلود PDF",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        // 13.sp semibold white text placed after the 18.dp icon.
        Text(
            "دانلود PDF",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
