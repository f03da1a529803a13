/*
 * Supplies a fixed data mode, which is always NORMAL.
 */
package unnamed;

public class DefaultConfig {
    public static DataMode getDataMode() {
        return DataMode.NORMAL;
    }
}
