package pt.dravalor.transporlis2;

/**
 * App-wide constants
 */
public final class Constants {

    /**
     * Equals the application id. Every key below is built from it.
     */
    public static final String PACKAGE_NAME = "pt.dravalor.transporlis2";

    /**
     * Prefixing keys with the package name keeps them distinct from extras that other apps define.
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    // Defines the key for sending location data
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    // Defines the key for sending an address
    public static final String ADDRESS_DATA_EXTRA = PACKAGE_NAME + ".ADDRESS_DATA_EXTRA";

    // Defines the key for sending the result data
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";

    // Success result code
    public static final int SUCCESS_RESULT = 0;

    // Failure result code
    public static final int FAILURE_RESULT = 1;
}
