package cydarex.jrun;

/**
 * The licence service of the tests alone: it registers itself, so the
 * server starts. A test names it with license.class=cydarex.jrun.TestLicense
 * after the server directory.
 */
public class TestLicense extends ServletService implements License {
    public void init() throws Exception {
        registerService(this);
    }

    public int getMaxConcurrency() {
        return 0;
    }

    public String getServletInfo() {
        return "test licence";
    }
}
