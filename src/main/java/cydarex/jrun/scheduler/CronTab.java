/*
 * Reads a crontab file line by line into CronTabEntry objects, one per non-comment line, and
 * exposes them in file order through elements(). Any parse error aborts the whole load as an
 * IOException naming the file and line.
 */
package cydarex.jrun.scheduler;

import cydarex.jrun.Scheduler;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CronTab{ 
	private Vector entries = new Vector();
	private Scheduler scheduler;
	private String logFile;
	  
	/**
	 * Constructor for CronTab.
	 */
	public CronTab(String file, Scheduler scheduler, String logFile)
		throws IOException {

		FileInputStream fstream = new FileInputStream(file);
		BufferedReader d = new BufferedReader(new InputStreamReader(fstream));
		try {
			String line;
			// j counts physical lines from 1, skipped ones included, so messages match the file's
			// line numbers.
			for (int j=1; (line=d.readLine())!=null; j++) {
				if (line.length() < 1) continue;
				if (line.charAt(0) == '#') continue;
				StringTokenizer st = new StringTokenizer(line);
				int count = st.countTokens();
				// A line of only whitespace yields no tokens and is skipped; '#' marks a comment
				// only in the first column.
				if (count == 0) continue;
				if (count < 6)
					throw new IOException(file + " line " + j + " has < 6 fields");
				String seconds = st.nextToken();
				String minutes = st.nextToken();
				String hours = st.nextToken();
				String days = st.nextToken();
				String months = st.nextToken();
				String daysOfWeek = st.nextToken();
				String cmd;
				if (count == 6)
					cmd = "";
				else	// get rest of line to eat white space
					cmd = st.nextToken("");

				try {
					entries.addElement(new CronTabEntry(scheduler, logFile, seconds, minutes, hours, days, months, daysOfWeek, cmd));
				} catch (CronTabException cte) {
					throw new IOException(file + " line " + j + ": " + cte);
				}
			}
		} catch (EOFException e) {
		}
	}

	public Enumeration elements(){
		return entries.elements();
	}
}
