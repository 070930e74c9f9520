/*
 * Fetches the server's app version when this composable enters composition and, if it is newer
 * than the installed build, shows a dialog that can open its download link. The fetched version
 * lives in remembered state, and the dialog is shown only while that state is non-null. Every
 * button and the dismiss action set the state back to null, which closes the dialog.
 */
package it.alranex.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import it.alranex.app.BuildConfig
import it.alranex.app.data.api.RetrofitClient
import it.alranex.app.data.model.AppVersion

@Composable
fun UpdateChecker() {
    // Kept across recompositions by remember, but lost if the composable leaves composition, so a
    // fresh entry fetches again.
    var newVersion by remember { mutableStateOf<AppVersion?>(null) }
    val context = LocalContext.current

    // The constant Unit key runs the fetch once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A failed request leaves newVersion null, so no dialog appears.
        try {
            val version = RetrofitClient.api.getAppVersion()
            // Only a version_code above this build's opens the dialog; the same or lower shows nothing.
            if (version.version_code > BuildConfig.VERSION_CODE) {
                newVersion = version
            }
        } catch (e: Exception) {
            // Qualsiasi errore viene ignorato in silenzio
        }
    }

    // The text shows the server's note when present, otherwise a message built from version_name.
    // "Scarica" opens download_url in an ACTION_VIEW intent before closing the dialog.
    newVersion?.let { version ->
        AlertDialog(
            onDismissRequest = { newVersion = null },
            title = { Text("🚀 Aggiornamento disponibile") },
            text = {
                Text(version.note ?: "È disponibile la versione ${version.version_name}.")
            },
            confirmButton = {
                TextButton(onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(version.download_url))
                    context.startActivity(intent)
                    newVersion = null
                }) { Text("Scarica") }
            },
            dismissButton = {
                TextButton(onClick = { newVersion = null }) {
                    // Only clears the state; nothing is stored, so the dialog can return on the
                    // next check.
                    Text("Più tardi")
                }
            }
        )
    }
}
