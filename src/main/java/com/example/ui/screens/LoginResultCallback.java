package com.example.ui.screens;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function2;

/**
 * Holds seven states and forwards them, in constructor order, together with the two call arguments
 * to loginResult in LoginScreen.kt.
 */
public final class LoginResultCallback implements Function2 {
    public final MutableState isLoading;
    public final MutableState errorMessage;
    public final MutableState email;
    public final MutableState password;
    public final MutableState displayName;
    public final MutableState workspaceCode;
    public final MutableState clientCode;

    public LoginResultCallback(MutableState isLoading, MutableState errorMessage, MutableState email,
            MutableState password, MutableState displayName, MutableState workspaceCode, MutableState clientCode) {
        this.isLoading = isLoading;
        this.errorMessage = errorMessage;
        this.email = email;
        this.password = password;
        this.displayName = displayName;
        this.workspaceCode = workspaceCode;
        this.clientCode = clientCode;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object success, Object message) {
        return LoginScreenKt.loginResult(this.isLoading, this.errorMessage, this.email, this.password, this.displayName, this.workspaceCode, this.clientCode, (Boolean) success, (String) message);
    }
}
