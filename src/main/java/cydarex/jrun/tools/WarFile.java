package cydarex.jrun.tools;

import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Specialization of WarContent that is backed by a web archive file.
 */
class WarFile extends WarContent {

	// The war archive supplied by the user
	InputStream _warInput;

	// the directory into which the war file is to be copied
	File _expandDir;
	
	/**
	 * Constructs a WarFile that is backed by the supplied archive stream. The
	 * stream is not verified.
	 */
    WarFile(InputStream warInput, File expandDir) throws IOException {
        // The stream is stored unread; its content is only checked if expandJar checks it.
        _expandDir = expandDir;
        _warInput = warInput;
    }

    /**
     * Constructs a WarFile that is backed by a deployment archive. If the
     * purported web archive file is not a valid web archive (which means that
     * it must have a file called "WEB-INF/web.xml"), then an
     * IllegalArgumentException is thrown.
     */
    WarFile(File warFile, File expandDir) throws IOException {
        // Checked before the stream is opened, so a rejected archive opens no stream.
        if (!JarUtils.contains(warFile, "WEB-INF/web.xml")) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.NotValidWarFile", warFile.getCanonicalPath()));
        }
        _expandDir = expandDir;
        _warInput = new FileInputStream(warFile);
    }

	/**
     * Deploys the war file to make the web application accessible. In this
     * case, "deploying" means expanding the archive in <code>expandDir</code>.
     */
	void deploy() throws IOException {
        // Expands into the directory given at construction, which WarDeploy has already created.
        JarUtils.expandJar(_warInput, _expandDir);
	}
}
