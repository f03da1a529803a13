/*
 * Hands every caller the same Logger, created once when the class loads.
 */
package unnamed;

public class LoggerFactory {
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return LoggerFactory.logger;
    }
}
