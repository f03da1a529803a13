/*
 * Converts dp to pixels with a density captured by setup(), and splits a packed colour int into
 * float channels.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

public class ColorUtil {
    /**
     * Until setup() runs this stays 1, so dpToPx(8) returns 8. After setup on a density-2 screen
     * it returns 16.
     */
    private static float density = 1;

    public static void setup(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp) {
        // Math.round rounds halves up: 3 dp at density 1.5 gives 4.5, which becomes 5.
        return Math.round(dp * density);
    }

    /**
     * The colour as red, green, blue and alpha, each in 0..1.
     */
    public static float[] toColorArray(int color) {
        return new float[] {Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                Color.alpha(color) / 255f};
    }
}
