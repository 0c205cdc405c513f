package com.welvavex.data.repository.domainitem

import kotlin.comparisons.compareValues

/**
 * Orders filter options by the rank of their group's classification id in [orderMap];
 * options without a group or without a rank sort last.
 */
internal class FilterOptionOrderComparator(
    private val orderMap: Map<String?, Int>
) : Comparator<FilterOption> {
    override fun compare(a: FilterOption, b: FilterOption): Int {
        // Unranked options all get Int.MAX_VALUE, so they compare equal to each other and after
        // every ranked option.
        val aOrder = orderMap[a.groupKey?.classificationId] ?: Int.MAX_VALUE
        val bOrder = orderMap[b.groupKey?.classificationId] ?: Int.MAX_VALUE
        return compareValues(aOrder, bOrder)
    }
}
