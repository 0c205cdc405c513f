/*
 * Builds a local copy of form configuration from a remote service: form definitions, their
 * attribute display groups, attribute definitions (including child attributes), attribute
 * relationships and domain values. fetchAndStoreFormDefinition reads form ids from the chosen
 * ConfigDatabase, makes up to three service calls, derives extra related-item attributes for
 * WOC-classified child forms, and then hands everything to persist. persist writes all rows in one
 * transaction. Every service call goes through getOrThrow, and persist runs last, so a failed
 * fetch throws before any row is written.
 */
package com.welvavex.data.sync.common

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.Sequence
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.model.AttributeDefinition as CGMAttributeDefinition
import com.welvavex.unity.api.model.AttributeDisplayGroup as CGMAttributeDisplayGroup
import com.welvavex.unity.api.model.DomainDefinition as CGMDomainDefinition
import com.welvavex.unity.api.model.Relationship as CGMRelationship
import com.welvavex.unity.api.model.transform
import org.koin.core.qualifier.named
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition

@StabilityInferred(parameters = 0)
class FormDefinitionsSync(private val unityService: UnityServiceInterface) : DbClient {
    /**
     * Resolved from the Koin scope named SESSION_SCOPE through the Computed delegate; the temp
     * variant below is the same type under the "temp" qualifier.
     */
    private val configDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    private val configTempDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(named("temp"))
    }

    /**
     * tempDb picks the database that is both read for form ids and written to, so the chosen
     * database must already hold its item types and classifications.
     */
    suspend fun fetchAndStoreFormDefinition(tempDb: Boolean) {
        val database = when (tempDb) {
            true -> { configTempDatabase }
            else -> { configDatabase }
        }
        val woFormIds = database.domainItemTypeQueries.getFormDefinitionIds()
            .executeAsList()
            .mapNotNull { it.formdefinition }
        val dcFormIds = database.domainItemClassificationQueries.getFormDefinitionIds()
            .executeAsList()
            .mapNotNull { it.formDefinition }

        // Duplicates across the two sources are dropped, then the List's toString gives bracketed
        // text, e.g. ids F1, F2 and F1 become "[F1, F2]". With no ids at all the string is "[]".
        // The same string is sent to both form and attribute calls.
        val formDefinitionIds = (woFormIds + dcFormIds).distinct().toString()

        info("Retrieving FormDefinitions")
        val formResults = unityService.getFormDefinitions(formDefinitionIds).getOrThrow()
        // Stays null when the response has no data, and persist then inserts no form rows.
        val dbFormDefinitions = formResults?.data?.map { it.transform() }

        // Ids of forms attached to classifications with the WOC short code; only these can receive
        // the synthetic related-item attribute.
        val childFormDefinitions = database.domainItemClassificationQueries.findByShortCode(
            ShortCodes.WOC.shortCode
        ).executeAsList().mapNotNull { it.formDefinition }.distinct()

        // Left null when the response links no display groups, which also leaves
        // formIdToAttributeDisplayGroups empty.
        var dbAttributeDisplayGroup: List<AttributeDisplayGroup>? = null
        val dbRelatedItemAttributes = mutableListOf<AttributeDefinition>()
        // Maps each form id to its display groups, in the order the relations list them.
        val formIdToAttributeDisplayGroups = mutableMapOf<String, List<CGMAttributeDisplayGroup>>()

        // Relations give group ids per form and models resolve them. Ids missing from models are
        // dropped, e.g. relations F1 to [7, 9] with only model 7 present yields F1 to [group 7].
        formResults?.linked?.attributeDisplayGroups?.let { attributeDisplayGroups ->
            attributeDisplayGroups.relations?.forEach { (formId, children) ->
                formIdToAttributeDisplayGroups[formId] = children.mapNotNull {
                    attributeDisplayGroups.models?.get(it)

                }

            }
            // All groups of all forms are flattened; a group listed under two forms is converted
            // twice.
            dbAttributeDisplayGroup =
                formIdToAttributeDisplayGroups.values.flatten().map {
                    it.transform()
                }
        }

        // Each child form with display groups gets a synthetic related-item attribute
        childFormDefinitions.forEach {
            // Only WOC-classified child forms that have at least one display group in the relations
            // get the synthetic attribute. Its display group is the first group listed for that form.
            if (!formIdToAttributeDisplayGroups[it].isNullOrEmpty()) {
                // Arguments follow the same positional order as CGMAttributeDefinition.transform,
                // so this row is active, has type FieldTypeRelatedItemAttributes, length 10 and
                // sort order 0, and belongs to form it. Its display group is that form's first
                // group. Its id comes from Sequence.getNextValStr() rather than from the service.
                dbRelatedItemAttributes.add(
                    AttributeDefinition(
                        true,
                        "RelatedItemAttribute",
                        false,
                        formIdToAttributeDisplayGroups[it]?.get(0)?.id.toString(),
                        false,
                        "relatedItemAttribute",
                        null,
                        null,
                        null,
                        "relatedItemAttribute",
                        true,
                        true,
                        it,
                        Sequence.getNextValStr(),
                        10,
                        false,
                        null,
                        null,
                        null,
                        null,
                        false,
                        0,
                        true,
                        "FieldTypeRelatedItemAttributes",
                        0,
                        true,
                        0.0,
                        null,
                        false,
                        null
                    )
                )
            }

        }


        info("Retrieving AttributesDefinitions By FormDefinitionIds - $formDefinitionIds")
        val formAttributeResults =
            unityService.getAttributeDefinitionsByFormIds(formDefinitionIds).getOrThrow()
        var dbFormAttributeDefinitions: List<AttributeDefinition>? = null
        // Keyed by parent attribute id; only attributes with a non-empty childIds list are
        // entered, so any stored list is non-empty.
        val parentToChildIds = mutableMapOf<String, List<String?>>()
            formAttributeResults?.data?.let { formAttributeDefinitions ->
            formAttributeDefinitions.filter {
                it.childIds.isNotEmpty()
            }.map {
                parentToChildIds[it.id] = it.childIds
            }
            // Stays null when the attribute response has no data.
            dbFormAttributeDefinitions =
                formAttributeDefinitions.map { it.transform() }
        }
        // Every relationship id listed under any relation is resolved through models and
        // converted; unresolved ids are skipped, and a missing block gives an empty list.
        val dbFormAttributeRelationships =
            formAttributeResults?.linked?.relationships?.let {
                it.relations?.values?.flatten()?.mapNotNull { relationshipId ->
                    it.models?.get(relationshipId)
                }?.map { it.transform() }
            } ?: emptyList()

        // Takes every linked domain definition model, whether or not a relation points to it.
        val dbDomainDefinitions =
            formAttributeResults?.linked?.domainDefinitions?.models?.values?.map {
                it.transform()
            } ?: emptyList()

        var dbChildAttributeRelationships: List<Relationship> = emptyList()
        var dbChildFormAttributes: List<AttributeDefinition>? = null
        // True only when some attribute had child ids. The child id string uses the same bracket
        // format without de-duplication, e.g. A to [c1] and B to [c1, c2] gives "[c1, c1, c2]".
        if (parentToChildIds.values.isNotEmpty()) {
            val childIds = parentToChildIds.values.flatten().toString()
            info("Retrieving Child AttributesDefinitions By Ids - $childIds")
            val childIdsAttributesResults = unityService.getAttributeDefinitionByIds(childIds).getOrThrow()
                dbChildFormAttributes =
                    childIdsAttributesResults?.data?.map { it.transform() }
            dbChildAttributeRelationships =
                childIdsAttributesResults?.linked?.relationships?.let {
                    it.relations?.values?.flatten()?.mapNotNull { relationshipId ->
                        it.models?.get(relationshipId)
                    }?.map { it.transform() }
                } ?: emptyList()
        }
        val dbAllAttributeRelationships =
            dbFormAttributeRelationships + dbChildAttributeRelationships
        // If the form attribute data was null, the ?.plus keeps the result null, so the synthetic
        // related-item attributes are not persisted either.
        val dbAllAttributes = dbFormAttributeDefinitions?.plus(dbRelatedItemAttributes)
        info("Persisting FormDefinitions Tree")
        info("Persisting - Total FormDefinitions - ${dbFormDefinitions?.size}")
        info("Persisting - Total AttributeDisplayGroup - ${dbAttributeDisplayGroup?.size}")
        info("Persisting - Total FormAttributeDefinition - ${dbAllAttributes?.size}")
        info("Persisting - Total Child FormAttributeDefinition - ${dbChildFormAttributes?.size}")
        info("Persisting - Total RelationShips - ${dbAllAttributeRelationships.size}")
        // Counts logged above are the sizes of exactly what is handed over; null lists log as
        // null.
        persist(
            database = database,
            dbFormDefinitions = dbFormDefinitions,
            dbAttributeDisplayGroup = dbAttributeDisplayGroup,
            dbFormAttributeDefinitions = dbAllAttributes,
            dbChildFormAttributes = dbChildFormAttributes,
            dbAllAttributeRelationships = dbAllAttributeRelationships,
            dbDomainValues = dbDomainDefinitions
        )
    }

    /**
     * Inserts everything in one database transaction in a fixed order: forms, display groups, form
     * attributes, child attributes, relationships, then domain values. Null lists are skipped, and
     * the relationship and domain value lists are never null.
     */
    private fun persist(
        database: ConfigDatabase,
        dbFormDefinitions: List<FormDefinition>?,
        dbAttributeDisplayGroup: List<AttributeDisplayGroup>?,
        dbFormAttributeDefinitions: List<AttributeDefinition>?,
        dbChildFormAttributes: List<AttributeDefinition>?,
        dbAllAttributeRelationships: List<Relationship>,
        dbDomainValues: List<DomainValue>
    ) {
        database.transaction {
            dbFormDefinitions?.forEach {
                database.formDefinitionQueries.insertInto(it)
            }

            dbAttributeDisplayGroup?.forEach {
                database.attributeDisplayGroupQueries.insertInto(it)
            }
            dbFormAttributeDefinitions?.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
            dbChildFormAttributes?.forEach {
                database.attributeDefinitionQueries.insertInto(it)
            }
            dbAllAttributeRelationships.forEach {
                database.relationshipQueries.insertInto(it)
            }
            dbDomainValues.forEach {
                database.domainValueQueries.insertInto(it)
            }
        }
    }

    /**
     * The numeric id becomes the string key, and displayAsTab is always false for synced groups.
     */
    private fun CGMAttributeDisplayGroup.transform(): AttributeDisplayGroup =
        AttributeDisplayGroup(
            _id = this.id.toString(),
            description = this.description,
            sortorder = this.sortOrder,
            formdefinition = this.formDefinitionId,
            displayAsTab = false
        )


    /**
     * Nullable flags default to false and columnName and type to the empty string. aliasName fills
     * both the second and tenth positions. The parent and display group ids are stringified, the
     * field after mandatory is always null, and the fixed true after sortOrder matches the
     * synthetic attribute's.
     */
    private fun CGMAttributeDefinition.transform(): AttributeDefinition =
        AttributeDefinition(
            this.active,
            this.aliasName,
            this.allowMultiSelect ?: false,
            this.attributeDisplayGroupId?.toString(),
            this.cloneable ?: false,
            this.columnName ?: "",
            this.config,
            this.defaultValue,
            this.dependentChanged,
            this.aliasName,
            this.editable ?: false,
            this.editableInEditMode ?: false,
            this.formDefinitionId,
            this.id,
            this.length,
            this.mandatory,
            null,
            this.parent?.toString(),
            this.parseValueRegex,
            this.referenceDataTable,
            this.serverControlled ?: false,
            this.sortOrder,
            true,
            this.type ?: "",
            this.version,
            this.visibility,
            null,
            null,
            false,
            null
        )

    /**
     * defaultvalue copies childValue only when the server flags this relationship as the default,
     * otherwise null. A missing parentValue is stored as the empty string.
     */
    private fun CGMRelationship.transform(): Relationship =
        Relationship(
            _id = this.id.toString(),
            parent_attributedefinition_id = this.parentAttributeDefinitionId.toString(),
            parentvalue = this.parentValue ?: "",
            child_attributedefinition_id = this.childAttributeDefinitionId.toString(),
            childvalue = this.childValue,
            defaultvalue = if (this.defaultValue) this.childValue else null
        )

    /**
     * keytype is always LONG, so 1. active is stored as 1 or 0, the category is kept only as its
     * id string, and applicationId and values_json stay null.
     */
    private fun CGMDomainDefinition.transform(): DomainValue =
        DomainValue(
            domainname = this.domainName,
            id = this.id.toString(),
            description = this.description,
            categoryvalue = categoryValue?.id?.toString(),
            score = this.score,
            sort_order = this.sortOrder?.toLong(),
            keytype = FormDefinitionsSync.DomainValueKeyType.LONG.typeId.toLong(),
            active = if (this.active) 1L else 0L,
            applicationId = null,
            values_json = null
        )

    /**
     * typeId is the number written to DomainValue.keytype.
     */
    enum class DomainValueKeyType(val typeId: Int) {
        STRING(0),
        LONG(1)
    }
}
