/*
 * Supports the sync layer with lookups over the config database and cache: it resolves the
 * attribute definitions for a domain item type and status, projects a domain item's geometry into
 * the user's chosen spatial reference, and tests whether the current classification is Pelnetix.
 * retrieveOfflineMapCaches asks the map helper to download offline areas for each web map, saves
 * each area's thumbnail under the document root and records the area in the offlineMapArea table.
 * atleastOneOfflineMapAreaDownloaded reads that same table, so automatic download is requested
 * only while no area of the application is marked downloaded.
 */
package com.welvavex.data.sync.cityworkssync

import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.OfflineMapAreaData
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.isPelnetixClassification
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.util.getCurrentTimestampSeconds
import com.welvavex.data.sync.common.SyncState
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.ListResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.util.toImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.DomainItem
import tables.apps.Application_WebMapConfig
import tables.domain.DomainItemClassification
import tables.forms.AttributeDefinition
import tables.forms.FormDefinition
import tables.map.OfflineMapArea
import tables.workflow.DomainItemType
import unnamed.FILE_PATH_SEPARATOR
import unnamed.documentRoot

class CommonUtil(
    private val configCache: ConfigCacheInterface,
    private val mapHelper: MapHelperInterface,
    private val fileDependenciesHelper: FileDependenciesHelperInterface,
    private val settingsManager: SettingsManagerInterface
) : CommonUtilInterface, DbClient {
    val configDatabase: ConfigDatabase by injectDB()
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))

    /**
     * Runs on the IO dispatcher and checks each web map config row of the application in turn,
     * returning true at the first web map that has a downloaded area. It returns false when the
     * application has no web maps or none of them has a downloaded area.
     */
    private suspend fun atleastOneOfflineMapAreaDownloaded(applicationId: String): Boolean =
        withContext(Dispatchers.IO) {
            val applicationWebmapconfiglist =
                configDatabase.application_WebMapConfigQueries.selectAll().executeAsList()
                    .filter { it.applicationid == applicationId && it.webmapid != null }
            applicationWebmapconfiglist.forEach {
                // The filter above already drops rows with a null id, so this early return only
                // narrows the type.
                val webmapId = it.webmapid ?: return@forEach
                val containsData =
                    configDatabase.offlineMapAreaQueries.selectAllByWebMapId(webmapId)
                        .executeAsList().any { offlineMapArea ->
                            offlineMapArea.downloaded
                        }
                if (containsData) {
                    return@withContext true
                }
            }
            return@withContext false
        }

    /**
     * Returns an empty map in three cases: the type is missing from the cache, no form definition
     * matches the status and type, or the form has no cached attribute definitions. Only the
     * missing form case is logged. The keys are copied unchanged from the form's cached map.
     */
    override fun getAttributeDefinitionsByDomainItemType(
        domainItemTypeId: String, domainItemStatusId: String,requiresUserAction: Boolean?
    ): Map<String, AttributeDefinition> {
        val attributeDefinitionsMap = mutableMapOf<String, AttributeDefinition>()
        val domainItemType: DomainItemType? =
            configCache.domainItemTypeCache.get(domainItemTypeId)
        if (domainItemType != null) {
            // A null requiresUserAction is queried as true.
            val formDefinition: FormDefinition? =
                DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                        domainItemStatusId, domainItemTypeId,requiresUserAction?:true
                    )
                )

            val formDefinitionId = formDefinition?._id
            if (formDefinitionId != null) {
                val attributeDefinitionsDataMap: Map<String, AttributeDefinitionData>? =
                    configCache.formDefinitionAttributeDefinitionsCache.get(formDefinitionId)
                attributeDefinitionsDataMap?.forEach { (key, attributeDefinitionData) ->
                    attributeDefinitionsMap[key] =
                        attributeDefinitionData.toAttributeDefinition()
                }
            } else {
                errorLog(
                    "CommonUtil, getAttributeDefinitionsByDomainItemType: Could not find form definition for domain item type id: $domainItemTypeId and status id: $domainItemStatusId"
                )
            }
        }
        return attributeDefinitionsMap
    }
    companion object:DbClient {
        private val configDatabase: ConfigDatabase by injectDB()
        /**
         * Truncates the value to Long and then negates it, so 42 gives -42 and 3.7 gives -3.
         */
        fun invertTheSign(id: Number): Long {
            return -id.toLong()
        }
    }
    /**
     * Reads the spatial reference id from user preferences, falling back to
     * PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID. It then parses the item's JSON geometry and projects
     * it into that reference. An item with no geometry passes null to project. The Long id is
     * narrowed to Int for SpatialReference.create.
     */
    override fun getPelnetixProjectedGeometry(currentDomainItem: DomainItem): MapGeometry? {
        val wkId = userPreferences.getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())
        val currentDomainItemMapGeometry = currentDomainItem.geometry?.let {
            MapGeometry.parseJsonGeometry(it)
        }
        val projectedCwMapGeometry =
            mapHelper.project(currentDomainItemMapGeometry, SpatialReference.create(wkId.toInt()))
        return projectedCwMapGeometry
    }

    override fun isPelnetixWorkActivity(): Boolean {
        // This check guards the non-null assertion below; when no classification is current, the
        // result is false.
        if (GlobalState.currentClassificationId != null) {
            val classification: DomainItemClassification? =
                configCache.domainItemClassificationCache.get(GlobalState.currentClassificationId!!)
            // A classification missing from the cache counts as not Pelnetix.
            return classification != null && classification.isPelnetixClassification()
        }
        return false
    }

    /**
     * Works through the candidates in order and skips any without a web map id. When applicationId
     * is null, each candidate gets an empty ListResult, so nothing is downloaded or stored.
     */
    override suspend fun retrieveOfflineMapCaches(
        applicationId: String?,
        candidates: List<Application_WebMapConfig>,
        syncState: SyncState,
        updateProgress: (Int) -> Unit
    ) {

        val autoDownloadOfflineMap =
            settingsManager.getSettingBooleanValue("pk_dev_auto_download_offline_maps", true)
        candidates.forEach {
            it.webmapid?.let { webmapId ->
                info("Downloading offline map for webmap $webmapId")
                val result: ListResult<OfflineMapAreaData> =
                    applicationId?.let {
                        // The first argument is true only when the setting is on (it defaults to
                        // true) and no area of the application is downloaded yet. The check runs
                        // again for every candidate, so downloaded areas stored for an earlier web
                        // map turn off automatic download for later ones.
                        mapHelper.downloadOfflineMapsForWebMap(
                            autoDownloadOfflineMap && !atleastOneOfflineMapAreaDownloaded(
                                applicationId
                            ), webmapId, syncState, updateProgress
                        )
                    } ?: ListResult()
                if (result.list.isNotEmpty()) {
                    result.list.forEach {
                        val extension = "png"
                        var fileSaved = false
                        // Builds the thumbnail path from the document root and the portal item id,
                        // for example "<root><separator>abc.png".
                        val filePath =
                            "$documentRoot${FILE_PATH_SEPARATOR}${it.offlineMapArea.portalItemId}.$extension"
                        // fileSaved stays false when the area has no thumbnail data or saveFile
                        // returns false; in either case the row's thumbnail column is stored as
                        // null.
                        it.thumbnailData?.let { thumbnailData ->
                            fileSaved =
                                fileDependenciesHelper.fileStorage.saveFile(
                                    thumbnailData.toImageBitmap(),
                                    filePath
                                )
                        }
                        // Timestamp in seconds. It is used as dateUpdated only for downloaded
                        // areas; other areas store 0.
                        val syncInsertDate = getCurrentTimestampSeconds()

                        // The row keeps only the file name relative to the document root, not the
                        // full path. Size lookup asserts that both the web map id and the portal
                        // item id are non-null.
                        configDatabase.offlineMapAreaQueries.insertInto(
                            OfflineMapArea(
                                _id = it.offlineMapArea.getIdentifier(),
                                dateUpdated = if (it.offlineMapArea.downloaded) syncInsertDate else 0L,
                                displayName = it.offlineMapArea.displayName,
                                portalItemId = it.offlineMapArea.portalItemId,
                                size = mapHelper.getOfflineMapAreaSize(
                                    it.offlineMapArea.webMapId!!,
                                    it.offlineMapArea.portalItemId!!
                                ),
                                webMapId = it.offlineMapArea.webMapId,
                                downloaded = it.offlineMapArea.downloaded,
                                thumbnail = if (fileSaved) "${it.offlineMapArea.portalItemId}.$extension" else null
                            )
                        )
                    }
                }
            }
        }
    }
}
