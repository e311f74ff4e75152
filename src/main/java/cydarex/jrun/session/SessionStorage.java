package cydarex.jrun.session;

import cydarex.jrun.util.OrderedProperties;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where sessions go when they are swapped out or persisted: serialized
 * sessions kept by id.
 */
public interface SessionStorage {

    /**
     * Sets the storage up from the settings under
     * <code>persistence.&lt;name&gt;.</code>, prefix taken off.
     */
    public void init(OrderedProperties props) throws IOException;

    public void store(String id, InputStream in, int length) throws IOException;

    /**
     * The stored bytes of the session <var>id</var>.
     */
    public InputStream retrieve(String id) throws IOException;

    public void remove(String id) throws IOException;

    public void destroy();
}
