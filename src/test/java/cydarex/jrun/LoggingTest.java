/*
 * Starts a local SMTP server and one server whose logging service sends each event to several
 * listeners: plain and date-named files, mail, a threaded logger, a dispatcher keyed by event
 * class, and a group used by a named logger. The class-level setup logs one event at each of four
 * levels and flushes before any test runs, so most tests only read the files and mails those
 * events left. The file names and the shared format {log.level} {log.message} are what the
 * assertions match.
 */
package cydarex.jrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.naming.GlobalNameSpace;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/** The logging service of the running server and its listeners. */
public class LoggingTest {
    static TestServer server;
    static File logs;
    static SMTPServer smtp;
    /**
     * Deliveries arrive on the mail server's threads, so the synchronized Vector holds the list
     * the test thread reads.
     */
    static List<String> mails = new Vector<>();
    static Logger logger;

    @BeforeClass
    public static void start() throws Exception {
        // Binds on loopback port 25 and accepts every recipient, recording the recipient and the
        // raw message.
        smtp = SMTPServer.port(25).bindAddress(InetAddress.getByName("127.0.0.1"))
                .simpleMessageListener(new SimpleMessageListener() {
                    public boolean accept(String from, String to) { return true; }
                    public void deliver(String from, String to, java.io.InputStream data) throws java.io.IOException {
                        mails.add(to + "\n" + new String(data.readAllBytes()));
                    }
                }).build();
        smtp.start();
        server = new TestServer();
        logs = new File(server.serverDir, "logs");
        String f = "{log.level} {log.message}";
        // Only info, warning and error are enabled, so debug-1 is dropped; the daily file name has
        // a seconds pattern, mail takes only errors, and dispatch lists three event classes with
        // three destinations, one of which cannot be loaded.
        server.append("jrun.services=license,scheduler,logger,control,web\n"
                + "logger.listeners=file,daily,mail,threaded,dispatch,quiet\n"
                + "logger.loglevel=info,warning,error\nlogger.groups=audit\n"
                + "logger.file.filename=" + logs + "/event.log\nlogger.file.format=" + f + "\n"
                + "logger.daily.class=cydarex.jrun.logging.FileLogWriter\n"
                + "logger.daily.filename=" + logs + "/at-{date HH-mm-ss}.log\nlogger.daily.format=" + f + "\n"
                + "logger.mail.class=cydarex.jrun.logging.SmtpLogWriter\nlogger.mail.host=127.0.0.1\n"
                + "logger.mail.from=server@localhost\nlogger.mail.to=admin@localhost\nlogger.mail.loglevel=error\n"
                + "logger.mail.format=" + f + "\n"
                + "logger.threaded.class=cydarex.jrun.logging.ThreadedLogger\nlogger.threaded.listeners=tfile,tmissing\n"
                + "logger.threaded.tfile.class=cydarex.jrun.logging.FileLogWriter\n"
                + "logger.threaded.tfile.filename=" + logs + "/threaded.log\nlogger.threaded.tfile.format=" + f + "\n"
                + "logger.dispatch.class=cydarex.jrun.logging.DispatchLogger\n"
                + "logger.dispatch.events=cydarex.jrun.logging.ErrorLogEvent,cydarex.jrun.logging.InfoLogEvent,"
                + "cydarex.jrun.logging.WarningLogEvent\nlogger.dispatch.destinations=errs,infos,dmissing\n"
                + "logger.dispatch.errs.class=cydarex.jrun.logging.FileLogWriter\n"
                + "logger.dispatch.errs.filename=" + logs + "/errors.log\nlogger.dispatch.errs.format=" + f + "\n"
                + "logger.dispatch.infos.class=cydarex.jrun.logging.FileLogWriter\n"
                + "logger.dispatch.infos.filename=" + logs + "/infos.log\nlogger.dispatch.infos.format=" + f + "\n"
                // listeners that cannot be loaded, and a threaded logger with none, are passed over
                + "logger.threaded.tmissing.class=no.Such\nlogger.dispatch.dmissing.class=no.Such\n"
                + "logger.quiet.class=cydarex.jrun.logging.ThreadedLogger\n"
                + "logger.groups.audit.listeners=gfile\nlogger.groups.audit.auditor=error\n"
                + "logger.gfile.class=cydarex.jrun.logging.FileLogWriter\n"
                + "logger.gfile.filename=" + logs + "/audit.log\nlogger.gfile.format=" + f + "\n");
        server.start();
        // The Logger is found as the jrun.Logger service of the JVM context registered at
        // /jvms/default.
        logger = (Logger) ((ServiceContext) GlobalNameSpace.getNameSpace().resolveName("/jvms/default"))
                .findService("jrun.Logger");
        logger.logInfo("info-1");
        logger.logWarning("warning-1");
        logger.logError("error-1");
        logger.logDebug("debug-1");
        // flush pushes these four events to the listeners before any test reads a file.
        logger.flush();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        smtp.stop();
    }

