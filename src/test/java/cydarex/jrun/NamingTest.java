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
        String h2 = "jdbc:h2:mem:naming" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        server.append("jrun.services=license,logger,scheduler,metrics,control,web,ejb\nejb.class=cydarex.jrun.ejb.EjbService\n"
                + "webapp.services=scheduler,session,jdbc,mail,url\n"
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
        String first = body(server.get("/servlet/Lookup?what=jdbc&dsn=pooled"));
        assertTrue(first, first.startsWith("cydarex.jrun.sql.PooledDataSource 42 "));
        String again = body(server.get("/servlet/Lookup?what=jdbc&dsn=pooled"));
        assertEquals(first, again);
        assertTrue(body(server.get("/servlet/Lookup?what=jdbc&dsn=plain")).startsWith("cydarex.jrun.sql.NonPooledDataSource 42 "));
    }

    @Test
    public void mailSessionsAndUrlsAreBound() throws Exception {
        assertEquals("mail 127.0.0.1", body(server.get("/servlet/Lookup?what=mail")));
        assertEquals("url http://127.0.0.1/home", body(server.get("/servlet/Lookup?what=url")));
    }

    @Test
    public void theEjbServiceBindsTheUserTransaction() throws Exception {
        assertEquals("utx UserTransaction stand-in", body(server.get("/servlet/Lookup?what=utx")));
    }

    @Test
    public void withoutALicenceTheEjbServiceRefusesToStart() throws Exception {
        TestServer copy = new TestServer();
        copy.append("jrun.services=logger,ejb\nejb.class=cydarex.jrun.ejb.EjbService\n");
        Process p = ControlTest.java(copy.root, "servers/default");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(copy.root, "out-serversdefault.log").toPath()));
        assertTrue(log, log.contains("No license service is configured"));
    }
}
