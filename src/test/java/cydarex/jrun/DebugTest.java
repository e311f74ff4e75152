/*
 * Runs one server in debug mode with a sniffer service relaying a free port to the web port, and
 * checks two things. The Frames servlet must report its own execution frame while it runs, and
 * that frame must be popped once the response is sent. The sniffer must forward an exchange and
 * log both directions with their content. Frames is compiled and the sniffer configured before the
 * server starts, since both are read at startup.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.debug.ServletExecutionStack;
import cydarex.jrun.naming.GlobalNameSpace;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The debug service's execution stack, and the sniffer in front of the web port. */
public class DebugTest {
    static TestServer server;
    static int sniffer;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        TestServer.compile(new File(server.app(), "WEB-INF/classes"), new File("src/test/resources/webapp/Frames.java"));
        sniffer = TestServer.freePort();
        // The sniffer logs at info with logcontent on, which puts the relayed request and response
        // lines and their content in the event log.
        server.append("jrun.services=license,logger,control,web,sniffer\n"
                + "sniffer.class=cydarex.jrun.http.Sniffer\nsniffer.port=" + sniffer + "\n"
                + "sniffer.target.host=127.0.0.1\nsniffer.target.port=" + server.port + "\n"
                + "sniffer.loglevel=info\nsniffer.logcontent=true\n");
        server.start("-debug");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void theStackHoldsTheFrameWhileTheServletRuns() throws Exception {
        String first = server.get("/servlet/Frames");
        // A request without the debug parameter finds no frame, and it also opens the session
        // whose cookie is reused next.
        assertTrue(first, body(first).endsWith(" no frame"));
        // The dotall regex keeps only the jrunsessionid=value pair, ending at the first semicolon
        // or line break.
        String cookie = first.replaceAll("(?s).*Set-Cookie: (jrunsessionid=[^;\r\n]*).*", "$1");
        // cfasdebugsessionid=1 with the session cookie asks for frames; the body must then list
        // the frame's form, request, session and cookie values.
        String response = server.request("GET", "/servlet/Frames?cfasdebugsessionid=1&field=f1",
                "Cookie: " + cookie + "\r\n", null);
        String text = body(response);
        assertTrue(text, text.contains(" form.field=f1") && text.contains(" request.attr=a1")
                && text.contains(" session.sv=s1") && text.contains(" cookie." + cookie));
        assertTrue(text, text.contains(" servlet:0 "));
        // The body starts with the thread name, up to the first space, which names that thread's
        // entry under /threads in the global name space.
        Object thread = GlobalNameSpace.getNameSpace().resolveName("/threads/" + text.substring(0, text.indexOf(' ')));
        ServletExecutionStack stack = (ServletExecutionStack) ((NameSpace) thread).resolveName(ServletExecutionStack.ATTRIBUTE);
        // The invoker's own frame is popped just after the response is sent.
        for (int i = 0; i < 20 && stack.getFrames().length > 0; i++) Thread.sleep(100);
        // Polls up to 20 times, 100 ms apart, before asserting the stack is empty.
        assertEquals(0, stack.getFrames().length);
    }

    @Test
    public void theSnifferRelaysAndLogsTheExchange() throws Exception {
        // A connection that sends only a request line and closes must not break the sniffer; the
        // later check that the log holds no NullPointerException covers this.
        try (Socket early = new Socket("127.0.0.1", sniffer)) {
            early.getOutputStream().write("GET / HTTP/1.0\r\n".getBytes());
        }
        String response;
        try (Socket s = new Socket("127.0.0.1", sniffer)) {
            // a request without a body, though it asks to close, is relayed at once
            s.setSoTimeout(5000);
            s.getOutputStream().write("GET /index.html HTTP/1.0\r\nConnection: close\r\n\r\n".getBytes());
            response = new String(s.getInputStream().readAllBytes());
        }
        assertTrue(response, response.startsWith("HTTP/1.0 200") && body(response).contains("The server is running"));
        File log = new File(server.serverDir, "logs/default-event.log");
        String text = "";
        // The log is written after the response, so it is reread every 100 ms, up to 30 times,
        // until the status line appears.
        for (int i = 0; i < 30 && !text.contains("HTTP/1.0 200 OK"); i++) {
            Thread.sleep(100);
            text = new String(Files.readAllBytes(log.toPath()));
        }
        assertTrue(text, text.contains("--> GET /index.html HTTP/1.0") && text.contains("<-- HTTP/1.0 200 OK"));
        assertTrue(text, text.contains("3C 68 74 6D 6C 3E") && !text.contains("NullPointerException"));
    }
}
