/*
 * Orders usage stats newest first by passing the two arguments to compareValues in swapped order.
 */
package com.gartetia.sidebar

import android.app.usage.UsageStats

class RecentAppsComparator : Comparator<UsageStats> {

    // Most recently used first
    override fun compare(
        o1: UsageStats,
        o2: UsageStats
    ): Int =
        compareValues(
            o2.lastTimeUsed,
            o1.lastTimeUsed
        )
}
