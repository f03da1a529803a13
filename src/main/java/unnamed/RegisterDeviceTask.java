/*
 * Links the device and registers push in the background. It reports back through the base task's
 * fragment, cast to RegisterCallback. Each result method checks for a null fragment, so results
 * that arrive after the screen is gone are dropped. The device id is kept in a field so that
 * onError can pass it to onConflict.
 */
package unnamed;

/**
 * Adds this device's id (the first parameter) to the signed-in account and registers it with the
 * push server; at the device limit the callback is offered the conflict.
 */
public class RegisterDeviceTask extends ActivityAsyncTask<Void> {
    private String deviceId;

    public RegisterDeviceTask(RegisterCallback callback) {
        super(callback);
    }

    @Override
    protected Void runInBackground(Object... params) throws Exception {
        this.deviceId = (String) params[0];
        // Push registration runs only if linking did not throw; a DeviceLimitException from
        // linking skips it.
        ServiceAccessors.getAccountManager().linkDevice(this.deviceId);
        ServiceAccessors.getAccountManager().registerPush();
        return null;
    }

    @Override
    protected void onFinished() {
        // The held fragment must implement RegisterCallback, or this cast throws
        // ClassCastException.
        RegisterCallback callback = (RegisterCallback) getFragment();
        if (callback != null) {
            callback.hideProgress();
        }
    }

    @Override
    protected void onSuccess(Void result) {
        RegisterCallback callback = (RegisterCallback) getFragment();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    protected void onError(Throwable throwable) {
        logger.warn(getClass().getSimpleName(), "device not registered or unlinked", throwable);
        RegisterCallback callback = (RegisterCallback) getFragment();
        if (callback == null) {
            return;
        }
        // Only a device limit error becomes a conflict. Every other failure, including one from
        // registerPush, goes to onFailure.
        if (throwable instanceof DeviceLimitException) {
            callback.onConflict(this.deviceId);
        } else {
            callback.onFailure();
        }
    }
}
