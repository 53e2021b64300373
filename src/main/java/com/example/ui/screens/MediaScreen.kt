package com.example.ui.screens

import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.data.local.ClientEntity
import com.example.data.local.MediaEntity
import com.example.data.local.TaskEntity
import com.example.ui.MainViewModel
import com.example.ui.components.ConfirmDialog
import com.example.ui.components.MediaAttachmentButton
import com.example.util.DisplayNames
import com.example.util.MediaFileUtil

/**
 * The Media tab: an attach button that opens the upload dialog, the running uploads, and the
 * workspace's media cards with their comments panel and delete confirmation.
 */
@Composable
fun MediaScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val appLanguage = viewModel.appLanguage.collectAsState()
    val fa = appLanguage.value == "FA"
    val themeMode by viewModel.themeMode.collectAsState()
    val isDark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val currentUser = viewModel.currentUser.collectAsState()
    val mediaList by viewModel.mediaFeed.collectAsState()
    val users by viewModel.repository.allUsers.collectAsState(initial = emptyList())
    val allClients = viewModel.repository.allClients.collectAsState(initial = emptyList())
    val allTasks = viewModel.repository.allTasks.collectAsState(initial = emptyList())
    val uploads by viewModel.mediaUploads.collectAsState(initial = emptyList())
    val activeCommentItemId = remember { mutableStateOf<String?>(null) }
    val mediaItemToDelete = remember { mutableStateOf<MediaEntity?>(null) }
    var pendingUpload by remember { mutableStateOf<MediaItem?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (fa) "رسانه‌ها" else "Media files",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            MediaAttachmentButton(
                onFileSelected = { uri, type ->
                    pendingUpload = MediaItem(uri.toString(), type, MediaFileUtil.getFileName(context, uri))
                },
                // The document picker needs no storage permission.
                onCheckPermissions = { openPicker -> openPicker() }
            )
        }

        uploads.forEach { info ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(if (fa) "در حال بارگذاری…" else "Uploading…", style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(
                    progress = { info.progress.getInt("progress", 0) / 100f },
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { viewModel.cancelUpload(info.id) }, content = MediaScreenSlots.cancelUploadIcon)
            }
        }

        if (mediaList.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    if (fa) "هنوز رسانه‌ای بارگذاری نشده است." else "No media uploaded yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(mediaList, key = { it.id }) { item ->
                    val uploader = users.find { it.email.equals(item.uploaderEmail, ignoreCase = true) }
                    Card(shape = RoundedCornerShape(20.dp)) {
                        MediaCardContent(
                            item, isDark, uploader, DisplayNames.of(item.uploaderEmail, users), allClients,
                            appLanguage, allTasks, viewModel, currentUser, activeCommentItemId, context,
                            coroutineScope, mediaItemToDelete
                        ).invoke(this)
                        if (activeCommentItemId.value == item.id) {
                            MediaCommentsPanel(
                                item = item,
                                fa = fa,
                                onSend = { viewModel.addComment(item, it) },
                                onClose = { activeCommentItemId.value = null }
                            )
                        }
                    }
                }
            }
        }
    }

    pendingUpload?.let { upload ->
        MediaUploadDialog(
            upload = upload,
            fa = fa,
            clients = allClients.value,
            tasks = allTasks.value,
            onUpload = { caption, clientTag, taskId ->
                viewModel.uploadMedia(Uri.parse(upload.uriString), upload.type, upload.title, caption, clientTag, taskId)
                pendingUpload = null
            },
            onDismiss = { pendingUpload = null }
        )
    }

    mediaItemToDelete.value?.let { item ->
        ConfirmDialog(
            title = if (fa) "حذف رسانه" else "Delete media",
            text = if (fa) "«${item.title}» برای همه حذف شود؟" else "Delete \"${item.title}\" for everyone?",
            confirmLabel = if (fa) "حذف" else "Delete",
            fa = fa,
            onConfirm = { viewModel.deleteMedia(item) },
            onDismiss = { mediaItemToDelete.value = null },
            icon = MediaScreenSlots.deleteMediaIcon,
            confirmColor = Color(0xFFEF4444)
        )
    }
}

/** The picked file's caption, and the client and task it belongs to (none by default). */
@Composable
private fun MediaUploadDialog(
    upload: MediaItem,
    fa: Boolean,
    clients: List<ClientEntity>,
    tasks: List<TaskEntity>,
    onUpload: (caption: String, clientTag: String, taskId: String) -> Unit,
    onDismiss: () -> Unit
) {
    var caption by remember { mutableStateOf("") }
    var clientTag by remember { mutableStateOf("") }
    var taskId by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (fa) "بارگذاری رسانه" else "Upload media") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(upload.title, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = caption,
                    onValueChange = { caption = it },
                    label = { Text(if (fa) "توضیح" else "Caption") },
                    singleLine = true
                )
                if (clients.isNotEmpty()) {
                    Text(if (fa) "مشتری" else "Client", style = MaterialTheme.typography.labelMedium)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = clientTag.isEmpty(), onClick = { clientTag = "" }, label = { Text(if (fa) "هیچ" else "None") })
                        clients.forEach { c ->
                            FilterChip(selected = clientTag == c.clientCode, onClick = { clientTag = c.clientCode }, label = { Text(c.clientName) })
                        }
                    }
                }
                if (tasks.isNotEmpty()) {
                    Text(if (fa) "وظیفه" else "Task", style = MaterialTheme.typography.labelMedium)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = taskId.isEmpty(), onClick = { taskId = "" }, label = { Text(if (fa) "هیچ" else "None") })
                        tasks.forEach { t ->
                            FilterChip(selected = taskId == t.id, onClick = { taskId = t.id }, label = { Text(t.title) })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onUpload(caption, clientTag, taskId) }) { Text(if (fa) "بارگذاری" else "Upload") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(if (fa) "انصراف" else "Cancel") }
        }
    )
}

/** The comments of [item] ("name|text" entries) and a field to add one; a blank one is not sent. */
@Composable
private fun MediaCommentsPanel(item: MediaEntity, fa: Boolean, onSend: (String) -> Unit, onClose: () -> Unit) {
    var text by remember(item.id) { mutableStateOf("") }
    val comments = if (item.comments.isBlank()) emptyList() else item.comments.split("|||").mapNotNull { entry ->
        val parts = entry.split("|", limit = 2)
        if (parts.size == 2) parts[0] to parts[1] else null
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (fa) "نظرها" else "Comments", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose, content = MediaScreenSlots.closeIcon)
        }
        if (comments.isEmpty()) {
            Text(if (fa) "هنوز نظری نیست." else "No comments yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        comments.forEach { (name, body) ->
            Text("$name: $body", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 2.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(if (fa) "نظر شما" else "Your comment") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            IconButton(
                onClick = {
                    onSend(text.trim())
                    text = ""
                },
                enabled = text.isNotBlank()
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = if (fa) "ارسال نظر" else "Send comment")
            }
        }
    }
}
