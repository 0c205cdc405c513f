/*
 * A one-method contract that callers use to group an application's domain item type ids by
 * classification.
 */
package com.welvavex.data.repository.domainitem

interface DomainItemUtilInterface {
    /**
     * Maps each classification id of the application to the ids of its domain item types.
     */
    fun getClassificationDomainItemTypeIdsMap(applicationId: String): Map<String, List<String>>
}
