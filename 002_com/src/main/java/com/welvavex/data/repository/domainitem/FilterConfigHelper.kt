/*
 * Holds two maps keyed by classification id: default filter options and the current filter state.
 * A filter counts as applied when both maps have an entry for a classification and the two lists
 * differ. updateFilterConfig clears the config cache and reads the repository's full attribute
 * list. It then rebuilds the current classification's state so that the checked choices carry
 * over, and stores both maps. Calls that get no classification id use
 * GlobalState.currentClassificationId.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface

class FilterConfigHelper(
    private val configCache: ConfigCacheInterface,
    private val domainItemRepository: DomainItemRepositoryInterface
) : FilterConfigHelperInterface {

    /**
     * updateFilterConfig fills this with the repository's full attribute list for the current
     * classification.
     */
    override val defaultFilterOptionsMapUiState = mutableMapOf<String, List<FilterOption>>()
    override val classificationFilterOptionsStateMap = mutableMapOf<String, List<FilterOption>>()

    override fun clearFilterOptionCache() {
        configCache.filterConfigCache.clear()
    }

    override fun setDefaultFilterOptionsMapUiState(
        classificationId: String,
        filterAttributes: List<FilterOption>
    ) {
        defaultFilterOptionsMapUiState[classificationId] = filterAttributes
    }

    override fun setClassificationFilterOptionsStateMap(
        classificationId: String,
        filterAttributes: List<FilterOption>
    ) {
        classificationFilterOptionsStateMap[classificationId] = filterAttributes
    }

    /**
     * A null id falls back to the current classification. If either map lacks that key, the result
     * is false; otherwise the lists are compared element by element.
     */
    override fun isFilterApplied(classificationId: String?): Boolean {
        val defaultFilterOptions =
            defaultFilterOptionsMapUiState[classificationId ?: GlobalState.currentClassificationId]
        val filterOptions =
            classificationFilterOptionsStateMap[classificationId ?: GlobalState.currentClassificationId]
        return if (defaultFilterOptions != null && filterOptions != null) {
            defaultFilterOptions != filterOptions
        } else {
            false
        }
    }

    /**
     * Only classifications of the current application whose manualCreationAllowed is true are
     * checked. With no application id, or no entry for it, the result is false.
     */
    override fun isFilterAppliedForAnyClassification(): Boolean {
        val classifications =
            GlobalState.currentApplicationId?.let { moduleId ->
                configCache.moduleDomainItemClassificationsByModuleId[moduleId]?.filter { it.manualCreationAllowed == true }
            } ?: emptyList()

        for (classification in classifications) {
            val isFilterApplied = isFilterApplied(classification.id)
            if (isFilterApplied) {
                return true
            }
        }
        return false
    }

    override fun updateFilterConfig() {
        // The filter config cache is cleared before the repository read on the next line.
        clearFilterOptionCache()
        val filterOptions =
            classificationFilterOptionsStateMap[GlobalState.currentClassificationId ?: ""]
        val allFilterOptions = domainItemRepository.getAllFiltersAttributes()

        val updatedFilterOptions = mutableListOf<FilterOption>()
        // Only options already in the current state are rebuilt, so options that are new in the
        // repository are not added. A missing state gives an empty list.
        filterOptions?.forEach { filterOption ->
            val newSubFilterItems = mutableListOf<SubFilterItem>()
            val allFilterOption = allFilterOptions.firstOrNull { it.columnName == filterOption.columnName }
            // Suppose the repository lists A unchecked and B checked, and the state had A checked:
            // the result is A checked and B checked. Sub-items missing from the repository are
            // dropped, and an unmatched column keeps an empty set.
            allFilterOption?.subFilterItems?.forEach { subFilterItem ->
                val matchingSubFilterItem = filterOption.subFilterItems?.firstOrNull { it.text == subFilterItem.text }
                val isChecked = matchingSubFilterItem?.isChecked ?: subFilterItem.isChecked
                newSubFilterItems.add(subFilterItem.copy(isChecked = isChecked))
            }
            updatedFilterOptions.add(filterOption.copy(subFilterItems = newSubFilterItems.toSet()))
        }
        // Defaults are stored only for a non-null id, while the state is always written.
        GlobalState.currentClassificationId?.let {
            setDefaultFilterOptionsMapUiState(it, allFilterOptions)
        }
        setClassificationFilterOptionsStateMap(
            GlobalState.currentClassificationId ?: "",
            updatedFilterOptions
        )
    }

    /**
     * This clears only the two maps; the config cache is left as it is.
     */
    override fun clearFilterConfig() {
        defaultFilterOptionsMapUiState.clear()
        classificationFilterOptionsStateMap.clear()
    }
}
