/*
 * Runs as a started service that adds a vertical panel over other apps: four tappable rows, then a
 * content area at child index 4 that each tap clears and refills. onCreate builds the rows and the
 * window and posts a one-time load of launcher apps to the main looper. onDestroy removes that
 * same panel. A tap recolors the rows and calls one of four show methods by position. The search
 * box and its grid share a Ref box holding the apps currently shown, so Enter launches the first
 * of them.
 */
package com.gartetia.sidebar

import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The app's start: draws the sidebar over other apps, four rows above a content area that shows
 * the section of the open row.
 */
class SidebarOverlayService : Service() {

    private val labelColor = Color.WHITE

    /**
     * Root of the overlay window: children 0 to 3 are the rows and child 4 is content, which
     * handleRowClick and the tests reach by index.
     */
    private lateinit var panel: LinearLayout

    private lateinit var content: LinearLayout

    // Launcher apps loaded once after the start, so opening All apps need not wait for them
    private var prefetched: List<Triple<String, String, Drawable>>? = null

    /**
     * Returning null means clients cannot bind, so the service only runs by being started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        panel = vertical()
        panel.setBackgroundColor(Color.DKGRAY)
        content = vertical()
        // The order of this list fixes the positions 0 to 3 that handleRowClick dispatches on.
        val rows = listOf(
            "All apps" to "Search and launch",
            "Recent apps" to "Used today",
            "Volume" to "Media",
            "Brightness" to "Screen"
        )
        // Each row keeps its title at child 0 and its hint at child 1; handleRowClick resets their
        // colors by those indexes.
        rows.forEachIndexed { position, (name, hint) ->
            val row = vertical()
            val title = text(name)
            val subtitle = text(hint, Color.LTGRAY)
            row.addView(title)
            row.addView(subtitle)
            row.setOnClickListener(
                SidebarRowClickListener(
                    ::showAllApps, row, title, ::showRecentApps, subtitle,
                    ::showVolume, ::showBrightness, position, rows.size, this
                )
            )
            panel.addView(row)
        }
        // Added after the four rows, so it sits at index 4, below them.
        panel.addView(content)
        // The panel is as wide as its content and as tall as the screen; FLAG_NOT_TOUCH_MODAL lets
        // touches outside the panel reach the apps beneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.END
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(panel, params)
        // Posting defers the load until onCreate has returned; a row opened before then falls back
        // to a direct load in appList.
        Handler(Looper.getMainLooper()).post {
            prefetched = loadApps(PrefetchAppLabelComparator(packageManager))
        }
    }

    /**
     * panel is lateinit, so onCreate must have run before this.
     */
    override fun onDestroy() {
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(panel)
        super.onDestroy()
    }

    /**
     * Clears content, resets every row to dark gray with white and light gray text, then marks the
     * tapped row light gray with black and dark gray text and calls the show method for its
     * position. Opening row 2 and then row 1 leaves row 1 light and row 2 dark again. A position
     * outside 0 to 3 only clears and recolors.
     */
    fun handleRowClick(
        showAllApps: () -> Unit,
        row: LinearLayout,
        title: TextView,
        showRecentApps: () -> Unit,
        subtitle: TextView,
        showVolume: () -> Unit,
        showBrightness: () -> Unit,
        position: Int,
        rowCount: Int,
        view: View
    ) {
        content.removeAllViews()
        // Rows are the panel's first children; the open one is light with dark text
        for (i in 0 until rowCount) {
            val other = panel.getChildAt(i) as LinearLayout
            other.setBackgroundColor(Color.DKGRAY)
            (other.getChildAt(0) as TextView).setTextColor(Color.WHITE)
            (other.getChildAt(1) as TextView).setTextColor(Color.LTGRAY)
        }
        row.setBackgroundColor(Color.LTGRAY)
        title.setTextColor(Color.BLACK)
        subtitle.setTextColor(Color.DKGRAY)
        when (position) {
            0 -> showAllApps()
            1 -> showRecentApps()
            2 -> showVolume()
            3 -> showBrightness()
        }
    }

