/*
 * Checks the service under Robolectric by starting it, tapping panel rows and reading views back
 * by child index. The tests cover the overlay window and its removal, the moving row mark, app
 * order before and after the prefetch, search and launch, the recent list and both sliders. The
 * install helper gives three apps whose package order differs from their label order.
 */
package com.gartetia.sidebar

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SidebarOverlayServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * JUnit creates a new instance for each test, so every test gets its own controller.
     */
    private val controller = Robolectric.buildService(SidebarOverlayService::class.java)

    private fun panel() = overlays(app).single() as LinearLayout

    private fun start(): LinearLayout {
        controller.create().startCommand(0, 1)
        return panel()
    }

    // Package names sort against their labels ("c.apple" is labelled "apple")
    private fun install() {
        // Labels are the part after the first dot, so a.cherry is labelled cherry.
        for (packageName in listOf("a.cherry", "c.apple", "b.Banana")) {
            installLauncherApp(app, packageName, packageName.substringAfter('.'))
        }
    }

    private fun open(position: Int): LinearLayout {
        panel().getChildAt(position).performClick()
        return panel().getChildAt(4) as LinearLayout
    }

    /**
     * Each cell holds its icon at index 0 and its label at index 1; lines are read in order, so
     * the result follows grid order.
     */
    private fun labels(grid: LinearLayout) =
        (0 until grid.childCount).flatMap { line ->
            val cells = grid.getChildAt(line) as LinearLayout
            (0 until cells.childCount).map {
                ((cells.getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text.toString()
            }
        }

    /**
     * Removes the next started activity from Robolectric's queue, so each call checks the next
     * launch.
     */
    private fun launched() = shadowOf(app).nextStartedActivity.component!!.packageName

    /**
     * With no default value, this read throws if brightness was never written.
     */
    private fun brightness() =
        Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

    @Test
    fun startAddsOverlayWithFourRowsAndDestroyRemovesIt() {
        val panel = start()
        val params = panel.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        val titles = (0 until 4).map {
            ((panel.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString()
        }
        assertEquals(listOf("All apps", "Recent apps", "Volume", "Brightness"), titles)
        controller.destroy()
        assertEquals(0, overlays(app).size)
    }

    @Test
    fun tapOpensRowAndMovesTheMark() {
        val panel = start()
        // The colors are compared without fixing their values: row 1 takes row 2's earlier color,
        // and row 2 loses it.
        val color = { row: Int -> (panel.getChildAt(row).background as ColorDrawable).color }
        open(2)
        val opened = color(2)
        open(1)
        assertEquals(opened, color(1))
        assertNotEquals(opened, color(2))
    }

    @Test
    fun allAppsInLabelOrderBeforeAndAfterPrefetch() {
        install()
        // Posted before the start, so it runs after onCreate but ahead of the prefetch
        val beforePrefetch = ArrayList<String>()
        Handler(Looper.getMainLooper()).post {
            beforePrefetch += labels(open(0).getChildAt(1) as LinearLayout)
        }
        start()
        // This is case-insensitive label order; plain string order would put Banana first, and
        // package order would give cherry, Banana, apple.
        val order = listOf("apple", "Banana", "cherry")
        assertEquals(order, beforePrefetch)
        assertEquals(order, labels(open(0).getChildAt(1) as LinearLayout))
    }

    @Test
    fun searchFiltersAndTapOrEnterLaunches() {
        install()
        start()
        val content = open(0)
        val search = content.getChildAt(0) as EditText
        val grid = content.getChildAt(1) as LinearLayout
        (grid.getChildAt(0) as LinearLayout).getChildAt(2).performClick()
        assertEquals("a.cherry", launched())
        // Only Banana contains "an" when case is ignored.
        search.setText("AN")
        assertEquals(listOf("Banana"), labels(grid))
        search.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("b.Banana", launched())
        search.setText("kiwi")
        // With no match, the grid has no lines at all.
        assertEquals(0, grid.childCount)
    }

    @Test
    fun recentAppsMostRecentFirst() {
        install()
        // Each app once, and none that can't be launched
        val secondsAgo = listOf("c.apple" to 3, "a.cherry" to 1, "c.apple" to 5, "x.gone" to 0)
        for ((packageName, seconds) in secondsAgo) {
            addUsage(app, packageName, System.currentTimeMillis() - 1000L * seconds)
        }
        start()
        // cherry, used 1 second ago, comes first; apple's two records collapse to one, and x.gone
        // has no launcher entry.
        assertEquals(listOf("cherry", "apple"), labels(open(1)))
    }

    @Test
    fun slidersFollowDragsOnly() {
        start()
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = open(2).getChildAt(0) as SeekBar
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.max)
        // Set by code rather than by a drag, so the volume stays at 0.
        volume.progress = 1
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A drag, signalled by fromUser true, sets the stream to 3.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 3, true)
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        val bar = open(3).getChildAt(0) as SeekBar
        // Slider 90 plus the offset of 10 writes brightness 100.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 90, true)
        assertEquals(100, brightness())
        // A change made by code writes nothing.
        bar.progress = 5
        assertEquals(100, brightness())
    }
}
