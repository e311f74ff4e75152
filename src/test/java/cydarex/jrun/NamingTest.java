/*
 * Compiles the Lookup servlet into the app and writes a web.xml with one Integer env entry. It
 * then starts one server whose settings add the ejb service and binding services for JMS, two JDBC
 * data sources over one in-memory H2 database, mail and a URL. Each server test asks Lookup,
 * through its what parameter, to look something up and compares the text it answers. Two tests
 * build LocalContext and PooledDataSource directly, and one starts a separate process without a
 * license service. The restart test stops and starts the shared server, so the tests after it rely
 * on a fresh start binding everything again.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JNDI and the binding services of a web app. */
public class NamingTest {
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        TestServer.compile(new File(server.app(), "WEB-INF/classes"), new File("src/test/resources/webapp/Lookup.java"));
        Files.write(new File(server.app(), "WEB-INF/web.xml").toPath(), ("<web-app><env-entry><env-entry-name>maxItems</env-entry-name>"
                + "<env-entry-value>12</env-entry-value><env-entry-type>java.lang.Integer</env-entry-type></env-entry></web-app>").getBytes());
        // nanoTime keeps the database name distinct per run, and DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive while no connection is open. Because of this, both data sources
        // and a restarted server all see the same database.
        String h2 = "jdbc:h2:mem:naming" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        // Both data sources point at the same URL; only the pooled one sets pooling and an
        // interval.
        server.append("jrun.services=license,logger,scheduler,metrics,jndi,control,web,ejb\nejb.class=cydarex.jrun.ejb.EjbService\n"
                + "webapp.services=scheduler,session,jdbc,mail,url,jms\n"
                + "jms.class=cydarex.jrun.jms.JmsBindingService\njms.queue.orders.name=orders\njms.topic.news.name=news\n"
                + "jms.queue.loose=1\njms.topic.loose=1\n"
                + "jdbc.class=cydarex.jrun.sql.JdbcBindingService\n"
                + "jdbc.pooled.driver=org.h2.Driver\njdbc.pooled.url=" + h2 + "\njdbc.pooled.pooling=true\n"
                + "jdbc.pooled.interval=1\n"
                + "jdbc.plain.driver=org.h2.Driver\njdbc.plain.url=" + h2 + "\n"
                + "mail.class=cydarex.jrun.mail.MailBindingService\nmail.local.smtp.host=127.0.0.1\n"
                + "url.class=cydarex.jrun.url.UrlBindingService\nurl.home.url-string=http://127.0.0.1/home\n");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void servletsRunQueriesThroughTheBoundDataSources() throws Exception {
        // The answer must begin with the class of the bound data source and the query result 42;
        // the second call must return the very same text.
        String first = body(server.get("/servlet/Lookup?what=jdbc&dsn=pooled"));
        assertTrue(first, first.startsWith("cydarex.jrun.sql.PooledDataSource 42 "));
        String again = body(server.get("/servlet/Lookup?what=jdbc&dsn=pooled"));
        assertEquals(first, again);
        // Without the pooling setting, the source is bound as a NonPooledDataSource.
        assertTrue(body(server.get("/servlet/Lookup?what=jdbc&dsn=plain")).startsWith("cydarex.jrun.sql.NonPooledDataSource 42 "));
    }

    @Test
    public void aRestartedServerBindsItsDataSourcesAnew() throws Exception {
        // The shared server is stopped and started again within this test, so the later tests run
        // against the restarted server.
        server.stop();
        server.start();
        assertTrue(body(server.get("/servlet/Lookup?what=jdbc&dsn=pooled")).startsWith("cydarex.jrun.sql.PooledDataSource 42 "));
    }

    @Test
    public void mailSessionsAndUrlsAreBound() throws Exception {
        assertEquals("mail 127.0.0.1", body(server.get("/servlet/Lookup?what=mail")));
        assertEquals("url http://127.0.0.1/home", body(server.get("/servlet/Lookup?what=url")));
    }

