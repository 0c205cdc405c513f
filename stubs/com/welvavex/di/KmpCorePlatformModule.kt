// Stands in for the maker's Koin module kmpCorePlatformModule, which the program's
// platformCoreModule includes (it names it unqualified, so it sits in package com.welvavex.di):
// the credentials service and analytics that the program's classes get() from Koin.
package com.welvavex.di

import com.welvavex.kmp.core.analytics.AnalyticsInterface
import com.welvavex.kmp.core.analytics.LogAnalytics
import com.welvavex.kmp.core.credentials.CredentialsService
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import org.koin.core.module.Module
import org.koin.dsl.module

val kmpCorePlatformModule: Module = module {
    single<CredentialsServiceInterface> { CredentialsService() }
    single<AnalyticsInterface> { LogAnalytics() }
}
