package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase

/**
 * Sets up domain item types, module types and specific config for the Smart Forms module.
 */
interface SmartFormsConfigurationInterface {
   /**
    * Writes the Smart Forms classification config into the given database.
    */
   fun insertSmartFormsDomainItemClassification(database: ConfigDatabase)
}
