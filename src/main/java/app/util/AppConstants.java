package app.util;

/**
 * All fields are mutable statics. folderName is built once, when the class loads, from appName, so
 * a later change to appName does not alter it.
 */
public final class AppConstants {

    /**
     * App name
     */
    public static String appName = "Anargya Lock";

    /**
     * Public folder for saving data
     */
    public static String folderName = appName+"_data";

    public static int passwordMinLength = 6;

    public static int patternGridSize = 9;

    public static int maxListItems = 50;

    public static int patternMinDots = 9;

    public static int defaultIndex = 0;

    public static int maxSmallValue = 253;

    public static int maxByteValue = 256;

    /**
     * Milliseconds in a day
     */
    public static long ONE_DAY_MILLIS = 1000L * 60L * 60L * 24L;

    /**
     * Is sent key
     */
    public static String isSentKey = "is_sent";
}
