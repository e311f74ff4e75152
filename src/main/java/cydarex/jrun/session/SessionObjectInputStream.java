package cydarex.jrun.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a serialized session, finding the classes of its values through the
 * web application's class loader.
 */
public class SessionObjectInputStream extends ObjectInputStream {
    private ClassLoader loader;

    public SessionObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
        super(in);
        this.loader = loader;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (loader != null) {
            try {
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                // not the web application's: the classes the server itself sees
            }
        }
        return super.resolveClass(desc);
    }
}
