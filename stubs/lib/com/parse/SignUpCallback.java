package com.parse;

/** Stand-in: called on the main thread with null on success, or with the error. */
public interface SignUpCallback {
    void done(ParseException e);
}
