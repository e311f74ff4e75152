/*
 * Starts a server with the scheduler in test mode and the cron service, which reads a crontab that
 * fetches two URLs of the server every second and logs to cron.log. The tests get the scheduler
 * from the global name space, watch cron's log and its /cron page, and run a separate process with
 * a bad crontab. They also compute CronTabEntry.nextTime for several sets of fields against the
 * current clock. The fields are, in order, second, minute, hour, day of month, month and day of
 * week, followed by the URL.
 */
package cydarex.jrun;

import static cydarex.jrun.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.naming.GlobalNameSpace;
import cydarex.jrun.scheduler.CronTabEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduler and cron services as web app services of the running server. */
public class SchedulerTest {
    static TestServer server;
    static File log;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        File tab = new File(server.serverDir, "crontab");
        log = new File(server.serverDir, "cron.log");
        String base = "http://127.0.0.1:" + server.port;
        // The parser must skip the comment and the blank line. With a first field of 0-59 and
        // every other field *, each entry is due every second; one URL exists, and one does not.
        Files.write(tab.toPath(), ("# every second\n\n0-59 * * * * * " + base + "/index.html\n"
                + "0-59 * * * * * " + base + "/missing.html\n").getBytes());
        // cron.schedfile and cron.logfile are absolute paths here, while the bad-crontab test
        // below gives a relative one.
        server.append("webapp.services=scheduler,cron\njrun.Scheduler=scheduler\n"
                + "scheduler.class=cydarex.jrun.scheduler.SchedulerService\nscheduler.testmode=true\n"
                + "cron.class=cydarex.jrun.scheduler.CronService\ncron.schedfile=" + tab + "\ncron.logfile=" + log + "\n"
                + "webapp.servlet-mapping./cron=cron\n");
        server.start();
        server.get("/");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void runsTasksInDeadlineOrderAndTicksInTestMode() throws Exception {
        // The scheduler is found by its service key jrun.Scheduler in the context bound at
        // /apps/default.
        Scheduler scheduler = (Scheduler) ((ServiceContext) GlobalNameSpace.getNameSpace().resolveName("/apps/default"))
                .findService("jrun.Scheduler");
        // A Vector is used because the tasks add to the list from the scheduler's thread, while
        // this thread reads it.
        List<Integer> order = new Vector<>();
        // Deadlines in tenths of a second; 13 comes in after 2 has run, so the heap is used both ways.
        long start = System.currentTimeMillis() + 200;
        // The deadlines are start+600, +800, +200 and +1200 ms, scheduled out of order, so they
        // must run sorted.
        for (int o : new int[] {6, 8, 2, 12}) scheduler.schedule(() -> order.add(o), start + o * 100);
        // Sleeping until start+500 lets task 2 run before task 13, at start+1300, is added to the
        // remaining three.
        Thread.sleep(start + 500 - System.currentTimeMillis());
        scheduler.schedule(() -> order.add(13), start + 1300);
        // Waits up to 5 seconds for all five tasks.
        for (int i = 0; i < 50 && order.size() < 5; i++) Thread.sleep(100);
        assertEquals(List.of(2, 6, 8, 12, 13), order);
        Thread.sleep(2100);
        String log = new String(Files.readAllBytes(new File(server.serverDir, "logs/default-event.log").toPath()));
        // split with -1 keeps a trailing empty piece, so the length minus one counts the
        // occurrences; at least two ticks are expected in 2.1 seconds.
        assertTrue(log, log.split("info tick", -1).length - 1 >= 2);
    }

