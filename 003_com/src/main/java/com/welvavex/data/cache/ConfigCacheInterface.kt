/*
 * Declares the set of keyed lookup caches that configuration code reads, each exposed as a
 * LoadableCache from a key type to a value type, alongside a few query and loading functions.
 * Callers reach every cache through this one type, so each implementing class decides, property by
 * property, how a key becomes a value. Most keys are plain Strings. Pair, Triple and FilterKey are
 * used where a lookup depends on more than one part. Several value types are nullable, so an
 * implementation may hand back null for a key, and callers must be ready for it.
 */
package com.welvavex.data.cache

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CardConfig
import com.welvavex.data.repository.domainitem.DomainItemConstants
import com.welvavex.data.repository.domainitem.DomainValueData
import com.welvavex.data.repository.domainitem.FilterConfig
import com.welvavex.data.repository.domainitem.FilterKey
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.workflow.DomainItemClassificationData
import com.welvavex.data.repository.workflow.DomainItemTypeData
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource

import java.util.LinkedHashMap

import kotlin.Pair
import kotlin.Triple

import tables.pelnetix.Material
import tables.classification.Category
import tables.classification.CategoryValue
import tables.domain.DomainItemClassification
import tables.domain.DomainItemTypeMapLayer
import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.map.FeatureLayerDefinition
import tables.tasks.DomainItemTask
import tables.user.UserAccount
import tables.workflow.DomainItemType

interface ConfigCacheInterface {
    val userAccountByUserIdCache: LoadableCache<String, Set<UserAccount>>
    val domainValueDataByDomainNameCache: LoadableCache<String, List<DomainValueData>>
    /**
     * Returns a map whose keys are typed Any, so this signature gives callers no key type to rely
     * on, and lookups into the result depend on matching whatever key objects the implementation
     * stores.
     */
    fun queryDomainValues(nameMatch: String): Map<Any, DomainValueData>
    val domainValueByDomainNameCache: LoadableCache<String, List<DomainValue>>
    val attributeDisplayGroupsByFormDefinitionCache: LoadableCache<String, List<AttributeDisplayGroup>>
    /**
     * The value is a nullable LinkedHashMap, which keeps its String keys in insertion order;
     * callers must handle both a null value and an empty map for a key.
     */
    val formDefinitionAttributeDefinitionsCache: LoadableCache<String, LinkedHashMap<String, AttributeDefinitionData>?>
    val attributeDefinitionDataByIdCache: LoadableCache<String, AttributeDefinitionData>
    /**
     * Keyed by a Triple of three Strings, and Triple compares component by component, so a lookup
     * matches a stored key only when all three parts are equal.
     */
    val parentAttributeRelationshipsCache: LoadableCache<Triple<String, String, String>, List<Relationship>>
    /**
     * The Pair's second part is nullable, so ("a", null) and ("a", "b") are two separate keys.
     */
    val featureLayerDefinitionCache: LoadableCache<Pair<String, String?>, List<FeatureLayerDefinition>>
    val mapLayerSelectionByApplicationCache: LoadableCache<String, List<MapLayerSelectionDomainModel>?>
    val domainItemTypeCache: LoadableCache<String, DomainItemType>
    val domainItemTypesByApplicationCache: LoadableCache<String, List<DomainItemTypeData>?>
    val mapLayerByFormDefinitionCache: LoadableCache<String, MapLayerDomainModel?>
    val formDefinitionsCache: LoadableCache<String, FormDefinition>
    val mapLayerSelectionByFormDefinitionCache: LoadableCache<Pair<String, String>, MapLayerSelectionDomainModel>
    /**
     * Pairing a String with a Boolean gives two distinct keys per String: ("t", true) and ("t",
     * false) resolve independently and may hold different ordered maps.
     */
    val attributeDefinitionsByDomainItemTypeCache: LoadableCache<Pair<String, Boolean>, LinkedHashMap<String, AttributeDefinitionData>?>
    val domainItemClassificationCache: LoadableCache<String, DomainItemClassification>
    val domainItemClassificationsByIdCache: LoadableCache<String, Map<String, DomainItemClassification>>
    val moduleDomainItemClassificationsByModuleId: LoadableCache<String, List<DomainItemClassificationData>>
    val domainItemTypeSourceCache: LoadableCache<String, DomainItemConstants.Companion.DomainItemSource>
    val pelnetixDomainItemTypeSourceCache: LoadableCache<String, PelnetixDomainItemSource>
    val actionDomainItemTypesCache: LoadableCache<String, List<String>>
    val domainItemTypeMapLayerByDomainItemTypeCache: LoadableCache<String, List<DomainItemTypeMapLayer>>
    val domainItemTypeMapLayerByMapLayerIdCache: LoadableCache<String, List<DomainItemTypeMapLayer>>
    val cardConfigByFormDefinitionIdCache: LoadableCache<String, CardConfig>
    val categoryValueByIdCache: LoadableCache<String, CategoryValue>
    val categoryByIdCache: LoadableCache<String, Category>
    /**
     * Accepts a null map as well as a filled one, which matches the nullable ordered-map values of
     * the attribute-definition caches above.
     */
    fun deepLoadAttributeDefinitions(attributeDefinitions: Map<String, AttributeDefinitionData>?)
    /**
     * Takes the ConfigDatabase as an explicit argument and returns a list of the same element type
     * as its input list.
     */
    fun deepLoadMapLayerSelections(
        database: ConfigDatabase,
        mapLayerSelections: List<MapLayerSelectionDomainModel>
    ): List<MapLayerSelectionDomainModel>

    /**
     * Takes one form definition id and a list of column names, and answers with a single Boolean
     * for the whole list.
     */
    fun isFormAttributeExists(formDefinitionId: String, attributeColumnNames: List<String>): Boolean

    /**
     * Which FilterKey instances address the same entry depends on that type's own equality.
     */
    val filterConfigCache: LoadableCache<FilterKey, FilterConfig>
    val materialsByMaterialSidCache: LoadableCache<String, Material>
    val templateTaskByDomainItemTypeId: LoadableCache<String, List<DomainItemTask>>
}
