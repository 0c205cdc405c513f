/*
 * Builds the JSON filter configuration for the combined activities form, mapping each filterable
 * attribute to a column name for each classification. getFilterableAttributes picks the attribute
 * list, using a shorter template-and-relevanceDate list when a CWC classification is present.
 * getAllActivitiesFilterConfig first fills a nested map from attribute to classification id to
 * column, with the column chosen by each classification's short code. It then flattens that map
 * into one array entry per pair.
 */
package com.welvavex.data.sync.cityworkssync.allactivities.filtersortconfig

import com.welvavex.data.sync.cityworkssync.ShortCodes
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import tables.domain.DomainItemClassification

object AllActivitiesFilterConfig {
    const val STATUS_FILTER_ATTRIBUTE = "status"
    const val PRIORITY_FILTER_ATTRIBUTE = "priority"
    const val TEMPLATE_FILTER_ATTRIBUTE = "template"
    const val RELEVANCE_DATE_FILTER_ATTRIBUTE = "relevanceDate"

    /**
     * Full attribute list, used when no CWC classification is present; its order sets the order of
     * entries in the output array.
     */
    private val filterableAttributes = listOf(
        STATUS_FILTER_ATTRIBUTE, PRIORITY_FILTER_ATTRIBUTE,
        TEMPLATE_FILTER_ATTRIBUTE, RELEVANCE_DATE_FILTER_ATTRIBUTE
    )

    private val generalFilterableAttributes = listOf(
        TEMPLATE_FILTER_ATTRIBUTE, RELEVANCE_DATE_FILTER_ATTRIBUTE
    )
    /**
     * Returns the two-attribute list when permit classifications are present, otherwise all four.
     */
    fun getFilterableAttributes(hasPermitClassifications: Boolean): List<String> {
        return if (hasPermitClassifications) generalFilterableAttributes else filterableAttributes
    }


    /**
     * With an empty list every attribute gets an empty map, so the output still carries inToolbar
     * and classificationId but has an empty filterableAttributes array.
     */
    fun getAllActivitiesFilterConfig(classificationsAvailable: List<DomainItemClassification>): String {
            val hasPermitClassifications = classificationsAvailable.any { it.shortCode == ShortCodes.CWC.shortCode }
            val filterableAttributes = getFilterableAttributes(hasPermitClassifications)
            // The outer key is the attribute name and the inner key is the classification id;
            // mutableMapOf keeps insertion order, so attributes appear in the output in list
            // order.
            val filterAttributes =
                mutableMapOf<String, MutableMap<String, String>>() // Declare outside with type
        for (filterAttribute in filterableAttributes) {
            when (filterAttribute) {
                RELEVANCE_DATE_FILTER_ATTRIBUTE -> {
                    val columnForClassification: MutableMap<String, String> = mutableMapOf()
                    for (classification in classificationsAvailable) {
                        // Classifications whose short code matches no branch get no entry, and a
                        // repeated id keeps the column from its last occurrence.
                        when (classification.shortCode) {
                            ShortCodes.CWI.shortCode -> columnForClassification[classification.id] =
                                "prjStartDate"

                            ShortCodes.CWW.shortCode -> columnForClassification[classification.id] =
                                "projStartDate"

                            ShortCodes.CWSR.shortCode -> columnForClassification[classification.id] =
                                "prjCompleteDate"

                            ShortCodes.CWC.shortCode -> columnForClassification[classification.id] =
                                "dateCreated"

                            ShortCodes.CWCV.shortCode -> columnForClassification[classification.id] =
                                "dateIssued"

                            ShortCodes.CWCT.shortCode -> columnForClassification[classification.id] =
                                "targetStartDate"
                        }
                    }
                    filterAttributes[filterAttribute] = columnForClassification
                }

                TEMPLATE_FILTER_ATTRIBUTE -> {
                    val columnForClassification: MutableMap<String, String> = mutableMapOf()
                    for (classification in classificationsAvailable) {
                        when (classification.shortCode) {
                            ShortCodes.CWI.shortCode -> columnForClassification[classification.id] =
                                "inspectionTemplate"

                            ShortCodes.CWW.shortCode, ShortCodes.CWSR.shortCode -> columnForClassification[classification.id] =
                                "workOrderType"

                            // CWC, CWCT and CWCV all share the caseTypeId column for templates.
                            ShortCodes.CWC.shortCode, ShortCodes.CWCT.shortCode, ShortCodes.CWCV.shortCode -> columnForClassification[classification.id] =
                                "caseTypeId"
                        }
                    }
                    filterAttributes[filterAttribute] = columnForClassification
                }

                PRIORITY_FILTER_ATTRIBUTE -> {
                    val columnForClassification: MutableMap<String, String> = mutableMapOf()
                    for (classification in classificationsAvailable) {
                        // CWC, CWCT and CWCV have no priority column, so they are absent from this
                        // attribute's entries.
                        when (classification.shortCode) {
                            ShortCodes.CWI.shortCode, ShortCodes.CWSR.shortCode, ShortCodes.CWW.shortCode -> columnForClassification[classification.id] =
                                "priority"
                        }
                    }
                    filterAttributes[filterAttribute] = columnForClassification
                }

                STATUS_FILTER_ATTRIBUTE -> {
                    val columnForClassification: MutableMap<String, String> = mutableMapOf()
                    for (classification in classificationsAvailable) {
                        // CWCT and CWCV have no status column and are left out.
                        when (classification.shortCode) {
                            ShortCodes.CWI.shortCode, ShortCodes.CWSR.shortCode, ShortCodes.CWW.shortCode -> columnForClassification[classification.id] =
                                "work_order_status"

                            ShortCodes.CWC.shortCode -> columnForClassification[classification.id] =
                                "caseStatusId"
                        }
                    }
                    filterAttributes[filterAttribute] = columnForClassification
                }

            }
        }

        // Worked example: CWI id "10" and CWW id "20" with no CWC give four attributes times two
        // classifications, which is eight array objects. Adding a CWC id "30" drops the attributes
        // to template and relevanceDate, with three entries each, which is six objects.
        return Json.encodeToString(buildJsonObject {
            put("inToolbar", 3)
            put("classificationId", "ALL_ACTIVITY_TYPES")

            putJsonArray("filterableAttributes") {
                for (attribute in filterAttributes.keys) {
                    val attributeMap = filterAttributes[attribute]
                    if (attributeMap != null) {
                        for (mapItem in attributeMap) {
                            // Each object pairs a groupKey of classification id and attribute name
                            // with that classification's column, e.g.
                            // {"groupKey":{"classificationId":"10","groupAttribute":"status"},"columnName":"work_order_status"}.
                            addJsonObject {
                                putJsonObject("groupKey") {
                                    put("classificationId", mapItem.key)
                                    put("groupAttribute", attribute)
                                }
                                put("columnName", mapItem.value)
                            }
                        }
                    }
                }
            }
        })
    }


}
