/*
 * Builds the home-screen widget's snapshot from saved preferences and the local database. `load`
 * reads the settings first: a saved client code routes to `loadForClient`, a missing email returns
 * a signed-out result, and otherwise tasks are scoped by workspace and, unless the role is an
 * admin, by assignee. Both paths share `priority` and `isBefore` to order open tasks and judge
 * overdue dates against today's Jalali date string. Any failure in `load` other than coroutine
 * cancellation yields the signed-out result.
 */
package com.example.widget

import android.content.Context
import android.content.SharedPreferences
import com.example.data.local.AppDatabase
import com.example.data.local.TaskEntity
import com.example.util.JalaliCalendarHelper
import com.example.util.Roles
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException

/**
 * Reads the logged-in person's open tasks for the widget.
 * Filters: workspace · assignee scope · not done.
 * Ordered: overdue first, then by work status, then by timestamp.
 */
object WidgetRepository {

    /** Lower = more important (overdue first, then by work status). */
    private fun priority(t: TaskEntity, today: String): Int {
        val due = !isBefore(t.jalaliDate, today)
        val rank = when (t.status.uppercase()) {
            "REVIEW" -> 0
            "IN_PROGRESS" -> 1
            "TODO" -> 2
            else -> 9
        }
        return (if (due) 100 else 0) + rank
    }

    /**
     * The comparison is lexicographic, so it matches calendar order only when both strings share
     * one zero-padded year-month-day layout. A blank value on either side returns false, so
     * undated tasks never count as overdue.
     */
    private fun isBefore(a: String, b: String): Boolean =
        a.isNotBlank() && b.isNotBlank() && a < b

