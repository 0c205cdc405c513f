package com.welvavex.data.repository.domainitem

import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface

// Implementation of FilterConfigHelperInterface that manages filter
// configurations. It handles applying filters, tracking default and
// classification-specific filter states.
class FilterConfigHelper(
    private val configCache: ConfigCacheInterface,
    private val domainItemRepository: DomainItemRepositoryInterface
): FilterConfigHelperInterface{

    // Map to store default filter options for each classification.
    override val defaultFilterOptionsMapUiState: MutableMap<String, List<FilterOption>> = mutableMapOf()

    // Map to store current filter options selected by the user for each classification.
    override val classificationFilterOptionsStateMap: MutableMap<String, List<FilterOption>> = mutableMapOf()

    private var isFilterApplied = false

    // Clears the filter configuration cache.

    override fun clearFilterOptionCache(){
        configCache.filterConfigCache.clear()
    }

    // Sets or updates the default filter options for a given classification.
    override fun setDefaultFilterOptionsMapUiState(classificationId: String, filterAttributes: List<FilterOption>) {
        defaultFilterOptionsMapUiState[classificationId] = filterAttributes
    }

    // Sets or updates the user-selected filter options for a given classification.
    override fun setClassificationFilterOptionsStateMap(
        classificationId: String,
        filterAttributes: List<FilterOption>
    ) {
        classificationFilterOptionsStateMap[classificationId] = filterAttributes
    }

    // Checks if any filter is currently applied for the given classification compared to its default state.
    override fun isFilterApplied(classificationId: String?): Boolean {
        // Retrieve default filter options for the specified or current classification.
        val defaultFilterOptions = defaultFilterOptionsMapUiState[classificationId ?: GlobalState.currentClassificationId]
        // Retrieve filter options currently in state for the specified or current classification.
        val filterOptions = classificationFilterOptionsStateMap[classificationId ?: GlobalState.currentClassificationId]

        // A classification missing either a default or a current state counts as unfiltered.
        if (defaultFilterOptions == null || filterOptions == null) {
            return false
        }
        // Lists compare element by element in order, using FilterOption's structural equality.
        // Equal options in a different order therefore still count as a filter.
        return defaultFilterOptions != filterOptions
    }

    // Checks if any filter is applied across all classifications compared to their default states.
    override fun isFilterAppliedForAnyClassification(): Boolean {
        // Get classifications with manual creation allowed for the current module.
        var classifications = GlobalState.currentApplicationId?.let { moduleId ->
            configCache.moduleDomainItemClassificationsByModuleId[moduleId]
                ?.filter { it.manualCreationAllowed == true }
        } ?: emptyList()

        for (classification in classifications) {
            // Retrieve default filter options for the current classification.
            val defaultFilterOptions = defaultFilterOptionsMapUiState[classification.id]

            // Retrieve filter options currently in state for the current classification.
            val filterOptions = classificationFilterOptionsStateMap[classification.id]

            // Check if both default and current filter states are not null and if they differ.
            if (defaultFilterOptions != null && filterOptions != null && defaultFilterOptions != filterOptions) {
                // The flag is set on the first differing classification and is not cleared here.
                // Only clearFilterConfig resets it.
                isFilterApplied = true
                return true
            }
        }
        return false
    }

    // Updates the filter settings based on current state and available options.
    override fun updateFilterConfig() {
        // Cached filter configuration is dropped before the state is rebuilt.
        clearFilterOptionCache()
        val classificationFilterOptionsStateMap = classificationFilterOptionsStateMap
        val filterOptions: List<FilterOption>? =
            classificationFilterOptionsStateMap[GlobalState.currentClassificationId.orEmpty()]
        val allFilterOptions = domainItemRepository.getAllFiltersAttributes()
        val updatedFilterOptions = mutableListOf<FilterOption>()

        if (filterOptions != null) {
            for (filterOption in filterOptions) {
                val newSubFilterItems = mutableListOf<SubFilterItem>()
                // Find the corresponding filter option in allFilterOptions by columnName
                val allFilterOption: FilterOption? =
                    allFilterOptions.find { it.columnName == filterOption.columnName }
                // If the column no longer exists among all filters, the option is kept but with an
                // empty sub-filter set.
                if (allFilterOption != null) {
                    // Sub-items come from the fresh list. Values that have disappeared drop out,
                    // and new values keep their own isChecked. Example: saved {x checked, y
                    // unchecked} and fresh {x, z} give {x checked, z as fresh}.
                    for (subFilterItem in allFilterOption.subFilterItems.orEmpty()) {
                        // Find the corresponding subFilterItem in filterOption by text
                        val matchingSubFilterItem =
                            filterOption.subFilterItems
                                ?.find { it.text == subFilterItem.text }
                        // Copy isChecked state from matching subFilterItem if found
                        val updatedSubFilterItem =
                            subFilterItem.copy(isChecked = matchingSubFilterItem?.isChecked ?: subFilterItem.isChecked)
                        newSubFilterItems.add(updatedSubFilterItem)
                    }
                }
                // toSet collapses any sub-items that are equal after copying.
                val updatedFilterOption = filterOption.copy(subFilterItems = newSubFilterItems.toSet())
                updatedFilterOptions.add(updatedFilterOption)
            }
        }

        // Update both default and current filter states with the new configurations.
        GlobalState.currentClassificationId?.let { classificationId ->
            setDefaultFilterOptionsMapUiState(
                classificationId = classificationId,
                filterAttributes = allFilterOptions
            )
        }
        setClassificationFilterOptionsStateMap(
            classificationId = GlobalState.currentClassificationId.orEmpty(),
            filterAttributes = updatedFilterOptions
        )
    }

    // Resets all filter settings to their initial empty state.
    override fun clearFilterConfig() {
        defaultFilterOptionsMapUiState.clear()
        classificationFilterOptionsStateMap.clear()
        isFilterApplied = false
    }
}
