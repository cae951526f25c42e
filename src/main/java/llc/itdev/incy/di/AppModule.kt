/*
 * Registers the app's repositories, services and view models as Koin singletons in one module, for
 * the caller to load into Koin. singleOf fills each constructor's parameters from the other
 * entries. A class that takes a ProfileRepository therefore gets the one shared instance. A
 * parameter type that no entry provides fails when that instance is first created. The view models
 * are singletons too, so every screen that asks for one shares its state.
 */
package llc.itdev.incy.di

import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.remote.HttpClient
import llc.itdev.incy.data.repository.GeoFiles
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.service.DeepLinks
import llc.itdev.incy.service.ProfilePing
import llc.itdev.incy.service.SubscriptionRefresh
import llc.itdev.incy.ui.viewmodel.AppSettings
import llc.itdev.incy.ui.viewmodel.AppViewModel
import llc.itdev.incy.ui.viewmodel.DiagnosticsViewModel
import llc.itdev.incy.ui.viewmodel.DnsViewModel
import llc.itdev.incy.ui.viewmodel.RoutingViewModel
import llc.itdev.incy.ui.viewmodel.SettingsViewModel
import llc.itdev.incy.ui.viewmodel.VpnViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

object AppModule {
    fun modules(): List<Module> = listOf(
        module {
            singleOf(::PreferencesManager)
            singleOf(::HttpClient)
            singleOf(::ProfileRepository)
            singleOf(::SubscriptionRepository)
            singleOf(::GeoFiles)
            singleOf(::ProfilePing)
            singleOf(::SubscriptionRefresh)
            singleOf(::DeepLinks)
            singleOf(::AppSettings)
            singleOf(::SettingsViewModel)
            singleOf(::VpnViewModel)
            singleOf(::AppViewModel)
            singleOf(::DiagnosticsViewModel)
            singleOf(::RoutingViewModel)
            singleOf(::DnsViewModel)
        }
    )
}
