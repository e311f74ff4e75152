/*
 * Drives servlets through the proxy service the way a page server would, with each passed value
 * encoded as WDDX. The class-level setup compiles the Changer servlet, maps it beside the
 * CFServletInvoker, enables the proxy service on a free loopback port and starts one server that
 * both tests share. call writes one framed request block over a raw socket, then reads tagged
 * replies until the end tag, collecting body bytes and decoding the returned values into a map.
 */
package cydarex.jrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydarex.util.SimpleRecordSet;
import com.cydarex.wddx.WddxDeserializer;
import com.cydarex.wddx.WddxSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/** Servlets called from a page server over the proxy protocol, with WDDX-encoded values. */
public class CfxTest {
    /**
     * One server, started in start and stopped in stop, serves every test of the class.
     */
    static TestServer server;
    static int proxyPort;
    static final String PREFIX = "com.cydarex.cfx.";

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        TestServer.compile(new File(server.app(), "WEB-INF/classes"), new File("src/test/resources/webapp/Changer.java"));
        // web.xml maps the names cfx and changer; the request built in call sends cfx and then
        // names changer as its JRUN_TARGET.
        Files.write(new File(server.app(), "WEB-INF/web.xml").toPath(), ("<web-app>"
                + "<servlet><servlet-name>cfx</servlet-name><servlet-class>com.cydarex.jrun.cfx.CFServletInvoker</servlet-class></servlet>"
                + "<servlet><servlet-name>changer</servlet-name><servlet-class>Changer</servlet-class></servlet></web-app>").getBytes());
        proxyPort = TestServer.freePort();
        // The configuration must be appended before server.start, since the services list is read
        // at startup; adding proxy there, with its class and loopback endpoint, is what opens
        // proxyPort.
        server.append("jrun.services=license,logger,control,web,proxy\nproxy.class=cydarex.jrun.jrpp.ProxyService\n"
                + "proxy.endpoint.main.bindaddress=127.0.0.1\nproxy.endpoint.main.port=" + proxyPort
                + "\nproxy.endpoint.main.timeout=300\n");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Writes a big-endian int length and then each char as one byte, so a string arrives intact
     * only when every char fits in one byte; the length then equals the byte count.
     */
    static void string(DataOutputStream out, String s) throws Exception {
        out.writeInt(s.length());
        out.writeBytes(s);
    }

    /**
     * Reads the int length, then blocks in readFully until that many bytes arrive or the stream
     * ends.
     */
    static String string(DataInputStream in) throws Exception {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b);
    }

    /**
     * Serializes a value to its WDDX text in memory; it serves both the values sent to the server
     * and the local round trip test.
     */
    static String wddx(Object value) throws Exception {
        StringWriter w = new StringWriter();
        new WddxSerializer().serialize(value, w);
        return w.toString();
    }

    /** Sends a request as the page server does; returns the body and fills in the attributes sent back. */
    static String call(Map<String, Object> values, Map<String, Object> back) throws Exception {
        try (Socket s = new Socket("127.0.0.1", proxyPort)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // The request is built in a separate buffer first because the frame on the socket
            // needs the block's size ahead of its bytes.
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(block);
            b.writeInt(22); string(b, "GET");
            b.writeInt(23); string(b, "/");
            b.writeInt(26); string(b, "HTTP/1.0");
            b.writeInt(30); string(b, "cfx");
            b.writeInt(32); string(b, "JRUN_TARGET"); string(b, "changer");
            // Each value goes as tag 18, its name under PREFIX and its WDDX text; with a TreeMap
            // the entries go in key order.
            for (Map.Entry<String, Object> e : values.entrySet()) {
                b.writeInt(18); string(b, PREFIX + e.getKey()); string(b, wddx(e.getValue()));
            }
            // The block ends with tag 31, and the whole block is then framed as tag 31, its byte
            // count and the block itself.
            b.writeInt(31);
            out.writeInt(31);
            out.writeInt(block.size());
            block.writeTo(out);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            StringBuffer body = new StringBuffer();
            // Loops until tag 9; any tag not handled below fails the call with an
            // IllegalStateException.
            for (int cmd; (cmd = in.readInt()) != 9; ) {
                // Tags 6 and 37 are read and dropped, 8 appends a length-prefixed chunk to the
                // body, 15 is answered with 16 and 0, 3 and 4 are answered with 0, and 18 carries
                // a returned value.
                if (cmd == 6) { in.readInt(); string(in); }
                else if (cmd == 37) { string(in); string(in); }
                else if (cmd == 8) { byte[] d = new byte[in.readInt()]; in.readFully(d); body.append(new String(d)); }
                else if (cmd == 15) { in.readInt(); out.writeInt(16); out.writeInt(0); out.flush(); }
                else if (cmd == 3 || cmd == 4) { string(in); out.writeInt(0); out.flush(); }
                else if (cmd == 18) {
                    String name = string(in);
                    // The returned name still carries PREFIX, which is cut off so keys in back
                    // match those in values; for example com.cydarex.cfx.s becomes s.
                    back.put(name.substring(PREFIX.length()),
                            new WddxDeserializer(null).deserialize(new InputSource(new StringReader(string(in)))));
                }
                else throw new IllegalStateException("command " + cmd);
            }
            return body.toString();
        }
    }

    @Test
    public void theTargetSeesTheValuesAndOnlyChangedOnesComeBack() throws Exception {
        Hashtable st = new Hashtable();
        st.put("k", "v");
        SimpleRecordSet rs = new SimpleRecordSet();
        rs.addColumn("name");
        rs.addRows(1);
        rs.setField(0, 0, "first");
        // TreeMap sorts the keys, which fixes both the send order and the key list that back
        // prints.
        Map<String, Object> values = new TreeMap<>();
        values.put("s", "text");
        values.put("n", Double.valueOf(2));
        values.put("st", st);
        values.put("rs", rs);
        values.put("u", "same");
        values.put("b", Boolean.TRUE);
        Hashtable nest = new Hashtable();
        nest.put("in", new Vector(java.util.List.of("x")));
        values.put("nest", nest);
        Map<String, Object> back = new TreeMap<>();
        String body = call(values, back);
        assertEquals("s=text n=2.0 st={k=v} rs=[name][[first]] u=same b=true", body);
        // u, sent as same, is the only key absent from back: values that come back changed are
        // returned and the unchanged one is not.
        assertEquals("[b, n, nest, rs, s, st]", back.keySet().toString());
        // The Vector holding x comes back with y added, so changes inside nested structures are
        // returned too.
        assertEquals("[x, y]", ((Hashtable) back.get("nest")).get("in").toString());
        assertEquals("text!", back.get("s"));
        // The number goes in as 2 and comes back as 3, still a Double.
        assertEquals(Double.valueOf(3), back.get("n"));
        assertEquals("v", ((Hashtable) back.get("st")).get("k"));
        assertEquals("yes", ((Hashtable) back.get("st")).get("added"));
        assertEquals("[name][[changed]]", back.get("rs").toString());
        assertEquals(Boolean.FALSE, back.get("b"));
    }

    @Test
    public void datesAndArraysRoundTrip() throws Exception {
        Vector v = new Vector();
        v.addElement("a");
        v.addElement(Double.valueOf(1));
        Date d = new Date(1000000000000L);
        // Needs no server: each value is serialized and deserialized locally and must equal the
        // original, the Vector being compared element by element.
        for (Object o : new Object[] {v, d}) {
            assertEquals(o, new WddxDeserializer(null).deserialize(new InputSource(new StringReader(wddx(o)))));
        }
    }
}
