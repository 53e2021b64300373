package com.example.widget

/** Snapshot of the data the widget needs. */
data class WidgetData(
    val userName: String,
    val tasks: List<WidgetTask>,
    val totalOpen: Int,
    val doneToday: Int,
    val overdueCount: Int,
    val signedIn: Boolean,
    /** Whether each task shows its assignee. */
    val showsAssignee: Boolean = false,
    /** Whether this is the client workspace. */
    val isClient: Boolean = false,
    /** Completion percent. */
    val progressPercent: Int = 0,
    /** Number of tasks awaiting approval. */
    val awaitingApproval: Int = 0,
)
