/*
 * Fetches custom field categories and field definitions from the Pelnetix service, stores the
 * fields as CWCustomField rows in a config database, and adds matching attribute definitions and
 * relationships to the work order form and to each service request template form.
 * fetchAndPersistCustomFieldAttributes builds a map from category id to table name and passes it
 * to fetchCustomFields. fetchCustomFields picks the session or temp database, persists the rows,
 * then attaches the attributes to the forms. Persisting also clears the per-category attribute
 * cache and starts a background job that preloads it from an in-memory copy of the new rows.
 * makePostCustomFieldPayload works in the other direction: it reads a domain item's stored values
 * for one category and resolves coded values through domain value lookups.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.deleteAllCWCustomFields
import com.welvavex.data.ConfigDatabaseUtil.findAllCwServiceRequestTemplates
import com.welvavex.data.ConfigDatabaseUtil.insertCWCustomFields
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.cache.LoadableCache
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.attributedefinition.toAttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainValueData
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.PelnetixConfig
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.FieldDataType
import com.welvavex.kmp.util.getColumnName
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import tables.DomainItem
import tables.pelnetix.CWCustomField
import tables.domain.Relationship

/**
 * Shares its category attribute cache and allCustomFields list across calls, so a persist changes
 * what later cache loads return.
 */
