package llc.itdev.incy.a

import llc.itdev.incy.b.d.a as DiagnosticsViewModel
import llc.itdev.incy.b.d.d as DnsViewModel
import llc.itdev.incy.b.d.e as AppViewModel
import llc.itdev.incy.b.d.f as SettingsViewModel
import llc.itdev.incy.b.d.g as RoutingViewModel
import llc.itdev.incy.b.d.h as AppSettings
import llc.itdev.incy.b.d.j as VpnViewModel
import llc.itdev.incy.data.b.c as HttpClient
import llc.itdev.incy.data.c.b as SubscriptionRepository
import llc.itdev.incy.data.c.d as GeoFiles
import llc.itdev.incy.data.c.f as ProfileRepository
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.service.F as SubscriptionRefresh
import llc.itdev.incy.service.J as ProfilePing
import llc.itdev.incy.service.g as DeepLinks
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

object a {
    fun a(): List<Module> = listOf(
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
