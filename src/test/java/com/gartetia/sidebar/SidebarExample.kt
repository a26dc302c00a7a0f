/*
 * Starts the sidebar under Robolectric on a device with three fake launcher apps and usage
 * records, then taps each row and prints the panel and each opened section as text. The top-level
 * helpers overlays, installLauncherApp and addUsage are shared with SidebarOverlayServiceTest.
 */
package com.gartetia.sidebar

import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Starts the sidebar as Android would, on a phone with a few apps, and prints what it shows:
 * `mvn test -Dtest=SidebarExample`.
 */
@RunWith(RobolectricTestRunner::class)
class SidebarExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The host's part: the phone's apps and what was used today
        val apps = listOf("org.maps" to "Maps", "com.camera" to "Camera", "net.web" to "browser")
        apps.forEachIndexed { i, (packageName, label) ->
            installLauncherApp(app, packageName, label)
            // Usage times step back one minute per app: Maps was used 1 minute ago, Camera 2
            // minutes ago and browser 3 minutes ago.
            addUsage(app, packageName, System.currentTimeMillis() - 60_000L * (i + 1))
        }
        // create runs onCreate, which adds the panel to the WindowManager.
        Robolectric.buildService(SidebarOverlayService::class.java).create().startCommand(0, 1)
        // single fails the run unless exactly one view was added.
        val panel = overlays(app).single() as LinearLayout
        println("The sidebar shows:\n" + describe(panel))
        for (i in 0 until 4) {
            panel.getChildAt(i).performClick()
            val title = describe((panel.getChildAt(i) as LinearLayout).getChildAt(0))
            // Child 4 is the content area that the tap just refilled.
            println("\nAfter a tap on $title:\n" + describe(panel.getChildAt(4)))
        }
    }

    /**
     * EditText must be matched before TextView, which it extends. Vertical layouts join their
     * children with line breaks and horizontal grid lines use three spaces. Views with no text,
     * such as icons, are dropped.
     */
    private fun describe(view: View): String =
        when (view) {
            is EditText -> "[search: ${view.text}]"
            is TextView -> view.text.toString()
            is SeekBar -> "[slider ${view.progress} of ${view.max}]"
            is LinearLayout -> (0 until view.childCount)
                .map { describe(view.getChildAt(it)) }
                .filter { it.isNotEmpty() }
                .joinToString(if (view.orientation == LinearLayout.VERTICAL) "\n" else "   ")
            else -> ""
        }
}

/** What the service added to the WindowManager. */
fun overlays(app: Application) =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

/**
 * Registers a package whose activity Main answers MAIN with the LAUNCHER category, which is what
 * loadApps queries. The label goes into nonLocalizedLabel so loadLabel returns it as given. The !!
 * fails the run if installPackage left no applicationInfo.
 */
fun installLauncherApp(app: Application, packageName: String, label: String) {
    val pm = shadowOf(app.packageManager)
    val info = PackageInfo()
    info.packageName = packageName
    pm.installPackage(info)
    info.applicationInfo!!.nonLocalizedLabel = label
    val component = ComponentName(packageName, "Main")
    pm.addActivityIfNotPresent(component)
    val filter = IntentFilter(Intent.ACTION_MAIN)
    filter.addCategory(Intent.CATEGORY_LAUNCHER)
    pm.addIntentFilterForActivity(component, filter)
}

/**
 * Adds one daily record whose first, last and last-used times all equal lastTimeUsed, so a recent
 * time falls inside the 24-hour window that showRecentApps queries.
 */
fun addUsage(app: Application, packageName: String, lastTimeUsed: Long) {
    Shadow.extract<ShadowUsageStatsManager>(app.getSystemService(Context.USAGE_STATS_SERVICE))
        .addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName)
                .setFirstTimeStamp(lastTimeUsed)
                .setLastTimeStamp(lastTimeUsed)
                .setLastTimeUsed(lastTimeUsed)
                .build()
        )
}
