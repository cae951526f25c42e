/*
 * Window size and position; valid when finite and at least 100 by 100.
 */
package llc.itdev.incy.platform

data class WindowGeometry(val width: Float, val height: Float, val x: Float, val y: Float) {
    fun isValid() = listOf(width, height, x, y).all { it.isFinite() } && width >= 100f && height >= 100f
}
