/*
 * Starts the desktop application: main first appends a startup trace to a per-OS cache directory,
 * then either runs the TunWorkerProcess branch and exits or calls runApplication. runApplication does ordered
 * process setup (platform configuration, the SingleInstance.acquire check, background IncyCore
 * init, Koin start, one-time preference migrations) and launches IO coroutines for subscriptions,
 * pings, deep links, auto-connect and geo files before entering the Compose application loop.
 * AppContent builds the tray and the main window, keeping window geometry in prefs and tracking
 * visibility, show requests and theme as Compose state. The incyCoreReady deferred and the macOS
 * migrationJob act as shared gates that deep-link handling and auto-connect both wait on before
 * acting.
 */
package llc.itdev.incy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Desktop
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.desktop.AppReopenedListener
import java.awt.desktop.SystemSleepEvent
import java.awt.desktop.SystemSleepListener
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import javax.imageio.ImageIO
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.remote.HttpClient
import llc.itdev.incy.data.repository.GeoFiles
import llc.itdev.incy.data.repository.ProfileRepository
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.di.AppModule
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.AppDirs
import llc.itdev.incy.platform.AppTray
import llc.itdev.incy.platform.GdkScale
import llc.itdev.incy.platform.Keyring
import llc.itdev.incy.platform.LinuxDesktop
import llc.itdev.incy.platform.MacDockManager
import llc.itdev.incy.platform.OsInfo
import llc.itdev.incy.platform.SoftwareRendering
import llc.itdev.incy.platform.StartupVisibility
import llc.itdev.incy.platform.SystemProxy
import llc.itdev.incy.platform.TunWorkerProcess
import llc.itdev.incy.platform.WindowBounds
import llc.itdev.incy.platform.WindowGeometry
import llc.itdev.incy.platform.WindowsDpiAwareness
import llc.itdev.incy.platform.WindowsSystemProxy
import llc.itdev.incy.service.AppLog
import llc.itdev.incy.service.ChildProcesses
import llc.itdev.incy.service.Connection
import llc.itdev.incy.service.DeepLinks
import llc.itdev.incy.service.LegacyMacHelper
import llc.itdev.incy.service.ProfilePing
import llc.itdev.incy.service.SingleInstance
import llc.itdev.incy.service.SubscriptionRefresh
import llc.itdev.incy.service.UrlScheme
import llc.itdev.incy.ui.WindowFocus
import llc.itdev.incy.ui.screens.MainScreen
import llc.itdev.incy.ui.screens.WindowTitleBar
import llc.itdev.incy.ui.screens.dialogs.PromptDialog
import llc.itdev.incy.ui.theme.AppColors
import llc.itdev.incy.ui.theme.AppTheme
import llc.itdev.incy.ui.theme.LocalAppColors
import llc.itdev.incy.ui.theme.LocalCompactRows
import llc.itdev.incy.ui.viewmodel.AppSettings
import llc.itdev.incy.ui.viewmodel.AppViewModel
import llc.itdev.incy.ui.viewmodel.DiagnosticsViewModel
import llc.itdev.incy.ui.viewmodel.DnsViewModel
import llc.itdev.incy.ui.viewmodel.RoutingViewModel
import llc.itdev.incy.ui.viewmodel.SettingsViewModel
import llc.itdev.incy.ui.viewmodel.VpnViewModel
import org.jetbrains.skia.Image
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent

/**
 * The trace is written before anything else, so the log records even a start that fails on its
 * arguments. When TunWorkerProcess.requested(args) is true the GUI path is never reached: the
 * process exits with 0 after TunWorkerProcess.run returns, or with 1 after appending the failure to
 * the same startup log.
 */
fun main(args: Array<String> = arrayOf()) {
    writeStartupTrace(args)
    if (TunWorkerProcess.requested(args)) {
        val exitCode = try {
            TunWorkerProcess.run(args)
            0
        } catch (failure: Throwable) {
            writeStartupFailure(failure)
            1
        }
        exitProcess(exitCode)
    }
    try {
        runApplication(args)
    } catch (failure: Throwable) {
        writeStartupFailure(failure)
        throw failure
    }
}

