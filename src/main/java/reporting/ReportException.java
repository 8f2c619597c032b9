/*
 * A checked exception for report failures, built either from a message alone or from a message
 * plus the failure that caused it.
 */
package reporting;

/**
 * A report could not be built: the reporter, its font or its serialized result failed.
 */
public class ReportException extends Exception {

    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
