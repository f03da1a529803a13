/*
 * Stand-in for the GL renderer's animation clock (a renderer): stop() ends the frame requests of
 * a finished transition. The platform canvas draws on request, so there is no clock to stop.
 */
package unnamed;

public final class AnimationClock {
    private AnimationClock() {
    }

    public static void stop() {
    }
}
