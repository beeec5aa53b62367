/**
 * Keeps the first exception that is reported.
 */
public final class ErrorRecorder {

    public static Exception firstError;

    public static void recordError(Exception e, String context) {
        // Later errors are dropped; context is ignored and never stored.
        if (firstError == null) {
            firstError = e;
        }
    }
}