private fun runApplication(args: Array<String>) {
    // Configure encoding
    System.setProperty("file.encoding", "UTF-8")
    System.setProperty("sun.jnu.encoding", "UTF-8")

    // These three calls run before any OS-specific property or window setup below.
    GdkScale.configureIfNeeded()
    WindowsDpiAwareness.activateIfNeeded()
    SoftwareRendering.configureIfNeeded()

    val osName = System.getProperty("os.name").lowercase()

    if (osName.contains("mac")) {
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
        System.setProperty("apple.awt.application.name", "INCY")
        // The flag is read from the preferences file directly because Koin, and with it
        // PreferencesManager, is only started further down, while the Dock icon must be hidden
        // before any window exists.
        if (readHideDockIconFlagSync()) {
            MacDockManager.hideFromDock()
        }
    }

    // Directories are created first because later steps write into them: incy.log, the migration
    // marker files and the preference store.
    AppDirs.ensureDirectories()

    SystemProxy.restoreOnStartupIfStale()
    if (OsInfo.isWindows()) {
        WindowsSystemProxy.restoreOnStartupIfStale()
        UrlScheme.register()
    }

    // On Windows stderr is redirected to incy.log in the cache dir, opened in append mode, so
    // every later System.err.println, including the start line below, lands in that file. If
    // opening the file throws, stderr stays as it was.
    if (OsInfo.isWindows()) {
        try {
            val logFile = File(AppDirs.getCacheDir(), "incy.log")
            val logStream = PrintStream(FileOutputStream(logFile, true))
            System.setErr(logStream)
        } catch (e: Exception) {
        }
    }

    System.err.println("[${LocalDateTime.now()}] INCY started, args=${args.toList()}")

    AppLog.sessionStarted()

    // When SingleInstance.acquire(args) returns false, this process exits with code 0 before Koin,
    // the migrations or any window start; the log message records that the arguments went to a
    // running instance.
    if (!SingleInstance.acquire(args)) {
        AppLog.info("Main", "Forwarded to running instance, exiting")
        System.exit(0)
        return
    }

    AppLog.info("Main", "Started with args: ${args.toList()}")

    // migrationJob is non-null only on macOS. The deep-link readiness lambda and the auto-connect
    // coroutine both join it, so they wait for it to finish. A failed LegacyMacHelper.remove()
    // result only logs and shows a modal error dialog on the Main dispatcher; startup is not
    // stopped.
    val migrationJob = if (OsInfo.isMac()) {
        CoroutineScope(Dispatchers.IO).launch {
            LegacyMacHelper.remove().onFailure { e ->
                AppLog.warn("Main", "Legacy macOS helper migration failed: ${e.message}")
                withContext(Dispatchers.Main) {
                    JOptionPane.showMessageDialog(
                        null,
                        "INCY обнаружил следы предыдущей macOS-версии, но не смог завершить миграцию.\n\nПроверьте системный запрос пароля или вручную удалите старый помощник из /Library/PrivilegedHelperTools.",
                        "Ошибка миграции",
                        JOptionPane.ERROR_MESSAGE
                    )
                }
            }
        }
    } else null

    // macOS: react to wake from sleep and to Dock reopen events.
    if (OsInfo.isMac() && Desktop.isDesktopSupported()) {
        try {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {
                // Only the wake event is handled, by calling Connection.reconnect(); the
                // about-to-sleep callback does nothing.
                desktop.addAppEventListener(object : SystemSleepListener {
                    override fun systemAboutToSleep(e: SystemSleepEvent) {}
                    override fun systemAwoke(e: SystemSleepEvent) { Connection.reconnect() }
                })
            }
            if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
                desktop.addAppEventListener(
                    AppReopenedListener {
                        AppLog.info("Main", "macOS reopen: showing main window")
                        // Reopen calls SingleInstance.requestShow(), the same call made below when
                        // the app is started with a deep link.
                        SingleInstance.requestShow()
                    }
                )
            } else {
                AppLog.warn("Main", "macOS reopen events are not supported by this runtime")
            }
        } catch (e: Exception) {
            AppLog.warn("Main", "Failed to register macOS reopen handler: ${e.message}")
        }
    }

    // IncyCore init runs on its own thread; incyCoreReady completes whether it succeeds or not.
    val incyCoreReady = CompletableDeferred<Unit>()
    // The deferred is completed in both the success and the exception branch, so code awaiting it
    // goes on even after a failed init.
    Thread {
        try {
            IncyCore.init()
            incyCoreReady.complete(Unit)
        } catch (e: Throwable) {
            System.err.println("[Main] IncyCore init failed: ${e.message}")
            incyCoreReady.complete(Unit)
        }
    }.start()

    SingleInstance.listen()
    SingleInstance.acceptForwards()

    Keyring.migrateToKeyring()

    // Koin must be started before every KoinJavaComponent.get below. appSettings and prefs are
    // resolved right away because the migrations and AppContent use them.
    startKoin {
        modules(AppModule.modules())
    }

    val appSettings = KoinJavaComponent.get(AppSettings::class.java) as AppSettings
    val prefs = KoinJavaComponent.get(PreferencesManager::class.java) as PreferencesManager

    // Autostart repair runs on a daemon thread with runBlocking, so it neither delays the code
    // below nor keeps the JVM alive at exit; failures are only logged.
    Thread {
        try {
            runBlocking { repairStartupAutostart(prefs) }
        } catch (e: Exception) {
            AppLog.warn("Autostart", "Startup repair failed: ${e.message}")
        }
    }.apply { isDaemon = true; start() }

    // One-time migration: switch the preferred IP type from "ipv4" to "auto".
    try {
        // The marker file makes this run once per config directory. The marker is created even
        // when the value was not "ipv4", so if the user later picks "ipv4" again it is not
        // overwritten. If anything throws before createNewFile, no marker exists and the migration
        // is retried on the next launch.
        val migrationFile = File(AppDirs.getConfigDir(), ".preferred_ip_type_auto_migrated")
        if (!migrationFile.exists()) {
            runBlocking {
                val ipType = prefs.preferredIpType().first()
                if (ipType == "ipv4") {
                    prefs.setPreferredIpType("auto")
                }
            }
            migrationFile.parentFile?.mkdirs()
            migrationFile.createNewFile()
        }
    } catch (e: Exception) {
        System.err.println("[Main] preferredIPType migration failed: ${e.message}")
    }

    // One-time migration: turn captureSystemDns on if it is off.
    try {
        // Same marker pattern: after the first run, a user who turns captureSystemDns off keeps it
        // off, because prefs.setCaptureSystemDns(true) is only called while the marker is absent.
        val migrationFile = File(AppDirs.getConfigDir(), ".capture_system_dns_on_migrated")
        if (!migrationFile.exists()) {
            val enabled = runBlocking { prefs.captureSystemDns().first() }
            if (!enabled) {
                runBlocking { prefs.setCaptureSystemDns(true) }
            }
            migrationFile.parentFile?.mkdirs()
            migrationFile.createNewFile()
        }
    } catch (e: Exception) {
        System.err.println("[Main] captureSystemDns migration failed: ${e.message}")
    }

    // The result is discarded; the lookup only makes Koin resolve this component now, at startup.
    KoinJavaComponent.get<Any>(HttpClient::class.java)
    val subscriptionRepository = KoinJavaComponent.get(SubscriptionRepository::class.java) as SubscriptionRepository

    // The two steps have separate try blocks, so a failure in subscriptionRepository.refreshStale()
    // does not skip the per-profile pass. That pass calls refresh(profile) only for profiles whose
    // content is null, and errors in either step are silently dropped.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            subscriptionRepository.refreshStale()
        } catch (e: Exception) {
        }

        try {
            val profileRepository = KoinJavaComponent.get(ProfileRepository::class.java) as ProfileRepository
            val allProfiles = profileRepository.profiles().first()
            allProfiles.forEach { profile ->
                if (profile.content == null) {
                    subscriptionRepository.refresh(profile)
                }
            }
        } catch (e: Exception) {
        }
    }

    // Start the ping services; ping on launch if enabled in Preferences
    CoroutineScope(Dispatchers.IO).launch {
        // The ping services start 1.5 s after this coroutine is launched, not at once.
        delay(1500L)

        val profilePing = KoinJavaComponent.get(ProfilePing::class.java) as ProfilePing
        profilePing.start()

        val subscriptionRefresh = KoinJavaComponent.get(SubscriptionRefresh::class.java) as SubscriptionRefresh
        subscriptionRefresh.start()

        try {
            // The pingOnLaunch preference is read once; VpnViewModel.pingAll() is called only when
            // it is true, and any exception is logged rather than thrown.
            val autoPing = prefs.pingOnLaunch().first()
            if (autoPing) {
                val auto = KoinJavaComponent.get(VpnViewModel::class.java) as VpnViewModel
                auto.pingAll()
            }
        } catch (e: Exception) {
            AppLog.warn("Main", "Ping-on-launch failed: ${e.message}")
        }
    }

    val deepLinkHandler = KoinJavaComponent.get(DeepLinks::class.java) as DeepLinks
    // With lazy, j is resolved the first time one of the handler callbacks runs, not when the
    // callbacks are registered.
    val lazyViewModel = lazy {
        KoinJavaComponent.get(VpnViewModel::class.java) as VpnViewModel
    }
    // The first lambda calls disconnectForDeepLink() on the view model and then suspends until
    // IncyCore init and the macOS migration have finished. The second passes a resolved config to
    // connect(config), the same call that auto-connect and the tray use.
    deepLinkHandler.setHandlers({
        lazyViewModel.value.disconnectForDeepLink()
        incyCoreReady.await()
        migrationJob?.join()
    }) { config ->
        lazyViewModel.value.connect(config)
    }

    var hasProtocolArgs = false
    // Any argument containing "://" counts as a deep link; other arguments are not passed to the
    // handler.
    for (arg in args) {
        if (arg.contains("://")) {
            hasProtocolArgs = true
            break
        }
    }

    val protocolArgs = args.filter { it.contains("://") }
    for (arg in protocolArgs) {
        AppLog.info("Main", "Processing startup deep link: $arg")
        deepLinkHandler.handle(arg)
    }

    // Show the main window when started with a deep link
    if (hasProtocolArgs) {
        // SingleInstance.requestShow() is called here whatever window visibility
        // StartupVisibility.initiallyVisible chose below.
        SingleInstance.requestShow()
    }

    // Each value emitted by SingleInstance.links() goes through the same handler as the startup
    // arguments. The collect never ends, so this coroutine lives for the whole process.
    CoroutineScope(Dispatchers.IO).launch {
        SingleInstance.links().collect { link ->
            deepLinkHandler.handle(link)
        }
    }

    CoroutineScope(Dispatchers.IO).launch {
        // Values emitted by the handler's selectedProfileIds() flow are written into preferences as
        // they arrive.
        deepLinkHandler.selectedProfileIds().collect { value ->
            prefs.setSelectedProfileId(value)
        }
    }

    // macOS: Setup URI handler for custom protocols
    if (OsInfo.isMac()) {
        try {
            // On macOS, URIs also arrive as OpenURI events, which feed the same
            // deepLinkHandler.handle path as command-line links.
            Desktop.getDesktop().setOpenURIHandler { event ->
                val uri = event.uri.toString()
                AppLog.info("Main", "macOS OpenURI event: $uri")
                deepLinkHandler.handle(uri)
            }
        } catch (e: Exception) {
            AppLog.warn("Main", "Failed to register macOS URI handler: ${e.message}")
        }
    }

    // Auto-connect if enabled, once IncyCore init and the macOS migration are done.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // Both gates are awaited before the preference is read, so auto-connect never runs
            // before IncyCore init (successful or not) and the migration are done.
            incyCoreReady.await()
            migrationJob?.join()

            val auto = KoinJavaComponent.get(VpnViewModel::class.java) as VpnViewModel
            val prefsForAutoConnect = KoinJavaComponent.get(PreferencesManager::class.java) as PreferencesManager
            val autoConnectEnabled = prefsForAutoConnect.autoConnect().first()
            if (autoConnectEnabled) {
                // Only auto-connect while disconnected.
                if (Connection.state().value != ConnectionState.DISCONNECTED) {
                    return@launch
                }
                // The wait for a non-null config is capped at 3000 ms; if none arrives in that
                // time, config is null and auto-connect is skipped without a log entry. The
                // connect call connect(config) is then made on the Main dispatcher.
                val config = withTimeoutOrNull(3000L) { auto.selectedProfile().filterNotNull().first() }
                if (config != null) {
                    withContext(Dispatchers.Main) {
                        auto.connect(config)
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.error("Main", "Auto-connect failed: ${e.message}")
        }
    }

    CoroutineScope(Dispatchers.IO).launch {
        try {
            val geoFileManager = KoinJavaComponent.get(GeoFiles::class.java) as GeoFiles
            // Geo files are fetched in the background; an error is only printed to stderr
            // (incy.log on Windows).
            geoFileManager.update()
        } catch (e: Exception) {
            System.err.println("[Main] Error downloading geo files: ${e.message}")
        }
    }

    // Cleanup on exit
    Runtime.getRuntime().addShutdownHook(Thread {
        try {
            Connection.disconnect()
        } catch (e: Exception) {
        }

        try {
            // Referencing ChildProcesses initialises it
            ChildProcesses
        } catch (e: Exception) {
        }
    })

    // application blocks until scope.exitApplication is called; AppContent gets the
    // ApplicationScope so that exitApp and the tray can end it.
    application {
        AppContent(prefs, args, appSettings, this)
    }
}

