package com.welvavex.presenter.map

import com.welvavex.data.FeatureAttachment
import com.welvavex.data.FeatureAttachmentServerId
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.ListResult
import com.welvavex.kmp.util.info
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent

/**
 * Loads the GIS attachments of a feature from the map service and reconciles them with the
 * local cache: it removes stale entries, renames changed ones and adds new ones.
 */
class MapRepository(
    private val mapHelperInterface: MapHelperInterface,
    private val featureAttachmentRepository: FeatureAttachmentRepositoryInterface
) : KoinComponent, DbClient {

    suspend fun getGISFeatureAttachments(
        names: List<String>,
        featureId: String
    ): ListResult<FeatureAttachment> {
        // Without a layer and URL nothing is queried or changed in the cache. Only the error is
        // returned.
        val mapLayerAndUrl = getMapLayerAndUrl(names)
        if (mapLayerAndUrl == null) {
            return ListResult<FeatureAttachment>().apply {
                error("GIS_FEATURE_DETAIL_FAILED_TO_QUERY_ATTACHMENTS")
            }
        }

        val mapLayer = mapLayerAndUrl.first
        val layerUrl = mapLayerAndUrl.second

        val entryNames = mutableListOf<String>()

        getConfigDatabase().cWAssetAliasesQueries.findAliasNamesByAssetName(mapLayer.entitytype)
            .executeAsList()
            .mapNotNull { it.aliasName }
            .let { entryNames.addAll(it) }

        names.forEach {
            getConfigDatabase().cWAssetAliasesQueries.findAliasNamesByAssetName(it)
                .executeAsList()
                .mapNotNull { it.aliasName }
                .let { entryNames.addAll(it) }
        }

        // The query names are the layer's entity type aliases, then each name's aliases, then the
        // names themselves. Duplicates are not removed.
        entryNames.addAll(names)

        val result = mapHelperInterface.queryFeatureAttachments(
            featureId,
            layerUrl,
            entryNames
        )

        val featureAttachments = result.list

        // featureId must parse as a Long, or toLong throws here after the service query has
        // already run. first() takes one snapshot of the cache, and every comparison below uses
        // that snapshot.
        val cachedAttachments =
            featureAttachmentRepository.getFeatureAttachments(featureId.toLong()).first()

        // Attachments on the service that are not yet in the local cache
        val newAttachments = featureAttachments.filter { serviceAttachment ->
            cachedAttachments.none {
                // Cached entries with a null or invalid server id never match a service
                // attachment, so they are never removed or renamed.
                val atId = FeatureAttachmentServerId(it.serverId ?: "")
                atId.isValid() && atId.attachmentId == serviceAttachment.id
            }
        }

        // Only cached entries whose valid attachment id is absent from the service are deleted.
        // Entries without a valid server id are kept.
        val removableAttachments = cachedAttachments.filter { attachment ->
            val aLongId = FeatureAttachmentServerId(attachment.serverId ?: "")
            aLongId.isValid() && featureAttachments.none { serviceAttachment ->
                serviceAttachment.id == aLongId.attachmentId
            }
        }

        featureAttachmentRepository.removeAttachmentAndFileEntries(
            removableAttachments
        )

        // Identify attachments that have been renamed. A rename is an attachment present
        // in the service under a name that differs from the cached one.
        val renamedAttachments = featureAttachments.mapNotNull { serviceAttachment ->
            val cachedAttachment = cachedAttachments.firstOrNull {
                val atId = FeatureAttachmentServerId(it.serverId ?: "")
                atId.isValid() && atId.attachmentId == serviceAttachment.id
            }

            // If the cached name differs from the service name, the attachment was renamed.
            if (cachedAttachment != null && cachedAttachment.name != serviceAttachment.name) {
                cachedAttachment to serviceAttachment
            } else {
                null
            }
        }

        // Rename any attachments that are found in the cache, but the names do not match
        // up with the names given in the previous GIS queries
        renamedAttachments.forEach { (cachedAttachment, serviceAttachment) ->
            info(
                "Syncing renamed attachment: ${cachedAttachment.name} -> ${serviceAttachment.name} " +
                        "(ID: ${serviceAttachment.id})"
            )
            // Only the name changes. The entry matched on a valid server id, so serverId is
            // non-null and keeps its value.
            featureAttachmentRepository.updateFeatureAttachmentEntry(
                fileGlobalId = cachedAttachment.fileGlobalId,
                relatedItemId = cachedAttachment.relatedItemInternalId,
                serverId = cachedAttachment.serverId.toString(),
                name = serviceAttachment.name,
                status = Status.valueOf(cachedAttachment.status),
                uploaded = cachedAttachment.uploaded
            )
        }

        // Add any entries that need to be synced to the local database
        newAttachments.forEach {
            // The service attachment id becomes the local global id.
            featureAttachmentRepository.addFeatureAttachmentEntry(
                globalId = it.id.toString(),
                relatedItemId = featureId.toLong(),
                bonqlMetadataId = mapLayer.gisLayerName ?: "",
                mimeType = it.contentType,
                name = it.name,
                size = it.size,
                filePath = ""
            )
        }

        val finalResult = ListResult(featureAttachments)

        // Reconciliation runs even when the query reported an error. The service list is still
        // returned, with the error code attached.
        if (!result.ok) {
            finalResult.error(result.errorCode)
        }

        return finalResult
    }
}
