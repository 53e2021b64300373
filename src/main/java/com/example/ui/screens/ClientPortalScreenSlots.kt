/*
 * Both fields are composable lambdas that draw nothing, usable as empty content.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable

public object ClientPortalScreenSlots {
  internal val emptyContent: @Composable () -> Unit = {
  }

  internal val secondEmptyContent: @Composable () -> Unit = {
  }
}
