/*
 * Gives each classification a short code and a label from shared string resources; init prefixes
 * the code, so WORKFLOW_COMMENTS yields "Classification:DPDWC".
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

enum class DPDDomainItemClassification(val shortCode: String, val label: String) {
    WORKFLOW_COMMENTS(
        "DPDWC",
        text(SharedRes.strings.dpd_workflow_comment_domain_item_classification_label)
    );

    val domainItemClassificationString: String

    init {
        domainItemClassificationString = "${"Classification:"}$shortCode"
    }
}
