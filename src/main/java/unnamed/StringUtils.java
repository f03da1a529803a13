/*
 * True for null or a zero-length string; whitespace counts as content.
 */
package unnamed;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || "".equals(s);
    }

}
