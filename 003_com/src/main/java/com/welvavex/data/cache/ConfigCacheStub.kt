/*
 * Implements ConfigCacheInterface with two lookups backed by plain mutable maps that code outside
 * the class fills in directly. The first maps a String key to an ordered map of attribute
 * definitions. The second maps a String key to a single attribute definition. Each of these caches
 * wraps an anonymous LoadableCache.Loadable whose load reads the matching public map at the moment
 * it is called and returns null for any key the map does not hold. Whatever LoadableCache then
 * does with a loaded value or a null is up to LoadableCache.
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

class ConfigCacheStub : ConfigCacheInterface {

    override fun queryDomainValues(nameMatch: String): Map<Any, DomainValueData> {
        TODO("Not yet implemented")
    }

    override val userAccountByUserIdCache: LoadableCache<String, Set<UserAccount>>
        get() = TODO("Not yet implemented")

    override val domainValueDataByDomainNameCache: LoadableCache<String, List<DomainValueData>>
        get() = TODO("Not yet implemented")

    override val domainValueByDomainNameCache: LoadableCache<String, List<DomainValue>>
        get() = TODO("Not yet implemented")
    override val attributeDisplayGroupsByFormDefinitionCache: LoadableCache<String, List<AttributeDisplayGroup>>
        get() = TODO("Not yet implemented")
    /**
     * Public and mutable so entries can be put in from outside; values are nullable, so a key can
     * be present in the map with no ordered map behind it.
     */
    val formDefinitionAttributeDefinitionsCacheData = mutableMapOf<String, LinkedHashMap<String, AttributeDefinitionData>?>()
    /**
     * Built once when the stub is constructed; the loader object captures this instance's map, so
     * changing entries in that map changes what any later load call returns.
     */
    override val formDefinitionAttributeDefinitionsCache: LoadableCache<String, LinkedHashMap<String, AttributeDefinitionData>?> =
        LoadableCache(object : LoadableCache.Loadable<String, LinkedHashMap<String, AttributeDefinitionData>?> {
            override fun load(key: String): LinkedHashMap<String, AttributeDefinitionData>? {
                // The containsKey check does not separate the two null cases: with "F1" mapped to
                // null, load("F1") returns null, just as load("F2") does when "F2" was never
                // added.
                if (formDefinitionAttributeDefinitionsCacheData.containsKey(key)) {
                    return formDefinitionAttributeDefinitionsCacheData[key]
                }
                // An absent key yields null instead of an exception, leaving the caller or the
                // cache to deal with a missing entry.
                return null
            }
        })

    /**
     * Values in this map are non-null, so a null from the loader below always means the key was
     * not in the map.
     */
    val attributeDefinitionDataByIdCacheData = mutableMapOf<String, AttributeDefinitionData>()
    override val attributeDefinitionDataByIdCache: LoadableCache<String, AttributeDefinitionData> = LoadableCache(object :
        LoadableCache.Loadable<String, AttributeDefinitionData> {
        // This override returns a nullable type even though the cache's value type is non-null, so
        // Loadable.load must itself be declared to allow null results.
        override fun load(key: String): AttributeDefinitionData? {
            // Matches on the exact String key; for a stored key "A1", the loader returns the
            // object held in the map under "A1".
            if (attributeDefinitionDataByIdCacheData.containsKey(key)) {
                return attributeDefinitionDataByIdCacheData[key]
            }
            // Any key that was never put in the map ends here with null.
            return null
        }
    })
    override fun deepLoadAttributeDefinitions(attributeDefinitions: Map<String, AttributeDefinitionData>?) {
        TODO("Not yet implemented")
    }
    override val parentAttributeRelationshipsCache: LoadableCache<Triple<String, String, String>, List<Relationship>>
        get() = TODO("Not yet implemented")
    override val featureLayerDefinitionCache: LoadableCache<Pair<String, String?>, List<FeatureLayerDefinition>>
        get() = TODO("Not yet implemented")
    override val mapLayerSelectionByApplicationCache: LoadableCache<String, List<MapLayerSelectionDomainModel>?>
        get() = TODO("Not yet implemented")

    override fun deepLoadMapLayerSelections(
        database: ConfigDatabase,
        mapLayerSelections: List<MapLayerSelectionDomainModel>
    ): List<MapLayerSelectionDomainModel> {
        TODO("Not yet implemented")
    }

    override val domainItemTypeCache: LoadableCache<String, DomainItemType>
        get() = TODO("Not yet implemented")
    override val domainItemTypesByApplicationCache: LoadableCache<String, List<DomainItemTypeData>?>
        get() = TODO("Not yet implemented")
    override val mapLayerByFormDefinitionCache: LoadableCache<String, MapLayerDomainModel?>
        get() = TODO("Not yet implemented")
    override val formDefinitionsCache: LoadableCache<String, FormDefinition>
        get() = TODO("Not yet implemented")
    override val mapLayerSelectionByFormDefinitionCache: LoadableCache<Pair<String, String>, MapLayerSelectionDomainModel>
        get() = TODO("Not yet implemented")

    override val attributeDefinitionsByDomainItemTypeCache: LoadableCache<Pair<String, Boolean>, LinkedHashMap<String, AttributeDefinitionData>?>
        get() = TODO("Not yet implemented")

    override val domainItemClassificationCache: LoadableCache<String, DomainItemClassification>
        get() = TODO("Not yet implemented")
    override val domainItemClassificationsByIdCache: LoadableCache<String, Map<String, DomainItemClassification>>
        get() = TODO("Not yet implemented")
    override val moduleDomainItemClassificationsByModuleId: LoadableCache<String, List<DomainItemClassificationData>>
        get() = TODO("Not yet implemented")

    override val domainItemTypeSourceCache: LoadableCache<String, DomainItemConstants.Companion.DomainItemSource>
        get() = TODO("Not yet implemented")
    override val pelnetixDomainItemTypeSourceCache: LoadableCache<String, PelnetixDomainItemSource>
        get() = TODO("Not yet implemented")
    override val actionDomainItemTypesCache: LoadableCache<String, List<String>>
        get() = TODO("Not yet implemented")
    override val domainItemTypeMapLayerByDomainItemTypeCache: LoadableCache<String, List<DomainItemTypeMapLayer>>
        get() = TODO("Not yet implemented")
    override val domainItemTypeMapLayerByMapLayerIdCache: LoadableCache<String, List<DomainItemTypeMapLayer>>
        get() = TODO("Not yet implemented")

    override val cardConfigByFormDefinitionIdCache: LoadableCache<String, CardConfig>
        get() = TODO("Not yet implemented")

    override val categoryValueByIdCache: LoadableCache<String, CategoryValue>
        get() = TODO("Not yet implemented")

    override val categoryByIdCache: LoadableCache<String, Category>
        get() = TODO("Not yet implemented")

    override fun isFormAttributeExists(formDefinitionId: String, attributeColumnNames: List<String>): Boolean {
        TODO("Not yet implemented")
    }

    override val filterConfigCache: LoadableCache<FilterKey, FilterConfig>
        get() = TODO("Not yet implemented")
    override val materialsByMaterialSidCache: LoadableCache<String, Material>
        get() = TODO("Not yet implemented")

    override val templateTaskByDomainItemTypeId: LoadableCache<String, List<DomainItemTask>>
        get() = TODO("Not yet implemented")
}
