package cydarex.jrun.scheduler;

/**
 * A crontab line that cannot be parsed; the message says why.
 */
public class CronTabException extends Exception {
	public CronTabException(String msg) {
		super(msg);
	}
}
