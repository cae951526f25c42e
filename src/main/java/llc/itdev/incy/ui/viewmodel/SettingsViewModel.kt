/*
 * Exposes each preference from PreferencesManager as a StateFlow cached by key, and writes values
 * back through set. Each flow starts eagerly with prefs.get as its initial value, so a reader sees
 * the stored value at once. AppSettings derives the dark flag from the theme preference in the
 * same way.
 */
package llc.itdev.incy.ui.viewmodel

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.repairStartupAutostart
import llc.itdev.incy.service.AppLog

/** The settings: each preference as a StateFlow, and its setter. */
class SettingsViewModel(private val prefs: PreferencesManager) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds one StateFlow per key. getOrPut keeps the first default given for a key and ignores
     * the defaults of later calls.
     */
    private val flows = ConcurrentHashMap<String, StateFlow<*>>()

    /**
     * The cast is unchecked, so every caller of a key must use the type that the first caller
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> pref(key: String, default: T): StateFlow<T> = flows.getOrPut(key) {
        prefs.flow(key, default).stateIn(scope, SharingStarted.Eagerly, prefs.get(key, default))
    } as StateFlow<T>

    fun set(key: String, value: Any) = prefs.set(key, value)

    fun theme() = pref("theme", "dark")
    fun launchAtLogin() = pref("launchAtLogin", false)
    fun trayStatusIcon() = pref("trayStatusIcon", false)
    fun highContrast() = pref("highContrast", false)
    fun uiScale() = pref("uiScale", 100)
    fun compactRows() = pref("compact", false)

    /** Stores launchAtLogin and applies it to the OS login entry. */
    fun setLaunchAtLogin(enabled: Boolean) {
        set("launchAtLogin", enabled)
        // The value is stored before this launch because repairStartupAutostart reads
        // launchAtLogin from prefs. Failures are only logged, and the switch keeps the stored
        // value.
        scope.launch {
            runCatching { repairStartupAutostart(prefs) }.onFailure { AppLog.warn("Autostart", "Applying failed: ${it.message}") }
        }
    }
}

/** App settings: the dark/light flag that AppColors reads. */
class AppSettings(prefs: PreferencesManager) {
    /**
     * Any theme other than "light" counts as dark, matching AppTheme.
     */
    val dark: StateFlow<Boolean> = prefs.flow("theme", "dark").map { it != "light" }
        .stateIn(CoroutineScope(Dispatchers.Default), SharingStarted.Eagerly, prefs.get("theme", "dark") != "light")
}

// Handed to MainScreen; the app calls no member of them yet.
class AppViewModel
class DiagnosticsViewModel
class RoutingViewModel
class DnsViewModel
