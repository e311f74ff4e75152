/*
 * Holds one schedule line as a boolean mask per time field and computes the next matching instant
 * from those masks. nextTime seeds the next* fields with now plus one second. cycleMonth,
 * cycleDay, cycleHour, cycleMinute and cycleSecond then move their field to a match, carrying into
 * the coarser field on wrap and zeroing the finer ones when they move. run fetches the command as
 * a URL, logs it and reschedules itself.
 */
package cydarex.jrun.scheduler;

import cydarex.jrun.Scheduler;

import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class CronTabEntry implements Runnable {
	private boolean seconds[] = new boolean[60];
	private boolean minutes[] = new boolean[60];
	private boolean hours[] = new boolean[24];
	/**
	 * Indexed by day of month, so index 0 is never set and day cycles use the range 1 to 31.
	 */
	private boolean days[] = new boolean[32];
	/**
	 * Set when the day-of-month field is "*" but the weekday field is not, so only the weekday
	 * decides; ignoreDaysOfWeek is the mirror case.
	 */
	private boolean ignoreDays;
	private boolean months[] = new boolean[12];
	private boolean daysOfWeek[] = new boolean[7];
	private boolean ignoreDaysOfWeek;
	private String cmd;
	private File logFile;
	private Scheduler scheduler;
	private volatile boolean stopped;

	/**
	 * Candidate instant shared by nextTime and the cycle methods. nextMonth is 0-based like
	 * Calendar.MONTH, and nextDayOfWeek runs from 0 for Sunday to 6.
	 */
	private int nextYear;
	private int nextMonth;
	private int nextDay;
	private int nextDayOfWeek;
	private int nextHour;
	private int nextMinute;
	private int nextSecond;

	private static String allMonths[] = {"jan", "feb", "mar", "apr", "may", "jun",
	"jul", "aug", "sep", "oct", "nov", "dec"};
	private static String allDays[] = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

	/**
	 * Constructor for CronTabEntry.
	 */
	public CronTabEntry(Scheduler scheduler, String logFile, String sSeconds, String sMinutes, String sHours, String sDays, String sMonths, String sDaysOfWeek, String cmd)
		throws CronTabException {
		
		this.scheduler = scheduler;
		this.logFile = logFile == null ? null : new File(logFile);
		this.cmd = cmd;

		// A "*" here would fire every second, so seconds must list values or ranges.
		if (sSeconds.equals("*"))
			throw new CronTabException("seconds field cannot contain *");

		parseNumeric(sSeconds, "seconds", 0, 59, seconds);
		parseNumeric(sMinutes, "minutes", 0, 59, minutes);
		parseNumeric(sHours, "hours", 0, 23, hours);
		parseNumeric(sDays, "days", 1, 31, days);
		parseSymbol(sMonths, "months", allMonths, months);
		parseSymbol(sDaysOfWeek, "day-of-week", allDays, daysOfWeek);

		// When both day fields are restricted, neither is ignored and a day matching either one
		// qualifies.
		if (sDays.equals("*") && sDaysOfWeek.equals("*"))
			;
		else if (sDays.equals("*"))
			ignoreDays = true;
		else if (sDaysOfWeek.equals("*"))
			ignoreDaysOfWeek = true;
	}

	private int cycle(int s, boolean l[]) {
		return cycle(s, l, 0, l.length - 1);
	}

	/**
	 * Returns the first set index at or after s, wrapping from max to min. For example, minutes
	 * {5} from 58 checks 58 and 59, then wraps and returns 5.
	 */
	private int cycle(int s, boolean l[], int min, int max) {
		int org = s;
		do {
			if (s > max) s = min;
			if (l[s])
				return s;
		} while (++s != org);
		throw new RuntimeException("infinite loop");
	}

	/**
	 * Moves nextDay to the first date at or after s in the current month that fits the active day
	 * rules, and resets the time to midnight if the date changes. If no such date remains, it
	 * moves to the next allowed month and retries from its first day. For example, with days "15"
	 * and weekday "*" starting from the 20th, cycle wraps to 15, which is below 20, so the month
	 * advances and the retry lands on the 15th.
	 */
	private void cycleDay(int s) {
		int nextDayX = cycle(s, days, 1, 31);	// next free day starting at s
		// a day past the end of this month is no match in it
		if (nextDayX > new GregorianCalendar(nextYear, nextMonth, 1).getActualMaximum(Calendar.DATE))
			nextDayX = 0;
		{	// convert the next matching day-of-week to a date
			// nextDayOfWeek is the weekday of s, so the offset counts from s.
			int offset = cycleInc(nextDayOfWeek, daysOfWeek); 
			// The calendar is lenient, so s plus offset past the month's end rolls into the next
			// month and gives a date below s, which counts as no weekday match here.
			GregorianCalendar cal = new GregorianCalendar(nextYear, nextMonth, s + offset); 
			int nextDayOfWeekX = cal.get(Calendar.DATE);
			if (((!ignoreDays && nextDayX >= s) || (!ignoreDaysOfWeek && nextDayOfWeekX >= s))) {
				if ((ignoreDays || nextDayX != s || nextDayX != nextDay) &&	// if not (date candidate dups previous date)
					(ignoreDaysOfWeek || nextDayOfWeekX != s || nextDayOfWeekX != nextDay)) {	// not (dow candidate dups prev date)
					// both days and day-of-week are specified
					if (!ignoreDays && !ignoreDaysOfWeek && nextDayX > nextDay && nextDayOfWeekX > nextDay)
						nextDay = Math.min(nextDayX, nextDayOfWeekX);
					else if (!ignoreDays && nextDayX > nextDay)
						nextDay = nextDayX;	// only days specified
					else
						nextDay = nextDayOfWeekX;	// only day-of-week or days-of-week & days are same
					cal = new GregorianCalendar(nextYear, nextMonth, nextDay);					
					nextDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
					nextSecond = nextMinute = nextHour = 0;
				}
				return;
			}
		}
		cycleMonth(nextMonth + 1);
		cycleDay(nextDay);	// reconcile
	}

	private void cycleHour(int s) {
		// A wrap below s moves to the next day and resolves the hour again from midnight. The
		// weekday index is bumped first because cycleDay treats it as the weekday of its start
		// day, and a value of 7 wraps to Sunday in cycleInc.
		int tmp = cycle(s, hours);
		if (tmp < s) {
			nextDayOfWeek++;
			cycleDay(nextDay + 1);
			cycleHour(nextHour);	// reconcile
		} else if (tmp != s || tmp != nextHour) {
			nextMinute = nextSecond = 0;
			nextHour = tmp;
		}
	}

	private int cycleInc(int s, boolean l[]) {
		return cycleInc(s, l, 0, l.length - 1);
	}

	// number of steps from s to the next set entry, wrapping around
	private int cycleInc(int s, boolean l[], int min, int max) {
		int ret = 0;
		int org = s;
		do {
			if (s > max) s = min;
			if (l[s])
				return ret;
			s++;
			ret++;
		} while (s != org);
		throw new RuntimeException("infinite loop");
	}

	private void cycleMinute(int s) {
		int tmp = cycle(s, minutes);
		if (tmp < s) {
			cycleHour(nextHour + 1);
			cycleMinute(nextMinute);	// reconcile
		} else if (tmp != s || tmp != nextMinute) {
			nextMinute = tmp;
			nextSecond = 0;
		}
	}

	private void cycleMonth(int s) {
		int tmp = cycle(s, months);
		// s can be 12 when cycleDay moves past December. cycle wraps it to January, tmp falls
		// below s and the year is bumped.
		if (tmp < s) ++nextYear;	// overflow
		// Only a real month change jumps to the 1st at midnight; the current month keeps its day
		// and time.
		if (tmp != s || tmp != nextMonth) {
			nextMonth = tmp;
			nextDay = 1;
			GregorianCalendar cal = new GregorianCalendar(nextYear, nextMonth, nextDay);					
			nextDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
			nextSecond = nextMinute = nextHour = 0;
		}
	}

	private void cycleSecond(int s) {
		int tmp = cycle(s, seconds);
		if (tmp < s) {
			cycleMinute(nextMinute + 1);
			cycleSecond(nextSecond);	// reconcile
		} else
			nextSecond = tmp;
	}

	public String getCommand() {
		return cmd;
	}

	private int legalValue(String value, int min, int max, String names[], String field)
		throws CronTabException {
		// Numeric fields pass null names. Symbolic ones match case-insensitively by index, so
		// "Mon" gives 1 and "DEC" gives 11.
		if (names == null) {
			try {
				int val = Integer.valueOf(value).intValue();
				if (val < min || val > max)
					throw new CronTabException("numeric value " + val + " out of range in " + field + " field");
				return val;
			} catch (NumberFormatException e) {
				throw new CronTabException("numeric value '" + value + "' badly formatted in " + field + " field");
			}
		}
		for (int j=min; j<=max; j++) {
			if (names[j].equalsIgnoreCase(value))
				return j;
		}
		throw new CronTabException("bad symbolic value '" + value + "' in " + field + " field");
	}

	private void logAction(String action) {
		if (logFile == null) return;
		try {
			// Appends by seeking to the current end; any failure is swallowed.
			RandomAccessFile output = new RandomAccessFile(logFile, "rw");
			output.seek(output.length());
			output.write(action.getBytes());
			output.close();
		} catch (Exception ex) {
		}
	}

	public synchronized long nextTime() {
		Calendar cal = new GregorianCalendar();
		// Starting one second past now stops an entry that just fired from matching that same
		// second again. The method is synchronized because it rewrites the shared next* fields and
		// is called both from run and from the status page.
		cal.add(Calendar.SECOND, 1);
		nextYear = cal.get(Calendar.YEAR);
		nextMonth = cal.get(Calendar.MONTH);
		nextDay = cal.get(Calendar.DAY_OF_MONTH);
		nextDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		nextHour = cal.get(Calendar.HOUR_OF_DAY);
		nextMinute = cal.get(Calendar.MINUTE);
		nextSecond = cal.get(Calendar.SECOND);

		// resolve fields from month down to second
		cycleMonth(nextMonth);
		cycleDay(nextDay);
		cycleHour(nextHour);
		cycleMinute(nextMinute);
		cycleSecond(nextSecond);
		cal.set(nextYear, nextMonth, nextDay, nextHour, nextMinute, nextSecond);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime().getTime();
	}

	/**
	 * Fills l from "*" (the whole range) or from a comma list of values and ranges. A range runs
	 * forward and wraps, so hours "22-2" set 22, 23, 0, 1 and 2. An empty value or a range with no
	 * end is rejected.
	 */
	private void parseField(String value, String field, String names[], int min, int max, boolean l[])
		throws CronTabException {

		if (value.equals("*")) {
			for (int j=min; j<=max; j++)
				l[j] = true;
			return;
		}
		StringTokenizer st = new StringTokenizer(value, ",");
		if (!st.hasMoreTokens())
			throw new CronTabException("syntax error in " + field + " field");
		while (st.hasMoreTokens()) {
			String entry = st.nextToken();
			int sep = entry.indexOf('-');
			if (sep < 0)	// no range
				l[legalValue(entry, min, max, names, field)] = true;
			else {
				String first = entry.substring(0, sep);
				if (sep >= entry.length() - 1)
					throw new CronTabException("no ending range in " + field + " field");
				String last = entry.substring(entry.indexOf('-') + 1);
				int from = legalValue(first, min, max, names, field);
				int to = legalValue(last, min, max, names, field);
				int k = from;
				while (true) {
					l[k] = true;
					if (k == to) break;
					if (++k > max) k = min;
				}
			}
		}
	}

	private void parseNumeric(String value, String field, int min, int max, boolean l[])
		throws CronTabException {

		parseField(value, field, null, min, max, l);
	}

	private void parseSymbol(String value, String field, String names[], boolean l[])
		throws CronTabException {

		parseField(value, field, names, 0, names.length - 1, l);
	}

	/**
	 * Ends the entry: a run that comes after it does nothing and is not scheduled again.
	 */
	public void stop() {
		stopped = true;
	}

	public void run() {
		// stopped is checked only here: an entry stopped mid-run still reschedules once in
		// finally, and that next run returns without rescheduling. Any failure is logged, and the
		// entry is rescheduled anyway.
		if (stopped) return;
		String page = getCommand();
		try {
			URL url = new URL(page.trim());
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);	// ensure not cached
			DataInputStream istream = new DataInputStream(connection.getInputStream());
			String line = null;
			StringBuffer buf = new StringBuffer();
			while (line == null || line != null) {
				line = istream.readLine();
				if (line == null) break;
				buf.append(line + "\r\n");
			}
			java.util.Date date = new java.util.Date();
			logAction("[" + date + "] Requested '" + page + "'\r\n");
		} catch (Exception e) {
			logAction(e.toString());
		} finally {
			scheduler.schedule(this, nextTime());	// reschedule
		}
	}

}
