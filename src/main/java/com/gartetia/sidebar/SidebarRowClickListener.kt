package com.gartetia.sidebar

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Forwards every click to the service with the same captured row state, so this listener holds no
 * logic of its own.
 */
class SidebarRowClickListener(
    private val action: () -> Unit,
    private val row: LinearLayout,
    private val title: TextView,
    private val secondAction: () -> Unit,
    private val subtitle: TextView,
    private val thirdAction: () -> Unit,
    private val fourthAction: () -> Unit,
    private val position: Int,
    private val count: Int,
    private val service: SidebarOverlayService
) : View.OnClickListener {

    override fun onClick(view: View) {
        service.handleRowClick(
            action,
            row,
            title,
            secondAction,
            subtitle,
            thirdAction,
            fourthAction,
            position,
            count,
            view
        )
    }
}
