/*
 * Filters a string one code point at a time, keeping each point isValid accepts and dropping the
 * rest. Nothing is replaced or reordered.
 */
package util.text.convert;

/**
 * Converts text to the form a lock name, city or address may take. Emoji and other invalid
 * characters (pictographs and other symbols, enclosing marks and variation selectors, control
 * and format characters, private-use, unpaired surrogate and unassigned code points) are
 * dropped; letters, digits, punctuation, marks and whitespace are kept, so plain text comes back
 * unchanged.
 */
public class TextConverter {

    /**
     * @param value - text to convert, not null
     * @return the text without its invalid characters
     */
    public static String convert(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            // codePointAt joins a surrogate pair into one code point and charCount steps over both
            // halves, so characters outside the basic plane are tested and dropped whole. A lone
            // surrogate comes back as itself and is dropped as SURROGATE.
            int codePoint = value.codePointAt(i);
            if (isValid(codePoint)) {
                builder.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    private static boolean isValid(int codePoint) {
        // Tested first because tab and newline are CONTROL type and would otherwise be dropped.
        if (Character.isWhitespace(codePoint)) {
            return true;
        }
        // Variation selectors turn the character before them into an emoji.
        if ((codePoint >= 0xFE00 && codePoint <= 0xFE0F) || (codePoint >= 0xE0100 && codePoint <= 0xE01EF)) {
            return false;
        }
        switch (Character.getType(codePoint)) {
            case Character.OTHER_SYMBOL:
            case Character.ENCLOSING_MARK:
            case Character.CONTROL:
            case Character.FORMAT:
            case Character.PRIVATE_USE:
            case Character.SURROGATE:
            case Character.UNASSIGNED:
                return false;
            default:
                return true;
        }
    }
}
