package llc.itdev.incy.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.ApplicationScope
import llc.itdev.incy.domain.model.j

object ac {
    @Composable
    fun SystemTray(
        scope: ApplicationScope,
        icon: Painter?,
        statusIcon: Boolean,
        onShow: () -> Unit,
        onConnect: () -> Unit,
        launchAtLogin: Boolean,
        onLaunchAtLogin: (Boolean) -> Unit,
        onExit: () -> Unit,
    ) {} // pending: area E

    fun createStatusIcon(state: j, size: Int): Painter? = null // pending: area E
}
