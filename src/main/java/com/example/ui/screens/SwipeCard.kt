/*
 * Renders one notification row as a transparent Card framed with the glassmorphic modifier and the
 * same 24 dp corner radius as the delete strip. Every constructor value is passed unchanged to
 * NotificationCardContent, which draws the body.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.local.AppNotificationEntity
import com.example.ui.MainViewModel
import com.example.ui.theme.glassmorphic

// Tarjeta principal encapsulada en Card
class SwipeCard(
    private val appLanguage: State<String>,
    private val translatedMsg: String,
    private val notification: AppNotificationEntity,
    private val translatedTitle: String,
    private val timeStr: String,
    private val viewModel: MainViewModel
) {
    /**
     * The RowScope receiver is required by the signature but unused here.
     */
    @Composable
    fun RowScope.Content() {
        // The transparent container and zero elevation mean the Card draws no fill or shadow of
        // its own.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .glassmorphic(
                    shape = RoundedCornerShape(24.dp),
                    blurRadius = 6.dp
                ),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.Transparent
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // `with` makes a fresh instance the receiver so its Content member can be called; it
            // is rebuilt on every recomposition because nothing remembers it.
            with(NotificationCardContent(
                appLanguage = appLanguage,
                translatedMsg = translatedMsg,
                notification = notification,
                translatedTitle = translatedTitle,
                timeStr = timeStr,
                viewModel = viewModel
            )) { Content() }
        }
    }
}
