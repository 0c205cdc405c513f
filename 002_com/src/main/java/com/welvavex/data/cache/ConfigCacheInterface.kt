/*
 * Declares the configuration lookups an implementation must expose as keyed caches: users, domain
 * values, forms, attribute definitions, map layers, item types, classifications, categories,
 * filters, materials and template tasks. It also declares four helper operations. Each property's
 * type parameters fix its key and value type.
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
    val domainValueByDomainNameCache: LoadableCache<String, List<DomainValue>>
    val attributeDisplayGroupsByFormDefinitionCache: LoadableCache<String, List<AttributeDisplayGroup>>
    /**
     * The values are LinkedHashMap, so iterating the attribute definitions follows the order in
     * which the loader inserted them.
     */
    val formDefinitionAttributeDefinitionsCache: LoadableCache<String, LinkedHashMap<String, AttributeDefinitionData>>
    val attributeDefinitionDataByIdCache: LoadableCache<String, AttributeDefinitionData>
    /**
     * Keyed by a Triple of three strings. Triple compares by value, so lookups with equal
     * components reach the same entry.
     */
    val parentAttributeRelationshipsCache: LoadableCache<Triple<String, String, String>, List<Relationship>>
    val featureLayerDefinitionCache: LoadableCache<Pair<String, String>, MutableList<FeatureLayerDefinition>>
    val mapLayerSelectionByApplicationCache: LoadableCache<String, List<MapLayerSelectionDomainModel>>
    /**
     * The value type is nullable, so a lookup can yield null and callers must handle it. The
     * classification, category, filter and material caches below are nullable in the same way.
     */
    val domainItemTypeCache: LoadableCache<String, DomainItemType?>
    val domainItemTypesByApplicationCache: LoadableCache<String, List<DomainItemTypeData>>
    val mapLayerByFormDefinitionCache: LoadableCache<String, MapLayerDomainModel>
    val formDefinitionsCache: LoadableCache<String, FormDefinition>
    val mapLayerSelectionByFormDefinitionCache: LoadableCache<Pair<String, String>, MapLayerSelectionDomainModel>
    /**
     * The key pairs a string with a Boolean, so one string can hold two separate entries: one for
     * true and one for false.
     */
    val attributeDefinitionsByDomainItemTypeCache: LoadableCache<Pair<String, Boolean>, LinkedHashMap<String, AttributeDefinitionData>>
    val domainItemClassificationCache: LoadableCache<String, DomainItemClassification?>
    val moduleDomainItemClassificationsByModuleId: LoadableCache<String, MutableList<DomainItemClassificationData>>
    val domainItemTypeSourceCache: LoadableCache<String, DomainItemConstants.Companion.DomainItemSource>
    val pelnetixDomainItemTypeSourceCache: LoadableCache<String, PelnetixDomainItemSource>
    val actionDomainItemTypesCache: LoadableCache<String, MutableList<String>>
    val domainItemTypeMapLayerByDomainItemTypeCache: LoadableCache<String, List<DomainItemTypeMapLayer>>
    val domainItemTypeMapLayerByMapLayerIdCache: LoadableCache<String, List<DomainItemTypeMapLayer>>
    val cardConfigByFormDefinitionIdCache: LoadableCache<String, CardConfig>
    val categoryValueByIdCache: LoadableCache<String, CategoryValue?>
    val categoryByIdCache: LoadableCache<String, Category?>
    /**
     * Keyed by FilterKey rather than a string, so lookups depend on that type's equals and
     * hashCode.
     */
    val filterConfigCache: LoadableCache<FilterKey, FilterConfig?>
    val materialsByMaterialSidCache: LoadableCache<String, Material?>
    val templateTaskByDomainItemTypeId: LoadableCache<String, List<DomainItemTask>>

    /**
     * Returns nothing and accepts a null map, so its work shows only through side effects.
     */
    fun deepLoadAttributeDefinitions(attributeDefinitions: Map<String, AttributeDefinitionData>?)
    /**
     * The result map is keyed by Any, so callers must not assume string keys.
     */
    fun queryDomainValues(nameMatch: String): MutableMap<Any, DomainValueData>
    /**
     * Unlike the other helpers, it takes the database explicitly and returns a list.
     */
    fun deepLoadMapLayerSelections(database: ConfigDatabase, mapLayerSelections: List<MapLayerSelectionDomainModel>): List<MapLayerSelectionDomainModel>
    /**
     * Checks several column names at once and gives a single Boolean for the form.
     */
    fun isFormAttributeExists(formDefinitionId: String, attributeColumnNames: List<String>): Boolean
}
