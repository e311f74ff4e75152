/*
 * Starts one server, shared by all the tests here, and checks its HTTP answers through raw
 * HTTP/1.0 requests sent by TestServer. Before the start, the test web app is copied over the
 * shipped default app, server.properties is appended to the local settings, two more web apps are
 * made, and the Probe and Upper servlets are compiled. The tests share the server's state.
 * servesStaticFiles leaves new files in docs/, and the reload test rewrites Probe, so Probe's
 * version may differ between tests. That is why several asserts strip " v=\d".
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped server, started with the test licence, answering HTTP on the loopback. */
public class ServeHttpTest {
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        // A relative path, resolved against the working directory, so the tests must run from the
        // project root.
        File res = new File("src/test/resources");
        // The copy replaces any shipped file of the same name, so the test web app's files win
        // over the default app's.
        TestServer.copy(new File(res, "webapp").toPath(), server.app().toPath());
        // Appended after the port settings TestServer wrote, so these settings come later in
        // local.properties.
        server.append(new String(Files.readAllBytes(new File(res, "server.properties").toPath())));
        // Makes two-app and three-app, each with an empty web.xml and an index.html reading "app
        // two" or "app three". The context-path and virtual-host test reads them.
        for (String app : new String[] {"two", "three"}) {
            File dir = new File(server.serverDir, app + "-app/WEB-INF");
            dir.mkdirs();
            Files.write(new File(dir, "web.xml").toPath(), "<web-app/>".getBytes());
            Files.write(new File(dir.getParentFile(), "index.html").toPath(), ("app " + app).getBytes());
        }
        // Compiled before start, so the classes exist when the server loads its servlets; the
        // preload test expects Upper to be loaded by then.
        TestServer.compile(new File(server.app(), "WEB-INF/classes"),
                new File(server.app(), "Probe.java"), new File(server.app(), "Upper.java"));
        // Throws if the server asked to exit while starting, since TestServer records the exit
        // codes.
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void versionAndBuildPrintTheProduct() throws Exception {
        // Captures standard output; the finally block restores it even when main throws, so later
        // tests print normally.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            unnamed.JRun.main(new String[] {"-version", server.serverDir.getPath()});
            unnamed.JRun.main(new String[] {"-build", server.serverDir.getPath()});
        } finally {
            System.setOut(old);
        }
        // Carriage returns are dropped so the check passes with either line separator. The first
        // line comes from -version and the second, with the version, from -build.
        assertEquals("Cydarex JRun\nCydarex JRun 3.0\n", out.toString().replace("\r", ""));
    }

    @Test
    public void withoutALicenceTheServerStopsWithTheLicenceMessage() throws Exception {
        // A fresh installation that is never started here, so it carries no licence class
        // argument.
        TestServer copy = new TestServer();
        Process p = ControlTest.java(copy.root, "servers/default");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(copy.root, "out-serversdefault.log").toPath()));
        // The log goes in as the failure message, so a wrong exit code shows what the server
        // wrote.
        assertEquals(log, 6, p.exitValue());
        assertTrue(log, log.contains("No license service is configured"));
    }

    @Test
    public void servesStaticFiles() throws Exception {
        String index = server.get("/");
        assertTrue(index, index.startsWith("HTTP/1.0 200") && body(index).contains("The server is running"));
        assertTrue(server.get("/missing.html").startsWith("HTTP/1.0 404"));
        String file = server.get("/docs/a.txt");
        assertTrue(file, file.contains("Content-Type: text/plain") && body(file).equals("doc\n"));
        // These files stay in docs/ for the rest of the run.
        for (String name : new String[] {"notes.txt", "blob.zzz", "look.css", "my notes.txt"}) Files.write(new File(server.app(), "docs/" + name).toPath(), name.getBytes());
        new File(server.app(), "docs/inner").mkdir();
        String listing = body(server.get("/docs/"));
        // The pattern demands alphabetical order, with the inner directory sorted among the files
        // by its name.
        assertTrue(listing, listing.contains("Index of /docs/") && listing.matches("(?s).*>a\\.txt<.*>blob\\.zzz<.*>inner<.*>look\\.css<.*>notes\\.txt<.*"));
        // Pulls the link of "my notes.txt" out of the listing, however the listing encodes the
        // space, so the next request checks that the link resolves.
        String spaced = listing.replaceAll("(?s).*HREF=\"([^\"]*)\">my notes\\.txt<.*", "$1");
        assertEquals("my notes.txt", body(server.get("/docs/" + spaced)));
        // The directory named without its trailing slash is answered with a redirect.
        assertTrue(server.get("/docs").startsWith("HTTP/1.0 302"));
        // A 403 answers with the web app's error page for it.
        assertEquals("forbidden page\n", body(server.get("/WEB-INF/web.xml")));
    }

    @Test
    public void runsAndReloadsAServletClassOfTheWebApp() throws Exception {
        // v=1 is the text in Probe.java before the reload test rewrites it.
        assertEquals("greeting=null path=/servlet/Probe info=/extra query=x=1 x=1 inc=null v=1",
                body(server.get("/servlet/Probe/extra?x=1")));
        File source = new File(server.app(), "Probe.java");
        Files.write(source.toPath(), new String(Files.readAllBytes(source.toPath())).replace("v=1", "v=2").getBytes());
        File classFile = new File(server.app(), "WEB-INF/classes/Probe.class");
        // Keeps the old time, because the new class file is then dated two seconds past it. The
        // server thus sees a newer file even when the compile lands in the same tick of a coarse
        // file clock.
        long before = classFile.lastModified();
        TestServer.compile(classFile.getParentFile(), source);
        classFile.setLastModified(before + 2000);
        String reloaded = server.get("/servlet/Probe");
        assertTrue(reloaded, body(reloaded).endsWith("v=2"));
    }

    @Test
    public void mapsWebXmlServletsWithTheirInitParametersAndPreloads() throws Exception {
        // No request has reached Upper, so this property can only be set if Upper was loaded when
        // the server started.
        assertEquals("yes", System.getProperty("upper.loaded"));
        // greeting=hi comes from the web.xml mapping's init parameters; x=4,5 shows both values of
        // the repeated parameter.
        assertEquals("greeting=hi path=/probe info=null query=x=4&x=5 x=4,5 inc=null", body(server.get("/probe?x=4&x=5")).replaceAll(" v=\\d", ""));
        // An extension-style path, mapped to the same servlet by its .probe suffix.
        assertEquals("greeting=hi path=/a/b.probe info=null query=null x=null inc=null",
                body(server.get("/a/b.probe")).replaceAll(" v=\\d", ""));
    }

    @Test
    public void forwardsIncludesAndDispatchesByName() throws Exception {
        // The target is URL-encoded, so its "?x=7" belongs to the target; after the forward the
        // request shows the target's path and query.
        assertEquals("greeting=null path=/servlet/Probe info=null query=x=7 x=7 inc=null",
                body(server.get("/probe?do=forward&to=/servlet/Probe%3Fx%3D7")).replaceAll(" v=\\d", ""));
        // An include keeps the outer request's path and query. The included query's x=8 is still
        // visible, and inc gives the included URI; the included output sits between before| and
        // |after.
        assertEquals("before|greeting=null path=/probe info=null query=do=include&to=/servlet/Probe/p%3Fx%3D8 x=8"
                + " inc=/servlet/Probe/p|after",
                body(server.get("/probe?do=include&to=/servlet/Probe/p%3Fx%3D8")).replaceAll(" v=\\d", ""));
        // A static file can be included as well; its bytes land between the servlet's own output.
        assertEquals("before|doc\n|after", body(server.get("/probe?do=include&to=/docs/a.txt")));
        // Dispatching by the servlet name probe reaches the mapped servlet, so its greeting init
        // parameter is set.
        assertEquals("greeting=hi path=/probe info=null query=do=named&to=probe x=null inc=null",
                body(server.get("/probe?do=named&to=probe")).replaceAll(" v=\\d", ""));
    }

    @Test
    public void chainsServletsByMappingAndByMimeType() throws Exception {
        // Upper uppercases Probe's output and adds its own x=3, so the version tag is stripped in
        // uppercase.
        assertEquals("UPPER[GREETING=HI PATH=/CHAIN INFO=NULL QUERY=X=3 X=3 INC=NULL] x=3",
                body(server.get("/chain?x=3")).replaceAll(" V=\\d", ""));
        // Here the chain is picked by the response type text/x-lower that Probe is told to set.
        assertEquals("UPPER[GREETING=HI PATH=/PROBE INFO=NULL QUERY=TYPE=TEXT/X-LOWER X=NULL INC=NULL] x=null",
                body(server.get("/probe?type=text/x-lower")).replaceAll(" V=\\d", ""));
    }

    @Test
    public void sendsTheErrorPagesOfWebXml() throws Exception {
        // do=status makes Probe answer 403, and do=fail makes it fail; each answer carries the
        // error page web.xml names.
        String forbidden = server.get("/probe?do=status"), failed = server.get("/probe?do=fail");
        assertTrue(forbidden, forbidden.startsWith("HTTP/1.0 403") && body(forbidden).equals("forbidden page\n"));
        assertTrue(failed, failed.startsWith("HTTP/1.0 500") && body(failed).equals("exception page\n"));
    }

    @Test
    public void servesWebAppsByContextPathAndVirtualHost() throws Exception {
        // The /two/ context serves two-app, whose answer names its index.html.
        assertTrue(body(server.get("/two/")).contains("index.html"));
        // The Host header alone picks three-app for a root path.
        String vhost = server.request("GET", "/index.html", "Host:vhost.example\r\n", null);
        assertEquals("app three", body(vhost));
        assertTrue(body(server.get("/")).contains("The server is running"));
    }

    @Test
    public void aClientPausingInItsHeadersIsAnsweredAsAnother() throws Exception {
        // Sends the request line and half a header, pauses, then sends the rest. The server has to
        // wait for the blank line rather than answer a cut-off request.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", server.port)) {
            s.getOutputStream().write("GET /docs/a.txt HTTP/1.0\r\nAccept: te".getBytes());
            Thread.sleep(1500);
            s.getOutputStream().write("xt/plain\r\n\r\n".getBytes());
            // Reads until the server closes the connection, which an HTTP/1.0 answer ends with.
            String answer = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
            assertTrue(answer, answer.startsWith("HTTP/1.0 200") && body(answer).equals("doc\n"));
        }
    }

    @Test
    public void theSmallMainsPrintTheirResults() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // utf-8 has no q value and so ranks above iso-8859-1 at q=0.5. The check below expects
            // it printed first.
            cydarex.jrun.servlet.AcceptCharset.main(new String[] {"iso-8859-1;q=0.5, utf-8"});
            cydarex.jrun.servlet.AcceptLanguage.main(new String[] {"fr-ca"});
            cydarex.jrun.servlet.DispatchTarget.main(new String[] {"p:s:n"});
            // The argument is the path of the jar, or directory, holding the servlet API classes.
            cydarex.jrun.resource.JarResource.main(new String[] {
                    new File(javax.servlet.Servlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()});
        } finally {
            System.setOut(old);
        }
        String s = out.toString();
        assertTrue(s, s.indexOf("charset: utf-8") < s.indexOf("charset: iso-8859-1"));
        assertTrue(s, s.contains("country code: CA") && s.contains("service s") && s.contains("proxy p"));
        assertTrue(s, s.contains("Servlet.class"));
    }
}
