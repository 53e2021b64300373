package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.MainViewModel
import com.example.ui.components.AppSegmentItem
import com.example.ui.components.AppSegmentedControl
import com.example.ui.components.StudioLogo
import com.example.ui.components.WorkspaceNameField

private val avatars = listOf(
    "avatar_1" to R.drawable.avatar_1,
    "avatar_2" to R.drawable.avatar_2,
    "avatar_3" to R.drawable.avatar_3,
    "avatar_4" to R.drawable.avatar_4
)

/**
 * Entry screen: log in with email and password, sign up into a new or an invited workspace, or
 * enter the client portal with a client code.
 */
@Composable
fun LoginScreen(viewModel: MainViewModel) {
    val appLanguage by viewModel.appLanguage.collectAsState()
    val fa = appLanguage == "FA"
    var mode by remember { mutableStateOf("login") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val workspaceCode = remember { mutableStateOf("") }
    val clientCode = remember { mutableStateOf("") }
    var createWorkspace by remember { mutableStateOf(true) }
    var avatarId by remember { mutableStateOf("avatar_1") }
    // The result callback of every login flow.
    @Suppress("UNCHECKED_CAST")
    val onResult = LoginResultCallback(
        isLoading, errorMessage, email, password, displayName, workspaceCode, clientCode
    ) as (Boolean, String) -> Unit
    val start: () -> Unit = {
        isLoading.value = true
        errorMessage.value = null
    }
    val isDark = MaterialTheme.colorScheme.background.red < 0.5f

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        StudioLogo(sizeDp = 96)
        AppSegmentedControl(modifier = Modifier.fillMaxWidth()) {
            AppSegmentItem(selected = mode == "login", onClick = { mode = "login" }, label = if (fa) "عضو تیم" else "Member", modifier = Modifier.weight(1f))
            AppSegmentItem(selected = mode == "signup", onClick = { mode = "signup" }, label = if (fa) "حساب جدید" else "New account", modifier = Modifier.weight(1f))
            AppSegmentItem(selected = mode == "client", onClick = { mode = "client" }, label = if (fa) "مشتری" else "Client", modifier = Modifier.weight(1f))
        }
        if (mode == "client") {
            LoginField(clientCode, if (fa) "کد مشتری" else "Client code")
            Button(onClick = { start(); viewModel.clientLogin(clientCode.value, onResult) }, enabled = !isLoading.value, modifier = Modifier.fillMaxWidth()) {
                Text(if (fa) "ورود به پورتال" else "Enter portal")
            }
        } else {
            LoginField(email, if (fa) "ایمیل" else "Email", KeyboardType.Email)
            LoginField(password, if (fa) "رمز عبور" else "Password", KeyboardType.Password)
            if (mode == "login") {
                Button(onClick = { start(); viewModel.login(email.value, password.value, onResult) }, enabled = !isLoading.value, modifier = Modifier.fillMaxWidth()) {
                    Text(if (fa) "ورود" else "Log in")
                }
            } else {
                LoginField(displayName, if (fa) "نام نمایشی" else "Display name")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = createWorkspace, onClick = { createWorkspace = true })
                    Text(if (fa) "فضای کاری جدید" else "New workspace")
                    RadioButton(selected = !createWorkspace, onClick = { createWorkspace = false })
                    Text(if (fa) "پیوستن با دعوت" else "Join by invite")
                }
                if (createWorkspace) {
                    WorkspaceNameField(
                        viewModel = viewModel,
                        value = workspaceCode.value,
                        onValueChange = { workspaceCode.value = it },
                        fa = fa,
                        isAppDark = isDark,
                        enabled = !isLoading.value
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        avatars.forEach { (id, res) ->
                            Image(
                                painter = painterResource(res),
                                contentDescription = id,
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(CircleShape)
                                    .border(if (avatarId == id) 3.dp else 0.dp, MaterialTheme.colorScheme.primary, CircleShape)
                                    .clickable { avatarId = id }
                            )
                        }
                    }
                } else {
                    LoginField(workspaceCode, if (fa) "کد فضای کاری" else "Workspace code")
                }
                Button(
                    onClick = {
                        start()
                        viewModel.signUp(email.value, password.value, displayName.value, workspaceCode.value, createWorkspace, avatarId, onResult)
                    },
                    enabled = !isLoading.value,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (fa) "ساخت حساب" else "Create account")
                }
            }
        }
        if (isLoading.value) CircularProgressIndicator()
        errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun LoginField(state: MutableState<String>, label: String, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * The login flows' result: loading ends; a failure shows its message and clears the password, a
 * success clears the form. LoginResultCallback calls it with the seven states
 * in this order.
 */
fun loginResult(
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    displayName: MutableState<String>,
    workspaceCode: MutableState<String>,
    clientCode: MutableState<String>,
    success: Boolean,
    message: String
): Any {
    isLoading.value = false
    password.value = ""
    if (success) {
        errorMessage.value = null
        email.value = ""
        displayName.value = ""
        workspaceCode.value = ""
        clientCode.value = ""
    } else {
        errorMessage.value = message
    }
    return Unit
}
