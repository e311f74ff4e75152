package cydarex.jrun.naming.server;

import java.util.Vector;

/**
 * A table that the name space server answers queries on.
 */
public interface NameSpaceServerTable {

    /**
     * The columns, as NameSpaceColumn objects.
     */
    public Vector getColumnInfo();

    /**
     * The rows, each a Vector of the values of the named columns, in their order.
     */
    public Vector read(Vector columnNames) throws Exception;
}
