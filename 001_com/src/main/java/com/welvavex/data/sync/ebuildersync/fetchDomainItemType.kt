/*
 * Looks up a domain item type by its id in the configuration database, giving a nullable
 * single-row result.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import tables.workflow.DomainItemType

 fun EBuilderWorkflowRepository.fetchDomainItemType(domainItemTypeId:String) :DomainItemType?
{
    return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemTypeQueries.getById(domainItemTypeId))
}
