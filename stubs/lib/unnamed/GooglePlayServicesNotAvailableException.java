/*
 * Stands in for the play-services library's internals: thrown when the play-services package is
 * missing.
 */
package unnamed;

public class GooglePlayServicesNotAvailableException extends Exception {
}
