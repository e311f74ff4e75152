package cydarex.jrun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import unnamed.JRun;

/**
 * A copy of the shipped installation (lib/ and servers/default) in a temporary
 * folder, on a free loopback port, started through unnamed.JRun.main with the
 * test licence; the exit codes the program asks for are recorded, not carried out.
 */
public class TestServer {
    public static final List<Integer> exits = new Vector<>();

    static {
        JRun.setExitHandler(code -> exits.add(code));
    }

    public final File root;
    public final File serverDir;
    public final int port;
    public final int controlPort;

    public TestServer() throws IOException {
        root = Files.createTempDirectory("jrun").toFile();
        copy(new File("lib").toPath(), new File(root, "lib").toPath());
        serverDir = new File(root, "servers/default");
        copy(new File("servers/default").toPath(), serverDir.toPath());
        port = freePort();
        controlPort = freePort();
        append("web.endpoint.main.port=" + port + "\ncontrol.endpoint.main.port=" + controlPort);
    }

    private static int next = 20000 + new java.util.Random().nextInt(10000);

    /**
     * A free port below the range the system hands out to outgoing connections, so that no
     * client socket takes it between the choice and a restart of the server.
     */
    static synchronized int freePort() throws IOException {
        for (int i = 0; i < 1000; i++) {
            int p = next++;
            if (next >= 32000) next = 20000;
            try (ServerSocket s = new ServerSocket(p)) {
                return p;
            } catch (IOException e) {
                // taken: try the next
            }
        }
        throw new IOException("no free port");
    }

    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Adds settings to the server's local.properties. */
    public void append(String properties) throws IOException {
        try (FileWriter w = new FileWriter(new File(serverDir, "local.properties"), true)) {
            w.write("\n" + properties + "\n");
        }
    }

    public File app() {
        return new File(serverDir, "default-app");
    }

    /** Compiles the sources against the class path of this JVM into <var>dir</var>. */
    public static void compile(File dir, File... sources) {
        dir.mkdirs();
        String[] args = new String[sources.length + 5];
        args[0] = "-nowarn";
        args[1] = "-cp";
        args[2] = System.getProperty("java.class.path");
        args[3] = "-d";
        args[4] = dir.getPath();
        for (int i = 0; i < sources.length; i++) args[i + 5] = sources[i].getPath();
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0)
            throw new IllegalStateException("compile failed");
    }

    public void start(String... settings) {
        String[] args = new String[settings.length + 2];
        args[0] = serverDir.getPath();
        args[1] = "license.class=cydarex.jrun.TestLicense";
        System.arraycopy(settings, 0, args, 2, settings.length);
        exits.clear();
        try {
            JRun.main(args);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!exits.isEmpty()) throw new IllegalStateException("server exited with " + exits);
    }

    /** Destroys the running server's services, as a restart does. */
    public void stop() throws InterruptedException {
        JRun.restart();
        // A listening socket closed while a thread waits in accept is let go a moment later.
        for (int p : new int[] {port, controlPort}) {
            for (int i = 0; i < 50; i++) {
                try (ServerSocket s = new ServerSocket(p)) {
                    break;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
        }
    }

    /** Sends a request and returns the whole response, status line first. */
    public String request(String method, String path, String headers, String body) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            String head = method + " " + path + " HTTP/1.0\r\n" + (headers == null ? "" : headers)
                    + (body == null ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n";
            out.write((head + (body == null ? "" : body)).getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) all.write(buf, 0, n);
            return all.toString("ISO-8859-1");
        }
    }

    public String get(String path) throws IOException {
        return request("GET", path, null, null);
    }

    /** The body of a response. */
    public static String body(String response) {
        int i = response.indexOf("\r\n\r\n");
        return i == -1 ? "" : response.substring(i + 4);
    }
}
