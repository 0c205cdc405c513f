package com.welvavex.presenter.domainitem

/**
 * As a data class, two hierarchies are equal only when both classificationId and roots match.
 */
data class DomainItemCreationHierarchy(
    val classificationId: String,
    val roots: List<DomainItemCreationNode>
)

/**
 * Resolves a node inside [roots] following [path] as ids from the first root to the target node.
 * Empty [path] returns null (caller should use [DomainItemCreationHierarchy.roots]).
 */
fun DomainItemCreationHierarchy.nodeAt(path: List<String>): DomainItemCreationNode? {
    // Unlike childrenAt, an empty path gives null rather than the roots.
    if (path.isEmpty()) return null
    var siblings: List<DomainItemCreationNode> = roots
    var current: DomainItemCreationNode? = null
    for (id in path) {
        // The first sibling with a matching id wins, and any id that is not found ends the walk
        // with null.
        current = siblings.firstOrNull { it.id == id } ?: return null
        siblings = current.children
    }
    return current
}

/**
 * Children displayed at the current level given [path] (ids from the classification root to the parent node).
 */
fun DomainItemCreationHierarchy.childrenAt(path: List<String>): List<DomainItemCreationNode> {
    if (path.isEmpty()) return roots
    var siblings: List<DomainItemCreationNode> = roots
    for (id in path) {
        // A path that breaks off yields an empty list, not the roots.
        val node = siblings.firstOrNull { it.id == id } ?: return emptyList()
        siblings = node.children
    }
    return siblings
}

/**
 * Path ids from the classification root to the leaf domain item type node [leafId].
 * Returns null if the id does not appear under [roots]. Supports hierarchies with one or more
 * intermediate levels; only nodes without children match.
 */
fun DomainItemCreationHierarchy.pathToLeafDomainItemType(leafId: String): List<String>? {
    fun walk(
        nodes: List<DomainItemCreationNode>,
        prefix: List<String>,
    ): List<String>? {
        for (node in nodes) {
            val nextPrefix = prefix + node.id
            // A node whose id equals leafId but has children is descended into, not returned. The
            // search is depth-first, so the first match in list order wins.
            if (node.children.isEmpty()) {
                if (node.id == leafId) return nextPrefix
            } else {
                walk(node.children, nextPrefix)?.let { return it }
            }
        }
        return null
    }
    return walk(roots, emptyList())
}
