package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

internal fun DbClient.injectConfigDatabase(configDatabaseQualifierName: String?): ConfigDatabase {
    //use a named qualifier only when a qualifier name is given
    val qualifier = configDatabaseQualifierName?.let { qualifierName -> named(qualifierName) }
    // Koin's getScope fails unless a scope with id "SESSION_SCOPE" already exists.
    return getKoin().getScope("SESSION_SCOPE").get(qualifier, null)
}
