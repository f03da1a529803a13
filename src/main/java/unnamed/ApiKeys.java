package unnamed;

/**
 * The app's licence: a completed purchase unlocks the full version.
 */
public class ApiKeys {

    public static void updateLicense(EventListener purchase) {
        LoggerFactory.getLogger().info("ApiKeys", "licence from order " + purchase.getOrderId());
        AppPreferences.setPremiumVersion(true);
    }
}
