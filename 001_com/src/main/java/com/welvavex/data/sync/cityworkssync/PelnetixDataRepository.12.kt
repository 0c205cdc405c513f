package com.welvavex.data.sync.cityworkssync

import app.cash.sqldelight.TransactionWithoutReturn
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.SimpleGisServiceInfo
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import tables.apps.Application
import tables.apps.Application_WebMapConfig
import tables.pelnetix.CWAssetAliases
import tables.pelnetix.CWEntity
import tables.pelnetix.CWInspectionTemplateEntityType
import tables.pelnetix.CWModule
import tables.pelnetix.StoreroomStock
import tables.classification.Category
import tables.classification.CategoryValue
import tables.forms.DomainValue
import tables.map.MapLayer
import tables.map.MapService

class PelnetixDataRepository(
    private val pelnetixService: PelnetixServiceInterface,
    private val allActivitySync: AllActivitySyncInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val attachmentSync: AttachmentSyncInterface,
    private val credentialsServiceInterface: CredentialsServiceInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface
) : PelnetixDataRepositoryInterface,  DbClient {

    //region UPLOAD/PUSH
    override suspend fun uploadPelnetixActivities(tempDb: Boolean) {
        allActivitySync.push(pelnetixService)
    }

    override suspend fun uploadPelnetixAttachments(tempDb: Boolean) {
        attachmentSync.activitiesAttachmentPush(pelnetixService)
    }
    //endregion

    //region DELETE
    override fun deletePelnetixConfigsReceivedFromUnityServer(tempDb: Boolean) {
        val thisDb = if (tempDb) configTempDatabase else configDatabase
        info("Deleting Pelnetix classification and related config received from unity server")
        val pelnetixModule = DatabaseUtil.safeExecuteAsOneOrNull(thisDb.applicationQueries.findModuleApplication("CWM"))
        // Without a "CWM" application row the id falls back to -1, and the lookups and deletes
        // below run with "-1" as the application id.
        val applicationId = pelnetixModule?.id ?: -1L
        // Nothing is deleted, not even the module's domain item types, unless a classification
        // with the CWI short code from the unity server exists.
        DatabaseUtil.safeExecuteAsOneOrNull(thisDb.domainItemClassificationQueries.findByShortCodeFromUnityServer(ShortCodes.CWI.shortCode))?.let { oldPelnetixClassification ->
            thisDb.transaction {
                with(thisDb) {
                    // The classification must reference a form definition; a null here throws
                    // inside the transaction and nothing below is deleted.
                    formDefinitionQueries.deleteById(oldPelnetixClassification.formDefinition!!)
                    attributeDefinitionQueries.deleteByFormDefinitionId(oldPelnetixClassification.formDefinition)
                    attributeDisplayGroupQueries.deleteByFormDefinition(oldPelnetixClassification.formDefinition)

                    // Type ids are read through the application link rows before those rows are
                    // deleted, because the links are the only way to find them.
                    val moduleWorkOrderTypes = application_DomainItemTypeQueries.getApplicationDomainItemTypesByApplicationId(applicationId.toString()).executeAsList()
                    domainItemTypeQueries.deleteByIds(moduleWorkOrderTypes.map { it.domainitemtype_id })
                    application_DomainItemTypeQueries.deleteByApplicationId(applicationId.toString())
                    module_DomainItemClassificationQueries.deleteByClassificationId(oldPelnetixClassification.id)
                    domainItemClassificationQueries.deleteById(oldPelnetixClassification.id)
                }
            }
        }
    }

    private fun deleteCwPriorityCategory(
        thisDb: ConfigDatabase,
        transaction: TransactionWithoutReturn
    ) {
        val cwPriorityCategory =
            DatabaseUtil.safeExecuteAsOneOrNull(thisDb.categoryQueries.findByDescription("cw_priority"))
        // The category row and its values are deleted by the same id, so no values remain for a
        // removed priority category.
        cwPriorityCategory?.id?.let { categoryId ->
            thisDb.categoryQueries.deleteById(categoryId)
            thisDb.categoryValueQueries.deleteByCategoryId(categoryId)
        }
    }
    //endregion

    //region CLEAR TEMP CACHE
    override fun clearTempCache() {
        commonConfigSyncHelper.clearTempCacheVariables()
    }
    //endregion

    //region TOKEN GETTER
    override suspend fun getTokenPayload(): Boolean {
        // An empty Pelnetix base URL means a non-Pelnetix instance; login succeeds without
        // fetching or decoding any token.
        if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
            val token = pelnetixService.getToken()
            // Only an empty token reports failure to the caller.
            return if (token.isNotEmpty()) {
                // A payload that fails to decode, or has neither login name, still returns true
                // and leaves the stored credentials unchanged.
                TokenPayloadDecoder.decode(token)?.let { tokenPayload ->
                    when {
                        // "loginName" takes priority and is always paired with employeeSid; the
                        // fallback pairs tidLoginName with empSid instead.
                        tokenPayload.loginName != null -> {
                            credentialsServiceInterface.setPelnetixEmployeeLoginName(tokenPayload.loginName)
                            credentialsServiceInterface.setPelnetixEmployeeSid(tokenPayload.employeeSid.toString())
                        }

                        tokenPayload.tidLoginName != null -> { // fallback when the token has no "loginName"
                            credentialsServiceInterface.setPelnetixEmployeeLoginName(tokenPayload.tidLoginName)
                            credentialsServiceInterface.setPelnetixEmployeeSid(tokenPayload.empSid.toString())
                        }
                    }
                }
                true
            } else {
                warn("pelnetix token not available")
                false
            }
        } else {
            info("Logging in to non-Pelnetix Instance")
            return true
        }
    }
    //endregion

    //region ANALYTICS
    private suspend fun updateAnalytics(enableAnalytics: Boolean) {
        // With no organisation stored, a null organisation id is passed to the analytics update.
        val organisation = globalDataRepository.queryOrganisation()
        globalDataRepository.updateAnalytics(
            organisation?.organisationId,
            enableAnalytics
        )
    }
    //endregion

    //region INSERT
    private fun insertAssetGroupsAndEntityTypes(
        thisDb: ConfigDatabase,
        assetAliases: List<CWAssetAliases>,
        cwModules: List<CWModule>,
        cwEntityTypes: List<CWEntity>,
        cwInspTemplateEntityTypes: List<CWInspectionTemplateEntityType>,
        transaction: TransactionWithoutReturn
    ) {
        // Modules, entity types and inspection template entity types are each inserted in their
        // own transaction; asset aliases are inserted row by row.
        thisDb.cWModuleQueries.transaction {
            cwModules.forEach {
                thisDb.cWModuleQueries.insert(it)
            }
        }
        thisDb.cWEntityQueries.transaction {
            cwEntityTypes.forEach {
                thisDb.cWEntityQueries.insert(it)
            }
        }
        assetAliases.forEach {
            thisDb.cWAssetAliasesQueries.insert(it)
        }
        thisDb.cWInspectionTemplateEntityTypeQueries.transaction {
            cwInspTemplateEntityTypes.forEach {
                thisDb.cWInspectionTemplateEntityTypeQueries.insert(it)
            }
        }
    }

    private fun insertCategoryAndDomainValues(
        thisDb: ConfigDatabase,
        category: Category,
        domainValues: List<DomainValue>,
        categoryValueList: Set<CategoryValue>,
        transaction: TransactionWithoutReturn
    ) {
        // The category row is inserted before its values.
        thisDb.categoryQueries.insert(category)
        thisDb.categoryValueQueries.transaction {
            categoryValueList.forEach {
                thisDb.categoryValueQueries.insert(it)
            }
        }
        ConfigDatabaseUtil.insertDomainValues(thisDb, domainValues)
    }

    private fun insertStoreroomDomainValues(
        storeroomDomains: List<DomainValue>,
        thisDb: ConfigDatabase,
        transaction: TransactionWithoutReturn
    ) {
        storeroomDomains.forEach { domain ->
            thisDb.domainValueQueries.insertInto(domain)
        }
    }

    private fun insertStoreroomStockValues(
        stockValues: List<StoreroomStock>,
        thisDb: ConfigDatabase,
        transaction: TransactionWithoutReturn
    ) {
        stockValues.forEach { stockValue ->
            thisDb.storeroomStockQueries.insertInto(stockValue)
        }
    }

    private fun insertWebMapConfigAndLayers(
        pelnetixApplication: Application,
        gisServiceInfo: SimpleGisServiceInfo,
        webMapTitleAndThumbnailPair: MapHelperInterface.WebMapTitleAndThumbnail?,
        mapServices: List<MapService>,
        mapLayers: List<MapLayer>,
        transaction: TransactionWithoutReturn
    ) {
        // insertOrReplace lets a repeated sync overwrite an existing web map config row instead of
        // failing on a conflict; title and thumbnail stay null when no web map info is given.
        configDatabase.application_WebMapConfigQueries.insertOrReplace(
            Application_WebMapConfig(
                applicationId = pelnetixApplication.id,
                isListItemRequired = null,
                baseMapWebMapId = null,
                isActive = true.toLong(),
                topLayerURL = gisServiceInfo.service,
                mapCenterPoints = null,
                zoomLevel = null,
                title = webMapTitleAndThumbnailPair?.title,
                thumbnail = webMapTitleAndThumbnailPair?.thumbnailName
            )
        )

        mapServices.forEach { mapService ->
            configDatabase.mapServiceQueries.insertInto(mapService)
        }
        mapLayers.forEach { mapLayer ->
            configDatabase.mapLayerQueries.insertInto(mapLayer)
        }
    }
    //endregion

}