    suspend fun load(context: Context, limit: Int): WidgetData {
        return try {
            // The client-code check runs before the email check, so a stored client code wins even
            // when an employee email is also saved.
            val prefs = context.getSharedPreferences("studio_settings", Context.MODE_PRIVATE)
            val clientCode = prefs.getString("client_code", "").orEmpty()
            // A saved client code switches the widget to the client view.
            if (clientCode.isNotBlank()) return loadForClient(context, prefs, clientCode, limit)
            val email = prefs.getString("auto_email", "").orEmpty()
            val name = prefs.getString("auto_name", "").orEmpty()
            // Without a saved email there is no one to scope tasks to, so the widget reports
            // signed-out with zero counts.
            if (email.isBlank()) {
                return WidgetData("", emptyList(), 0, 0, 0, signedIn = false)
            }

            val today = JalaliCalendarHelper.getCurrentJalaliDate().toString()
            val db = AppDatabase.getDatabase(context)

            val account = db.userDao().getUserByEmail(email)
            // The stored account's role is preferred; the role saved in preferences is used only
            // when no local account matches the email.
            val role = Roles.normalize(
                account?.role ?: prefs.getString("auto_role", null)
            )
            val seesAll = role == "ADMIN" || Roles.isSuperAdmin(email)
            // The workspace code falls back from the account to the auto-login preferences. A
            // blank result disables the workspace filter below instead of hiding every task.
            val code = account?.workspaceSyncCode?.takeIf { it.isNotBlank() }
                ?: context.getSharedPreferences("auto_login_prefs", Context.MODE_PRIVATE)
                    .getString("auto_code", "")
                .orEmpty()

            val allTasks = db.taskDao().getLocalTasksList()
            val visible = allTasks
                .filter { code.isBlank() || it.workspaceSyncCode.equals(code, ignoreCase = true) }
                .filter { seesAll || it.assignedEmail.equals(email, true) }

            // `visible` is kept whole because `doneToday` below must count DONE tasks that `open`
            // drops.
            val open = visible.filter { !it.status.equals("DONE", true) }

            // The name map is keyed by lowercased email and is built only when assignee names will
            // be shown.
            val nameByEmail = if (seesAll) {
                db.userDao().getLocalUsersList()
                    .filter { it.email.isNotBlank() }
                    .associate { it.email.lowercase() to it.displayName }
            } else emptyMap()

            // Ties in priority fall back to ascending timestamp. `limit` caps the list, while
            // `totalOpen` still counts every open task.
            val items = open
                .sortedWith(compareBy({ priority(it, today) }, { it.timestamp }))
                .take(limit)
                .map { t ->
                    WidgetTask(
                        id = t.id,
                        title = t.title,
                        status = t.status.uppercase(),
                        jalaliDate = t.jalaliDate,
                        isOverdue = isBefore(t.jalaliDate, today),
                        assigneeName = if (seesAll) {
                            nameByEmail[t.assignedEmail.trim().lowercase()]
                                ?.takeIf { it.isNotBlank() }
                                ?: t.assignedEmail.trim().lowercase().substringBefore("@")
                        } else ""
                    )
                }

            val doneToday = visible.count {
                it.status.equals("DONE", true) && it.jalaliDate == today
            }

            WidgetData(
                userName = name.ifBlank { email.substringBefore("@") },
                tasks = items,
                totalOpen = open.size,
                doneToday = doneToday,
                overdueCount = open.count { isBefore(it.jalaliDate, today) },
                signedIn = true,
                showsAssignee = seesAll
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine is not left running as if the load had
            // succeeded.
            throw e
        } catch (e: Exception) {
            WidgetData("", emptyList(), 0, 0, 0, signedIn = false)
        }
    }

    /**
     * Client view: your projects · progress · files pending your response.
     * Data comes from the local database.
     */
    private suspend fun loadForClient(
        context: Context,
        prefs: SharedPreferences,
        clientCode: String,
        limit: Int
    ): WidgetData {
        val db = AppDatabase.getDatabase(context)
        val today = JalaliCalendarHelper.getCurrentJalaliDate().toString()
        // The client code doubles as the display name when none is saved, and it is also matched
        // as a comment author below.
        val clientName = prefs.getString("client_name", "").orEmpty().ifBlank { clientCode }
        val ws = prefs.getString("client_workspace", "").orEmpty()

        val tasks = db.taskDao().getLocalTasksList().filter {
            it.clientTag.equals(clientCode, true) &&
                (ws.isBlank() || it.workspaceSyncCode.equals(ws, true))
        }
        val media = db.mediaDao().getLocalMediaList().filter {
            it.clientTag.equals(clientCode, true) &&
                (ws.isBlank() || it.workspaceSyncCode.equals(ws, true))
        }

        // Progress: each task weighted by its status, averaged over all project tasks.
        val total = tasks.size
        val progress = if (total == 0) 0.0 else tasks.sumOf { t ->
            when (t.status.uppercase()) {
                "REVIEW" -> 0.85
                "IN_PROGRESS" -> 0.4
                "DONE" -> 1.0
                else -> 0.0
            }
        } / total

        // Files the client has neither liked nor commented on (waiting for a response).
        val pending = media.filter { m ->
            val liked = m.likes.split(",").any { it.trim().equals(clientCode, true) }
            // Comments are separated by "|||", and each comment's author is the text before its
            // first "|".
            val responded = m.comments.split("|||").any {
                val who = it.substringBefore("|").trim()
                who.equals(clientName, true) || who.equals(clientCode, true)
            }
            !liked && !responded
        }.sortedByDescending { it.timestamp }

        // Pending files take precedence. Open tasks are listed only when nothing awaits the
        // client, and they are never flagged overdue in this view.
        val items = if (pending.isNotEmpty()) {
            pending.take(limit).map {
                WidgetTask(it.id, cleanMediaTitle(it.title), "REVIEW", "", false, note = "منتظر تأیید شما")
            }
        } else {
            tasks.filter { !it.status.equals("DONE", true) }
                .sortedWith(compareBy({ priority(it, today) }, { it.timestamp }))
                .take(limit)
                .map { t ->
                    WidgetTask(t.id, t.title, t.status.uppercase(), t.jalaliDate, false)
                }
        }

        // `awaitingApproval` counts every pending file, not just the ones shown after `limit`.
        return WidgetData(
            userName = clientName,
            tasks = items,
            totalOpen = tasks.count { !it.status.equals("DONE", true) },
            doneToday = tasks.count { it.status.equals("DONE", true) && it.jalaliDate == today },
            overdueCount = 0,
            signedIn = true,
            isClient = true,
            progressPercent = (progress * 100).roundToInt(),
            awaitingApproval = pending.size
        )
    }

    private fun cleanMediaTitle(raw: String): String {
        // Only the text before the first "|||" is used as the title. A blank result becomes a
        // fixed default label.
        val main = raw.substringBefore("|||").trim()
        return main.ifBlank { "فایل جدید" }
    }
}
