package com.welvavex.presenter.map

import com.welvavex.data.FeatureAttachmentServerId
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentDomainModel
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.Flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class MapRepository() :
    DbClient,
    KoinComponent {

    private val configCacheInterface: ConfigCacheInterface = get()
    private val mapHelperInterface: MapHelperInterface = get()
    private val featureAttachmentRepository: FeatureAttachmentRepositoryInterface = get()

    private val PREF_LAYER_VISIBLE_PREFIX = "layer_visible_"

    private val PREF_LAYER_SEARCHABLE_PREFIX = "layer_searchable_"

    private companion object {
        const val ALL_ACTIVITY_TYPES = "ALL_ACTIVITY_TYPES"
    }

    fun findLocalGisAttachmentsByRelatedItemId(
        attachmentRelatedInternalId: String,
        serverId: String
    ): Flow<List<AttachmentDomainModel>> {
        info("Finding local GIS attachments" +
            " for RelatedItemId: $attachmentRelatedInternalId, serverId: $serverId")
        // String.toLong() throws NumberFormatException when the id is not a plain decimal number.
        // The same applies to every other toLong() call on ids passed in as strings.
        val cachedAttachment =
            featureAttachmentRepository.findLocalGisAttachmentsByRelatedItemId(
                attachmentRelatedInternalId.toLong(),
                serverId)

        return cachedAttachment
    }

    fun findUpdatedGisAttachmentsByRelatedItemId(
        attachmentRelatedInternalId: String,
        defaultAttachmentId: String
    ): Flow<List<AttachmentDomainModel>> {
        info("Finding local GIS attachments" +
            " for RelatedItemId: $attachmentRelatedInternalId, serverId: != $defaultAttachmentId")
        val cachedAttachment =
            featureAttachmentRepository.findUpdatedGisAttachmentsByRelatedItemId(
                attachmentRelatedInternalId.toLong(),
                defaultAttachmentId)

        return cachedAttachment
    }

    fun findActiveAttachmentsByRelatedItemIdAndStatus(
        attachmentRelatedInternalId: String,
        active: Long = 1
    ): Flow<List<AttachmentDomainModel>> {
        val cachedAttachment =
            featureAttachmentRepository.findAttachmentsByRelatedInternalIdAndActive(
                attachmentRelatedInternalId.toLong(),
                active)

        return cachedAttachment
    }

    fun deleteLocalGISAttachmentsAndFilesByInternalId(
        attachmentRelatedInternalId: String,
        serverId: String
    ) {
        featureAttachmentRepository.deleteLocalGISAttachmentsAndFilesByInternalId(
            attachmentRelatedInternalId.toLong(),
            serverId
        )
    }

    fun toDBServerId(mapLabel: String, serverId: String): String {
        val attachmentServerId = FeatureAttachmentServerId(
            mapLabel,
            serverId.toLong()
        )

        return attachmentServerId.toDbServerId()
    }

    /**
     * Null when the label has no layer, or when that layer has no URL.
     */
    fun getLayerUrl(mapLabel: String): String? {
        val mapLayer = getMapLayer(mapLabel)
        return if (mapLayer != null) {
            getLayerUrl(mapLayer)
        } else {
            null
        }
    }

    suspend fun downloadGISFeatureAttachments(attachmentInternalId: Long): ByteReadChannel? {
        val cachedAttachment =
            featureAttachmentRepository.findAttachmentByInternalId(attachmentInternalId)
        if (cachedAttachment == null) {
            warn("Attachment should be saved to DB before executing downloadGISFeatureAttachments function")
            return null
        }

        val serverId = cachedAttachment.serverId ?: ""

        val attachmentServerId =
            FeatureAttachmentServerId(serverId)
        if (!attachmentServerId.isValid) {
            warn("Attachment serverId or labelName is not in the correct format")
            return null
        }
        val mapLayer = getMapLayer(attachmentServerId.mapLabel)

        if (mapLayer != null) {
            val layerUrl = getLayerUrl(mapLayer)
            if (layerUrl != null) {
                // Alias names of the layer's entity type (or its label), followed by the label itself
                val cwAssetAliasesQueries =
                    getConfigDatabase().cwAssetAliasesQueries
                val aliasNames = mutableListOf<String>().apply {
                    addAll(
                        cwAssetAliasesQueries.findAliasNamesByAssetName(
                            mapLayer.entitytype ?: attachmentServerId.mapLabel
                        )
                            .executeAsList().mapNotNull {
                                it.aliasName
                            }
                    )
                    add(attachmentServerId.mapLabel)
                }

                // The label is added after the aliases, so the download always has at least one
                // name to match, even when no alias rows exist. Rows with a null alias name are
                // dropped.
                val result = mapHelperInterface.downloadFeatureAttachment(
                    cachedAttachment.relatedItemInternalId,
                    attachmentServerId.attachmentId,
                    layerUrl,
                    aliasNames
                )
                // Every failure path returns null: no cached row, an invalid server id, an unknown
                // layer, no layer URL or no data. Callers cannot tell these cases apart.
                return if (result.data != null) {
                    ByteReadChannel(result.data!!)
                } else {
                    null
                }
            }
        }
        return null
    }

    fun isLayerVisible(
        key: String,
        defaultVisible: Boolean,
        isGraphicLayer: Boolean = false
    ): Boolean {
        // Graphic layers ignore any stored preference and always use the caller's default.
        if (isGraphicLayer) return defaultVisible

        var visible = defaultVisible
        // Preferences are scoped to the current application. For key "roads" the stored name is
        // "layer_visible_roads".
        val pref = getUserPreference(
            GlobalState.currentApplicationId,
            PREF_LAYER_VISIBLE_PREFIX + key
        )
        if (pref != null) {
            // toBoolean() yields true only for "true", ignoring case. Any other stored text hides
            // the layer rather than falling back to the default.
            visible = pref.preference_value.toBoolean()
        }
        return visible
    }

    fun isLayerSearchable(key: String, defaultSearchable: Boolean): Boolean {
        var searchable = defaultSearchable
        val pref = getUserPreference(
            GlobalState.currentApplicationId,
            PREF_LAYER_SEARCHABLE_PREFIX + key
        )
        if (pref != null) {
            searchable = pref.preference_value.toBoolean()
        }
        return searchable
    }

    /**
     * Walks up through every ancestor. One non-searchable ancestor makes the child unsearchable,
     * and top-level layers always count as searchable.
     */
    fun isParentSearchable(layers: List<MapLayerSelectionModel>, childLayerId: String): Boolean {
        var parent = hasParent(layers, childLayerId)
        while (parent != null) {
            if (!parent.isSearchable) {
                return false
            }
            parent = hasParent(layers, parent.layerId)
        }
        return true
    }

    /**
     * Depth-first search that returns the direct parent of the child. If the same id appears under
     * several parents, the first one found in list order wins.
     */
    private fun hasParent(
        layers: List<MapLayerSelectionModel>,
        childLayerId: String
    ): MapLayerSelectionModel? {
        for (potentialParent in layers) {
            if (potentialParent.children.any { it.layerId == childLayerId }) {
                return potentialParent
            }

            val parent = hasParent(potentialParent.children, childLayerId)
            if (parent != null) {
                return parent
            }
        }
        return null
    }

    /**
     * Returns false when there is no current classification, the layer id is null or empty, or the
     * classification is not cached. ALL_ACTIVITY_TYPES matches every layer.
     */
    fun isMapLayerForCurrentClassification(mapLayerId: String?): Boolean {
        val currentClassificationId = GlobalState.currentClassificationId ?: return false

        if (mapLayerId.isNullOrEmpty()) {
            return false
        }

        val classification = configCacheInterface.domainItemClassificationCache.get(currentClassificationId)
        if (classification == null) {
            return false
        }

        if (classification.id == ALL_ACTIVITY_TYPES) {
            return true
        }

        val formDefinitionId = classification.formDefinition.toString()
        val definition = configCacheInterface.formDefinitionsCache.get(formDefinitionId)
        // A missing form definition gives null here. Because the id is already known to be
        // non-empty, that never matches.
        return mapLayerId == definition?.maplayer_id
    }

    fun isGisFilterSelected(): Boolean {
        if (!GlobalState.isAssetClassification) {
            return false
        }

        // Any stored value other than "-1" counts as a selected GIS filter.
        return getUserPreferences().getStringPref(GlobalState.currentClassificationId!!) != "-1"
    }

    /**
     * Unknown classifications give an empty string, not null.
     */
    fun getMapLayerId(classificationId: String): String {
        return when (classificationId) {
            InspectionConfigurations.inspectionClassificationId -> InspectionConfigurations.inspectionMapLayerId
            WorkOrderConfigurations.workorderClassificationId -> WorkOrderConfigurations.workorderMapLayerId
            ServiceRequestConfigurations.serviceRequestClassificationId -> ServiceRequestConfigurations.serviceRequestMapLayerId
            CaseConfigurations.caseClassificationId -> CaseConfigurations.caseMapLayerId
            CaseTaskConfigurations.caseTaskClassificationId -> CaseTaskConfigurations.caseTaskMapLayerId
            CaseViolationConfigurations.caseViolationClassificationId -> CaseViolationConfigurations.caseViolationMapLayerId
            else -> ""
        }
    }
}
