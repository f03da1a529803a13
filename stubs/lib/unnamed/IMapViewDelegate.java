/*
 * Stands in for the maps library's internals: the remote delegate behind a map view.
 */
package unnamed;

import android.os.IInterface;

public interface IMapViewDelegate extends IInterface {
}
