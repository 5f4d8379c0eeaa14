package com.a.a.a.a;

/** Stand-in for the billing helper's result: success or not, with a message. */
public class e {

    private final boolean success;
    private final String message;

    public e(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
