/*
 * Runs the WarDeploy and EarDeploy tools as separate JVMs from the installation root, then starts
 * or restarts the server to check that deployed applications answer at their context paths and
 * removed ones no longer do. Archives are built on the fly by zip from a shop application copied
 * from test resources, whose index.html carries a version string that tells deployments apart. The
 * tools change local.properties and the deploy directory, which the server reads only at startup,
 * so each change is checked after a start or restart. Each test creates its own server, stopped
 * after it.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/** WarDeploy and EarDeploy run as a user runs them, from the installation's root. */
public class DeployTest {
    TestServer server;

    @After
    public void stop() throws Exception {
        // Null when a test failed before creating its server.
        if (server != null) server.stop();
    }

    /** Zips <var>dir</var> into <var>zip</var>, with the extra entries given as name, bytes. */
    static File zip(File dir, File zip, Object... extra) throws IOException {
        // With a null dir the stream is empty and only the extra entries are written; both the zip
        // and the walk stream are closed on exit.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             Stream<Path> paths = dir == null ? Stream.empty() : Files.walk(dir.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Directories get no entries of their own; each file's entry name is its path
                // relative to dir with forward slashes, so the names are the same on any platform.
                if (Files.isDirectory(p)) continue;
                out.putNextEntry(new ZipEntry(dir.toPath().relativize(p).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(p));
            }
            // extra is read in pairs, a String name then its bytes; for example
            // "META-INF/ejb-jar.xml" followed by its bytes gives one entry.
            for (int i = 0; i < extra.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) extra[i]));
                out.write((byte[]) extra[i + 1]);
            }
        }
        return zip;
    }

    int tool(String tool, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "cydarex.jrun.tools." + tool;
        System.arraycopy(args, 0, all, 1, args.length);
        // The tool runs in the installation root and its output lands there in out-<first
        // argument>.log, e.g. out-h.log for EarDeploy -h; waitFor has no timeout here.
        Process p = ControlTest.javaMain(server.root, all);
        p.waitFor();
        return p.exitValue();
    }

    String[] warArgs(String action, File war) {
        // The webapp's files go to serverDir/shop, and it is mapped at /shop under the name shop
        // in server default.
        return new String[] {action, "deploy.war.path=" + war, "deploy.server.name=default", "deploy.webapp.name=shop",
            "deploy.context.path=/shop", "deploy.webapp.rootdir=" + server.serverDir + "/shop", "deploy.jrun.rootdir=" + server.root};
    }

    void restart() throws Exception {
        // The server reads local.properties only when starting, so each redeploy or removal needs
        // a stop and start to take effect.
        server.stop();
        server.start();
    }

    File shopWar(String version) throws Exception {
        // Returns a directory, not an archive: callers zip it into a war or deploy it expanded.
        File dir = Files.createTempDirectory("shop").toFile();
        TestServer.copy(new File("src/test/resources/shop").toPath(), dir.toPath());
        // The version string in index.html is what the tests read back to tell which deployment is
        // live.
        Files.write(new File(dir, "index.html").toPath(), ("shop " + version + "\n").getBytes());
        TestServer.compile(new File(dir, "WEB-INF/classes"), new File("src/test/resources/webapp/Probe.java"));
        return dir;
    }

    @Test
    public void deploysRedeploysAndRemovesAWarFile() throws Exception {
        server = new TestServer();
        // removing what was never deployed, with no servlet.webapps yet, does no harm
        assertEquals(0, tool("WarDeploy", "-remove", "deploy.server.name=default", "deploy.webapp.name=shop",
                "deploy.jrun.rootdir=" + server.root));
        File war = zip(shopWar("v1"), new File(server.root, "shop.war"));
        assertEquals(0, tool("WarDeploy", warArgs("-deploy", war)));
        String props = new String(Files.readAllBytes(new File(server.serverDir, "local.properties").toPath()));
        // Deploying writes the mapping, class, root directory and webapps list into
        // local.properties.
        assertTrue(props, props.contains("webapp.mapping./shop=shop") && props.contains("shop.class={webapp.service-class}")
                && props.contains("shop.rootdir=") && props.contains("servlet.webapps="));
        server.start();
        assertEquals("shop v1\n", body(server.get("/shop/")));
        assertTrue(body(server.get("/shop/servlet/Probe?x=3")).contains("path=/servlet/Probe"));
        // The new version goes in a second archive, shop2.war, so v1's file is left in place.
        assertEquals(0, tool("WarDeploy", warArgs("-redeploy", zip(shopWar("v2"), new File(server.root, "shop2.war")))));
        restart();
        assertEquals("shop v2\n", body(server.get("/shop/")));
        assertEquals(0, tool("WarDeploy", "-remove", "deploy.server.name=default", "deploy.webapp.name=shop",
                "deploy.jrun.rootdir=" + server.root));
        // After -remove the /shop mapping must be gone from local.properties.
        assertFalse(new String(Files.readAllBytes(new File(server.serverDir, "local.properties").toPath())).contains("./shop=shop"));
        restart();
        assertFalse(body(server.get("/shop/")).contains("shop v2"));
    }

    @Test
    public void deploysAnExpandedDirectory() throws Exception {
        server = new TestServer();
        assertEquals(0, tool("WarDeploy", warArgs("-deploy", shopWar("dir"))));
        server.start();
        assertEquals("shop dir\n", body(server.get("/shop/")));
    }

    @Test
    public void deploysAnEarWithAWebModuleAndAnEjbJar() throws Exception {
        server = new TestServer();
        byte[] app = ("<application><display-name>store</display-name><module><web><web-uri>shop.war</web-uri>"
                + "<context-root>store</context-root></web></module><module><ejb>beans.jar</ejb></module></application>").getBytes();
        // A jar holding only an ejb-jar.xml is enough for EarDeploy to copy it into the deploy
        // directory.
        File beans = zip(null, new File(server.root, "beans.jar"), "META-INF/ejb-jar.xml", "<ejb-jar/>".getBytes());
        File ear = zip(null, new File(server.root, "store.ear"), "META-INF/application.xml", app,
                "shop.war", Files.readAllBytes(zip(shopWar("ear"), new File(server.root, "s.war")).toPath()),
                "beans.jar", Files.readAllBytes(beans.toPath()));
        assertEquals(0, tool("EarDeploy", "-j", server.root.getPath(), "-s", "default", "-d", ear.getPath()));
        assertTrue(new File(server.serverDir, "deploy/beans.jar").exists());
        // the same application as an expanded directory, at another context root
        File expanded = new File(server.root, "store2");
        new File(expanded, "META-INF").mkdirs();
        // Replacing >store< changes both display-name and context-root to store2, so the expanded
        // copy deploys beside the first as a distinct application.
        Files.write(new File(expanded, "META-INF/application.xml").toPath(), new String(app).replace(">store<", ">store2<").getBytes());
        Files.copy(new File(server.root, "s.war").toPath(), new File(expanded, "shop.war").toPath());
        Files.copy(beans.toPath(), new File(expanded, "beans.jar").toPath());
        assertEquals(0, tool("EarDeploy", "-j", server.root.getPath(), "-s", "default", "-d", expanded.getPath()));
        server.start();
        assertEquals("shop ear\n", body(server.get("/store/")));
        assertEquals("shop ear\n", body(server.get("/store2/")));
        // -h prints usage, listing the -d, --deploy option, to out-h.log and exits with 0; a
        // missing archive exits with 1.
        assertEquals(0, tool("EarDeploy", "-h"));
        assertTrue(new String(Files.readAllBytes(new File(server.root, "out-h.log").toPath()))
                .contains("-d, --deploy"));
        assertEquals(1, tool("EarDeploy", "-j", server.root.getPath(), "-s", "default", "-d", "missing.ear"));
        // removing the application leaves its EJB jar out of the deploy directory
        new File(server.serverDir, "deploy/beans.jar").delete();
        tool("EarDeploy", "-j", server.root.getPath(), "-s", "default", "-x", expanded.getPath());
        assertFalse(new File(server.serverDir, "deploy/beans.jar").exists());
    }
}
