package llc.itdev.incy.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the main window has the focus. */
object WindowFocus {
    private val state = MutableStateFlow(false)

    val focused: StateFlow<Boolean> = state

    fun setFocused(focused: Boolean) {
        state.value = focused
    }
}
