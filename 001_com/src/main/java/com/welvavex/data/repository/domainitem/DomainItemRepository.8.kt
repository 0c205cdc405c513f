package com.welvavex.data.repository.domainitem

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemConstants.Companion.DomainItemSource
import com.welvavex.data.repository.util.truncateToSeconds
import com.welvavex.data.sync.cityworkssync.CASE_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CASE_VIOLATION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.FORMS_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.forms.SmartFormsConfigurations
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.presenter.domainitem.NavDomainItemModel
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import tables.DomainItemRelationship
import tables.workflow.DomainItemType

/**
 * Builds new, unsaved domain item display items, filling source-specific defaults from the config
 * caches and the config database.
 */
class DomainItemRepository(
    private val credentials: CredentialsServiceInterface,
    private val configCache: ConfigCacheInterface
) : DomainItemRepositoryInterface, DbClient {

    /**
     * Starts from createEmptyDomainItemData and then adds values and row fields depending on the
     * type's source. For Pelnetix sources this also depends on the Pelnetix sub-source. navModel
     * may be null. It is only used for the violation parent and the entity type.
     */
    override fun createEmptyDomainItem(
        domainItemId: Long,
        domainItemType: DomainItemType,
        navModel: NavDomainItemModel?
    ): DomainItemDisplayItem {
        val domainItemRow = createEmptyDomainItemData(domainItemId, domainItemType)
        val domainItemTypeSource: DomainItemSource? = configCache.getDomainItemTypeSourceCache().get(domainItemType._id)
        val valueJsonMap = domainItemRow.values_json?.valuesMap ?: mutableMapOf()

        // Every branch writes into valueJsonMap, and the map is attached to the result at the end
        // whatever row the branch returns. So keys written here survive even when a branch falls
        // back to the unchanged domainItemRow.
        val updatedRow = when (domainItemTypeSource) {
            DomainItemSource.PELNETIX_ACTIVITY -> {
                val pelneTixSource = configCache.getPelnetixDomainItemTypeSourceCache()
                    .get(domainItemType._id)
                when (pelneTixSource) {
                    PelnetixDomainItemSource.PELNETIX_CASE -> {
                        // caObjectId and caseNumber both start as the empty row's externalid.
                        valueJsonMap["caObjectId"] = JsonPrimitive(domainItemRow.externalid)
                        valueJsonMap["caseNumber"] = JsonPrimitive(domainItemRow.externalid)
                        valueJsonMap["caseTypeDesc"] = JsonPrimitive(domainItemType.description)
                        valueJsonMap["initiatedBy"] = JsonPrimitive(credentials.getPelnetixUserId())

                        // The business case lookup is optional. With no matching row, busCaseId,
                        // caseTypeId, subTypeId, acceptedBy, caseStatusId and caseAssignedTo are
                        // left out of the map.
                        DatabaseUtil.safeExecuteAsOneOrNull(
                            getConfigDatabase().getCWBusinessCaseLabelQueries()
                                .findByDomainItemTypeId(domainItemType._id)
                        )?.let { businessCaseInfo ->
                            valueJsonMap["busCaseId"] =
                                JsonPrimitive(businessCaseInfo.busCaseId)
                            valueJsonMap["caseTypeId"] =
                                JsonPrimitive(businessCaseInfo.caseTypeId)
                            valueJsonMap["subTypeId"] =
                                JsonPrimitive(businessCaseInfo.subTypeId)
                            valueJsonMap["acceptedBy"] =
                                JsonPrimitive(businessCaseInfo.defaultAcceptedBy)
                            valueJsonMap["caseStatusId"] =
                                JsonPrimitive(businessCaseInfo.defaultCaseStatusId)
                            valueJsonMap["caseAssignedTo"] =
                                JsonPrimitive(businessCaseInfo.defaultAssignedTo)
                        }
                        // The timestamp is truncated to whole seconds before it is encoded.
                        valueJsonMap["dateCreated"] = Json.encodeToJsonElement(
                            Clock.System.now().truncateToSeconds()
                        )

                        domainItemRow.copy(
                            startStatusId = CaseConfigurations.startStatusId,
                            url = UnityApiConfiguration.getPelnetixBaseURL() + "Services/PLL/CaseObject/ByIds",
                            relatedItemType = CASE_RELATED_ITEM_TYPE
                        )
                    }

                    PelnetixDomainItemSource.VIOLATION_CASE -> {

                        // With a null navModel or relatedDomainItemInternalId, the lookup uses
                        // getLongOrDefault's default. If no parent row is found, no relationship
                        // is made and no case fields are copied, but dateIssued and issuedBy below
                        // are still set.
                        val parentDomainItem = DatabaseUtil.safeExecuteAsOneOrNull(
                            getWorkDatabase().getDomainItemQueries()
                                .findByInternalId(
                                    ValueUtils.getLongOrDefault(
                                        navModel?.relatedDomainItemInternalId
                                    )
                                )
                        )
                        if (parentDomainItem != null) {
                            val parentDomainItemAttributeDefinitions =
                                configCache.getAttributeDefinitionsByDomainItemTypeCache()
                                    .get(Pair(parentDomainItem.domainitemtype_id, true))?.values
                            val parentViolationAttributeDefinition =
                                parentDomainItemAttributeDefinitions?.find { it.columnName == "cw_case_violations" }

                            // need to create domain item relationship between domain item & parentDomainItem
                            if (parentViolationAttributeDefinition != null) {
                                // The relationship row is inserted into the work database as soon
                                // as this method runs. It is not tied to the returned item ever
                                // being saved.
                                getWorkDatabase().getDomainItemRelationshipQueries()
                                    .insertFullObject(
                                        DomainItemRelationship(
                                            domainItemRow.internalid,
                                            DomainItemRelationshipType.Null.ordinal.toLong(),
                                            parentViolationAttributeDefinition.id,
                                            parentDomainItem.internalid,
                                            "COMPLETE"
                                        )
                                    )
                            }

                            // also copy case specific data (case object id, case no etc) from parent domain item to child
                            valueJsonMap["caObjectId"] = JsonPrimitive(parentDomainItem.externalid)
                            valueJsonMap["caseNumber"] = JsonPrimitive(
                                StringUtils.getStringOrNull(
                                    DomainItemDataHelper.get(
                                        parentDomainItem,
                                        "caseNumber"
                                    )
                                )
                            )
                            // A missing caseTypeId on the parent becomes getLongOrDefault's
                            // default, not null. The string fields below become
                            // JsonPrimitive(null) instead.
                            valueJsonMap["caseTypeId"] = JsonPrimitive(
                                ValueUtils.getLongOrDefault(
                                    DomainItemDataHelper.get(
                                        parentDomainItem,
                                        "caseTypeId"
                                    )
                                )
                            )
                            valueJsonMap["caseTypeDesc"] = JsonPrimitive(
                                StringUtils.getStringOrNull(
                                    DomainItemDataHelper.get(
                                        parentDomainItem,
                                        "caseTypeDesc"
                                    )
                                )
                            )
                            valueJsonMap["parentDomainItemTypeId"] =
                                JsonPrimitive(parentDomainItem.domainitemtype_id)
                        }
                        // Set whether or not a parent was found.
                        valueJsonMap["dateIssued"] = Json.encodeToJsonElement(
                            Clock.System.now().truncateToSeconds()
                        )
                        valueJsonMap["issuedBy"] =
                            JsonPrimitive(credentials.getPelnetixUserId())

                        val violationType = DatabaseUtil.safeExecuteAsOneOrNull(
                            getConfigDatabase().getCWViolationTypeQueries()
                                .findByDomainItemTypeId(domainItemType._id)
                        )
                        // With no violation-type row, the plain domainItemRow is returned, with no
                        // start status, url or relatedItemType. The case fields, dateIssued and
                        // issuedBy already written to valueJsonMap are still kept.
                        violationType?.let {
                            valueJsonMap["remedialText"] =
                                JsonPrimitive(it.remedialText)
                            valueJsonMap["violationDesc"] =
                                JsonPrimitive(it.violationDesc)
                            valueJsonMap["violationId"] =
                                JsonPrimitive(ValueUtils.getLongOrDefault(it.violationId))
                            valueJsonMap["violationText"] =
                                JsonPrimitive(it.violationText)
                            valueJsonMap["violationType"] =
                                JsonPrimitive(it.violationType)

                            domainItemRow.copy(
                                startStatusId = CaseConfigurations.caseChildStatusNeedsAction,
                                violationType = it.violationType,
                                url = UnityApiConfiguration.getPelnetixBaseURL() + "Services/PLL/CaseViolations/ByIds",
                                relatedItemType = CASE_VIOLATION_RELATED_ITEM_TYPE
                            )
                        } ?: domainItemRow
                    }


                    PelnetixDomainItemSource.SERVICEREQUEST_ACTIVITY -> {

                        // The request id is set to the new row's local internalid.
                        valueJsonMap["requestId"] =
                            JsonPrimitive(domainItemRow.internalid)

                        valueJsonMap["description"] =
                            JsonPrimitive(domainItemType.description)

                        // The non-null assertion below only runs inside the entityType null check.
                        // Without an entity type, applyToEntity is not written.
                        navModel?.let {
                            it.entityType?.let { entity ->
                                valueJsonMap["applyToEntity"] =
                                    Json.encodeToJsonElement(navModel.entityType!!)
                            }
                        }

                        DatabaseUtil.safeExecuteAsOneOrNull(
                            getConfigDatabase().getCWServiceRequestTemplateQueries()
                                .findByDomainItemTypeId(domainItemType._id)
                        )?.let {
                            valueJsonMap["problemSid"] = JsonPrimitive(it.problemSid)
                        }


                        domainItemRow.copy(
                            url = UnityApiConfiguration.getPelnetixBaseURL() + "Services/AMS/ServiceRequest/ByIds",
                            relatedItemType = SERVICEREQUEST_RELATED_ITEM_TYPE
                        )
                    }

                    PelnetixDomainItemSource.WORKORDER_ACTIVITY -> {

                        valueJsonMap["workOrderId"] =
                            JsonPrimitive(domainItemRow.internalid)

                        valueJsonMap["description"] =
                            JsonPrimitive(domainItemType.description)

                        // Same guard as the service request branch. applyToEntity is only written
                        // when navModel has an entityType.
                        navModel?.let {
                            it.entityType?.let { entity ->
                                valueJsonMap["applyToEntity"] =
                                    Json.encodeToJsonElement(navModel.entityType!!)
                            }
                        }

                        // work order type id -> template id
                        val workOrderTemplateId =
                            getConfigDatabase().getCW_WOTemplateBaseQueries()
                                .selectAll()
                                .executeAsList()
                                .associateBy({ it.workOrderTypeId }, { it.woTemplateId?.toString() })[domainItemType._id] ?: ""


                        // The template id is stored as a JSON string, so 42 becomes "42". A
                        // missing type id or a null woTemplateId gives "", not JSON null. If two
                        // rows share a workOrderTypeId, associateBy keeps the last one.
                        valueJsonMap["woTemplateId"] =
                            Json.encodeToJsonElement(workOrderTemplateId)

                        domainItemRow.copy(
                            url = UnityApiConfiguration.getPelnetixBaseURL() + "Services/AMS/WorkOrder/ByIds",
                            relatedItemType = WORKORDER_RELATED_ITEM_TYPE
                        )
                    }

                    PelnetixDomainItemSource.INSPECTION_ACTIVITY -> {

                        valueJsonMap["inspectionId"] =
                            JsonPrimitive(domainItemRow.internalid)

                        valueJsonMap["inspTemplateName"] =
                            JsonPrimitive(domainItemType.description)

                        // Inspections store the entity under "entityType", not "applyToEntity".
                        navModel?.let {
                            it.entityType?.let { entity ->
                                valueJsonMap["entityType"] =
                                    Json.encodeToJsonElement(navModel.entityType!!)
                            }
                        }

                        domainItemRow.copy(
                            url = UnityApiConfiguration.getPelnetixBaseURL() + "Services/AMS/Inspection/ByIds",
                            relatedItemType = INSPECTION_RELATED_ITEM_TYPE
                        )
                    }

                    else -> {
                        // Any other Pelnetix source leaves both the row and the values map as
                        // created.
                        domainItemRow
                    }
                }
            }

            else -> {
                // Smart forms defaults apply only to items whose source is not PELNETIX_ACTIVITY
                // and whose classification matches smartFormsClassificationId.
                if (domainItemType.domain_item_classification_id == SmartFormsConfigurations.smartFormsClassificationId) {
                    domainItemRow.copy(
                        startStatusId = "SMART_FORMS_DEFAULT_DOMAIN_ITEM_STATUS_ID",
                        status = "DRAFT",
                        relatedItemType = FORMS_RELATED_ITEM_TYPE
                    )
                } else {
                    domainItemRow
                }
            }
        }

        // createdby, userid and values_json are applied after the per-source copy, so they
        // override those fields for every branch.
        return DomainItemDisplayItem(
            domainItem = updatedRow.copy(
                createdby = credentials.getUserId(),
                userid = credentials.getUserId(), // for created domain item, userid is always userid of logged in user
                values_json = ValuesJson(valueJsonMap)
            )
        )
    }
}
