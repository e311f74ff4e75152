/*
 * Writes three JSP pages and a web.xml that declares each page as a servlet by jsp-file and maps
 * it to a path. It then starts a server with the page translator as a web app service. The tests
 * request the translated pages, edit one page on disk and request it again, and call the static
 * translate method directly on a snippet.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** web.xml servlets declared by a page, translated and compiled by the page translator service. */
public class PageTranslatorTest {
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        // The page imports Locale, sets text/plain, upper-cases the name parameter and prints the
        // loop index three times. So /hello?name=x must answer Hello "X", a newline, then 0,1,2,.
        Files.write(new File(server.app(), "hello.jsp").toPath(), ("<%@ page import=\"java.util.Locale\" contentType=\"text/plain\" %>"
                + "Hello \"<%= request.getParameter(\"name\").toUpperCase(Locale.ROOT) %>\"\n<% for (int i = 0; i < 3; i++) { %>"
                + "<%= i %>,<% } %>").getBytes());
        Files.write(new File(server.app(), "changing.jsp").toPath(), "old text".getBytes());
        // Assigning a string to an int cannot compile, and the log is expected to carry the
        // compiler's incompatible types message.
        Files.write(new File(server.app(), "broken.jsp").toPath(), "<% int x = \"not a number\"; %>".getBytes());
        Files.write(new File(server.app(), "WEB-INF/web.xml").toPath(), ("<web-app>"
                + "<servlet><servlet-name>hello</servlet-name><jsp-file>/hello.jsp</jsp-file></servlet>"
                + "<servlet><servlet-name>broken</servlet-name><jsp-file>/broken.jsp</jsp-file></servlet>"
                + "<servlet><servlet-name>changing</servlet-name><jsp-file>/changing.jsp</jsp-file></servlet>"
                + "<servlet-mapping><servlet-name>changing</servlet-name><url-pattern>/changing</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>broken</servlet-name><url-pattern>/broken</url-pattern></servlet-mapping>"
                + "</web-app>").getBytes());
        // The service named jsp is listed among the web app services and is registered under the
        // PageTranslator key.
        server.append("webapp.services=scheduler,session,jsp\nwebapp.PageTranslator=jsp\n"
                + "jsp.class=cydarex.jrun.PageTranslatorService\n");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void servesTheTranslatedPage() throws Exception {
        String response = server.get("/hello?name=x");
        assertTrue(response, response.startsWith("HTTP/1.0 200") && response.contains("Content-Type: text/plain"));
        assertEquals("Hello \"X\"\n0,1,2,", body(response));
    }

    @Test
    public void aPageChangedAfterItWasServedAnswersWithTheNewText() throws Exception {
        assertEquals("old text", body(server.get("/changing")));
        File page = new File(server.app(), "changing.jsp");
        Files.write(page.toPath(), "new text".getBytes());
        // Moving the modification time two seconds ahead makes it differ from the time recorded
        // when the page was first translated.
        page.setLastModified(System.currentTimeMillis() + 2000);
        Thread.sleep(1500);
        assertEquals("new text", body(server.get("/changing")));
    }

    @Test
    public void aPageThatDoesNotCompileAnswersAnErrorAndTheRestRunsOn() throws Exception {
        String response = server.get("/broken");
        // Any 4xx or 5xx answer is accepted, because only the failure and the log entry are
        // checked.
        assertTrue(response, response.startsWith("HTTP/1.0 4") || response.startsWith("HTTP/1.0 5"));
        String log = new String(Files.readAllBytes(new File(server.serverDir, "logs/default-event.log").toPath()));
        assertTrue(log, log.contains("/broken.jsp") && log.contains("incompatible types"));
        // A broken page must leave the other translated pages working.
        assertTrue(server.get("/hello?name=y").startsWith("HTTP/1.0 200"));
    }

    @Test
    public void textWithQuotesAndNewLinesAndExpressionsInsideText() {
        // The input holds a space, quoted b, a backslash, CR LF, an expression, and then c. The
        // text is expected to be escaped into one print call, the expression printed as is, and
        // the trailing text printed in a third call.
        String source = PageTranslatorService.translate("jrun__t", "a \"b\"\\\r\n<%= 1 + 1 %>c");
        assertTrue(source, source.contains("out.print(\"a \\\"b\\\"\\\\\\r\\n\");\n    out.print(1 + 1);\n    out.print(\"c\");"));
    }
}
