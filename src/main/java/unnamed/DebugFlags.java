package unnamed;

/**
 * Switches of the internal-build debug menu.
 */
public class DebugFlags {
    /**
     * The test purchase state that the debug menu flips.
     */
    public static boolean enabled = false;
}
