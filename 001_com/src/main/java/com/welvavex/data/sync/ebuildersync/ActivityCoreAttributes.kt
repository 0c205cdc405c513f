/*
 * Maps each activity core attribute to a DomainItemUtil property, which callers read through the
 * property field. Two entries share one property, so a property alone may not identify its entry.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.DomainItemUtil.Property

enum class ActivityCoreAttributes(val property: Property) {
    workOrderStatus(Property.workOrderStatus),
    workOrderType(DomainItemUtil.Property.workOrderType),
    projectedEndDate(DomainItemUtil.Property.projectedEndDate),
    searchIn(DomainItemUtil.Property.searchIn),
    creationDate(Property.creationDate),
    dueDate(Property.projectedEndDate), // backed by the projected end date property
    displayName(Property.displayName),
}
