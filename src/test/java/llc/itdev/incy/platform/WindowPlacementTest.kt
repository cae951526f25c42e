/*
 * Tests how saved window geometry is fitted to a list of screen rectangles, and when the window
 * starts hidden.
 */
package llc.itdev.incy.platform

import java.awt.Rectangle
import org.junit.Assert.assertEquals
import org.junit.Test

class WindowPlacementTest {
    /**
     * Two screens side by side: 1280x900 at the origin, and 800x600 starting at x=1280, so the
     * second screen's right edge is at 2080.
     */
    private val screens = listOf(Rectangle(0, 0, 1280, 900), Rectangle(1280, 0, 800, 600))

    @Test
    fun restoreKeepsTheWindowOnAScreen() {
        val fits = WindowGeometry(600f, 400f, 100f, 50f)
        assertEquals(fits, WindowBounds.restore(fits, screens))
        assertEquals(null, WindowBounds.restore(WindowGeometry(600f, 400f, 5000f, 50f), screens))
        assertEquals(null, WindowBounds.restore(WindowGeometry(50f, 400f, 100f, 50f), screens))
        // mostly on the second screen and past its right edge: moved inside it
        assertEquals(WindowGeometry(600f, 400f, 1480f, 0f), WindowBounds.restore(WindowGeometry(600f, 400f, 1700f, -20f), screens))
        // A window larger than every screen is expected to shrink to the first screen, 1280x900,
        // at 0,0.
        assertEquals(WindowGeometry(1280f, 900f, 0f, 0f), WindowBounds.restore(WindowGeometry(3000f, 2000f, -100f, -100f), screens))
    }

    @Test
    fun startsHiddenOnlyWithATray() {
        // Hidden when --autostart is passed or the second flag is set, but only while the third
        // flag is true.
        assertEquals(true, StartupVisibility.initiallyVisible(arrayOf(), false, true))
        assertEquals(false, StartupVisibility.initiallyVisible(arrayOf("--autostart"), false, true))
        assertEquals(false, StartupVisibility.initiallyVisible(arrayOf(), true, true))
        assertEquals(true, StartupVisibility.initiallyVisible(arrayOf("--autostart"), true, false))
    }
}
