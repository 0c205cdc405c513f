/*
 * Looks up, in the config database, the domain item type id whose internal name is
 * WorkflowCommentsInternalName, as a nullable id.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil

internal suspend fun EBuilderWorkflowRepository.findCommentDomainItemTypeId(): String? =
    DatabaseUtil.safeExecuteAsOneOrNull(
        configDatabase.domainItemTypeQueries.getDomainTypeIdByInternalName(
            "WorkflowCommentsInternalName",
        ),
    )
