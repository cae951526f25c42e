package llc.itdev.incy.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the main window has the focus. */
object a {
    private val state = MutableStateFlow(false)

    val focused: StateFlow<Boolean> = state

    fun a(focused: Boolean) {
        state.value = focused
    }

    /** The app's Material theme, dark unless [theme] is "light". */
    object g {
        @Composable
        fun a(theme: String, content: @Composable () -> Unit) =
            MaterialTheme(colorScheme = if (theme == "light") lightColorScheme() else darkColorScheme(), content = content)
    }
}
