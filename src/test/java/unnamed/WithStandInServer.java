/*
 * Starts StandInServer on port 8089 once before a subclass's tests and stops it after all of them,
 * so every test in the class shares one server.
 */
package unnamed;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.server.StandInServer;

/**
 * Tests that reach the stand-in server, where res/values/config.xml points the app: it runs while
 * the test class runs.
 */
public abstract class WithStandInServer {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }
}