class CustomFieldConfig(private val configCache: ConfigCacheInterface) : CustomFieldConfigInterface, DbClient {
    /**
     * Resolved from the Koin scope with id "SESSION_SCOPE"; used by default and by every read
     * path, including loadCache and makePostCustomFieldPayload.
     */
    private val configDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }
    /**
     * Same scope, but the instance qualified as "temp"; it is only chosen by fetchCustomFields
     * when tempDb is true.
     */
    private val configTempDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(
            named(
                "temp"
            )
        )
    }

    /**
     * Keyed by category id; each miss is filled by loadCache, and persistCustomField clears the
     * whole cache.
     */
    private val customFieldAttributeCache = LoadableCache(object : LoadableCache.Loadable<Int, List<AttributeDefinitionData>> {
        override fun load(key: Int): List<AttributeDefinitionData> = this@CustomFieldConfig.loadCache(key)
    })

    /**
     * This list will be set whenever a bulk fetch of custom fields is performed.
     */
    private val allCustomFields: MutableList<CWCustomField> = mutableListOf()

    /**
     * Categories with a null id or a null applyToTable are dropped before the map is built.
     */
    override suspend fun fetchAndPersistCustomFieldAttributes(pelnetixService: PelnetixServiceInterface, tempDb: Boolean): List<CategoryCustField> {
        info("-- WorkOrder Custom Field Categories --")
        val workOrderCustomFieldCategories = pelnetixService.fetchWorkOrderCustomFieldCategories(true)

        info("-- Service Request Custom Field Categories --")
        val serviceRequestCustomFieldCategories = pelnetixService.fetchServiceRequestCustomFieldCategories(true)

        val workOrderCategories = workOrderCustomFieldCategories
            .filter { it.categoryId != null && it.applyToTable != null }
            .associateBy({ it.categoryId!! }, { it.applyToTable!! })

        val serviceRequestCategories = serviceRequestCustomFieldCategories
            .filter { it.categoryId != null && it.applyToTable != null }
            .associateBy({ it.categoryId!! }, { it.applyToTable!! })

        // On a duplicate id the service request entry wins, because the right-hand map overrides
        // on plus: {5:"WORKORDER"} + {5:"REQUEST"} gives {5:"REQUEST"}.
        val customFieldCategories = workOrderCategories + serviceRequestCategories

        info("CustomFieldCategories Ids - ${customFieldCategories.keys}")

        return fetchCustomFields(pelnetixService, customFieldCategories, true, tempDb)
    }

    override suspend fun fetchCustomFields(
        pelnetixService: PelnetixServiceInterface,
        categoriesIds: Map<Int, String>,
        deleteExistingCustomFields: Boolean,
        tempDb: Boolean
    ): List<CategoryCustField> {
        // Every write in this call, including deletes and form attributes, goes to the database
        // chosen here.
        val db = if (tempDb) {
            configTempDatabase
        } else {
            configDatabase
        }
        info("-- Custom Fields --")
        val customFields = pelnetixService.fetchCustomFields(categoriesIds.keys.toList())
        info("CustomFields Size- ${customFields.size}")
        // Rows are persisted before any form attributes are added, and the full fetched list is
        // returned unchanged to the caller.
        persistCustomField(customFields, deleteExistingCustomFields, db, categoriesIds)

        // Only categories whose table value is exactly "WORKORDER" feed the work order
        // classification form, using its "woCustFieldCatId" attribute as the parent.
        val workorderCategories = categoriesIds.filter { it.value == "WORKORDER" }
        val workorderCustomFields = customFields.filter { it.categoryId in workorderCategories.keys }
        addCustomFieldAttributesToForm(
            workorderCustomFields,
            WorkOrderConfigurations.workorderClassificationFormDefinitionId,
            "woCustFieldCatId",
            db
        )

        val serviceRequestCategories = categoriesIds.filter { it.value == "REQUEST" }
        // Each service request template gets the same "REQUEST" field list under its own
        // domainItemTypeId form; with no templates, no request attributes are added.
        db.findAllCwServiceRequestTemplates().forEach {
            val requestCustomFields = customFields.filter { field -> field.categoryId in serviceRequestCategories.keys }
            addCustomFieldAttributesToForm(requestCustomFields, it.domainItemTypeId, "reqCustFieldCatId", db)
        }

        return customFields
    }

    private fun persistCustomField(
        categoryCustomFields: List<CategoryCustField>,
        deleteExistingCustomFields: Boolean,
        configDatabase: ConfigDatabase,
        categoryIdMap: Map<Int, String>
    ) {
        // When the flag is false, new rows are inserted alongside the existing ones.
        if (deleteExistingCustomFields) {
            configDatabase.deleteAllCWCustomFields()
        }
        // Booleans are stored as 1L or 0L, with null counted as 0L; the field type is stored as
        // its enum ordinal; the last column takes the table name from categoryIdMap.
        val newCWCustomFields: List<CWCustomField> = categoryCustomFields.map { customField ->
            CWCustomField(
                customField.categoryId?.toLong(),
                customField.codeType,
                customField.custFieldId?.toLong(),
                customField.custFieldName,
                customField.custFieldType?.ordinal?.toLong(),
                customField.defaultValue,
                if (customField.forceSortByCode == true) 1L else 0L,
                if (customField.isRequired == true) 1L else 0L,
                if (customField.isVisible == true) 1L else 0L,
                customField.linkFieldName,
                customField.maxValue,
                customField.minValue,
                customField.sequenceId?.toLong(),
                customField.useCodeDesc,
                if (customField.useCodeForDisplay == true) 1L else 0L,
                categoryIdMap[customField.categoryId]
            )
        }
        configDatabase.insertCWCustomFields(newCWCustomFields)
        // Cleared so that entries built from the old rows are not served after this insert.
        customFieldAttributeCache.clear()
        // The job runs on the IO dispatcher and is not awaited, so this method returns before the
        // preload finishes. While the list is filled, loadCache filters it in memory instead of
        // querying the database.
        CoroutineScope(Dispatchers.IO).launch {
            allCustomFields.clear()
            allCustomFields.addAll(newCWCustomFields)
            // pre-loading custom field attributes into cache
            newCWCustomFields.mapNotNull { it.categoryId }.toSet().forEach {
                // Each distinct category id is loaded once, which fills the cache through
                // loadCache.
                getCategoryAttributes(it.toInt())
            }
            allCustomFields.clear()
        }
    }

    private fun addCustomFieldAttributesToForm(
        customFields: List<CategoryCustField>,
        formDefinitionId: String,
        columnName: String,
        configDatabase: ConfigDatabase
    ) {
        // Map keyed by column name; if two definitions share a column name, the later one is kept.
        val attributeDefinitions =
            configDatabase.attributeDefinitionQueries.findByFormDefinitionId(formDefinitionId).executeAsList()
                .associateBy { it.columnName }

        // The category attribute ("woCustFieldCatId" or "reqCustFieldCatId") becomes the parent of
        // every relationship created below.
        val customFieldCategoryAttributeDefinition = attributeDefinitions[columnName]

        val attributeDisplayGroups =
            configDatabase.attributeDisplayGroupQueries.getByFormDefinition(formDefinitionId).executeAsList()
        // The group is matched by its description against the localized custom fields string. The
        // form must have such a group, or the non-null assertion on the next line throws.
        val customFieldGroup = attributeDisplayGroups.firstOrNull { it.description == text(SharedRes.strings.custom_fields) }
        val displayGroupId = customFieldGroup?._id!!

        // Returns one attribute definition and one relationship per custom field.
        val (customFieldRelationships, customFieldAttributes) = createCustomFieldAttributes(
            formDefinitionId, displayGroupId, customFieldCategoryAttributeDefinition?.toAttributeDefinitionData(), customFields
        )

        // All attributes and relationships are inserted in a single transaction.
        configDatabase.transaction {
            customFieldAttributes.forEach {
                configDatabase.attributeDefinitionQueries.insertInto(it.value.toAttributeDefinition())
            }
            customFieldRelationships.forEach {
                configDatabase.relationshipQueries.insertInto(it)
            }
        }
    }

    /**
     * Reads the in-memory rows from the last persist while they are present, and otherwise queries
     * the session database by category id.
     */
    private fun loadCache(categoryId: Int): List<AttributeDefinitionData> {
        val attributeDefinitionData = if (allCustomFields.isEmpty()) {
            val customFields = configDatabase.cWCustomFieldQueries.findByCategoryId(categoryId.toLong()).executeAsList()
            customFields.convertToAttributeDefinition()
        } else {
            val customFields = allCustomFields.filter { it.categoryId == categoryId.toLong() }
            customFields.convertToAttributeDefinition()
        }
        return attributeDefinitionData
    }

    /**
     * Each field gets a fresh id from Sequence.nextValStr and no form or display group id, so
     * these cached definitions are not tied to a form.
     */
    private fun List<CWCustomField>.convertToAttributeDefinition(): List<AttributeDefinitionData> {
        val attributes = mutableListOf<AttributeDefinitionData>()
        this.forEach { customField ->
            val id = customField.custFieldId
            val name = customField.custFieldName ?: ""
            // A codeType of "PIPE" gives the reference table "cw_ct_pipe", and a useCodeDesc of
            // "Main" gives { "CodeType":"main"}. The stored ordinal indexes FieldDataType, and a
            // null ordinal falls back to index 0. The range config is left out only when min and
            // max are both -9999.0.
            val attributeDefinition = PelnetixConfig.createAttributeDefinition(
                id = Sequence.nextValStr,
                columnName = getCustomFieldColumnName(id, name),
                description = name,
                sortOrder = customField.sequenceId?.toInt() ?: 0,
                aliasName = name,
                defaultValue = customField.defaultValue,
                referenceDataTable = if (customField.codeType.isNullOrEmpty()) "" else "cw_ct_${customField.codeType.lowercase()}",
                parseValueRegex = customField.useCodeDesc?.let { "{ \"CodeType\":\"${it.lowercase()}\"}".trimIndent() },
                isMandatory = customField.isRequired?.toInt() == 1,
                isEditable = true,
                isEditableInEditMode = true,
                type = getCustomFieldType(FieldDataType.values()[customField.custFieldType?.toInt() ?: 0]),
                formDefinitionId = null,
                displayGroupId = null,
                config = if (customField.minValue == -9999.0 && customField.maxValue == -9999.0) {
                    null
                } else {
                    // Min and max are passed as strings, and either may be null when only one
                    // bound is set.
                    AttributeDefinitionData.Config(
                        minValue = customField.minValue?.toString(),
                        maxValue = customField.maxValue?.toString(),
                        Type = "Range",
                    )
                }
            )
            attributes.add(attributeDefinition)
        }
        return attributes
    }

    /**
     * Only VARCHAR, DATE and NUMERIC are named; every other type is shown as a string field.
     */
    private fun getCustomFieldType(customField: FieldDataType): String {
        return when (customField) {
            FieldDataType.VARCHAR -> "FieldTypeString"
            FieldDataType.DATE -> "FieldTypeDate"
            FieldDataType.NUMERIC -> "FieldTypeDouble"
            else -> "FieldTypeString"
        }
    }

    /**
     * Asserts that the cache returned a non-null list for the category.
     */
    private fun getCategoryAttributes(categoryId: Int): List<AttributeDefinitionData> {
        return customFieldAttributeCache.get(categoryId)!!
    }

    /**
     * Each field yields one attribute and one relationship. The relationship links the category
     * attribute id, the field's category id as a string (empty when null), the new attribute id
     * and "SHOW_ALL_RECORDS". The category attribute must be non-null whenever customFields is not
     * empty. Two fields with the same column name keep both relationships, but the map holds only
     * the later attribute.
     */
    override fun createCustomFieldAttributes(
        formDefinitionId: String, displayGroupId: String,
        customFieldCategoryAttributeDefinition: AttributeDefinitionData?, customFields: List<CategoryCustField>
    ): Pair<List<Relationship>, Map<String, AttributeDefinitionData>> {
        val relationships: MutableList<Relationship> = mutableListOf()
        val customFieldAttributes: MutableList<AttributeDefinitionData> = mutableListOf()

        customFields.forEach { cwCustomField ->
            val customFieldAttribute = cwCustomField.toAttributeDefinition(formDefinitionId, displayGroupId)
            relationships.add(
                Relationship(
                    Sequence.nextValStr,
                    customFieldCategoryAttributeDefinition!!.id,
                    cwCustomField.categoryId?.toString() ?: "",
                    customFieldAttribute.id,
                    "SHOW_ALL_RECORDS",
                    null
                )
            )
            customFieldAttributes.add(customFieldAttribute)
        }

        val destination = customFieldAttributes.associateBy { it.columnName }
        return Pair(relationships, destination)
    }

    /**
     * Unlike convertToAttributeDefinition, this sets the form and display group ids, reads the
     * type enum directly, and defaults a missing type to VARCHAR.
     */
    private fun CategoryCustField.toAttributeDefinition(
        formDefinitionId: String, attributeDisplayGroupId: String
    ): AttributeDefinitionData {
        val id = custFieldId
        val name = custFieldName ?: ""
        val attributeDefinition = PelnetixConfig.createAttributeDefinition(
            id = Sequence.nextValStr,
            columnName = getCustomFieldColumnName(id?.toLong(), name),
            description = name,
            sortOrder = sequenceId ?: 0,
            aliasName = name,
            defaultValue = defaultValue,
            referenceDataTable = if (codeType.isNullOrEmpty()) "" else "cw_ct_${codeType!!.lowercase()}",
            parseValueRegex = useCodeDesc?.let { "{ \"CodeType\":\"${it.lowercase()}\"}".trimIndent() },
            formDefinitionId = formDefinitionId,
            displayGroupId = attributeDisplayGroupId,
            isMandatory = isRequired?.toLong() == 1L,
            isEditable = true,
            isEditableInEditMode = true,
            type = getCustomFieldType(custFieldType ?: FieldDataType.VARCHAR),
            config = if (minValue == -9999.0 && maxValue == -9999.0) {
                null
            } else {
                AttributeDefinitionData.Config(
                    minValue = minValue?.toString(),
                    maxValue = maxValue?.toString(),
                    Type = "Range",
                )
            }
        )
        return attributeDefinition
    }

    /**
     * A null category id gives an empty map, and fields with a null custFieldId are skipped.
     */
    override fun makePostCustomFieldPayload(
        domainItem: DomainItem, custFieldCatId: Long?
    ): Map<CWCustomField, String> {
        val payloadMap = mutableMapOf<CWCustomField, String>()
        custFieldCatId?.let {
            val customFields = configDatabase.cWCustomFieldQueries.findByCategoryId(it).executeAsList()
            customFields.forEach { customField ->
                customField.custFieldId?.let { fieldId ->
                    val columnName = getCustomFieldColumnName(fieldId, customField.custFieldName ?: "")
                    // The value is read from the item's values_json under the same column name
                    // used when the attribute was created.
                    var newValue: Any? = DomainItemDataHelper.getValueForKey(columnName, domainItem.values_json)
                    if (!customField.codeType.isNullOrEmpty()) {
                        // For coded fields, the raw value is used as a key into the code table's
                        // domain values. When useCodeForDisplay is 1, the matched value's id is
                        // sent; otherwise its description is sent. When there is no match, an
                        // empty string is sent.
                        newValue = if (customField.useCodeForDisplay == 1L) {
                            // for display
                            val domainValuesList = configCache.queryDomainValues(
                                "cw_ct_${customField.codeType.lowercase()}"
                            )
                            val domainValue = domainValuesList[newValue] as DomainValueData?
                            domainValue?.id ?: ""
                        } else {
                            val domainValuesList = configCache.queryDomainValues(
                                "cw_ct_${customField.codeType.lowercase()}"
                            )
                            val domainValue = domainValuesList[newValue] as DomainValueData?
                            domainValue?.description ?: ""
                        }
                    }
                    // A null value is sent as an empty string.
                    payloadMap.put(customField, newValue?.toString() ?: "")
                }
            }
        }
        return payloadMap
    }

    /**
     * Field id 12 named "Pipe Size" gives "cf_12_" followed by getColumnName("Pipe Size"); a null
     * id is rendered as "cf_null_".
     */
    override fun getCustomFieldColumnName(customFieldId: Long?, name: String) =
        "cf_${customFieldId}_${getColumnName(name)}"
}
