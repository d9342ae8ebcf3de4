package com.zenvevik.snipper.exceptions;

public class ApiException extends Exception {

    private static final long serialVersionUID = 4305916726208457612L;

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}
