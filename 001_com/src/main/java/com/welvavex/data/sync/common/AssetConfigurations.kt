/*
 * Seeds the config database with an asset domain item classification, its form definition and,
 * when the Pelnetix module exists, a link between the module and the classification. The
 * classification found by the asset short code acts as the guard: if that lookup returns a row,
 * nothing is written, so repeated calls add no duplicate rows. Otherwise the form definition goes
 * in first, under the fixed form id that the new classification is built with.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.kmp.util.info

import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition

class AssetConfigurations: AssetConfigurationInterface {
    companion object {
        /**
         * Fixed negative ids used for the inserted classification and its form definition. Because
         * they are mutable companion vars, changing either one affects every later insert.
         */
        var assetClassificationId = "-8000"
        var assetClassificationFormDefinitionId = "-8001"
    }
    override fun insertAssetDomainItemClassification(database: ConfigDatabase) {
        // A missing module leaves applicationId null. That only skips the module link below, not
        // the classification insert.
        val pelnetixModule = database.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE).safeExecuteAsOneOrNull()
        val applicationId = pelnetixModule?.id
        val oldPelnetixClassification = database.domainItemClassificationQueries.findByShortCode(ShortCodes.ASSET.shortCode).safeExecuteAsOneOrNull()
        if (oldPelnetixClassification == null) {
            info("Inserting Pelnetix assets classification and related config")
            insertFormDefinition(database)
            val newClassification = DomainItemClassification(
                PelnetixClassifications.ASSETS.value,
                assetClassificationFormDefinitionId,
                null,
                assetClassificationId,
                true,
                null,
                ShortCodes.ASSET.shortCode,
                null,
                null,
                null,
                null,
                false
            )
            database.domainItemClassificationQueries.insertInto(newClassification)
            // Without the module, the classification is still stored but has no module link. A
            // later call will not add the link, because the guard then finds the classification.
            if (applicationId != null) {
                val module = Module_DomainItemClassification(
                    applicationId,
                    newClassification.id,
                    1L
                )
                database.module_DomainItemClassificationQueries.insertInto(module)
            }
        }
    }

   /**
    * Writes the Assets form definition under assetClassificationFormDefinitionId. It has no
    * existence check of its own, so only the guard in insertAssetDomainItemClassification keeps it
    * to one run.
    */
   fun insertFormDefinition(database: ConfigDatabase) {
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
            null,
            0L
        )
        database.formDefinitionQueries.insertInto(formDefinition)
    }
}
