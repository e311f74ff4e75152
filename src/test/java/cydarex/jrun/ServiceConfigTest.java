/*
 * Checks how a service's settings are expanded against global ones. A temporary root gets a
 * lib/global.properties with chained {key} references and a date pattern, a BootContext on that
 * root serves as the parent, and a ServiceConfig named web gets four settings of its own. After
 * expandVariables, lookups show own values, inherited values, a self-reference left as written,
 * and the date reference moved to a separate dynamic key.
 */
package cydarex.jrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cydarex.jrun.servlet.BootContext;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class ServiceConfigTest {

    /** A service's settings take {key} references and missing keys from the global settings. */
    @Test
    public void expandsReferencesAndInheritsFromTheParentConfig() throws Exception {
        File root = Files.createTempDirectory("jrun").toFile();
        new File(root, "lib").mkdirs();
        try (FileWriter w = new FileWriter(new File(root, "lib/global.properties"))) {
            w.write("jrun.rootdir=/opt/jrun\nlogdir={jrun.rootdir}/logs\nshared=from-global\n"
                    + "filename={logdir}/{date yyyy}.log\n");
        }
        BootContext parent = new BootContext(root.getPath());
        // "{default}" takes the parent's value of the same key, and "{loop}" refers to itself.
        ServiceConfig config = new ServiceConfig(parent, "web",
                new String[] {"web.log={logdir}/web.log", "shared={default}", "own=kept", "loop={loop}"});

        // Expansion must run before the lookups; they read the expanded values.
        config.expandVariables();

        assertEquals("/opt/jrun/logs/web.log", config.getInitParameter("web.log"));
        assertEquals("from-global", config.getInitParameter("shared"));
        assertEquals("kept", config.getInitParameter("own"));
        assertEquals("/opt/jrun", config.getInitParameter("jrun.rootdir"));
        // A self-reference stays as written rather than recursing.
        assertEquals("{loop}", config.getInitParameter("loop"));
        // A date reference is left for the time of use, under the dynamic key.
        assertEquals("/opt/jrun/logs/{date yyyy}.log", config.getInitParameter("filename$jrun$dynamic"));
        assertNull(config.getInitParameter("web.log$jrun$dynamic"));
    }
}
