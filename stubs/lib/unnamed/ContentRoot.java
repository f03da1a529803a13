/*
 * Stand-in for the GL renderer's root (a renderer): the view that holds the content pane and
 * draws it. GLRootView implements it with the platform canvas.
 */
package unnamed;

public interface ContentRoot {
    void setOrientationSource(OrientationLocker source);

    void freeze();

    void unfreeze();

    void setContentPane(ContentPane pane);

    void setLightsOutMode(boolean enabled);

    void requestRender();
}
