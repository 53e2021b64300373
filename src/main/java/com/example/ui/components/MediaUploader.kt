/*
 * Shows an attach button that opens the system document picker only after a permission check
 * supplied by the caller. When the picked file passes validation, its Uri and type are passed to
 * the caller. A click hands onCheckPermissions a lambda that launches the picker, so the picker
 * opens only if the caller runs that lambda. The launcher's callback checks the result with
 * MediaFileUtil, then either shows an error toast or calls onFileSelected.
 */
package com.example.ui.components

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ui.theme.glassmorphic
import com.example.util.MediaFileUtil

@Composable
fun MediaAttachmentButton(
    onFileSelected: (Uri, String) -> Unit,
    onCheckPermissions: (() -> Unit) -> Unit
) {
    val context = LocalContext.current
    // A cancelled pick delivers a null Uri, which the let skips, so nothing is reported and no
    // toast appears.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { selectedUri ->
            val (isValid, fileType) = MediaFileUtil.validateAndGetFileType(context, selectedUri)
            // An invalid file shows a long toast and returns from the let, so onFileSelected is
            // never called with it.
            if (!isValid) {
                Toast.makeText(context, "\u0641\u0631\u0645\u062a \u0641\u0627\u06cc\u0644 \u0645\u062c\u0627\u0632 \u0646\u06cc\u0633\u062a! \u0641\u0642\u0637 \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc png, jpg, jpeg, pdf, mp4, mp3 \u0645\u062c\u0627\u0632 \u0647\u0633\u062a\u0646\u062f.", Toast.LENGTH_LONG).show()
                return@let
            }
            onFileSelected(selectedUri, fileType)
        }
    }

    IconButton(
        onClick = {
            onCheckPermissions {
                // The allowed MIME types limit what the picker offers, and the callback above
                // still validates whatever comes back.
                launcher.launch(MediaFileUtil.ALLOWED_MIME_TYPES)
            }
        },
        modifier = Modifier
            .size(40.dp)
            .glassmorphic(RoundedCornerShape(12.dp), borderWidth = 2.dp)
    ) {
        Icon(
            imageVector = Icons.Default.AttachFile,
            contentDescription = "Attach file",
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(20.dp)
        )
    }
}

/*
 * Provides the attach-media icon as a composable lambda for slot parameters.
 */
/**
 * The tint reads MaterialTheme.colorScheme.primary only when the lambda runs, so it follows the
 * theme around the call site.
 */
private fun attachMediaIconContent(): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AttachFile,
        contentDescription = "Attach Media",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
