/*
 * Builds form field data for domain items from cached configuration and the config database. It
 * turns an item's stored values and attribute definitions into maps of CustomFieldData keyed by
 * column name, both for existing items and for new ones seeded with defaults and template values.
 * Values come either from fixed DomainItemData fields or from the item's values JSON, and list
 * fields are expanded row by row into maps of child CustomFieldData. Form definitions are found by
 * status, type and the requiresUserAction flag, and a form's attribute definitions come from
 * configCache keyed by the form definition id. When either is missing, several lookups log and
 * return null or an empty result. The class also serializes values back to JSON, builds map
 * FeatureItems and list-card items, and for some item sources makes the status field read-only.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.FeatureItem
import com.welvavex.data.FeatureType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeData
import com.welvavex.data.repository.attributedefinition.attributeType.DynamicCommitmentValue
import com.welvavex.data.repository.attributedefinition.attributeType.StoreroomStock as WelvavexStoreroomStock
import com.welvavex.data.repository.domainitem.FieldType.FieldTypeCaseTaskChecklist
import com.welvavex.data.repository.domainitem.FieldType.FieldTypeComments
import com.welvavex.data.repository.domainitem.FieldType.FieldTypeCostLineItemsList
import com.welvavex.data.repository.domainitem.FieldType.FieldTypeDomainItems
import com.welvavex.data.repository.domainitem.FieldType.FieldTypeJson
import com.welvavex.data.repository.domainitem.FieldType.FieldTypePositionMetaData
import com.welvavex.data.repository.domainitem.FieldType.FieldTypeStockItems
import com.welvavex.data.repository.domainitem.FieldType.FieldTypeStoreroomMaterials
import com.welvavex.data.repository.domainitem.FieldType.FieldTypeTasks
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.toPositionMetaDataOfPointType
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource.PELNETIX_CASE
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource.PELNETIX_CASE_TASK
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource.PELNETIX_INSPECTION
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource.PELNETIX_WORKORDER
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.PELNETIX_INSPECTION_PRIORITY_DOMAIN_KEY
import com.welvavex.data.sync.cityworkssync.PELNETIX_INSPECTION_STATUS_DOMAIN_KEY
import com.welvavex.data.sync.cityworkssync.PELNETIX_SERVICE_REQUEST_PRIORITY_DOMAIN_KEY
import com.welvavex.data.sync.cityworkssync.PELNETIX_SERVICE_REQUEST_STATUS_DOMAIN_KEY
import com.welvavex.data.sync.cityworkssync.PELNETIX_WORKORDER_PRIORITY_DOMAIN_KEY
import com.welvavex.data.sync.cityworkssync.PELNETIX_WORKORDER_STATUS_DOMAIN_KEY
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import tables.DomainItem
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import com.welvavex.di.DbClient
import androidx.compose.runtime.internal.StabilityInferred

/**
 * Keeps no mutable state of its own. Every lookup goes to the injected configCache,
 * mapHelperInterface and workOrderTasks, or to the database reached through configDatabase.
 */
