/*
 * The device tasks cast their fragment to this type and report progress and the outcome through
 * it.
 */
package unnamed;

/**
 * Told how registering this device with the signed-in account, or unlinking the others, ended.
 */
public interface RegisterCallback {
    void onSuccess();

    void onFailure();

    /**
     * The account already has the most devices; the argument is this device's id.
     */
    void onConflict(String deviceId);

    void hideProgress();
}
