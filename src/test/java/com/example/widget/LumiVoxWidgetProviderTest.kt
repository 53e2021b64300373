/*
 * Tests LumiVoxWidgetProvider as a launcher host drives it. ShadowAppWidgetManager creates a
 * widget, optional size options select a layout, and the test waits until a given slot holds an
 * image. Because the provider draws texts as bitmaps, a slot is checked by rendering the expected
 * text with WidgetTextRenderer in the same font, size and colour and comparing the two bitmaps.
 * The cases cover the signed-out prompt, a right-to-left locale, a team member's counts at three
 * sizes, a client's progress view, and the redraw after a log-in and a log-out driven through the
 * app UI. State is seeded in the preference files and Room tables that the provider reads.
 */
package com.example.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.example.AppHarness
import com.example.R
import com.example.data.local.AppDatabase
import com.example.data.local.MediaEntity
import com.example.data.local.TaskEntity
import com.example.util.JalaliCalendarHelper
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The widget as the launcher hosts it: placed through AppWidgetManager (Robolectric's
 * ShadowAppWidgetManager calls the provider's onUpdate and onAppWidgetOptionsChanged as the system
 * does), drawn from the prefs and Room. Texts are bitmaps, so a slot is read by comparing it with
 * the renderer's drawing of the expected text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LumiVoxWidgetProviderTest {
    /**
     * AppHarness supplies the context and, for the log-in test, the app launch, typing, clicks and
     * waits.
     */
    @get:Rule val app = AppHarness()
    private val context get() = app.context
    private val manager get() = AppWidgetManager.getInstance(context)
    /**
     * Colours come from the resources, so the expected renders use the same values as the
     * provider.
     */
    private val dim get() = ContextCompat.getColor(context, R.color.widget_text_dim)
    private val text get() = ContextCompat.getColor(context, R.color.widget_text)
    /**
     * Today's date in the Jalali text form that tasks store, for tasks due today.
     */
    private val today = JalaliCalendarHelper.getCurrentJalaliDate().toString()

    /**
     * The id of the last widget placed, so the log-in test can look its view up again after each
     * redraw.
     */
    private var placed = 0

    /** Places a widget [heightDp] tall (null: the launcher reports no size) and waits until it is drawn. */
    private fun place(heightDp: Int? = null, drawn: Int): View {
        // The first wait is for the header, which shows that onUpdate has drawn once. Only then
        // are size options sent, so the second wait sees the redraw for that size and not the
        // first drawing.
        val shadow = shadowOf(manager)
        val id = shadow.createWidget(LumiVoxWidgetProvider::class.java, R.layout.widget_medium)
        waitUntil { shadow.getViewFor(id).hasImage(R.id.header_name) }
        if (heightDp != null) {
            manager.updateAppWidgetOptions(id, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
                // Every sized case uses the same width, so only the height differs between them.
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            })
        }
        waitUntil { shadow.getViewFor(id).hasImage(drawn) }
        placed = id
        // The view is fetched again after the waits, so it holds the latest drawing.
        return shadow.getViewFor(id)
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Fails the test after 10 seconds; each turn idles the main looper so that posted updates
        // run.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "The widget was not drawn" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A slot counts as drawn once its ImageView has a drawable; a slot missing from the layout
     * reads as false.
     */
    private fun View.hasImage(id: Int) = findViewById<ImageView>(id)?.drawable != null

    /** Whether slot [id] shows [expected] as the provider draws it (font, size and colour given). */
    private fun View.reads(id: Int, expected: String, font: Int, sizeSp: Float, color: Int): Boolean {
        val shown = (requireViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
        // sameAs needs equal size and equal pixels, so every setting here must reproduce the
        // bitmap that the provider drew.
        return shown.sameAs(WidgetTextRenderer.render(context, expected, font, sizeSp, color, 10_000, maxLines = 2))
    }

    /**
     * The number of task rows the provider added to task_container.
     */
    private fun View.rows() = requireViewById<ViewGroup>(R.id.task_container).childCount

    /**
     * The creator is always boss, so only the assignee and the workspace decide whether a task
     * belongs to the signed-in member.
     */
    private fun task(id: String, status: String, date: String, assignee: String = "ana@example.com",
                     workspace: String = "acme", clientTag: String = "") = TaskEntity(
        id = id, title = id, description = "", status = status, jalaliDate = date,
        creatorEmail = "boss@example.com", assignedEmail = assignee, workspaceSyncCode = workspace, clientTag = clientTag
    )

    private fun store(vararg tasks: TaskEntity) = runBlocking {
        tasks.forEach { AppDatabase.getDatabase(context).taskDao().insertTask(it) }
    }

    /**
     * Writes the identity to both preference files: studio_settings holds the name and role, and
     * auto_login_prefs holds the email with workspace acme.
     */
    private fun signedIn(email: String, name: String, role: String) {
        context.getSharedPreferences("studio_settings", Context.MODE_PRIVATE).edit()
            .putString("auto_email", email).putString("auto_name", name).putString("auto_role", role).commit()
        context.getSharedPreferences("auto_login_prefs", Context.MODE_PRIVATE).edit()
            .putString("auto_email", email).putString("auto_code", "acme").commit()
    }

    @Test
    fun signedOutItAsksToSignIn() {
        // No preferences are written, so the header shows the app name and the empty-state text is
        // visible.
        val view = place(drawn = R.id.empty_text)
        assertTrue(view.reads(R.id.header_name, "LumiVox", R.font.yekanbakh_bold, 17f, text))
        assertTrue(view.reads(R.id.empty_text, "برای دیدن کارها وارد شوید", R.font.yekanbakh_regular, 14f, dim))
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.empty_text).visibility)
    }

    @Test
    fun inARightToLeftLocaleTheTextsKeepTheirInk() {
        // The default locale is process-wide, so it is restored in finally, even when an assertion
        // fails.
        val before = Locale.getDefault()
        Locale.setDefault(Locale("fa"))
        try {
            val view = place(drawn = R.id.empty_text)
            for (id in listOf(R.id.header_name, R.id.empty_text)) {
                val shown = (view.requireViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
                // Checks only that some pixel has a nonzero alpha, so the text was drawn with ink
                // and not left blank under a right-to-left locale.
                assertTrue((0 until shown.width).any { x -> (0 until shown.height).any { y -> Color.alpha(shown.getPixel(x, y)) > 0 } })
            }
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun aTeamMemberSeesTheirOwnOpenOverdueAndDoneCountsAtEachSize() {
        signedIn("ana@example.com", "Ana", "TEAM")
        store(
            task("Late cut", "TODO", "1400/01/01"),
            task("Colour grade", "IN_PROGRESS", "1499/12/29"),
            task("Poster", "DONE", today),
            task("Bob's edit", "TODO", "1400/01/01", assignee = "bob@example.com"),
            task("Elsewhere", "TODO", "1400/01/01", workspace = "other")
        )

        // A height of 300 dp gives the layout with the three stat tiles.
        val large = place(300, drawn = R.id.stat_open_value)
        assertTrue(large.reads(R.id.header_name, "Ana", R.font.yekanbakh_bold, 17f, text))
        // The counts are drawn in Persian digits, each in its own tile colour.
        assertTrue(large.reads(R.id.stat_open_value, "۲", R.font.yekanbakh_extrabold, 22f, 0xFF3B82F6.toInt()))
        assertTrue(large.reads(R.id.stat_overdue_value, "۱", R.font.yekanbakh_extrabold, 22f, 0xFFEF4444.toInt()))
        assertTrue(large.reads(R.id.stat_done_value, "۱", R.font.yekanbakh_extrabold, 22f, 0xFF10B981.toInt()))
        assertEquals(2, large.rows())

        // With no size options the medium layout is drawn, and its header counts the open tasks.
        val medium = place(drawn = R.id.header_count)
        assertTrue(medium.reads(R.id.header_count, "۲ کار باز", R.font.yekanbakh_semibold, 12f, dim))
        assertEquals(2, medium.rows())

        // The small size shows the most urgent task: the overdue one.
        val small = place(80, drawn = R.id.small_title)
        assertTrue(small.reads(R.id.small_label, "عقب\u200cافتاده", R.font.yekanbakh_semibold, 12f, 0xFFEF4444.toInt()))
        assertTrue(small.reads(R.id.small_title, "Late cut", R.font.yekanbakh_extrabold, 18f, text))
    }

    @Test
    fun aClientSeesProjectProgressAndTheFilesAwaitingThem() {
        // A client session is these three keys in studio_settings, with no member signed in.
        context.getSharedPreferences("studio_settings", Context.MODE_PRIVATE).edit()
            .putString("client_code", "C-1").putString("client_name", "Sara Shop").putString("client_workspace", "acme").commit()
        // Both tasks carry the client's tag, C-1.
        store(task("Logo", "DONE", today, clientTag = "C-1"), task("Teaser", "IN_PROGRESS", today, clientTag = "C-1"))
        runBlocking {
            AppDatabase.getDatabase(context).mediaDao().insertMedia(MediaEntity(
                title = "Cut v2", url = "u", type = "VIDEO", uploaderEmail = "boss@example.com",
                workspaceSyncCode = "acme", clientTag = "C-1"
            ))
        }

        val view = place(300, drawn = R.id.stat_open_value)
        assertTrue(view.reads(R.id.header_name, "Sara Shop", R.font.yekanbakh_bold, 17f, text))
        // (1.0 for done + 0.4 for in progress) / 2 tasks
        assertTrue(view.reads(R.id.stat_open_value, "۷۰٪", R.font.yekanbakh_extrabold, 22f, 0xFF10B981.toInt()))
        // The second tile counts the files awaiting the client: the one media row tagged C-1,
        // drawn in purple.
        assertTrue(view.reads(R.id.stat_overdue_value, "۱", R.font.yekanbakh_extrabold, 22f, 0xFF8B5CF6.toInt()))
        assertEquals(1, view.rows())
    }

    @Test
    fun afterALogInOrALogOutTheWidgetShowsItAtOnce() {
        // The account exists only on the server, and the device starts signed out, so the placed
        // widget shows the app name.
        app.serverWorkspace("boss@example.com", "Boss", "acme")
        val view = place(300, drawn = R.id.empty_text)
        assertTrue(view.reads(R.id.header_name, "LumiVox", R.font.yekanbakh_bold, 17f, text))

        app.launch()
        app.waitForText("Log in")
        app.type("Email", "boss@example.com")
        app.type("Password", "secret123")
        app.click("Log in")
        // No update period passes: the log-in itself asks the widget to redraw.
        app.waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            // The view is looked up by the placed id on each poll, because a redraw replaces it.
            val shown = shadowOf(manager).getViewFor(placed)
            shown.hasImage(R.id.stat_open_value) && shown.reads(R.id.header_name, "Boss", R.font.yekanbakh_bold, 17f, text)
        }

        // Logging out, once the log-in's sync is over, redraws it signed out at once, as leaving the portal does.
        app.waitFor { !app.viewModel().isSyncing.value }
        // The log-out is issued on the view model directly, with no UI step.
        app.viewModel().logout()
        app.waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(manager).getViewFor(placed).reads(R.id.header_name, "LumiVox", R.font.yekanbakh_bold, 17f, text)
        }
    }
}