@StabilityInferred(parameters = 1)
class DomainItemDataHelper(
    private val configCache: ConfigCacheInterface,
    private val mapHelperInterface: MapHelperInterface,
    private val workOrderTasks: WorkOrderTasksInterface,
) : DomainItemDataHelperInterface, DbClient {

    /**
     * Config database obtained through the injectDB delegate. Form definitions, domain item types,
     * classifications, actions, templates and storeroom stock are all read from its generated
     * query objects.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Returns null when the values map is null or empty (before any lookup), when no form
     * definition matches the item's status and type, when nothing is left after filtering, or when
     * any step throws. The form definition is needed only to reach the attribute definitions that
     * decide which keys to drop.
     */
    override suspend fun getValuesAsJsonString(data: DomainItemData): String? {
        val values = data.getValuesMap()
        if (values.isNullOrEmpty()) {
            return null
        }
        return try {
            val formDefinitionId = getFormDefinitionByDomainItemStatusAndTypeId(
                data.domainitemstatus_id,
                data.domainitemtype_id,
                data.requiresUserAction
            )?._id
            if (formDefinitionId != null) {
                // A form id that is absent from the cache yields an empty map. In that case no
                // value counts as a list field, and every non-null key is written.
                val definitions = configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: mutableMapOf()

                // Values of domain item list fields are left out of the serialized JSON
                val jsonMap = HashMap<String, JsonElement>()
                values.forEach { (key, value) ->
                    if (key != null) {
                        val definition = definitions[key]
                        if (definition == null || definition.fieldType != FieldTypeDomainItems) {
                            // The cast assumes each value is already a JsonElement. Any other type
                            // throws ClassCastException, which the catch below turns into a logged
                            // null for the whole map. Null keys are skipped because the JSON
                            // object needs String keys.
                            jsonMap[key] = value as JsonElement
                        }
                    }
                }
                if (jsonMap.isNotEmpty()) {
                    // Example: values {status: "2", related: [...]}, where related has a
                    // FieldTypeDomainItems definition, encode as {"status":"2"}. A HashMap fixes
                    // no key order in the output.
                    json.encodeToString(MapSerializer(String.serializer(), JsonElement.serializer()), jsonMap.toMap())
                } else {
                    null
                }
            } else {
                errorLog("DomainItemDataHelper, getValuesAsJsonString: Could not find form definition for data: $data")
                null
            }
        } catch (e: Exception) {
            errorLog("Failed to serialize work order values to JSON!!!${e.message}", e)
            null
        }
    }

    /**
     * Looks up the attribute definition for columnName among the given form's cached definitions,
     * then builds its field data from domainItem. Returns null, with a log entry, when the column
     * is not part of that form.
     */
    override fun getCustomFieldData(
        columnName: String,
        formDefinitionId: String,
        domainItem: DomainItemData?,
    ): CustomFieldData? {
        val definitions = configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: mutableMapOf()
        val attributeDefinition = definitions[columnName] ?: run {
            errorLog("Unable to find attribute definition for columnName: $columnName")
            return null
        }
        // domainItem is typed DomainItemData?, so this call resolves to the private overload that
        // reads the value from the item. It does not reach the public overload that takes a raw
        // Any? value.
        return getCustomFieldData(attributeDefinition, domainItem)
    }

    /**
     * Reads the raw value for one attribute and expands list-like field types into lists of child
     * maps. A default is filled in only when the result is null and the definition's config has
     * setDefaultValueWhenNull set.
     */
    private fun getCustomFieldData(attributeDefinition: AttributeDefinitionData, domainItem: DomainItemData?): CustomFieldData {
        var value = getDomainItemFormValue(domainItem, attributeDefinition)
        if (attributeDefinition.fieldType == FieldTypeJson ||
            attributeDefinition.fieldType == FieldTypeStoreroomMaterials ||
            attributeDefinition.fieldType == FieldTypeComments ||
            attributeDefinition.fieldType == FieldTypeTasks ||
            attributeDefinition.fieldType == FieldTypeCaseTaskChecklist
        ) {
            // For these types the stored value is a list of child rows. Anything that is not an
            // ArrayList becomes an empty list, so the field holds an empty list rather than null.
            // Example: two rows under a parent with children a and b give two maps, each {a:
            // CustomFieldData, b: CustomFieldData}.
            value = valueToNestedCustomFieldDatas(attributeDefinition, value as? ArrayList<ChildAttributeData> ?: arrayListOf())
        }
        if (attributeDefinition.fieldType == FieldTypeCostLineItemsList) {
            // Only the items of a DynamicCommitmentValue are expanded; the rest of it is kept
            // through copy. A value of any other type becomes null here, which can then trigger
            // the default-value step below.
            value = (value as? DynamicCommitmentValue)?.copy(items = valueToNestedCustomFieldDatas(attributeDefinition, (value as? DynamicCommitmentValue)?.items as? ArrayList<ChildAttributeData> ?: arrayListOf()))
        }
        val customFieldData = CustomFieldData(attributeDefinition, value)
        // The default is computed for this single definition through getDefaultValues, which needs
        // the item's type id. With a null domainItem or type id, the value stays null.
        if (customFieldData.value == null && attributeDefinition.config != null && attributeDefinition.config!!.setDefaultValueWhenNull) {
            val defaultValues = domainItem?.domainitemtype_id?.let { getDefaultValues(it, listOf(attributeDefinition)) }
            customFieldData.value = defaultValues?.get(attributeDefinition.columnName)
        }

        return customFieldData
    }

    /**
     * Converts one child row into a map keyed by columnName, with one CustomFieldData per
     * attribute. An attribute with children recurses through valueToNestedCustomFieldDatas when
     * the row holds an ArrayList for it, and otherwise gets null. Leaf attributes take the row's
     * raw value. If two attributes share a columnName, associate keeps the later one.
     */
    private fun rawValuesToCustomFieldDatas(attributes: Collection<AttributeDefinitionData>, values: ChildAttributeData): Map<String, CustomFieldData> {
        return attributes.associate {
            val value = if (!it.children.isNullOrEmpty()) {
                (values[it.columnName] as? ArrayList<ChildAttributeData>)?.let { valueList ->
                    valueToNestedCustomFieldDatas(it, valueList)
                }
            } else {
                values[it.columnName]
            }
            it.columnName to CustomFieldData(it, value)
        }.toMutableMap()
    }

    /**
     * Turns each child row into a map of field data using the parent's child definitions. When the
     * parent has no children, every row maps to null and mapNotNull drops it, giving an empty
     * list.
     */
    private fun valueToNestedCustomFieldDatas(parentAttributeDefinition: AttributeDefinitionData, value: ArrayList<ChildAttributeData>): List<Map<String, CustomFieldData>> {
        return value.mapNotNull { childAttributeData ->
            val map = parentAttributeDefinition.children?.let { rawValuesToCustomFieldDatas(it, childAttributeData) }
            // A row containing the material_storeroom_invisible field of type FieldTypeStockItems
            // gets every storeroom stock row as its value, replacing whatever the row held. The
            // whole table is queried once per such row.
            val stockFieldData = map?.get("material_storeroom_invisible")
            if (stockFieldData?.fieldType == FieldTypeStockItems) {
                val storerooms = configDatabase.storeroomStockQueries.selectAll().executeAsList().map {
                    WelvavexStoreroomStock(it.materialSid, it.stockOnHand, it.storeroom)
                }
                stockFieldData.value = storerooms
            }

            map
        }
    }

    /**
     * Resolves a property to a reference-data DomainValueData using the definition cached for the
     * form. Returns null when the property is not defined in that form.
     */
    override fun getProperty(domainItemData: DomainItemData, propertyString: String, formDefinitionId: String): DomainValueData? {
        val definitions = configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: mutableMapOf()
        val attributeDefinitionData = definitions[propertyString]
        return attributeDefinitionData?.let {
            getProperty(domainItemData, propertyString, attributeDefinitionData)
        }
    }

    /**
     * Looks the item's value up among the domain values of the definition's referenceDataTable.
     * Returns null when there is no table, the table yields no values, the item has no value for
     * the property, or no entry matches.
     */
    private fun getProperty(domainItemData: DomainItemData, propertyString: String, attributeDefinition: AttributeDefinitionData): DomainValueData? {
        if (attributeDefinition.referenceDataTable.isNullOrEmpty()) {
            return null
        }
        val map = configCache.queryDomainValues(attributeDefinition.referenceDataTable!!)
        if (map.isEmpty()) {
            return null
        } else {
            val value = getValue(domainItemData, propertyString) ?: return null
            // For integer-typed fields the key is tried as a Long first, so value "12" looks up
            // 12L. A non-numeric value such as "true" throws NumberFormatException and falls back
            // to the boolean-or-raw lookup. For other types "1" becomes true, "0" becomes false,
            // and any other value is used as it is.
            return if (attributeDefinition.originalType == "FieldTypeInteger") {
                try {
                    map[value.toString().toLong()]
                } catch (nfe: NumberFormatException) {
                    map[getBooleanValue(value) ?: value]
                }
            } else {
                map[getBooleanValue(value) ?: value]
            }
        }
    }

    /**
     * Builds field data for the top-level attributes of an existing item, in the iteration order
     * of attributeDefinitions, then applies the status read-only rule. Returns an empty map when
     * no form definition matches the item's status and type.
     */
    override suspend fun getDomainItemFormAttributes(domainItem: DomainItemData?, attributeDefinitions: Collection<AttributeDefinitionData>): Map<String, CustomFieldData> {
        val topLevel = LinkedHashMap<String, CustomFieldData>()
        // A null domainItem passes an empty type id with a null status and flag. Whether that
        // finds a form definition depends on the stored rows.
        val formDefinition = getFormDefinitionByDomainItemStatusAndTypeId(domainItem?.domainitemstatus_id, domainItem?.domainitemtype_id ?: "", domainItem?.requiresUserAction) ?: run {
            errorLog("DomainItemDataHelper.getDomainItemFormAttributes: Could not find form definition for data: $domainItem")
            return topLevel
        }
        // Only definitions with neither parent nor parentId count as top level. Each is looked up
        // again by columnName in the form's cached definitions, so a definition missing from that
        // cache is skipped even though it was passed in.
        attributeDefinitions.filter { it.parent == null && it.parentId == null }.forEach { attributeDefinition ->
            val customFieldData = getCustomFieldData(attributeDefinition.columnName, formDefinition._id, domainItem)
            if (customFieldData != null) {
                topLevel[attributeDefinition.columnName] = customFieldData
            }
        }
        // isCreate is false here, so an existing item keeps its stored status value. Only the
        // field's editable and mandatory flags change.
        domainItem?.domainitemtype_id?.let { this.applyStatusReadOnlyWhenActionsHaveToStatus(topLevel, it, false) }
        return topLevel
    }

    /**
     * Applies only to types whose cached source is PELNETIX_INSPECTION, PELNETIX_WORKORDER or
     * PELNETIX_SERVICEREQUEST and that have at least one action with a target status. For those,
     * the status field is replaced by a copy whose definition is neither editable nor mandatory.
     * Nothing changes when the map has no status field.
     */
    private fun applyStatusReadOnlyWhenActionsHaveToStatus(
        attributes: MutableMap<String, CustomFieldData>,
        domainItemTypeId: String,
        isCreate: Boolean,
    ) {
        val workSource = configCache.pelnetixDomainItemTypeSourceCache[domainItemTypeId]
        if (workSource == PELNETIX_INSPECTION || workSource == PELNETIX_WORKORDER || workSource == PELNETIX_SERVICEREQUEST) {
            val actions = configDatabase.actionQueries.findByDomainItemTypeWithToStatusId(domainItemTypeId).executeAsList()
            if (actions.isEmpty()) {
                return
            }
            val statusAttributeColumnName = DomainItemUtil.Property.workOrderStatus.columnName()
            val attribute = attributes[statusAttributeColumnName]
            if (attribute != null) {
                // On create, the type's initialstatus_id wins when it is set, is not "-1" and is
                // not empty. Otherwise, or when the type row is missing, the field keeps its
                // current value. Example: initialstatus_id "-1" on create leaves the default
                // status value in place.
                val attributeValue = getDomainItemTypeById(domainItemTypeId)?.let { domainItemType ->
                    if (isCreate && domainItemType.initialstatus_id != null && domainItemType.initialstatus_id != "-1" && domainItemType.initialstatus_id.isNotEmpty()) {
                        domainItemType.initialstatus_id
                    } else {
                        attribute.value
                    }
                } ?: attribute.value
                // Status is changed through actions, so the field itself becomes read-only
                val modifiedAttributeDefinition = attribute.attributeDefinition.copy(editable = false, mandatory = false)
                val statusAttribute = CustomFieldData(modifiedAttributeDefinition, attributeValue)
                attributes[statusAttributeColumnName] = statusAttribute
            }
        }
    }

    /**
     * Wraps a raw value in field data according to the definition's type string. List types become
     * lists of maps keyed by child columnName; every other type keeps inputValue unchanged. A
     * non-list input gives null for the checklist and task types and an empty list for the
     * JSON-like types.
     */
    fun getCustomFieldData(
        attributeDefinition: AttributeDefinitionData,
        inputValue: Any?,
    ): CustomFieldData =
        when (attributeDefinition.type) {
            "FieldTypeCaseTaskChecklist" -> {
                // Checklist rows nest two levels. A child definition with its own children takes a
                // list of maps built from the row's sub-list, and those grandchildren take their
                // raw values without going deeper. Each sub-list element is cast to
                // ChildAttributeData, so any other element throws. A parent without children
                // yields an empty map per row.
                val values = (inputValue as? List<ChildAttributeData>)
                    ?.map {
                        attributeDefinition.children?.associate { childAttributeDefinitionData ->
                            childAttributeDefinitionData.columnName to CustomFieldData(
                                childAttributeDefinitionData,
                                if (!childAttributeDefinitionData.children.isNullOrEmpty()) {
                                    (it.values[childAttributeDefinitionData.columnName] as? List<*>)?.map { secondinputValue ->
                                        val secondChildAttributeData = secondinputValue as ChildAttributeData
                                        childAttributeDefinitionData.children?.associate { secondChildAttributeDefinitionData ->
                                            secondChildAttributeDefinitionData.columnName to CustomFieldData(
                                                secondChildAttributeDefinitionData,
                                                secondChildAttributeData.values[secondChildAttributeDefinitionData.columnName],
                                            )
                                        }
                                    }
                                } else {
                                    it.get(childAttributeDefinitionData.columnName)
                                },
                            )
                        } ?: emptyMap()
                    }
                CustomFieldData(attributeDefinition, values)
            }

            "FieldTypeTasks" -> {
                // Task rows nest one level only. Each task becomes a map from child columnName to
                // that task's raw value, with no recursion into grandchildren.
                val values = (inputValue as? List<ChildAttributeData>)
                    ?.map { taskAttributesMap ->
                        attributeDefinition.children?.associate { taskChildAttribute ->
                            taskChildAttribute.columnName to CustomFieldData(
                                taskChildAttribute,
                                taskAttributesMap.values[taskChildAttribute.columnName],
                            )
                        } ?: emptyMap()
                    }
                CustomFieldData(attributeDefinition, values)
            }

            "FieldTypeJson",
            "FieldTypeComments",
            "FieldTypeStoreroomMaterials",
            -> {
                // These types expect rows that are already maps of CustomFieldData, such as the
                // output of valueToNestedCustomFieldDatas. A row that is not a Map, or an entry
                // value that is not CustomFieldData, makes the cast throw.
                val values = (inputValue as? List<*> ?: emptyList<Any?>())
                    .map { child -> (child as Map<*, *>).mapValues { it.value as CustomFieldData } }
                CustomFieldData(attributeDefinition, values)
            }

            else -> {
                CustomFieldData(attributeDefinition, inputValue)
            }
        }

    /**
     * Builds the form for a new item of domainItemTypeId, and the order of steps matters. Defaults
     * and values read from emptyDomainItem come first, then template values for the type's source
     * overwrite them, then the status rule runs with isCreate true. The chosen status is then
     * written back into emptyDomainItem. Last, related items, child asset lists and a position
     * derived from child geometry are filled in.
     */
    override fun getNewDomainItemFormAttributes(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>,
        defaultValues: Map<String, Any?>,
        emptyDomainItem: DomainItemData,
        childAssetDomainItems: Map<String, List<DomainItemDisplayItem>>,
        relatedDomainItem: DomainItemDisplayItem?,
    ): Map<String, CustomFieldData> {
        val topLevel = LinkedHashMap<String, CustomFieldData>()
        attributeDefinitions.forEach { attributeDefinition ->
            var value = defaultValues[attributeDefinition.columnName]
            // An empty string counts as no default, so the value is read from emptyDomainItem
            // instead.
            if (value == null || (value is String && value.isEmpty())) {
                if (attributeDefinition.columnName == "cw_tasks_json") {
                    // Called before getDomainItemFormValue, so the value read from emptyDomainItem
                    // for this column reflects whatever this call changed on it.
                    workOrderTasks.setWorkOrderTemplateTask(emptyDomainItem, domainItemTypeId)
                }
                value = getDomainItemFormValue(emptyDomainItem, attributeDefinition)
            }
            // value is typed Any?, so this resolves to the public overload that switches on the
            // definition's type string.
            topLevel[attributeDefinition.columnName] = getCustomFieldData(attributeDefinition, value)
        }
        // Template values are chosen by the source cached for the type. Types without a cached
        // source, or with a source that has no branch here, get no template values. Each template
        // value is set only on a field the form contains.
        when (configCache.pelnetixDomainItemTypeSourceCache[domainItemTypeId]) {
            PELNETIX_WORKORDER -> {
                // A work order template copies applyToEntity, the custom field category and the
                // instructions. With no template row, nothing changes.
                DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cW_WOTemplateBaseQueries.findByWorkOrderTypeId(domainItemTypeId))?.let { cww ->
                    topLevel["applyToEntity"]?.value = cww.applyToEntity
                    topLevel["woCustFieldCatId"]?.value = cww.woCustomFieldCatId
                    topLevel["instruction"]?.value = cww.instructions
                }
                val stockFieldData = topLevel["material_storeroom_invisible"]
                // Same storeroom stock fill as for nested rows, here for a top-level field.
                if (stockFieldData?.fieldType == FieldTypeStockItems) {
                    val storerooms = configDatabase.storeroomStockQueries.selectAll().executeAsList().map {
                        WelvavexStoreroomStock(it.materialSid, it.stockOnHand, it.storeroom)
                    }
                    stockFieldData.value = storerooms
                }
            }

            PELNETIX_CASE -> {
                // Cases and inspections each fill a single field, and only when the form has that
                // field and a template row exists.
                topLevel["caseTypeId"]?.let { fieldData ->
                    DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWBusinessCaseLabelQueries.findByDomainItemTypeId(domainItemTypeId))?.let {
                        fieldData.value = it.caseTypeId
                    }
                }
            }

            PELNETIX_INSPECTION -> {
                topLevel["inspectionTemplate"]?.let { fieldData ->
                    DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWInspectionTemplateQueries.findByDomainItemTypeId(domainItemTypeId))?.let {
                        fieldData.value = it.inspTemplateId
                    }
                }
            }

            PELNETIX_SERVICEREQUEST -> {
                // Service request templates copy applyToEntity and the request custom field
                // category, again only into fields present in the form.
                DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWServiceRequestTemplateQueries.findByDomainItemTypeId(domainItemTypeId))?.let {
                    topLevel["applyToEntity"]?.value = it.applyToEntity
                    topLevel["reqCustFieldCatId"]?.value = it.reqCustFieldCatId
                }
            }

            else -> {}
        }
        applyStatusReadOnlyWhenActionsHaveToStatus(topLevel, domainItemTypeId, true)
        // The status chosen by the read-only rule is written into the caller's emptyDomainItem, so
        // the caller's object changes as a side effect. The status is "-1" when the form has no
        // status field or its value is null.
        val statusId = topLevel[DomainItemUtil.Property.workOrderStatus.columnName()]?.value?.toString() ?: "-1"
        emptyDomainItem.domainitemstatus_id = statusId
        // The type field is always forced to the requested type id, overriding any default or
        // template value.
        topLevel["workOrderType"]?.value = domainItemTypeId

        // When a related item is given and its type has a cached source, the matching relation
        // column receives a map from that field's attribute id to a one-element list holding the
        // related item. This when has no else branch, so it must cover every source value; a new
        // source value fails to compile until it is handled here.
        relatedDomainItem?.domainItem?.domainitemtype_id?.let { parentDomainItemTypeId ->
            configCache.pelnetixDomainItemTypeSourceCache[parentDomainItemTypeId]?.let { source ->
                val relatedAttributeColumnName = when (source) {
                    PELNETIX_CASE -> "cw_cases"
                    PELNETIX_SERVICEREQUEST -> "cw_servicerequests"
                    PELNETIX_WORKORDER -> "cw_workorders"
                    PELNETIX_INSPECTION -> "cw_inspections"
                    PELNETIX_CASE_TASK -> "cw_case_tasks"
                    PELNETIX_CASE_VIOLATION -> "cw_case_violations"
                }
                topLevel[relatedAttributeColumnName]?.let {
                    it.value = mapOf(it.attributeDefinition.id to listOf(relatedDomainItem))
                }
            }
        }

        var domainItemGeometry: MapGeometry? = null

        // For each domain item list field, the entry in childAssetDomainItems keyed by that
        // field's attribute id, if there is one, becomes its value as a one-entry map. The
        // geometry of the first child in that entry is parsed. A later field with a geometry
        // string overwrites an earlier result, and a parse failure sets it back to null.
        topLevel.values.filter { it.fieldType == FieldTypeDomainItems }.forEach {
            val statusValue = childAssetDomainItems.filter { child ->
                child.key == it.attributeDefinition.id
            }
            if (statusValue.isNotEmpty()) {
                topLevel[it.attributeDefinition.columnName] = CustomFieldData(it.attributeDefinition, statusValue)
                statusValue[it.attributeDefinition.id]?.firstOrNull()?.domainItem?.geometry?.let { it1 ->
                    domainItemGeometry = runCatching { MapGeometry.parseJsonGeometry(it1) }.getOrNull()
                }
            }
        }
        // Only the first position metadata field is set, and only when a child geometry was
        // parsed. Its center, in the geometry's spatial reference, becomes point position
        // metadata. A null from MapGeometry.create leaves the field holding null.
        topLevel.values.firstOrNull { it.fieldType == FieldTypePositionMetaData }?.attributeDefinition?.let { attributeDefinition ->
            domainItemGeometry?.let {
                val mapGeometry = MapGeometry.create(
                    mapHelperInterface.getCenterForGeometry(it),
                    it.spatialReference,
                )
                val value = mapGeometry?.toPositionMetaDataOfPointType()
                topLevel[attributeDefinition.columnName] = CustomFieldData(attributeDefinition, value)
            }
        }

        return topLevel
    }

    override fun getFormDefinitionById(formDefinitionId: String): FormDefinition? {
        val formDefinition: FormDefinition? = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.formDefinitionQueries.getById(formDefinitionId))
        return formDefinition
    }

    override fun getDomainItemTypeById(domainitemtypeId: String): DomainItemType? {
        val domainItemType: DomainItemType? = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemTypeQueries.getById(domainitemtypeId))
        return domainItemType
    }

    /**
     * Callers in this class pass a type's domain_item_classification_id here.
     */
    override fun getDomainItemClassificationById(domainItemTypeId: String): DomainItemClassification? {
        val labels: DomainItemClassification? = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemClassificationQueries.findById(domainItemTypeId))
        return labels
    }

    /**
     * Runs the query on Dispatchers.IO. A null requiresUserAction is queried as true, so an item
     * without the flag matches as if the flag were set.
     */
    override suspend fun getFormDefinitionByDomainItemStatusAndTypeId(
        domainItemStatusId: String?,
        domainItemTypeId: String,
        requiresUserAction: Boolean?,
    ): FormDefinition? {
        return withContext(Dispatchers.IO) {
            DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(domainItemStatusId, domainItemTypeId, requiresUserAction ?: true))
        }
    }

    /**
     * Returns null for a null item. Items whose relateditemtype starts with
     * GIS_ASSET_DOMAIN_ITEM_PREFIX become CHILDDOMAINITEM features labelled by displaytype and
     * displayname. All others become DOMAINITEM features labelled by the cached type description
     * (falling back to the type id) and by externalid. Both kinds use internalid as the id and
     * mark status "DRAFT" as a draft.
     */
    override fun convertDomainItemDataToFeatureItem(domainItemData: DomainItemData?, layerName: String?): FeatureItem? {
        return domainItemData?.let {
            val relatedItemType = domainItemData.relateditemtype
            val mapGeometry = if (domainItemData.geometry != null) MapGeometry.parseJsonGeometry(domainItemData.geometry) else null
            val draft = domainItemData.status == "DRAFT"
            if (relatedItemType?.startsWith(GIS_ASSET_DOMAIN_ITEM_PREFIX) == true) {
                FeatureItem(
                    domainItemData.internalid.toString(),
                    layerName,
                    description = domainItemData.displaytype,
                    displayValue = domainItemData.displayname ?: "",
                    mapGeometry = mapGeometry,
                    featureType = FeatureType.CHILDDOMAINITEM,
                    isDraft = draft,
                )
            } else {
                val domainItemTypeName = configCache.domainItemTypeCache[domainItemData.domainitemtype_id]?.description

                FeatureItem(
                    domainItemData.internalid.toString(),
                    layerName,
                    description = domainItemTypeName ?: domainItemData.domainitemtype_id,
                    displayValue = domainItemData.externalid ?: "",
                    mapGeometry = mapGeometry,
                    featureType = FeatureType.DOMAINITEM,
                    isDraft = draft,
                )
            }
        }
    }

    /**
     * Items for which isRelatedPelnetixAssetItem is true take the source-specific path. All other
     * items need a form definition, a type and a classification, and each missing one logs and
     * returns null. The card config JSON is decoded without a catch, so a decoding error reaches
     * the caller.
     */
    override suspend fun getChildDomainItemListItem(domainItem: DomainItemData): DomainItemListItem? {
        if (domainItem.isRelatedPelnetixAssetItem()) {
            return getPelnetixRelatedChildDomainItem(domainItem)
        } else {
            val formDefinition = getFormDefinitionByDomainItemStatusAndTypeId(domainItem.domainitemstatus_id, domainItem.domainitemtype_id, domainItem.requiresUserAction) ?: run {
                errorLog("DomainItemDataHelper.getChildDomainItemListItem: Could not find form definition for data: $domainItem")
                return null
            }
            val domainItemType = getDomainItemTypeById(domainItem.domainitemtype_id) ?: run {
                errorLog("DomainItemDataHelper.getChildDomainItemListItem: Could not find domain item type for data: $domainItem")
                return null
            }
            val domainItemClassification = getDomainItemClassificationById(domainItemType.domain_item_classification_id) ?: run {
                errorLog("DomainItemDataHelper.getChildDomainItemListItem: Could not find classification for data: $domainItem")
                return null
            }
            val cardConfig = formDefinition.card_config?.let {
                json.decodeFromString<CardConfig>(it)
            }

            val geometry = domainItem.geometry?.let {
                MapGeometry.parseJsonGeometry(it)
            }

            // The four text fields are left empty on this path; only the related-item path fills
            // them.
            return DomainItemListItem(
                domainItem.internalid,
                domainItem.externalid ?: "",
                "",
                "",
                "",
                "",
                domainItem.status == "DRAFT",
                domainItem.relateditemtype,
                domainItem.syncStatus == "UNSYNCED",
                domainItem.is_new,
                domainItem.domainitemtype_id,
                classificationId = domainItemType.domain_item_classification_id,
                classificationLabel = domainItemClassification.alias ?: "",
                classificationShortCode = domainItemClassification.shortCode ?: "",
                formDefinition = formDefinition,
                cardConfig = cardConfig,
                geometry = geometry,
                domainItem = domainItem,
            )
        }
    }

    /**
     * Produces one default per definition, keyed by columnName in input order, by parsing
     * defaultValueFiltered through the definition's baseAbstractType.
     */
    override fun getDefaultValues(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>,
    ): Map<String, Any?> {
        val values = LinkedHashMap<String, Any?>()
        // For work order types, the priority column never gets its definition's
        // defaultValueFiltered. It is set only from the per-type JSON, and it is left out of the
        // map when that JSON is blank, fails to parse, or has no entry for the type.
        val isPelnetixWorkOrderType = configCache.pelnetixDomainItemTypeSourceCache[domainItemTypeId] == PELNETIX_WORKORDER
        attributeDefinitions.forEach { attributeData ->
            if (isPelnetixWorkOrderType && attributeData.columnName == "priority") {
                // The default priority of a Pelnetix work order is looked up per domain item type in a JSON object
                if (!attributeData.parseValueRegex.isNullOrBlank()) {
                    val result = runCatching {
                        json.parseToJsonElement(attributeData.parseValueRegex!!).jsonObject.toMap()[domainItemTypeId]
                    }
                    result.exceptionOrNull()?.let { throwable ->
                        errorLog("Cannot set default priority value for pelnetix template", throwable)
                    }
                    result.getOrNull()?.let {
                        // Example: parseValueRegex {"typeA": 2} for type typeA stores "2". A
                        // non-primitive entry is stored as its JSON text.
                        values[attributeData.columnName] = (it as? JsonPrimitive)?.content ?: it.toString()
                    }
                }
                return@forEach
            }
            values[attributeData.columnName] = attributeData.baseAbstractType.fromStringJsonField(attributeData, attributeData.defaultValueFiltered)
        }
        return values
    }

    /**
     * Builds a list card for a related item whose source is PELNETIX_INSPECTION,
     * PELNETIX_WORKORDER or PELNETIX_SERVICEREQUEST. Any other source gives null, as does a
     * missing type, classification or form definition; only the missing form definition is logged.
     * The new flag is always false on this path.
     */
    private suspend fun getPelnetixRelatedChildDomainItem(domainItem: DomainItemData): DomainItemListItem? {
        val domainItemType = getDomainItemTypeById(domainItem.domainitemtype_id) ?: return null
        val formDefinition = getFormDefinitionByDomainItemStatusAndTypeId(domainItem.domainitemstatus_id, domainItem.domainitemtype_id, domainItem.requiresUserAction) ?: run {
            errorLog("DomainItemDataHelper.getPelnetixRelatedChildDomainItem: Could not find form definition for data: $domainItem")
            return null
        }
        val geometry = domainItem.geometry?.let {
            MapGeometry.parseJsonGeometry(it)
        }

        val classification = getDomainItemClassificationById(domainItemType.domain_item_classification_id) ?: return null

        // Asset details are shown only for a non-blank entityUid other than "0". Example:
        // entityUid "A1" with featureType "T" gives "A1 • T"; entityUid "0" gives no details.
        val assetDetails: String? = domainItem.get("entityUid")?.toString()
            ?.takeIf { it.isNotBlank() && it != "0" }
            ?.let { formatStrings(it, domainItem.get("featureType")?.toString()) }

        val cardConfig = formDefinition.card_config?.let {
            json.decodeFromString<CardConfig>(it)
        }

        return when (configCache.pelnetixDomainItemTypeSourceCache[domainItem.domainitemtype_id]) {
            PELNETIX_INSPECTION -> {
                // Inspections are described by link type name and inspTemplateName. The work order
                // and service request branches below use the description value instead, and each
                // branch reads status and priority with its own domain keys.
                val informationProvided = formatStrings(domainItem.linkType?.name, domainItem.get("inspTemplateName")?.toString())

                val statusAndPriority = getStatusAndPriorityText(domainItem, PELNETIX_INSPECTION_STATUS_DOMAIN_KEY, PELNETIX_INSPECTION_PRIORITY_DOMAIN_KEY)

                DomainItemListItem(
                    domainItem.internalid,
                    domainItem.externalid ?: "",
                    informationProvided,
                    assetDetails ?: "",
                    statusAndPriority,
                    "",
                    domainItem.status == "DRAFT",
                    domainItem.relateditemtype,
                    domainItem.syncStatus == "UNSYNCED",
                    false,
                    domainItem.domainitemtype_id,
                    classificationId = domainItemType.domain_item_classification_id,
                    classificationLabel = classification.alias ?: "",
                    classificationShortCode = classification.shortCode ?: "",
                    formDefinition = formDefinition,
                    cardConfig = cardConfig,
                    geometry = geometry,
                    domainItem = domainItem,
                )
            }

            PELNETIX_WORKORDER -> {
                val informationProvided = formatStrings(domainItem.linkType?.name, domainItem.get("description")?.toString())

                val statusAndPriority = getStatusAndPriorityText(domainItem, PELNETIX_WORKORDER_STATUS_DOMAIN_KEY, PELNETIX_WORKORDER_PRIORITY_DOMAIN_KEY)

                DomainItemListItem(
                    domainItem.internalid,
                    domainItem.externalid ?: "",
                    informationProvided,
                    assetDetails ?: "",
                    statusAndPriority,
                    "",
                    domainItem.status == "DRAFT",
                    domainItem.relateditemtype,
                    domainItem.syncStatus == "UNSYNCED",
                    false,
                    domainItem.domainitemtype_id,
                    classificationId = domainItemType.domain_item_classification_id,
                    classificationLabel = classification.alias ?: "",
                    classificationShortCode = classification.shortCode ?: "",
                    formDefinition = formDefinition,
                    cardConfig = cardConfig,
                    geometry = geometry,
                    domainItem = domainItem,
                )
            }

            PELNETIX_SERVICEREQUEST -> {
                val informationProvided = formatStrings(domainItem.linkType?.name, domainItem.get("description")?.toString())

                val statusAndPriority = getStatusAndPriorityText(domainItem, PELNETIX_SERVICE_REQUEST_STATUS_DOMAIN_KEY, PELNETIX_SERVICE_REQUEST_PRIORITY_DOMAIN_KEY)

                DomainItemListItem(
                    domainItem.internalid,
                    domainItem.externalid ?: "",
                    informationProvided,
                    assetDetails ?: "",
                    statusAndPriority,
                    "",
                    domainItem.status == "DRAFT",
                    domainItem.relateditemtype,
                    domainItem.syncStatus == "UNSYNCED",
                    false,
                    domainItem.domainitemtype_id,
                    classificationId = domainItemType.domain_item_classification_id,
                    classificationLabel = classification.alias ?: "",
                    classificationShortCode = classification.shortCode ?: "",
                    formDefinition = formDefinition,
                    cardConfig = cardConfig,
                    geometry = geometry,
                    domainItem = domainItem,
                )
            }

            else -> null
        }
    }

    /**
     * Reads the item's workOrderStatus and priority values for every source and matches them by id
     * against the domain value lists cached under the given keys. Example: status id "3" whose
     * entry has description "Open", with no priority match, gives "Open".
     */
    private fun getStatusAndPriorityText(domainItem: DomainItemData, statusKey: String, priorityKey: String): String {
        val status = configCache.domainValueByDomainNameCache[statusKey]?.let { list ->
            domainItem.get("workOrderStatus")?.toString()?.let { statusId ->
                list.find { it.id == statusId }?.description
            }
        }

        val priority = configCache.domainValueByDomainNameCache[priorityKey]?.let { list ->
            domainItem.get("priority")?.toString()?.let { priorityId ->
                list.find { it.id == priorityId }?.description
            }
        }

        return formatStrings(status, priority)
    }

    /**
     * Joins two optional texts with " • ", dropping a blank side. Examples: ("a", null) gives "a",
     * (null, "b") gives "b", ("a", "b") gives "a • b", and (null, null) gives "".
     */
    private fun formatStrings(text1: String?, text2: String?): String {
        return if (text2.isNullOrBlank()) {
            text1 ?: ""
        } else if (text1.isNullOrBlank()) {
            text2
        } else if (text1.isNotBlank() && text2.isNotBlank()) {
            "$text1 • $text2".trim()
        } else {
            ""
        }
    }

    /**
     * Reads the form value for one attribute. Columns that name a fixed DomainItemData property
     * return that field, and three reference-data properties return the matching domain value's
     * id. Every other column is read from the item's values through getJsonValue. A null item
     * gives null.
     */
    private fun getDomainItemFormValue(domainItem: DomainItemData?, attributeDefinition: AttributeDefinitionData): Any? {
        domainItem?.run {
            when (DomainItemUtil.Property.fromString(attributeDefinition.columnName)) {
                DomainItemUtil.Property.externalId -> return externalid
                DomainItemUtil.Property.organisationalUnit -> return organisationalunit_id
                DomainItemUtil.Property.workOrderType -> return domainitemtype_id
                DomainItemUtil.Property.workOrderStatus -> return domainitemstatus_id
                DomainItemUtil.Property.workOrderReason -> return domainitemreason_id
                DomainItemUtil.Property.workOrderPriority -> return domainitempriority_id
                DomainItemUtil.Property.creationDate -> return creationdate
                DomainItemUtil.Property.createdBy -> return createdbyuser_id
                DomainItemUtil.Property.lastUpdated -> return lastupdated
                DomainItemUtil.Property.lastUpdatedBy -> return lastupdatedbyuser_id
                DomainItemUtil.Property.assignedTo -> return assignedtouser_id
                DomainItemUtil.Property.notes -> return notes
                DomainItemUtil.Property.projectedStartDate -> return projectedstartdate
                DomainItemUtil.Property.projectedEndDate -> return projectedenddate
                DomainItemUtil.Property.address_address1 -> return address1
                DomainItemUtil.Property.address_address2 -> return address2
                DomainItemUtil.Property.address_address3 -> return address3
                DomainItemUtil.Property.address_address4 -> return address4
                DomainItemUtil.Property.address_address5 -> return address5
                DomainItemUtil.Property.address_address6 -> return address6
                DomainItemUtil.Property.address_city -> return city
                DomainItemUtil.Property.address_county -> return county
                DomainItemUtil.Property.address_state -> return state
                DomainItemUtil.Property.address_postCode -> return postcode
                DomainItemUtil.Property.displayName -> return displayname
                DomainItemUtil.Property.displayType -> return displaytype
                // These properties return the id of the reference-data entry found by getProperty
                // rather than the stored raw value. No match gives null.
                DomainItemUtil.Property.statusWithMode,
                DomainItemUtil.Property.timeZoneId,
                DomainItemUtil.Property.inspectionTemplate,
                -> return getProperty(this, DomainItemUtil.Property.fromString(attributeDefinition.columnName)!!.name, attributeDefinition)?.id
                else -> {
                    return getJsonValue(attributeDefinition, domainItem)
                }
            }
        }
        return null
    }

    /**
     * Raw value lookup used by getProperty. It covers fewer fixed properties than
     * getDomainItemFormValue, parses geometry into a MapGeometry, and reads any other name from
     * the item's values with get.
     */
    private fun getValue(domainItemData: DomainItemData, attributeName: String): Any? {
        val utilProperty = DomainItemUtil.Property.fromString(attributeName)
        when (utilProperty) {
            DomainItemUtil.Property.externalId -> return domainItemData.externalid
            DomainItemUtil.Property.organisationalUnit -> return domainItemData.organisationalunit_id
            DomainItemUtil.Property.workOrderType -> return domainItemData.domainitemtype_id
            DomainItemUtil.Property.workOrderStatus -> return domainItemData.domainitemstatus_id
            DomainItemUtil.Property.workOrderReason -> return domainItemData.domainitemreason_id
            DomainItemUtil.Property.workOrderPriority -> return domainItemData.domainitempriority_id
            DomainItemUtil.Property.createdBy -> return domainItemData.createdbyuser_id
            DomainItemUtil.Property.lastUpdatedBy -> return domainItemData.lastupdatedbyuser_id
            DomainItemUtil.Property.assignedTo -> return domainItemData.assignedtouser_id
            DomainItemUtil.Property.notes -> return domainItemData.notes
            DomainItemUtil.Property.projectedStartDate -> return domainItemData.projectedstartdate
            DomainItemUtil.Property.projectedEndDate -> return domainItemData.projectedenddate
            DomainItemUtil.Property.displayName -> return domainItemData.displayname
            DomainItemUtil.Property.displayType -> return domainItemData.displaytype
            DomainItemUtil.Property.geometry -> {
                return domainItemData.geometry?.let {
                    MapGeometry.parseJsonGeometry(it)
                }
            }
            else -> return domainItemData.get(attributeName)
        }
    }

    /**
     * Maps "true" or "false" in any letter case to a Boolean, and the strings "1" and "0" to true
     * and false. Everything else gives null, including the numbers 1 and 0, which are not equal to
     * the strings.
     */
    private fun getBooleanValue(value: Any?): Boolean? {
        var result: Boolean? = null
        if (value is String && (value.equals("true", true) || value.equals("false", true))) {
            result = value.toBoolean()
        } else if ("1" == value) {
            result = true
        } else if ("0" == value) {
            result = false
        }
        return result
    }

    /**
     * Converts a value stored in the item's values. Strings are parsed by the attribute's
     * baseAbstractType, and JSON elements are converted with getValueWithNullCheck. Other types
     * are returned as they are, with a log entry when baseAbstractType.valid rejects them. A
     * missing key gives null.
     */
    private fun getJsonValue(attributeDefinition: AttributeDefinitionData, domainItemData: DomainItemData?): Any? {
        return domainItemData?.get(attributeDefinition.columnName)?.let { workOrderValue ->
            when (workOrderValue) {
                is String -> {
                    workOrderValue.let { attributeDefinition.baseAbstractType.fromStringJsonField(attributeDefinition, it) }
                }
                is JsonElement -> {
                    attributeDefinition.baseAbstractType.getValueWithNullCheck(attributeDefinition, workOrderValue, false)
                }
                else -> {
                    if (!attributeDefinition.baseAbstractType.valid(workOrderValue)) {
                        errorLog(
                            "Unexpected type for value of work order field: " + attributeDefinition.columnName +
                                " expected String (we store all values as Strings internally in sqlite) found type: " + workOrderValue,
                        )
                    }
                    workOrderValue
                }
            }
        }
    }

    /**
     * Prefix and class name constants, plus helpers that read and write a DomainItem's
     * values_json.
     */
    companion object {
        const val UnityDomainItemPrefix = "UnityDomainItem"
        const val FormItemPrefix = "UnityForm"
        const val ExternalDomainItemPrefix = "Classification"
        /**
         * convertDomainItemDataToFeatureItem treats relateditemtype values starting with this
         * prefix as child features.
         */
        const val GIS_ASSET_DOMAIN_ITEM_PREFIX = "GeoServices"
        const val PARENT_AUDIT_REFERENCE_CLASS = "WorkOrder"
        const val CHILD_AUDIT_REFERENCE_CLASS = "ChildWorkOrder"

        /**
         * Extension helpers on the DomainItem row that delegate to getValueForKey and
         * setValueForKey on its values_json.
         */
        fun DomainItem.get(key: String?) = getValueForKey(key, values_json)
        fun DomainItem.set(key: String?, value: Any?) = setValueForKey(key, value, values_json)

        /**
         * Unwraps JSON primitives in a fixed order: strings give their content, then numbers are
         * tried as Long, Int, Double and Float, then Boolean. Example: 42 gives 42L, 2.5 gives
         * 2.5, true gives true, and "7" in quotes gives the String "7". JSON null, objects and
         * arrays are returned as elements. A missing key or null valuesJson gives null.
         */
        fun getValueForKey(key: String?, valuesJson: ValuesJson?): Any? {
            val valuesMap = valuesJson?.valuesMap
            val result = valuesMap?.get(key)
            return when (result) {
                is JsonPrimitive -> {
                    when {
                        result.isString -> result.content
                        result.longOrNull != null -> result.longOrNull
                        result.intOrNull != null -> result.intOrNull
                        result.doubleOrNull != null -> result.doubleOrNull
                        result.floatOrNull != null -> result.floatOrNull
                        result.booleanOrNull != null -> result.booleanOrNull
                        else -> result
                    }
                }
                else -> {
                    valuesMap?.get(key)
                }
            }
        }

        /**
         * Encodes the value as a JsonElement and puts it under key. JsonElements are kept, the
         * listed primitive types are encoded directly, and any other object is stored as its
         * toString text. A null value writes nothing, so an existing entry is neither cleared nor
         * removed. Nothing is written when valuesJson or its valuesMap is null.
         */
        fun setValueForKey(key: String?, value: Any?, valuesJson: ValuesJson?) {
            value?.let {
                val jsonElement = when (it) {
                    is JsonElement -> {
                        it
                    }
                    is String -> {
                        Json.encodeToJsonElement(it)
                    }
                    is Int -> {
                        Json.encodeToJsonElement(it)
                    }
                    is Float -> {
                        Json.encodeToJsonElement(it)
                    }
                    is Double -> {
                        Json.encodeToJsonElement(it)
                    }
                    is Boolean -> {
                        Json.encodeToJsonElement(it)
                    }
                    is Long -> {
                        Json.encodeToJsonElement(it)
                    }
                    else -> {
                        Json.encodeToJsonElement(it.toString())
                    }
                }
                valuesJson?.valuesMap?.put(key, jsonElement)
            }
        }
    }
}
