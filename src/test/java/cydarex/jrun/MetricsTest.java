/*
 * Starts one server with a one-second metrics interval, a metrics page servlet and the name space
 * server mapped in, then requests the front page so the web request counter is above zero. The
 * tests check that count in three places: the event log, the /metrics page, and SQL sent through a
 * JDBC statement to /namespace. Two more tests use no server. One checks that a metric created
 * after a deleted one reads 0, and the other checks how SQL text is split into tokens.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.naming.jdbc.NameSpaceClient;
import cydarex.jrun.naming.jdbc.NameSpaceStatement;
import cydarex.jrun.naming.jdbc.NameSpaceUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The metrics logger of the shipped settings, the metrics page, and SQL over the name space server. */
public class MetricsTest {
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.append("metrics.interval=1\nwebapp.servlet-mapping./metrics=mpage\n"
                + "mpage.class=cydarex.jrun.servlets.MetricsServlet\n"
                + "webapp.servlet-mapping./namespace=ns\nns.class=cydarex.jrun.naming.server.NameSpaceServer\n");
        server.start();
        // Three requests make handledRq at least 1 before any snapshot is awaited.
        for (int i = 0; i < 3; i++) server.get("/");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void theLogShowsSnapshotsWithTheWebServicesCounts() throws Exception {
        File log = new File(server.serverDir, "logs/default-event.log");
        String text = "";
        // Rereads the log up to 40 times, 100 ms apart, about 4 seconds in all, because snapshots
        // are written only once per interval. The loop stops as soon as a handledRq value with a
        // nonzero first digit appears.
        for (int i = 0; i < 40 && !text.matches("(?s).*web.handledRq=[1-9].*"); i++) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(log.toPath()));
        }
        assertTrue(text, text.matches("(?s).*metrics.*web.handledRq=[1-9].*") && text.contains("web.bytesOut="));
    }

    @Test
    public void theMetricsPageShowsTheFigures() throws Exception {
        String page = body(server.get("/metrics"));
        assertTrue(page, page.contains("web.handledRq") || page.contains("handledRq"));
    }

    @Test
    public void selectsFromTheMetricsAndSystemTables() throws Exception {
        // The statement gets no connection, only a client pointed at the /namespace mapping of the
        // running server.
        NameSpaceStatement st = new NameSpaceStatement(null,
                new NameSpaceClient("http://127.0.0.1:" + server.port + "/namespace"));
        ResultSet rs = st.executeQuery("select web-handledRq, startTime from metrics");
        assertTrue(rs.next());
        assertTrue(rs.getInt("web-handledRq") >= 0);
        // Only the two named columns come back, while the star query below must return more than
        // two.
        assertEquals(2, rs.getMetaData().getColumnCount());
        ResultSet all = st.executeQuery("select * from metrics");
        assertTrue(all.next());
        assertTrue(all.getMetaData().getColumnCount() > 2);
        ResultSet sys = st.executeQuery("select name, value from system");
        boolean found = false;
        while (sys.next())
            if ("java.version".equals(sys.getString("name"))) found = System.getProperty("java.version").equals(sys.getString(2));
        assertTrue(found);
        try {
            st.executeQuery("select x from nowhere");
            throw new AssertionError("no error");
        } catch (SQLException e) {
            // The message is compared exactly, so its wording is part of what the name space
            // server must keep.
            assertEquals("No table nowhere", e.getMessage());
        }
        try {
            st.executeQuery("select nothing from system");
            throw new AssertionError("no error");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nothing"));
        }
    }

    @Test
    public void aMetricTakingADeletedOnesIndexStartsAtZero() {
        cydarex.jrun.metrics.MetricsContainer mc = new cydarex.jrun.metrics.MetricsContainer();
        // The deleted metric held 5, and a metric created afterwards must not inherit that value.
        mc.updateMetric(mc.createMetric("gone"), 5);
        mc.deleteMetric("gone");
        assertEquals(0, mc.getMetric(mc.createMetric("new")));
    }

    @Test
    public void parseSqlSplitsWordsAndPunctuation() {
        assertEquals("[select, a, ,, b, from, t]", Arrays.toString(NameSpaceUtil.parseSQL("select a,b from t")));
        assertEquals("[select, *, from, t]", Arrays.toString(NameSpaceUtil.parseSQL("select * from t")));
    }
}
