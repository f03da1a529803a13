/*
 * Pads text on the left, or cuts it, to a fixed width.
 */
package unnamed;

public class StringPadder {
    /**
     * Exactly length characters: text left-padded with pad, or its first length characters.
     */
    public static String pad(String text, int length, char pad) {
        // e.g. pad("7", 3, '0') gives "007" and pad("1234", 3, '0') gives "123". A negative length
        // makes substring throw.
        if (text.length() >= length) {
            return text.substring(0, length);
        }
        StringBuilder builder = new StringBuilder(length);
        for (int i = text.length(); i < length; i++) {
            builder.append(pad);
        }
        return builder.append(text).toString();
    }
}
