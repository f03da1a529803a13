package com.parse;

import java.util.Map;

/**
 * Stand-in for the account service's cloud functions. Only "getUserInfo" exists: it answers the
 * signed-in user as last saved on the service, so fields put on the local user and not yet saved
 * are not in it.
 */
public class ParseCloud {
    @SuppressWarnings("unchecked")
    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        if (!"getUserInfo".equals(name)) {
            throw new ParseException(ParseException.SCRIPT_ERROR, "function not found: " + name);
        }
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            throw new ParseException(ParseException.SCRIPT_ERROR, "no signed-in user");
        }
        return (T) ParseUser.fetchSaved(user.getObjectId());
    }
}
