/*
 * Sorts ResolveInfo entries by label, ignoring case through root-locale lowercasing.
 */
package com.gartetia.sidebar

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import java.util.Locale

class ShowAllAppsLabelComparator(
    private val pm: PackageManager
) : Comparator<ResolveInfo> {

    override fun compare(
        app1: ResolveInfo,
        app2: ResolveInfo
    ): Int {

        // Labels that match after lowercasing, such as "Mail" and "mail", compare as 0.
        return compareValues(
            app1.loadLabel(pm).toString().lowercase(Locale.ROOT),
            app2.loadLabel(pm).toString().lowercase(Locale.ROOT)
        )
    }
}
