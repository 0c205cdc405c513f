/*
 * Keeps two in-memory maps of filter options keyed by classification id: a default list and the
 * list currently in effect. A filter counts as applied when the two lists differ.
 * updateFilterConfig clears the config cache and then rebuilds the current classification's
 * options from the repository's full attribute list, keeping each sub-item's checked flag. It also
 * records that full list as the default. Both maps are exposed as mutable through the interface,
 * and clearFilterConfig empties them.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface

class FilterConfigHelper(
    private val configCache: ConfigCacheInterface,
    private val domainItemRepository: DomainItemRepositoryInterface,
) : FilterConfigHelperInterface {

    override val defaultFilterOptionsMapUiState: MutableMap<String, List<FilterOption>> =
        mutableMapOf()
    override val classificationFilterOptionsStateMap: MutableMap<String, List<FilterOption>> =
        mutableMapOf()

    override fun clearFilterOptionCache() {
        configCache.filterConfigCache.clear()
    }

    override fun setDefaultFilterOptionsMapUiState(
        classificationId: String,
        filterAttributes: List<FilterOption>,
    ) {
        defaultFilterOptionsMapUiState[classificationId] = filterAttributes
    }

    override fun setClassificationFilterOptionsStateMap(
        classificationId: String,
        filterAttributes: List<FilterOption>,
    ) {
        classificationFilterOptionsStateMap[classificationId] = filterAttributes
    }

    /**
     * A null id falls back to GlobalState.currentClassificationId. The result is true only when
     * both maps hold an entry for that id and the two lists are not equal. If either entry is
     * missing, it returns false.
     */
    override fun isFilterApplied(classificationId: String?): Boolean {

        val defaultFilterOptionsMapUiState =
            defaultFilterOptionsMapUiState[classificationId ?: GlobalState.currentClassificationId]

        val classificationFilterOptionsStateMap =
            classificationFilterOptionsStateMap[classificationId
                ?: GlobalState.currentClassificationId]

        if (defaultFilterOptionsMapUiState != null && classificationFilterOptionsStateMap != null) {
            return defaultFilterOptionsMapUiState != classificationFilterOptionsStateMap
        }

        return false
    }

    override fun isFilterAppliedForAnyClassification(): Boolean {
        var filterApplied = false
        // Only classifications of the current application that allow manual creation, or whose id
        // is "ALL_ACTIVITY_TYPES", are checked. With no current application the list is empty and
        // the method returns false.
        val moduleClassificationListData =
            GlobalState.currentApplicationId?.let { currentApplicationId ->
                configCache.moduleDomainItemClassificationsByModuleId[currentApplicationId]
                    ?.filter { it.manualCreationAllowed ?: false || it.id == "ALL_ACTIVITY_TYPES" }
            } ?: listOf()
        // Returns at the first classification whose filter is applied.
        moduleClassificationListData.forEach {
            filterApplied = isFilterApplied(it.id)
            if (filterApplied) {
                return filterApplied
            }
        }
        return filterApplied
    }

    override fun updateFilterConfig() {
        clearFilterOptionCache()
        // With no current classification the key becomes "", so both the lookup here and the store
        // below use the "" entry.
        val filterOptions =
            classificationFilterOptionsStateMap[GlobalState.currentClassificationId ?: ""]
        val allFilterAttributes = domainItemRepository.allFiltersAttributes

        val updatedFilterOptions = mutableListOf<FilterOption>()

        // Sub-items are rebuilt from the repository, and each takes isChecked from the old
        // sub-item with the same text, or keeps the repository's value if none matches. For
        // example, old {A checked} and repository {A unchecked, B unchecked} give {A checked, B
        // unchecked}. An option with no matching columnName is kept with an empty set, and
        // repository options absent from the old list are not added.
        filterOptions?.forEach { existingFilterOption ->
            val updatedSubFilterItems = mutableListOf<SubFilterItem>()

            // Find corresponding filter option by comparing ColumnName
            allFilterAttributes.find { it.columnName == existingFilterOption.columnName }
                ?.let { matchingFilterOption ->
                    // Retrieve all SubFilterItems
                    val allSubFilterItems = matchingFilterOption.subFilterItems ?: emptySet()

                    // Check if SubFilterItems match and preserve isChecked value
                    allSubFilterItems.forEach { subFilterItem ->
                        val isChecked =
                            existingFilterOption.subFilterItems?.find { it.text == subFilterItem.text }?.isChecked
                                ?: subFilterItem.isChecked

                        updatedSubFilterItems.add(subFilterItem.copy(isChecked = isChecked))
                    }
                }
            // Create a new FilterOption with updated SubFilterItems
            val updatedFilterOption =
                existingFilterOption.copy(subFilterItems = updatedSubFilterItems.toSet())

            // Add the updated filter option to the list
            updatedFilterOptions.add(updatedFilterOption)
        }
        // The default is written only when a current classification exists, whereas the current
        // list below falls back to the key "".
        GlobalState.currentClassificationId?.let {
            setDefaultFilterOptionsMapUiState(
                it,
                allFilterAttributes
            )
        }
        setClassificationFilterOptionsStateMap(
            GlobalState.currentClassificationId ?: "",
            updatedFilterOptions
        )
    }

    /**
     * Afterwards isFilterApplied returns false for every id until both maps are filled again.
     */
    override fun clearFilterConfig() {
        defaultFilterOptionsMapUiState.clear()
        classificationFilterOptionsStateMap.clear()
    }
}
