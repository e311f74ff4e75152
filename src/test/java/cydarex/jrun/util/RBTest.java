/*
 * Checks how RB finds messages: through the package of an owner's superclass, through a given
 * class's package, and by a bundle path given directly. A key that no bundle holds comes back
 * unchanged.
 */
package cydarex.jrun.util;

import static org.junit.Assert.assertEquals;

import cydarex.jrun.ServletService;

import org.junit.Test;

public class RBTest {

    /** A service in a package with no bundle of its own, as a third party's service is. */
    static class PlainService extends ServletService {
        public String getServletInfo() {
            return "plain";
        }
    }

    @Test
    public void findsTheMessageThroughTheOwnersSuperclassPackage() {
        // PlainService sits in this test's package, so the expected text comes through its
        // superclass ServletService, with port and 8100 filled into the message.
        assertEquals("Parameter port is not set; using 8100",
                RB.getString(new PlainService(), "Service.NoParameter", "port", "8100"));
    }

    @Test
    public void takesTheOwnPackagesBundleBeforeTheDefaultAndGivesAnUnknownKeyBack() {
        assertEquals("Index of /docs/",
                RB.getString(cydarex.jrun.file.FileServlet.class, java.util.Locale.ENGLISH,
                        "FileServlet.DirectoryTitle", "/docs/"));
        // Even with a null owner, a key found nowhere returns as the key itself.
        assertEquals("No.Such.Key", RB.getString((Object) null, "No.Such.Key"));
        assertEquals("Cydarex JRun", new RB("cydarex/jrun/resource").getString("JRun.Product"));
    }
}
