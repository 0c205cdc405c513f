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

/**
 * Holds no database or loader of its own, so the two working caches can only return what callers
 * have written into the two public maps below.
 */
class ConfigCacheStub: ConfigCacheInterface {

    override fun deepLoadAttributeDefinitions(attributeDefinitions: Map<String, AttributeDefinitionData>?) {
        TODO("Not yet implemented")
    }


    /**
     * As a custom getter, this and the other get()-based properties run their body on each read
     * instead of storing a value, so any throw happens at the point of use, not in the
     * constructor.
     */
    override val userAccountByUserIdCache: LoadableCache<String, Set<UserAccount>>
        get() = TODO("Not yet implemented")
    override val domainValueDataByDomainNameCache: LoadableCache<String, List<DomainValueData>>
        get() = TODO("Not yet implemented")
    override val domainValueByDomainNameCache: LoadableCache<String, List<DomainValue>>
        get() = TODO("Not yet implemented")

    override fun queryDomainValues(nameMatch: String): Map<Any, DomainValueData> {
        TODO("Not yet implemented")
    }

    override val attributeDisplayGroupsByFormDefinitionCache: LoadableCache<String, List<AttributeDisplayGroup>>
        get() = TODO("Not yet implemented")
    /**
     * Keyed by form id, with an insertion-ordered map of attribute definitions as each value, so
     * iteration follows the order in which callers added them;
     * formDefinitionAttributeDefinitionsCache serves whatever is written here.
     */
    val formDefinitionAttributeDefinitionsCacheData = mutableMapOf<String, LinkedHashMap<String, AttributeDefinitionData>>()
    /**
     * Built once as a stored property, unlike the getter-based members, so the same LoadableCache
     * instance is returned on every read.
     */
    override val formDefinitionAttributeDefinitionsCache: LoadableCache<String, LinkedHashMap<String, AttributeDefinitionData>> =
        LoadableCache { formId ->
            if (formDefinitionAttributeDefinitionsCacheData.containsKey(formId)) {
                formDefinitionAttributeDefinitionsCacheData[formId]
            } else null
        }
    /**
     * Values are nullable, so a key can be present with a null definition.
     */
    val attributeDefinitionDataByIdCacheData = mutableMapOf<String, AttributeDefinitionData?>()
    override val attributeDefinitionDataByIdCache: LoadableCache<String, AttributeDefinitionData?> =
        LoadableCache { id ->
            if (attributeDefinitionDataByIdCacheData.containsKey(id)) {
                attributeDefinitionDataByIdCacheData[id]
            } else null
        }
    override val parentAttributeRelationshipsCache: LoadableCache<Triple<String, String, String>, List<Relationship>>
        get() = TODO("Not yet implemented")

    override fun deepLoadMapLayerSelections(database: ConfigDatabase, mapLayerSelections: List<MapLayerSelectionDomainModel>): List<MapLayerSelectionDomainModel> {
        TODO("Not yet implemented")
    }

    override val featureLayerDefinitionCache: LoadableCache<Pair<String, String>, List<FeatureLayerDefinition>>
        get() = TODO("Not yet implemented")
    override val mapLayerSelectionByApplicationCache: LoadableCache<String, List<MapLayerSelectionDomainModel>>
        get() = TODO("Not yet implemented")

    override val domainItemTypeCache: LoadableCache<String, DomainItemType>
        get() = TODO("Not yet implemented")
    override val domainItemTypesByApplicationCache: LoadableCache<String, List<DomainItemTypeData>>
        get() = TODO("Not yet implemented")
    override val mapLayerByFormDefinitionCache: LoadableCache<String, MapLayerDomainModel>
        get() = TODO("Not yet implemented")
    override val formDefinitionsCache: LoadableCache<String, FormDefinition>
        get() = TODO("Not yet implemented")
    override val mapLayerSelectionByFormDefinitionCache: LoadableCache<Pair<String, String>, MapLayerSelectionDomainModel?>
        get() = TODO("Not yet implemented")
    override val attributeDefinitionsByDomainItemTypeCache: LoadableCache<Pair<String, Boolean>, LinkedHashMap<String, AttributeDefinitionData>>
        get() = TODO("Not yet implemented")
    override val domainItemClassificationCache: LoadableCache<String, DomainItemClassification>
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
    override val cardConfigByFormDefinitionIdCache: LoadableCache<String, CardConfig?>
        get() = TODO("Not yet implemented")
    override val categoryValueByIdCache: LoadableCache<String, CategoryValue?>
        get() = TODO("Not yet implemented")

    override val categoryByIdCache: LoadableCache<String, Category?>
        get() = TODO("Not yet implemented")

    override val filterConfigCache: LoadableCache<FilterKey, FilterConfig>
        get() = TODO("Not yet implemented")

    override val materialsByMaterialSidCache: LoadableCache<String, Material?>
        get() = TODO("Not yet implemented")

    override val templateTaskByDomainItemTypeId: LoadableCache<String, List<DomainItemTask>>
        get() = TODO("Not yet implemented")

    override fun isFormAttributeExists(
        formDefinitionId: String,
        attributeColumnNames: List<String>
    ): Boolean {
        TODO("Not yet implemented")
    }
}
