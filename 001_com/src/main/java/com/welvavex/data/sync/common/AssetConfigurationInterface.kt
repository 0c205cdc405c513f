/*
 * Declares one non-suspending call that seeds the asset domain item classification into a given
 * ConfigDatabase.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase

interface AssetConfigurationInterface {
    fun insertAssetDomainItemClassification(database: ConfigDatabase)
}
