package com.parse;

/** Stand-in: called on the main thread with the user, or with the error. */
public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
