/*
 * Seeds the configuration database with a combined all-activities view: one classification row, an
 * optional link to the module application, and a form definition that carries JSON filter and sort
 * settings. The classification and the form share the id held in
 * allActivitiesClassificationFormDefinitionId. The filter and sort JSON come from the
 * application's existing classifications, narrowed to six short codes. Both switch to a reduced
 * set of attributes when a CWC classification is among them.
 */
package com.welvavex.data.sync.cityworkssync.allactivities

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.util.configJson
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.allactivities.filtersortconfig.AllActivitiesFilterConfig
import com.welvavex.data.sync.cityworkssync.allactivities.filtersortconfig.AllActivitiesSortConfig
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition

class AllActivitiesConfiguration: AllActivitiesConfigurationInterface {

    override fun insertAllActivitiesConfiguration(configDatabase: ConfigDatabase) {
        // insert domainItemClassification for All Activity Types
        val name = text(SharedRes.strings.all_activities)
        // The same id is used for the FormDefinition inserted at the end, so the classification
        // and its form line up.
        val formDefinitionId: String = allActivitiesClassificationFormDefinitionId
        val hostedMapStatus = DisplayCode.ALL.displayCode()
        val activityClassification =
            DomainItemClassification(
                name,
                formDefinitionId,
                null,
                "ALL_ACTIVITY_TYPES",
                false,
                null,
                text(SharedRes.strings.all).uppercase(),
                null,
                null,
                hostedMapStatus,
                null,
                false
            )

        configDatabase.domainItemClassificationQueries.insertInto(activityClassification)

        // When no application is found for the short code, no module mapping is written, and the
        // classification list below is read from every classification rather than only the
        // application's.
        val app = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE))
        val appId = app?.id
        appId?.let {
            val classificationModuleMapping =
                Module_DomainItemClassification(it, "ALL_ACTIVITY_TYPES", 1)
            configDatabase.module_DomainItemClassificationQueries.insertOrReplace(classificationModuleMapping)
        }

        // all classifications selected
        val selectedClasses = if (appId != null) {
            configDatabase.domainItemClassificationQueries.getByApplicationId(appId).executeAsList()
        } else {
            configDatabase.domainItemClassificationQueries.selectAll().executeAsList()
        }
        // creating the list of filters and its attribute for each class
        val supportedClasses = listOf(
            "CWI",
            "CWW",
            "CWSR",
            "CWC",
            "CWCT",
            "CWCV"
        )
        // Keeps only rows whose shortCode is one of the six listed codes, so every other
        // classification the query returns is dropped before the filter and sort JSON are built.
        val filteredClasses = selectedClasses.filter { selectedClass -> selectedClass.shortCode in supportedClasses }

        val filterConfig = AllActivitiesFilterConfig.getAllActivitiesFilterConfig(filteredClasses)

        // Any CWC row switches both configs to their reduced forms. For example, CWI plus CWC
        // gives only recent and distance sorting and only template and relevanceDate filters.
        val hasPermitClassifications = filteredClasses.any { it.shortCode == "CWC"  }
        val sortConfigData= AllActivitiesSortConfig.getSortConfig(hasPermitClassifications)
        // Only sortableAttributes is copied into the serialized SortConfig.
        val sortConfig=
            configJson.encodeToString(SortConfig.serializer(),
                SortConfig(sortableAttributes=sortConfigData.sortableAttributes))

        val insertFormDefinition = FormDefinition(
            allActivitiesClassificationFormDefinitionId,
            "All Activities Form",
            null,
            null,
            null,
            false.toLong(),
            null,
            "All Activities Form",
            false.toLong(),
            null,
            null,
            null,
            sortConfig,
            filterConfig,
            null,
            false.toLong(),
            null,
            null,
            null,
            false.toLong(),
            null,
            0,
            0L
        )

        configDatabase.formDefinitionQueries.insertInto(insertFormDefinition)
    }
}
