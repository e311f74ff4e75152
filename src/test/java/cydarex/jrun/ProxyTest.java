package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The proxy service of the engine, the connector servlet in a front end, and the Zeus endpoint. */
public class ProxyTest {
    /**
     * engine runs inside this JVM, and front runs in frontProcess.
     */
    static TestServer engine, front;
    static int proxyPort, zeusPort;
    static Process frontProcess;
    /**
     * Accepts connections and closes each at once, so a connector aimed at it gets no reply.
     */
    static ServerSocket gone;

    @BeforeClass
    public static void start() throws Exception {
        engine = new TestServer();
        TestServer.compile(new File(engine.app(), "WEB-INF/classes"), new File("src/test/resources/webapp/Echo.java"));
        proxyPort = TestServer.freePort();
        zeusPort = TestServer.freePort();
        // The proxy's timeout of 2 is what the first test outwaits with its 3.5 second sleep.
        engine.append("jrun.services=license,logger,control,web,proxy,zeus\n"
                + "proxy.class=cydarex.jrun.jrpp.ProxyService\nproxy.endpoint.main.bindaddress=127.0.0.1\n"
                + "proxy.endpoint.main.port=" + proxyPort + "\nproxy.endpoint.main.timeout=2\n"
                + "zeus.class=cydarex.jrun.zeus.ZeusService\nzeus.endpoint.main.bindaddress=127.0.0.1\n"
                + "zeus.endpoint.main.port=" + zeusPort + "\nzeus.endpoint.main.timeout=300\n");
        engine.start();
        // the front end: another server whose default web app sends everything to the engine, and
        // /gone/ to an engine that drops each connection
        gone = new ServerSocket(TestServer.freePort());
        // The loop ends only when accept throws, which happens once stop closes gone.
        Thread dropper = new Thread(() -> {
            while (true) {
                try {
                    gone.accept().close();
                } catch (java.io.IOException e) {
                    return;
                }
            }
        });
        // As a daemon, the thread cannot keep the test JVM running.
        dropper.setDaemon(true);
        dropper.start();
        front = new TestServer();
        Files.write(new File(front.app(), "WEB-INF/web.xml").toPath(), ("<web-app><servlet><servlet-name>connector</servlet-name>"
                + "<servlet-class>cydarex.jrun.connector.JRunConnector</servlet-class>"
                + "<init-param><param-name>proxyhost</param-name><param-value>127.0.0.1</param-value></init-param>"
                + "<init-param><param-name>proxyport</param-name><param-value>" + proxyPort + "</param-value></init-param>"
                + "</servlet><servlet-mapping><servlet-name>connector</servlet-name><url-pattern>/</url-pattern>"
                + "</servlet-mapping><servlet><servlet-name>gone</servlet-name>"
                + "<servlet-class>cydarex.jrun.connector.JRunConnector</servlet-class>"
                + "<init-param><param-name>proxyhost</param-name><param-value>127.0.0.1</param-value></init-param>"
                + "<init-param><param-name>proxyport</param-name><param-value>" + gone.getLocalPort() + "</param-value></init-param>"
                + "</servlet><servlet-mapping><servlet-name>gone</servlet-name><url-pattern>/gone/*</url-pattern>"
                + "</servlet-mapping></web-app>").getBytes());
        // The front end's own /servlet mapping is sent to the connector as well, so /servlet/Echo
        // reaches the engine.
        front.append("webapp.servlet-mapping./servlet=connector\n");
        frontProcess = ControlTest.java(front.root, "servers/default", "license.class=cydarex.jrun.TestLicense");
        // Waits up to 100 × 200 ms, about 20 seconds, for the front process to listen; an
        // IOException means it is not listening yet.
        for (int i = 0; i < 100; i++) {
            try {
                front.get("/");
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        frontProcess.destroyForcibly();
        frontProcess.waitFor(30, TimeUnit.SECONDS);
        engine.stop();
        gone.close();
    }

    @Test
    public void getAndPostThroughTheConnectorReachTheEnginesServlet() throws Exception {
        String get = front.request("GET", "/servlet/Echo?x=1&created=y", "X-Test: hello\r\n", null);
        // The engine's status, exactly one status line, and Echo's reply header must all come back
        // through the connector unchanged.
        assertTrue(get, get.startsWith("HTTP/1.0 201") && !get.substring(1).contains("HTTP/1.0") && get.contains("X-Reply: yes"));
        // The engine sees the client address the front end received, 127.0.0.1.
        assertEquals("GET uri=/servlet/Echo info=null query=x=1&created=y x=1 header=hello addr=127.0.0.1", body(get));
        for (int i = 0; i < 3; i++) {
            String post = front.request("POST", "/servlet/Echo", "Content-Type: application/x-www-form-urlencoded\r\n", "x=" + i);
            assertEquals("POST uri=/servlet/Echo info=null query=null x=" + i + " header=null addr=127.0.0.1", body(post));
        }
        // the engine's idle timeout has closed the connector's pooled connections
        Thread.sleep(3500);
        // The pooled connections were closed by the engine, so this request proves the connector
        // opens new ones.
        assertTrue(body(front.get("/servlet/Echo?x=4")).startsWith("GET uri=/servlet/Echo info=null query=x=4 x=4 "));
    }

    @Test
    public void anEngineThatDropsTheConnectionGivesAnError() throws Exception {
        // A dropped connection must turn into a 500 from the front end, not a hang.
        assertTrue(front.get("/gone/x").startsWith("HTTP/1.0 500"));
    }

    @Test
    public void thePropertyServletMappingsAnswersTheEnginesMappings() throws Exception {
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // Writes an int, then the length and bytes of the property name.
            out.writeInt(13);
            out.writeInt("servlet-mappings".length());
            out.writeBytes("servlet-mappings");
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The reply is an int, then a length and that many bytes of text, which must list the
            // engine's / mapping.
            assertEquals(14, in.readInt());
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            assertTrue(new String(text), new String(text).contains("/=default"));
        }
    }

    @Test
    public void aZeusRequestIsServedWithTheValuesSent() throws Exception {
        try (Socket s = new Socket("127.0.0.1", zeusPort)) {
            // A blank line ends the block of name=value lines; the HTTP_ prefix carries the X-Test
            // header and REMOTE_ADDR the client address.
            s.getOutputStream().write(("REQUEST_METHOD=GET\nSCRIPT_NAME=/servlet/Echo\nQUERY_STRING=x=5\n"
                    + "SERVER_PROTOCOL=HTTP/1.0\nSERVER_NAME=zeus\nSERVER_PORT=80\nREMOTE_ADDR=10.0.0.9\n"
                    + "HTTP_X_TEST=from-zeus\n\n").getBytes());
            // Reads until the engine closes the connection.
            String response = new String(s.getInputStream().readAllBytes());
            // Accepts either a response with headers before a body, or plain text that ends with
            // Echo's line.
            assertTrue(response, body(response).equals("GET uri=/servlet/Echo info=null query=x=5 x=5 header=from-zeus addr=10.0.0.9")
                    || response.endsWith("GET uri=/servlet/Echo info=null query=x=5 x=5 header=from-zeus addr=10.0.0.9"));
        }
    }
}
