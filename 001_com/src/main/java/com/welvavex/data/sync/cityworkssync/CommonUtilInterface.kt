package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.map.MapGeometry
import tables.DomainItem
import tables.forms.AttributeDefinition

/**
 * CommonUtilInterface contains common helper methods.
 */
interface CommonUtilInterface {
    /**
     * getAttributeDefinitionsByDomainItemType, gets attribute definition entities for the
     * given domain item type id and status.
     *
     * @param domainItemTypeId
     * @param domainItemStatusId
     * @param requiresUserAction
     */
    fun getAttributeDefinitionsByDomainItemType(
        domainItemTypeId: String,
        domainItemStatusId: String,
        requiresUserAction: Boolean?
    ): Map<String, AttributeDefinition>?

    /**
     * getPelnetixProjectedGeometry, returns the geometry of the given domain item projected
     * to the Pelnetix spatial reference
     *
     * @param currentDomainItem, current selected domain item
     * @return Pelnetix projected geometry or null
     */
    fun getPelnetixProjectedGeometry(currentDomainItem: DomainItem): MapGeometry?

    /**
     * isPelnetixWorkActivity, it will return true if the current classification id
     * refers to a Pelnetix classification
     *
     * @return true if the current classification is a Pelnetix classification
     */
    fun isPelnetixWorkActivity(): Boolean
}
