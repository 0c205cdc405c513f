/*
 * Contract for seeding case violation display groups, attributes and classification records into a
 * configuration database.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase

interface CaseViolationConfigurationsInterface {

    fun insertDisplayGroupAndAttributes(configDatabase: ConfigDatabase)
    fun insertDomainItemClassification(configDatabase: ConfigDatabase)
}
