package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.toJsonString
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.toPositionMetaDataOfPointType
import com.welvavex.di.DbClient
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import com.welvavex.kmp.util.warn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

class EBuilderWorkflowRepository(
) : DbClient, EBuilderWorkflowRepositoryInterface {
    override suspend fun fetchWorkflowInstanceLocation(instanceId: String): Location? {
        // Without a GIS client this returns null and makes no request.
        val locationApi = gisApi ?: return null
        return try {
            locationApi.gis.getLocation(
                instanceId,
                "eb.process.instance"
            ).firstOrNull()
        } catch (e: Exception) {
            // Any failure is logged and reported as null, so callers cannot tell a failed request
            // from an instance with no location.
            warn("Error fetching location for workflow instance $instanceId", e)
            null
        }
    }

    override suspend fun updateWorkflowInstanceLocation(instanceId: String, location: Location?) {
        // A null location stores an empty geometry string, which clears the stored geometry.
        val geometry = location?.toGeometry().orEmpty()
        val parsedGeometry = MapGeometry.parseJsonGeometry(geometry)
        // An unknown instanceId makes this a no-op.
        val instance = DatabaseUtil.safeExecuteAsOneOrNull(
            getWorkDatabase().domainItemQueries.findByExternalId(instanceId)
        ) ?: return
        val updatedInstance = instance.copy(
            geometry = geometry,
            values_json = instance.values_json?.let { valuesJson ->
                valuesJson.copy(
                    valuesJson.valuesMap?.apply {
                        // Keys are only added when a location is given, so clearing the location
                        // leaves any earlier LocationId and location entries in place.
                        location?.let {
                            put("LocationId", JsonPrimitive(it.id))
                            parsedGeometry?.toPositionMetaDataOfPointType()?.toJsonString()?.let { locationGeometryJson ->
                                put("location", JsonPrimitive(locationGeometryJson))
                            }
                        }
                    }
                )
            },
        )
        getWorkDatabase().domainItemQueries.updateOrInsert(updatedInstance)
    }

    // Fetches details for all instances of a type; stops early if the coroutine is cancelled.
    override suspend fun fetchAllInstancesDetailsForType(typeId: String) {
        withContext(Dispatchers.IO) {
            val instancesToFetch = getWorkDatabase()
                .domainItemQueries
                .findByDomainItemTypeId(typeId).executeAsList()

            // Every instance is marked QUEUED before any fetch starts, so a cancelled run leaves
            // the unprocessed ones QUEUED for resetLoadingDomainItemInstanceStatus to recover.
            instancesToFetch.forEach { instance ->
                getWorkDatabase().domainItemQueries.updateDomainItemSyncStatus(
                    "QUEUED",
                    instance.internalid
                )
            }

            instancesToFetch.forEach { instance ->
                // Check if the job has been cancelled before processing the next item
                if (!isActive) {
                    return@withContext // Exit the coroutine if cancelled
                }
                // Instances without an external id stay QUEUED because there is nothing to fetch.
                if (instance.externalid != null) {
                    // Fetches details for a single instance.
                    fetchWorkflowInstanceDetail(instance.externalid)
                }
            }
        }
    }

    override suspend fun updateClassificationDownloadStatus(
        classificationId: String,
        isDownloading: Boolean
    ) {
        getConfigDatabase().domainItemClassificationQueries
            .updateIsDownloadingChildItems(isDownloading, classificationId)
    }

    override suspend fun resetLoadingDomainItemInstanceStatus(typeId: String) {
        val instances = getWorkDatabase().domainItemQueries.findByDomainItemTypeId(typeId).executeAsList()
        // Only DOWNLOADING and QUEUED move back to PENDING_DETAILS; all other statuses are left
        // unchanged.
        instances.forEach { instance ->
            if (instance.sync_status == "DOWNLOADING" ||
                instance.sync_status == "QUEUED"
            ) {
                getWorkDatabase().domainItemQueries.updateDomainItemSyncStatus(
                    "PENDING_DETAILS",
                    instance.internalid,
                )
            }
        }
    }

    override suspend fun updateClassificationDownloadStatusByDomainItemExternalId(
        domainItemExternalId: String,
        isDownloading: Boolean
    ) {
        val domainItem = DatabaseUtil.safeExecuteAsOneOrNull(
            getWorkDatabase().domainItemQueries.findByExternalId(domainItemExternalId)
        )

        // The item's type id is used as the classification id; a missing item or type updates
        // nothing.
        val classificationId = domainItem?.domainitemtype_id
        if (classificationId != null) {
            updateClassificationDownloadStatus(classificationId, isDownloading)
        }
    }

}
