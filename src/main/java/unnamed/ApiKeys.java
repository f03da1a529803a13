/*
 * Static helpers. updateLicense logs the purchase's order id and then stores the premium flag
 * through AppPreferences; crashForTest throws every time it is called.
 */
package unnamed;

/**
 * The app's licence: a completed purchase unlocks the full version.
 */
public class ApiKeys {

    public static void updateLicense(EventListener purchase) {
        LoggerFactory.getLogger().info("ApiKeys", "licence from order " + purchase.getOrderId());
        // The flag is persisted, so premium status survives restarts until it is set to false.
        AppPreferences.setPremiumVersion(true);
    }

    /**
     * Crashes the app on purpose (the About screen's hidden feature), so that the crash reporter
     * can be seen to catch and send an uncaught exception.
     */
    public static void crashForTest() {
        throw new RuntimeException("Crash for test");
    }
}
