package llc.itdev.incy.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the main window has the focus. */
object WindowFocus {
    private val state = MutableStateFlow(false)

    fun setFocused(focused: Boolean) {
        state.value = focused
    }
}
