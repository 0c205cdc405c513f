/*
 * Turns stored domain items into form field values and list rows, using attribute definitions
 * cached per form definition. A form definition is found from an item's status id, type id and
 * user-action flag, and its id keys the attribute definition cache. Each attribute then becomes a
 * CustomFieldData through getDomainItemFormValue, which reads fixed columns for known properties
 * and otherwise reads the item's values JSON. New items take defaults first, then template rows
 * picked by the type's Pelnetix source, then related and child item links. The companion reads and
 * writes single keys of the values JSON.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.toPositionMetaDataOfPointType
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.util.toMap
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.content
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import tables.DomainItem
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

/**
 * The three constructor collaborators and the injected config database are the only state; every
 * method reads them and none keeps results between calls.
 */
class DomainItemDataHelper(
    private val configCache: ConfigCacheInterface,
    private val mapHelperInterface: MapHelperInterface,
    private val workOrderTasks: WorkOrderTasksInterface
) : DomainItemDataHelperInterface,
    DbClient {

    /**
     * Source of form definitions, domain item types, classifications, template rows and storeroom
     * stock; it is obtained through the injectDB delegate, not passed in the constructor.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Returns null in several cases: the values map is null or empty, no form definition is found,
     * every value is filtered out, or serialization throws. For example, with values {a:1,
     * kids:[…]}, where "kids" is defined as a domain-items field, the result is the JSON text
     * {"a":1}.
     */
    override suspend fun getValuesAsJsonString(data: DomainItemData): String? {
        val tmpValues = data.valuesMap;
        if (tmpValues == null || tmpValues.isEmpty()) {
            return null;
        }

        try {
            val definition = getFormDefinitionByDomainItemStatusAndTypeId(
                data.domainitemstatus_id,
                data.domainitemtype_id,
                data.requiresUserAction
            )
            // The form definition id keys the attribute definition cache. A form with nothing
            // cached gets an empty map, so no value is filtered out.
            definition?.get_id()?.let { formDefinitionId ->
                val attributeDefinitionMap =
                    configCache.getFormDefinitionAttributeDefinitionsCache()[formDefinitionId]
                        ?: mapOf()

                val filteredValues: MutableMap<String, JsonElement> = mutableMapOf()

                // Entries with a null key are dropped. Keys with no attribute definition in this
                // form are kept unchanged.
                tmpValues.forEach { (key, value) ->
                    if (key != null) {
                        val attributeDefinition = attributeDefinitionMap[key]
                        // Don't serialize it if it's a domain item type of field.
                        if (!(attributeDefinition != null && attributeDefinition.fieldType == FieldType.FieldTypeDomainItems)) {
                            filteredValues[key] = value as JsonElement
                        }
                    }
                }

                return if (filteredValues.isNotEmpty()) {
                    // Encodes with the shared json instance from the util package as a
                    // String-to-JsonElement map.
                    json.encodeToString(MapSerializer(String.serializer(), JsonElement.serializer()), filteredValues.toMap())
                } else null
            } ?: errorLog("DomainItemDataHelper, getValuesAsJsonString: Could not find form definition for data: $data")
        } catch (e: Exception) {
            // Any exception is logged and control falls through to the final null return. Callers
            // cannot tell a failure apart from "nothing to serialize".
            errorLog("Failed to serialize work order values to JSON!!!"+e.message, e)
        }

        return null
    }

    /**
     * Finds the column's attribute definition in the cache for the given form. A column the form
     * does not define is logged and yields null, so callers skip it and do not get an empty field.
     */
    override fun getCustomFieldData(columnName: String, formDefinitionId: String, domainItem: DomainItemData?): CustomFieldData? {
        val attributeDefinitionMap =
            configCache.getFormDefinitionAttributeDefinitionsCache()[formDefinitionId] ?: mapOf()

        val attributeDefinition =
            attributeDefinitionMap[columnName]
                ?: kotlin.run {
                    errorLog("Unable to find attribute definition for columnName: $columnName")
                    return@getCustomFieldData null
                }

        return getCustomFieldData(attributeDefinition, domainItem)
    }

    /**
     * The value comes from the item's column or values JSON. JSON-typed fields are reshaped into
     * one map per child row. The configured default is used only when the built value is still
     * null and the item has a type id.
     */
    private fun getCustomFieldData(attributeDefinition:AttributeDefinitionData, domainItem: DomainItemData? ): CustomFieldData {
        var rawValue = getDomainItemFormValue(domainItem, attributeDefinition);
        if(attributeDefinition.fieldType == FieldType.FieldTypeJson) {
            // A raw value that is not an ArrayList becomes an empty list, so a JSON field always
            // holds a list of row maps, possibly empty.
            val childAttributeDatas = rawValue as? ArrayList<ChildAttributeData> ?: arrayListOf()
            rawValue = valueToNestedCustomFieldDatas(attributeDefinition, childAttributeDatas)
        }
        val customFieldData = CustomFieldData(attributeDefinition, rawValue)
        // Checks the value after CustomFieldData is built, so any change the constructor makes to
        // the raw value is taken into account.
        if (customFieldData.value == null && attributeDefinition.config?.setDefaultValueWhenNull == true) {
            customFieldData.value = domainItem?.domainitemtype_id?.let {
                // Reuses getDefaultValues with a single definition. The Pelnetix work-order
                // priority rule therefore also applies here.
                getDefaultValues(
                    it,
                    listOf(attributeDefinition)
                )[attributeDefinition.columnName]
            }
        }
        return customFieldData
    }

    /**
     * Rows whose parent has no children, or whose conversion returns null, are dropped. The output
     * can be shorter than the input.
     */
    private fun valueToNestedCustomFieldDatas(parentAttributeDefinition: AttributeDefinitionData, value: ArrayList<ChildAttributeData>): List<Map<String, CustomFieldData>> {
        return buildList {
            value.forEach {
                parentAttributeDefinition.children?.rawValuesToCustomFieldDatas(it)?.let { data -> add(data) }
            }
        }
    }

    /**
     * Returns null when the form's cache has no definition for the property. Otherwise it defers
     * to the private overload.
     */
    override fun getProperty(domainItemData: DomainItemData, propertyString: String, formDefinitionId: String): DomainValueData? {
        val attributeDefinitionMap =
            configCache.getFormDefinitionAttributeDefinitionsCache()[formDefinitionId] ?: mapOf()

        val attributeDefinitionData = attributeDefinitionMap[propertyString]
        return attributeDefinitionData?.run {
            getProperty(domainItemData, propertyString, this)
        }
    }

    /**
     * Looks up the item's value in the reference-data domain values. It returns null when there is
     * no reference table, the table has no values, or the item has no value. For
     * "FieldTypeInteger", the text "12" is looked up as 12L. Text that is not a number falls back
     * as follows: "1" is looked up as true, and "abc" is looked up as "abc".
     */
    private fun getProperty(
        domainItemData: DomainItemData,
        propertyString: String,
        attributeDefinition: AttributeDefinitionData
    ): DomainValueData? {
        val referenceDataTable = attributeDefinition.referenceDataTable
        if (referenceDataTable.isNullOrEmpty()) {
            return null
        }

        val domainValues = configCache.queryDomainValues(referenceDataTable)
        if (domainValues.isEmpty()) {
            return null
        }

        val value = getValue(domainItemData, propertyString) ?: return null

        try {
            if (attributeDefinition.originalType == "FieldTypeInteger") {
                val propertyValue = value.toString().toLong()
                // Returns the lookup result even when it is null. Integer-typed fields never try
                // the boolean or raw-value keys unless parsing throws.
                return domainValues.get(propertyValue)
            }
        } catch (nfe: NumberFormatException){
            // A failed Long parse uses the same key rule as non-integer fields: the boolean
            // reading if there is one, else the raw value.
            return domainValues[getBooleanValue(value)?: value]
        }

        return domainValues[getBooleanValue(value)?: value]
    }

    /**
     * Only top-level definitions are used, those with no parent and no parentId; child definitions
     * are built inside their JSON parent. A null item searches with type id "". With no form
     * definition the result is empty and a log entry is written.
     */
    override suspend fun getDomainItemFormAttributes(domainItem: DomainItemData?, attributeDefinitions: Collection<AttributeDefinitionData>): Map<String, CustomFieldData> {
        val attributes: MutableMap<String, CustomFieldData> = mutableMapOf()

        val definition = getFormDefinitionByDomainItemStatusAndTypeId(
            domainItem?.domainitemstatus_id,
            domainItem?.domainitemtype_id ?: "",
            domainItem?.requiresUserAction
        )
        definition?.let { formDefinition ->
            attributeDefinitions.filter { it.parent == null && it.parentId == null }.forEach { attributeDefinition ->
                getCustomFieldData(columnName = attributeDefinition.columnName, formDefinitionId = formDefinition.get_id(), domainItem = domainItem)?.let {
                    attributes[attributeDefinition.columnName] = it
                }
            }
        } ?: errorLog("DomainItemDataHelper.getDomainItemFormAttributes: Could not find form definition for data: $domainItem")

        return attributes
    }
    /**
     * Builds values for a form that has no saved item yet. The steps run in order and later steps
     * overwrite earlier ones: defaults or the empty item's values, then template values picked by
     * Pelnetix source, then the work order type, then the related item link, and finally child
     * item lists with geometry.
     */
    override fun getNewDomainItemFormAttributes(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>,
        defaultValues: Map<String, Any?>,
        emptyDomainItem: DomainItemData,
        childAssetDomainItems: Map<String, List<DomainItemDisplayItem>>,
        relatedDomainItem: DomainItemDisplayItem?
    ): Map<String, CustomFieldData> {
        val attributes: MutableMap<String, CustomFieldData> = mutableMapOf()

        attributeDefinitions.forEach { attributeDefinition ->
            // If the default values didn't define a value for this attribute/column then try to get one from the domain item
            var value = defaultValues[attributeDefinition.columnName]
            // A null value or an empty string counts as "no default", so the empty item's own
            // value is used instead.
            if (value == null || (value is String && value.isEmpty())) {
                // Template tasks must be written onto the empty item before getDomainItemFormValue
                // reads it. If these two steps swap, the tasks field reads no template tasks.
                if (attributeDefinition.columnName == "cw_tasks_json") {
                    workOrderTasks.setWorkOrderTemplateTask(
                        emptyDomainItem,
                        domainItemTypeId
                    )
                }

                value = getDomainItemFormValue(emptyDomainItem, attributeDefinition)
            }

            val customFieldData = CustomFieldData(attributeDefinition = attributeDefinition, value = value)

            attributes[attributeDefinition.columnName] = customFieldData
        }

        // A type with no cached source matches no branch, so no template values are applied.
        val pelnetixTypeSource = configCache.getPelnetixDomainItemTypeSourceCache()[domainItemTypeId]
        if (pelnetixTypeSource == PelnetixDomainItemSource.PELNETIX_CASE) {
            // The template is queried only when the form has a caseTypeId field. A missing
            // template row leaves the field's existing value.
            attributes["caseTypeId"]?.let { caseTypeCustomField ->
                val template = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWBusinessCaseLabelQueries.findByDomainItemTypeId(domainItemTypeId))
                template?.let {
                    caseTypeCustomField.value = template.caseTypeId
                }
            }
        } else if (pelnetixTypeSource == PelnetixDomainItemSource.PELNETIX_INSPECTION) {
            attributes["inspectionTemplate"]?.let { inspectionTemplateField ->
                val template =
                    DatabaseUtil.safeExecuteAsOneOrNull(
                        configDatabase.cWInspectionTemplateQueries.findByDomainItemTypeId(domainItemTypeId)
                    )
                template?.let {
                    inspectionTemplateField.value = template.inspTemplateId
                }
            }
        } else if (pelnetixTypeSource == PelnetixDomainItemSource.PELNETIX_WORKORDER) {
            // The work order template is fetched once and feeds applyToEntity, the custom field
            // category and the instructions.
            val template = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cW_WOTemplateBaseQueries.findByWorkOrderTypeId(domainItemTypeId))
            attributes["applyToEntity"]?.let { applyToEntityField ->
                template?.let {
                    applyToEntityField.value = template.applyToEntity
                }
            }
            template?.let {
                attributes["woCustFieldCatId"]?.let { customFieldsCategoryField ->
                    customFieldsCategoryField.value = template.woCustomFieldCatId
                }

                attributes["instruction"]?.let { instructionField ->
                    instructionField.value = template.instructions
                }
            }

            // The field key is the localized text of a string resource. Stock is loaded only when
            // that field is a stock-items field, and every storeroom stock row becomes one
            // StoreroomStock.
            attributes[text(SharedRes.strings.storeroom_stock_invisible_column)]?.let { storeroomStockField ->
                if (storeroomStockField.fieldType == FieldType.FieldTypeStockItems) {
                    val storeRoomStock = configDatabase.storeroomStockQueries.selectAll().executeAsList()
                    val stocks = storeRoomStock.map {
                        com.welvavex.data.repository.attributedefinition.attributeType.StoreroomStock(it.materialSid, it.stockOnHand, it.storeroom)
                    }
                    storeroomStockField.value = stocks
                }
            }
        } else if (pelnetixTypeSource == PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST) {
            // Service request templates fill applyToEntity and the request custom field category,
            // each only when the form has that field.
            val template = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWServiceRequestTemplateQueries.findByDomainItemTypeId(domainItemTypeId))
            attributes["applyToEntity"]?.let { applyToEntityField ->
                template?.let {
                    applyToEntityField.value = template.applyToEntity
                }
            }
            template?.let {
                attributes["reqCustFieldCatId"]?.let { customFieldsCategoryField ->
                    customFieldsCategoryField.value = template.reqCustFieldCatId
                }

            }
        }

        // The work order type field is always set to the type being created. This overrides any
        // default or template value, whatever the source.
        attributes[DomainItemUtil.Property.workOrderType.name]?.let { workOrderTypeField ->
            workOrderTypeField.value = domainItemTypeId
        }

        // The related item's own type source picks the column that receives it. For example, a
        // related work order fills "cw_workorders" with {thatFieldDefinitionId:
        // [relatedDomainItem]}. A related type with no cached source links nothing.
        relatedDomainItem?.domainItem?.let { domainItem ->
            configCache.getPelnetixDomainItemTypeSourceCache()[domainItem.domainitemtype_id]?.let { source ->
                val relatedAttributeColumnName = when (source) {
                    PelnetixDomainItemSource.PELNETIX_CASE -> "cw_cases"
                    PelnetixDomainItemSource.PELNETIX_CASE_TASK -> "cw_case_tasks"
                    PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION -> "cw_case_violations"
                    PelnetixDomainItemSource.PELNETIX_INSPECTION -> "cw_inspections"
                    PelnetixDomainItemSource.PELNETIX_WORKORDER -> "cw_workorders"
                    PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> "cw_servicerequests"
                }
                attributes[relatedAttributeColumnName]?.let { relatedAssetItem ->
                    relatedAssetItem.value = mapOf(relatedAssetItem.attributeDefinition.id to listOf(relatedDomainItem))
                }
            }
        }

        // Both lookups run before the loop below replaces map entries. Only attribute definitions
        // are read from them afterwards, and those stay the same.
        val itemField = attributes.values.filter {
            it.fieldType == FieldType.FieldTypeDomainItems
        }
        val geoField = attributes.values.firstOrNull {
            it.fieldType == FieldType.FieldTypePositionMetaData
        }?.attributeDefinition

        // Sets child domain items value to the associated form attribute:
        var geoWkt: MapGeometry? = null
        itemField.forEach { domainItemField ->
            val domainItemMap = childAssetDomainItems.filter { childAssetEntry -> childAssetEntry.key == domainItemField.attributeDefinition.id }
            if (domainItemMap.isNotEmpty()) {
                attributes[domainItemField.attributeDefinition.columnName] =
                    CustomFieldData(attributeDefinition = domainItemField.attributeDefinition, value = domainItemMap)

                // Geometry comes from the first child of the field. A later field can overwrite
                // it, and a parse failure sets it back to null, so the last field whose first
                // child has geometry decides the result.
                domainItemMap[domainItemField.attributeDefinition.id]?.firstOrNull()?.domainItem?.geometry?.let { geo ->
                    geoWkt = runCatching { MapGeometry.parseJsonGeometry(geo) }.getOrNull()
                }
            }
        }

        // If a form type requires GIS data, then set it via this field
        if (geoField != null && geoWkt != null) {
            // Fills only the first position-metadata field, and only when some child geometry was
            // parsed, converting it to point-type position data.
            attributes[geoField.columnName] = CustomFieldData(attributeDefinition = geoField, value = geoWkt?.toPositionMetaDataOfPointType())
        }

        return attributes
    }

    override fun getFormDefinitionById(formDefinitionId: String): FormDefinition? {
        return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.formDefinitionQueries.getById(formDefinitionId))
    }

    override fun getDomainItemTypeById(domainitemtypeId: String): DomainItemType? {
        return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemTypeQueries.getById(domainitemtypeId))
    }

    /**
     * Called with a type's classification id. It returns the classification row or null.
     */
    override fun getDomainItemClassificationById(domainItemTypeId: String): DomainItemClassification? {
        return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemClassificationQueries.findById(domainItemTypeId))
    }

    /**
     * The query runs on Dispatchers.IO. A null requiresUserAction is treated as true, so a null
     * flag and a true flag find the same form definition.
     */
    override suspend fun getFormDefinitionByDomainItemStatusAndTypeId(
        domainItemStatusId: String?,
        domainItemTypeId: String,
        requiresUserAction: Boolean?
    ): FormDefinition? {
        return withContext(Dispatchers.IO) {
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                    domainItemStatusId, domainItemTypeId, requiresUserAction ?: true
                )
            )
        }
    }

    /***
     * Returns a domain item list item for display with known domain item type id.
     */
    override suspend fun getChildDomainItemListItem(domainItem: DomainItemData): DomainItemListItem? {
        // Related Pelnetix items take their own path, which fills in name, subtitle and status
        // text. Other items need a form definition, a type and a classification, and if any is
        // missing the result is null with a log.
        if(domainItem.isRelatedPelnetixAssetItem()) {
            // This path also returns null when the type's source is not service request, work
            // order or inspection.
            return getPelnetixRelatedChildDomainItem(domainItem)
        }

        val formDefinition = getFormDefinitionByDomainItemStatusAndTypeId(domainItem.domainitemstatus_id, domainItem.domainitemtype_id, domainItem.requiresUserAction, )
            ?: kotlin.run {
                errorLog("DomainItemDataHelper.getChildDomainItemListItem: Could not find form definition for data: $domainItem")
                return null
            }
        val domainItemType = getDomainItemTypeById(domainItem.domainitemtype_id)
            ?: kotlin.run {
                errorLog("DomainItemDataHelper.getChildDomainItemListItem: Could not find domain item type for data: $domainItem")
                return null
            }
        val classification = getDomainItemClassificationById(domainItemType.domain_item_classification_id)
            ?: kotlin.run {
                errorLog("DomainItemDataHelper.getChildDomainItemListItem: Could not find classification for data: $domainItem")
                return null
            }

        // Decoding errors in card_config are not caught here and reach the caller.
        val cardConfig = formDefinition.card_config?.let {
            json.decodeFromString<CardConfig>(
                it
            )
        }
        val mapGeometry = domainItem.geometry?.let {
            MapGeometry.parseJsonGeometry(it)
        }
        // Items on the non-Pelnetix path get an empty name, subtitle, description and notes. Draft
        // and unsynced flags come from exact string matches on status and syncStatus.
        return DomainItemListItem(
            id = domainItem.internalid,
            externalId = domainItem.externalid?:"",
            name = "",
            subTitle = "",
            description = "",
            notes = "",
            isDraft = domainItem.status == "DRAFT",
            locationName = domainItem.relateditemtype,
            isUnSynced = domainItem.syncStatus == "UNSYNCED",
            isNew = domainItem.is_new,
            domainItemTypeId = domainItem.domainitemtype_id,
            classificationID = domainItemType.domain_item_classification_id,
            classificationName = classification.alias?:"",
            classificationCode = classification.shortCode?:"",
            formDefinition = formDefinition,
            cardConfig = cardConfig,
            mapGeometry = mapGeometry,
            domainItemData = domainItem
        )
    }

    /**
     * Produces a columnName-to-default map for the given definitions. Every definition puts an
     * entry, even a null one, except the Pelnetix work-order priority column, which puts an entry
     * only when its per-type default is found.
     */
    override fun getDefaultValues(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<String, Any?> {
        val isPelnetixWorkOrderType =
            configCache.getPelnetixDomainItemTypeSourceCache()[domainItemTypeId] == PelnetixDomainItemSource.PELNETIX_WORKORDER
        return buildMap {
            attributeDefinitions.forEach { attributeData ->
                if (isPelnetixWorkOrderType && attributeData.columnName == "priority") {
                    // The parse value regex holds a JSON object of default priorities keyed by domain item type id
                    if (!attributeData.parseValueRegex.isNullOrBlank()) {
                        runCatching {
                            // For example, with parseValueRegex {"T1":"3","T2":5} and type T2, the
                            // element 5 is found and stored as the text "5". A missing type id
                            // stores nothing, and bad JSON is logged.
                            json.parseToJsonElement(attributeData.parseValueRegex!!).jsonObject.toMap()[domainItemTypeId]
                        }.onFailure {
                            errorLog("Cannot set default priority value for pelnetix template", it)
                        }.getOrNull()?.let {
                            // Primitives are stored by their content, so a quoted "3" becomes 3
                            // without quotes. Objects and arrays are stored as their JSON text.
                            put(attributeData.columnName, (it as? JsonPrimitive)?.content ?: it.toString())
                        }
                    }
                    // Skips the generic default for this column even when parseValueRegex is
                    // blank, so the column gets no entry at all.
                    return@forEach
                }
                // The type's string parser turns the filtered default text into the field's value
                // type.
                val defaultValue = attributeData.baseAbstractType.fromStringJsonField(attributeData, attributeData.defaultValueFiltered)
                put(attributeData.columnName, defaultValue)
            }
        }
    }

    /**
     * Returns null when the type, form definition or classification is missing, or when the source
     * is not one of the three handled here. Each of these list items is marked as not new.
     */
    private suspend fun getPelnetixRelatedChildDomainItem(domainItem: DomainItemData): DomainItemListItem? {
        val domainItemType = getDomainItemTypeById(domainItem.domainitemtype_id)?: return null
        val formDefinition = getFormDefinitionByDomainItemStatusAndTypeId(
            domainItemStatusId = domainItem.domainitemstatus_id,
            domainItem.domainitemtype_id,
            domainItem.requiresUserAction
        )
        if(formDefinition == null) {
            errorLog("DomainItemDataHelper.getPelnetixRelatedChildDomainItem: Could not find form definition for data: $domainItem")
            return null
        }

        val mapGeometry = domainItem.geometry?.let {
            MapGeometry.parseJsonGeometry(it)
        }
        val classification = getDomainItemClassificationById(domainItemType.domain_item_classification_id)?: return null
        // entityUid comes from values JSON, where whole numbers come back as Long, so 42 becomes
        // "42".
        val entityId: String? = domainItem.get("entityUid")?.toString()
        // A blank id or "0" means no linked asset and the subtitle is left empty. For example, 42
        // with featureType "Hydrant" gives "42 • Hydrant".
        val assetDetail: String? = if (entityId.isNullOrBlank() || entityId == "0") null else {
            entityId.formatStrings(domainItem.get("featureType")?.toString())
        }
        val cardConfig = formDefinition.card_config?.let {
            json.decodeFromString<CardConfig>(it)
        }

        return when(configCache.getPelnetixDomainItemTypeSourceCache()[domainItem.domainitemtype_id]) {
            PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                // The name joins the link type name and the description, so "Pothole" and "Fix
                // road" give "Pothole • Fix road".
                val name = domainItem.linkType?.name.formatStrings(domainItem.get("description")?.toString())
                // Status and priority descriptions are looked up in two named domains. This case
                // uses a different priority domain name from the other two.
                val status = getStatusAndPriorityText(domainItem, "city_works_service_request_status", "cw_ct_apriorit")

                DomainItemListItem(
                    id = domainItem.internalid,
                    externalId = domainItem.externalid?:"",
                    name = name,
                    subTitle = assetDetail ?: "",
                    description = status,
                    notes = "",
                    isDraft = domainItem.status == "DRAFT",
                    locationName = domainItem.relateditemtype,
                    isUnSynced = domainItem.syncStatus == "UNSYNCED",
                    isNew = false,
                    domainItemTypeId = domainItem.domainitemtype_id,
                    classificationID = domainItemType.domain_item_classification_id,
                    classificationName = classification.alias?:"",
                    classificationCode = classification.shortCode?:"",
                    formDefinition = formDefinition,
                    cardConfig = cardConfig,
                    mapGeometry = mapGeometry,
                    domainItemData = domainItem
                )
            }
            PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                val name = domainItem.linkType?.name.formatStrings(domainItem.get("description")?.toString())
                val status = getStatusAndPriorityText(domainItem, "city_works_workorder_status", "city_works_workorder_priority")

                DomainItemListItem(
                    id = domainItem.internalid,
                    externalId = domainItem.externalid?:"",
                    name = name,
                    subTitle = assetDetail ?: "",
                    description = status,
                    notes = "",
                    isDraft = domainItem.status == "DRAFT",
                    locationName = domainItem.relateditemtype,
                    isUnSynced = domainItem.syncStatus == "UNSYNCED",
                    isNew = false,
                    domainItemTypeId = domainItem.domainitemtype_id,
                    classificationID = domainItemType.domain_item_classification_id,
                    classificationName = classification.alias?:"",
                    classificationCode = classification.shortCode?:"",
                    formDefinition = formDefinition,
                    cardConfig = cardConfig,
                    mapGeometry = mapGeometry,
                    domainItemData = domainItem
                )
            }
            PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                // Inspections take their description from the template name, not from
                // "description".
                val name = domainItem.linkType?.name.formatStrings(domainItem.get("inspTemplateName")?.toString())
                val status = getStatusAndPriorityText(domainItem, "city_works_inspection_status", "city_works_inspection_priority")

                DomainItemListItem(
                    id = domainItem.internalid,
                    externalId = domainItem.externalid?:"",
                    name = name,
                    subTitle = assetDetail ?: "",
                    description = status,
                    notes = "",
                    isDraft = domainItem.status == "DRAFT",
                    locationName = domainItem.relateditemtype,
                    isUnSynced = domainItem.syncStatus == "UNSYNCED",
                    isNew = false,
                    domainItemTypeId = domainItem.domainitemtype_id,
                    classificationID = domainItemType.domain_item_classification_id,
                    classificationName = classification.alias?:"",
                    classificationCode = classification.shortCode?:"",
                    formDefinition = formDefinition,
                    cardConfig = cardConfig,
                    mapGeometry = mapGeometry,
                    domainItemData = domainItem
                )
            }
            else -> null
        }
    }

    /**
     * Matches the item's status and priority values, as text, against domain value ids and joins
     * their descriptions. For example, status "Open" with no priority match gives "Open", and with
     * none found at all it gives "".
     */
    private fun getStatusAndPriorityText(domainItem: DomainItemData, statusKey: String, priorityKey: String): String {
        val status = configCache.getDomainValueByDomainNameCache()[statusKey]?.firstOrNull{
            it.id == domainItem.get("status")?.toString()
        }?.description

        val priority = configCache.getDomainValueByDomainNameCache()[priorityKey]?.firstOrNull{
            it.id == domainItem.get("priority")?.toString()
        }?.description
        return status.formatStrings(priority)
    }
    /**
     * Joins two parts with a bullet when both are non-blank, otherwise returns whichever exists.
     * Examples: ("A", " ") gives "A", (null, "B") gives "B", (null, null) gives "". If the other
     * part is blank, the receiver is returned as is, even when it is itself blank.
     */
    private fun String?.formatStrings(other: String?): String {
        return when {
            other.isNullOrBlank() -> {
                this ?: ""
            }

            this.isNullOrBlank() -> {
                other ?: ""
            }

            else -> {
                (this + " " + '\u2022' + " " + other).trim()
            }
        }
    }

    /** Get form's field value, used to display form. */
    private fun getDomainItemFormValue(domainItem: DomainItemData?, attributeDefinition: AttributeDefinitionData) : Any? {
        // A null item has no values, so every field starts empty.
        if (domainItem == null) return null
        // Known properties read fixed columns. Status-with-mode, time zone and inspection template
        // resolve to a domain value id through reference data. Every other column is read from
        // values JSON.
        val property = DomainItemUtil.Property.fromString(attributeDefinition.columnName)
        return when (property) {
            DomainItemUtil.Property.geometry -> domainItem.geometry?.let { MapGeometry.parseJsonGeometry(it) }
            DomainItemUtil.Property.externalId -> domainItem.externalid
            DomainItemUtil.Property.organisationalUnit -> domainItem.organisationalunit_id
            DomainItemUtil.Property.workOrderType -> domainItem.domainitemtype_id
            DomainItemUtil.Property.workOrderStatus -> domainItem.domainitemstatus_id
            DomainItemUtil.Property.workOrderReason -> domainItem.domainitemreason_id
            DomainItemUtil.Property.workOrderPriority -> domainItem.domainitempriority_id
            DomainItemUtil.Property.creationDate -> domainItem.creationdate
            DomainItemUtil.Property.createdBy -> domainItem.createdbyuser_id
            DomainItemUtil.Property.lastUpdated -> domainItem.lastupdated
            DomainItemUtil.Property.lastUpdatedBy -> domainItem.lastupdatedbyuser_id
            DomainItemUtil.Property.assignedTo -> domainItem.assignedtouser_id
            DomainItemUtil.Property.notes -> domainItem.notes
            DomainItemUtil.Property.projectedStartDate -> domainItem.projectedstartdate
            DomainItemUtil.Property.projectedEndDate -> domainItem.projectedenddate
            DomainItemUtil.Property.address_address1 -> domainItem.address1
            DomainItemUtil.Property.address_address2 -> domainItem.address2
            DomainItemUtil.Property.address_address3 -> domainItem.address3
            DomainItemUtil.Property.address_address4 -> domainItem.address4
            DomainItemUtil.Property.address_address5 -> domainItem.address5
            DomainItemUtil.Property.address_address6 -> domainItem.address6
            DomainItemUtil.Property.address_city -> domainItem.city
            DomainItemUtil.Property.address_county -> domainItem.county
            DomainItemUtil.Property.address_state -> domainItem.state
            DomainItemUtil.Property.address_postCode -> domainItem.postcode
            DomainItemUtil.Property.displayName -> domainItem.displayname
            DomainItemUtil.Property.displayType -> domainItem.displaytype
            DomainItemUtil.Property.statusWithMode -> getProperty(domainItem, property.name, attributeDefinition)?.id
            DomainItemUtil.Property.timeZoneId -> getProperty(domainItem, property.name, attributeDefinition)?.id
            DomainItemUtil.Property.inspectionTemplate -> getProperty(domainItem, property.name, attributeDefinition)?.id
            else -> {
                getJsonValue(attributeDefinition, domainItem)
            }
        }
    }

    companion object {
        const val CHILD_AUDIT_REFERENCE_CLASS = "ChildWorkOrder"
        const val PARENT_AUDIT_REFERENCE_CLASS = "WorkOrder"
        const val ExternalDomainItemPrefix = "Classification"
        const val GIS_ASSET_DOMAIN_ITEM_PREFIX = "GeoServices"
        const val FormItemPrefix = "UnityForm"
        const val UnityDomainItemPrefix = "UnityDomainItem"

        /**
         * Get value for key and casting it to the correct format when needed on primitives.
         */
        fun getValueForKey(key: String?, valuesJson: ValuesJson?): Any? {
            return (valuesJson?.valuesMap?.get(key)?.let {
                when (it) {
                    is JsonPrimitive -> {
                        when {
                            it.isString -> it.content
                            it.longOrNull != null -> it.long
                            it.intOrNull != null -> it.int
                            it.doubleOrNull != null -> it.double
                            it.floatOrNull != null -> it.float
                            it.booleanOrNull != null -> it.boolean
                            else -> it
                        }
                    }
                    else -> it
                }
            } ?: valuesJson?.valuesMap?.get(key))
        }

        /**
         * Set value on key. When you need to set a [JsonElement] directly you can pass it.
         */
        fun setValueForKey(key: String?, value: Any?, valuesJson: ValuesJson?) {
            // A null value is ignored, so an existing entry cannot be cleared this way. Any type
            // not listed is stored as a JSON string of its toString(), so a list becomes "[a, b]".
            // Nothing is written when the values JSON or its map is null.
            if (value == null) return
            val element = when (value) {
                is JsonElement ->  value
                is String ->  Json.encodeToJsonElement(String.Companion.serializer(), value)
                is Int ->  Json.encodeToJsonElement(Int.Companion.serializer(), value)
                is Float ->  Json.encodeToJsonElement(Float.Companion.serializer(), value)
                is Double ->  Json.encodeToJsonElement(Double.Companion.serializer(), value)
                is Boolean ->  Json.encodeToJsonElement(Boolean.Companion.serializer(), value)
                is Long ->  Json.encodeToJsonElement(Long.Companion.serializer(), value)
                else -> Json.encodeToJsonElement(String.serializer(), value.toString())
            }
            valuesJson?.valuesMap?.set(key, element)
        }

        // Shorthand for getValueForKey
        fun DomainItem.get(key: String?) = getValueForKey(key, values_json)

        // Shorthand for setValueForKey
        fun DomainItem.set(key: String?, value: Any?) = setValueForKey(key, value, values_json)
    }

    /**
     * Serves getProperty with a smaller property set than getDomainItemFormValue. Dates and
     * address parts fall through to values JSON here.
     */
    private fun getValue(domainItemData: DomainItemData, attributeName: String): Any? {
        val property = DomainItemUtil.Property.fromString(attributeName)
        return when (property) {
            DomainItemUtil.Property.geometry -> domainItemData.geometry?.let {
                MapGeometry.parseJsonGeometry(
                    it
                )
            }
            DomainItemUtil.Property.externalId -> domainItemData.externalid
            DomainItemUtil.Property.organisationalUnit -> domainItemData.organisationalunit_id
            DomainItemUtil.Property.workOrderType -> domainItemData.domainitemtype_id
            DomainItemUtil.Property.workOrderStatus -> domainItemData.domainitemstatus_id
            DomainItemUtil.Property.workOrderReason -> domainItemData.domainitemreason_id
            DomainItemUtil.Property.workOrderPriority -> domainItemData.domainitempriority_id
            DomainItemUtil.Property.createdBy -> domainItemData.createdbyuser_id
            DomainItemUtil.Property.lastUpdatedBy -> domainItemData.lastupdatedbyuser_id
            DomainItemUtil.Property.assignedTo -> domainItemData.assignedtouser_id
            DomainItemUtil.Property.notes -> domainItemData.notes
            DomainItemUtil.Property.projectedStartDate -> domainItemData.projectedstartdate
            DomainItemUtil.Property.projectedEndDate -> domainItemData.projectedenddate
            DomainItemUtil.Property.displayName -> domainItemData.displayname
            DomainItemUtil.Property.displayType -> domainItemData.displaytype
            else -> domainItemData.get(attributeName)
        }
    }

    /**
     * Reads "true" or "false" in any case, "1" as true and "0" as false. Any other string, and any
     * non-string such as Long 1, gives null.
     */
    private fun getBooleanValue(value: Any?): Boolean? {
        if (value is String) {
            if (value.equals("true", ignoreCase = true) || value.equals("false", ignoreCase = true)) {
                return value.toBoolean()
            }
            if ("1" == value) {
                return true
            } else if ("0" == value) {
                return false
            }
        }
        return null
    }

    private fun getJsonValue(attributeDefinition: AttributeDefinitionData, domainItemData: DomainItemData?) : Any? {
        // Because getValueForKey unwraps primitives, strings arrive here as String and numbers as
        // Long or Double. Only JSON null, arrays and objects remain JsonElements.
        val value = domainItemData?.get(attributeDefinition.columnName)

        return when (value) {
            is String -> {
                // Strings are parsed by the field type's string parser, the same one used for
                // defaults.
                attributeDefinition.baseAbstractType.fromStringJsonField(attributeDefinition, value as String?)
            }
            is JsonElement -> {
                attributeDefinition.baseAbstractType.getValueWithNullCheck(attributeDefinition, value, false)
            }
            else -> {
                // Values of other types are returned unchanged. A value the field type does not
                // accept is only logged, not dropped.
                if (value != null && !attributeDefinition.baseAbstractType.valid(value)) {
                    errorLog(
                        "Unexpected type for value of work order field: ${attributeDefinition.columnName} "
                                + "expected String (we store all values as Strings internally in sqlite) found type: ${value}"
                    )
                }
                value
            }
        }

    }
}
