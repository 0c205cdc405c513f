package com.welvavex.presenter.domainitem

/**
 * Renaming or reordering constants changes their name and ordinal, and any stored or compared key
 * values change with them.
 */
enum class ExtraArgKey {
    CHILD_DOMAIN_ITEMS,
    CHILD_GIS_ASSET_MODEL,
    COMPATIBLE_DOMAIN_ITEM_TYPE_ID,
    HIERARCHY_CHILD_GIS_ASSET_MODEL,
    ATTRIBUTE_COLUMN_NAME,
    CLASSIFICATION_ID,
    PARENT_DOMAIN_ITEM_INTERNAL_ID,
    DOMAIN_ITEM_INTERNAL_ID,
    CLEAR_QUERY_IDS,
    ENTITY_TYPE,
    ON_NAVIGATE,
    DELETABLE_ITEM,
    RELATED_ACTIVITY_ATTRIBUTE_COLUMN_NAME,
    CREATE_DOMAIN_ITEM_HIERARCHY,

    /**
     * Ordered ids for nested domain-item creation (intermediate levels between classification root and leaf).
     */
    HIERARCHY_NAV_PATH,

    CHILD_3D_ASSET_MODEL,
    SELECTED_TEMPLATE,
    SELECTED_GIS_LAYER,
}
