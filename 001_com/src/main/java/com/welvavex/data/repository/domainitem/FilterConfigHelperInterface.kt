/*
 * Declares how filter options are stored per classification ID, in a default map and a
 * classification map, and how the applied filter state is checked, updated and cleared.
 */
package com.welvavex.data.repository.domainitem

interface FilterConfigHelperInterface {
    fun getDefaultFilterOptionsMapUiState(): Map<String, List<FilterOption>>
    fun getClassificationFilterOptionsStateMap(): Map<String, List<FilterOption>>

    fun isFilterApplied(classificationId: String? = null): Boolean

    fun isFilterAppliedForAnyClassification(): Boolean

    fun setDefaultFilterOptionsMapUiState(
        classificationId: String,
        filterAttributes: List<FilterOption>
    )

    fun setClassificationFilterOptionsStateMap(
        classificationId: String,
        filterAttributes: List<FilterOption>
    )

    fun updateFilterConfig()

    fun clearFilterConfig()

    fun clearFilterOptionCache()
}
