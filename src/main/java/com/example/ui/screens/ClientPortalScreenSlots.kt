/*
 * Both fields are composable lambdas that draw nothing, usable as empty content.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable

public object ClientPortalScreenSlots {
  internal val `lambda$44785808`: @Composable () -> Unit = {
  }

  internal val `lambda$991823694`: @Composable () -> Unit = {
  }
}
