package unnamed;

public class LoggerFactory {
    private static final Logger2 logger = new Logger2();

    public static Logger2 getLogger() {
        return LoggerFactory.logger;
    }
}
