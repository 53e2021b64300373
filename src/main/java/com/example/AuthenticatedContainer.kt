package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.components.StudioLogo
import com.example.util.Roles

/**
 * Home of a signed-in team member. For now a frame that shows who is signed in to which
 * workspace; the tabs (tasks, chat, media, notifications, admin panel, plans, settings) come next.
 */
@Composable
fun AuthenticatedContainer(viewModel: MainViewModel) {
    val user by viewModel.currentUser.collectAsState()
    val appLanguage by viewModel.appLanguage.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        StudioLogo(sizeDp = 40)
        Text(user?.displayName.orEmpty(), style = MaterialTheme.typography.titleLarge)
        Text(user?.workspaceSyncCode.orEmpty())
        Text(Roles.label(user?.role, appLanguage))
    }
}