    @Test
    public void aServletReadsATypedEnvEntryOfWebXml() throws Exception {
        // The env-entry-type from web.xml decides the class of the looked-up value, so 12 arrives
        // as an Integer.
        assertEquals("java.lang.Integer 12", body(server.get("/servlet/Lookup?what=env&name=maxItems")));
    }

    @Test
    public void theEjbServiceBindsTheUserTransaction() throws Exception {
        assertEquals("utx UserTransaction stand-in", body(server.get("/servlet/Lookup?what=utx")));
    }

    @Test
    public void aMessageSentToTheBoundQueueIsReceivedByAnotherRequest() throws Exception {
        // Sending and receiving are separate requests, so the message has to stay in the bound
        // queue between them.
        assertEquals("sent", body(server.get("/servlet/Lookup?what=send&text=hello")));
        assertEquals("received hello", body(server.get("/servlet/Lookup?what=receive")));
    }

    @Test
    public void withoutALicenceTheEjbServiceRefusesToStart() throws Exception {
        // jrun.services in the copy lists logger and ejb but no license. The copy is run as a
        // separate process from its root, and its output file is read once the process has ended
        // within 60 seconds.
        TestServer copy = new TestServer();
        copy.append("jrun.services=logger,ejb\nejb.class=cydarex.jrun.ejb.EjbService\n");
        Process p = ControlTest.java(copy.root, "servers/default");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(copy.root, "out-serversdefault.log").toPath()));
        assertTrue(log, log.contains("No license service is configured"));
    }

    @Test
    public void theLocalContextBindsRebindsUnbindsAndLists() throws Exception {
        // LocalContext is built directly from an empty environment, without a running server.
        javax.naming.Context ctx = new cydarex.jrun.jndi.LocalContext(new java.util.Hashtable());
        javax.naming.Context sub = ctx.createSubcontext("a");
        ctx.bind("a/x", "1");
        assertEquals("1", sub.lookup("x"));
        try {
            // bind must refuse a name that is already bound, while rebind below replaces it.
            ctx.bind("a/x", "2");
            throw new AssertionError("bound twice");
        } catch (javax.naming.NameAlreadyBoundException e) {
            // as it should
        }
        ctx.rebind("a/x", "2");
        assertEquals("2", ctx.lookup("a/x"));
        javax.naming.NamingEnumeration names = ctx.list("a");
        assertEquals("x", ((javax.naming.NameClassPair) names.next()).getName());
        ctx.unbind("a/x");
        try {
            ctx.lookup("a/x");
            throw new AssertionError("still bound");
        } catch (javax.naming.NameNotFoundException e) {
            // as it should
        }
    }

    @Test
    public void thePoolHandsAClosedConnectionOutAgainAndClosesAnIdleOne() throws Exception {
        java.util.Properties none = new java.util.Properties();
        // The test relies on these settings to close an idle connection within the 2.5 second
        // sleep below.
        cydarex.jrun.sql.PooledDataSource pool = new cydarex.jrun.sql.PooledDataSource("org.h2.Driver",
                "jdbc:h2:mem:pool" + System.nanoTime(), none, 1, 1);
        java.sql.Connection first = pool.getConnection();
        first.close();
        // A closed connection goes back to the pool, and the same object is handed out again.
        assertTrue(first == pool.getConnection());
        first.close();
        Thread.sleep(2500);
        java.sql.Connection fresh = pool.getConnection();
        // After the idle wait, the earlier connection has been closed, so a different one comes
        // out.
        assertTrue(fresh != first);
        // a connection whose driver failed is not handed to another caller
        pool.connectionErrorOccurred(new javax.sql.ConnectionEvent((javax.sql.PooledConnection) fresh, new java.sql.SQLException("lost")));
        assertTrue(fresh != pool.getConnection());
        pool.done();
    }
}