    /**
     * Keeps the apps whose label contains the trimmed query, ignoring case, stores them in
     * currentFiltered, and redraws the grid as lines of at most four icon-over-label cells. A
     * blank query keeps every app, six matches give lines of four and two, and no match leaves the
     * grid empty.
     */
    fun rebuildAppGrid(
        appList: List<Triple<String, String, Drawable>>,
        currentFiltered: Ref.ObjectRef<List<Triple<String, String, Drawable>>>,
        grid: LinearLayout,
        labelColor: Int,
        query: String
    ) {
        currentFiltered.element = appList.filter {
            it.first.contains(query.trim(), ignoreCase = true)
        }
        grid.removeAllViews()
        currentFiltered.element.chunked(4).forEach { apps ->
            val line = LinearLayout(this)
            for ((label, packageName, icon) in apps) {
                val cell = vertical()
                val image = ImageView(this)
                image.setImageDrawable(icon)
                cell.addView(image)
                cell.addView(text(label, labelColor))
                cell.setOnClickListener { launch(packageName) }
                line.addView(cell)
            }
            grid.addView(line)
        }
    }

    /**
     * Lists every activity that answers MAIN with the LAUNCHER category, sorts them with the given
     * comparator and maps each one to label, package and icon.
     */
    private fun loadApps(
        comparator: Comparator<ResolveInfo>
    ): List<Triple<String, String, Drawable>> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(intent, 0).sortedWith(comparator).map {
            Triple(
                it.loadLabel(packageManager).toString(),
                it.activityInfo.packageName,
                it.loadIcon(packageManager)
            )
        }
    }

    /**
     * The prefetched list is used once it exists; otherwise the apps load now. The tests expect
     * the same label order either way.
     */
    private fun appList() =
        prefetched ?: loadApps(ShowAllAppsLabelComparator(packageManager))

    private fun showAllApps() {
        val appList = appList()
        val search = EditText(this)
        search.isSingleLine = true
        val grid = vertical()
        // Read by both the text watcher and the Enter handler, so Enter sees the latest filter.
        val currentFiltered = Ref.ObjectRef<List<Triple<String, String, Drawable>>>()
        search.addTextChangedListener(
            AppFilterTextWatcher(appList, currentFiltered, grid, this, labelColor)
        )
        // Enter or Go launches the first app that the query still shows
        search.setOnEditorActionListener { _, _, _ ->
            currentFiltered.element.firstOrNull()?.let { launch(it.second) }
            true
        }
        content.addView(search)
        content.addView(grid)
        // This call fills the box before any key arrives, so Enter always finds a list in it.
        rebuildAppGrid(appList, currentFiltered, grid, labelColor, "")
    }

    /**
     * Takes daily usage records from the last 24 hours and orders them with RecentAppsComparator.
     * distinct keeps each package at its first place, and packages with no launcher entry are
     * dropped before the result is drawn straight into content.
     */
    private fun showRecentApps() {
        val appList = appList()
        val now = System.currentTimeMillis()
        val recent = (getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager)
            .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DateUtils.DAY_IN_MILLIS, now)
            .sortedWith(RecentAppsComparator())
            .map { it.packageName }
            .distinct()
            .mapNotNull { packageName -> appList.find { it.second == packageName } }
        // A fresh box is passed because this view has no search that reads it.
        rebuildAppGrid(recent, Ref.ObjectRef(), content, labelColor, "")
    }

    private fun showVolume() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        val bar = SeekBar(this)
        // The range and the starting value come from the music stream, so the slider's progress is
        // the stream's volume index.
        bar.max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        bar.progress = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        bar.setOnSeekBarChangeListener(VolumeSeekBarListener(am, AudioManager.STREAM_MUSIC))
        content.addView(bar)
    }

    /**
     * Maps brightness 10 to 255 onto a slider of 0 to 245, starting from the stored value or from
     * 255 if none is stored. A stored 100 starts the slider at 90.
     */
    private fun showBrightness() {
        val bar = SeekBar(this)
        bar.max = 255 - 10
        bar.progress =
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255) - 10
        bar.setOnSeekBarChangeListener(
            SliderSeekBarListener(10) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, it)
            }
        )
        content.addView(bar)
    }

    private fun launch(packageName: String) {
        // Returns silently when the package has no launch intent; NEW_TASK is needed because a
        // Service is not an Activity context.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun vertical(): LinearLayout {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        return layout
    }

    /**
     * Builds a label in the given color, white by default.
     */
    private fun text(value: String, color: Int = Color.WHITE): TextView {
        val view = TextView(this)
        view.text = value
        view.setTextColor(color)
        return view
    }
}
