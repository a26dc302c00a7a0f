/*
 * Refreshes the app grid after every edit of a search field by handing the full app list, the
 * shared filtered-list holder, the grid container, the label color and the current text as the
 * query to the service's rebuildAppGrid.
 */
package com.gartetia.sidebar

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class AppFilterTextWatcher(
    private val appList: List<Triple<String, String, Drawable>>,
    private val currentFiltered: Ref.ObjectRef<List<Triple<String, String, Drawable>>>,
    private val grid: LinearLayout,
    private val service: SidebarOverlayService,
    private val labelColor: Int
) : TextWatcher {

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {}

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty query, so rebuildAppGrid always receives a non-null
        // string.
        val query =
            s?.toString() ?: ""

        service.rebuildAppGrid(
            appList,
            currentFiltered,
            grid,
            labelColor,
            query
        )
    }
}
