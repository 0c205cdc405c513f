/*
 * Sets out how to store default and current filter options per classification, detect filters that
 * differ from their defaults, rebuild the current state, and clear the state or the option cache.
 */
package com.welvavex.data.repository.domainitem

interface FilterConfigHelperInterface {
    val defaultFilterOptionsMapUiState: Map<String, List<FilterOption>>
    val classificationFilterOptionsStateMap: Map<String, List<FilterOption>>

    fun setDefaultFilterOptionsMapUiState(
        classificationId: String,
        filterAttributes: List<FilterOption>
    )

    fun setClassificationFilterOptionsStateMap(
        classificationId: String,
        filterAttributes: List<FilterOption>
    )

    /**
     * FilterConfigHelper treats null as the current global classification.
     */
    fun isFilterApplied(classificationId: String? = null): Boolean
    fun isFilterAppliedForAnyClassification(): Boolean
    fun updateFilterConfig()
    fun clearFilterConfig()
    fun clearFilterOptionCache()
}