/**
 * Composes the optional tray and the main window, keeping the window's geometry, visibility and
 * focus requests in Compose state and passing the view models resolved from Koin to MainScreen.
 */
@Composable
private fun AppContent(
    prefs: PreferencesManager,
    args: Array<String>,
    appSettings: AppSettings,
    scope: ApplicationScope,
) {
    // Returns null unless the position is absolute, the placement is Floating, the window is not
    // minimized and WindowGeometry.isValid() holds. So a maximized, fullscreen or minimized window
    // never overwrites the stored normal-window bounds: maximizing gives null, and prefs keep the
    // last floating geometry.
    fun currentGeometry(state: WindowState): WindowGeometry? {
        val position = state.position as? WindowPosition.Absolute ?: return null
        if (state.placement == WindowPlacement.Floating && !state.isMinimized) {
            val geometry = WindowGeometry(
                state.size.width.value,
                state.size.height.value,
                position.x.value,
                position.y.value
            )
            return if (geometry.isValid()) geometry else null
        }
        return null
    }

    // Each screen's usable area is its bounds minus the toolkit insets. For example, a 1920x1080
    // screen at 0,0 with a 40 px bottom inset gives Rectangle(0, 0, 1920, 1040).
    // WindowBounds.restore gets the saved geometry and these areas, and may return null.
    val restoredGeometry = remember {
        val savedGeometry = prefs.snapshot().windowGeometry()
        val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
            val bounds = device.defaultConfiguration.bounds
            val insets = Toolkit.getDefaultToolkit().getScreenInsets(device.defaultConfiguration)
            Rectangle(
                bounds.x + insets.left,
                bounds.y + insets.top,
                bounds.width - insets.left - insets.right,
                bounds.height - insets.top - insets.bottom
            )
        }
        WindowBounds.restore(savedGeometry, screens)
    }
    // When nothing is restored, the window uses the platform default position and a 1000x700 dp
    // size.
    val windowState = rememberWindowState(
        position = restoredGeometry?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition.PlatformDefault,
        width = (restoredGeometry?.width ?: 1000f).dp,
        height = (restoredGeometry?.height ?: 700f).dp
    )

    // snapshotFlow emits each time the derived geometry changes, so every non-null geometry is
    // saved while the user moves or resizes the window, not only at exit.
    LaunchedEffect(windowState) {
        snapshotFlow { currentGeometry(windowState) }.collect { geometry ->
            if (geometry != null) {
                prefs.setWindowGeometry(geometry)
            }
        }
    }

    // The last valid geometry is saved again when this composition leaves, which covers exits that
    // do not go through exitApp.
    DisposableEffect(windowState) {
        onDispose {
            currentGeometry(windowState)?.let { prefs.setWindowGeometry(it) }
        }
    }

    // Read once; a change to the pref while the app runs affects tray availability only after a
    // restart.
    val initialHideMenuBarIcon = remember {
        OsInfo.isMac() && prefs.snapshot().hideMenuBarIconMac()
    }
    val hideDockIconMac = remember { prefs.snapshot().hideDockIconMac() }
    // On Linux under Wayland, tray availability depends only on LinuxDesktop.pythonAvailable(), not
    // on SystemTray.isSupported or the menu-bar flag. Elsewhere, a hidden macOS menu-bar icon
    // disables the tray.
    val trayAvailable = remember {
        val systemTraySupported = !initialHideMenuBarIcon && SystemTray.isSupported()
        if (OsInfo.isLinux() && LinuxDesktop.isWayland()) LinuxDesktop.pythonAvailable() else systemTraySupported
    }
    // && binds tighter than ||, so this reads trayAvailable || (isMac && initialHideMenuBarIcon).
    // When it is false, both close paths call exitApp instead of hiding the window.
    val canHideWindow = trayAvailable || OsInfo.isMac() && initialHideMenuBarIcon
    val windowVisible = remember {
        // The starting visibility comes from StartupVisibility.initiallyVisible using the
        // arguments, the Dock flag and tray availability.
        mutableStateOf(StartupVisibility.initiallyVisible(args, hideDockIconMac, trayAvailable))
    }
    // Latches to true the first time the window is visible and never goes back; the Windows branch
    // below uses it to keep the window composed after its first show.
    val windowEverShown = remember {
        mutableStateOf(windowVisible.value)
    }

    LaunchedEffect(windowVisible.value) {
        if (windowVisible.value) {
            windowEverShown.value = true
        }
    }

    // A counter, not a flag: each increment restarts the LaunchedEffect inside the Window that
    // brings it to front. It starts at 0, so the first composition does not take focus.
    val showRequests = remember { mutableStateOf(0) }
    // SingleInstance.requestShow() (a second start, a deep link, macOS reopen) shows the window as
    // the tray's Show does.
    LaunchedEffect(Unit) {
        SingleInstance.showRequests.collect { if (it > 0) { windowVisible.value = true; windowState.isMinimized = false; showRequests.value++ } }
    }

    // closeToTray counts as true until the preference emits.
    val closeToTray = prefs.closeToTray().collectAsState(initial = true)

    // Saves the current geometry, calls Connection.disconnect() only when not DISCONNECTED and
    // ignores its errors, then ends the application.
    val exitApp: () -> Unit = {
        val geometry = currentGeometry(windowState)
        if (geometry != null) {
            prefs.setWindowGeometry(geometry)
        }
        try {
            if (Connection.state().value != ConnectionState.DISCONNECTED) {
                Connection.disconnect()
            }
        } catch (e: Exception) {
        }
        scope.exitApplication()
    }

    // Restoring the window from minimized while it is meant to be visible counts as a show
    // request, which brings it to front and focuses it.
    LaunchedEffect(Unit) {
        snapshotFlow { windowState.isMinimized }.collect { minimized ->
            if (!minimized && windowVisible.value) {
                showRequests.value = showRequests.value + 1
            }
        }
    }

    val promptHandled by prefs.promptHandled().collectAsState(initial = true)
    val showPromptDialog = remember(promptHandled) { mutableStateOf(!promptHandled) }
    // The user's answer in the prompt dialog is kept here and passed to MainScreen.
    val promptAccepted = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    val themeId by prefs.iconTheme().collectAsState(initial = "default")

    // Recomputed when themeId changes: "default" maps to icons/icon_1.png and any other id such as
    // "x" to icons/x.png. If that resource is missing it falls back to icon.png, and it is null
    // when both are missing.
    val iconPainter = remember(themeId) {
        val iconResource = if (themeId == "default") "icons/icon_1.png" else "icons/$themeId.png"
        Thread.currentThread().contextClassLoader.getResourceAsStream(iconResource)?.use { stream ->
            BitmapPainter(Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap())
        } ?: Thread.currentThread().contextClassLoader.getResourceAsStream("icon.png")?.use { stream ->
            BitmapPainter(Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap())
        }
    }

    // remember keeps the same Koin instances across recompositions of AppContent.
    val vpnViewModel = remember { KoinJavaComponent.get(VpnViewModel::class.java) as VpnViewModel }
    val appViewModel = remember { KoinJavaComponent.get(AppViewModel::class.java) as AppViewModel }
    val settingsViewModel = remember { KoinJavaComponent.get(SettingsViewModel::class.java) as SettingsViewModel }
    val diagnosticsViewModel = remember { KoinJavaComponent.get(DiagnosticsViewModel::class.java) as DiagnosticsViewModel }
    val routingViewModel = remember { KoinJavaComponent.get(RoutingViewModel::class.java) as RoutingViewModel }
    val dnsViewModel = remember { KoinJavaComponent.get(DnsViewModel::class.java) as DnsViewModel }

    // The tray is composed only when available. Its first callback shows and focuses the window.
    // The second connects with vpnViewModel.selectedProfile() when that holds a config, and
    // otherwise shows the window the same way.
    if (trayAvailable) {
        val trayTheme by settingsViewModel.theme().collectAsState()
        val trayLaunchAtLogin by settingsViewModel.launchAtLogin().collectAsState()
        val trayStatusIcon by settingsViewModel.trayStatusIcon().collectAsState()
        AppTheme(trayTheme) {
            AppTray.SystemTray(
                scope,
                iconPainter,
                trayStatusIcon,
                {
                    windowVisible.value = true
                    windowState.isMinimized = false
                    showRequests.value = showRequests.value + 1
                },
                {
                    val config = vpnViewModel.selectedProfile().value
                    if (config != null) {
                        vpnViewModel.connect(config)
                    } else {
                        windowVisible.value = true
                        windowState.isMinimized = false
                        showRequests.value = showRequests.value + 1
                    }
                },
                trayLaunchAtLogin,
                { enabled -> settingsViewModel.setLaunchAtLogin(enabled) },
                exitApp
            )
        }
    }

    // Status icon based on connection state
    val vpnState by Connection.state().collectAsState()
    // The status icon is rebuilt only when the connection state changes; createStatusIcon may
    // return null.
    val dynamicTrayIcon = remember(vpnState) {
        AppTray.createStatusIcon(vpnState, 32)
    }

    // The state-based icon wins; the theme icon is used only when createStatusIcon returned null.
    val windowIcon: Painter? = dynamicTrayIcon ?: iconPainter

    val windows = OsInfo.isWindows()
    // key(themeId) drops and rebuilds the whole window subtree when the theme changes, so the
    // Window is created again with the new icon.
    key(themeId) {
        // On Windows the window is only created once it has been shown.
        if (!(OsInfo.isWindows() && !windowVisible.value && !windowEverShown.value)) {
            // The window is undecorated on Windows, where WindowTitleBar draws the title bar
            // inside the content. Closing hides the window only when closeToTray is on and it can
            // be brought back; otherwise closing calls exitApp.
            @Suppress("DEPRECATION")
            Window(
                onCloseRequest = {
                    if (closeToTray.value && canHideWindow) {
                        windowVisible.value = false
                    } else {
                        exitApp()
                    }
                },
                state = windowState,
                visible = windowVisible.value,
                title = "INCY",
                icon = windowIcon,
                undecorated = windows,
                transparent = false,
                resizable = true,
                onPreviewKeyEvent = { false }
            ) {
                // Keyed on the counter, so each show request runs once. The > 0 check skips the
                // effect's first run at composition.
                LaunchedEffect(showRequests.value) {
                    if (showRequests.value > 0) {
                        window.toFront()
                        window.requestFocus()
                    }
                }

                // The current focus state is pushed right away because the listener only fires on
                // later changes. The listener is removed on dispose, so a window rebuilt after a
                // theme change does not leave an old listener behind.
                DisposableEffect(window) {
                    val focusListener = object : WindowFocusListener {
                        override fun windowGainedFocus(e: WindowEvent) {
                            WindowFocus.setFocused(true)
                        }

                        override fun windowLostFocus(e: WindowEvent) {
                            WindowFocus.setFocused(false)
                        }
                    }
                    window.addWindowFocusListener(focusListener)
                    WindowFocus.setFocused(window.isFocused)
                    onDispose {
                        window.removeWindowFocusListener(focusListener)
                    }
                }

                if (OsInfo.isMac()) {
                    // Uses the same resource naming as iconPainter but without the icon.png
                    // fallback: when the resource or the Taskbar icon feature is missing, the Dock
                    // icon is left as it is.
                    LaunchedEffect(themeId) {
                        val iconResource = if (themeId == "default") "icons/icon_1.png" else "icons/$themeId.png"
                        val iconUrl = Thread.currentThread().contextClassLoader.getResource(iconResource)
                        if (iconUrl != null && Taskbar.isTaskbarSupported() &&
                            Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)
                        ) {
                            Taskbar.getTaskbar().iconImage = ImageIO.read(iconUrl)
                        }
                    }
                }

                val themeName by settingsViewModel.theme().collectAsState()
                val highContrast by settingsViewModel.highContrast().collectAsState()
                val uiScalePercent by settingsViewModel.uiScale().collectAsState()
                // For example, uiScalePercent 125 gives scale 1.25 and a minimum window size of
                // 475x525. The minimum is set again on every recomposition of this block.
                val scale = uiScalePercent / 100f
                window.minimumSize = Dimension((380f * scale).toInt(), (420f * scale).toInt())

                val density = LocalDensity.current
                // Multiplying the density scales all dp and sp sizes. For example, a base density
                // of 2.0 at 125% becomes 2.5, while fontScale stays the same.
                val scaledDensity = remember(uiScalePercent, density) {
                    Density(density.density * (uiScalePercent / 100f), density.fontScale)
                }
                val compactRows by settingsViewModel.compactRows().collectAsState()

                CompositionLocalProvider(
                    LocalDensity provides scaledDensity,
                    LocalCompactRows provides compactRows
                ) {
                    AppTheme(themeName) {
                        AppColors(appSettings, highContrast) {
                            val colors = LocalAppColors.current
                            // Keyed on the color, so the AWT window background is updated only
                            // when colors.background changes.
                            LaunchedEffect(colors.background) {
                                window.background = java.awt.Color(colors.background.toArgb())
                            }

                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                if (windows) {
                                    // Shown only where the window is undecorated; its close
                                    // callback uses the same hide-or-exit rule as onCloseRequest.
                                    WindowTitleBar(this@Window, windowState, {
                                        if (closeToTray.value && canHideWindow) {
                                            windowVisible.value = false
                                        } else {
                                            exitApp()
                                        }
                                    })
                                }

                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxSize(),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    MainScreen(
                                        vpnViewModel,
                                        appViewModel,
                                        settingsViewModel,
                                        appSettings,
                                        diagnosticsViewModel,
                                        routingViewModel,
                                        dnsViewModel,
                                        promptAccepted.value
                                    )
                                    if (showPromptDialog.value) {
                                        // The callback hides the dialog, stores the handled flag
                                        // through the composition-bound scope without blocking the
                                        // UI, and keeps the user's choice for MainScreen.
                                        PromptDialog { accepted ->
                                            showPromptDialog.value = false
                                            coroutineScope.launch { prefs.setPromptHandled(true) }
                                            promptAccepted.value = accepted
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each argument is cut to 120 characters, with "…" added when it was longer: a 150-character
 * argument logs as its first 120 plus "…". Arguments are joined with " | ", and none gives
 * "(none)". Every error is swallowed, and a null directory skips the trace, so tracing never stops
 * startup.
 */
private fun writeStartupTrace(args: Array<String>) {
    try {
        val logDir = resolveStartupTraceDir() ?: return
        logDir.mkdirs()
        val logFile = File(logDir, "incy-startup.log")
        val timestamp = LocalDateTime.now().toString()
        val renderedArgs = if (args.isEmpty()) {
            "(none)"
        } else {
            args.joinToString(" | ") { arg ->
                arg.take(120) + if (arg.length > 120) "…" else ""
            }
        }
        logFile.appendText(
            "[$timestamp] main() entered, java=${System.getProperty("java.version")}, " +
                "os=${System.getProperty("os.name")} ${System.getProperty("os.version")}, " +
                "arch=${System.getProperty("os.arch")}, cwd=${System.getProperty("user.dir")}, " +
                "launcher=${System.getProperty("jpackage.app-path")}, args=$renderedArgs\n"
        )
    } catch (e: Throwable) {
    }
}

/**
 * Appends to the same incy-startup.log as writeStartupTrace, adding the full stack trace; it also
 * swallows every error.
 */
private fun writeStartupFailure(failure: Throwable) {
    try {
        val logDir = resolveStartupTraceDir() ?: return
        logDir.mkdirs()
        val logFile = File(logDir, "incy-startup.log")
        logFile.appendText(
            "[${LocalDateTime.now()}] Application startup failed\n" +
                "${failure.stackTraceToString()}\n"
        )
    } catch (e: Throwable) {
    }
}

/**
 * Returns null when user.home is unset, on any OS. On Windows it also returns null when
 * LOCALAPPDATA is unset, and then no trace is written. Elsewhere a blank XDG_CACHE_HOME falls back
 * to ~/.cache/incy: an empty value gives home/.cache/incy.
 */
private fun resolveStartupTraceDir(): File? {
    val home = System.getProperty("user.home") ?: return null
    val os = System.getProperty("os.name").lowercase()
    return when {
        os.contains("win") -> System.getenv("LOCALAPPDATA")
            ?.let { File(it, "incy\\cache") }
        os.contains("mac") -> File("$home/Library/Caches/incy")
        else -> System.getenv("XDG_CACHE_HOME")
            ?.takeIf { it.isNotBlank() }
            ?.let { File("$it/incy") }
            ?: File("$home/.cache/incy")
    }
}

/**
 * Returns true only when hideDockIconMac is true and hideMenuBarIconMac is not, so the Dock icon
 * is never hidden while the menu-bar icon is also hidden. The patterns allow whitespace around the
 * colon and match anywhere in the text. A missing file, unset user.home or read error gives false.
 */
private fun readHideDockIconFlagSync(): Boolean {
    return try {
        val home = System.getProperty("user.home") ?: return false
        val prefFile = File("$home/Library/Application Support/incy", "preferences.json")
        if (!prefFile.exists()) return false
        val text = prefFile.readText()
        // Read the flags straight from the raw JSON text.
        Regex(""""hideDockIconMac"\s*:\s*true""").containsMatchIn(text) &&
            !Regex(""""hideMenuBarIconMac"\s*:\s*true""").containsMatchIn(text)
    } catch (e: Exception) {
        false
    }
}
