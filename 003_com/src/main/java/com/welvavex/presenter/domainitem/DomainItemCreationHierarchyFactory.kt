/*
 * Turns flat data into a DomainItemCreationHierarchy tree of DomainItemCreationNode values, in one
 * of two ways. The first function nests hierarchy rows under their parents by id, recursing from
 * the rows under "0". The second builds three fixed levels from entities grouped by module name,
 * with templates attached by entity code.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.DomainItemTypeHierarchyNodeType
import tables.pelnetix.DomainItemTypeHierarchy

fun domainItemTypeHierarchyRowsToCreationTree(
    classificationId: String,
    rows: List<DomainItemTypeHierarchy>
): DomainItemCreationHierarchy {
    // A null parentId is treated as "0", so rows with parentId null or "0" both become roots; rows
    // whose parent id matches no row are never reached.
    val byParent = rows.groupBy { it.parentId ?: "0" }

    fun buildNode(row: DomainItemTypeHierarchy): DomainItemCreationNode {
        val childRows = byParent[row.id] ?: emptyList()
        // all() is true on an empty list, so a childless node also gets
        // FILTERED_DOMAIN_ITEM_TYPES; children [Leaf, Leaf] give FILTERED, [Leaf, non-leaf] give
        // HIERARCHY_SUB_CATEGORY.
        val allLeaves = childRows.all {
            it.nodeType == DomainItemTypeHierarchyNodeType.Leaf.value
        }

        // dialogTag depends on the children, while isDomainItemType depends on the row's own node
        // type.
        return DomainItemCreationNode(
            id = row.id,
            dialogTag = if (allLeaves) DialogTag.FILTERED_DOMAIN_ITEM_TYPES
            else DialogTag.HIERARCHY_SUB_CATEGORY,
            description = row.description,
            domainItemClassificationId = row.domainItemClassificationId,
            isDomainItemType = row.nodeType == DomainItemTypeHierarchyNodeType.Leaf.value,
            children = childRows.map { buildNode(it) },
        )
    }

    return DomainItemCreationHierarchy(
        classificationId = classificationId,
        roots = (byParent["0"] ?: emptyList()).map { buildNode(it) },
    )
}

/**
 * Builds the Pelnetix creation hierarchy:
 * categories (ModuleName) → sub-categories (Entity.Description) → domain item types (Template).
 *
 * @param templateMap entityCode to [(domainItemTypeId, templateDescription), ...]
 */
fun buildPelnetixDomainItemCreationHierarchy(
    classificationId: String,
    entities: List<CwEntityWithModuleForHierarchy>,
    templateMap: Map<String, List<Pair<String, String>>>,
): DomainItemCreationHierarchy {
    // groupBy keeps first-seen order, and each module node takes its id from the first entity's
    // module; entities without templates get empty children.
    val roots = entities
        .groupBy { it.moduleName }
        .map { (moduleName, moduleEntities) ->
            DomainItemCreationNode(
                id = moduleEntities.first().module,
                dialogTag = DialogTag.HIERARCHY_SUB_CATEGORY,
                description = moduleName,
                domainItemClassificationId = classificationId,
                isDomainItemType = false,
                children = moduleEntities.map { entity ->
                    DomainItemCreationNode(
                        id = entity.code,
                        dialogTag = DialogTag.FILTERED_DOMAIN_ITEM_TYPES,
                        description = entity.description,
                        domainItemClassificationId = classificationId,
                        isDomainItemType = false,
                        children = templateMap[entity.code].orEmpty().map { (id, desc) ->
                            DomainItemCreationNode(
                                id = id,
                                dialogTag = DialogTag.FILTERED_DOMAIN_ITEM_TYPES,
                                description = desc,
                                domainItemClassificationId = classificationId,
                                isDomainItemType = true,
                            )
                        },
                    )
                },
            )
        }
    return DomainItemCreationHierarchy(classificationId, roots)
}
