package app.util;

import util.text.convert.TextConverter;

public class StringUtils {

    /**
     * Convert a string to upper case
     * @param value - the string to convert
     * @return string value in uppercase
     */
    public static String toUpper(String value){
        // The default locale's case rules apply. A null value throws.
        return String.valueOf(value.toUpperCase().toCharArray());
    }

    /**
     * Convert first letters of words to uppercase
     *
     * @param value - text to parse
     * @return nicely formatted string (Can't guarantee)
     */
    public static String capitalizeWords(String value) {

        if (nullToEmpty(value).isEmpty()) {
            return "";
        }

        char[] textArray = nullToEmpty(value).toCharArray();
        boolean previousWS = false;

        for (int i = 0; i < textArray.length; i++) {
            // previousWS is true while inside a word. Only whitespace, '.' or an apostrophe clears
            // it. Other letters keep their case, so "mr.o'neil hELLO" becomes "Mr.O'Neil HELLO".
            // Digits do not start a new word.
            if (!previousWS && Character.isLetter(textArray[i])) {
                textArray[i] = Character.toUpperCase(textArray[i]);
                previousWS = true;
            } else if (Character.isWhitespace(textArray[i]) || textArray[i] == '.' || textArray[i] == '\'') {
                previousWS = false;
            }
        }

        return String.valueOf(textArray);
    }

    /**
     * Check whether the converted form of a string differs from it, ignoring case
     *
     * @param value - value to check
     * @return true or false
     */
    public static boolean isCaseDifferent(String value) {
        // This is true only when the converted text differs from the input by more than letter
        // case.
        return !(TextConverter.convert(value).equalsIgnoreCase(value));
    }

    /**
     * Nullable string is converted to string if null, else the string is returned
     *
     * @param string - nullable string
     * @return empty string when null, else the string
     */
    public static String nullToEmpty(String string) {
        return string == null ? "" : string;
    }
}
