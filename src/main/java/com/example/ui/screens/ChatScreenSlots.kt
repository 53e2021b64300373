/*
 * Each field is a fixed composable lambda that draws one Material icon with a set size, tint and
 * content description. The object holds no other state. Lambdas tinted from MaterialTheme take
 * their colors from whatever theme encloses the place they are invoked.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

public object ChatScreenSlots {
  /**
   * Draws the same red delete icon at 80% alpha as the next lambda; only the content description
   * text differs.
   */
  internal val deletePollIconPersian: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "حذف همفکری تیمی", Modifier.size(16.dp), Color(0xFFEF4444).copy(alpha = 0.8f))
  }

  internal val deletePollIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Delete Discussion", Modifier.size(16.dp), Color(0xFFEF4444).copy(alpha = 0.8f))
  }

  /**
   * With no size modifier, this icon keeps Icon's default size.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
  }

  /**
   * A null content description marks the search icon as decorative, so screen readers skip it.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val cancelReplyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Cancel reply", Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val attachFileIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Attachment, "Attach File", tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
