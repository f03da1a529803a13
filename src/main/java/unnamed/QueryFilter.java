package unnamed;

/**
 * Narrows the download queries to part of the queue; the services know each kind of filter.
 */
public interface QueryFilter {
}
