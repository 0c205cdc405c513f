package com.welvavex.data.repository.domainitem

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import tables.DomainItemRelationship

/**
 * Resolves relationship attributes from the config cache and config database, and writes
 * relationships to the work database.
 */
@StabilityInferred(parameters = 0)
class DomainItemRepository(
    private val configCache: ConfigCacheInterface,
    private val domainItemDataHelper: DomainItemDataHelperInterface
) : DomainItemRepositoryInterface, DbClient {

    /**
     * Links a child domain item to its parent under a domain item attribute. If no attribute id is
     * passed, one is resolved from the parent's form. Throws IllegalStateException when none can
     * be found.
     */
    override suspend fun addDomainItemRelationshipForChildDomainItem(
        parentInternalId: Long,
        childInternalId: Long,
        pDomainItemsAttributeId: String?
    ) {
        info(
            "addDomainItemRelationship " +
                    "parent: $parentInternalId child: $childInternalId attribute: $pDomainItemsAttributeId"
        )
        // A local copy, so the lookups below can fill in the id when the caller gave none.
        var domainItemsAttributeId = pDomainItemsAttributeId
        // attributeDefinitionId is not always provided, so we need to find the appropriate attribute definition
        if (domainItemsAttributeId == null) {
            // Find all the attribute definitions on the form of the parent domain item.
            getDomainItem(parentInternalId)?.let { parent ->
                parent.domainItem?.let { parentDomainItem ->
                    parentDomainItem.domainitemtype_id?.let { domainItemTypeId ->
                        configCache.domainItemTypeCache[domainItemTypeId]?.let { domainItemType ->
                            val formDefinitionId = domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
                                statusId = parentDomainItem.domainitemstatus_id,
                                domainTypeId = domainItemTypeId,
                                requireActionInd = parentDomainItem.requiresUserAction
                            )?._id
                            if (formDefinitionId == null) {
                                errorLog("DomainItemRepository.addDomainItemRelationship: Could not find form definition for domain item type $domainItemTypeId")
                                // A missing form definition returns here without inserting
                                // anything and without throwing, unlike the other failed lookups,
                                // which reach the exception below.
                                return
                            }
                            val formAttributeDefinitions: Collection<AttributeDefinitionData>? =
                                configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId]?.values
                            formAttributeDefinitions?.let {
                                // If there is only one FieldTypeDomainItems attribute on the parent,
                                // always use that
                                val domainItemAttributeDefinitions =
                                    formAttributeDefinitions.filter { it.fieldType == FieldType.FieldTypeDomainItems }
                                // Zero or several domain item attributes fall through to the map
                                // layer match. With zero, no attribute can match, so the id stays
                                // null and the call throws.
                                if (domainItemAttributeDefinitions.count() == 1) {
                                    domainItemAttributeDefinitions.first().let {
                                        info(
                                            "addDomainItemRelationship found exactly one FieldTypeDomainItems on the parent, using that: " +
                                                    "${it.id} ${it.columnName} ${it.aliasName}"
                                        )
                                        domainItemsAttributeId = domainItemAttributeDefinitions.first().id
                                    }
                                } else {
                                    // Otherwise, find the domain item type of the child and compare to the list of compatible domain item types on the DomainItemTypeMapLayer
                                    getDomainItem(childInternalId)?.domainItem?.domainitemtype_id?.let { childDomainItemTypeId ->
                                        val domainItemTypeMapLayers =
                                            configDatabase.domainItemTypeMapLayerQueries.findByDomainItemTypeAndCompatibleDomainItemType(
                                                domainItemTypeId = domainItemTypeId,
                                                compatibleDomainItemTypeId = childDomainItemTypeId
                                            )
                                                .executeAsList()
                                        // Check if any are on the form
                                        val domainItemsAttribute =
                                            domainItemAttributeDefinitions.firstOrNull { attributeDefinition ->
                                                domainItemTypeMapLayers.any { domainItemTypeMapLayer ->
                                                    domainItemTypeMapLayer.attributeDefinition == attributeDefinition.id
                                                }
                                            }
                                        // Both branches only log. The result is applied after
                                        // this.
                                        if (domainItemsAttribute != null) {
                                            info(
                                                "addDomainItemRelationship " +
                                                        "found suitable attribute definition for domain item relationship: ${domainItemsAttribute.id} ${domainItemsAttribute.columnName} ${domainItemsAttribute.aliasName}"
                                            )
                                        } else {
                                            errorLog(
                                                "addDomainItemRelationship failed to find suitable attribute definition for domain item relationship. " +
                                                        "Found ${domainItemTypeMapLayers.size} DomainItemTypeMapLayer records, but none had: domainItemTypeId = $domainItemTypeId compatibleDomainItemTypeId = $childDomainItemTypeId and an attributeDefinition present in form ${domainItemType.formdefinition}"
                                            )
                                        }
                                        // A null here, when no attribute matched, is turned into
                                        // the exception below.
                                        domainItemsAttributeId = domainItemsAttribute?.id
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any null in the lookup chain ends here: a missing parent, an uncached type, no cached
        // attributes for the form, a missing child or no matching map layer. Nothing is inserted
        // in that case.
        if (domainItemsAttributeId == null) {
            errorLog("Could not find suitable attribute definition for domain item relationship.")
            throw IllegalStateException("Could not find suitable attribute definition for domain item relationship. $parentInternalId $childInternalId")
        }
        // Add the child.
        val domainItemRelationship = DomainItemRelationship(
            mainitem = childInternalId,
            _id = DomainItemRelationshipType.Null.ordinal.toLong(),
            attributedefinition = domainItemsAttributeId,
            subitem = parentInternalId,
            insertstatus = "COMPLETE"
        )

        // The child id is stored as mainitem and the parent id as subitem, with the attribute that
        // links them.
        workDatabase.domainItemRelationshipQueries.insertFullObject(
            domainItemRelationship
        )
    }

}
