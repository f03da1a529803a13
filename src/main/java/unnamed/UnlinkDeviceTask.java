package unnamed;

/**
 * Unlinks every other device from the signed-in account, keeping only this device's id (the first
 * parameter), and registers it with the push server.
 */
public class UnlinkDeviceTask extends ActivityAsyncTask<Void> {

    public UnlinkDeviceTask(RegisterCallback callback) {
        super(callback);
    }

    @Override
    protected Void runInBackground(Object... params) throws Exception {
        ServiceAccessors.getAccountManager().removeCacheEntry((String) params[0]);
        ServiceAccessors.getAccountManager().resetSettings();
        return null;
    }

    @Override
    protected void onFinished() {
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
        logger.warn("UnlinkDeviceTask", "devices not unlinked", throwable);
        RegisterCallback callback = (RegisterCallback) getFragment();
        if (callback != null) {
            callback.onFailure();
        }
    }
}
