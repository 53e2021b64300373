package com.example.widget

/**
 * Row data for one task; assigneeName and note default to empty.
 */
data class WidgetTask(
    val id: String,
    val title: String,
    val status: String,
    val jalaliDate: String,
    val isOverdue: Boolean,
    /** Display name of the task's assignee. */
    val assigneeName: String = "",
    /** Short note about the task. */
    val note: String = "",
)
