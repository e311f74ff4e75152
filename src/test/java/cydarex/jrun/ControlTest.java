/*
 * Runs the server and its -status, -stop and -restart commands as separate JVMs on a fresh copy of
 * the installation, checking only exit codes. The tests expect -status to return 8 for a stopped
 * server and 7 for a running one, and the server itself to exit with 0 after -stop or 5 after
 * -restart. startServer launches the server and polls -status until it reports running.
 */
package cydarex.jrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** -status, -stop and -restart, each run as a user runs it against a server in another JVM. */
public class ControlTest {

    /**
     * Puts unnamed.JRun as the main class ahead of the given arguments.
     */
    static Process java(File dir, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "unnamed.JRun";
        System.arraycopy(args, 0, all, 1, args.length);
        return javaMain(dir, all);
    }

    /** Runs a main class with its arguments in a JVM of its own, in <var>dir</var>. */
    static Process javaMain(File dir, String... args) throws Exception {
        // The child uses the same java executable and class path as the test JVM, and exports
        // sun.net.smtp to unnamed modules.
        String[] cmd = new String[5];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "--add-exports";
        cmd[2] = "java.base/sun.net.smtp=ALL-UNNAMED";
        cmd[3] = "-cp";
        cmd[4] = System.getProperty("java.class.path");
        String[] all = new String[cmd.length + args.length];
        System.arraycopy(cmd, 0, all, 0, cmd.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        // Output and errors go to one log in dir named from args[1] with non-word characters
        // stripped, so -status writes out-status.log; args needs at least two entries, and runs
        // sharing an args[1] overwrite the same file.
        return new ProcessBuilder(all).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out-" + args[1].replaceAll("\\W", "") + ".log")).start();
    }

    static int run(File dir, String... args) throws Exception {
        Process p = java(dir, args);
        // The child gets 60 seconds; if it has not ended the assertion fails before exitValue is
        // read.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /** Starts a copy of the shipped server and waits until -status finds it running. */
    static Process startServer(TestServer copy) throws Exception {
        Process server = java(copy.root, "servers/default", "license.class=cydarex.jrun.TestLicense");
        // Polls up to 60 times, 500 ms apart; if the server never reports 7 the loop just ends and
        // the test's own assertions then fail.
        for (int i = 0; i < 60 && run(copy.root, "-status", "servers/default") != 7; i++) Thread.sleep(500);
        return server;
    }

    @Test
    public void statusTellsARunningServerFromAStoppedOne() throws Exception {
        TestServer copy = new TestServer();
        assertEquals(8, run(copy.root, "-status", "servers/default"));
        Process server = startServer(copy);
        try {
            assertEquals(7, run(copy.root, "-status", "servers/default"));
        } finally {
            // The server is killed in finally so a failed assertion does not leave it running.
            server.destroyForcibly();
        }
    }

    @Test
    public void stopEndsTheServer() throws Exception {
        TestServer copy = new TestServer();
        Process server = startServer(copy);
        assertEquals(0, run(copy.root, "-stop", "servers/default"));
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        // A stopped server exits with 0, unlike the 5 it returns after -restart.
        assertEquals(0, server.exitValue());
        assertEquals(8, run(copy.root, "-status", "servers/default"));
    }

    @Test
    public void restartEndsTheServerWithTheRestartStatus() throws Exception {
        TestServer copy = new TestServer();
        Process server = startServer(copy);
        assertEquals(0, run(copy.root, "-restart", "servers/default"));
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        assertEquals(5, server.exitValue());
    }
}
