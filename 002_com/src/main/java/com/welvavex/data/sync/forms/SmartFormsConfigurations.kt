/*
 * Seeds the config database with the Smart Forms domain item classification, its form definition
 * and, when the Pelnetix module application is found, a link from that module to the
 * classification. A lookup by the FORMS short code guards the whole insertion, so repeated calls
 * leave an existing classification untouched. The fixed ids in the companion object tie the
 * classification to its form definition. insertFormDefinition runs first, so the definition id the
 * classification points at is already written.
 */
package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.kmp.util.info
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition

class SmartFormsConfigurations : SmartFormsConfigurationInterface {

    override fun insertSmartFormsDomainItemClassification(database: ConfigDatabase) {
        val pelnetixModule =
            DatabaseUtil.safeExecuteAsOneOrNull(database.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE))

        // applicationId is null when no Pelnetix module is found. In that case the classification
        // and definition are still inserted, but no module link is created.
        val applicationId = pelnetixModule?.id

        val oldPelnetixClassification = DatabaseUtil.safeExecuteAsOneOrNull(
            database.domainItemClassificationQueries.findByShortCode(
                ShortCodes.FORMS.shortCode
            )
        )
        // Only a missing FORMS classification triggers inserts. An existing one is left as it is,
        // whatever its fields hold.
        if (oldPelnetixClassification == null) {
            info("Inserting Pelnetix assets classification and related config")
            insertFormDefinition(database)
            val pelneTixFormsClassification = DomainItemClassification(
                alias = PelnetixClassifications.FORMS.value,
                formDefinition = smartFormsClassificationFormDefinitionId,
                icon = null,
                id = smartFormsClassificationId,
                manualCreationAllowed = false,
                pluralAlias = null,
                shortCode = ShortCodes.FORMS.shortCode,
                version = null,
                domainItemTypeFilter = null,
                displayCode = null,
                quickActionConfig = null,
                isDownloadingChildItems = false
            )
            database.domainItemClassificationQueries.insertInto(pelneTixFormsClassification)
            applicationId?.let {
                // The link reuses the id of the classification just inserted and gives it
                // sortOrder 1.
                val pelneTixFormsClassificationApplication = Module_DomainItemClassification(
                    application_id = applicationId,
                    domainitemclassification_id = pelneTixFormsClassification.id,
                    sortOrder = 1
                )
                database.module_DomainItemClassificationQueries.insertInto(
                    pelneTixFormsClassificationApplication
                )
            }
        }
    }

    /**
     * Inserts a form definition named Forms under the fixed definition id. It does no lookup of
     * its own; the caller's short-code check decides whether it runs.
     */
    fun insertFormDefinition(
        database: ConfigDatabase
    ) {
        val formDefinition = FormDefinition(
            smartFormsClassificationFormDefinitionId,
            "Forms",
            null,
            null,
            null,
            false.toLong(),
            null,
            "Forms",
            false.toLong(),
            null,
            null,
            null,
            null,
            null,
            null,
            false.toLong(),
            null,
            null,
            null,
            false.toLong(),
            null,
            1,
            0L,
        )
        database.formDefinitionQueries.insertInto(formDefinition)
    }

    companion object {
        /**
         * Both ids are vars, so the values they hold at call time are the ones written. The
         * classification's formDefinition field refers to the second id.
         */
        var smartFormsClassificationId = "-9000"
        var smartFormsClassificationFormDefinitionId = "-9001"

        const val DOMAIN_ITEM_TYPE_INTERNAL_NAME = "smartforms"
        const val LINKED_ENTITY_ID_RESPONSE_KEY = "linked_entity_id"
        const val SMART_FORMS_DEFAULT_DOMAIN_ITEM_STATUS_ID = "SMART_FORMS_DEFAULT_DOMAIN_ITEM_STATUS_ID"
    }
}
