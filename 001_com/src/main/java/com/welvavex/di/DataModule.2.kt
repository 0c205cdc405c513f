/*
 * Declares the Koin module that binds the data layer's interfaces to concrete classes. The API
 * clients are factories, so each injection builds a new instance from configuration and
 * credentials supplied by the caller as parameters. Repositories, the account manager, sync and
 * the Unity service are singletons whose constructor arguments Koin resolves by type from the
 * graph.
 */
package com.welvavex.di

import com.welvavex.data.repository.appchooser.AppChooserRepository
import com.welvavex.data.repository.appchooser.AppChooserRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemRepository
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.map.esri.WebmapApiImpl
import com.welvavex.data.repository.map.esri.WebmapApiInterface
import com.welvavex.data.sync.cityworkssync.PelnetixService
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.PelnetixTokenRepository
import com.welvavex.data.sync.cityworkssync.PelnetixTokenService
import com.welvavex.data.sync.common.ApplicationSync
import com.welvavex.data.sync.common.ApplicationSyncInterface
import com.welvavex.data.sync.common.GeodatabaseSyncService
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApi
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApi
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.presenter.accounts.AccountManager
import com.welvavex.presenter.accounts.AccountManagerInterface
import com.welvavex.unity.api.UnityService
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiService
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import com.welvavex.weather.WeatherServiceInterface
import com.welvavex.weather.XweatherService
import org.koin.dsl.module
import com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration as ApiConfigurationGis
import com.welvavex.data.repository.map.esri.ApiConfiguration as ApiConfigurationWebMap

val dataModule = module {
    // A new client is built on every resolution. The caller must pass parametersOf with both
    // values, because params.get looks each one up by its type, and a missing value fails
    // resolution.
    factory<EbuilderApiInterface> { params ->
        val configuration = params.get<ApiConfiguration>()
        val credentialsService = params.get<CredentialsServiceInterface>()
        EbuilderApi(configuration, credentialsService)
    }

    // A single is created lazily on first request and then shared. Each get() resolves one
    // constructor argument by its type, so every needed type must be bound in some loaded module.
    single<AppChooserRepositoryInterface> { AppChooserRepository(get()) }
    single<AccountManagerInterface> { AccountManager(get(), get(), get()) }
    single<ApplicationSyncInterface> { ApplicationSync(get(), get(), get(), get(), get()) }
    single<UnityServiceInterface> { UnityService(get()) }
    // Thirteen arguments are resolved by type, matched to the constructor's parameter order.
    single<DomainItemRepositoryInterface> {
        DomainItemRepository(
            get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get(), get()
        )
    }
    // Weather
    factory<WeatherServiceInterface> { XweatherService() }

    // ApiConfigurationGis is a different class from the ApiConfiguration used above. The caller
    // must pass the GIS configuration type, or the lookup fails.
    factory<EbuilderGisApiInterface> { params ->
        val configuration = params.get<ApiConfigurationGis>()
        val credentialsService = params.get<CredentialsServiceInterface>()
        EbuilderGisApi(configuration, credentialsService)
    }
    // Parameterized apiConfiguration
    factory<WebmapApiInterface> { params ->
        val configuration = params.get<ApiConfigurationWebMap>()
       // Needs only the web-map configuration, with no credentials parameter.
       WebmapApiImpl(configuration)
    }

}
