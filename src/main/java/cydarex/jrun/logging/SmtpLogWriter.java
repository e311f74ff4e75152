/*
 * Mails each log event through an SMTP server. Sender, recipient, host, subject, levels and format
 * are read in init from the listener's properties, so init must run before logEvent. Each event
 * that passes the level check opens its own SMTP connection.
 */
package cydarex.jrun.logging;

import java.io.PrintStream;
import java.util.Properties;

import sun.net.smtp.SmtpClient;

/**
 * This logs log events via email.
 *
 */
public class SmtpLogWriter implements LogEventListener {
	String     subject;
   	String     from;
   	String     to;
	String     host;
	String     levels;
	String     logEventFormat;
	boolean    infoEnabled;
	boolean    warningEnabled;
	boolean    errorEnabled;
	boolean    debugEnabled;

    /**
     * Flush log messages. Does nothing for this writer.
     */
    public void flush() {
    }

    /**
     * Initialize log writer.
     */
    public void init(Properties props) {
       	this.from = props.getProperty("from");
       	this.to = props.getProperty("to");
	   	this.host = props.getProperty("host");
		this.subject = props.getProperty("subject");
	   	this.levels = props.getProperty("loglevel");
	   	if (this.levels == null) {
		   // With no loglevel property, all four levels are mailed.
		   this.levels = "debug,error,info,warning";
	   	}
		// The dynamic format wins over the plain one, and the service-wide default is used when
		// neither is set.
		logEventFormat = props.getProperty("format$jrun$dynamic");
		if (logEventFormat == null) {
	      	logEventFormat = props.getProperty("format");
		}
		if (logEventFormat == null) {
	      	logEventFormat = LoggingService.getDefaultLogEventFormat();
		}

		// parse enabled levels
		if (levels.indexOf("debug") != -1) {
			// Levels are matched by substring, as in the logging service.
			debugEnabled = true;
		}
		if (levels.indexOf("error") != -1) {
			errorEnabled = true;
		}
		if (levels.indexOf("info") != -1) {
			infoEnabled = true;
		}
		if (levels.indexOf("warning") != -1) {
			warningEnabled = true;
		}
    }


    /**
     * Log event.
     */
    public void logEvent(LogEvent e) {

		// set subject
		String msgSubject = subject;
		if (msgSubject == null) {
			// Without a configured subject, the event's own message becomes the subject.
			msgSubject = e.getMessage();
		}
		// keep line breaks out of the mail header
		if (msgSubject != null) {
			// Each break becomes a space, so "a\r\nb" becomes "a  b".
			msgSubject = msgSubject.replace('\r', ' ').replace('\n', ' ');
		}

		// send events by log level
		if (e instanceof DebugLogEvent && !debugEnabled) {
			// Only these four event types are filtered; events of other types, such as metrics
			// events, always pass.
			return;
		}
		else if (e instanceof ErrorLogEvent && !errorEnabled) {
			return;
		}
		else if (e instanceof InfoLogEvent && !infoEnabled) {
			return;
		}
		else if (e instanceof WarningLogEvent && !warningEnabled) {
			return;
		}

		// send log message
		try {
		   	SmtpClient client = new SmtpClient(host);
			client.from(from);
			client.to(to);
			PrintStream p = client.startMessage();
			p.println("From: " + from);
			p.println("To: " + to);
			p.println("Subject: " + msgSubject);
			// The empty line ends the header block, so the formatted event that follows is the
			// body.
			p.println("");
			p.println(e.format(logEventFormat));
			p.flush();
			client.closeServer();
		}
		catch (Exception e2) {
			// Send failures are printed rather than thrown, so a mail problem never reaches the
			// code that logged the event.
			e2.printStackTrace();
		}
	}
}
