package unnamed;

/**
 * A cloud restore dropped entries that the server lists as licensed in this country.
 */
public class SyncConflictException extends Exception {
}
