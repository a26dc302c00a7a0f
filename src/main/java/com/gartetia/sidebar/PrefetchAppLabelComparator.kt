/*
 * Orders ResolveInfo entries by label, lowercased with the root locale so case is ignored; each
 * comparison loads both labels from the PackageManager again.
 */
package com.gartetia.sidebar

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import java.util.Locale

class PrefetchAppLabelComparator(
    private val pm: PackageManager
) : Comparator<ResolveInfo> {

    override fun compare(
        o1: ResolveInfo,
        o2: ResolveInfo
    ): Int =
        compareValues(
            o1.loadLabel(pm).toString().lowercase(Locale.ROOT),
            o2.loadLabel(pm).toString().lowercase(Locale.ROOT)
        )
}
