/*
 * Seeds the config database with an asset classification and its form definition.
 * insertAssetDomainItemClassification first looks up the "CWM" module application and any
 * classification with the asset short code. Only when no such classification exists does it insert
 * the form, then the classification pointing at that form, then a link to the module if the module
 * was found.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.kmp.util.info
import tables.apps.Application
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition

class AssetConfigurations : AssetConfigurationInterface {
    companion object {
        /**
         * These ids are shared mutable state read at insert time. The classification's formId and
         * the FormDefinition id both come from assetClassificationFormDefinitionId, so the two
         * rows stay linked.
         */
        var assetClassificationId = "-8000"
        var assetClassificationFormDefinitionId = "-8001"
    }

    override fun insertAssetDomainItemClassification(database: ConfigDatabase) {
        val pelnetixModule: Application? =
            DatabaseUtil.safeExecuteAsOneOrNull(
                database.applicationQueries.findModuleApplication(
                    "CWM"
                )
            )
        // When no CWM application row exists, moduleId is null. The classification is still
        // inserted but is not linked to any module.
        val moduleId = pelnetixModule?.id

        val assetClassification = DatabaseUtil.safeExecuteAsOneOrNull(
            database.domainItemClassificationQueries.findByShortCode(
                ShortCodes.ASSET.shortCode
            )
        )
        // This check on the short code turns repeated calls into no-ops once the asset
        // classification exists.
        if (assetClassification == null) {
            info("Inserting Pelnetix assets classification and related config")

            // The form definition is inserted before the classification that refers to it by
            // formId.
            insertFormDefinition(database)

            val domainItemClassification = DomainItemClassification(
                id = PelnetixClassifications.ASSETS.value,
                formId = assetClassificationFormDefinitionId,
                formAppId = null,
                userId = assetClassificationId,
                isTable = true,
                isCreatableOffline = null,
                shortCode = ShortCodes.ASSET.shortCode,
                clientId = null,
                isActive = null,
                name = DisplayCode.ASSET.displayCode(),
                allowBGLNavigation = null,
                hasTimer = false
            )
            database.domainItemClassificationQueries.insertInto(domainItemClassification)
            if (moduleId != null) {
                // The link uses the classification's own id and sortOrder 0.
                val module_domainItemClassification = Module_DomainItemClassification(
                    moduleId = moduleId,
                    classificationId = domainItemClassification.id,
                    sortOrder = 0
                )
                database.module_DomainItemClassificationQueries.insertInto(
                    module_domainItemClassification
                )
            }
        }
    }

    /**
     * This method inserts without any existence check. Within this class it is called only behind
     * the guard in insertAssetDomainItemClassification.
     */
    fun insertFormDefinition(
        database: ConfigDatabase
    ) {
        // The arguments are positional, so their order must follow the FormDefinition constructor
        // exactly. The boolean flags are passed as false.toLong() where the constructor takes Long
        // values.
        val formDefinition = FormDefinition(
            assetClassificationFormDefinitionId,
            "Assets",
            null,
            null,
            null,
            false.toLong(),
            null,
            "Assets",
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
            0L
        )

        database.formDefinitionQueries.insertInto(formDefinition)
    }
}
