package com.welvavex.presenter.map

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.presenter.login.isEbuilderBackend
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.apps.Application_WebMapConfig

class MapRepository(
    private val userPreferenceRepository: UserPreferenceRepositoryInterface,
    val credentials: CredentialsServiceInterface,
    val configCacheInterface: ConfigCacheInterface,
    internal val domainItemDataHelper: DomainItemDataHelperInterface,
    val mapHelperInterface: MapHelperInterface,
    private val featureAttachmentRepository: FeatureAttachmentRepositoryInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface
) : DbClient, KoinComponent {

    internal val configDatabase: ConfigDatabase by injectDB()
    internal val configTempDatabase: ConfigDatabase by injectDB("temp")
    private val workDatabase: WorkDatabase by injectDB()

    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))
    val PREF_LAYER_VISIBLE_PREFIX = "PREF_LAYER_VISIBLE_PREFIX_"
    val PREF_LAYER_SEARCHABLE_PREFIX = "PREF_LAYER_SEARCHABLE_PREFIX_"

    private val moduleMapLayerSelections: MutableList<MapLayerSelectionDomainModel> =
        mutableListOf()

    fun initMapLayerSelections(applicationId: String) {
        // Cleared first so a call for another application replaces the previous selections instead
        // of appending to them.
        moduleMapLayerSelections.clear()

        val mapLayerSelections =
            configDatabase.mapLayerSelectionQueries.selectByModuleId(applicationId)
                .executeAsList()

        moduleMapLayerSelections.addAll(
            configCacheInterface.deepLoadMapLayerSelections(
                configDatabase,
                mapLayerSelections.map { it.toMapLayerSelectionDomainModel() })
        )
    }

    /**
     * A feature counts as unsynced if either the edit flag or the create flag is set. tableName
     * must equal the gisLayerName used when the flag was written, or the keys will not match.
     */
    fun isFeatureUnsynced(featureId: String, tableName: String): Boolean {
        return userPreferences.getBooleanPref(
            "GEODATABASE-" + featureId + "--" + tableName,
            false
        ) || userPreferences.getBooleanPref(
            "GEODATABASE-CREATE-" + featureId + "--" + tableName, false
        )
    }

    suspend fun setFeatureAsUnsynced(
        featureId: String,
        labelName: String,
        isCreate: Boolean
    ): Boolean {

        val layerRendererInfo = getMapLayerInfo(labelName)

        val mapLayer = getMapLayer(labelName)

        // Missing renderer info or a missing feature layer URL counts as not individually
        // downloaded.
        val isIndividuallyDownloaded =
            layerRendererInfo?.featureLayerUrl?.let {
                mapHelperInterface.isGeodatabaseFeatureTable(
                    layerRendererInfo.aliasNames, it, featureId
                )
            } ?: false

        // Only features held in an individually downloaded geodatabase table get a flag. Otherwise
        // nothing is written and false is returned.
        return if (isIndividuallyDownloaded) {
            // Creates and edits use separate keys, so isFeatureUnsynced checks both.
            if (isCreate) {
                userPreferences.setPref(
                    "GEODATABASE-CREATE-" + featureId + "--" + mapLayer?.gisLayerName,
                    true
                )
            } else {
                userPreferences.setPref(
                    "GEODATABASE-" + featureId + "--" + mapLayer?.gisLayerName,
                    true
                )
            }

            true
        } else {
            false
        }
    }

    suspend fun getWebMaps(): List<Application_WebMapConfig> {
        // The database reads run on the IO dispatcher, off the caller's thread.
        return withContext(Dispatchers.IO) {
            // E-Builder backends: only the web map configs of the current application.
            globalDataRepository.queryOrganisation()?.let { org ->
                if (org.isEbuilderBackend()) {
                    // With no current application id, this falls through to all rows even on
                    // E-Builder backends.
                    GlobalState.currentApplicationId?.let { curAppId ->
                        return@withContext configDatabase.application_WebMapConfigQueries.findApplicationWebMapConfigForApplicationId(
                            curAppId
                        )
                            .executeAsList()
                    }
                }
            }

            // Otherwise all application_WebMapConfig rows.
            configDatabase.application_WebMapConfigQueries.selectAll().executeAsList()
        }
    }

}