    @Test
    public void cronFetchesEachEntryWhenDueAndListsThem() throws Exception {
        String text = "";
        for (int i = 0; i < 50 && !(text.contains("index.html") && text.contains("missing.html")); i++) {
            Thread.sleep(100);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        // A line for the existing URL must say Requested; the missing one only has to appear.
        assertTrue(text, text.contains("/index.html'") && text.contains("Requested"));
        assertTrue(text, text.contains("missing.html"));
        String page = body(server.get("/cron"));
        // The /cron page lists each entry's URL in a table cell.
        assertTrue(page, page.contains("/index.html</TD><TD>") && page.contains("/missing.html</TD>"));
    }

    @Test
    public void aBadCrontabLineStopsTheServiceWithItsNumber() throws Exception {
        TestServer copy = new TestServer();
        Files.write(new File(copy.serverDir, "crontab").toPath(), "0 0 * * * * http://x/\n0 0 99 * * * http://y/\n".getBytes());
        copy.append("jrun.services=license,scheduler,cron,web\njrun.Scheduler=scheduler\n"
                + "scheduler.class=cydarex.jrun.scheduler.SchedulerService\n"
                + "cron.class=cydarex.jrun.scheduler.CronService\ncron.schedfile=crontab\n");
        // The process runs with its working directory set to serverDir and "." as its server path,
        // so the relative crontab setting resolves there.
        Process p = ControlTest.java(copy.serverDir, ".", "license.class=cydarex.jrun.TestLicense");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The process must exit with the status 6.
        assertEquals(6, p.exitValue());
        String out = new String(Files.readAllBytes(new File(copy.serverDir, "out-.log").toPath()));
        assertTrue(out, out.contains("crontab line 2") && out.contains("hours"));
    }

    @Test
    public void nextTimeKeepsTheDayOfWeekRangesThatWrapAndBothDayFields() throws Exception {
        Calendar c = new GregorianCalendar();
        // The first two constructor arguments are null, because only nextTime is used.
        c.setTimeInMillis(new CronTabEntry(null, null, "0", "0", "12", "*", "*", "mon", "x").nextTime());
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
        // Seconds and milliseconds come out as zero, because the result is a whole time at the
        // given second.
        assertEquals(0, c.get(Calendar.MILLISECOND));
        // fri-mon wraps past the end of the week, so it must cover Friday through Monday.
        c.setTimeInMillis(new CronTabEntry(null, null, "0", "0", "12", "*", "*", "fri-mon", "x").nextTime());
        int dow = c.get(Calendar.DAY_OF_WEEK);
        assertTrue(String.valueOf(dow), dow == Calendar.FRIDAY || dow == Calendar.SATURDAY
                || dow == Calendar.SUNDAY || dow == Calendar.MONDAY);
        // 23-1 wraps past midnight, so only 23, 0 and 1 are valid hours.
        c.setTimeInMillis(new CronTabEntry(null, null, "0", "0", "23-1", "*", "*", "*", "x").nextTime());
        int h = c.get(Calendar.HOUR_OF_DAY);
        assertTrue(String.valueOf(h), h == 23 || h == 0 || h == 1);
        // Both day fields given: the earlier of the 1st of a month and the next Sunday.
        Calendar now = new GregorianCalendar();
        c.setTimeInMillis(new CronTabEntry(null, null, "0", "0", "0", "1", "*", "sun", "x").nextTime());
        assertTrue(c.get(Calendar.DAY_OF_MONTH) == 1 || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        assertTrue(c.getTimeInMillis() - now.getTimeInMillis() <= 7L * 24 * 3600 * 1000);
        // The 31st is in July, not in June.
        c.setTimeInMillis(new CronTabEntry(null, null, "0", "0", "0", "31", "jun,jul", "*", "x").nextTime());
        assertEquals(Calendar.JULY, c.get(Calendar.MONTH));
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
        // Midnight of today's weekday has passed, so the hour wraps into the next week.
        String today = new String[] {"sun", "mon", "tue", "wed", "thu", "fri", "sat"}[now.get(Calendar.DAY_OF_WEEK) - 1];
        c.setTimeInMillis(new CronTabEntry(null, null, "0", "0", "0", "*", "*", today, "x").nextTime());
        // The result must still fall on today's weekday.
        assertEquals(now.get(Calendar.DAY_OF_WEEK), c.get(Calendar.DAY_OF_WEEK));
    }
}
