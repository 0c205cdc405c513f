/*
 * Declares the contract for writing case configuration into a ConfigDatabase: map settings, the
 * business case label tree built from label items, domain item classification, and display groups
 * with attributes.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import tables.pelnetix.CWBusinessCaseLabel

interface CaseConfigurationsInterface {
    fun insertMapConfig()
    fun insertBusinessCaseLabelTree(
        configDatabase: ConfigDatabase,
        businessCaseLabelItems: List<BusinessCaseLabelItemBase>
    )

    fun insertDomainItemClassification(configDatabase: ConfigDatabase)

    /**
     * Takes stored CWBusinessCaseLabel rows rather than the API label items used by
     * insertBusinessCaseLabelTree.
     */
    fun insertDisplayGroupAndAttributes(
        configDatabase: ConfigDatabase,
        businessCaseLabels: List<CWBusinessCaseLabel>
    )
}
