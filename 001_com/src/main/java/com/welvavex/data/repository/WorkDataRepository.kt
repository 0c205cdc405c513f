/*
 * Syncs domain items from the Unity service into the work database and prunes old feature
 * attachments. The repository also acts as the DbClient for the two providers that resolve the
 * config and work databases from the session scope. A fetch sends the server id and version of
 * each local item, then converts each returned item and its related items into rows. It links each
 * related item to its parent through relationship rows and writes everything in one transaction.
 */
package com.welvavex.data.repository

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.util.DomainItemPullRequestItem
import com.welvavex.unity.api.util.DomainItemPullRequestPayload
import com.welvavex.work.WorkDatabase
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import tables.DomainItemRelationship
import tables.forms.AttributeDefinition
import tables.forms.FormDefinition

class WorkDataRepository(
    val unityService: UnityServiceInterface,
    private val featureAttachmentRepositoryInterface: FeatureAttachmentRepositoryInterface,
) :
    WorkDataRepositoryInterface, DbClient {
    private val configDatabase: ConfigDatabase by Computed(ConfigDatabaseProvider(this))
    private val workDatabase: WorkDatabase by Computed(WorkDatabaseProvider(this))
    /**
     * Matches text ending in a sign and four digits, such as a suffix of +0530 or -0100, which
     * toEpochMillis rewrites before parsing.
     */
    private val fourDigitTimeZoneOffsetRegex = """.*[+\-][0-9]{4}$""".toRegex()

    override suspend fun fetchAndStoreDomainItems(userId: String) {
        // Local items without a server_id are skipped. The rest must hold numeric text, or toLong
        // throws before any request is sent.
        val domainItemRequestItems: List<DomainItemPullRequestItem> =
            workDatabase.domainItemQueries.findUnityDomainItems().executeAsList().filter { domainItem ->
                // filters out domain items without a server_id so they aren't included in the request
                domainItem.server_id != null
            }.map { unityDomainItem ->
                DomainItemPullRequestItem(
                    id = unityDomainItem.server_id!!.toLong(),
                    version = unityDomainItem.version
                )
            }

        // A failed call gives a null response. The loop below then adds nothing, and the
        // transaction runs on empty lists.
        val pullResponse =
            unityService.getDomainItems(3, DomainItemPullRequestPayload(domainItems = domainItemRequestItems)).getOrNull()

        // create list of domain items to insert into the work database
        val dbDomainItems: MutableList<tables.DomainItem> = mutableListOf()
        // create list of domain item relationships to insert into the work database
        val dbDomainItemRelationships = mutableListOf<DomainItemRelationship>()

        pullResponse?.add?.forEach { domainItem ->
            val dbDomainItem: tables.DomainItem = domainItem.convertToDomainItem(forUserId = userId)
            // use this form definition to find the attribute in the config DB
            val formDefinition: FormDefinition? = DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.formDefinitionQueries.findByDomainItemTypeId(dbDomainItem.domainitemtype_id)
            )

            dbDomainItems.add(dbDomainItem)

            // Each entry pairs an attribute name with the items related through it.
            domainItem._relatedItems?.forEach { (attributeName, relatedDomainItems) ->
                val attributeDefinition: AttributeDefinition? =
                    formDefinition?.let {
                        DatabaseUtil.safeExecuteAsOneOrNull(
                            configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                                attributeName,
                                it._id
                            )
                        )
                    }

                relatedDomainItems.forEach { relatedDomainItem ->
                    val relatedDbDomainItem: tables.DomainItem =
                        relatedDomainItem.convertToDomainItem(forUserId = userId)
                    // The related item is the source and the pulled item is the target. Both are
                    // linked by the internal ids just drawn from the sequence, not by server ids.
                    val relationship = DomainItemRelationship(
                        source_internal_id = relatedDbDomainItem.internalid,
                        relationship_type_id = DomainItemRelationshipType.Null.ordinal.toLong(),
                        attribute_definition_id = attributeDefinition?.id,
                        target_internal_id = dbDomainItem.internalid,
                        sync_status = "COMPLETE"
                    )

                    // Each conversion draws a new internal id, so an item listed under two
                    // attributes is converted and added twice.
                    dbDomainItems.add(relatedDbDomainItem)
                    dbDomainItemRelationships.add(relationship)
                }
            }
        }

        // Items are written before relationships in a single transaction, so either all rows land
        // or none do.
        workDatabase.transaction {
            dbDomainItems.forEach { workDatabase.domainItemQueries.updateOrInsert(it) }
            dbDomainItemRelationships.forEach { workDatabase.domainItemRelationshipQueries.insertFullObject(it) }
        }
    }

    override suspend fun deleteExpiredAttachments() {
        // The cutoff is one calendar month before now, measured in UTC and passed as epoch
        // milliseconds. Attachments last modified before it are deleted.
        val timePeriod = DatePeriod(months = 1)
        val currentDate = Clock.System.now().minus(timePeriod, TimeZone.UTC)
        val currentDateTimeUTC = currentDate.toEpochMilliseconds()
        featureAttachmentRepositoryInterface.deleteAttachmentsBeforeLastModifiedDate(currentDateTimeUTC)
    }

    /**
     * Maps an API item to a row by position, so the argument order must match the
     * tables.DomainItem constructor. It takes a fresh internal id from the run sequence, stores
     * the server id as text, and marks the row COMPLETE and SYNCED.
     */
    private fun com.welvavex.unity.api.model.DomainItem.convertToDomainItem(forUserId: String): tables.DomainItem {
        return tables.DomainItem(
            forUserId,
            Sequence.DomainItemRunSequence.getNextVal(),
            version,
            geometry,
            externalId,
            workOrderType.toString(),
            workOrderStatus.toString(),
            workOrderPriority?.toString(),
            workOrderReason?.toString(),
            organisationalUnit?.toString(),
            address?.id,
            null,
            creationDate?.toEpochMillis(),
            createdBy?.toString(),
            lastUpdated?.toEpochMillis(),
            lastUpdatedBy?.toString(),
            assignedTo?.id?.toString(),
            null,
            projectedStartDate?.toEpochMillis(),
            projectedEndDate?.toEpochMillis(),
            null,
            id.toString(),
            true,
            null,
            displayType,
            displayName,
            null,
            null,
            "COMPLETE",
            relatedItemType,
            relatedItemId1,
            relatedItemId2,
            null,
            object_guid,
            "SYNCED",
            true,
        )
    }

    /**
     * Example: a value ending in +0530 gets ":" inserted at length minus 2, becoming +05:30.
     * Instant.parse throws if the result is still not an ISO instant.
     */
    fun String.toEpochMillis(): Long {
        // turns a "+hhmm" offset into "+hh:mm" so that Instant can parse it
        var isoString = this
        if (fourDigitTimeZoneOffsetRegex.matches(isoString)) {
            isoString =
                StringBuilder(isoString).insert(isoString.length - 2, ":").toString()
        }

        info(isoString)

        return Instant.parse(isoString).toEpochMilliseconds()
    }
}
