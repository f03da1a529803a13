package unnamed;

import java.io.Serializable;

/**
 * Marker of the rows the app stores through ORMLite (the bound of BaseDataAccess).
 */
public interface Entity extends Serializable {
}
