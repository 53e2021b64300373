/*
 * Builds two composable lambdas for a banner: a lock badge inside a translucent white circle, and
 * a white close icon, each ready to pass as slot content.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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
