package com.parse;

/**
 * Stand-in for the account service's error: a code and a message. The codes are the ones the app
 * reads, plus the two this stand-in raises itself.
 */
public class ParseException extends Exception {
    /** Wrong user name or password at log-in, or a user that was never signed up. */
    public static final int OBJECT_NOT_FOUND = 101;
    /** A cloud function that is unknown or needs a signed-in user. */
    public static final int SCRIPT_ERROR = 141;
    public static final int USERNAME_TAKEN = 202;
    public static final int EMAIL_NOT_FOUND = 205;

    private final int code;

    public ParseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
