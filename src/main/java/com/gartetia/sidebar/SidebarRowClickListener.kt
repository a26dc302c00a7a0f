/*
 * Forwards a tap on a sidebar row to the service's handleRowClick, along with everything captured
 * at construction: the row with its title and subtitle views, four action callbacks, the row's
 * position and the row count.
 */
package com.gartetia.sidebar

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class SidebarRowClickListener(
    private val showAllApps: () -> Unit,
    private val row: LinearLayout,
    private val title: TextView,
    private val showRecentApps: () -> Unit,
    private val subtitle: TextView,
    private val showVolume: () -> Unit,
    private val showBrightness: () -> Unit,
    private val position: Int,
    private val rowCount: Int,
    private val service: SidebarOverlayService
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The tapped view is passed last.
        service.handleRowClick(
            showAllApps,
            row,
            title,
            showRecentApps,
            subtitle,
            showVolume,
            showBrightness,
            position,
            rowCount,
            view
        )
    }
}
