package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

internal fun DbClient.injectWorkDatabase(workDatabaseQualifierName: String?): WorkDatabase {
    //use a named qualifier only when a qualifier name is given
    val qualifier = workDatabaseQualifierName?.let { qualifierName -> named(qualifierName) }
    // Koin's getScope fails unless a scope with id "SESSION_SCOPE" already exists.
    return getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>(qualifier, null)
}
