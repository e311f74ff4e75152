/*
 * Checks sessions of the default web app through real requests to the Counter servlet. Its body is
 * the session id and a count, separated by a space. Each test starts its own server with the
 * settings it needs, and @After stops it. The first tests cover the cookie and idle expiry; the
 * next cover swapping out and persistence, in files or in an H2 database, across a restart. The
 * last two check English date formats under a German locale and the LRU table directly.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.session.LRUTable;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Test;

/** Sessions of the default web app, through the running server. */
public class SessionTest {
    TestServer server;

    TestServer start(String settings) throws Exception {
        server = new TestServer();
        // Compiled before start so the servlet class is there when the server comes up.
        TestServer.compile(new File(server.app(), "WEB-INF/classes"), new File("src/test/resources/webapp/Counter.java"));
        server.append(settings);
        server.start();
        return server;
    }

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
    }

    /** Returns {session id, count} of a request with the cookie, or without one when it is null. */
    String[] count(String id, String query) throws Exception {
        // Without an id, no cookie is sent and the server must open a new session.
        String response = server.request("GET", "/servlet/Counter" + (query == null ? "" : "?" + query),
                id == null ? null : "Cookie: jrunsessionid=" + id + "\r\n", null);
        // A request without a cookie has to get one back, otherwise no session id would reach the
        // client.
        if (id == null) assertTrue(response, response.contains("Set-Cookie: jrunsessionid="));
        // For example, a body of "abc 2" gives {"abc", "2"}.
        return body(response).split(" ");
    }

    @Test
    public void theCookieKeepsTheSession() throws Exception {
        start("");
        String[] first = count(null, null);
        assertEquals("1", first[1]);
        assertEquals("2", count(first[0], null)[1]);
        assertEquals(first[0] + " 3", String.join(" ", count(first[0], null)));
        // as a version 1 client sends it
        String v1 = server.request("GET", "/servlet/Counter", "Cookie: $Version=\"1\"; jrunsessionid=" + first[0] + "\r\n", null);
        assertEquals(first[0] + " 4", body(v1));
        String[] other = count(null, null);
        assertNotEquals(first[0], other[0]);
        assertEquals("1", other[1]);
    }

    @Test
    public void anIdleSessionIsInvalidatedAndItsListenersTold() throws Exception {
        start("");
        // ttl=1 is passed to Counter, and the session is expected to lapse within the four seconds
        // polled below.
        String id = count(null, "ttl=1")[0];
        // Polls up to 40 times, 100 ms apart, for the property that the unbound listener is
        // expected to set for this id.
        for (int i = 0; i < 40 && System.getProperty("unbound." + id) == null; i++) Thread.sleep(100);
        assertEquals("yes", System.getProperty("unbound." + id));
        // The old session is gone: the same cookie starts counting again.
        assertEquals("1", count(id, null)[1]);
    }

    @Test
    public void swappedSessionsComeBackWithTheirValues() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "jrun-swap-" + System.nanoTime());
        // With one session resident and a swap run each second, two of the next three sessions
        // must go to files in a fresh directory.
        start("session.swapping=true\nsession.maxresident=1\nsession.swapinterval=1\n"
                + "session.persistence.service=files\nsession.persistence.files.class=cydarex.jrun.session.FileSessionStorage\n"
                + "session.persistence.files.path=" + store + "\n");
        String[] a = count(null, null), b = count(null, null), c = count(null, null);
        // Waits until two sessions are on disk.
        for (int i = 0; i < 40 && (store.list() == null || store.list().length < 2); i++) Thread.sleep(100);
        assertEquals(2, store.list().length);
        // Each session, swapped out or not, returns with its count, so each second request answers
        // 2.
        assertEquals("2", count(a[0], null)[1]);
        assertEquals("2", count(b[0], null)[1]);
        assertEquals("2", count(c[0], null)[1]);
        // An expired session, swapped out meanwhile, is told and gone from storage too.
        count(a[0], "ttl=1");
        // Using b makes b the recent one, so a is swapped out while it expires.
        count(b[0], null);
        for (int i = 0; i < 40 && System.getProperty("unbound." + a[0]) == null; i++) Thread.sleep(100);
        assertEquals("yes", System.getProperty("unbound." + a[0]));
        // Storage is listed by file name; no name may still contain a's id.
        assertTrue(String.join(",", store.list()), !String.join(",", store.list()).contains(a[0]));
    }

    @Test
    public void sessionsSurviveARestartInFiles() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "jrun-persist-" + System.nanoTime());
        String settings = "session.persistence=true\nsession.persistence.service=files\n"
                + "session.persistence.files.class=cydarex.jrun.session.FileSessionStorage\n"
                + "session.persistence.files.path=" + store + "\n";
        start(settings);
        String id = count(null, null)[0];
        // The second request makes the count 2, so after the restart the next one must give 3.
        count(id, null);
        // Stopping destroys the services, as a restart does, so the count must come back from the
        // files.
        server.stop();
        server.start();
        assertEquals(id + " 3", String.join(" ", count(id, null)));
    }

    @Test
    public void sessionsSurviveARestartInADatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close. The
        // table made here therefore outlives this connection and the restart; nanoTime keeps the
        // name unused.
        String url = "jdbc:h2:mem:sessions" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url)) {
            // The table must exist before the server starts using it.
            c.createStatement().execute("create table sessions (id varchar(100) primary key, data blob)");
        }
        start("session.persistence=true\nsession.persistence.service=db\n"
                + "session.persistence.db.class=cydarex.jrun.session.JDBCSessionStorage\n"
                + "session.persistence.db.JDBCDriver=org.h2.Driver\nsession.persistence.db.JDBCConnectionURL=" + url + "\n"
                + "session.persistence.db.JDBCSessionTable=sessions\nsession.persistence.db.JDBCSessionIDColumn=id\n"
                + "session.persistence.db.JDBCSessionDataColumn=data\n");
        String id = count(null, null)[0];
        server.stop();
        server.start();
        assertEquals(id + " 2", String.join(" ", count(id, null)));
    }

    @Test
    public void cookieAndHttpDatesAreInEnglishWhateverTheLocale() throws Exception {
        java.util.Locale old = java.util.Locale.getDefault();
        // A German default locale would give German day and month names if the dates followed it;
        // finally restores it for other tests.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            start("session.cookie.maxage=3600\n");
            String counted = server.request("GET", "/servlet/Counter", null, null);
            // The cookie expiry takes the dashed form, with an English day name and a month such
            // as Jan.
            assertTrue(counted, counted.matches("(?s).*expires=(Mon|Tue|Wed|Thu|Fri|Sat|Sun), \\d\\d-[A-Z][a-z][a-z]-.*"));
            // The Date header takes the spaced form of HTTP dates.
            assertTrue(counted, counted.matches("(?s).*\r\nDate: (Mon|Tue|Wed|Thu|Fri|Sat|Sun), \\d\\d [A-Z][a-z][a-z] .*"));
        } finally {
            java.util.Locale.setDefault(old);
        }
    }

    @Test
    public void theLruTableGivesTheLeastRecentlyUsedFirst() {
        LRUTable t = new LRUTable(4);
        // add returns the index of the new entry; a, being added first, is the least recently
        // used.
        int a = t.add("a"), b = t.add("b"), c = t.add("c");
        assertEquals(a, t.getLRU());
        // Touching a makes it the most recent, so b becomes the oldest.
        t.touch(a);
        assertEquals(b, t.getLRU());
        // After b is removed, c is the oldest left, its key lookup gives null, and two entries
        // remain.
        t.remove(b);
        assertEquals(c, t.getLRU());
        assertEquals("a", t.getKey(a));
        assertNull(t.getKey(b));
        assertEquals(2, t.size());
    }
}
