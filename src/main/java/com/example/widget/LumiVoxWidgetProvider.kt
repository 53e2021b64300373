package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.ColorInt
import androidx.annotation.FontRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.example.util.JalaliCalendarHelper
import com.example.util.toPersianDigits
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Home-screen widget for LumiVox in three sizes (small, medium, large).
 *
 * The size is picked from the live `minHeight` the launcher reports, and
 * the layout comes from `res/layout/widget_*.xml`. Writers see their open,
 * overdue and done counters; a read-only client sees project progress and
 * the files awaiting their approval; a signed-out user sees a sign-in hint.
 *
 * Every visible text is drawn to a bitmap by [WidgetTextRenderer] with a
 * bundled font, so its look doesn't depend on the launcher's text rendering.
 */
class LumiVoxWidgetProvider : AppWidgetProvider() {

    private enum class Size(@LayoutRes val layout: Int) {
        SMALL(R.layout.widget_small),
        MEDIUM(R.layout.widget_medium),
        LARGE(R.layout.widget_large)
    }

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (id in appWidgetIds) renderAsync(context, manager, id)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // A resize changes the reported options, so the size, width and row count are all
        // recomputed from scratch.
        renderAsync(context, manager, appWidgetId)
    }

    /**
     * Loads the widget data on `Dispatchers.IO` and redraws widget [id].
     * Any failure leaves the widget as it was.
     */
    private fun renderAsync(context: Context, manager: AppWidgetManager, id: Int) {
        val appContext = context.applicationContext
        // The coroutine is not tied to the receiver, so onUpdate returns at once and each widget
        // id is drawn independently. The application context is captured because the work outlives
        // this callback.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val options = manager.getAppWidgetOptions(id)
                // The launcher reports these sizes in dp, which is why the width is passed through
                // dpToPx below. A missing height falls back to 110, so an unreported size renders
                // as MEDIUM (100 ≤ 110 < 180).
                val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
                val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val size = when {
                    minHeightDp < 100 -> Size.SMALL
                    minHeightDp < 180 -> Size.MEDIUM
                    else -> Size.LARGE
                }
                // A width of 0 means the launcher gave none, so a per-size default is used: 130dp
                // for SMALL, 250dp otherwise.
                val widthDp = minWidthDp.takeIf { it > 0 } ?: when (size) {
                    Size.SMALL -> 130
                    Size.MEDIUM, Size.LARGE -> 250
                }
                val widthPx = WidgetTextRenderer.dpToPx(appContext, widthDp.toFloat())
                // Example: MEDIUM at 150 gets 3 rows and at 120 gets 2. LARGE at 410 gets (410 -
                // 150) / 52 = 5 rows. LARGE at 200 computes 0 by integer division and is raised to
                // the minimum of 2.
                val slots = when (size) {
                    Size.SMALL -> 1
                    Size.MEDIUM -> if (minHeightDp >= 145) 3 else 2
                    // One row per 52dp of height above the header, between 2 and 6.
                    Size.LARGE -> ((minHeightDp - 150) / 52).coerceIn(2, 6)
                }
                // The row count is passed to the loader, so it only needs to fetch as many tasks
                // as fit.
                val data = WidgetRepository.load(appContext, slots)
                // This replaces the widget's whole view tree, so each render must set every slot
                // it needs.
                manager.updateAppWidget(id, build(appContext, size, data, slots, widthPx))
            } catch (e: Exception) {
            }
        }
    }

    private fun build(
        context: Context,
        size: Size,
        data: WidgetData,
        slots: Int,
        widthPx: Int
    ): RemoteViews {
        val views = RemoteViews(context.packageName, size.layout)
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside one. CLEAR_TOP brings
        // an existing MainActivity to the front instead of stacking a new copy.
        val openIntent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget instance shares one
        // PendingIntent. Android 12 and later require a mutability flag to be given explicitly.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context, 0, openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        // The signed-in check comes before `isClient`, so a signed-out user never sees client or
        // writer counters.
        if (!data.signedIn) {
            renderSignedOut(context, views, size, widthPx)
            return views
        }
        // Size decides the layout; `data.isClient` decides which counters are shown.
        when (size) {
            Size.SMALL -> if (data.isClient) renderClientSmall(context, views, data, widthPx)
                else renderSmall(context, views, data, widthPx)
            Size.MEDIUM -> if (data.isClient) renderClientMedium(context, views, data, slots, widthPx)
                else renderMedium(context, views, data, slots, widthPx)
            Size.LARGE -> if (data.isClient) renderClientLarge(context, views, data, slots, widthPx)
                else renderLarge(context, views, data, slots, widthPx)
        }
        return views
    }

    // -- Client (read-only portal) rendering ---------------------------
    // A client's widget shows project progress and the number of files
    // awaiting their approval, reusing the same counter cells, relabelled.

    private fun clientHeadline(data: WidgetData): String = if (data.awaitingApproval > 0) {
        "${data.awaitingApproval.toString().toPersianDigits(true)} فایل منتظر تأیید شما"
    } else "چیزی منتظر شما نیست"

    private fun renderClientSmall(context: Context, views: RemoteViews, data: WidgetData, widthPx: Int) {
        val padding = dp(context, 32f)
        val contentWidth = widthPx - padding
        setBitmap(context, views, R.id.small_label, "پیشرفت پروژه",
            R.font.yekanbakh_semibold, 12f, textDim(context), contentWidth - dp(context, 30f))
        setBitmap(context, views, R.id.small_title,
            "${data.progressPercent.toString().toPersianDigits(true)}٪",
            R.font.yekanbakh_extrabold, 26f, textColor(context), contentWidth)
        setBitmap(context, views, R.id.small_status, clientHeadline(data),
            R.font.yekanbakh_regular, 12f,
            if (data.awaitingApproval > 0) REVIEW_ACCENT else textDim(context), contentWidth)
    }

    private fun renderClientMedium(
        context: Context,
        views: RemoteViews,
        data: WidgetData,
        slots: Int,
        widthPx: Int
    ) {
        val padding = dp(context, 32f)
        val contentWidth = widthPx - padding
        val headerGap = dp(context, 32f)
        val subWidth = contentWidth - headerGap
        val countLabel = "${data.progressPercent.toString().toPersianDigits(true)}٪ پیشرفت"
        setBitmap(context, views, R.id.header_count, countLabel,
            R.font.yekanbakh_semibold, 12f, textDim(context), subWidth / 2)
        // The counter is rendered at up to half of subWidth, but the name subtracts its measured
        // width. With an 8dp gap and a 40dp floor, the two can overlap when the counter is very
        // long.
        setBitmap(context, views, R.id.header_name, data.userName,
            R.font.yekanbakh_bold, 16f, textColor(context),
            (subWidth - measuredWidth(context, countLabel, R.font.yekanbakh_semibold, 12f) - dp(context, 8f))
                .coerceAtLeast(dp(context, 40f)))
        fillTaskRows(context, views, data, slots, widthPx)
    }

    private fun renderClientLarge(
        context: Context,
        views: RemoteViews,
        data: WidgetData,
        slots: Int,
        widthPx: Int
    ) {
        val padding = dp(context, 32f)
        val contentWidth = widthPx - padding
        val headerGap = dp(context, 34f)
        val subWidth = contentWidth - headerGap
        // The large header shows today's Jalali date. Its measured width is taken from the name's
        // share of the row.
        val todayPersian = JalaliCalendarHelper.currentJalaliDate.toString().toPersianDigits(true)
        setBitmap(context, views, R.id.header_date, todayPersian,
            R.font.yekanbakh_regular, 12f, textDim(context), subWidth / 2)
        setBitmap(context, views, R.id.header_name, data.userName,
            R.font.yekanbakh_bold, 17f, textColor(context),
            (subWidth - measuredWidth(context, todayPersian, R.font.yekanbakh_regular, 12f) - dp(context, 8f))
                .coerceAtLeast(dp(context, 40f)))

        // Three chips share the content width minus 16dp, each less 8dp. At a 250dp widget this is
        // (218 - 16) / 3 - 8 ≈ 59dp per chip, truncated to whole pixels.
        val chipWidth = (contentWidth - dp(context, 16f)) / 3 - dp(context, 8f)
        // Same three chips as the writer view, relabelled: project progress,
        // files waiting on this client's approval, and work in progress.
        setBitmap(context, views, R.id.stat_open_value,
            "${data.progressPercent.toString().toPersianDigits(true)}٪", R.font.yekanbakh_extrabold, 22f,
            DONE, chipWidth)
        setBitmap(context, views, R.id.stat_open_label, "پیشرفت", R.font.yekanbakh_semibold, 12f,
            textDim(context), chipWidth)
        setBitmap(context, views, R.id.stat_overdue_value,
            data.awaitingApproval.toString().toPersianDigits(true), R.font.yekanbakh_extrabold, 22f,
            if (data.awaitingApproval > 0) REVIEW_ACCENT else textColor(context), chipWidth)
        setBitmap(context, views, R.id.stat_overdue_label, "منتظر تأیید",
            R.font.yekanbakh_semibold, 12f, textDim(context), chipWidth)
        setBitmap(context, views, R.id.stat_done_value, data.totalOpen.toString().toPersianDigits(true),
            R.font.yekanbakh_extrabold, 22f, OPEN, chipWidth)
        setBitmap(context, views, R.id.stat_done_label, "کار در جریان",
            R.font.yekanbakh_semibold, 12f, textDim(context), chipWidth)
        fillTaskRows(context, views, data, slots, widthPx)
    }

    private fun renderSmall(context: Context, views: RemoteViews, data: WidgetData, widthPx: Int) {
        val padding = dp(context, 32f)
        val contentWidth = widthPx - padding
        // The label shares its line with the status dot, so it gets a narrower width.
        val labelWidth = contentWidth - dp(context, 30f)
        val task = data.tasks.firstOrNull()
        if (task == null) {
            setBitmap(context, views, R.id.small_label, "امروز",
                R.font.yekanbakh_semibold, 12f, textDim(context), labelWidth)
            // Two lines here, since nothing else is shown when the queue is empty.
            setBitmap(context, views, R.id.small_title, "کاری باقی نمانده",
                R.font.yekanbakh_extrabold, 18f, textColor(context), contentWidth, maxLines = 2)
            // The status slot is still rendered, with empty text, so this state sets every slot
            // the small layout uses.
            setBitmap(context, views, R.id.small_status, "", R.font.yekanbakh_regular, 12f,
                textDim(context), contentWidth)
            return
        }
        val label = when {
            task.isOverdue -> "عقب\u200cافتاده"
            else -> "مهم\u200cترین کار"
        }
        setBitmap(context, views, R.id.small_label, label, R.font.yekanbakh_semibold, 12f,
            if (task.isOverdue) OVERDUE else textDim(context), labelWidth)
        // The task title may wrap to a second line.
        setBitmap(context, views, R.id.small_title, task.title, R.font.yekanbakh_extrabold, 18f,
            textColor(context), contentWidth, maxLines = 2)
        setBitmap(
            context, views, R.id.small_status,
            "${statusLabel(task.status)} · ${task.jalaliDate.toPersianDigits(true)}",
            R.font.yekanbakh_regular, 12f, textDim(context), contentWidth
        )
    }

    private fun renderMedium(context: Context, views: RemoteViews, data: WidgetData, slots: Int, widthPx: Int) {
        val padding = dp(context, 32f)
        val contentWidth = widthPx - padding
        val subWidth = contentWidth - dp(context, 32f)
        // The writer header gives the counter a third of subWidth, while the client header gives
        // it half.
        val counterText = "${data.totalOpen.toString().toPersianDigits(true)} کار باز"
        setBitmap(context, views, R.id.header_count, counterText,
            R.font.yekanbakh_semibold, 12f, textDim(context), subWidth / 3)
        // The name takes what the counter leaves over, but never less than 40dp.
        val nameWidth = (
            subWidth - measuredWidth(context, counterText, R.font.yekanbakh_semibold, 12f)
                - dp(context, 8f)
            ).coerceAtLeast(dp(context, 40f))
        setBitmap(context, views, R.id.header_name, data.userName,
            R.font.yekanbakh_bold, 16f, textColor(context), nameWidth)
        fillTaskRows(context, views, data, slots, widthPx)
    }

    private fun renderLarge(context: Context, views: RemoteViews, data: WidgetData, slots: Int, widthPx: Int) {
        val padding = dp(context, 32f)
        val contentWidth = widthPx - padding
        val subWidth = contentWidth - dp(context, 34f)
        val todayPersian = JalaliCalendarHelper.currentJalaliDate.toString().toPersianDigits(true)
        setBitmap(context, views, R.id.header_date, todayPersian,
            R.font.yekanbakh_regular, 12f, textDim(context), subWidth / 2)
        val nameWidth = (
            subWidth - measuredWidth(context, todayPersian, R.font.yekanbakh_regular, 12f)
                - dp(context, 8f)
            ).coerceAtLeast(dp(context, 40f))
        setBitmap(context, views, R.id.header_name, data.userName,
            R.font.yekanbakh_bold, 17f, textColor(context), nameWidth)

        val chipWidth = (contentWidth - dp(context, 16f)) / 3 - dp(context, 8f)
        // Three counter chips of equal width: open, overdue and done today.
        setBitmap(context, views, R.id.stat_open_value, data.totalOpen.toString().toPersianDigits(true),
            R.font.yekanbakh_extrabold, 22f, OPEN, chipWidth)
        setBitmap(context, views, R.id.stat_open_label, "باز",
            R.font.yekanbakh_semibold, 12f, textDim(context), chipWidth)
        setBitmap(context, views, R.id.stat_overdue_value,
            data.overdueCount.toString().toPersianDigits(true), R.font.yekanbakh_extrabold, 22f,
            if (data.overdueCount > 0) OVERDUE else textColor(context), chipWidth)
        setBitmap(context, views, R.id.stat_overdue_label, "عقب\u200cافتاده",
            R.font.yekanbakh_semibold, 12f, textDim(context), chipWidth)
        setBitmap(context, views, R.id.stat_done_value,
            data.doneToday.toString().toPersianDigits(true), R.font.yekanbakh_extrabold, 22f,
            DONE, chipWidth)
        setBitmap(context, views, R.id.stat_done_label, "امروز انجام شد",
            R.font.yekanbakh_semibold, 12f, textDim(context), chipWidth)
        fillTaskRows(context, views, data, slots, widthPx)
    }

    /**
     * Fills the task list with up to [slots] rows, or shows the empty-state
     * text when there are no tasks. Every row text gets an explicit width so
     * it never draws past its cell.
     */
    private fun fillTaskRows(
        context: Context,
        views: RemoteViews,
        data: WidgetData,
        slots: Int,
        widthPx: Int
    ) {
        // The container is emptied first, so only the rows added below are shown.
        views.removeAllViews(R.id.task_container)
        // Row texts are 78dp narrower than the widget, leaving room for the row's padding and
        // status bar.
        val rowInnerWidth = widthPx - dp(context, 78f)

        // The empty-state text differs by role: clients see a waiting message and writers see a
        // done message.
        if (data.tasks.isEmpty()) {
            val text = if (data.isClient) "به\u200cزودی کار جدیدی اینجا نمایش داده می\u200cشود" else "کاری باقی نمانده 🎉"
            setBitmap(context, views, R.id.empty_text, text, R.font.yekanbakh_regular, 14f,
                textDim(context), widthPx - dp(context, 32f))
            views.setViewVisibility(R.id.empty_text, View.VISIBLE)
            return
        }
        // The empty-state text must be hidden explicitly when rows exist, because the same layout
        // holds both.
        views.setViewVisibility(R.id.empty_text, View.GONE)
        // `take` caps the rows at `slots` even if the repository returned more.
        for (task in data.tasks.take(slots)) {
            val row = RemoteViews(context.packageName, R.layout.widget_task_row)
            setBitmap(context, row, R.id.row_title, task.title, R.font.yekanbakh_semibold, 16f,
                textColor(context), rowInnerWidth)
            val color = if (task.isOverdue) OVERDUE else textDim(context)
            // A non-blank note replaces the whole status line. The assignee, status and date are
            // then not shown.
            val line2 = if (task.note.isNotBlank()) {
                task.note
            } else buildString {
                // The assignee is shown only when the data allows it and the name is non-blank. A
                // blank date is left out along with its separator.
                if (data.showsAssignee && task.assigneeName.isNotBlank()) append(task.assigneeName).append(" · ")
                append(statusLabel(task.status))
                if (task.jalaliDate.isNotBlank()) append(" · ").append(task.jalaliDate.toPersianDigits(true))
            }
            // A note gets its own accent colour so it stands apart from routine
            // task metadata.
            setBitmap(
                context, row, R.id.row_date, line2, R.font.yekanbakh_regular, 12f,
                if (task.note.isNotBlank()) REVIEW_ACCENT else color, rowInnerWidth
            )
            // The bar's tint is set through RemoteViews' reflective `setInt`, so the target view
            // must have a public `setColorFilter(int)`.
            row.setInt(R.id.row_status_bar, "setColorFilter", statusColor(task.status))
            views.addView(R.id.task_container, row)
        }
    }

    private fun renderSignedOut(context: Context, views: RemoteViews, size: Size, widthPx: Int) {
        val contentWidth = widthPx - dp(context, 32f)
        when (size) {
            // The app name takes the label's place and the sign-in hint the title's.
            Size.SMALL -> {
                setBitmap(context, views, R.id.small_label, "LumiVox", R.font.yekanbakh_semibold, 12f,
                    textDim(context), contentWidth - dp(context, 30f))
                setBitmap(context, views, R.id.small_title,
                    "برای دیدن کارها وارد شوید", R.font.yekanbakh_extrabold, 18f,
                    textColor(context), contentWidth, maxLines = 2)
                setBitmap(context, views, R.id.small_status, "", R.font.yekanbakh_regular, 12f,
                    textDim(context), contentWidth)
            }
            else -> {
                setBitmap(context, views, R.id.header_name, "LumiVox", R.font.yekanbakh_bold, 17f,
                    textColor(context), contentWidth - dp(context, 34f))
                setBitmap(context, views, R.id.empty_text, "برای دیدن کارها وارد شوید",
                    R.font.yekanbakh_regular, 14f, textDim(context), contentWidth)
                views.setViewVisibility(R.id.empty_text, View.VISIBLE)
            }
        }
    }

    private fun setBitmap(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        text: String,
        @FontRes fontRes: Int,
        sizeSp: Float,
        @ColorInt color: Int,
        maxWidthPx: Int,
        maxLines: Int = 1
    ) {
        // Widths are floored at 20dp because the subtractions in the callers can go to zero or
        // below on narrow widgets. For example, 130dp - 32dp - 30dp leaves only 68dp, and smaller
        // widths can go negative.
        val bitmap = WidgetTextRenderer.render(
            context, text, fontRes, sizeSp, color,
            maxWidthPx.coerceAtLeast(dp(context, 20f)),
            maxLines
        )
        views.setImageViewBitmap(viewId, bitmap)
    }

    /** How wide [text] wants to be, in pixels — same measuring logic as
     * [setBitmap], exposed so a caller can split one row horizontally
     * between two texts without guessing either one's natural width. */
    private fun measuredWidth(
        context: Context,
        text: String,
        @FontRes fontRes: Int,
        sizeSp: Float
    ): Int = WidgetTextRenderer.render(
        context, text, fontRes, sizeSp, Color.TRANSPARENT, dp(context, 200f)
    ).width

    private fun dp(context: Context, value: Float) = WidgetTextRenderer.dpToPx(context, value)
    private fun textColor(context: Context) = ContextCompat.getColor(context, R.color.widget_text)
    private fun textDim(context: Context) = ContextCompat.getColor(context, R.color.widget_text_dim)

    // Fixed ARGB colours for the row status bars: in progress is blue, review
    // is violet, done is green and queued work is amber.
    private fun statusColor(status: String) = when (status) {
        "IN_PROGRESS" -> OPEN
        "REVIEW" -> REVIEW_ACCENT
        "DONE" -> DONE
        else -> 0xFFF59E0B.toInt()
    }

    /**
     * Any status other than the three listed, including an unknown one, is shown as queued.
     * statusColor treats it the same way and gives it amber.
     */
    private fun statusLabel(status: String) = when (status) {
        "IN_PROGRESS" -> "در حال انجام"
        "REVIEW" -> "در حال بررسی"
        "DONE" -> "انجام شده"
        else -> "در صف انجام"
    }

    companion object {
        // Status colours shared by the labels, counters and row bars.
        @ColorInt private const val OVERDUE = 0xFFEF4444.toInt()
        @ColorInt private const val OPEN = 0xFF3B82F6.toInt()
        @ColorInt private const val DONE = 0xFF10B981.toInt()
        // A tone distinct from in-progress work, used for review and notes.
        @ColorInt private const val REVIEW_ACCENT = 0xFF8B5CF6.toInt()

        /**
         * Asks every placed instance of this widget to re-render by
         * broadcasting `APPWIDGET_UPDATE` to this provider, so [onUpdate]
         * draws it again. Does nothing when no widget is placed; failures
         * are ignored.
         */
        fun refreshAll(context: Context) {
            try {
                val appContext = context.applicationContext
                val manager = AppWidgetManager.getInstance(appContext)
                val ids = manager.getAppWidgetIds(
                    ComponentName(appContext, LumiVoxWidgetProvider::class.java)
                )
                // Nothing is broadcast when no instance of this widget is placed.
                if (ids.isEmpty()) return
                // The intent names this provider explicitly, so only it receives the update and
                // onUpdate runs with exactly these ids.
                appContext.sendBroadcast(
                    Intent(appContext, LumiVoxWidgetProvider::class.java).apply {
                        action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    }
                )
            } catch (e: Exception) {
            }
        }
    }
}
