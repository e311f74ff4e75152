package cydarex.jrun.tools;

import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Specialization of WarContent that is backed by a directory.
 */
class WarDirectory extends WarContent {

    // Directory from which webapp is copied
    File _sourceDir;

	// Directory to which the webapp is copied
	File _targetDir;
	
	/**
     * Constructs a WarDirectory that is backed by the specified directory. That
     * directory should have the same form as an expanded web application
     * archive, i.e., it should have a "WEB-INF" subdirectory and that directory
     * should have a "web.xml" file.
	 */
	WarDirectory(File sourceDir, File targetDir) throws IOException {
		// verify that the directory is a valid web archive root directory
        File webXml =
            new File(sourceDir.getCanonicalPath() + File.separator + "WEB-INF"
                    + File.separator + "web.xml");
        // Requires WEB-INF/web.xml to be a regular file, not merely a path that exists.
        if (!webXml.exists() || !webXml.isFile()) {
            throw new IllegalArgumentException(RB.getString(this,
                "WarDeploy.NotValidWarFile", sourceDir.getCanonicalPath()));
        }
		_sourceDir = sourceDir;
        _targetDir = targetDir;
	}

    /**
     * Copies a file or a whole tree recursively. Existing target files are overwritten, while
     * target files with no counterpart in the source are kept. File.equals compares abstract
     * paths, so two different spellings of the same location are not caught by the first check.
     */
    private void copyFile(File source, File target) throws IOException {
        if (source.equals(target)) {
            // nothing to copy
            return;
        }
        if (!source.exists()) {
            throw new IOException(RB.getString(WarDeploy.class,
                    "Deploy.fileCopyFailed", source.getCanonicalPath(), target
                            .getCanonicalPath()));
        }
        if (source.isFile()) {
            // Writing a file over an existing directory is refused rather than attempted.
            if (target.isDirectory()) {
                throw new IOException(RB.getString(WarDeploy.class,
                        "Deploy.fileCopyFailed", source.getCanonicalPath(),
                        target.getCanonicalPath()));
            }

            InputStream fis = new FileInputStream(source);
            try {
                OutputStream fos = new FileOutputStream(target);
                try {
                    // read returns -1 only at end of stream. Every other count, including short
                    // reads, is written in full.
                    byte[] buffer = new byte[1024];
                    int bytesRead = fis.read(buffer);
                    while (bytesRead != -1) {
                        fos.write(buffer, 0, bytesRead);
                        bytesRead = fis.read(buffer);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                fis.close();
            }

        } else if (source.isDirectory()) {
            if (!target.exists()) {
                // mkdirs also creates missing parents, so a deep target needs no prior setup.
                if (!target.mkdirs()) {
                    throw new IOException(RB.getString(WarDeploy.class,
                            "Deploy.fileCopyFailed", source.getCanonicalPath(),
                            target.getCanonicalPath()));
                }
            } else if (target.isFile()) {
                throw new IOException(RB.getString(WarDeploy.class,
                        "Deploy.fileCopyFailed", source.getCanonicalPath(),
                        target.getCanonicalPath()));
            }
            // Each child keeps its name under the target, which preserves the relative layout.
            String[] files = source.list();
            for (int i = 0; i < files.length; i++) {
                copyFile(new File(source, files[i]), new File(target,
                        files[i]));
            }
        }
    }
    
	/**
     * Deploys the directory to make the web application accessible. In this
     * case, "deploying" means copying all of the files into JRun's webapp
     * directory.
     */
	void deploy() throws IOException {
        copyFile(_sourceDir, _targetDir);
	}
}
