package llc.itdev.incy.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** The app's Material theme, dark unless [theme] is "light". */
@Composable
fun AppTheme(theme: String, content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (theme == "light") lightColorScheme() else darkColorScheme(), content = content)
