package cydarex.jrun.logging;

import cydarex.jrun.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * An OutputStream that sends each written line to a Logger.
 */
public class OutputStreamLogger extends OutputStream {
	/**
	 * Unknown level names map to DEBUG.
	 */
	final int DEBUG = 0;
	final int ERROR = 1;
	final int WARNING = 2;
	final int INFO = 3;

	Logger logger;
	int level;
	String lineSeparator;
	byte[] newLine;
	byte[] lastBytes;
	String name;
	boolean trace;
	/**
	 * Bytes are kept in 256-byte chunks until a line ends. When bufOffset equals bufSize, the next
	 * write starts a new chunk.
	 */
	int bufSize = 256;
	Vector buffers = new Vector();
	int bufOffset;

	/**
	 * Creates a logger.
     * 
	 * @param logger Logger instance.
	 * @param level Name of log level to log output.
	 * @param name Name encoded into logged messages.
	 * @param trace Flag indicating whether to log calling stack.
	 */
	public OutputStreamLogger(Logger logger, String level,
		String name, boolean trace) {
		this.logger = logger;
		this.name = name;
		this.trace = trace;
		if (level.equals("error")) {
			this.level = ERROR;
		}
		else if (level.equals("warning")) {
			this.level = WARNING;
		}
		else if (level.equals("info")) {
			this.level = INFO;
		}
		else {
			this.level = DEBUG;
		}

		bufOffset = bufSize;
		// A line ends only when the exact separator arrives, so with "\r\n" a lone "\n" does not
		// end a line.
		lineSeparator = System.getProperty("line.separator");
		if (lineSeparator == null) {
			lineSeparator = "\n";
		}
		newLine = lineSeparator.getBytes();
		// This is a sliding window of the latest bytes, as long as the separator.
		lastBytes = new byte[newLine.length];
	}

	/**
	 * Determines if new line bytes are at end of last bytes.
     * 
	 * @param b Byte array.
	 * @return Returns true if new line bytes at end of last bytes, otherwise
	 * false.
	 */
	protected boolean isLineSeparator(byte[] b) {
		boolean result = true;
		for (int ii = 0; ii < newLine.length; ii++) {
			if (newLine[ii] != b[ii]) {
				result = false;
				break;
			}
		}
		return result;
    }

	/**
	 * Logs data to the logger.
    * 
	 * @param data String to log.
	 */
    protected void log(String data) {
	    if (name != null) {
			data = LogEvent.encodeName(data, name);
        }
       	// The first line of the trace, the exception's own header, is dropped so only call frames
       	// are appended.
       	if (trace) {
			Throwable throwable = new Exception();
        	StringWriter strWriter = new StringWriter();
        	throwable.printStackTrace(new PrintWriter(strWriter));
        	// This local shadows the trace flag, which was already tested.
        	String trace = strWriter.toString();
	       	int index = trace.indexOf(lineSeparator);
       		if (index >= 0) {
	        	trace = trace.substring(index + lineSeparator.length());
       		}
	       	data += lineSeparator + trace;
       	}
       	if (logger != null) {
			switch (level) {
				case DEBUG:
					logger.logDebug(data);
					break;
				case ERROR:
					logger.logError(data);
					break;
				case WARNING:
					logger.logWarning(data);
       				break;
				case INFO:
					logger.logInfo(data);
       				break;
			}
       	}
    }

	/**
	 * Writes single byte to buffer.
	 */
	public void write(int b) throws IOException {
		byte[] buffer;

		// check if new buffer
		if (bufOffset >= bufSize) {
			buffer = new byte[bufSize];
			buffers.addElement(buffer);
			bufOffset = 0;
		}
		else {
			buffer = (byte[]) buffers.lastElement();
		}

		// copy byte into buffer
		buffer[bufOffset++] = (byte) b;

		// add to last bytes
		for (int ii = 0; ii < lastBytes.length-1; ii++) {
			lastBytes[ii] = lastBytes[ii+1];
		}
		lastBytes[lastBytes.length-1] = (byte) b;

		// log if at end of line
		if (isLineSeparator(lastBytes)) {

			// combine buffers into a byte array
			int ii;
			// For example, 300 bytes gives two chunks with bufOffset 44, so count is 256 + 44 =
			// 300.
			int count = ((buffers.size() - 1) * bufSize) + bufOffset;
			byte[] bytes = new byte[count];
			int offset = 0;
			for (ii = 0; ii < buffers.size()-1; ii++) {
				buffer = (byte[]) buffers.elementAt(ii);
				System.arraycopy(buffer, 0, bytes, offset, bufSize);
				offset += bufSize;
			}

			// copy last buffer
			buffer = (byte[]) buffers.lastElement();
			// Chunks are joined before decoding with the platform default charset, and the
			// separator bytes are cut from the logged string.
			System.arraycopy(buffer, 0, bytes, offset, bufOffset);

			// log result
			log(new String(bytes, 0, count - newLine.length));

			// clear buffers
			buffers.removeAllElements();
			bufOffset = bufSize;
		}
    }
}
