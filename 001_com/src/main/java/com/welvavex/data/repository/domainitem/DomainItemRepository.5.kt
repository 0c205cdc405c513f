package com.welvavex.data.repository.domainitem

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.sync.cityworkssync.CaseAllAttributes
import com.welvavex.data.sync.cityworkssync.CaseEditableAttributes
import com.welvavex.data.sync.cityworkssync.CaseTaskAllAttributes
import com.welvavex.data.sync.cityworkssync.CaseTaskEditableAttributes
import com.welvavex.data.sync.cityworkssync.CaseViolationAllAttributes
import com.welvavex.data.sync.cityworkssync.CaseViolationEditableAttributes
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.data.sync.cityworkssync.InspectionEditableAttributes
import com.welvavex.data.sync.cityworkssync.ServiceRequestEditableAttributes
import com.welvavex.data.sync.cityworkssync.WorkOrderEditableAttributes
import com.welvavex.data.sync.cityworkssync.WorkorderAllAttributes
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.forms.SmartFormsConfigurations
import com.welvavex.di.DbClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonElement
import tables.DomainItem
import tables.DomainItemRelationship

@StabilityInferred(parameters = 0)
class DomainItemRepository  constructor(
    private val cwCaseDomainItemUtil: CaseDomainItemUtilInterface,
    private val cwWorkOrdersDomainItemUtil: WorkOrdersDomainItemUtilInterface,
    private val cwInspectionsDomainItemUtil: InspectionsDomainItemUtilInterface,
    private val cwServiceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
    private val configCache: ConfigCacheInterface,
    private val formDefinitionUtil: FormDefinitionUtilInterface
) : DomainItemRepositoryInterface, DbClient {

    /**
     * Builds the saved item plus any child items and relationships from the form fields. Returns
     * them unpersisted when saveImmediately is false. Returns null when it persists them, or when
     * domainItemData is null.
     */
    override fun saveDomainItem(
        isCreate: Boolean,
        domainItemData: DomainItemData?,
        attributesCustomFieldMap: Map<String, CustomFieldData>,
        domainItemStatus: String,
        saveImmediately: Boolean
    ): Pair<List<DomainItemRelationship>, List<DomainItem>>? {
        domainItemData?.let { di ->
            val domainItemTypeId = di.domainitemtype_id
            val domainItemTypeData = configCache.domainItemTypeCache[domainItemTypeId]
            val domainItemClassificationId = domainItemTypeData?.domain_item_classification_id
            // This is the item's own map, and the puts below change it in place. When values_json
            // is null, every put is skipped and the item is saved with a null values map.
            val valueJsonMap = di.values_json?.valuesMap
            val typeSource =
                configCache.pelnetixDomainItemTypeSourceCache[domainItemTypeId]
            // Stays empty for SERVICE_REQUEST and unknown sources, so the template step writes
            // every field for those.
            var activityAllAttributes = listOf<String>()
            // Fields of type FieldTypeDomainItems become child items and relationships below, not
            // values. They are kept out of the type-specific copy.
            val attributesWithoutFieldTypeDomainItems =
                attributesCustomFieldMap.filter { it.value.fieldType != FieldType.FieldTypeDomainItems }
            val typeDomainItemsAttributes =
                attributesCustomFieldMap.filter { it.value.fieldType == FieldType.FieldTypeDomainItems }
            val domainItemRelationships = arrayListOf<DomainItemRelationship>()
            val childDomainItems = arrayListOf<DomainItem>()

            typeDomainItemsAttributes.forEach {
                val domainItemValues = it.value.value
                // Only map values, keyed by string with lists of display items, produce children.
                // Any other value shape is skipped.
                if (domainItemValues is Map<*, *>) {
                    val relationshipsAndChildDomainItems = createChildDomainItemsAndRelationships(
                        domainItemData, domainItemValues as Map<String, List<DomainItemDisplayItem>>
                    )

                    domainItemRelationships.addAll(relationshipsAndChildDomainItems.first)
                    childDomainItems.addAll(relationshipsAndChildDomainItems.second)
                }
            }
            // Runs concurrently with the rest of this call and is not awaited, so the save and
            // return below do not wait for it. It gets the original domainItemData, not the copy
            // built below.
            if (isCreate && domainItemStatus == "COMPLETE") {
                CoroutineScope(Dispatchers.IO).launch {
                    val hasRelatedDomainItems =
                        hasRelatedDomainItemsInCreateFlow(di.internalid, domainItemRelationships)

                    val resultSaveInBackground = async { saveInBackground(domainItemData)}.await()
                   // The classification switches only when the new item has no related items and
                   // the background save reported true.
                   if(!hasRelatedDomainItems && resultSaveInBackground)
                       switchClassification(domainItemClassificationId)
                }
            }
            // A create copies every attribute of the source type, while an edit copies only the
            // editable ones. Attributes missing from the field map are left as they were.
            when (typeSource) {
                PelnetixDomainItemSource.CASE -> {
                    activityAllAttributes = cwCaseDomainItemUtil.getCaseAttributeColumns()
                    val caseAttributes =
                        if (isCreate) CaseAllAttributes.values() else CaseEditableAttributes.values()
                    caseAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { it.toDatabaseString() }

                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                        }
                    }
                    // Runs after the attribute copy so it sees the final values and every child
                    // item built above.
                    updateAssetToCase(valueJsonMap, childDomainItems)
                }
                PelnetixDomainItemSource.CASE_TASK -> {
                    activityAllAttributes = cwCaseDomainItemUtil.getCaseTaskAttributeColumns()
                    val caseTaskAttributes = (if (isCreate) {
                        CaseTaskAllAttributes.values()
                    } else {
                        CaseTaskEditableAttributes.values()
                    })
                    caseTaskAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { it.toDatabaseString() }

                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                        }
                    }

                }
                PelnetixDomainItemSource.CASE_VIOLATION -> {
                    activityAllAttributes = cwCaseDomainItemUtil.getCaseViolationAttributeColumns()
                    val caseViolationAttributes =
                        if (isCreate) CaseViolationAllAttributes.values() else CaseViolationEditableAttributes.values()
                    caseViolationAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { it.toDatabaseString() }

                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                        }
                    }

                }
                PelnetixDomainItemSource.INSPECTION -> {
                    activityAllAttributes = cwInspectionsDomainItemUtil.getInspectionAttributeColumns()
                    val inspectionAttributes =
                        if (isCreate) InspectionAllAttributes.values() else InspectionEditableAttributes.values()
                    inspectionAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { it.toDatabaseString() }
                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                            // Reaching the configured complete status also lets the util adjust
                            // other values in the same map. If no complete status is configured,
                            // its code is null.
                            if (field.name == DomainItemUtil.Property.workOrderStatus.columnName()) {
                                val inspectionCompleteStatus =
                                    cwInspectionsDomainItemUtil.getInspectionCompleteStatus()

                                if (valueFieldString.equals(inspectionCompleteStatus?.code)) {
                                    cwInspectionsDomainItemUtil.updateOnInspectionCompleteStatus(
                                        valueJsonMap
                                    )
                                }
                            }
                        }
                    }
                    updateAssetToInspection(valueJsonMap, childDomainItems)
                }
                PelnetixDomainItemSource.WORK_ORDER -> {
                    activityAllAttributes = cwWorkOrdersDomainItemUtil.getWorkorderAttributeColumns()
                    val workOrderAttributes =
                        if (isCreate) WorkorderAllAttributes.values() else WorkOrderEditableAttributes.values()
                    workOrderAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { it.toDatabaseString() }
                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                            // Same as for inspections, using the configured work order end status.
                            if (field.name == DomainItemUtil.Property.workOrderStatus.columnName()) {
                                val workOrderEndStatus =
                                    cwWorkOrdersDomainItemUtil.getWorkOrderEndStatus()

                                if (valueFieldString.equals(workOrderEndStatus?.code)) {
                                    cwWorkOrdersDomainItemUtil.updateOnWorkOrderCompleteStatus(
                                        valueJsonMap
                                    )
                                }
                            }
                        }
                    }

                }
                PelnetixDomainItemSource.SERVICE_REQUEST -> {
                    // Service requests always use the editable set, even on create.
                    val ServiceRequestAttributes = ServiceRequestEditableAttributes.values()
                    ServiceRequestAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { it.toDatabaseString() }
                                valueJsonMap?.put(field.name, encodeJsonMapValue(attrDef, valueFieldString))
                            // The service request status is looked up by the workOrderStatus
                            // column name too.
                            if (field.name == DomainItemUtil.Property.workOrderStatus.columnName()) {
                                val serviceRequestCompleteStatus =
                                    cwServiceRequestDomainItemUtil.getServiceRequestCompleteStatus()
                                if (valueFieldString.equals(serviceRequestCompleteStatus?.code)) {
                                    cwServiceRequestDomainItemUtil.updateOnServiceRequestCompleteStatus(valueJsonMap)
                                }
                            }
                        }
                    }

                }
                else -> {}
            }

            var displayName: String? = null

            // Every save marks the item UNSYNCED, whatever its previous sync state.
            val status = "UNSYNCED"

            // save template attributes
            val templateAttributes =
                attributesCustomFieldMap.filter { !activityAllAttributes.contains(it.value.attributeDefinition.columnName) }
            templateAttributes.forEach { (_, customField) ->
                valueJsonMap?.put(
                    customField.attributeDefinition.columnName,
                    encodeJsonMapValue(
                        customField.attributeDefinition,
                        with(customField.attributeDefinition.baseAbstractType) {
                            customField.toDatabaseString()
                        })
                )
            }

            // update display name for Smart forms
            if (domainItemClassificationId == SmartFormsConfigurations.smartFormsClassificationId && domainItemTypeData?.formdefinition != null) {
                val valueMap = configCache.formDefinitionsCache.get(domainItemTypeData.formdefinition)
                if (!valueMap?.display_attribute.isNullOrEmpty()) {
                    displayName =
                        formDefinitionUtil.getDisplayName(
                            valueMap.display_attribute,
                            valuesJsonBuffer = valueJsonMap?.filter { it.key != null || it.value != null }
                                ?.toMap() as Map<String, JsonElement>,
                            formDefinitionTableData = valueMap
                        )
                } else {
                    // Used when the form definition has no display attribute, e.g. "Pump Check -
                    // 1017".
                    displayName =
                        "${domainItemTypeData.description} - ${domainItemData.externalid}"
                }
            }
            // update domain item
            val updatedDomainItemData = domainItemData.copy(
                updated = Clock.System.now().toEpochMilliseconds(),
                values_json = ValuesJson(valuesMap = valueJsonMap),
                status = domainItemStatus,
                displayname = if (domainItemData.displayname.isNullOrEmpty()) displayName else domainItemData.displayname,
                syncstatus = status
            )

            val updatedDomainItem = updatedDomainItemData.toDomainItem()

            // The draft is deleted as soon as the status is COMPLETE, even when saveImmediately is
            // false and nothing is persisted here.
            if (domainItemStatus == "COMPLETE")
                deleteDraftedDomainItem(domainItemId = updatedDomainItem.internalid)
            // Children come first and the parent item last.
            val domainItems = childDomainItems + updatedDomainItem

            if (!saveImmediately) return Pair(domainItemRelationships, domainItems)

            // The item must be persisted before its tree is moved to the complete state.
            persistDomainItemAndRelationships(domainItemRelationships, domainItems)
            updateDomainItemTreeToCompleteState(updatedDomainItem)
        }
        return null
    }
}
