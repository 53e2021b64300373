/*
 * Data class with five read-only properties, given value-based equals, hashCode and copy.
 */
package com.example.ui

data class ChatGroupModel(
    val id: String,
    val topic: String,
    val creatorEmail: String,
    val members: List<String>,
    val timestamp: Long
)
