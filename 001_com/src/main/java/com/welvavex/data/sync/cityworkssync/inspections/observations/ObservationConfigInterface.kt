/*
 * Declares the operations that write the observation configuration for inspection templates into a
 * ConfigDatabase, plus the column filter that selects which form columns count as observation
 * attributes.
 */
package com.welvavex.data.sync.cityworkssync.inspections.observations

import com.welvavex.config.ConfigDatabase
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA

interface ObservationConfigInterface {
    fun insertAttributeDisplayGroups(
        database: ConfigDatabase,
        inspectionTemplateQAList: List<InspTemplateQA>,
        templateIdToUnityId: Map<Long, String>
    )

    fun insertAttributeDefinitionsAndDomainValues(
        configDatabase: ConfigDatabase,
        inspectionTemplateQAList: List<InspTemplateQA>,
        templateIdToUnityId: Map<Long, String>,
        codes: Map<String, List<CodeDesc>>
    )

    /**
     * ObservationConfig uses this filter to choose which cached attributes of a form to delete
     * before re-inserting.
     */
    fun getTemplateAttributeColumns(formAttributeColumns: Collection<String>): List<String>
}
