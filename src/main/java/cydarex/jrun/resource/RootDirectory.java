package cydarex.jrun.resource;

import java.io.File;

/**
 * A root of the local file system, such as "/" or "C:\". Its name is its
 * path, since a root has no file name of its own.
 */
public class RootDirectory extends LocalDirectory {
    public RootDirectory(File root) {
	super(root);
    }

    public String getName() {
	return getFile().getPath();
    }

    public String toString() {
	return getName();
    }
}
