/*
 * Orders AfterVersion migration callbacks by ascending afterVersion value using compareValues.
 */
package com.welvavex.config.kmpdata

import app.cash.sqldelight.db.AfterVersion

internal class AfterVersionComparator : Comparator<AfterVersion> {
    override fun compare(a: AfterVersion, b: AfterVersion): Int = compareValues(a.afterVersion, b.afterVersion)
}
