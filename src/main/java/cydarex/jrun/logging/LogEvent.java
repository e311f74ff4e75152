package cydarex.jrun.logging;

import cydarex.jrun.util.PropertiesUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;

import javax.servlet.ServletException;

/**
 * A LogEvent represents an event to be logged. A LogEvent is
 * handled by a LogEventManager and dispatched to LogEventListener(s).
 */
public class LogEvent {
   // default to JRun
   private String loggerName = "JRun";

   /**
    * The message portion of the event.
    */
   protected String msg;
   private Throwable throwable;
   private Date timestamp;
   /**
    * Stack methods are synchronized, so concurrent toString calls each pop their own formatter.
    * The pool grows to the peak number of concurrent callers.
    */
   private static Stack sdf_stack = new Stack();
   private static String lineSeparator;
   private String threadName;
   private int threadHashCode;

   static {
      if (lineSeparator == null) {
         lineSeparator = System.getProperty("line.separator");
         if (lineSeparator == null) {
           lineSeparator = "\n";
         }
      }
   }
 // Used to encode the log name into the msg string
    private static String ENCODE_PREFIX =  "$JRUN";
   private static String ENCODE_SUFFIX =  "JRUN$";

   /**
    * Constructs a LogEvent for a message.
    */
   public LogEvent(String msg) {
      this(msg, null);
   }

   /**
    * Constructs a LogEvent for a message with an inner Throwable.
    */
   public LogEvent(String msg, Throwable t) {
       this.msg = msg;
       throwable = t;
       timestamp = new Date();

       // look for name on message, use it as the logger name
       // and remove it from the message.
       if ( msg != null && this.msg.startsWith (ENCODE_PREFIX) ) {
           int inx = this.msg.indexOf(ENCODE_SUFFIX);
           if ( inx > 0 ) {
               setLoggerName(this.msg.substring(ENCODE_PREFIX.length(),inx));
               this.msg = this.msg.substring(inx + ENCODE_SUFFIX.length());
           }
       }

       // Records the thread that created the event, not the thread that later writes it.
       Thread t2 = Thread.currentThread();
       this.threadName = t2.getName();
       this.threadHashCode = t2.hashCode();
   }

   /**
    * Strips an encoded name without using it.
    */
   public static String decodeMessage(String msg) {
       if ( msg != null && msg.startsWith (ENCODE_PREFIX) ) {
           int inx = msg.indexOf(ENCODE_SUFFIX);
           if ( inx > 0 ) {
               msg = msg.substring(inx + ENCODE_SUFFIX.length());
           }
       }
       return msg;
   }


   public static String encodeName(String msg, String name) {
       if ( msg != null && name != null && name.length() > 0) {
           if (msg.startsWith (ENCODE_PREFIX) == false) {
               msg = ENCODE_PREFIX + name + ENCODE_SUFFIX + msg;
           }
       }
       return msg;
   }

    public String format(String pattern) {
        // A null pattern falls back to toString().
        if ( pattern == null ) {
            return toString();
        }

        String msg;
        msg =
            PropertiesUtil.expandDynamicVariables(pattern,
                                                  this.getTimestamp(),
                                                  this.getVariables());
        // As in toString, the throwable and its stack traces follow the expanded pattern.
        if (throwable != null ) {
            msg += " [" + throwable.toString() + "]";
            msg += lineSeparator + getExceptionString();
        }

        return msg;
    }


   /**
    * Returns the stack trace(s) of the throwable as a string.
    */
   protected String getExceptionString() {
      StringWriter stackWriter = new StringWriter();
      PrintWriter pWriter = new PrintWriter(stackWriter);
      printExceptionStack(throwable, pWriter, 0);
      return stackWriter.toString();
   }

   /**
    * Identifies this Event's type.
    *
    * @return the level identifier, empty for the base event.
    */
   public String getIdentifier() {
      return "";
   }

   public String getLoggerName() {
      return loggerName;
   }

   /**
    * Returns the message component of the event.
    */
   public String getMessage() {
      return msg;
   }

   private SimpleDateFormat getPooledSDF () {
       // check the queue for unused SDFs
       SimpleDateFormat sdf;
       try {
           sdf = (SimpleDateFormat)sdf_stack.pop();
       } catch (EmptyStackException e) {
           // A new formatter is created only when the pool is empty; returnPooledSDF adds it to
           // the pool afterwards.
           sdf = new SimpleDateFormat("MM/dd hh:mm:ss");
       }
       return sdf;
   }

   /**
    * Returns a Throwable that is associated with the event.
    */
   public Throwable getThrowable() {
      return throwable;
   }

   /**
    * Returns the time the event was created.
    */
   public Date getTimestamp() {
      return timestamp;
   }

   /**
    * These keys can be used in format patterns. A null message or logger name becomes "", and
    * thread.id is the hash code in hex.
    */
   public java.util.Properties getVariables() {
       Properties p = new Properties();
       p.put("log.message", msg == null ? "" : msg);
       p.put("log.level", getIdentifier ());
       p.put("log.name", loggerName == null ? "" : loggerName);
       p.put("thread.name", threadName);
       p.put("thread.hashcode", String.valueOf(threadHashCode));
       p.put("thread.id", PropertiesUtil.toHex(threadHashCode));
       return p;
   } 


   /**
    * Recursivly print to a writer the stack of Exceptions.
    * @param t Throwable to print.
    * @param writer The writer to print to.
    * @param depth Exception stack depth, initial = 0.
    */
    protected void printExceptionStack(Throwable t, PrintWriter writer,
                int depth) {

        // Root causes print first, deepest first, each labelled with its depth. A ServletException
        // wrapping an IOException prints "[1]" and the IOException trace, then "[0]" and the
        // servlet trace.
        boolean needLabel = depth > 0 ;

        if (t instanceof ServletException) {
            ServletException se = (ServletException)t;
            Throwable t2 = se.getRootCause();
            if (t2 != null) {
                needLabel = true;
                printExceptionStack(t2, writer, depth + 1);
            }
       }

       if ( needLabel ) {
            writer.write("["+depth+"]");
       }
       t.printStackTrace(writer);
   }

   private void returnPooledSDF(SimpleDateFormat sdf) {
      sdf_stack.push(sdf);
   }

   public void setLoggerName(String name) {
      loggerName = name;
   }

   /**
    * Returns a string representation of the object.
    * The SimpleDateFormat is taken from a pool so that concurrent
    * calls don't share one instance.
    */
   public String toString() {

      SimpleDateFormat sdf = getPooledSDF();
      StringBuffer sb = new StringBuffer();
      sdf.format(timestamp, sb, new FieldPosition(0));
      // The formatter goes back to the pool as soon as the date is written, before the rest of the
      // string is built.
      returnPooledSDF(sdf);

      sb.append(" ");
      sb.append(this.getIdentifier());
      sb.append(" ");
      // loggerName is null only after setLoggerName(null).
      if (loggerName != null) {
         sb.append("(");
         sb.append(loggerName);
         sb.append(") ");
      }
      sb.append(msg);
      if (throwable != null) {
         sb.append(" [");
         sb.append(throwable.toString());
         sb.append("]");
         sb.append(lineSeparator);
         sb.append(getExceptionString());
      }
      return sb.toString();
   }
}
