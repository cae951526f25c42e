/*
 * Picks one of four palettes from AppSettings' dark flag and the highContrast argument, and
 * provides it through LocalAppColors for screens to read. LocalCompactRows is a separate local
 * that stays false unless a caller provides another value.
 */
package llc.itdev.incy.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import llc.itdev.incy.ui.viewmodel.AppSettings

/**
 * In MainScreen, muted colours secondary text and the disconnected state, accent marks the
 * connected state, and selection fills the highlighted row and the title bar.
 */
class Palette(val background: Color, val text: Color, val muted: Color, val accent: Color, val selection: Color)

private val dark = Palette(Color(0xFF1E1F24), Color(0xFFE8E8EC), Color(0xFF9A9AA4), Color(0xFF4CAF7A), Color(0xFF2E3A34))
private val light = Palette(Color(0xFFF4F4F6), Color(0xFF1B1B1F), Color(0xFF5E5E66), Color(0xFF2E7D4F), Color(0xFFD3E8DA))
private val darkContrast = Palette(Color.Black, Color.White, Color(0xFFE0E0E0), Color(0xFFFFD600), Color(0xFF3D3D00))
private val lightContrast = Palette(Color.White, Color.Black, Color(0xFF202020), Color(0xFF0033CC), Color(0xFFCCE0FF))

/**
 * Composables outside any AppColors provider fall back to the dark palette.
 */
val LocalAppColors = compositionLocalOf { dark }

/** Compact rows in the main screen's lists. */
val LocalCompactRows = compositionLocalOf { false }

/** Provides the app's palette, dark or light, with stronger colours in high contrast. */
@Composable
fun AppColors(settings: AppSettings, highContrast: Boolean, content: @Composable () -> Unit) {
    val isDark by settings.dark.collectAsState()
    // For example, dark false with highContrast true selects lightContrast.
    val palette = when {
        isDark -> if (highContrast) darkContrast else dark
        else -> if (highContrast) lightContrast else light
    }
    CompositionLocalProvider(LocalAppColors provides palette, content = content)
}
