/*
 * Seeds the local config database with an assets domain item classification and its form
 * definition. When a CWM module application exists, it also links that module to the
 * classification. insertAssetDomainItemClassification drives the work and calls
 * insertFormDefinition before it inserts the classification, because the classification row
 * carries the form definition id. The lookup by the ASSET short code means a repeated call inserts
 * nothing.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.kmp.util.info
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition

class AssetConfigurations:AssetConfigurationInterface {
    companion object{
         /**
          * Fixed negative ids shared by both methods. They are vars, so changing them before an
          * insert changes what gets written.
          */
         var assetClassificationId:String="-8000"
         var assetClassificationFormDefinitionId:String="-8001"
    }
    override fun insertAssetDomainItemClassification(database: ConfigDatabase){
        val pelnetixModule= database.applicationQueries.findModuleApplication("CWM").safeExecuteAsOneOrNull()
        val application_id=pelnetixModule?.id
        val oldPelnetixClassification= database.domainItemClassificationQueries.findByShortCode(ShortCodes.ASSET.shortCode).safeExecuteAsOneOrNull()
        // Runs only when no classification with the ASSET short code exists. Otherwise the method
        // does nothing, not even the module link.
        if (oldPelnetixClassification == null) {
            info("Inserting Pelnetix assets classification and related config")
            insertFormDefinition(database=database)
            val domainItemClassification = DomainItemClassification(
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
            database.domainItemClassificationQueries.insertInto(domainItemClassification)
            // Skipped when no CWM module was found, which leaves the classification unlinked.
            application_id?.let {modules_id->
                val application_classification=Module_DomainItemClassification(
                    modules_id,
                    domainItemClassification.id,
                    1L
                )
                database.module_DomainItemClassificationQueries.insertInto(application_classification)
            }
        }
    }
    /**
     * Has no existence check of its own, so only the caller's classification lookup keeps it to a
     * single run.
     */
    fun insertFormDefinition(database: ConfigDatabase){
        val formDefinitionField=FormDefinition(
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
        database.formDefinitionQueries.insertInto(formDefinitionField)
    }
}
