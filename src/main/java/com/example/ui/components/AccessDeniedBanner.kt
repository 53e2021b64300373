/*
 * Builds two composable lambdas for a banner: a lock badge inside a translucent white circle, and
 * a white close icon, each ready to pass as slot content.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A plain function that returns the lambda, so it can be called outside composition. The lambda
 * must still run inside one, where the 36.dp circle at 20% white alpha centres a 20.dp lock.
 */
private fun lockBoxContent(): @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(Color.White.copy(alpha = 0.2f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Rounded.Lock,
            contentDescription = "Access Denied",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}

/**
 * Sized 16.dp, smaller than the lock, and tinted white to match it.
 */
private fun closeIconContent(): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(16.dp),
        tint = Color.White
    )
}

/**
 * Red banner across the top of the screen telling the user an action is not allowed: lock badge,
 * [message], and a close button that calls [onDismiss]. Nothing is shown while [message] is null.
 */
@Composable
fun AccessDeniedBanner(message: String?, onDismiss: () -> Unit) {
    if (message == null) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(16.dp)
            .background(Color(0xFFDC2626), RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        lockBoxContent()()
        Spacer(Modifier.width(12.dp))
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        IconButton(onClick = onDismiss, content = closeIconContent())
    }
}
