/*
 * Declares the two Case Task seeding steps, each writing into the given ConfigDatabase.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase

interface CaseTaskConfigurationsInterface {
    fun insertDomainItemClassification(configDatabase: ConfigDatabase)

    fun insertDisplayGroupAndAttributes(configDatabase: ConfigDatabase)
}
