/*
 * Orders users by display name, falling back to email when blank.
 */
package com.example.ui

import com.example.data.local.UserEntity

fun MainViewModel.availableUsersForGroupComparator(): Comparator<UserEntity> = compareBy { it.displayName.ifBlank { it.email } }
