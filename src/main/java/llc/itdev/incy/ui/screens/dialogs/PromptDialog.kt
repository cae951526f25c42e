package llc.itdev.incy.ui.screens.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** The first-start prompt; true when the user wants to add a profile now. */
@Composable
fun PromptDialog(onResult: (Boolean) -> Unit) = AlertDialog(
    onDismissRequest = { onResult(false) },
    confirmButton = { TextButton({ onResult(true) }) { Text("Yes") } },
    dismissButton = { TextButton({ onResult(false) }) { Text("Not now") } },
    title = { Text("Add a connection profile now?") },
)
