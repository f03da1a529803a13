/*
 * Declares the account operations as a contract only, with no behaviour of its own. Callers of the
 * throwing methods must catch Exception or pass it on.
 */
package unnamed;

/**
 * The signed-in account: its linked devices, push registration, backup and restore, and the
 * e-mail and password checks. Most writes declare Exception and pass failures on to the caller.
 */
public interface AccountService {

    void linkDevice(String deviceId) throws Exception;

    void logOut();

    boolean isValidEmail(String email);

    void backup(boolean b) throws Exception;

    boolean isLinked(String s) throws Exception;

    void registerPush() throws Exception;

    void unregisterPush() throws Exception;

    void restore(boolean b) throws Exception;

    boolean isValidPassword(String password);

    /**
     * Keeps deviceId linked and removes the account's other devices.
     */
    void unlinkDevicesExcept(String deviceId) throws Exception;
}
