package com.welvavex.data.repository.domainitem

import tables.workflow.DomainItemStatus_Group

/**
 * Extension method on [DomainItemStatus_Group] that generates
 * a [DomainItemStatusGroupData] object from the entity.
 */
fun DomainItemStatus_Group.toDomainItemStatusGroupData(): DomainItemStatusGroupData {
    // The entity's columns are copied straight across without validation, so an unrecognised group
    // id later resolves to UNKNOWN.
    return DomainItemStatusGroupData(this.domainitemstatus_id, this.group_id)
}
