/*
 * Renders the Tasks tab and its dialogs from the view model's flows. Screen-level state is held as
 * State and MutableState objects and passed down to every TaskRow. Deletion takes two steps: a
 * row's delete path sets taskIdToDelete to a task id, and TasksScreen then shows ConfirmDialog for
 * the task with that id in the current list. The add dialog opens when triggerAddTaskEvent is
 * collected into showAddTaskDialog. Status changes go from each card's dropdown to
 * changeTaskStatusJob, and jalaliOf turns a picked date into the Jalali string stored on a task.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.data.local.ClientEntity
import com.example.data.local.TaskEntity
import com.example.data.local.UserEntity
import com.example.ui.MainViewModel
import com.example.ui.changeTaskStatusJob
import com.example.ui.components.ConfirmDialog
import com.example.util.DisplayNames
import com.example.util.JalaliCalendarHelper
import com.example.util.Roles
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.absoluteValue
import kotlinx.coroutines.launch

private val taskStatuses = listOf("TODO", "IN_PROGRESS", "REVIEW", "DONE")

/**
 * The Tasks tab: the workspace's tasks as cards (tap for the status, the corner icon or a swipe
 * to delete), the add-task dialog the FAB opens and the delete confirmation.
 */
@Composable
fun TasksScreen(viewModel: MainViewModel) {
    // These are kept as State objects, not unwrapped with `by`, so TaskRow can be handed the
    // holders themselves.
    val appLanguage = viewModel.appLanguage.collectAsState()
    val currentUser = viewModel.currentUser.collectAsState()
    val allUsers = viewModel.allUsers.collectAsState()
    val allClients = viewModel.workspaceClients.collectAsState()
    val tasks by viewModel.tasks.collectAsState()
    val fa = appLanguage.value == "FA"
    val isUserAdmin = Roles.isAdmin(currentUser.value?.role)
    // These use remember, not rememberSaveable, so an open dialog or pending delete is lost on a
    // configuration change.
    val showAddTaskDialog = remember { mutableStateOf(false) }
    val taskIdToDelete = remember { mutableStateOf<String?>(null) }

    // With the Unit key the collection starts once when the screen enters composition and is
    // cancelled when it leaves; the collector is given the holder so it can set the flag to open
    // the dialog.
    LaunchedEffect(Unit) { viewModel.triggerAddTaskEvent.collect(ShowAddTaskDialogCollector(showAddTaskDialog)) }

    if (tasks.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(if (fa) "هنوز کاری ثبت نشده است." else "No tasks yet.")
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keying by id keeps each row's remembered swipe state and menu flag with its task
            // when the list reorders or changes.
            items(tasks, key = { it.id }) { task ->
                TaskRow(task, isUserAdmin, viewModel, appLanguage, allUsers, allClients, currentUser, taskIdToDelete)
            }
        }
    }

    // The task is looked up by id in the current list, so the dialog disappears as soon as that
    // task leaves the list, even if taskIdToDelete still holds its id.
    val toDelete = tasks.firstOrNull { it.id == taskIdToDelete.value }
    if (toDelete != null) {
        ConfirmDialog(
            title = if (fa) "حذف کار" else "Delete task",
            text = if (fa) "کار «${toDelete.title}» حذف شود؟" else "Delete \"${toDelete.title}\"?",
            confirmLabel = if (fa) "حذف" else "Delete",
            fa = fa,
            onConfirm = { viewModel.deleteTask(toDelete) },
            onDismiss = { taskIdToDelete.value = null }
        )
    }

    if (showAddTaskDialog.value) {
        // The dialog gets plain snapshots of users, clients and the current user. Its own
        // remembered fields start fresh each time it is reopened, because closing it removes it
        // from composition.
        AddTaskDialog(viewModel, fa, allUsers.value, allClients.value, currentUser.value) { showAddTaskDialog.value = false }
    }
}

/** One card in a swipe box; a swipe to the start asks to delete, as the corner icon does. */
@Composable
private fun TaskRow(
    task: TaskEntity,
    isUserAdmin: Boolean,
    viewModel: MainViewModel,
    appLanguage: State<String>,
    allUsers: State<List<UserEntity>>,
    allClients: State<List<ClientEntity>>,
    currentUser: State<UserEntity?>,
    taskIdToDelete: MutableState<String?>
) {
    // An admin can always edit. Otherwise the creator's email must match ignoring case, and a null
    // current user or email yields false.
    val canEdit = isUserAdmin || currentUser.value?.email?.equals(task.creatorEmail, ignoreCase = true) == true
    val scope = rememberCoroutineScope()
    val dismissState = rememberSwipeToDismissBoxState()
    // requireOffset throws before the box has been measured, so runCatching falls back to 0. The
    // absolute value turns an end-to-start (negative) offset into a width, so -120 px at density 2
    // gives 60 dp.
    val exposedWidth = with(LocalDensity.current) {
        runCatching { dismissState.requireOffset() }.getOrDefault(0f).absoluteValue.toDp()
    }
    var statusMenu by remember { mutableStateOf(false) }
    // Only end-to-start swipes are enabled. After the delete action runs, the box is reset, so the
    // card slides back and stays until deletion is confirmed.
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        onDismiss = {
            TaskDeleteAction(canEdit, task, viewModel, taskIdToDelete, appLanguage)()
            scope.launch { dismissState.reset() }
        },
        backgroundContent = {
            SwipeDeleteBackground(exposedWidth, dismissState, SwipeToDismissBoxValue.EndToStart, Alignment.CenterEnd, appLanguage)(this)
        }
    ) {
        // A tap anywhere on the card opens this row's status menu.
        Card(Modifier.fillMaxWidth().clickable { statusMenu = true }) {
            // TaskCardContent is built on each recomposition with the status colour and the shared
            // holders, and its Content() draws the card body.
            TaskCardContent(
                task, isUserAdmin, viewModel, appLanguage, statusColor(task.status),
                allUsers, allClients, currentUser, taskIdToDelete
            ).run { Content() }
            DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                // The task's current status is shown but disabled. Choosing another closes the
                // menu before calling changeTaskStatusJob.
                taskStatuses.forEach { status ->
                    DropdownMenuItem(
                        text = { Text(viewModel.translateStatus(status)) },
                        enabled = status != task.status,
                        onClick = {
                            statusMenu = false
                            viewModel.changeTaskStatusJob(task, status)
                        }
                    )
                }
            }
        }
    }
}