    static String read(String name) throws Exception {
        File file = new File(logs, name);
        // Waits up to 5 seconds for the file to appear; if it never does, readAllBytes throws and
        // the test fails.
        for (int i = 0; i < 50 && !file.exists(); i++) Thread.sleep(100);
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eventsReachTheLogFileInTheFormatFilteredByLevel() throws Exception {
        String log = read("event.log");
        assertTrue(log, log.contains("info info-1\n") && log.contains("warning warning-1\n")
                && log.contains("error error-1\n") && !log.contains("debug-1"));
        // The server's own startup message, with the web port, goes to the same file.
        assertTrue(log, log.contains("info web ready on 127.0.0.1:" + server.port));
    }

    @Test
    public void aDatePatternInTheFileNameStartsNewFiles() throws Exception {
        // Waits past one second so the seconds in the daily file name differ from those of the
        // setup's events, which forces a new at- file.
        Thread.sleep(1100);
        logger.logInfo("later-1");
        logger.flush();
        String[] files = logs.list((d, n) -> n.startsWith("at-"));
        // At least two at- files must exist, one of which holds later-1.
        assertTrue(String.join(",", files), files.length >= 2);
        boolean found = false;
        for (String n : files) found |= new String(Files.readAllBytes(new File(logs, n).toPath())).contains("later-1");
        assertTrue(found);
    }

    @Test
    public void errorsAreMailed() throws Exception {
        for (int i = 0; i < 50 && mails.isEmpty(); i++) Thread.sleep(100);
        // Only error-level events go to mail, so the single error-1 should give exactly one
        // message, whose subject is the message text.
        assertEquals(1, mails.size());
        String mail = mails.get(0);
        assertTrue(mail, mail.startsWith("admin@localhost") && mail.contains("Subject: error-1") && mail.contains("error error-1"));
    }

    @Test
    public void threadedAndDispatchedListenersGetTheirEvents() throws Exception {
        String threaded = "";
        // threaded.log is written from the threaded logger's own thread, so it is polled up to 50
        // times until info-1 appears.
        for (int i = 0; i < 50 && !threaded.contains("info-1"); i++) {
            Thread.sleep(100);
            threaded = new File(logs, "threaded.log").exists() ? read("threaded.log") : "";
        }
        assertTrue(threaded, threaded.contains("info info-1") && threaded.contains("error error-1"));
        String errors = read("errors.log"), infos = read("infos.log");
        // errors.log must take only the error event and infos.log only the info event.
        assertTrue(errors, errors.contains("error-1") && !errors.contains("info-1") && !errors.contains("warning-1"));
        assertTrue(infos, infos.contains("info-1") && !infos.contains("error-1"));
    }

    @Test
    public void aNamedLoggerUsesItsGroupsLevels() throws Exception {
        // The named logger auditor takes its level from logger.groups.audit.auditor=error, so
        // audit-info is filtered out and only audit-error reaches audit.log.
        Logger auditor = LogManager.getLogger("auditor");
        auditor.logInfo("audit-info");
        auditor.logError("audit-error");
        auditor.flush();
        String audit = read("audit.log");
        assertTrue(audit, audit.contains("error audit-error") && !audit.contains("audit-info"));
    }
}
