package com.belsavik.mobilebenefits.preferences;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Metadata;
import kotlin.Unit;

@Metadata(bv = {1, 0, 3}, d1 = "\0\"\n\0\n\u0002\u0010\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\0\n\u0002\u0018\u0002\n\0\u001a \u0010\0\u001a\u00020\u0001*\u00020\u00022\u0014\u0010\0\u001a\u0010\u0012\u0006\u0012\u0004\u0018\u00010\u0004\u0012\u0004\u0012\u00020\u00010\u0003\u001a \u0010\u0005\u001a\u00020\u0001*\u00020\u00022\u0006\u0010\u0006\u001a\u00020\u00072\f\u0010\b\u001a\b\u0012\u0004\u0012\u00020\u00010\t\u00a8\u0006\n", d2 = {"afterTextChanged", "", "Lcom/google/android/material/textfield/TextInputEditText;", "Lkotlin/Function1;", "Landroid/text/Editable;", "on", "actionId", "", "func", "Lkotlin/Function0;", "app_release"}, k = 2, mv = {1, 1, 16})
public final class TextInputExtensionsKt {

    public static final void on(final TextInputEditText editText, final int actionId, final kotlin.jvm.functions.Function0<Unit> func) {
        Intrinsics.checkParameterIsNotNull(editText, "$this$on");
        Intrinsics.checkParameterIsNotNull(func, "func");
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView view, int receivedActionId, KeyEvent event) {
                if (actionId == receivedActionId) {
                    func.invoke();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public static final void afterTextChanged(TextInputEditText editText, final Function1<? super Editable, Unit> afterTextChanged) {
        Intrinsics.checkParameterIsNotNull(editText, "$this$afterTextChanged");
        Intrinsics.checkParameterIsNotNull(afterTextChanged, "afterTextChanged");
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                afterTextChanged.invoke(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }
}
