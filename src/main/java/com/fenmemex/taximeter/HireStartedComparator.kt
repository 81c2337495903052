/*
 * Compares two hires by their longStarted values and returns -1 when a started later, so sorting
 * puts later starts first.
 */
package com.fenmemex.taximeter

import java.util.Comparator

// Orders hires by start time, newest first
internal object HireStartedComparator : Comparator<Hire> {
    override fun compare(a: Hire, b: Hire): Int {
        return if (b.longStarted - a.longStarted < 0) {
            -1
        } else if (b.longStarted - a.longStarted > 0) {
            1
        } else {
            0
        }
    }
}
