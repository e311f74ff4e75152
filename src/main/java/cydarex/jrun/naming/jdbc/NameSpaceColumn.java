package cydarex.jrun.naming.jdbc;

import java.io.Serializable;

/**
 * A column of a name space table, as the server describes it.
 */
public class NameSpaceColumn implements Serializable {
    public String name;
    public String alias;
    public int type;
    public String typeName;
    public int displaySize;
    public int precision;
    public boolean signed;
    /** What the server's table keeps to find the column's values. */
    public Object info;
}
