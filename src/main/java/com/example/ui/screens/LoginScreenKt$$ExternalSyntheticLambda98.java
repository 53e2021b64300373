package com.example.ui.screens;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function2;

/**
 * Holds seven states and forwards them, in constructor order, together with the two call arguments
 * to the LoginScreen lambda.
 */
public final class LoginScreenKt$$ExternalSyntheticLambda98 implements Function2 {
    public final MutableState f$0;
    public final MutableState f$1;
    public final MutableState f$2;
    public final MutableState f$3;
    public final MutableState f$4;
    public final MutableState f$5;
    public final MutableState f$6;

    public LoginScreenKt$$ExternalSyntheticLambda98(MutableState state0, MutableState state1, MutableState state2,
            MutableState state3, MutableState state4, MutableState state5, MutableState state6) {
        this.f$0 = state0;
        this.f$1 = state1;
        this.f$2 = state2;
        this.f$3 = state3;
        this.f$4 = state4;
        this.f$5 = state5;
        this.f$6 = state6;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        return LoginScreenKt.LoginScreen$lambda$227$lambda$225$lambda$224$lambda$223(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, (Boolean) p1, (String) p2);
    }
}
