/*
 * Contract for writing the all-activities classification, module link and form definition.
 */
package com.welvavex.data.sync.cityworkssync.allactivities

import com.welvavex.config.ConfigDatabase

interface AllActivitiesConfigurationInterface {
    fun insertAllActivitiesConfiguration(configDatabase: ConfigDatabase)
}