private fun statusColor(status: String): Color = when (status) {
    "REVIEW" -> Color(0xFFF59E0B)
    "IN_PROGRESS" -> Color(0xFF3B82F6)
    "DONE" -> Color(0xFF10B981)
    else -> Color(0xFF94A3B8)
}

/** The DatePicker gives UTC midnight of the chosen day; tasks keep its Jalali "yyyy/MM/dd". */
private fun jalaliOf(utcMillis: Long): String {
    // The calendar is read in UTC because the picker's millis are UTC midnight; in a zone five
    // hours behind, local fields would read the previous day. MONTH is zero-based, hence the +1
    // below.
    val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMillis }
    return JalaliCalendarHelper.convertModernGregorianToJalali(
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
    ).toString()
}

/** Title, description, assignee, Jalali date and an optional client tag; an empty title is refused. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddTaskDialog(
    viewModel: MainViewModel,
    fa: Boolean,
    users: List<UserEntity>,
    clients: List<ClientEntity>,
    me: UserEntity?,
    onDismiss: () -> Unit
) {
    // Fields are remembered per dialog instance. The assignee defaults to the current user's
    // email, or an empty string when there is no user, and the date starts at today's Jalali date.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var assignee by remember { mutableStateOf(me?.email.orEmpty()) }
    var jalaliDate by remember { mutableStateOf(JalaliCalendarHelper.getCurrentJalaliDate().toString()) }
    var clientTag by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var pickAssignee by remember { mutableStateOf(false) }
    var pickClient by remember { mutableStateOf(false) }
    var pickDate by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (fa) "کار جدید" else "New task") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing in the title clears any shown error at once.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it; error = null },
                    label = { Text(if (fa) "عنوان" else "Title") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(if (fa) "توضیحات" else "Description") }
                )
                // The Box anchors the dropdown to the assignee button.
                Box {
                    OutlinedButton(onClick = { pickAssignee = true }) {
                        // The button text comes from DisplayNames.of for the chosen email among
                        // users.
                        Text((if (fa) "مسئول: " else "Assignee: ") + DisplayNames.of(assignee, users))
                    }
                    DropdownMenu(expanded = pickAssignee, onDismissRequest = { pickAssignee = false }) {
                        users.forEach { user ->
                            DropdownMenuItem(
                                text = { Text(DisplayNames.of(user)) },
                                onClick = { assignee = user.email; pickAssignee = false }
                            )
                        }
                    }
                }
                OutlinedButton(onClick = { pickDate = true }) {
                    Text((if (fa) "تاریخ: " else "Date: ") + jalaliDate)
                }
                Box {
                    // An empty tag, or a code no client has, falls back to the no-client label.
                    val clientName = clients.firstOrNull { it.clientCode == clientTag }?.clientName
                        ?: if (fa) "بدون مشتری" else "None"
                    OutlinedButton(onClick = { pickClient = true }) {
                        Text((if (fa) "مشتری: " else "Client: ") + clientName)
                    }
                    DropdownMenu(expanded = pickClient, onDismissRequest = { pickClient = false }) {
                        // Choosing the no-client item stores an empty tag, which is what addTask
                        // receives when no client is picked.
                        DropdownMenuItem(
                            text = { Text(if (fa) "بدون مشتری" else "None") },
                            onClick = { clientTag = ""; pickClient = false }
                        )
                        clients.forEach { client ->
                            DropdownMenuItem(
                                text = { Text(client.clientName) },
                                onClick = { clientTag = client.clientCode; pickClient = false }
                            )
                        }
                    }
                }
                // The error line is shown only after a refused add, and only until the title is
                // edited.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (title.isBlank()) {
                    // isBlank refuses a title of only spaces, yet a valid title is passed to
                    // addTask as typed, without trimming.
                    error = if (fa) "عنوان کار را وارد کنید." else "Please enter a title for the task."
                } else {
                    // The dialog closes right after addTask is called, without waiting for any
                    // result.
                    viewModel.addTask(title, description, assignee, jalaliDate, clientTag)
                    onDismiss()
                }
            }) { Text(if (fa) "افزودن" else "Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(if (fa) "انصراف" else "Cancel") } }
    )

    // The picker state is created inside this branch, so each opening starts with no date
    // selected; confirming without choosing keeps the previous jalaliDate.
    if (pickDate) {
        val dateState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    dateState.selectedDateMillis?.let { jalaliDate = jalaliOf(it) }
                    pickDate = false
                }) { Text(if (fa) "تأیید" else "OK") }
            }
        ) { DatePicker(state = dateState) }
    }
}
