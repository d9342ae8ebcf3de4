package com.zenvevik.snipper.helpers;

import android.util.Patterns;

public class EmailValidator {

    private EmailValidator() {
        // not used
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
