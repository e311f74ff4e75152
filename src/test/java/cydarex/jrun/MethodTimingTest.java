/*
 * Tests method timing of servlet classes. A servlet built as bytecode with ASM and a Probe servlet
 * compiled from source are put in the web app and named in timing properties before the server
 * starts. The tests then read the timing logger's lines in the event log, or the statistics table
 * that JRunStats writes into a page. A fourth case chains every text/html response through
 * JRunStats by MIME type. Each test starts its own server, stopped afterwards.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Method timing of servlet classes, and the statistics servlet. */
public class MethodTimingTest implements Opcodes {
    TestServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
    }

    /**
     * A servlet class of version 49, with no StackMapTable, as the interceptor reads them: its
     * service prints "timed ", calls work() twice in a row, then includes the statistics; it has
     * a static method too.
     */
    static byte[] timedServlet() {
        // COMPUTE_MAXS fills in stack and local sizes, which is why every visitMaxs passes 0, 0;
        // no frames are computed, which version 49 classes do not need.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // V1_5 gives the class version 49.
        cw.visit(V1_5, ACC_PUBLIC, "Timed", null, "javax/servlet/http/HttpServlet", null);
        MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, "javax/servlet/http/HttpServlet", "<init>", "()V", false);
        init.visitInsn(RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        MethodVisitor work = cw.visitMethod(ACC_PUBLIC, "work", "()V", null, null);
        // work sleeps 20 ms, so each timed call takes measurable time.
        work.visitLdcInsn(Long.valueOf(20));
        work.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "sleep", "(J)V", false);
        work.visitInsn(RETURN);
        work.visitMaxs(0, 0);
        work.visitEnd();
        MethodVisitor none = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "none", "()V", null, null);
        none.visitInsn(RETURN);
        none.visitMaxs(0, 0);
        none.visitEnd();
        MethodVisitor m = cw.visitMethod(ACC_PUBLIC, "service",
                "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", null,
                new String[] {"javax/servlet/ServletException", "java/io/IOException"});
        m.visitVarInsn(ALOAD, 2);
        m.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletResponse", "getWriter", "()Ljava/io/PrintWriter;", true);
        m.visitLdcInsn("timed ");
        m.visitMethodInsn(INVOKEVIRTUAL, "java/io/PrintWriter", "print", "(Ljava/lang/String;)V", false);
        // this is pushed twice because each of the two work calls consumes one reference.
        m.visitVarInsn(ALOAD, 0);
        m.visitVarInsn(ALOAD, 0);
        m.visitMethodInsn(INVOKEVIRTUAL, "Timed", "work", "()V", false);
        m.visitMethodInsn(INVOKEVIRTUAL, "Timed", "work", "()V", false);
        m.visitVarInsn(ALOAD, 0);
        m.visitMethodInsn(INVOKEVIRTUAL, "Timed", "getServletContext", "()Ljavax/servlet/ServletContext;", false);
        // Including JRunStats in the same response makes the page end with the statistics after
        // "timed ".
        m.visitLdcInsn("/servlet/cydarex.jrun.servlets.JRunStats");
        m.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/ServletContext", "getRequestDispatcher",
                "(Ljava/lang/String;)Ljavax/servlet/RequestDispatcher;", true);
        m.visitVarInsn(ALOAD, 1);
        m.visitVarInsn(ALOAD, 2);
        m.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/RequestDispatcher", "include",
                "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", true);
        m.visitInsn(RETURN);
        m.visitMaxs(0, 0);
        m.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    void start(String logger) throws Exception {
        server = new TestServer();
        File classes = new File(server.app(), "WEB-INF/classes");
        classes.mkdirs();
        Files.write(new File(classes, "Timed.class").toPath(), timedServlet());
        TestServer.compile(classes, new File("src/test/resources/webapp/Probe.java"));
        // timing.t names Timed with Timed.work as its timed call and timing.p names Probe; the
        // logger class, SimpleLogger or ThreadLogger, is chosen by the test.
        server.append("timing.logging.class=log\ntiming.log.class=cydarex.jrun.methodTimer." + logger + "\n"
                + "timing.classes=t,p\ntiming.t.class=Timed\ntiming.t.calls=Timed.work\ntiming.p.class=Probe\n");
        server.start();
    }

    @Test
    public void theSimpleLoggerLogsEnterAndExitWithTheirTimes() throws Exception {
        start("SimpleLogger");
        assertTrue(body(server.get("/servlet/Timed")).startsWith("timed "));
        // The timing logger's lines land in the server's default event log.
        String log = new String(Files.readAllBytes(new File(server.serverDir, "logs/default-event.log").toPath()));
        // The EXIT line must give the class, a number, the method name and descriptor, and another
        // number.
        assertTrue(log, log.contains("ENTER Timed ") && log.matches("(?s).*EXIT Timed \\d+ work \\(\\)V \\d+.*")
                && log.contains(" service (Ljavax/servlet/http/HttpServletRequest;"));
        // only the calls of the filter, Timed.work, each of the two
        assertEquals(log, 2, log.split("CALL EXIT").length - 1);
    }

    @Test
    public void theStatisticsServletShowsTheTimedMethods() throws Exception {
        start("ThreadLogger");
        String page = body(server.get("/servlet/Timed"));
        // The table row must pair Timed.service as caller with Timed.work as callee.
        assertTrue(page, page.startsWith("timed ") && page.contains("Method timings")
                && page.matches("(?s).*>Timed\\.service</td><td[^>]*>Timed\\.work</td>.*"));
    }

    @Test
    public void aPageChainedToTheStatisticsByMimeTypeAnswersOnceWithTheTableInserted() throws Exception {
        server = new TestServer();
        // Every text/html response is chained to the stats servlet; no timing classes are
        // configured here.
        server.append("webapp.mime-servlet.text/html=stats\nstats.class=cydarex.jrun.servlets.JRunStats\n");
        server.start();
        String page = body(server.get("/index.html"));
        // The table must follow the page's closing body tag and precede </html>, and appear once,
        // since indexOf and lastIndexOf of Method timings agree only for a single occurrence.
        assertTrue(page, page.matches("(?s).*The server is running\\.</p></body>\\s+<center>\\s+Method timings.*</html>\\s*")
                && page.indexOf("Method timings") == page.lastIndexOf("Method timings"));
    }

    @Test
    public void aClassTheInterceptorCannotReadIsLoadedUnchanged() throws Exception {
        start("SimpleLogger");
        // Probe is listed under timing.p but compiled by the running JDK, unlike Timed at version
        // 49; its response must still be its plain output for a request with no parameters.
        assertEquals("greeting=null path=/servlet/Probe info=null query=null x=null inc=null v=1", body(server.get("/servlet/Probe")));
    }
}
