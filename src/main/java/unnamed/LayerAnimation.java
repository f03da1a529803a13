/*
 * Timed animation that also draws itself and reports its layer count.
 */
package unnamed;

public abstract class LayerAnimation extends TimedAnimation {
    public abstract void draw (DrawCanvas canvas);
    public abstract int getLayerCount ();
}
