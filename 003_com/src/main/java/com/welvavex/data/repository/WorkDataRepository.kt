/*
 * Pulls domain items from the remote service into the local work database and prunes old feature
 * attachments. fetchAndStoreDomainItems reads the stored items that have a server id and sends
 * their ids and versions in one request. It converts each returned item and its related items into
 * local rows, linking parent and child with relationship rows, and writes everything in a single
 * transaction. deleteExpiredAttachments computes a cutoff one month back and passes it in epoch
 * milliseconds to the attachment repository. A string extension normalises timestamp offsets
 * before the conversion parses them.
 */
package com.welvavex.data.repository

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.model.DomainItem as ApiDomainItem
import com.welvavex.unity.api.util.DomainItemPullRequestItem
import com.welvavex.unity.api.util.DomainItemPullRequestPayload
import com.welvavex.work.WorkDatabase
import kotlin.text.Regex
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import org.koin.core.Koin
import tables.DomainItem
import tables.DomainItemRelationship
import tables.forms.AttributeDefinition
import tables.forms.FormDefinition

class WorkDataRepository(
    val unityService: UnityServiceInterface,
    private val featureAttachmentRepositoryInterface: FeatureAttachmentRepositoryInterface
) :
    WorkDataRepositoryInterface,
    DbClient {
    /**
     * Both databases come through the injectDB delegate: the config database supplies form and
     * attribute definitions, and the work database holds domain items and their relationships.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    override suspend fun fetchAndStoreDomainItems(userId: String) {
        // Rows without a server id are left out of the request, so the payload carries only items
        // the server already knows, each with its stored version.
        var domainItems =
            workDatabase.domainItemQueries.findUnityDomainItems().executeAsList()
                .filter { item -> item.server_id != null }.map { row ->
                    DomainItemPullRequestItem(row.server_id!!.toLong(), row.version)
                }
        val payload = DomainItemPullRequestPayload(domainItems)
        val response = unityService.getDomainItems(3, payload)
        // If the call carries no value, this is null, nothing is collected, and the transaction
        // below runs over empty lists without raising an error.
        val domainItemResponse = response.getOrNull()
        // Rows are only collected here, and nothing is written until every conversion has
        // succeeded.
        val dbDomainItems = mutableListOf<DomainItem>()
        val dbDomainItemRelationships = mutableListOf<DomainItemRelationship>()

        domainItemResponse?.add?.forEach { apiDomainItem ->
            val dbDomainItem = convertToDomainItem(apiDomainItem, userId)
            // A missing form definition does not stop the item from being stored; its
            // relationships then get a null parent attribute.
            val formDefinition: FormDefinition? = with(DatabaseUtil) {
                configDatabase.formDefinitionQueries.findByDomainItemTypeId(
                    dbDomainItem.domainitemtype_id
                ).safeExecuteAsOneOrNull()
            }
            dbDomainItems.add(dbDomainItem)

            // Each entry maps an attribute name to a list of items, and every item in the list
            // becomes its own row. For example, a parent with two related items under one name
            // yields three item rows and two relationships.
            apiDomainItem._relatedItems?.forEach { (attributeName, relatedItemList) ->
                val attributeDefinition: AttributeDefinition? =
                    if (formDefinition !=
                        null
                    ) {
                        with(DatabaseUtil) {
                            // The attribute is matched by its column name within the parent's
                            // form, so the same name under another form resolves to a different
                            // definition.
                            configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                                attributeName,
                                formDefinition._id
                            ).safeExecuteAsOneOrNull()
                        }
                    } else {
                        null
                    }

                relatedItemList.forEach { relatedApiDomainItem ->
                    val relatedDbDomainItem = convertToDomainItem(relatedApiDomainItem, userId)
                    // linkType stores the enum ordinal, so reordering DomainItemRelationshipType
                    // changes the meaning of values already stored.
                    val domainItemRelationship = DomainItemRelationship(
                        childDomainItem = relatedDbDomainItem.internalid,
                        linkType = DomainItemRelationshipType.Null.ordinal.toLong(),
                        parentAttributeDefinition = attributeDefinition?.id,
                        parentDomainItem = dbDomainItem.internalid,
                        status = "COMPLETE"
                    )
                    dbDomainItems.add(relatedDbDomainItem)
                    dbDomainItemRelationships.add(domainItemRelationship)
                }
            }
        }

        // Items are written before the relationships that refer to their internal ids, and all
        // rows commit or roll back together.
        workDatabase.transaction {
            dbDomainItems.forEach { dbDomainItem ->
                workDatabase.domainItemQueries.updateOrInsert(dbDomainItem)
            }
            dbDomainItemRelationships.forEach { dbDomainItemRelationship ->
                workDatabase.domainItemRelationshipQueries.insertFullObject(dbDomainItemRelationship)
            }
        }
    }

    override suspend fun deleteExpiredAttachments() {
        // The arguments are years, months and days, so the period is one month, subtracted from
        // the current instant in UTC.
        val expirePeriod = DatePeriod(0, 1,0)
        val lastModifiedDate = Clock.System.now().minus(expirePeriod, TimeZone.UTC)
        featureAttachmentRepositoryInterface.deleteAttachmentsBeforeLastModifiedDate(lastModifiedDate.toEpochMilliseconds())
    }

    /**
     * Each call draws a fresh internal id from Sequence.getNextVal(). Rows built here start out marked
     * as synced and complete, since they come from the server.
     */
    private fun convertToDomainItem(apiDomainItem: ApiDomainItem, userId: String): DomainItem =
        DomainItem(
            userId,
            Sequence.getNextVal(),
            apiDomainItem.version,
            apiDomainItem.geometry,
            apiDomainItem.externalId,
            apiDomainItem.workOrderType.toString(), // workordertype
            apiDomainItem.workOrderStatus.toString(),
            apiDomainItem.workOrderPriority?.toString(),
            apiDomainItem.workOrderReason?.toString(),
            apiDomainItem.organisationalUnit?.toString(),
            apiDomainItem.address?.id,
            null,
            apiDomainItem.creationDate?.toEpochMillis(),
            apiDomainItem.createdBy?.toString(),
            apiDomainItem.lastUpdated?.toEpochMillis(),
            apiDomainItem.lastUpdatedBy?.toString(),
            apiDomainItem.assignedTo?.id?.toString(),
            null,
            apiDomainItem.projectedStartDate?.toEpochMillis(),
            apiDomainItem.projectedEndDate?.toEpochMillis(),
            null,
            apiDomainItem.id.toString(), // server id
            true,
            null,
            apiDomainItem.displayType,
            apiDomainItem.displayName,
            null,
            null,
            "COMPLETE",
            apiDomainItem.relatedItemType,
            apiDomainItem.relatedItemId1,
            apiDomainItem.relatedItemId2,
            null,
            apiDomainItem.object_guid,
            "SYNCED",
            true
        )

    // Convert the string to an Instant in milliseconds
    // A four-digit offset such as +0100 gets a colon inserted so that it parses
    private val fourDigitTimeZoneOffsetRegex = Regex(".*[+\\-][0-9]{4}$")
    /**
     * As a member extension, this is callable only where the repository is in scope, as in
     * convertToDomainItem.
     */
    fun String.toEpochMillis(): Long {
        val formattedDateString: String = if (fourDigitTimeZoneOffsetRegex.matches(this)) {
            val stringBuilder = StringBuilder(this)
            // With length - 2, the colon goes before the last two digits, so a string ending in
            // +0100 becomes one ending in +01:00.
            stringBuilder.insert(length - 2, ":")
            stringBuilder.toString()
        } else {
            this
        }
        // Every timestamp that is converted is logged.
        info(formattedDateString)
        // Unparseable input throws here, during conversion and before the transaction, so a single
        // bad timestamp leaves the whole fetch unstored.
        val instant = Instant.parse(formattedDateString)
        return instant.toEpochMilliseconds()
    }
}
