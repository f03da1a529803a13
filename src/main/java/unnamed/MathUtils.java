/*
 * Static helpers for image sizing: power-of-two rounding built on Integer.highestOneBit, a float
 * clamp, and an argument check that throws IllegalArgumentException with no message.
 */
package unnamed;

public class MathUtils {

    /**
     * Returns the largest power of two not above value; value must be positive.
     */
    public static int floorPowerOfTwo(int value) {
        return Integer.highestOneBit(value);
    }

    /**
     * Returns the smallest power of two not below value; value must be positive.
     */
    public static int ceilPowerOfTwo(int value) {
        int floor = Integer.highestOneBit(value);
        // Example: 12 has floor 8, so 16 is returned; 16 is its own floor and comes back as is.
        return floor == value ? value : floor << 1;
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
