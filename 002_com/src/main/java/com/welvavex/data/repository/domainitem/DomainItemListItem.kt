/*
 * Holds the display text and data of one list row and decides whether that row matches a search
 * text. The query is matched as a case-insensitive substring against the id, the title, the form
 * description, the badge texts and the details.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.FeatureInfo
import com.welvavex.data.repository.map.MapGeometry
import tables.forms.FormDefinition

/**
 * The display fields are vars, most with empty or null defaults; domainItemTypeId, the
 * classification fields and formDefinition have no default, so callers must pass them.
 */
data class DomainItemListItem(
    override val id: Long,
    override var title: String = "",
    var subtitle: String = "",
    var line3: String = "",
    var line4: String = "",
    var line5: String = "",
    var isDraft: Boolean = false,
    var relatedItemType: String? = null,
    var isUnsynced: Boolean = false,
    var isNew: Boolean = false,
    var domainItemTypeId: String,
    var priorityName: String = "",
    var priorityColor: String = "",
    var classificationId: String,
    var classificationLabel: String,
    var classificationShortCode: String,
    var formDefinition: FormDefinition,
    var cardConfig: CardConfig? = null,
    var geometry: MapGeometry? = null,
    var domainItem: DomainItemData? = null,
    var featureInfo: FeatureInfo? = null
) : DomainItemListEntity {

    fun doesMatchSearchQuery(
        searchQuery: String,
        domainItemBadgeText: List<String>,
        details: List<String>
    ): Boolean {

        // The id is compared as its decimal text, so the query "42" matches id 1425 as well as id
        // 42.
        val matchingCombinations = listOf(
            id.toString(),
            title,
            formDefinition.description
        ) + domainItemBadgeText + details

        // An empty query matches every item.
        return matchingCombinations.any {
            // One matching entry is enough, and case is ignored, so the query "ABC" matches the
            // title "xabcx".
            it.contains(searchQuery, ignoreCase = true) || searchQuery.isEmpty()
        }
    }
}
