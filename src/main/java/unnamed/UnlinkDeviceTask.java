/*
 * Replaces only the background step of RegisterDeviceTask and keeps its result handling.
 */
package unnamed;

/**
 * Unlinks every other device from the signed-in account, keeping only this device's id (the first
 * parameter), and registers it with the push server. Reports to the callback as RegisterDeviceTask does.
 */
public class UnlinkDeviceTask extends RegisterDeviceTask {

    public UnlinkDeviceTask(RegisterCallback callback) {
        super(callback);
    }

    @Override
    protected Void runInBackground(Object... params) throws Exception {
        // registerPush runs only once the unlink has succeeded; any error goes to the inherited
        // onError.
        ServiceAccessors.getAccountManager().unlinkDevicesExcept((String) params[0]);
        ServiceAccessors.getAccountManager().registerPush();
        return null;
    }
}
