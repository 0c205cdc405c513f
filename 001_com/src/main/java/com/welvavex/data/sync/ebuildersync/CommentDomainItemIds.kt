/*
 * Lists the internal ids of domain items that the related-type-and-status query returns for the
 * workflow comments classification with status COMPLETE.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.work.WorkDatabase

fun WorkDatabase.commentDomainItemIds(): List<Long> {
    return this.domainItemQueries.findByRelatedItemTypeAndStatus(
        DPDDomainItemClassification.WORKFLOW_COMMENTS.domainItemClassificationString,
        "COMPLETE"
    ).executeAsList().map { it.internalid }
}
